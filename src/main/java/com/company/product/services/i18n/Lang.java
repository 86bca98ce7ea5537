package com.company.product.services.i18n;

/**
 * Messages of the product's own bundle, used by the alerters' l7 calls.
 */
public class Lang extends AbstractLang {
    private static final String bundleFilePath = "i18n/messages";

    public static String get(String key, Object... arguments) {
        // The key is its own default, so a missing key shows as the key itself.
        return getInternal(bundleFilePath, key, key, arguments);
    }
}
