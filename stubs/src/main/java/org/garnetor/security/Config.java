// Stand-in for the security core's settings: the properties the client SecurityModule gives it once (its
// class-path defaults and the <properties> of <securityPreferences name="main">), and the id of this security domain.
package org.garnetor.security;

import java.util.Properties;

public class Config {
    private static Properties properties;

    /** Takes the security settings; a second initialisation is refused (IllegalStateException). */
    public static synchronized void init(Properties settings, ClassLoader loader) {
        if (properties != null) throw new IllegalStateException("Security config already initialized");
        properties = new Properties();
        properties.putAll(settings);
    }

    /** A security setting (system property first), or the default. */
    public static synchronized String getProperty(String name, String defaultValue) {
        return System.getProperty(name, properties == null ? defaultValue : properties.getProperty(name, defaultValue));
    }

    /** The class loader of the security core's implementation classes (plug-ins named by the settings). */
    public static ClassLoader getImplClassLoader() {
        return Config.class.getClassLoader();
    }

    /** The id of this server's security domain (system property wasp.security.id, else the settings', default "wasp"). */
    public static synchronized String getId() {
        return System.getProperty("wasp.security.id", properties == null ? "wasp" : properties.getProperty("wasp.security.id", "wasp"));
    }
}
