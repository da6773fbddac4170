/*
 * Class-level annotation kept at runtime so each event class's flags can be read by reflection;
 * its members mirror the constructor parameters of EventMetadata.
 */
package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event class; id is the name its rows are stored and matched under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventObject {

    String uuid();

    String id();

    /**
     * Defaults to all four severities, so an event class accepts every severity unless it narrows
     * the list.
     */
    SEVERITY[] supportedSeverities() default {SEVERITY.DEBUG, SEVERITY.INFO, SEVERITY.WARNING, SEVERITY.ERROR};

    boolean isTransient() default false;

    boolean dismissible() default true;

    boolean unique() default false;

    boolean isCritical() default false;

    boolean isSilent() default false;

    boolean supportsJobs() default false;
}
