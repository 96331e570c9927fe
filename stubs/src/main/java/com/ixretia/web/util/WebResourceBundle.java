// Stand-in for the web-bean UI framework's (server core) resource bundle of a web application: captions and texts
// by key from a class-path properties bundle; a key without an entry stands for itself.
package com.ixretia.web.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WebResourceBundle {
    private final ResourceBundle bundle;
    private final BundlePropertyGenerator generator = new BundlePropertyGenerator();

    public WebResourceBundle(String baseName) {
        ResourceBundle b = null;
        try {
            if (baseName != null) b = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            // no bundle: every key stands for itself
        }
        bundle = b;
    }

    public String getString(String key) {
        if (key == null) return null;
        try {
            return bundle != null ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getString(String key, Object[] params) {
        return MessageFormat.format(getString(key), params);
    }

    public String getString(String key, Object param) {
        return getString(key, new Object[] {param});
    }

    public BundlePropertyGenerator getBundlePropertyGenerator() { return generator; }

    /** Lists the caption keys of the web beans met in the pages; beans of the ignored names are left out. */
    public static class BundlePropertyGenerator {
        private String[] ignoreBeanNames;

        public String[] getIgnoreBeanNames() { return ignoreBeanNames; }

        public void setIgnoreBeanNames(String[] names) { ignoreBeanNames = names; }
    }
}
