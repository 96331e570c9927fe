package com.ixretia.ifwk.util;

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
     * A destination path may hold only letters, digits, the separators "/" and "\\", the drive
     * colon, ".", "-" and "_"; an empty path is not valid.
     */
    public static boolean checkDestinationPath(String destination) {
        if (destination == null || destination.length() == 0) return false;
        for (int i = 0; i < destination.length(); i++) {
            char c = destination.charAt(i);
            if (!Character.isLetterOrDigit(c) && "/\\:._-".indexOf(c) == -1) return false;
        }
        return true;
    }
}
