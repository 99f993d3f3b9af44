package com.renterio.packager.service.util;

/**
 * Various application constants.
 */
public class Constants {

    /**
     * Default encoding for string conversions.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Private constructor, so this constants holder is never instantiated.
     */
    private Constants() {}
}
