/*
 * Binds the long-column mapper to Jadira's single-column user type, so Hibernate can map DateTime
 * attributes to columns of millisecond values.
 */
package com.company.product.utils.hibernate.date;

import org.jadira.usertype.spi.shared.AbstractSingleColumnUserType;
import org.joda.time.DateTime;

/**
 * Hibernate user type storing a Joda DateTime in a BIGINT column as epoch milliseconds.
 */
public class PersistentDateTimeAsMillisLong extends AbstractSingleColumnUserType<DateTime, Long, LongColumnDateTimeMapper> {

    private static final long serialVersionUID = 1L;
}
