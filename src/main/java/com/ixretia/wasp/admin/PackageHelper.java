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

    /**
     * The deployment descriptor of a package jar, read by the builder.
     */
    public static org.ixretia.wasp.dd.DeploymentDescriptor getDeploymentDescriptorFromJar(org.ixretia.wasp.dd.Builder builder,
            java.io.File jar) throws org.ixretia.wasp.dd.DeploymentException, java.io.IOException {
        try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar)) {
            java.util.jar.JarEntry entry = file.getJarEntry(DD_FILE_PATH);
            if (entry == null) throw new org.ixretia.wasp.dd.DeploymentException("No " + DD_FILE_PATH + " in " + jar);
            try (java.io.InputStream in = file.getInputStream(entry)) {
                return builder.read("jar:" + jar.toURI() + "!/" + DD_FILE_PATH, in);
            }
        }
    }
}
