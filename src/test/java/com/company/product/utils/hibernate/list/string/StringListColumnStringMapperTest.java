/*
 * Pins the mapper between a semicolon-joined column and a list: "a;b c;" loses its trailing empty
 * item, inner empty items such as "a;;b" are kept, an empty list is stored as null, and an empty
 * column string reads back as null.
 */
package com.company.product.utils.hibernate.list.string;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringListColumnStringMapperTest {

    @Test
    void trailingEmptyItemsAreLostAndEmptyListsStoredAsNull() {
        StringListColumnStringMapper mapper = new StringListColumnStringMapper();
        assertEquals(List.of("a", "b c"), mapper.fromNonNullValue("a;b c;"));
        assertEquals(List.of("a", "", "b"), mapper.fromNonNullValue("a;;b"));
        assertNull(mapper.toNonNullValue(List.of()));
        assertNull(mapper.fromNonNullValue(""));
    }
}
