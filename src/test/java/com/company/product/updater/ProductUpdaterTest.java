/*
 * Runs ProductUpdater.checkAndUpdate against version files in the working folder's userdata
 * directory. Two nested classes marked with UpdateStepDefinition record their runs in STEPS. The
 * one test moves through older user data, the same version, an older database build and newer user
 * data in turn, so each stage depends on the files the previous one left. The userdata version
 * file is set back to the product's version at the end.
 */
package com.company.product.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ProductUpdaterTest {

	/**
	 * The steps append to this shared static list, which is never cleared, so the counts assume
	 * one run of the test per JVM.
	 */
	static final List<String> STEPS = new ArrayList<>();

	/**
	 * SecondStep is declared before FirstStep, so the asserted order comes from the versions and
	 * not from declaration order.
	 */
	@UpdateStepDefinition(from = "0.9.5", to = "1.0.0", description = "second step")
	public static class SecondStep implements UpdateStep {
		@Override
		public void doUpdate(DatabaseManagementService databaseManagementService) {
			STEPS.add("0.9.5");
		}
	}

	@UpdateStepDefinition(from = "0.9.0", to = "0.9.5", description = "first step")
	public static class FirstStep implements UpdateStep {
		@Override
		public void doUpdate(DatabaseManagementService databaseManagementService) {
			STEPS.add("0.9.0");
		}
	}

	@Test
	void startUpdatesStepsAndDatabaseAndRefusesNewerUserdata() throws Exception {
		UserdataSettingsService settings = new UserdataSettingsService();
		ProductUpdater updater = new ProductUpdater(new DatabaseManagementService(settings), settings);
		String version = updater.getInitialInfo().getVersion().getVersion();
		File userdataVersion = new File("userdata/version");
		File dbVersion = new File("userdata/db/version");
		try {
			// older user data: the steps run in version order, then the product's version is stored
			FileUtils.writeStringToFile(userdataVersion, "0.9.0.3", StandardCharsets.UTF_8);
			updater.checkAndUpdate();
			assertEquals(List.of("0.9.0", "0.9.5"), STEPS);
			assertEquals(version, FileUtils.readFileToString(userdataVersion, StandardCharsets.UTF_8));
			assertTrue(new File("userdata/db/product01.h2.db").exists());

			// same version again: no step runs
			updater.checkAndUpdate();
			// With the stored version now equal to the product's, STEPS stays at two entries.
			assertEquals(2, STEPS.size());

			// a database of an older build is backed up beside its file and brought to this build
			FileUtils.writeStringToFile(dbVersion, "6", StandardCharsets.UTF_8);
			updater.checkAndUpdate();
			// The database version file now holds the product's build instead of 6.
			assertEquals(updater.getInitialInfo().getVersion().getBuild(), FileUtils.readFileToString(dbVersion, StandardCharsets.UTF_8));
			// The backup name joins autobackup_, the old build and the database file name, and the
			// backup is zipped.
			assertTrue(new File("userdata/db/autobackup_6_product01.h2.db.zip").exists());

			// newer user data is refused
			FileUtils.writeStringToFile(userdataVersion, "9.0.0", StandardCharsets.UTF_8);
			RuntimeException refused = assertThrows(RuntimeException.class, updater::checkAndUpdate);
			// The refusal's message names the newer stored version.
			assertTrue(refused.getMessage().contains("9.0.0"), refused.getMessage());
		} finally {
			// Restoring the product's own version keeps later starts from updating or refusing the
			// user data.
			FileUtils.writeStringToFile(userdataVersion, version, StandardCharsets.UTF_8);
		}
	}
}
