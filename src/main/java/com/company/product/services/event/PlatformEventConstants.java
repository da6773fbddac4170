/*
 * Enums shared by events, alarms and alerters; their ordinals are persisted, so their order
 * carries meaning.
 */
package com.company.product.services.event;

/**
 * Event constants. TYPE and SEVERITY are stored by ordinal, so new constants go at the end.
 */
public class PlatformEventConstants {

    /**
     * The order is also compared: PlatformEventService notifies only for WARNING and above.
     */
    public enum SEVERITY {DEBUG, INFO, WARNING, ERROR}

    public enum TYPE {EVENT, ALARM}

    /**
     * The program's sources of events; an Event row keeps the ordinal in its source column.
     * Ordinal 0 stays unused by events: dismissAlarmWithSource takes 0 as "every source".
     */
    public enum SOURCE {ANY, SYSTEM, SCHEDULING}
}
