/*
 * Static precondition checks that throw IllegalArgumentException with a message built by
 * LangPlatform.get from errorMsg and msgParameters. There are also boolean helpers for ids and
 * vids. The assert methods share one shape: test the value and throw on failure. Several reuse the
 * boolean helpers, so isNullOrValidId and isValidVid define the rules those asserts enforce. Range
 * bounds are inclusive throughout, and null fails every check except the NullOr variants and
 * assertFileSize.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.LangPlatform;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    private final static String IPADDRESS_IPV4_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * A null file passes. File.length() is 0 for a missing file, so that passes too; only a file
     * longer than maxSize bytes fails.
     */
    public static void assertFileSize(@N File file, int maxSize, String errorMsg, Object... msgParameters) {
        if (file == null) {
            return;
        }
        if (file.length() > maxSize) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Null elements count as false, so an empty array or one holding only nulls and false throws.
     */
    public static void assertOneTrue(Boolean[] values, String errorMsg, Object... msgParameters) {
        for (Boolean value : values) {
            if (value != null && value) {
                return;
            }
        }
        throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
    }

    public static void assertNotEmpty(String value, String errorMsg, Object... msgParameters) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Empty strings are rejected even when minLen is 0 or less; with minLen 3, "ab" fails and
     * "abc" passes.
     */
    public static void assertNotEmpty(String value, int minLen, String errorMsg, Object... msgParameters) {
        if (value == null || value.isEmpty() || value.length() < minLen) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Passes for null or "", and throws as soon as the value has any character, even whitespace.
     */
    public static void assertNotSet(String value, String errorMsg, Object... msgParameters) {
        if (value != null && !value.isEmpty()) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Bounds are inclusive on the element count: with 1 and 3, lengths 1, 2 and 3 pass.
     */
    public static void assertInRange(Object[] array, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (array == null || array.length < minLength || array.length > maxLength) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertInRange(Collection array, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (array == null || array.size() < minLength || array.size() > maxLength) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertInRange(String value, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (value == null || value.length() < minLength || value.length() > maxLength) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Length is measured after trimming, so "  ab " passes a range of 2 to 2, while "   " fails a
     * minimum of 1.
     */
    public static void assertTrimmedInRange(String value, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        String trimmed;
        if (value == null || (trimmed = value.trim()).length() < minLength || trimmed.length() > maxLength) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertInRange(Integer value, int rangeStart, int rangeEnd, String errorMsg, Object... msgParameters) {
        if (value == null || value < rangeStart || value > rangeEnd) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertInRange(Long value, long rangeStart, long rangeEnd, String errorMsg, Object... msgParameters) {
        if (value == null || value < rangeStart || value > rangeEnd) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Throws like assertNotEmpty(Object[]) instead of returning a boolean.
     */
    public static void isNotEmpty(Object[] value, String errorMsg, Object... msgParameters) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertNotEmpty(Object[] value, String errorMsg, Object... msgParameters) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertNotEmpty(Collection value, String errorMsg, Object... msgParameters) {
        if (value == null || value.size() == 0) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertNotEmpty(Map value, String errorMsg, Object... msgParameters) {
        if (value == null || value.size() == 0) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertNotNull(Object value, String errorMsg, Object... msgParameters) {
        if (value == null) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Compares the exact runtime class, so an Integer fails against Number.class even though it is
     * a Number.
     */
    public static void assertExactType(Object value, Class clazz, String errorMsg, Object... msgParameters) {
        if (value == null || !clazz.equals(value.getClass())) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * Checks if the specified value is not-null and is a number >0
     *
     * @param value         the value to check
     * @param errorMsg      error message
     * @param msgParameters error message parameters
     */
    public static void assertValidId(Object value, String errorMsg, Object... msgParameters) {
        // Parses value.toString() as a long: 5 and "5" pass, 0 and "-1" fail. A value whose text
        // is not a long, such as "1.5", throws NumberFormatException, which is itself an
        // IllegalArgumentException but carries no LangPlatform message.
        if (value == null || Long.valueOf(value.toString()) <= 0) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * A null list throws, an empty list passes, and each element is parsed from its toString() as
     * in assertValidId.
     */
    public static void assertValidIdList(List value, String errorMsg, Object... msgParameters) {
        if (value == null) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
        for (Object obj : value) {
            if (Long.valueOf(obj.toString()) <= 0) {
                throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
            }
        }
    }

    /**
     * Checks if the specified values are not-null and are a number >0
     *
     * @param values        the values to check (not null)
     * @param errorMsg      error message
     * @param msgParameters error message parameters
     */
    public static void assertValidId(Object[] values, String errorMsg, Object... msgParameters) {
        // An empty array passes, and the first invalid element throws.
        for (Object object: values) {
            assertValidId(object, errorMsg, msgParameters);
        }
    }

    /**
     * Checks if the specified value is  null or is in the specified range
     *
     * @param value
     * @param rangeStart
     * @param rangeEnd
     * @param errorMsg      error message
     * @param msgParameters error message parameters
     */
    public static void assertNullOrInRange(Integer value, int rangeStart, int rangeEnd, String errorMsg, Object... msgParameters) {
        if (value != null) {
            assertInRange(value, rangeStart, rangeEnd, errorMsg, msgParameters);
        }
    }

    /**
     * Checks if the specified value is  null or is valid id
     *
     * @param entity
     * @param errorMsg      error message
     * @param msgParameters error message parameters
     */
    public static void assertNullOrValidId(Identifiable entity, String errorMsg, Object... msgParameters) {
        if (!isNullOrValidId(entity)) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }

    }

    public static void assertNullOrValidId(Long id, String errorMsg, Object... msgParameters) {
        if (!isNullOrValidId(id)) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static boolean isNullOrValidId(Identifiable entity) {
        // A null entity and an entity with a null id both count as valid here; only an id of 0 or
        // less fails.
        return (entity == null) || isNullOrValidId(entity.getId());
    }

    public static boolean isNullOrValidId(Long id) {
        return (id == null) || (id > 0);
    }

    public static boolean isValidId(Identifiable entity) {
        // Stricter than isNullOrValidId: the entity and its id must both be present and the id
        // above 0.
        return entity != null && entity.getId() != null && entity.getId() > 0;
    }

    public static boolean isValidId(Long id) {
        return id != null && id > 0;
    }

    /**
     * Asserts that the passed vid is valid. Assumptions:
     * - a valid vid contains 'type' character and `id`
     * - an id is a number > 0
     * - vid contains a '-' characters (i.e. contains a type)
     *
     * @param vid
     * @param errorMsg
     * @param msgParameters
     */
    public static void assertValidVid(String vid, String errorMsg, Object... msgParameters) {
        if (!isValidVid(vid)) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    /**
     * A null list throws, an empty list passes, and a null element fails through isValidVid.
     */
    public static void assertValidVidList(List<String> vidList, String errorMsg, Object... msgParameters) {
        if (vidList == null) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
        for (String vid : vidList) {
            if (!isValidVid(vid)) {
                throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
            }
        }
    }

    public static void assertNullOrValidVid(String vid, String errorMsg, Object... msgParameters) {
        if (vid != null) {
            assertValidVid(vid, errorMsg, msgParameters);
        }
    }

    /**
     * Accepts a comma-separated list in which every part contains '-' followed by a positive long.
     * The text before the first '-' is not checked. "v-12,h-3" and "-5" pass, while "v-0", "v--5"
     * and "v-12-3" fail because "12-3" does not parse. "" fails for lack of '-', but "v-1," passes
     * because split drops the trailing empty part.
     */
    public static boolean isValidVid(String vids) {
        if (vids == null) {
            return false;
        }
        String[] vidsList = vids.split(",");
        for (String vid : vidsList) {
            int sepIdx = vid.indexOf("-");

            if (sepIdx == -1) {
                return false;
            }

            long id;
            try {
                // Long.parseLong accepts a leading '+', so "v-+7" passes.
                id = Long.parseLong(vid.substring(sepIdx + 1));
            } catch (NumberFormatException e) {
                return false;
            }
            if (id <= 0) {
                return false;
            }
        }

        return true;
    }

    public static void assertValidEmail(String email, String errorMsg, Object... msgParameters) {
        // Only the presence of '@' is checked, so "@" alone passes.
        if (email == null || !email.contains("@")) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

    public static void assertValidIpAddress(String value, String errorMsg, Object... msgParameters) {
        // Runs first so a null value throws here with the message, instead of reaching the regex
        // matcher with null.
        assertNotEmpty(value, errorMsg, msgParameters);
        assertValidIpv4(value, errorMsg, msgParameters);
    }

    private static void assertValidIpv4(String value, String errorMsg, Object... msgParameters) {
        validatePattern(value,  IPADDRESS_IPV4_PATTERN, errorMsg, msgParameters);
    }

    /**
     * The pattern is compiled on every call, and matches() requires the whole string to fit it,
     * not just a part.
     */
    private static void validatePattern(String value, String pattern, String errorMsg, Object... msgParameters) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        if (!m.matches()) {
            throw new IllegalArgumentException(LangPlatform.get(errorMsg, msgParameters));
        }
    }

}
