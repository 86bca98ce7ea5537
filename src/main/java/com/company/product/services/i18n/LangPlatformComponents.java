/*
 * Looks up platform-component messages in the i18n_platform/messages resource bundle and turns
 * keys or key objects into text. The lookups go through the inherited getInternal. The string
 * helpers unwrap I18nKey instances through that key's own get or getEnglish and pass any other
 * object through unchanged.
 */
package com.company.product.services.i18n;

import com.company.product.services.i18n.keys.I18nKey;

import java.util.Locale;
import java.util.ResourceBundle;

public class LangPlatformComponents extends AbstractLang{
    private static final String bundleFilePath = "i18n_platform/messages";

    /**
     * Passes the key itself to getInternal as the third argument, where getOptional passes null.
     */
    public static String get(String key, Object... arguments) {
        return getInternal(bundleFilePath, key, key, arguments);
    }

    public static String getOptional(String key, Object... arguments) {
        return getInternal(bundleFilePath, key, null, arguments);
    }

    /**
     * Loads the bundle for Locale.US explicitly, so the result does not depend on the default
     * locale.
     */
    public static String getEnglish(String key, Object... arguments) {
        ResourceBundle bundle = ResourceBundle.getBundle(bundleFilePath, Locale.US);

        return get(bundle, key, key, arguments);
    }

    /**
     * A null input comes back as null, and an object that is neither an I18nKey nor a String fails
     * the cast with ClassCastException.
     */
    public static String getString(Object keyOrText) {
        return (String) resolveObject(keyOrText);
    }

    public static String getEnglishString(Object keyOrText) {
        return (String) resolveObjectInEnglish(keyOrText);
    }

    private static Object resolveObject(Object keyOrText) {
        if (keyOrText instanceof I18nKey) {
            return ((I18nKey) keyOrText).get(((I18nKey) keyOrText).arguments());
        } else {
            return keyOrText;
        }
    }

    private static Object resolveObjectInEnglish(Object keyOrText) {
        if (keyOrText instanceof I18nKey) {
            return ((I18nKey) keyOrText).getEnglish(((I18nKey) keyOrText).arguments());
        } else {
            return keyOrText;
        }
    }

    /**
     * Wraps the key and arguments without resolving them, so the text is looked up only when the
     * key is later turned into a string.
     */
    public static LangPlatformComponentsKey toKey(String key, Object... arguments) {
        return new LangPlatformComponentsKey(key, arguments);
    }
}
