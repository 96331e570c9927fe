package com.ixretia.installer;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.installer.main.GeneralProperties;
import com.ixretia.installer.main.ShowLicense;
import com.ixretia.installer.panels.ConsoleProgressPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Installs without a display from the answers saved by a wizard run (--save-config): the licence
 * is shown and must be accepted on the console, then the product is installed or upgraded in this
 * thread with the progress on the console.
 */
public class NoninteractiveUI implements UI {

    private Ifwk ifwk;
    private File configFile;

    public NoninteractiveUI(Ifwk ifwk, File configFile) {
        this.ifwk = ifwk;
        this.configFile = configFile;
    }

    public void run() {
        try {
            loadConfig();
            new ShowLicense(ifwk.getLicenseText()).showLicense();
            new GeneralProperties(ifwk).setProperties();
            ConsoleProgressPanel panel = new ConsoleProgressPanel(ifwk);
            if ("true".equals(ifwk.getProperty("install.upgrade"))) {
                ifwk.prepareUpgrade(panel);
                ifwk.synchUpgrade();
            } else {
                ifwk.prepareInstall(panel);
                ifwk.synchInstall();
            }
        } catch (IfwkException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /** Adds the saved answers to the properties already set (such as installation.debug). */
    private void loadConfig() throws IfwkException {
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            saved.load(in);
        } catch (IOException e) {
            throw new IfwkException("Cannot read the configuration " + configFile + ": " + e.getMessage());
        }
        for (Enumeration e = saved.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            ifwk.setProperty(name, saved.getProperty(name));
        }
    }
}
