/*
 * Starts client security when the module is loaded: it builds security properties from a bundled
 * classpath file merged with configured ones, initializes the security Config, then registers the
 * XML signature factory, the WaspSecurity implementation and a registry listener.
 */
package com.garnetor.wasp.security.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.security.util.PropertyUtils;
import com.garnetor.xml.security.SignatureFactoryImpl;
import com.garnetor.xml.security.SignatureImpl;
import com.ixretia.security.SecurityClientListener;
import com.ixretia.security.WaspSecurityImpl;

import java.io.InputStream;
import java.util.Properties;

import javax.security.auth.login.Configuration;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Config;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.webservice.Registry;

/**
 * Security module.
 */
public class SecurityModule implements Module {

    private static final Category dbg = Category.getCategory("com.garnetor.wasp.security.client.SecurityModule");

    public void load(Configurable config) {
        dbg.info("SecurityModule starts.");

        Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
        // The passed-in config is replaced by the securityPreferences/main configurable, so the
        // argument's value is never read.
        config = Configurator.getConfigurable("securityPreferences", "main");

        try {
            // load basic properties from class path
            Properties props = new Properties();
            // The bundled defaults are read first, so the configured properties are merged into
            // them afterwards.
            InputStream in = SecurityModule.class.getClassLoader().getResourceAsStream("com/garnetor/wasp/security/client/security.properties");
            try {
                props.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // merge with properties configured in configuration file
            SecurityModuleConfig sc = (SecurityModuleConfig)config.narrow(SecurityModuleConfig.class);
            PropertyUtils.loadProperties(sc.getProperties(), props);

            try {
                // A RuntimeException here is taken to mean Config was initialized earlier; it is
                // logged and loading continues.
                Config.init(props, SecurityModule.class.getClassLoader());
            }catch ( RuntimeException e ) {
                dbg.warn("Security config already initialized", e);
            }

        } catch (Exception e) {
            // Any other failure while reading or merging properties stops loading before anything
            // is registered.
            throw new RuntimeWrappedException("Cannot initialize security module", e);
        }

        InitialReferencesRegistrar.addInitialReference("XML_SIGNATURE_FACTORY", new SignatureFactoryImpl());
        //Init signature
        SignatureImpl.initSignature();

        // touch the JAAS login configuration; failures are ignored
        try {
            // getConfiguration makes JAAS load its login configuration now rather than at the
            // first login; an exception here does not stop loading.
            Configuration loginConfiguration = Configuration.getConfiguration();
            loginConfiguration.getAppConfigurationEntry("");
        } catch (Exception e) {
        }

        WaspSecurity.init(new WaspSecurityImpl());

        //register the security client listener
        Registry.addListener(new SecurityClientListener());

    }

    /**
     * init and destroy do nothing; all setup happens in load.
     */
    public void init() {
    }

    public void destroy() {
    }
}
