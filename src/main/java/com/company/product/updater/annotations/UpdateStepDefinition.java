/*
 * Kept at run time and allowed only on types, so the from, to and optional description values can
 * be read by reflection on a step class.
 */
package com.company.product.updater.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an update step that brings userdata from version {@link #from()} to {@link #to()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {

    String from();

    String to();

    String description() default "";
}
