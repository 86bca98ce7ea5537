package com.company.product.services.core.dao;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a list query asks for: criteria, sorts, aliases of joined fields and the page.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Filter {
    private List<FilterCriterion> criteria;
    private List<String> sorts;
    private List<Boolean> sortsAsc;
    private Collection<String> aliases;
    private int start;
    /**
     * Primitives, so an unset page is start 0, count 0 and both flags false.
     */
    private int count;
    private boolean useUnlimitedCount;
    private boolean uniqueResults;

    /**
     * Starts a chain of the fluent setters, e.g. Filter.create().setStart(0).setCount(20).
     */
    public static Filter create() {
        return new Filter();
    }

    /**
     * Lombok names this boolean's getter isUniqueResults; this adds the get form.
     */
    public boolean getUniqueResults() {
        return uniqueResults;
    }
}
