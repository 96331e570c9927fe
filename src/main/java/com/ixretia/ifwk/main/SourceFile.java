package com.ixretia.ifwk.main;

import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used internally by ProductSource object to store information about product distribution files.
 */
class SourceFile {

    /**
     * Flag to determine whether file is external. External means
     * that action within installation requires this file by
     * absolute path.
     */
    private boolean externalFile = false;

    /**
     * Name of source file (last piece of source file path)
     */
    private String srcName = null;
    /**
     * Path in Jar or directory
     */
    private String srcPath = null;
    /**
     * Native path to the file. There is difference when using Jar or directory.
     */
    private String nativePath = null;
    /**
     * List of file destinations.
     */
    private ArrayList destinations = new ArrayList();

    /**
     * Creates new SourceFile.
     * @param npath native path; its separators are normalised to "/".
     */
    protected SourceFile(String npath) {
        srcPath = StringUtils.replace(npath, File.separator, "/");
        nativePath = npath;
        // srcName keeps the leading "/", e.g. "lib/a.jar" gives "/a.jar". A path with no "/" after
        // index 0 is used whole.
        if (srcPath.indexOf("/") > 0) srcName = srcPath.substring(srcPath.lastIndexOf("/"));
        else srcName = srcPath;

        externalFile = false;
    }

    /**
     * Creates new SourceFile.
     * @param path path with "/" separators, passed in required form.
     * @param npath native path
     */
    protected SourceFile(String path, String npath) {
        // path is used as given, without separator normalisation.
        srcPath = path;
        nativePath = npath;
        if (srcPath.indexOf("/") > 0) srcName = srcPath.substring(srcPath.lastIndexOf("/"));
        else srcName = srcPath;

        externalFile = false;
    }

    /**
     * Creates new SourceFile.
     * @param npath native path; its separators are normalised to "/".
     * @param external whether the file is external
     */
    protected SourceFile(String npath, boolean external) {
        srcPath = StringUtils.replace(npath, File.separator, "/");
        nativePath = npath;
        if (srcPath.indexOf("/") > 0) srcName = srcPath.substring(srcPath.lastIndexOf("/"));
        else srcName = srcPath;

        externalFile = external;
    }

    protected List getDestinationList() {
        return destinations;
    }

    protected String getName() {
        return srcName;
    }

    protected String getPath() {
        return srcPath;
    }

    protected String getNativePath() {
        return nativePath;
    }

    protected boolean containsDestination(String dest) {
        return destinations.contains(dest);
    }

    protected void addDestination(String dest) {
        // Duplicates are not rejected; containsDestination lets callers check first.
        destinations.add(dest);
    }

    protected boolean isExternalFile() {
        return externalFile;
    }
}
