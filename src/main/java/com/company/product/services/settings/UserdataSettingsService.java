/*
 * Settings are kept in a Properties map that is loaded once and rewritten in full on each change.
 * Both accessors lock the instance, so a read never overlaps a file write and two changes are
 * saved one after the other.
 */
package com.company.product.services.settings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The userdata settings file (java.util.Properties format, UTF-8), read once when created;
 * addSetting writes the whole file again. Not a Spring component: the start registers one.
 */
public class UserdataSettingsService {

    public static final String DEFAULT_FILE = "userdata/settings.properties";

    private final File file;
    private final Properties properties = new Properties();

    public UserdataSettingsService() {
        this(new File(DEFAULT_FILE));
    }

    public UserdataSettingsService(File file) {
        this.file = file;
        // A missing file leaves the settings empty, and the file is not created until the first
        // addSetting; a read failure is rethrown unchecked, so construction fails.
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized String getValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets the value (null removes the key) and saves the file.
     */
    public synchronized void addSetting(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // Properties.store writes a timestamp comment line and the keys in no fixed order, and
        // comments from the loaded file are lost; if writing fails, the in-memory change remains
        // even though nothing was saved.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
