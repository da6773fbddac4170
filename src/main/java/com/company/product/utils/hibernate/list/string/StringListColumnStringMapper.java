/*
 * Maps a list of strings to a semicolon-joined column with items passed through unchanged, so an
 * item containing a semicolon comes back as several items.
 */
package com.company.product.utils.hibernate.list.string;

import com.company.product.utils.hibernate.list.AbstractPrimitiveListColumnStringMapper;

import java.util.List;

public class StringListColumnStringMapper extends AbstractPrimitiveListColumnStringMapper<String> {

    @Override
    protected String convertItem(String part) {
        return part;
    }

    @Override
    protected String[] toStringArrays(List<String> values) {
        return values.toArray(new String[0]);
    }
}
