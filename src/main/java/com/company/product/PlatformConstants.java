/*
 * Shared fixed values for the platform: byte-size multipliers, log names, directory and file
 * names, configuration property keys, fixed tenant and user identifiers, Hibernate custom type
 * names, Tomcat configuration and certificate locations, scheduling timeouts and database
 * encryption settings. The class has no methods and no mutable fields of its own; every value is a
 * static final set when the class initializes. Several certificate paths are built by
 * concatenating TOMCAT_CERT_DIR, so changing that one value moves all of them.
 */
package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

public class PlatformConstants {

	/**
	 * The long operands keep the product in long arithmetic; the result is 1,073,741,824 bytes.
	 */
	public static final long SIZE_GB = 1024L * 1024L * 1024L;

	public static final long SIZE_MB = 1024L * 1024L;

	public static final long SIZE_KB = 1024L;

	/**
	 * 1024^4 is 1,099,511,627,776, far beyond the int range, so the L suffixes are required here.
	 */
	public static final long SIZE_TB = 1024L * 1024L * 1024L * 1024L;

	public static final String LOG_NAME_MAIN = "Main";

	public static final String LOG_NAME_SCHEDULING = "Scheduling";

	public static final String LOG_NAME_EVENTS = "Events";

	public static final String LOG_NAME_STDOUT = "STDOUT";

	public static final String LOG_JS = "Js";

	public static final String PATH_USERDATA = "userdata";

	public static final String PATH_TENANTS = "tenants";

	public static final String PATH_TOMCAT = "tomcat";

	public static final String PATH_TOMCAT_WORK = "work";

	/**
	 * Written out as a literal rather than joined from PATH_USERDATA, PATH_TOMCAT and
	 * PATH_TOMCAT_WORK, so changing any of those does not update this path.
	 */
	public static final String PATH_USERDATA_TOMCAT_WORK = "userdata/tomcat/work";

	public static final String PATH_DB = "db";

	public static final String FILE_TENANT_DB = "product01";

	/**
	 * The two extensions match H2's older page-store file format and its newer MVStore format
	 * respectively.
	 */
	public static final String FILE_H2_DB_EXT = ".h2.db";

	public static final String FILE_H2_ALTERNATIVE_DB_EXT = ".mv.db";

	public static final String PATH_EXTERNAL_DB_DUMP = "externaldbdump";

	public static final String POSTGRESQL_TXT = "postgresql";

	public static final String DATABASE_JDBC_URL_TEMPLATE = "jdbc:{0}://{1}:{2}/{3}?{4}";

	public static final String DATABASE_JDBC_URL_REGEX = "jdbc:(.+?)://(.+?):(\\d+?)/(.+?)(?:\\?(.+?))?$";

	public static final String CONFIG_WEBUI_PORT = "webui.port";

	public static final String CONFIG_DB_URL = "database.url";

	public static final String CONFIG_DB_PATH = "database.path";

	public static final String CONFIG_DB_DIALECT = "database.dialect";

	public static final String CONFIG_DB_DRIVER_CLASS = "database.driverclass";

	public static final String CONFIG_DB_DRIVER_USER = "database.usr";

	public static final String CONFIG_DB_DRIVER_PASSWORD = "database.pass";

	public static final String DB_URL_PATH_TOKEN = "_PATH_";

	/**
	 * Holds the same key text as DATABASE_ENCRYPTION_KEY, so either constant reads the same
	 * property.
	 */
	public static final String CONFIG_DATABASE_ENCRYPTION_KEY = "database.encryption.key";

	public static final Long MASTER_TENANT_ID = 0l;

	public static final String MASTER_TENANT_UUID = "0";

	public static final Long DEFAULT_SYSTEM_USER_ID = 0l;

	public static final String DEFAULT_SYSTEM_USER = "SYSTEM";

	public static final String DEFAULT_SYSTEM_LOGIN = "8A9E9ED63750271B0137502757F80001";

	public static final String DEFAULT_ANONYMOUS_LOGIN = "anonymousUser";

	/**
	 * Negative so it cannot coincide with DEFAULT_SYSTEM_USER_ID, which is 0.
	 */
	public static final Long DEFAULT_ANONYMOUS_USER_ID = -1l;

	public static final String PATH_AUTOUPDATE = "updates";

	public static final String PATH_AUTOUPDATE_INSTALL_DUMP_LOG = "logs/0/install-dump.log";

	/**
	 * Sizes in these three constants are megabytes; multiply by SIZE_MB for bytes, e.g. 200 gives
	 * 209,715,200.
	 */
	public static final long DB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 10;

	public static final long DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB = 10;

	public static final long DB_PERIODIC_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB = 200;

	/**
	 * Names the same class as HIBERNATE_DATETIME_TYPE_CLASS, but as text, so renaming that class
	 * breaks only the class constant at compile time and leaves this string stale.
	 */
	public static final String HIBERNATE_DATETIME_TYPE = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong";

	public static final Class HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;

	public static final String HIBERNATE_STRING_LIST_TYPE = "com.company.product.utils.hibernate.list.string.StringList";

	public static final String HIBERNATE_PASSWORD_TYPE = "com.company.product.utils.hibernate.encryption.EncryptedString";

	public static final String HIBERNATE_BINARY_TYPE = "org.hibernate.type.BinaryType";

	public static final String TABLE_EVENTS = "Events";

	/**
	 * Matches both upper- and lower-case table names because H2 folds unquoted identifiers to
	 * upper case while PostgreSQL folds them to lower case.
	 */
	public static final String EMPTY_CHECK_QUERY = "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'";

	public static final Integer DB_ALIVE_IN_SECONDS = 10; //sec

	public static final Long DEFAULT_PORT = 4443l;

	public static final String TOMCAT_NATIVE_DIR = "native/win32";

	public static final String CONFIG_TOMCAT_WINDOWS = "conf/server-windows.xml";

	public static final String CONFIG_TOMCAT_LINUX = "conf/server-linux.xml";

	public static final String CONFIG_TOMCAT_WINDOWS_FILE_PATH = "tomcat/conf/server-windows.xml";

	public static final String CONFIG_TOMCAT_LINUX_FILE_PATH = "tomcat/conf/server-linux.xml";

	public static final String TOMCAT_CERT_DIR = "tomcat/cert";

	/**
	 * Each certificate array holds two parallel entries: index 0 the primary file and index 1 the
	 * file with a "2" suffix.
	 */
	public static final String[] CERT_KEYSTORE = {TOMCAT_CERT_DIR + "/.keystore", TOMCAT_CERT_DIR + "/.keystore2"};

	public static final String MSP_CERT_PATH = TOMCAT_CERT_DIR + "/msp.cert";

	public static final String MSP_CERT_KEYSTORE_PATH = TOMCAT_CERT_DIR + "/.msp_keystore";

	public static final String[] CERT_SERVER = {TOMCAT_CERT_DIR + "/server.pem", TOMCAT_CERT_DIR + "/server2.pem"};

	/**
	 * The same files as CERT_SERVER, relative to the tomcat directory rather than to the root that
	 * holds it.
	 */
	public static final String[] CERT_SERVER_RELATIVE = {"cert/server.pem", "cert/server2.pem"};

	public static final String[] CERT_SERVER_PRIVATE = {TOMCAT_CERT_DIR + "/server_private.pem", TOMCAT_CERT_DIR + "/server_private2.pem"};

	public static final String[] CERT_SERVER_PRIVATE_RELATIVE = {"cert/server_private.pem", "cert/server_private2.pem"};

	public static final String[] CERT_SERVER_CA = {TOMCAT_CERT_DIR + "/server_ca.pem", TOMCAT_CERT_DIR + "/server_ca2.pem"};

	public static final String[] CERT_SERVER_CA_RELATIVE = {"cert/server_ca.pem", "cert/server_ca2.pem"};

	/**
	 * Relative to the tomcat directory; resolves to the same file as CERT_KEYSTORE[0].
	 */
	public static final String KEYSTORE_PATH = "cert/.keystore";

	/**
	 * X.500 distinguished name whose common name is filled in through {0}; the issuer template is
	 * identical.
	 */
	public static final String CERT_SUBJECT = "CN={0}";

	public static final String CERT_ISSUER = "CN={0}";

	public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	public static final String ROOT_ALIAS = "root";

	public static final String KEY_ENTRY = "tomcat";

	public static final String DEFAULT_MD_ALGORITHM = "SHA-256";

	public static final int TIMEOUT_WAIT_SCHEDULING = 10000;

	public static final int TIMEOUT_WAIT_SCHEDULING_IF_ZERO = 1000;

	public static final int TIMEOUT_START_SCHEDULER = 10000;

	public static final String DATABASE_ENCRYPTION_TEST_VALUE = "aC7xn3.$";

	public static final String DATABASE_ENCRYPTION_KEY = "database.encryption.key";

	/**
	 * Bouncy Castle password-based cipher name: SHA-256 key derivation with 256-bit AES in CBC
	 * mode, which needs the BC provider registered.
	 */
	public static final String DATABASE_ENCRYPTION_CIPHER = "PBEWithSHA256And256BitAES-CBC-BC";

	/**
	 * Fixed eight-byte salt, so the same password always derives the same key.
	 */
	public static final byte[] DATABASE_ENCRYPTION_SALT = new byte[]
			{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };


	public static final String THIS_PRODUCT_CLASS_PREFIX = "com.product";

}
