/*
 * Loads the packager's settings once, when the class is first used, from a properties file named
 * settings.cfg, and exposes each one as a public constant. Main reads these constants to find the
 * payload file, the two keystores with their passwords and aliases, and the two GIIN values.
 */
package com.renterio.packager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Constants {
    public static final String PAYLOAD;
    public static final String KEYSTORE;
    public static final String KEYSTORE_PASS;
    public static final String KEYSTORE_KEY;
    
    public static final String GIIN;
    
    public static final String USA_GIIN;
    public static final String KEYSTORE_USA;
    public static final String KEYSTORE_USA_PASS;
    public static final String KEYSTORE_USA_KEY;
    
    static {
        // The path is relative, so it resolves against the process working directory.
        File file = new File("settings.cfg");
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // Properties.getProperty returns null for an absent key, so a missing setting becomes
            // a null constant here rather than an error.
            PAYLOAD = props.getProperty("PAYLOAD");
            
            KEYSTORE = props.getProperty("KEYSTORE");
            KEYSTORE_PASS = props.getProperty("KEYSTORE_PASS");
            KEYSTORE_KEY = props.getProperty("KEYSTORE_KEY");
            
            GIIN = props.getProperty("GIIN");
            
            USA_GIIN = props.getProperty("USA_GIIN");
            
            KEYSTORE_USA = props.getProperty("KEYSTORE_USA");
            KEYSTORE_USA_PASS = props.getProperty("KEYSTORE_USA_PASS");
            KEYSTORE_USA_KEY = props.getProperty("KEYSTORE_USA_KEY");
            
            
        } catch (Exception ex) {
            // Any load failure aborts class initialization, so the first access to a constant
            // surfaces as ExceptionInInitializerError.
            throw new RuntimeException(ex);
        }
    }

}
