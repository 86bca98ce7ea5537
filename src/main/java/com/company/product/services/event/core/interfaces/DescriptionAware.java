/*
 * Declares setting a description from a key and arguments, plus three description getters.
 */
package com.company.product.services.event.core.interfaces;

public interface DescriptionAware {

    BasicEvent setL7Description(String localizedDescriptionKey, Object... arguments);

    String getDescription();

    String getEnglishDescription();

    String getDescriptionHtml();
}
