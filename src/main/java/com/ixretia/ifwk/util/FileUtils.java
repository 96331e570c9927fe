package com.ixretia.ifwk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * File helpers of the installation engine. The name of a source file may start with "/", as
 * SourceFile keeps it; the file is written into the destination directory under that name.
 */
public class FileUtils {

    /**
     * Writes the log of an installation: one element per installed component with the part
     * ("client" or "server") that was installed.
     */
    public static void createUninstallLog(File log, Map components) throws IOException {
        File dir = log.getAbsoluteFile().getParentFile();
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        try (PrintWriter out = new PrintWriter(log, "UTF-8")) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<installation>");
            Iterator i = new TreeMap(components).entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                out.println("  <component name=\"" + e.getKey() + "\" part=\"" + e.getValue() + "\"/>");
            }
            out.println("</installation>");
        }
    }

    /** Copies a jar entry to <code>dir</code>/<code>name</code>, creating the directory. */
    public static void extractFileToDestination(JarFile jar, ZipEntry entry, String name, String dir)
            throws IOException {
        try (InputStream in = jar.getInputStream(entry)) {
            copy(in, target(name, dir));
        }
    }

    /** Copies a file to <code>dir</code>/<code>name</code>, creating the directory. */
    public static void copyFileToDestination(File file, String name, String dir) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            copy(in, target(name, dir));
        }
    }

    private static File target(String name, String dir) throws IOException {
        File d = new File(dir);
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Cannot create directory " + dir);
        return new File(d, name);
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }
}
