package com.company.product.ui.api.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The filter a client sends: names of its BasicFilter constants, not entity fields.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataFilter {
    private String sort;
    /**
     * Applies to the single sort field only; the direction is ascending unless set otherwise.
     */
    private Boolean sortAsc = true;
    private List<String> sorts;
    private List<Boolean> sortsAsc;
    private int start;
    private int count;
    private boolean useUnlimitedCount;
    private List<DataFilterCriterion> criteria;
}
