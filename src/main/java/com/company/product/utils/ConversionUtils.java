/*
 * Converts a megabyte count to bytes by multiplying with PlatformConstants.SIZE_MB.
 */
package com.company.product.utils;

import com.company.product.PlatformConstants;

public class ConversionUtils {

    public static long toBytes(long megabytes) {
        return megabytes * PlatformConstants.SIZE_MB;
    }
}
