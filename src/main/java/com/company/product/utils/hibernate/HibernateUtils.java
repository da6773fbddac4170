/*
 * Builds Hibernate session factories from a config file plus connection overrides, and closes a
 * session and its factory without letting failures escape.
 */
package com.company.product.utils.hibernate;

import com.company.product.updater.database.DatabaseConfiguration;

import java.net.URL;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

public class HibernateUtils {

    /**
     * Passes on the database configuration's dialect, URL, user, password and driver class; any of
     * them that is null keeps the config file's value.
     */
    public static SessionFactory create(URL cfgXml, DatabaseConfiguration dc) {
        return create(cfgXml, dc.getDialect(), dc.getUrl(), dc.getUser(), dc.getPassword(), dc.getDriverClass());
    }

    /**
     * Builds a session factory from the given Hibernate config file; the connection settings
     * given (null ones are left as the file has them) override the file's.
     */
    public static SessionFactory create(URL cfgXml, String dialect, String url, String user, String password, String driverClass) {
        // configure reads the file first, so the setProperty calls after it take precedence over
        // the same keys in the file.
        Configuration cfg = new Configuration().configure(cfgXml);
        set(cfg, AvailableSettings.DIALECT, dialect);
        set(cfg, AvailableSettings.URL, url);
        set(cfg, AvailableSettings.USER, user);
        set(cfg, AvailableSettings.PASS, password);
        set(cfg, AvailableSettings.DRIVER, driverClass);
        // The factory is built only after every override has been applied.
        return cfg.buildSessionFactory();
    }

    /**
     * Skips null so that a missing override never blanks a setting from the file; an empty string
     * is still applied.
     */
    private static void set(Configuration cfg, String key, String value) {
        if (value != null) {
            cfg.setProperty(key, value);
        }
    }

    /**
     * Closes the session, then the factory; either may be null, failures are ignored. What the session's
     * connection left uncommitted is rolled back first: the pool turns auto-commit back on when it takes the
     * connection back, which would commit it.
     */
    public static void closeResources(SessionFactory sf, Session session) {
        try {
            // Only an open session gets the rollback and close; a closed or null one is skipped,
            // and the factory is still closed below.
            if (session != null && session.isOpen()) {
                session.doWork(connection -> {
                    // With auto-commit on, nothing is pending, and JDBC rollback throws an
                    // SQLException in auto-commit mode, so the rollback is skipped.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                });
                session.close();
            }
        } catch (Exception e) {
            // ignored
        }
        // This is a separate try block so that a failure while rolling back or closing the session
        // does not keep the factory from being closed.
        try {
            if (sf != null && !sf.isClosed()) {
                sf.close();
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
