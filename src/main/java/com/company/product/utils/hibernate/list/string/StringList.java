/*
 * Jadira user type that binds lists of strings to a single string column through
 * StringListColumnStringMapper.
 */
package com.company.product.utils.hibernate.list.string;

import java.util.ArrayList;
import java.util.List;

import org.jadira.usertype.spi.shared.AbstractSingleColumnUserType;

/**
 * Hibernate user type storing a list of strings in one text column (see StringListColumnStringMapper). The list is
 * mutable: Hibernate keeps a copy of it, so a list changed in place is written at flush.
 */
public class StringList extends AbstractSingleColumnUserType<List<String>, String, StringListColumnStringMapper> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object deepCopy(Object value) {
        // A shallow ArrayList copy is enough because strings are immutable; Hibernate compares
        // this snapshot with the live list at flush to detect in-place edits.
        return value == null ? null : new ArrayList<>((List<String>) value);
    }
}
