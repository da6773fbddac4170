/*
 * Holds one node of an API filter's criterion tree as mutable bean properties; type decides how
 * the other fields are read, and nesting goes through criteria.
 */
package com.company.product.ui.api.filter;

import com.company.product.services.core.dao.FilterCriterion;

import java.util.List;

/**
 * One criterion of an API filter: a leaf with name and value or values, or an AND/OR node with
 * child criteria.
 */
public class DataFilterCriterion {

    private FilterCriterion.TYPE type;

    private String name;

    /**
     * value and values sit side by side and neither is set from the other, so which one a
     * criterion uses is left to its reader.
     */
    private Object value;

    private List<Object> values;

    private List<DataFilterCriterion> criteria;

    public FilterCriterion.TYPE getType() {
        return type;
    }

    public void setType(FilterCriterion.TYPE type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public List<DataFilterCriterion> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<DataFilterCriterion> criteria) {
        this.criteria = criteria;
    }
}
