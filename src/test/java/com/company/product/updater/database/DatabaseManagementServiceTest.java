/*
 * Exercises DatabaseManagementService on embedded H2 and on the PostgreSQL server from
 * TestContext, covering settings, tenant creation and versioning, product_info compatibility
 * checks, rollback and backups. service() points a new instance at a per-test settings file in
 * tmp, and create() makes a database from the changelog files at build 7. Tenant databases are
 * recorded in tenants, and cleanUp removes their folders and drops their server databases. H2
 * master data lives under work, a random folder in the working directory, while PostgreSQL dumps
 * go to userdata/externaldbdump.
 */
package com.company.product.updater.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.TestContext;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse.VERSION_FILE_STATE;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * DatabaseManagementService on embedded H2 and on the local PostgreSQL (see TestContext), each with
 * its own settings file.
 */
class DatabaseManagementServiceTest {

	/**
	 * Every call to the service uses this Hibernate configuration resource.
	 */
	private static final String CFG = "hibernate/hibernate.cfg.xml";
	/**
	 * Callers append a quoted name to select one value from product_info.
	 */
	private static final String SELECT_INFO = "select value from product_info where name = ";

	/**
	 * JUnit creates a new folder for each test, holding the settings file and the H2 backups.
	 */
	@TempDir
	File tmp;

	/** Master H2 database folder and tenant ids, all under the working directory; removed after each test. */
	private final String work = "dmstest-" + UUID.randomUUID();
	/**
	 * Only non-master databases are recorded, keyed by tenant id in insertion order, and cleanUp
	 * drops them.
	 */
	private final Map<String, DatabaseConfiguration> tenants = new LinkedHashMap<>();

	@AfterEach
	void cleanUp() throws Exception {
		// The master H2 database is removed together with its work folder.
		FileUtils.deleteQuietly(new File(work));
		for (DatabaseConfiguration dc : tenants.values()) {
			FileUtils.deleteQuietly(new File("userdata/tenants/" + dc.getTid()));
			if (!dc.isEmbedded()) {
				// Each server tenant database is dropped through a new connection, with the name
				// quoted as an identifier.
				try (Connection c = DriverManager.getConnection(TestContext.POSTGRES_URL, "product", "product"); Statement s = c.createStatement()) {
					s.execute("drop database if exists \"" + dc.getDatabaseName() + "\"");
				}
				FileUtils.deleteQuietly(new File("userdata/externaldbdump/" + dc.getDatabaseName()));
			}
		}
	}

	/**
	 * A new settings service over the same file is built on every call, so settings written by one
	 * instance reach later ones. The H2 URL keeps _PATH_, and the path is given separately as
	 * work/db/product01.
	 */
	private DatabaseManagementService service(String kind) throws Exception {
		DatabaseManagementService dms = new DatabaseManagementService(new UserdataSettingsService(new File(tmp, "settings.properties")));
		dms.overwriteDatabaseSettings("h2".equals(kind)
				? new OverwriteDatabaseSettingsRequest("org.h2.Driver", "org.hibernate.dialect.H2Dialect", "jdbc:h2:./_PATH_;MV_STORE=FALSE;MVCC=TRUE",
						work + "/db/product01", "sa", "")
				: new OverwriteDatabaseSettingsRequest("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect", TestContext.POSTGRES_URL,
						null, "product", "product"));
		return dms;
	}

	/**
	 * The folder is made before the configuration is read or the database created. Master
	 * databases are not recorded, since their folder goes with work.
	 */
	private DatabaseConfiguration create(DatabaseManagementService dms, String tid, boolean master) throws Exception {
		new File(master ? work : "userdata/tenants/" + tid).mkdirs();
		DatabaseConfiguration dc = dms.getConfigurationFor(tid, master);
		if (!master) {
			tenants.put(tid, dc);
		}
		dms.createDatabase(new CreateDatabaseRequest().setTid(tid).setIsMaster(master).setDbConfigPath(CFG)
				.setDbEmptyCheckQuery(PlatformConstants.EMPTY_CHECK_QUERY).setCurrentBuild("7")
				.setDbInitialSchemaPath("db/changelog-initial.xml").setDbChangelogSchemaPath("db/changelog-updates.xml"));
		return dc;
	}

	@Test
	void databaseSettingsArePersisted() throws Exception {
		// Three instances over one file: the first writes the URL, the second the dialect, and the
		// third must see both.
		service("postgres").overwriteDatabaseUrl("jdbc:postgresql://db:5433/other?sslmode=disable");
		DatabaseManagementService reread = new DatabaseManagementService(new UserdataSettingsService(new File(tmp, "settings.properties")));
		reread.overwriteDatabaseDialect("org.hibernate.dialect.PostgreSQL95Dialect");
		DatabaseConfiguration dc = new DatabaseManagementService(new UserdataSettingsService(new File(tmp, "settings.properties")))
				.getConfigurationFor("a-b", false);
		// The tenant id is joined to the database name, with hyphens turned into underscores, and
		// the query part is kept: other becomes other_a_b.
		assertEquals("jdbc:postgresql://db:5433/other_a_b?sslmode=disable", dc.getUrl());
		assertEquals("org.hibernate.dialect.PostgreSQL95Dialect", dc.getDialect());
		assertEquals("product", reread.readDatabaseSettings().getUsername());
		// The null path given for PostgreSQL reads back as an empty string.
		assertEquals("", reread.readDatabaseSettings().getPath());
		// a URL without a query part names its port and tenant databases too
		reread.overwriteDatabaseUrl("jdbc:postgresql://db:5433/other");
		dc = reread.getConfigurationFor("a-b", false);
		assertEquals("jdbc:postgresql://db:5433/other_a_b", dc.getUrl());
		// The port is taken from the URL even without a query part.
		assertEquals(5433, dc.getPort());
	}

	@ParameterizedTest
	@ValueSource(strings = {"h2", "postgres"})
	void tenantDatabaseIsCreatedAndVersioned(String kind) throws Exception {
		DatabaseManagementService dms = service(kind);
		String tid = UUID.randomUUID().toString();
		DatabaseConfiguration dc = create(dms, tid, false);

		// An H2 tenant gets a database file in its folder. A server tenant gets a database named
		// product_ plus its id with underscores, and a version file in the dump folder.
		if (dc.isEmbedded()) {
			assertTrue(new File("userdata/tenants/" + tid + "/db/product01.h2.db").isFile());
		} else {
			assertEquals("product_" + tid.replace("-", "_"), dc.getDatabaseName());
			assertEquals("7", FileUtils.readFileToString(new File("userdata/externaldbdump/" + dc.getDatabaseName() + "/version"), StandardCharsets.UTF_8));
			// a second creation finds the database on the server and only syncs the changelog
			create(dms, tid, false);
		}
		assertTrue(dms.checkDatabaseConnection(dc, CFG, 5));
		// A one-element array lets the lambda hand its result back.
		boolean[] empty = {true};
		dms.runCustomUpdate(dc, "check", CFG, c -> empty[0] = dms.checkDatabaseEmpty(c, PlatformConstants.EMPTY_CHECK_QUERY));
		assertFalse(empty[0]);
		// Equal builds mean no update is needed. A newer current build means an update is needed,
		// and the response reports the stored 7. An unknown tenant needs creating.
		assertEquals(VERSION_FILE_STATE.NORMAL, dms.doesRequireUpdate("7", dc).getState());
		assertEquals(VERSION_FILE_STATE.UPDATE_REQUIRED, dms.doesRequireUpdate("8", dc).getState());
		assertEquals("7", dms.doesRequireUpdate("8", dc).getCurrentVersion());
		assertEquals(VERSION_FILE_STATE.CREATE_REQUIRED, dms.doesRequireUpdate("7", dms.getConfigurationFor("missing-tenant", false)).getState());

		// the updater in multitenancy mode brings a tenant of an older build to this build
		File version = dc.isEmbedded() ? new File("userdata/tenants/" + tid + "/db/version")
				: new File("userdata/externaldbdump/" + dc.getDatabaseName() + "/version");
		// The stored version is set back to 6, so the multitenant updater has a tenant to bring up
		// to build 7.
		FileUtils.writeStringToFile(version, "6", StandardCharsets.UTF_8);
		UserdataSettingsService settings = new UserdataSettingsService(new File(tmp, "settings.properties"));
		settings.addSetting(ProductUpdater.CONFIG_MULTITENANCY_ENABLED, "true");
		new ProductUpdater(new DatabaseManagementService(settings), settings).checkAndUpdate();
		assertEquals("7", FileUtils.readFileToString(version, StandardCharsets.UTF_8));

		if (!dc.isEmbedded()) {
			// a server URL without a query part creates and reaches a tenant database too
			dms.overwriteDatabaseUrl(TestContext.POSTGRES_URL.substring(0, TestContext.POSTGRES_URL.indexOf('?')));
			assertTrue(dms.checkDatabaseConnection(create(dms, UUID.randomUUID().toString(), false), CFG, 5));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"h2", "postgres"})
	void compatibilityNamesVersionModeAndKey(String kind) throws Exception {
		DatabaseManagementService dms = service(kind);
		DatabaseConfiguration dc = create(dms, UUID.randomUUID().toString(), false);
		// The key is Base64 of the same password that encrypts the marker stored below, so a check
		// with this key succeeds.
		String key = Base64.encodeBase64String("secret".getBytes(StandardCharsets.UTF_8));
		dms.runCustomUpdate(dc, null, CFG, c -> {
			try (Statement s = c.createStatement()) {
				s.execute("create table product_info (name varchar(64), value varchar(255))");
			}
			// The Work commits itself, so the new table stays.
			c.commit();
		});
		Map<String, String> info = new LinkedHashMap<>();
		info.put("version", "1.0.0");
		info.put("multitenancy", "false");
		info.put("encryption", encryptMarker("secret"));
		String insert = "insert into product_info (name, value) values ({0}, {1})";
		// Each entry fills {0} with its name and {1} with its value in the insert.
		dms.saveProductConfiguration(dc, CFG, insert, info);

		// what a failed call wrote is rolled back: the first of two properties, a Work's insert before its commit
		Map<String, String> failing = new LinkedHashMap<>();
		failing.put("partial", "x");
		// A 65-character name does not fit the varchar(64) column, so this second insert fails
		// after "partial" was written.
		failing.put(StringUtils.repeat('k', 65), "x");
		assertThrows(DatabaseManagementServiceException.class, () -> dms.saveProductConfiguration(dc, CFG, insert, failing));
		assertThrows(DatabaseManagementServiceException.class, () -> dms.runCustomUpdate(dc, null, CFG, c -> {
			try (Statement s = c.createStatement()) {
				s.execute("insert into product_info (name, value) values ('partial', 'y')");
			}
			// The exception comes after the insert but before any commit.
			throw new SQLException("failed before its commit");
		}));
		boolean[] partial = {true};
		dms.runCustomUpdate(dc, null, CFG, c -> {
			try (Statement s = c.createStatement()) {
				// A row named partial would show that one of the failed calls kept its write.
				partial[0] = s.executeQuery(SELECT_INFO + "'partial'").next();
			}
		});
		assertFalse(partial[0]);

		// A matching version, single-tenant mode and the right key pass the check.
		assertTrue(check(dms, dc, "1.0.0", false, key));
		CheckCompatibleDatabaseResponse[] r = new CheckCompatibleDatabaseResponse[4];
		dms.runCustomUpdate(dc, null, CFG, c -> {
			// Four checks against the stored 1.0.0: a newer product version, an older one,
			// multitenant mode against single, and a wrong key.
			r[0] = dms.checkCompatibleDatabase(c, "1.0.1", false, SELECT_INFO + "'version'", SELECT_INFO + "'multitenancy'",
					PlatformConstants.EMPTY_CHECK_QUERY, key, SELECT_INFO + "'encryption'");
			r[1] = dms.checkCompatibleDatabase(c, "0.9.0", false, SELECT_INFO + "'version'", SELECT_INFO + "'multitenancy'",
					PlatformConstants.EMPTY_CHECK_QUERY, key, SELECT_INFO + "'encryption'");
			r[2] = dms.checkCompatibleDatabase(c, "1.0.0", true, SELECT_INFO + "'version'", SELECT_INFO + "'multitenancy'",
					PlatformConstants.EMPTY_CHECK_QUERY, key, SELECT_INFO + "'encryption'");
			r[3] = dms.checkCompatibleDatabase(c, "1.0.0", false, SELECT_INFO + "'version'", SELECT_INFO + "'multitenancy'",
					PlatformConstants.EMPTY_CHECK_QUERY, Base64.encodeBase64String("wrong".getBytes(StandardCharsets.UTF_8)), SELECT_INFO + "'encryption'");
		});
		assertTrue(r[0].isCompatible(), "an older database is compatible");
		// An older product version is refused, and the response reports the stored version.
		assertEquals(Arrays.asList(false, "1.0.0"), Arrays.asList(r[1].isCompatible(), r[1].getVersion()));
		assertEquals(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE, r[2].getState());
		assertEquals(Arrays.asList(false, true), Arrays.asList(r[3].isCompatible(), r[3].isInvalidKey()));
		// an alive mark older than the alive period means no other product uses the database
		assertTrue(dms.checkDatabaseBeingUsed(dc, CFG, "select 1000, 900", PlatformConstants.EMPTY_CHECK_QUERY, 10));
	}

	@ParameterizedTest
	@ValueSource(strings = {"h2", "postgres"})
	void backupsOnScheduleAndUpgrade(String kind) throws Exception {
		DatabaseManagementService dms = service(kind);
		boolean h2 = "h2".equals(kind);
		// H2 creates the master under work. For PostgreSQL only the master's configuration is read
		// and no database is created.
		DatabaseConfiguration dc = h2 ? create(dms, "0", true) : dms.getConfigurationFor("0", true);
		String tid = UUID.randomUUID().toString();
		DatabaseConfiguration tenant = create(dms, tid, false);
		// H2 backups go under tmp/backup, while PostgreSQL dumps go to the master database's dump
		// folder.
		File dir = h2 ? new File(tmp, "backup/db") : new File("userdata/externaldbdump/" + dc.getDatabaseName());
		String suffix = h2 ? "_product01.h2.db.zip" : "_product.dump";
		// Backups left by earlier runs are removed so they do not count toward the kept files.
		deleteBackups(dir);
		try {
			File first = new File(dir, "scheduledbackup_2024-01-01" + suffix);
			// Four runs, two on the first day, with at most two backups kept and overwriting
			// switched off.
			int[] days = {1, 1, 2, 3};
			for (int i = 0; i < days.length; i++) {
				dms.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0").setNoOverwrite(true)
						.setTimestamp(new DateTime(2024, 1, days[i], 12, 0)).setTargetDir(new File(tmp, "backup")).setMaxBackupCount(2));
				if (i == 0) {
					// Setting a marked modification time reveals whether the second run overwrote
					// the file.
					first.setLastModified(1000L);
				} else if (i == 1) {
					assertArrayEquals(new String[]{first.getName()}, dir.list((d, n) -> n.contains("scheduledbackup")));
					assertEquals(1000L, first.lastModified(), "the day's backup is not overwritten");
				}
			}
			String[] kept = dir.list((d, n) -> n.contains("scheduledbackup"));
			Arrays.sort(kept);
			// The third day's run drops the oldest backup, leaving the second and third days.
			assertArrayEquals(new String[]{"scheduledbackup_2024-01-02" + suffix, "scheduledbackup_2024-01-03" + suffix}, kept);
			File tenantDir = h2 ? new File(tmp, "backup/tenants/" + tid + "/db") : new File("userdata/externaldbdump/" + tenant.getDatabaseName());
			// Each tenant also keeps its own two scheduled backups.
			assertEquals(2, tenantDir.list((d, n) -> n.startsWith("scheduledbackup")).length);
			if (h2) {
				// a tenant whose backup cannot be written fails the run
				String blocked = UUID.randomUUID().toString();
				create(dms, blocked, false);
				// A plain file sits where the tenant's backup folder would be created.
				FileUtils.writeStringToFile(new File(tmp, "backup/tenants/" + blocked), "not a folder", StandardCharsets.UTF_8);
				assertThrows(DatabaseManagementServiceException.class, () -> dms.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest()
						.setMasterTenantUuid("0").setTimestamp(new DateTime(2024, 1, 4, 12, 0)).setTargetDir(new File(tmp, "backup")).setMaxBackupCount(2)));
			}

			// Without backupRequired nothing is written. With it, a backup named after database
			// version 6 appears.
			dms.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setBackupRequired(false).setConfiguration(dc).setDbVersion("5"));
			dms.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setBackupRequired(true).setConfiguration(dc).setDbVersion("6"));
			// H2 writes the upgrade backup beside the master database file rather than in the
			// backup folder.
			File upgradeDir = h2 ? new File(work, "db") : dir;
			assertArrayEquals(new String[]{"autobackup_6" + suffix}, upgradeDir.list((d, n) -> n.startsWith("autobackup")));
			if (!h2) {
				byte[] head = Arrays.copyOf(Files.readAllBytes(new File(dir, "autobackup_6" + suffix).toPath()), 5);
				// A PostgreSQL custom-format dump starts with the bytes PGDMP.
				assertEquals("PGDMP", new String(head, StandardCharsets.US_ASCII));
			}
		} finally {
			// H2 backups sit in tmp, which JUnit removes, but PostgreSQL dumps sit in userdata and
			// must be deleted here.
			if (!h2) {
				deleteBackups(dir);
			}
		}
	}

	/** Only the backups: the master's folder also holds the version file that TestContext.postgres() reads. */
	private static void deleteBackups(File dir) {
		// listFiles returns null when the folder does not exist, which is treated as no files.
		File[] backups = dir.listFiles((d, n) -> n.contains("backup"));
		for (File f : backups == null ? new File[0] : backups) {
			FileUtils.deleteQuietly(f);
		}
	}

	/**
	 * Runs the full compatibility check through a configuration, with the version, multitenancy
	 * and encryption queries on product_info.
	 */
	private boolean check(DatabaseManagementService dms, DatabaseConfiguration dc, String version, boolean multitenancy, String key) throws Exception {
		return dms.checkCompatibleDatabase(dc, CFG, version, multitenancy, SELECT_INFO + "'version'", SELECT_INFO + "'multitenancy'",
				PlatformConstants.EMPTY_CHECK_QUERY, key, SELECT_INFO + "'encryption'");
	}

	/** The marker as the product stores it: Base64 of the BC PBE ciphertext. */
	private static String encryptMarker(String password) throws Exception {
		// The BouncyCastle provider is registered only if it is not already present.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		String algorithm = PlatformConstants.DATABASE_ENCRYPTION_CIPHER;
		Cipher cipher = Cipher.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
		// The PBE key comes from the password, using the platform's salt and the iteration count
		// from EncryptionUtils.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME).generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(PlatformConstants.DATABASE_ENCRYPTION_SALT, EncryptionUtils.ITERATIONS));
		// The platform's test value is encrypted and Base64-encoded for storage in product_info.
		return Base64.encodeBase64String(cipher.doFinal(PlatformConstants.DATABASE_ENCRYPTION_TEST_VALUE.getBytes(StandardCharsets.UTF_8)));
	}
}
