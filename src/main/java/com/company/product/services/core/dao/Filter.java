/*
 * Describes a database query as a paging window, an ordered sort, a uniqueness flag, a tree of
 * FilterCriterion nodes and a set of aliases. Instances come only from the static create
 * factories, and every setter returns this so calls can be chained. The with* methods replace the
 * whole criteria list, while the continueWith* methods append to the current one and so need a
 * non-null list that accepts add. The lists given to the factories and setters are stored as
 * passed, so later changes made by the caller show through.
 */
package com.company.product.services.core.dao;

import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Filter {

    public static final int DEFAULT_START = 0;

    /**
     * Used as the page size whenever no count is set, so an unconfigured filter covers rows 0 to
     * 9998.
     */
    public static final int DEFAULT_COUNT = 9999;

    private int start;

    private int count;

    private boolean useUnlimitedCount;

    /**
     * Parallel to sortsAsc: sortsAsc at index i gives the direction for the field at index i.
     */
    private List<String> sorts;

    private List<Boolean> sortsAsc;

    private Boolean uniqueResults = false;

    private List<FilterCriterion> criteria;

    private Collection<String> aliases;

    public static Filter create() {
        return new Filter();
    }

    public static Filter create(List<FilterCriterion> criteria) {
        return new Filter().setCriteria(criteria);
    }

    /**
     * Arrays.asList returns a fixed-size list, so a later continueWith* call on this filter throws
     * UnsupportedOperationException.
     */
    public static Filter create(FilterCriterion... criteria) {
        return new Filter().setCriteria(Arrays.asList(criteria));
    }

    public static Filter create(String name, FilterCriterion.TYPE type) {
        return new Filter().setCriteria(Arrays.asList(FilterCriterion.create(name, type)));
    }

    public static Filter create(String name, FilterCriterion.TYPE type, Object value) {
        return new Filter().setCriteria(Arrays.asList(FilterCriterion.create(name, type, value)));
    }

    public static Filter create(String name, FilterCriterion.TYPE type, List values) {
        return new Filter().setCriteria(Arrays.asList(FilterCriterion.create(name, type, values)));
    }

    /**
     * Do not instantioate a filter directly
     */
    private Filter() {
        this.start = Filter.DEFAULT_START;
        this.count = Filter.DEFAULT_COUNT;
        this.uniqueResults = false;
    }

    public boolean isUseUnlimitedCount() {
        return useUnlimitedCount;
    }

    /**
     * Also forces count to 0, and turning the flag off again does not bring back 9999, so call
     * setCount afterwards if a limit is wanted.
     */
    public Filter setUseUnlimitedCount(boolean useUnlimitedCount) {
        this.useUnlimitedCount = useUnlimitedCount;
        this.count = 0;
        return this;
    }

    public Boolean getUniqueResults() {
        return uniqueResults;
    }

    public Filter setUniqueResults(Boolean uniqueResults) {
        this.uniqueResults = uniqueResults;
        return this;
    }

    public int getStart() {
        return start;
    }

    public Filter setStart(int start) {
        this.start = start;
        return this;
    }

    public int getCount() {
        return count;
    }

    public Filter setCount(int count) {
        this.count = count;
        return this;
    }

    public List<String> getSorts() {
        return sorts;
    }

    /**
     * Returns null both when no sorts are set and when the list is empty.
     */
    public String getFirstSortAttribute() {
        return sorts != null && !sorts.isEmpty() ? sorts.get(0) : null;
    }

    public Filter setSorts(List<String> sorts) {
        this.sorts = sorts;
        return this;
    }

    public List<Boolean> getSortsAsc() {
        return sortsAsc;
    }

    public Boolean getFirstSortAscAttribute() {
        return sortsAsc != null && !sortsAsc.isEmpty() ? sortsAsc.get(0) : null;
    }

    public Filter setSortsAsc(List<Boolean> sortsAsc) {
        this.sortsAsc = sortsAsc;
        return this;
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public Filter setCriteria(List<FilterCriterion> criteria) {
        this.criteria = criteria;
        return this;
    }

    public Collection<String> getAliases() {
        return aliases;
    }

    public Filter setAliases(Collection<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    /**
     * Replaces any earlier sorts and directions instead of adding to them.
     */
    public Filter withSort(String fieldName, boolean sortAsc) {
        this.sorts = CollectionUtils.arl(new String[]{fieldName});
        this.sortsAsc = CollectionUtils.arl(new Boolean[]{sortAsc});
        return this;
    }

    /**
     * Leaves useUnlimitedCount unchanged, so a count set here sits alongside an earlier unlimited
     * flag.
     */
    public Filter withRange(int start, int count) {
        this.start = start;
        this.count = count;
        return this;
    }

    /**
     * Builds a single top-level AND node with one EQ child per map entry, named by key.toString();
     * for example {status=OPEN, owner=7} becomes AND(EQ status OPEN, EQ owner 7). An empty map
     * yields an AND with no children, and children follow the map's key iteration order.
     */
    public Filter withEqAndCriteria(Map<Object, Object> eqAttributes) {
        criteria = new ArrayList<FilterCriterion>(eqAttributes.size());
        FilterCriterion and;
        criteria.add(and = new FilterCriterion().setType(FilterCriterion.TYPE.AND));
        List<FilterCriterion> eqCriteria;
        and.setCriteria(eqCriteria = new ArrayList<FilterCriterion>());
        for(Object key : eqAttributes.keySet()) eqCriteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.EQ).setName(key.toString())
                .setValue(eqAttributes.get(key)));
        return this;
    }

    /**
     * Same shape as withEqAndCriteria, but the single top-level node is OR.
     */
    public Filter withEqOrCriteria(Map<Object, Object> eqAttributes) {
        criteria = new ArrayList<FilterCriterion>(eqAttributes.size());
        FilterCriterion or;
        criteria.add(or = new FilterCriterion().setType(FilterCriterion.TYPE.OR));
        List<FilterCriterion> eqCriteria;
        or.setCriteria(eqCriteria = new ArrayList<FilterCriterion>());
        for(Object key : eqAttributes.keySet()) eqCriteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.EQ).setName(key.toString())
                .setValue(eqAttributes.get(key)));
        return this;
    }

    /**
     * Appends a BETWEEN node with the two-element values list [start, end] beside the existing
     * top-level criteria; throws if criteria is null.
     */
    public Filter continueWithBetweenCriteria(String fieldName, Object start, Object end) {
        FilterCriterion between = new FilterCriterion().setType(FilterCriterion.TYPE.BETWEEN);
        between.setName(fieldName).setValues(CollectionUtils.arl(new Object[]{start, end}));
        this.getCriteria().add(between);
        return this;
    }

    /**
     * Adds an OR node whose children are ILIKE criteria built from the map, placed next to
     * whatever criteria already exist.
     */
    public Filter continueWithILikeOrCriteria(Map<Object, Object> eqAttributes) {
        FilterCriterion or = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
        List<FilterCriterion> eqCriteria;
        or.setCriteria(eqCriteria = new ArrayList<FilterCriterion>());
        for(Object key : eqAttributes.keySet()) eqCriteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.ILIKE).setName(key.toString())
                .setValue(eqAttributes.get(key)));
        this.getCriteria().add(or);
        return this;
    }

}
