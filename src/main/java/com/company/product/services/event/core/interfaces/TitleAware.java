/*
 * Declares two title getters and a keyed setter that returns BasicEvent.
 */
package com.company.product.services.event.core.interfaces;

public interface TitleAware {

    String getTitle();

    String getEnglishTitle();

    BasicEvent setL7Title(String localizedTitleKey, Object... arguments);

}
