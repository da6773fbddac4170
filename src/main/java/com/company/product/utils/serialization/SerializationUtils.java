/*
 * Provides one Gson with default settings, created when the class loads and shared by every
 * caller.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    private static final Gson GSON = new Gson();

    /**
     * Gson is thread-safe, so one instance serves every caller.
     */
    public static Gson getSharedGsonInstance() {
        return GSON;
    }
}
