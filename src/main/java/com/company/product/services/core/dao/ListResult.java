/*
 * Holds one page of entity results together with a total count, both stored as given; emptyResult
 * pairs a zero count with the immutable empty list.
 */
package com.company.product.services.core.dao;

import java.util.Collections;
import java.util.List;

public class ListResult {

    private Integer totalCount;
    private List list;

    public ListResult(Integer totalCount, List list) {
        this.totalCount = totalCount;
        this.list = list;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public List getList() {
        return list;
    }

    public static ListResult emptyResult() {
        return new ListResult(0, Collections.emptyList());
    }
}
