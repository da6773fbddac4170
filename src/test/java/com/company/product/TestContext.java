/*
 * Gives tests shared application contexts: each accessor starts its context on first use and
 * returns the same instance afterwards, with the database updated before the context is created.
 */
package com.company.product;

import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;

/**
 * The Spring context that the start builds, once per test run: on the shipped H2 settings, or on the local
 * PostgreSQL (database product, user product). The updater creates the database first, as at the start.
 */
public final class TestContext {

	/**
	 * Local server with TLS turned off; the PostgreSQL context can only start if this server is
	 * running and reachable.
	 */
	public static final String POSTGRES_URL = "jdbc:postgresql://localhost:5432/product?sslmode=disable";

	private static ApplicationContext h2;

	private static ApplicationContext postgres;

	private TestContext() {
	}

	/**
	 * synchronized, so parallel tests cannot start the same context twice.
	 */
	public static synchronized ApplicationContext h2() {
		if (h2 == null) {
			h2 = start(new UserdataSettingsService());
		}
		return h2;
	}

	public static synchronized ApplicationContext postgres() {
		if (postgres == null) {
			// The settings file is rewritten from the shipped one whenever this context is first
			// built.
			postgres = start(postgresSettings(new File("userdata/settings-postgres.properties")));
		}
		return postgres;
	}

	/**
	 * A copy of the shipped settings pointed at the local PostgreSQL.
	 */
	public static UserdataSettingsService postgresSettings(File file) {
		try {
			// Overwrites the target file, so earlier edits to it are lost; a copy failure becomes
			// an unchecked exception and fails the caller at once.
			FileUtils.copyFile(new File("userdata/settings.properties"), file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		UserdataSettingsService settings = new UserdataSettingsService(file);
		// These entries replace the copied file's database settings; every other setting stays as
		// shipped.
		settings.addSetting(PlatformConstants.CONFIG_DB_URL, POSTGRES_URL);
		settings.addSetting(PlatformConstants.CONFIG_DB_PATH, "");
		settings.addSetting(PlatformConstants.CONFIG_DB_DIALECT, "org.hibernate.dialect.PostgreSQL10Dialect");
		settings.addSetting(PlatformConstants.CONFIG_DB_DRIVER_CLASS, "org.postgresql.Driver");
		settings.addSetting(PlatformConstants.CONFIG_DB_DRIVER_USER, "product");
		settings.addSetting(PlatformConstants.CONFIG_DB_DRIVER_PASSWORD, "product");
		return settings;
	}

	private static ApplicationContext start(UserdataSettingsService settings) {
		// Order matters: the schema must be created or updated before the context starts using it.
		new ProductUpdater(new DatabaseManagementService(settings), settings).checkAndUpdate();
		return Main.createContext(settings);
	}
}
