/*
 * Runs every validation rule once with values it must accept and once with values it must reject.
 * Each rejection has to be an IllegalArgumentException whose message is exactly the bundle text
 * for the key and parameters, formatted by LangPlatform. The pairs mark each rule's boundary:
 * inclusive bounds, which empty or null inputs pass, and how ids and vids are accepted in single,
 * list and array forms. The isValid helpers are then checked directly for their true/false
 * answers.
 */
package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.LangPlatform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ValidationUtilsTest {

    /**
     * This is the bundle key every rule receives, so each failure should produce the same message.
     */
    private static final String T = "services.schedule.removed";
    /**
     * These parameters are formatted into the bundle pattern, which is how the message check can
     * look for "s1" and "acc".
     */
    private static final Object[] P = {"s1", "acc"};

    /**
     * Builds a minimal entity whose only meaningful part is its id. A null id models an entity
     * that has not been stored yet.
     */
    private static Identifiable entity(Long id) {
        return new Identifiable() {
            public Long getId() { return id; }
            public String getName() { return "n"; }
        };
    }

    @Test
    void eachRuleAcceptsGoodValuesAndRejectsBadOnesWithTheBundleMessage(@TempDir File dir) throws IOException {
        // A ten-byte file sits exactly on the size limit in the good list and one byte over the
        // limit of nine in the bad list, so the size bound is inclusive.
        File tenBytes = new File(dir, "f");
        Files.write(tenBytes.toPath(), new byte[10]);
        // Boundaries shown here: a null file passes the size rule, nulls in the Boolean array are
        // not counted as true, and assertNotSet accepts both null and "". Range bounds are
        // inclusive for array and list sizes, string lengths and numbers. "  ab  " trims to length
        // 2. Ids may be numeric strings, and lists may mix Long and String. assertNullOrValidId
        // accepts an entity whose id is null. A vid string may hold several comma-separated
        // "name-number" items.
        List<Executable> good = List.of(
                () -> ValidationUtils.assertFileSize(null, 1, T, P),
                () -> ValidationUtils.assertFileSize(tenBytes, 10, T, P),
                () -> ValidationUtils.assertOneTrue(new Boolean[]{null, false, true}, T, P),
                () -> ValidationUtils.assertNotEmpty("a", T, P),
                () -> ValidationUtils.assertNotEmpty("ab", 2, T, P),
                () -> ValidationUtils.assertNotSet(null, T, P),
                () -> ValidationUtils.assertNotSet("", T, P),
                () -> ValidationUtils.assertInRange(new Object[]{1}, 1, 2, T, P),
                () -> ValidationUtils.assertInRange(List.of(1, 2), 1, 2, T, P),
                () -> ValidationUtils.assertInRange("abc", 1, 3, T, P),
                () -> ValidationUtils.assertTrimmedInRange("  ab  ", 2, 2, T, P),
                () -> ValidationUtils.assertInRange(5, 1, 5, T, P),
                () -> ValidationUtils.assertInRange(5L, 5L, 9L, T, P),
                () -> ValidationUtils.isNotEmpty(new Object[]{1}, T, P),
                () -> ValidationUtils.assertNotEmpty(new Object[]{1}, T, P),
                () -> ValidationUtils.assertNotEmpty(List.of(1), T, P),
                () -> ValidationUtils.assertNotEmpty(Map.of(1, 1), T, P),
                () -> ValidationUtils.assertNotNull(1, T, P),
                () -> ValidationUtils.assertExactType("s", String.class, T, P),
                () -> ValidationUtils.assertValidId("7", T, P),
                () -> ValidationUtils.assertValidIdList(List.of(1L, "2"), T, P),
                () -> ValidationUtils.assertValidId(new Object[]{1L, 2}, T, P),
                () -> ValidationUtils.assertNullOrInRange(null, 1, 2, T, P),
                () -> ValidationUtils.assertNullOrValidId((Identifiable) null, T, P),
                () -> ValidationUtils.assertNullOrValidId(entity(null), T, P),
                () -> ValidationUtils.assertNullOrValidId(3L, T, P),
                () -> ValidationUtils.assertValidVid("event-5,job-6", T, P),
                () -> ValidationUtils.assertValidVidList(List.of("a-1"), T, P),
                () -> ValidationUtils.assertNullOrValidVid(null, T, P),
                () -> ValidationUtils.assertValidEmail("a@b", T, P),
                () -> ValidationUtils.assertValidIpAddress("192.168.0.255", T, P));
        // Mirrors the good list: 9 bytes is below the ten-byte file, a Boolean array without any
        // true fails, and "  a  " trims to length 1 against a minimum of 2. StringBuilder fails an
        // exact-type check against CharSequence even though it implements it. Ids of 0 or below
        // and null array items fail, "event5" lacks the dash, "b-0" and "x-0" carry a zero number,
        // and both an out-of-range and an empty IP address fail.
        List<Executable> bad = List.of(
                () -> ValidationUtils.assertFileSize(tenBytes, 9, T, P),
                () -> ValidationUtils.assertOneTrue(new Boolean[]{null, false}, T, P),
                () -> ValidationUtils.assertNotEmpty("", T, P),
                () -> ValidationUtils.assertNotEmpty("a", 2, T, P),
                () -> ValidationUtils.assertNotSet("x", T, P),
                () -> ValidationUtils.assertInRange(new Object[0], 1, 2, T, P),
                () -> ValidationUtils.assertInRange(List.of(1, 2, 3), 1, 2, T, P),
                () -> ValidationUtils.assertInRange("abcd", 1, 3, T, P),
                () -> ValidationUtils.assertTrimmedInRange("  a  ", 2, 3, T, P),
                () -> ValidationUtils.assertInRange(0, 1, 5, T, P),
                () -> ValidationUtils.assertInRange(10L, 5L, 9L, T, P),
                () -> ValidationUtils.isNotEmpty(new Object[0], T, P),
                () -> ValidationUtils.assertNotEmpty(new Object[0], T, P),
                () -> ValidationUtils.assertNotEmpty(List.of(), T, P),
                () -> ValidationUtils.assertNotEmpty(Map.of(), T, P),
                () -> ValidationUtils.assertNotNull(null, T, P),
                () -> ValidationUtils.assertExactType(new StringBuilder(), CharSequence.class, T, P),
                () -> ValidationUtils.assertValidId("0", T, P),
                () -> ValidationUtils.assertValidIdList(List.of(1L, -2L), T, P),
                () -> ValidationUtils.assertValidId(new Object[]{1L, null}, T, P),
                () -> ValidationUtils.assertNullOrInRange(3, 1, 2, T, P),
                () -> ValidationUtils.assertNullOrValidId(entity(0L), T, P),
                () -> ValidationUtils.assertNullOrValidId(0L, T, P),
                () -> ValidationUtils.assertValidVid("event5", T, P),
                () -> ValidationUtils.assertValidVidList(List.of("a-1", "b-0"), T, P),
                () -> ValidationUtils.assertNullOrValidVid("x-0", T, P),
                () -> ValidationUtils.assertValidEmail("ab", T, P),
                () -> ValidationUtils.assertValidIpAddress("256.1.1.1", T, P),
                () -> ValidationUtils.assertValidIpAddress("", T, P));

        // All accepted calls run before any message is checked, so a good case that wrongly throws
        // fails the test on its own.
        good.forEach(org.junit.jupiter.api.Assertions::assertDoesNotThrow);
        // The expected message is computed from the same bundle call, so the test does not depend
        // on the bundle's wording.
        String message = LangPlatform.get(T, P);
        assertTrue(message.contains("s1") && message.contains("acc"), "the bundle's pattern is formatted");
        for (Executable call : bad) {
            // Each rejected call must throw this exact type with this exact message.
            assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
        }
        // A null Long is not a valid id, and neither is 0.
        assertTrue(ValidationUtils.isValidId(1L) && !ValidationUtils.isValidId(0L) && !ValidationUtils.isValidId((Long) null));
        // For entities, the id decides validity, so an entity with a null id is invalid here even
        // though assertNullOrValidId lets it pass.
        assertTrue(ValidationUtils.isValidId(entity(2L)) && !ValidationUtils.isValidId(entity(null)));
        // "a-1,b" is rejected because one of its items has no dash and number.
        assertTrue(ValidationUtils.isValidVid("a-1") && !ValidationUtils.isValidVid(null) && !ValidationUtils.isValidVid("a-1,b"));
    }
}
