/*
 * A property editor that resolves "$$"-prefixed strings into stored settings values. This works
 * for single text values and for the values inside Properties or Map objects. Each lookup goes
 * through the injected settings service, and only the part after the two-character prefix is used
 * as the key.
 */
package com.company.product.utils.spring;

import com.company.product.services.settings.UserdataSettingsService;

import java.beans.PropertyEditorSupport;
import java.util.Map;
import java.util.Properties;

public class CustomSettingsEditor extends PropertyEditorSupport {

    private UserdataSettingsService configHolder;

    // Values prefixed with "$$" are replaced by the setting of the same name
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void setValue(Object value) {
        if (value instanceof Properties) {
            Properties props = (Properties) value;
            // Each matching entry is overwritten in place, so the resolved values end up in the
            // same object that is passed to super.setValue. Replacing an existing key's value does
            // not change the key set being iterated.
            for (Object key : props.keySet()) {
                if (props.get(key).toString().startsWith("$$")) {
                    // substring(2) drops the marker, so "$$webui.port" looks up "webui.port".
                    props.setProperty((String) key, getValueFromConfig(props.get(key).toString().substring(2)));
                }
            }
        } else if (value instanceof Map) {
            Map props = (Map) value;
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
        if (text.startsWith("$$")) {
            // The resolved result is a String, so setValue stores it without the Properties or Map
            // branches.
            setValue(getValueFromConfig(text.substring(2)));
        } else {
            setValue(text);
        }
    }

    private String getValueFromConfig(String key) {
        return configHolder.getValue(key);
    }

    /**
     * Must be called before any "$$" value is resolved, because getValueFromConfig dereferences
     * this field. Returns this so calls can be chained.
     */
    public CustomSettingsEditor setConfigHolder(UserdataSettingsService configHolder) {
        this.configHolder = configHolder;
        return this;
    }

}
