// Stand-in for the server core's configuration facade. Its methods hand on to the IConfigurator registered in
// Context (an XMLConfigurator over wasp/conf); the instance registered as "org.garnetor.config.Configurator"
// serves callers that hold it as an object.
package org.garnetor.config;

import com.garnetor.config.xml.XMLConfigurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;

public class Configurator {

    static XMLConfigurator current() {
        XMLConfigurator c = (XMLConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
        if (c == null) {
            Wasp.init();
            c = (XMLConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
        }
        return c;
    }

    /** The top entry {@code <type name="name">} of the settings files, or null. */
    public static Configurable getConfigurable(String type, String name) {
        return current().getConfigurable(type, name);
    }

    /** The entry behind a configurable or a proxy made by narrow, or null. */
    public static Configurable getConfigurable(Object o) {
        return XMLConfigurator.configurableOf(o);
    }

    public static Configurable[] getTopEntries(String type) {
        return current().getTopEntries(type);
    }

    /** A new top entry {@code <type name="name">} of the settings files (written on flush). */
    public static Configurable newConfigurable(String type, String name) {
        return current().newConfigurable(type, name);
    }

    /** A new entry that lives in memory only. */
    public static Configurable newRuntimeConfigurable() {
        return current().newRuntimeConfigurable();
    }

    /** A runtime copy of conf whose missing settings are taken from defaults. */
    public static Configurable setDefaultsOnConfigurable(Configurable conf, Configurable defaults) {
        return current().setDefaults(conf, defaults);
    }

    public static void flush() {
        current().flush();
    }

    public static String getWaspLocation() {
        return Wasp.getWaspLocation();
    }
}
