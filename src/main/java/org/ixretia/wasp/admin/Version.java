/*
 * Holds the server's name, product, build and version strings, plus the Java and operating system
 * versions it runs on. All fields are public, and the full constructor only copies its arguments.
 */
package org.ixretia.wasp.admin;

/**
 * The version of the server and of the platform it runs on.
 */
public class Version {
    public String name;
    public String productName;
    public String build;
    public String version;
    public String specificationVersion;
    public String javaVersion;
    public String osName;
    public String osVersion;

    public Version() {
    }

    /**
     * All eight arguments are strings, so a swapped pair still compiles; keep them in field order.
     */
    public Version(String name, String productName, String build, String version, String specificationVersion,
            String javaVersion, String osName, String osVersion) {
        this.name = name;
        this.productName = productName;
        this.build = build;
        this.version = version;
        this.specificationVersion = specificationVersion;
        this.javaVersion = javaVersion;
        this.osName = osName;
        this.osVersion = osVersion;
    }
}
