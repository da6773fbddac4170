/*
 * Stores a list in one string column, joined with semicolons on write and split on read, while
 * subclasses parse and format each item.
 */
package com.company.product.utils.hibernate.list;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jadira.usertype.spi.shared.AbstractStringColumnMapper;

public abstract class AbstractPrimitiveListColumnStringMapper<P> extends AbstractStringColumnMapper<List<P>> {

    private static final String DELIMETER = ";";

    protected abstract P convertItem(String part);

    protected abstract String[] toStringArrays(List<P> values);

    @Override
    public List<P> fromNonNullValue(String s) {
        if (s == null || s.isEmpty())
            return null;
        // Split drops trailing empty segments, so "a;b;" gives two items while "a;;b" gives three.
        String[] arr = s.split(DELIMETER);
        return Arrays.stream(arr)
                .map(n -> convertItem(n))
                .collect(Collectors.toList());
    }

    @Override
    public String toNonNullValue(List<P> values) {
        // An empty list is written as null, so it reads back as null rather than as an empty list.
        if (values == null || values.isEmpty())
            return null;
        String[] arr = toStringArrays(values);
        return String.join(DELIMETER, arr);
    }
}
