/*
 * Checks that VersionComparator splits version strings at dots and compares the parts as numbers,
 * so 1.10 comes after 1.9 and 2.0 before 10.0. Missing trailing parts compare as zero, so 1.0
 * equals 1.0.0.
 */
package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void versionsCompareNumericallyPartByPart() {
		assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
		assertTrue(VersionComparator.compare("2.0", "10.0") < 0);
		assertTrue(VersionComparator.compare("1.0.1", "1.0") > 0);
		assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
	}
}
