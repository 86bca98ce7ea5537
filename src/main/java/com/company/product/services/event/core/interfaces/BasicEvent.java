package com.company.product.services.event.core.interfaces;

/**
 * Implemented by event payloads; toEnglishString gives the default-locale text.
 */
public interface BasicEvent {

    /**
     * @return string representing object in english as default localization
     */
    String toEnglishString();

}
