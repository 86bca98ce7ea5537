/*
 * Declares a string array of related vids, plus a cap constant of five.
 */
package com.company.product.services.event.core.interfaces;

public interface RelatedEntityAware {

    int MAX_RELATED_COUNT = 5;

    String[] getRelatedVids();

    void setRelatedVids(String... relatedVids);

}
