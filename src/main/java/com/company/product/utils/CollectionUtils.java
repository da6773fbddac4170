/*
 * Helpers that build a growable list or an insertion-ordered set from given elements, and test a
 * collection for content.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {

    /**
     * A growable list holding the array's elements.
     */
    public static <T> ArrayList<T> arl(T[] items) {
        // Arrays.asList alone is a fixed-size view over the array, so copying it lets callers add
        // and remove.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * A mutable set of the items in their given order.
     */
    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        // A repeated item keeps only its first position.
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
