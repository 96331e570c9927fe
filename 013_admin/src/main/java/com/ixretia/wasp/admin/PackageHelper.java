package com.ixretia.wasp.admin;

/**
 * Paths inside a deployed package.
 */
public class PackageHelper {

    /**
     * The folder of a package that holds its WSDL files and the files they import.
     */
    public static final String WASP_WSDL_FILE_PATH = "/wsdl";

    /**
     * The deployment descriptor of a package (a folder or a jar holding this entry is a package).
     */
    public static final String DD_FILE_PATH = "WASP-INF/package.xml";
}
