/*
 * Only Boolean.TRUE keeps a class; FALSE and null both drop it.
 */
package com.company.product.utils.clazz;

/**
 * Decides whether a class found by ClassUtils.getClasses is kept.
 */
public interface ClassFilter {

    Boolean isValidClass(Class clazz);
}
