package com.company.product.utils.hibernate.list.string;

import java.util.List;

import org.jadira.usertype.spi.shared.AbstractSingleColumnUserType;

/**
 * Hibernate user type storing a list of strings in one text column (see StringListColumnStringMapper).
 */
public class StringList extends AbstractSingleColumnUserType<List<String>, String, StringListColumnStringMapper> {

    private static final long serialVersionUID = 1L;
}
