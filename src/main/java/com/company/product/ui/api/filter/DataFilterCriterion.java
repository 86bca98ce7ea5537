package com.company.product.ui.api.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One condition of a client's {@link DataFilter}; the name is a BasicFilter constant, case-insensitive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataFilterCriterion {
    public enum TYPE {
        AND, OR, NOT, EQ, NEQ, LIKE, ILIKE, NOT_NULL, NULL, IN, BETWEEN, GTE, GT, LT, LTE
    }

    private TYPE type;
    private String name;
    private Object value;
    private List<Object> values;
    /**
     * Nested conditions, so one criterion can hold a whole tree of others.
     */
    private List<DataFilterCriterion> criteria;
}
