/*
 * One node in a filter tree: a comparison type, a field name, a single value or a list of values,
 * and child criteria for nodes that group others. Nodes are built with the static create methods
 * or with chained setters that return this, and Filter assembles them into trees.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.Collection;
import java.util.List;

public class FilterCriterion {

    /**
     * Filter builds AND and OR nodes that carry child criteria, and BETWEEN nodes that carry a
     * two-element values list.
     */
    public enum TYPE{
        AND,OR,EQ,NEQ,LIKE,IN,NIN,BETWEEN,NOT_NULL,NULL,ILIKE, GT, GTE, LT, LTE,NOTLIKE,INOTLIKE,IEQ,STARTWITH,ENDWITH,ISTARTWITH,IENDWITH,INEQ
    }

    private TYPE type;

    private String name;

    private Object value;

    private List<Object> values;

    private List<FilterCriterion> criteria;

    public static FilterCriterion create(final String name, final TYPE type, final Object value) {
        // Rejects collections so that multiple values go through values; a collection whose static
        // type is Object ends up here and throws.
        if(value instanceof Collection) throw new FeatureNotSupportedException("collections are not supported in this method");
        return new FilterCriterion().setName(name).setType(type).setValue(value);
    }

    /**
     * The list is stored without copying.
     */
    public static FilterCriterion create(final String name, final TYPE type, final List values) {
        return new FilterCriterion().setName(name).setType(type).setValues(values);
    }

    public static FilterCriterion create(final String name, final TYPE type) {
        // For name-only checks, the value is left null.
        return new FilterCriterion().setName(name).setType(type).setValue(null);
    }

    /**
     * Joins an alias and an attribute with a dot; alias("u", "name") gives "u.name".
     */
    public static String alias(String aliasName, String attributeName) {
        return aliasName + "." + attributeName;
    }

    public List<Object> getValues() {
        return values;
    }

    public FilterCriterion setValues(List<Object> values) {
        this.values = values;
        return this;
    }

    public String getName() {
        return name;
    }

    public FilterCriterion setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public FilterCriterion setValue(Object value) {
        this.value = value;
        return this;
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public FilterCriterion setCriteria(List<FilterCriterion> criteria) {
        this.criteria = criteria;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public FilterCriterion setType(TYPE type) {
        this.type = type;
        return this;
    }
}
