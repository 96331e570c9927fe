/*
 * Holds the product's version texts and the platform properties, which are read once when the
 * class loads; getVersionDescription joins the product name, version and build text into one line.
 */
package org.ixretia.wasp;

/**
 * The product's version texts and the platform it runs on.
 */
public class Version {
    /**
     * Each of these is null when the property is unset.
     */
    public static final String javaVersion = System.getProperty("java.version");
    public static final String osName = System.getProperty("os.name");
    public static final String osVersion = System.getProperty("os.version");

    private static final String PRODUCT = "Ixretia Server for Java";
    private static final String VERSION = "6.5.4";
    private static final String BUILD = "SSJ-6.5.4-20060829-1824";

    public static String getVersion() {
        return VERSION;
    }

    public static String getVersionDescription() {
        return PRODUCT + " " + VERSION + " (" + BUILD + ")";
    }

    public static String getCopyright() {
        return "Copyright (c) Ixretia. All rights reserved.";
    }
}
