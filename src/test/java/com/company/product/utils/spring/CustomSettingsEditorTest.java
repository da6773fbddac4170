/*
 * Shows the settings editor replacing values written as "$$key" with the matching setting from a
 * UserdataSettingsService. This works for single strings through Spring type conversion, and
 * inside Properties and maps, which are edited in place.
 */
package com.company.product.utils.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.company.product.services.settings.UserdataSettingsService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.SimpleTypeConverter;

class CustomSettingsEditorTest {

    @Test
    void dollarValuesAreReadFromTheSettings(@TempDir File dir) throws IOException {
        File file = new File(dir, "settings.properties");
        Files.writeString(file.toPath(), "webui.port=4443\ncompany=ACME\n");
        UserdataSettingsService settings = new UserdataSettingsService(file);

        SimpleTypeConverter converter = new SimpleTypeConverter();
        converter.registerCustomEditor(String.class, new CustomSettingsEditor().setConfigHolder(settings));
        // The "$$" prefix is removed and the rest is used as the settings key.
        assertEquals("4443", converter.convertIfNecessary("$$webui.port", String.class));
        // Only values that start with "$$" are replaced. A "$$" further inside the string is left
        // as it is.
        assertEquals("plain $$x", converter.convertIfNecessary("plain $$x", String.class));

        CustomSettingsEditor editor = new CustomSettingsEditor().setConfigHolder(settings);
        Properties props = new Properties();
        props.setProperty("port", "$$webui.port");
        props.setProperty("name", "fixed");
        editor.setValue(props);
        // The editor returns the same Properties object and rewrites its values in place.
        assertSame(props, editor.getValue());
        assertEquals("4443", props.getProperty("port"));
        assertEquals("fixed", props.getProperty("name"));

        Map<String, Object> map = new HashMap<>(Map.of("c", "$$company", "n", 5));
        editor.setValue(map);
        // Values that are not strings, such as 5, pass through unchanged.
        assertEquals(Map.of("c", "ACME", "n", 5), map);
    }
}
