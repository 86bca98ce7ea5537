package com.company.product.services.core.dao;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * One page of items and the total count of the query.
 */
@Getter
public class ListResult {
    private final int totalCount;
    private final List items;

    public ListResult(int totalCount, List items) {
        this.totalCount = totalCount;
        this.items = items;
    }

    public static ListResult emptyResult() {
        // EMPTY_LIST is immutable, so callers must not add to the items of an empty result.
        return new ListResult(0, Collections.EMPTY_LIST);
    }
}
