package com.company.product.services.settings;

import java.io.IOException;
import java.util.List;

/**
 * Only the writing methods declare IOException, so a failed store surfaces on add or remove; the
 * getters report absence through null or the supplied default.
 */
public interface UserdataSettingsService {

    /**
     * Gets the setting value for key or null.
     */
    String getValue(String setting);

    /**
     * Gets the setting values for the given keys.
     */
    List<String> getValues(String... setting);

    /**
     * Gets the setting value for key or null.
     */
    Long getLongValue(String setting);

    /**
     * Gets the setting value for key or null.
     */
    Integer getIntegerValue(String setting);

    /**
     * Gets the setting value for key or a default value.
     */
    Integer getIntegerValue(String setting, Integer defaultValue);

    /**
     * Gets the setting value for key or a default value.
     */
    Boolean getBooleanValue(String setting, Boolean defaultValue);

    /**
     * Adds the setting.
     */
    void addSetting(String key, String value) throws IOException;

    /**
     * Removes the settings.
     */
    void removeSettings(String... keys) throws IOException;

}
