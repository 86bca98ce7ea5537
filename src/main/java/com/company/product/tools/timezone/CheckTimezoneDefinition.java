/*
 * Holds one timezone entry, read from the JSON files or built from the JVM's zone list, and each
 * setter returns the object so an entry can be built in one chained expression. CheckTimezoneFile
 * compares entries by id, value, name and rawOffset.
 */
package com.company.product.tools.timezone;

/**
 * Timezone definition.
 */
public class CheckTimezoneDefinition {
    /**
     * Key that joins an entry in the value file to its entry in the name file.
     */
    private int id;
    /**
     * Zone id such as Europe/Paris, filled from TimeZone.getAvailableIDs when built from the JVM.
     */
    private String value;
    private String name;
    /**
     * Offset in hours as text with four decimals, e.g. 5.5000 for +05:30, compared by string
     * equality.
     */
    private String rawOffset;
    private boolean use;

    private boolean checkHemisphere;
    private boolean hemisphere;

    public int getId() {
        return id;
    }

    public CheckTimezoneDefinition setId(int id) {
        this.id = id;
        return this;
    }

    public String getValue() {
        return value;
    }

    public CheckTimezoneDefinition setValue(final String value) {
        this.value = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public CheckTimezoneDefinition setName(final String name) {
        this.name = name;
        return this;
    }

    public String getRawOffset() {
        return rawOffset;
    }

    public CheckTimezoneDefinition setRawOffset(final String rawOffset) {
        this.rawOffset = rawOffset;
        return this;
    }

    public boolean isUse() {
        return use;
    }

    public CheckTimezoneDefinition setUse(final boolean use) {
        this.use = use;
        return this;
    }

    public boolean isCheckHemisphere() {
        return checkHemisphere;
    }

    public CheckTimezoneDefinition setCheckHemisphere(final boolean checkHemisphere) {
        this.checkHemisphere = checkHemisphere;
        return this;
    }

    public boolean isHemisphere() {
        return hemisphere;
    }

    public CheckTimezoneDefinition setHemisphere(final boolean hemisphere) {
        this.hemisphere = hemisphere;
        return this;
    }

    /**
     * Leaves out id.
     */
    @Override
    public String toString() {
        return "CheckTimezoneDefinition{" + "value='" + value + '\'' + ", name='" + name + '\'' + ", rawOffset='"
                + rawOffset + '\'' + ", use=" + use + ", checkHemisphere=" + checkHemisphere + ", hemisphere="
                + hemisphere + '}';
    }
}
