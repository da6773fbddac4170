/*
 * Builds a tenant's database connection settings and answers questions about them. The static
 * create method decides whether the database is embedded, by whether a file path is configured,
 * and derives the final JDBC URL. Embedded URLs get the resolved file path spliced in, while
 * PostgreSQL URLs of non-master tenants are rewritten to a per-tenant database name. The host,
 * port and database-name getters re-parse the stored URL with the shared JDBC pattern and return
 * null for embedded databases.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class DatabaseConfiguration
{

    private String tid;
    private String url;
    private String driverClass;
    private String user;
    private String password;
    private String dialect;
    private File databasePath;

    /**
     * Private, so instances come only from create, which sets every field.
     */
    private DatabaseConfiguration()
    {
    }

    /**
     * Groups: 1 driver type, 2 host, 3 port, 4 database name, 5 query, null for a URL without "?"
     * and a query.
     */
    private final static Pattern DATABASE_JDBC_URL_PATTERN = Pattern.compile(PlatformConstants.DATABASE_JDBC_URL_REGEX);

    static DatabaseConfiguration create(String tid,
                                        boolean isMaster,
                                        String dbUrl,
                                        String dbPath,
                                        String driverClass,
                                        String dialect,
                                        String user,
                                        String password)
    {
        DatabaseConfiguration dc = new DatabaseConfiguration();
        dc.databasePath = toDatabaseFile(dbPath, isMaster, tid);
        // Only a non-master tenant with a tenant id, no embedded path and a PostgreSQL driver gets
        // its own database name; master and embedded configurations keep the given URL.
        if (!isMaster && (dc.databasePath == null) && (tid != null)
                && driverClass.contains(PlatformConstants.POSTGRESQL_TXT)) {
            dbUrl = buildTenantDbUrl(dbUrl, tid);
        }

        dc.tid = tid;
        // For an embedded database the resolved file path goes into the URL, in place of the path
        // token or else in place of the default tenant database path under the user-data
        // directory; a URL with neither is kept as given, since replace finds nothing.
        dc.url = dc.databasePath == null ? dbUrl : dbUrl.contains(PlatformConstants.DB_URL_PATH_TOKEN) ? dbUrl.replace(PlatformConstants.DB_URL_PATH_TOKEN, dc.databasePath.getPath())
                : dbUrl.replace(FileUtils.getFile(PlatformConstants.PATH_USERDATA, PlatformConstants.PATH_DB, PlatformConstants.FILE_TENANT_DB).getPath(),
                                dc.databasePath.getPath());
        dc.driverClass = driverClass;
        dc.user = user;
        dc.password = password;
        dc.dialect = dialect;

        return dc;
    }

    public static boolean isEmbedded(String tid,
                                     boolean isMaster,
                                     String path)
    {
        return toDatabaseFile(path, isMaster, tid) != null;
    }

    public String getServerName()
    {
        // find rather than matches, so the pattern may match only part of the URL; with no match
        // the host stays null.
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String host = null;
        if (m.find()) {
            host = m.group(2);
        }
        return isEmbedded() ? null : host;
    }

    public Integer getPort()
    {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String port = null;
        if (m.find()) {
            port = m.group(3);
        }
        // The ternary parses the port only for server databases whose URL names one.
        return isEmbedded() || port == null ? null : Integer.parseInt(port);
    }

    public String getDatabaseName()
    {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String dbName = null;
        if (m.find()) {
            dbName = m.group(4);
        }
        return isEmbedded() ? null : dbName;
    }

    /**
     * A master tenant uses the configured path as is; any other tenant ignores its value and uses
     * a fixed location built from the tenant id, so the path then only switches on embedded mode.
     */
    private static File toDatabaseFile(String dbPath,
                                       boolean isMaster,
                                       String tid)
    {
        File finalDbPath;
        if ((dbPath == null) || dbPath.isEmpty()) { // no path configured, so not an embedded database
            finalDbPath = null;
        } else {
            finalDbPath = isMaster ? new File(dbPath)
                    : FileUtils.getFile(PlatformConstants.PATH_USERDATA, PlatformConstants.PATH_TENANTS, tid, PlatformConstants.PATH_DB, PlatformConstants.FILE_TENANT_DB);
        }
        return finalDbPath;
    }

    public boolean isDatabaseExists()
    {
        if (databasePath == null) {
            // A server database is assumed to exist.
            return true;
        } else {
            File parentDir = databasePath.getParentFile();
            String fileNamePart = databasePath.getName();
            // Matches by name prefix, so files that append an extension to the base name, such as
            // the one from getH2DatabaseFile, count; list returns null when the directory is
            // missing or unreadable, which gives false.
            String[] files = parentDir.list((File dir, String name) -> name.startsWith(fileNamePart));
            return (files != null && files.length > 0);
        }
    }

    public boolean isEmbedded()
    {
        return databasePath != null;
    }

    public File getH2DatabaseFile()
    {
        // Only meaningful for embedded configurations, since databasePath is null otherwise.
        return new File(databasePath.getAbsolutePath() + PlatformConstants.FILE_H2_DB_EXT);
    }

    public File getH2AlternativeDatabaseFile()
    {
        return new File(databasePath.getAbsolutePath() + PlatformConstants.FILE_H2_ALTERNATIVE_DB_EXT);
    }

    public String getUrl()
    {
        return url;
    }

    public String getDriverClass()
    {
        return driverClass;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDialect()
    {
        return dialect;
    }

    public String getDatabasePath()
    {
        return databasePath != null ? this.databasePath.getPath() : null;
    }

    public String getTid()
    {
        return tid;
    }

    public boolean isPostgresqlDatabase()
    {
        // The same substring test create uses to decide on tenant URL rewriting.
        return driverClass.contains(PlatformConstants.POSTGRESQL_TXT);
    }

    @Override
    public String toString()
    {
        // The password is shown only as present or empty, so its value is not printed.
        return "DatabaseConfiguration{" + "tid='" + tid + '\'' + ", url='" + url + '\'' + ", driverClass='" + driverClass
                + '\'' + ", user='" + user + '\'' + ", password='" + (password != null && !password.isEmpty() ? "[present]" : "[empty]")
                + '\''
                + ", dialect='" + dialect + '\'' + ", databasePath=" + databasePath + '}';
    }

    private static String buildTenantDbUrl(String dbUrl,
                                           String tid)
    {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if (m.find()) {
            String type = m.group(1);
            String host = m.group(2);
            String port = m.group(3);
            String dbName = m.group(4);
            // Example: database name app and tenant id a-b give app_a_b, because hyphens become
            // underscores.
            String dbTenantName = dbName + "_" + tid.replace("-", "_");
            // The query is re-attached with its question mark, or dropped when the URL had none.
            String remain = m.group(5) == null ? "" : "?" + m.group(5);

            return MessageFormat.format("jdbc:{0}://{1}:{2}/{3}{4}", type, host, port, dbTenantName, remain);
        } else {
            // A URL the pattern cannot parse yields null, which create then stores as the URL.
            return null;
        }
    }
}
