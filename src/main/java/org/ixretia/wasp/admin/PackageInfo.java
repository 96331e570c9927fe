package org.ixretia.wasp.admin;

/**
 * A deployed package with its descriptive data and the time it was deployed.
 */
public class PackageInfo {
    public Package pckg;
    public String displayName;
    public String description;
    public String version;
    public String classLoader;
    public String docURL;
    public long timestamp;
}
