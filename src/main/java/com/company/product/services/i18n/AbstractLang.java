package com.company.product.services.i18n;

import com.company.product.services.core.annotations.N;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks messages up in a resource bundle and formats them with their arguments.
 */
public abstract class AbstractLang {

    protected static String getInternal(String bundlePath, String key, @N String defaultValue, Object... arguments) {
        // getBundle uses the default locale and throws MissingResourceException when no bundle
        // exists at all; only a missing key falls back to the default.
        return get(ResourceBundle.getBundle(bundlePath), key, defaultValue, arguments);
    }

    /**
     * The bundle's text for the key formatted with the arguments, or the default value when the bundle has no such key.
     */
    protected static String get(ResourceBundle bundle, String key, @N String defaultValue, Object... arguments) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            // The default may be null and is returned unformatted.
            return defaultValue;
        }
        // A null varargs array becomes an empty one. MessageFormat treats single quotes as
        // escapes, so bundle text needs '' for an apostrophe, and a {0} with no argument stays as
        // written.
        return MessageFormat.format(text, arguments == null ? new Object[0] : arguments);
    }
}
