package com.ixretia.installer;

import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.installer.panels.DefaultOptionsPanel;
import com.ixretia.installer.panels.DomainPanel;
import com.ixretia.installer.panels.InstallationCompletePanel;
import com.ixretia.installer.panels.InstallationTypePanel;
import com.ixretia.installer.panels.ProgressPanel;
import com.ixretia.installer.panels.TargetPanel;
import com.ixretia.installer.panels.WinConfigPanel;
import com.ixretia.wizard.WizardFrame;
import com.ixretia.wizard.WizardIterator;
import com.ixretia.wizard.panels.LicensePanel;
import com.ixretia.wizard.panels.WelcomePanel;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * The Swing wizard. The pages that depend on the answers (custom installation, previous version,
 * upgrade type, security check, WSM host) are added and removed by the pages themselves.
 */
public class GUI implements UI {

    private WizardFrame frame;

    /**
     * @param cfg file to save the answers to, or null
     * @param onlySave with cfg, save the answers and exit instead of installing
     */
    public GUI(Ifwk ifwk, File cfg, boolean onlySave) {
        ResourceBundle bundle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle");
        frame = new WizardFrame(ifwk);
        WizardIterator it = new WizardIterator();
        it.addItem(new WelcomePanel(frame), bundle.getString("TTL_WelcomePanel.Name"), false);
        it.addItem(new LicensePanel(frame), bundle.getString("TTL_LicensePanel.Name"), false);
        it.addItem(new InstallationTypePanel(frame), bundle.getString("TTL_InstallationTypePanel.Name"), false);
        it.addItem(new TargetPanel(frame, onlySave), bundle.getString("TTL_TargetPanel.Name"), false);
        it.addItem(new DomainPanel(frame), bundle.getString("TTL_DomainPanel.Name"), false);
        it.addItem(new DefaultOptionsPanel(frame), bundle.getString("TTL_DefaultOptionsPanel.Name"), false);
        String os = System.getProperty("os.name");
        if (os.indexOf("Windows") != -1 || os.indexOf("dos") != -1) {
            it.addItem(new WinConfigPanel(frame), bundle.getString("TTL_WinConfigPanel.Name"), false);
        }
        it.addItem(new ProgressPanel(frame, cfg, onlySave), bundle.getString("TTL_ProgressPanel.Name"), false);
        it.addItem(new InstallationCompletePanel(frame), bundle.getString("TTL_InstallationCompletePanel.Name"), true);
        frame.setWizardIterator(it);
    }

    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.setVisible(true);
            }
        });
    }
}
