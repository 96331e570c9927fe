/*
 * Copies a user's property map into an array of name and text pairs, sorted by name, for display.
 * Each value becomes text by its kind: the password is masked, certificates are shown by subject,
 * images and byte arrays by size, and anything else by String.valueOf.
 */
package com.ixretia.wasp.management.console.web.data;

import com.garnetor.security.pstore.ext.ImageProperty;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a user, by name, with their values as text (a password hidden, a certificate by its
 * subject).
 */
public class PropertyListData {

    public static class Property {
        String name;
        String value;

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Empty until createList runs, so getProperties does not return null before then.
     */
    Property[] properties = new Property[0];

    public Property[] getProperties() {
        return properties;
    }

    public void createList(Map map) {
        // TreeMap sorts by key in natural order, so the keys must be Strings, which the cast below
        // also needs, and a null key fails here.
        Map sorted = new TreeMap(map);
        properties = new Property[sorted.size()];
        int i = 0;
        for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry e = (Map.Entry) it.next();
            properties[i] = new Property((String) e.getKey(), text((String) e.getKey(), e.getValue()));
        }
    }

    /**
     * The name is checked first, so a password is masked whatever its value type. A
     * three-certificate chain gives the first certificate's subject plus " (3)".
     */
    private static String text(String name, Object value) {
        if ("password".equals(name)) {
            return "********";
        }
        if (value instanceof X509Certificate) {
            return ((X509Certificate) value).getSubjectX500Principal().getName();
        }
        if (value instanceof X509Certificate[]) {
            X509Certificate[] chain = (X509Certificate[]) value;
            return chain.length == 0 ? "" : chain[0].getSubjectX500Principal().getName() + " (" + chain.length + ")";
        }
        if (value instanceof ImageProperty) {
            return "image, " + ((ImageProperty) value).getImage().length + " bytes";
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        // A null value becomes the text "null".
        return String.valueOf(value);
    }
}
