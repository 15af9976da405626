package com.miverex.finance.open.banking.common.util;

/**
 * Utilities for application names.
 */
public class ApplicationNameUtils {

    private ApplicationNameUtils() {
    }

    /**
     * Makes a name safe to use as an API store application name: every character other than
     * letters, digits, spaces, '_', '-' and '.' is replaced by '_'.
     *
     * @param applicationName name to make safe
     * @return the safe name, null for null
     */
    public static String getSafeApplicationName(String applicationName) {

        return applicationName == null ? null : applicationName.replaceAll("[^\\p{L}\\p{N} _.-]", "_");
    }
}
