/*
 * Holds one time zone entry: an ID, a display label, the raw offset as text and three flags.
 * Setters return the same object so an entry can be built in one chained expression, and Gson
 * fills instances when CheckTimezoneFile reads its stored JSON list.
 */
package com.company.product.tools.timezone;

public class CheckTimezoneDefinition {

    /**
     * Zone ID from TimeZone.getAvailableIDs(); CheckTimezoneFile uses it as the map key when
     * comparing lists.
     */
    private String value;
    private String name;
    /**
     * Offset in hours as text with four decimals, e.g. "5.5000" for 330 minutes; compared as a
     * string, so formatting must match exactly.
     */
    private String rawOffset;
    private boolean use;
    private boolean checkHemisphere;
    private boolean hemisphere;

    public CheckTimezoneDefinition() {
    }

    public String getValue() {
        return value;
    }

    public CheckTimezoneDefinition setValue(String value) {
        this.value = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public CheckTimezoneDefinition setName(String name) {
        this.name = name;
        return this;
    }

    public String getRawOffset() {
        return rawOffset;
    }

    public CheckTimezoneDefinition setRawOffset(String rawOffset) {
        this.rawOffset = rawOffset;
        return this;
    }

    public boolean isUse() {
        return use;
    }

    public CheckTimezoneDefinition setUse(boolean use) {
        this.use = use;
        return this;
    }

    public boolean isCheckHemisphere() {
        return checkHemisphere;
    }

    public CheckTimezoneDefinition setCheckHemisphere(boolean checkHemisphere) {
        this.checkHemisphere = checkHemisphere;
        return this;
    }

    public boolean isHemisphere() {
        return hemisphere;
    }

    public CheckTimezoneDefinition setHemisphere(boolean hemisphere) {
        this.hemisphere = hemisphere;
        return this;
    }

    @Override
    public String toString() {
        return "CheckTimezoneDefinition{" +
                "value='" + value + '\'' +
                ", name='" + name + '\'' +
                ", rawOffset='" + rawOffset + '\'' +
                ", use=" + use +
                ", checkHemisphere=" + checkHemisphere +
                ", hemisphere=" + hemisphere +
                '}';
    }
}
