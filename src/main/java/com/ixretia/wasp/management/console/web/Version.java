/*
 * Holds the console version string and two constants, ENTERPRISE and STANDARD, with codes "1" and
 * "2".
 */
package com.ixretia.wasp.management.console.web;

public final class Version {
    /**
     *  Console version.
     */
    public static String CONSOLE_VERSION = new String("1");

    public final static String ENTERPRISE = "1"; 
    public final static String STANDARD = "2";

}
