package com.ixretia.ifwk.util;

import java.io.File;

/**
 * String helpers of the installation engine.
 */
public class StringUtils {

    /**
     * Replaces every occurrence of <code>what</code> in <code>text</code> by <code>with</code>.
     * A null text stays null.
     */
    public static String replace(String text, String what, String with) {
        if (text == null || what == null || what.length() == 0) return text;
        StringBuffer b = new StringBuffer();
        int from = 0;
        int i;
        while ((i = text.indexOf(what, from)) != -1) {
            b.append(text, from, i).append(with);
            from = i + what.length();
        }
        return b.append(text.substring(from)).toString();
    }

    /**
     * A destination is valid when it is not empty and does not lie inside the installer's own
     * folder: the folder of the jar that the installer runs from (the first class-path entry).
     */
    public static boolean checkDestinationPath(String destination) {
        if (destination == null || destination.trim().length() == 0) return false;
        String cp = System.getProperty("java.class.path");
        String first = cp.split(File.pathSeparator)[0];
        File installer = new File(first).getAbsoluteFile();
        File dir = installer.isDirectory() ? installer : installer.getParentFile();
        String dest = new File(destination).getAbsolutePath();
        return dir == null || !(dest + File.separator).startsWith(dir.getPath() + File.separator);
    }
}
