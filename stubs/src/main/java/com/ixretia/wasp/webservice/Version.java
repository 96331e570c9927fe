// Stand-in for the server core's service version: a dotted number such as "1.2".
package com.ixretia.wasp.webservice;

import java.util.Arrays;

public class Version {
    private final int[] parts;

    /** @throws NumberFormatException when the text is not a dotted number */
    public Version(String text) {
        String[] s = text.split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) parts[i] = Integer.parseInt(s[i]);
    }

    public boolean equals(Object o) {
        return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
    }

    public int hashCode() { return Arrays.hashCode(parts); }
}
