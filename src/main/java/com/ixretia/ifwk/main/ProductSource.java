package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Indexes the files of an installation source, either a directory or a JAR under a prefix. Entry
 * keys always use "/". For a directory the value is the native relative path; for a JAR it equals
 * the key.
 */
public class ProductSource {
    /** Flag to determine whether source is Jar file or directory*/
    private boolean sourceIsJar = true;
    /** Reference to directory containing installation source*/
    private File sourceDir = null;
    /** Reference to JAR file containing installation source*/
    private JarFile sourceJar = null;
    /** Prefix to product distribution*/
    private String distributionPrefix = null;
    /** Prefix to product documentation*/
    private String documentationPrefix = null;
    /** Destination folder/directory for installation*/
    private String destination = null;
    /** Map of directory and JAR file entries*/
    private HashMap mapOfEntries = new HashMap();
    /** Map of directory and JAR file documentation entries*/
    private HashMap mapOfDocumentationEntries = new HashMap();
    /** Map of installed components*/
    private Map mapOfInstalledComponents = null;
    /** Map of included files*/
    private HashMap mapOfIncludedFiles = new HashMap();
    /** Map of external files*/
    private HashMap mapOfExternalFiles = new HashMap();
    /** temporary storage of directory entries*/
    private ArrayList tmpList = new ArrayList();


    /**
     * This object contains source files and it's path or reference
     * to Jar file or directory.
     * @param source directory.
     */
    protected ProductSource(File source) {
        sourceIsJar = false;
        sourceDir = source;
        // The whole directory tree is walked at construction.
        readDirectoryEntries();
    }

    /**
     * This object contains source files and it's path or reference
     * to Jar file or directory.
     * @param source JAR file.
     */
    protected ProductSource(JarFile source, String prefix) {
        sourceIsJar = true;
        sourceJar = source;
        distributionPrefix = prefix;
        // JAR entries are indexed at construction.
        readJarFileEntries();
    }

    /**
     * Sets installation destination directory.
     * @param dest path to destination directory
     */
    protected void setDestination(String dest) {
        destination = dest;
    }

    /**
     * Returns path to product destination.
     * @return destination path
     */
    protected String getDestination() {
        return destination;
    }

    /**
     * Returns flag sourceIsJarFile
     * @return true if source is jar file. False if source is directory
     */
    protected boolean sourceIsJarFile() {
        return sourceIsJar;
    }

    /**
     * Returns product distribution prefix.
     * @return prefix to product distribution
     */
    protected String getDistributionPrefix() {
        return distributionPrefix;
    }

    /**
     * Returns product documentation prefix.
     * @return prefix to product documentation
     */
    protected String getDocumentationPrefix() {
        return documentationPrefix;
    }
    
    /**
     * Returns reference to instance of JarFile containing source.
     * If the source is not set to be JAR file (there is expectation that source is directory) then this method
     * returns null - usage is <CODE>if (sourceIsJarFile) return getSourceJar();</CODE>
     * @return reference to instance of JarFile
     */
    protected JarFile getSourceJar() {
        return sourceJar;
    }

    /**
     * Returns reference to directory containing source.
     * If the source is not set to be directory (there is expectation that source is JAR file) then this method
     * returns null - usage is <CODE>if (!sourceIsJarFile) return getSourceDir();</CODE>
     * @return reference to source directory
     */
    protected File getSourceDir() {
        return sourceDir;
    }


    /**
     * Returns map of entries (not normalised paths os directory and jar entries).
     * @return Map of entries
     */
    protected Map getMapOfEntries() {
        return mapOfEntries;
    }
    
    /**
     * Returns map of documentation entries (not normalised paths os directory and jar entries).
     * @return Map of documentation entries
     */
    protected Map getMapOfDocumentationEntries() {
        return mapOfDocumentationEntries;
    }

    /**
     * This method sets map containing installation components.
     * @param components map of installation components.
     */
    
    protected void setMapOfInstalledComponents(Map components) {
        mapOfInstalledComponents = components;
    }
    /**
     * Returns Map of installed components. Map.Entry where Map.Entry.getKey is component name and Map.Entry.getValue is {@link Component}
     * @return - map of installed components
     * @see Component
     */
    protected Map getMapOfInstalledComponents() {
        return mapOfInstalledComponents;
    }

    /**
     * Returns Map of included files.
     * @return - map of included files
     * @see SourceFile
     */
    protected Map getMapOfIncludedFiles() {
        return mapOfIncludedFiles;
    }

    /**
     * Returns Map of external files. Map.Entry where Map.Entry.getKey is source path and Map.Entry.getValue is {@link SourceFile}
     * @return - map of external files
     * @see SourceFile
     */
    protected Map getMapOfExternalFiles() {
        return mapOfExternalFiles;
    }

    /**
     * Adds external file to distribution when files have to be copied from disk within
     * action.
     * @param path path to source (destination is important)
     * @param destination destination
     */
    protected void addExternalFile(String path, String destination) {
        SourceFile f = new SourceFile(path, true);
        // The destination is stored in "/" form. The map key is the "/" form of the path, so
        // adding the same path again replaces the earlier entry and its destinations.
        f.addDestination(StringUtils.replace(destination, File.separator, "/"));
        mapOfExternalFiles.put(f.getPath(), f);
    }

    /**
     * Retrunes license file.
     * @param licensePath path to license file
     * @return StringBuffer containing license text
     * @throws IfwkException
     */
    protected StringBuffer getLicenseText(String licensePath) throws IfwkException{
        // The JAR branch uses licensePath as the full entry name. The directory branch looks it up
        // in mapOfEntries to get the native relative path.
        if (sourceIsJar) {
            return getLicenseFromJar(licensePath);
                
        }
        else {
            try {
                StringBuffer licenseText = new StringBuffer();
                String term = System.getProperty("line.separator");
                String strBuff = null;

                BufferedReader lr = new  BufferedReader(new FileReader (new File(sourceDir.getAbsolutePath() + File.separator + StringUtils.replace((String)mapOfEntries.get(licensePath), "/", File.separator))));
                while((strBuff = lr.readLine()) != null) {
                    licenseText.append(strBuff);
                    licenseText.append(term);
                }
                return licenseText;
            }
            catch (IOException e) {
                throw new IfwkException(e.getMessage());
            }
        }
    }

    /**
     * Method which test if given path is directory in jar or disk
     * @param source path to source
     */
    protected boolean isSourcePathDirectory(String source) {
        if (sourceIsJar) {
            // JAR directory entries end with "/" and sit under the distribution prefix. source is
            // in "/" form, e.g. prefix "dist" and source "lib" look up "dist/lib/".
            ZipEntry e = getSourceJar().getEntry(new String(getDistributionPrefix() + "/" +
            source + "/"));
            if (e != null) return true;
            else return false;
        }
        else {
            File e = new File(getSourceDir() + File.separator + StringUtils.replace(source, "/", File.separator));
            if (e.isDirectory()) return true;
            else return false;
        }
    }


    /**
     * This method deals with documentation source entries.
     * @param documentationPrefix source prefix.
     */
    protected void readDocumentationEntries(String documentationPrefix) {
        this.documentationPrefix = documentationPrefix;
        if (sourceIsJar) readJarFileDocEntries(documentationPrefix);
        else readDirectoryDocEntries(documentationPrefix);
    }

    /**
     * Returns license text read from JAR file
     * @param licensePath path to license file
     * @return StringBuffer containing license text
     * @throws IfwkException
     */
    protected StringBuffer getLicenseFromJar(String licensePath) throws IfwkException {
        try {
            // A missing entry gives null, not an exception.
            if (sourceJar.getJarEntry(licensePath) == null) return null;

            // The entry is copied to a temporary file that is deleted after reading. Lines are
            // rejoined with the platform line separator.
            File licenseFile = File.createTempFile("wasp", "lic");

            InputStream in = sourceJar.getInputStream(sourceJar.getJarEntry(licensePath));
            FileOutputStream out = new FileOutputStream(licenseFile);

            byte[] buffer = new byte[8192];
            int count = 0;

            // count starts at 0, so the first write is empty. Each later pass writes the bytes
            // read before it, until read returns -1.
            do {
                out.write(buffer, 0, count);
                count = in.read(buffer, 0, buffer.length);
            }
            while (count != -1);

            in.close();
            out.close();

            StringBuffer licenseText = new StringBuffer();
            String term = System.getProperty("line.separator");
            String strBuff = null;

            BufferedReader lr = new  BufferedReader(new FileReader(licenseFile));
            while((strBuff = lr.readLine()) != null) {
                licenseText.append(strBuff);
                licenseText.append(term);
            }
            lr.close();

            licenseFile.delete();
            return licenseText;
        }
        catch (IOException e) {
            throw new IfwkException(e.getMessage());
        }
    }

    /**
     * This method reads entries from JAR file.
     */
    private void readJarFileEntries() {
        Enumeration e = sourceJar.entries();

        while (e.hasMoreElements()) {
            ZipEntry z = (ZipEntry)e.nextElement();
            if (!z.isDirectory()) {
                String s = z.getName();

                if (s.startsWith(distributionPrefix)) {
                    // Drops the prefix and the "/" after it, e.g. "dist/lib/a.jar" with prefix
                    // "dist" becomes "lib/a.jar". Directory entries and entries outside the prefix
                    // are skipped.
                    s = s.substring(distributionPrefix.length() + 1);
                    mapOfEntries.put(s, s);
                }
            }
        }
    }

    /**
     * This method reads entries from directory.
     */
    private void readDirectoryEntries() {
        String descriptorPath, nativePath;
        // tmpList is shared scratch for the walk, so it is cleared first.
        tmpList.clear();
        setTmpEntryList(sourceDir);
        Iterator i = tmpList.iterator();

        while (i.hasNext()) {
            nativePath = (String)i.next();
            descriptorPath = StringUtils.replace(nativePath, File.separator, "/");
            mapOfEntries.put(descriptorPath, nativePath);
        }
    }

    /**
     * Used internally to read directory entries recursively.
     * @param dir root of recursive reading.
     */
    private void setTmpEntryList(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                File entryFile = new File(dir, children[i]);
                if (entryFile.isDirectory()) {
                    setTmpEntryList(entryFile);
                }
                else {
                    String fullPath = entryFile.getAbsolutePath();
                    // Strips the source dir and one separator, e.g. "/src" and "/src/lib/a.jar"
                    // give "lib/a.jar". A non-directory argument adds nothing.
                    String entryPath = fullPath.substring(sourceDir.getAbsolutePath().length() + 1);
                    tmpList.add(entryPath);
                }
            }
        }
    }

    /**
     * This method reads documentaion entries from JAR file.
     * @param documentationPrefix documentaion prefix in source JAR file.
     */
    private void readJarFileDocEntries(String documentationPrefix) {
        Enumeration e = sourceJar.entries();

        while (e.hasMoreElements()) {
            ZipEntry z = (ZipEntry)e.nextElement();
            if (!z.isDirectory()) {
                String s = z.getName();

                if (s.startsWith(documentationPrefix)) {
                    s = s.substring(documentationPrefix.length() + 1);
                    mapOfDocumentationEntries.put(s, s);
                }
            }
        }
    }

    /**
     * This method reads documentaion entries from directory.
     * @param documentationPrefix documentaion prefix in source directory
     */
    private void readDirectoryDocEntries(String documentationPrefix) {
        String descriptorPath, nativePath;
        tmpList.clear();
        // Walks the whole tree and keeps only paths under the prefix. Unlike the JAR variant, keys
        // here keep the prefix.
        setTmpEntryList(sourceDir);
        Iterator i = tmpList.iterator();

        while (i.hasNext()) {
            nativePath = (String)i.next();
            descriptorPath = StringUtils.replace(nativePath, File.separator, "/");
            if (descriptorPath.startsWith(documentationPrefix))
                mapOfDocumentationEntries.put(descriptorPath, nativePath);
        }
    }
}
