package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@Test
	void versionsCompareNumericallyPartByPart() {
		assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
		assertTrue(VersionComparator.compare("2.0", "10.0") < 0);
		assertTrue(VersionComparator.compare("1.0.1", "1.0") > 0);
		assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
	}

	@Test
	void settingsAreReadAndAddSettingPersistsTheFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("settings.properties").toFile();
		Files.writeString(file.toPath(), "webui.port=4443\ndatabase.usr=sa\n", StandardCharsets.UTF_8);
		UserdataSettingsService settings = new UserdataSettingsService(file);
		assertEquals("4443", settings.getValue("webui.port"));

		new DatabaseManagementService(settings).overwriteDatabaseUrl("jdbc:h2:./_PATH_;MV_STORE=FALSE");
		settings.addSetting("database.usr", null);
		UserdataSettingsService reread = new UserdataSettingsService(file);
		assertEquals("jdbc:h2:./_PATH_;MV_STORE=FALSE", reread.getValue("database.url"));
		assertEquals("4443", reread.getValue("webui.port"));
		assertNull(reread.getValue("database.usr"));
	}
}
