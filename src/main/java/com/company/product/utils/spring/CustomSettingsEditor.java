/*
 * Resolves placeholder settings for Spring bean properties. A text or map value starting with "$$"
 * is replaced by the setting named by the rest, looked up through the configured
 * UserdataSettingsService.
 */
package com.company.product.utils.spring;

import com.company.product.services.settings.UserdataSettingsService;

import java.beans.PropertyEditorSupport;
import java.util.Map;
import java.util.Properties;

public class CustomSettingsEditor extends PropertyEditorSupport {
    private UserdataSettingsService configHolder;

    /**
     * Rewrites matching values in the given Properties or Map in place, so "$$db.url" becomes the
     * service's value for key "db.url"; other values stay unchanged.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof Properties props) {
            for (Object key : props.keySet()) {
                if (props.get(key).toString().startsWith("$$")) {
                    props.setProperty((String) key, getValueFromConfig(props.get(key).toString().substring(2)));
                }
            }
        } else if (value instanceof Map props) {
            for (Object key : props.keySet()) {
                if (props.get(key).toString().startsWith("$$")) {
                    props.put(key, getValueFromConfig(props.get(key).toString().substring(2)));
                }
            }
        }
        super.setValue(value);
    }

    @Override
    public void setAsText(String text) {

        // The resolved value is a String, so the nested setValue stores it without further
        // replacement.
        if (text.startsWith("$$")) {
            setValue(getValueFromConfig(text.substring(2)));
        } else {
            setValue(text);
        }
    }

    /**
     * Requires setConfigHolder to have been called first.
     */
    private String getValueFromConfig(String key) {
        return configHolder.getValue(key);
    }

    public CustomSettingsEditor setConfigHolder(UserdataSettingsService configHolder) {
        this.configHolder = configHolder;
        return this;
    }
}
