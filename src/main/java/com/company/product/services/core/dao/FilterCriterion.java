package com.company.product.services.core.dao;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One condition of a {@link Filter}: a comparison on a named field, or AND/OR/NOT over child criteria.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FilterCriterion {
    public enum TYPE {
        AND, OR, NOT,
        EQ, IEQ, NEQ, INEQ,
        LIKE, NOTLIKE, ILIKE, INOTLIKE, STARTWITH, ENDWITH, ISTARTWITH, IENDWITH,
        NOT_NULL, NULL, IN, NIN, BETWEEN,
        GTE, GT, LTE, LT
    }

    /**
     * Setters return this (chain = true), so a criterion, and a tree of them, can be built in one
     * expression.
     */
    private TYPE type;
    private String name;
    private Object value;
    private List<Object> values;
    private List<FilterCriterion> criteria;
}
