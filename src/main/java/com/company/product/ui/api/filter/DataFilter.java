/*
 * Holds an API list request's paging window, sort settings and criterion tree as plain mutable
 * bean properties; it checks and computes nothing, so reading the fields is left to whoever
 * consumes them.
 */
package com.company.product.ui.api.filter;

import com.company.product.services.core.dao.Filter;

import java.util.List;

/**
 * Filter of an API list request: paging window, sorts and criteria. A single sort takes
 * precedence over the sort list.
 */
public class DataFilter {

    /**
     * Start and count begin at the Filter defaults, so a request that never sets them still gets a
     * paging window.
     */
    private int start = Filter.DEFAULT_START;

    private int count = Filter.DEFAULT_COUNT;

    private boolean useUnlimitedCount;

    private String sort;

    /**
     * Defaults to ascending; because it is a Boolean, it can also be set to null.
     */
    private Boolean sortAsc = Boolean.TRUE;

    /**
     * sorts and sortsAsc are parallel lists read by position, and nothing here keeps their lengths
     * equal.
     */
    private List<String> sorts;

    private List<Boolean> sortsAsc;

    /**
     * The top-level criteria, each of which may nest further criteria.
     */
    private List<DataFilterCriterion> criteria;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isUseUnlimitedCount() {
        return useUnlimitedCount;
    }

    public void setUseUnlimitedCount(boolean useUnlimitedCount) {
        this.useUnlimitedCount = useUnlimitedCount;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Boolean getSortAsc() {
        return sortAsc;
    }

    public void setSortAsc(Boolean sortAsc) {
        this.sortAsc = sortAsc;
    }

    public List<String> getSorts() {
        return sorts;
    }

    public void setSorts(List<String> sorts) {
        this.sorts = sorts;
    }

    public List<Boolean> getSortsAsc() {
        return sortsAsc;
    }

    public void setSortsAsc(List<Boolean> sortsAsc) {
        this.sortsAsc = sortsAsc;
    }

    public List<DataFilterCriterion> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<DataFilterCriterion> criteria) {
        this.criteria = criteria;
    }
}
