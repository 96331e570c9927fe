/*
 * Shows the progress of the actual installation or upgrade and acts as the IProgressPanel that the
 * Ifwk engine reports to. When the wizard shows it, preinit locks navigation and may first write
 * the collected settings to a configuration file, exiting right after if asked to. It then hands
 * itself to prepareUpgrade or prepareInstall and runs the matching step. The engine drives the
 * display through the callbacks: setNumberOfSteps and setNextStep move the configuration bar,
 * setProgress moves the copy bar and addStep appends to the log. setEndOfInstallation then
 * releases the wizard's in-progress flag and the buttons.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.installer.main.GeneralProperties;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProgressPanel
        extends AbstractPanel
        implements IProgressPanel {

    /**
     * Owning wizard; its button states and installation-in-progress flag are changed from here.
     */
    private Wizard parent;
    private String resourceBundle;
    /**
     * When non-null, preinit writes the settings to this file before installing.
     */
    private File configFile = null;
    /**
     * Has effect only together with a configFile: the process exits after saving and nothing is
     * installed.
     */
    private boolean onlySaveConfig = false;
    private Ifwk ifwk;

    public void setResourceBundle(String path) {

    }

    /**
     * Creates new form ProgressPanel
     */
    public ProgressPanel(Wizard parentWizard) {
        // Set before initComponents, which reads the background colour through getParentWizard().
        this.parent = parentWizard;
        initComponents();
        this.ifwk = (Ifwk) getParentWizard().getSettingsObject();
    }

    public ProgressPanel(Wizard parentWizard, File configFile, boolean onlySaveConfig) {
        this(parentWizard);
        this.configFile = configFile;
        this.onlySaveConfig = onlySaveConfig;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        // Grid rows run top to bottom as configuration label 0, configuration bar 1, separator 2,
        // copy label 3, copy bar 4, steps label 5 and log 6, which is not the order the components
        // are created in.
        configProgressLabel = new javax.swing.JLabel();
        separator = new javax.swing.JSeparator();
        progressLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        configProgressBar = new javax.swing.JProgressBar();
        stepsLabel = new javax.swing.JLabel();
        stepsScrollPane = new javax.swing.JScrollPane();
        stepsList = new javax.swing.JTextArea();

        setLayout(new java.awt.GridBagLayout());

        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        configProgressLabel.setForeground(new Color(0, 0, 0));
        configProgressLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ProgressPanel.ConfigurationProgress"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 6);
        add(configProgressLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 6, 0, 6);
        add(separator, gridBagConstraints);

        progressLabel.setForeground(new Color(0, 0, 0));
        progressLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ProgressPanel.CopyingProgress"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 6, 0, 6);
        add(progressLabel, gridBagConstraints);

        progressBar.setBackground(getBackground());
        progressBar.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 6, 0, 6);
        add(progressBar, gridBagConstraints);

        configProgressBar.setBackground(getBackground());
        // Placeholder maximum until the engine calls setNumberOfSteps.
        configProgressBar.setMaximum(5);
        // Copies the copy bar's sizes so that both bars match.
        configProgressBar.setMinimumSize(progressBar.getMinimumSize());
        configProgressBar.setPreferredSize(progressBar.getPreferredSize());
        // An empty string hides the default percentage text until setNumberOfSteps writes "0 of
        // N".
        configProgressBar.setString("");
        configProgressBar.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 6, 0, 6);
        add(configProgressBar, gridBagConstraints);

        stepsLabel.setForeground(new Color(0, 0, 0));
        stepsLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ProgressPanel.Steps"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 6, 0, 6);
        add(stepsLabel, gridBagConstraints);

        stepsScrollPane.setAutoscrolls(true);
        stepsList.setEditable(false);
        stepsScrollPane.setViewportView(stepsList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The log row is the only one with vertical weight, so it is the row that grows when the
        // window is resized.
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(5, 6, 0, 6);
        add(stepsScrollPane, gridBagConstraints);

    }//GEN-END:initComponents

    public Wizard getParentWizard() {
        return parent;
    }

    public void setProgress(int progress) {
        // Drawn against JProgressBar's default 0 to 100 range, since this class never sets the
        // copy bar's range.
        progressBar.setValue(progress);
    }

    public void addStep(String step) {
        stepsList.append(step + "\n");
        // Moving the caret to just before the trailing newline keeps the newest line scrolled into
        // view; the appended newline makes the text at least one character long, so the position
        // is never negative.
        stepsList.setCaretPosition(stepsList.getText().length() - 1);
    }

    public void preinit() {
        // A local that shadows the field; both are read from the same wizard's settings object.
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        GeneralProperties genProps = new GeneralProperties(ifwk);
        // Navigation is locked before any work starts; only Cancel stays usable until
        // setEndOfInstallation.
        getParentWizard().setNextEnabled(false);
        getParentWizard().setBackEnabled(false);
        getParentWizard().setCancelEnabled(true);
        parent.setInstallationInProgress(true);

        if (configFile != null) {
            // Saving happens before GeneralProperties.setProperties runs below, so the file holds
            // the settings as they stand at that point.
            saveConfig();
            if (onlySaveConfig) {
                System.out.println("The configuration was saved in " + configFile.getName() + " .");
                // Exits the JVM with status 0, so with onlySaveConfig nothing is installed.
                System.exit(0);
            }
        }

        try {
            genProps.setProperties();
            // Only the exact string "true" selects an upgrade; a missing property or any other
            // value runs a fresh install.
            if ("true".equals(ifwk.getProperty("install.upgrade"))) {
                // The engine receives this panel for its progress callbacks before the upgrade or
                // install runs.
                ifwk.prepareUpgrade(this);
                ifwk.upgrade();
            } else {
                ifwk.prepareInstall(this);
                ifwk.install();
            }
        } catch (IfwkException e) {
            e.printStackTrace();
            // A failure is written to the log and the run is ended as unsuccessful, which leaves
            // Next off and Cancel on.
            addStep("Installation failed: " + e.getMessage());
            setEndOfInstallation(false);
        }
    }

    private void saveConfig() {
        PrintStream out = null;
        Properties props = null;

        try {
            // Failing to open the file, or failing to read the settings below, ends the process
            // with status 1 instead of installing without the requested file.
            out = new PrintStream(new FileOutputStream(configFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }

        try {
            props = ifwk.getProperties();
        } catch (IfwkException e) {
            e.printStackTrace();
            out.close();
            System.exit(1);
        }

        // Changes the Properties object obtained from ifwk before writing; "wasp.home" is left out
        // of the output.
        fixDestination(props);
        props.remove("wasp.home");

        // write the properties sorted by name
        SortedMap ms = new TreeMap();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            String pname = (String) (e.nextElement());
            ms.put(pname, props.getProperty(pname));
        }
        Set ks = ms.keySet();
        for (Iterator i = ks.iterator(); i.hasNext(); ) {
            String pname = (String) (i.next());
            String pval = (String) (ms.get(pname));
            // Written as plain name=value lines without Properties escaping, so each value appears
            // exactly as stored.
            out.println(pname + "=" + pval);
        }
        out.flush();
        out.close();
    }

    private void fixDestination(Properties props) {
        String dest = props.getProperty("installation.destination");
        if (dest != null) {
            // Turns backslashes into forward slashes, for example a\b\c becomes a/b/c; a missing
            // property stays missing.
            dest = dest.replace('\\', '/');
            props.setProperty("installation.destination", dest);

        }
    }

    public boolean cancelButtonPressed() {
        // Returns whatever the wizard reports for the Cancel button.
        return parent.cancelButtonPressed();
    }

    public void setNumberOfSteps(int stepsCount) {
        // Relabels the bar as "0 of N"; the bar's value is not reset here.
        configProgressBar.setMaximum(stepsCount);
        configProgressBar.setString("0 of " + stepsCount);
    }

    public void setNextStep() {
        // Each call advances one step and relabels; for example, value 2 with maximum 5 becomes 3
        // and shows "3 of 5".
        int newValue = configProgressBar.getValue() + 1;
        configProgressBar.setValue(newValue);
        configProgressBar.setString(newValue + " of " + configProgressBar.getMaximum());
    }

    public void setStartOfCopying() {
        // Locks navigation again when file copying starts and logs the step.
        getParentWizard().setNextEnabled(false);
        getParentWizard().setBackEnabled(false);
        getParentWizard().setCancelEnabled(true);
        addStep("Copying files...");
    }

    public void setEndOfCopying() {
    }

    public void setStartOfRemoving() {
    }

    public void setEndOfRemoving() {
    }

    public void setEndOfInstallation(boolean result) {
        // The in-progress flag is cleared before any button changes, on success and on failure
        // alike.
        parent.setInstallationInProgress(false);

        if (result) {
            addStep(" ");
            addStep("Done. Click 'Next' to continue");
            // On success only Next stays enabled, and an information dialog confirms that the
            // installation is done.
            getParentWizard().setNextEnabled(true);
            getParentWizard().setBackEnabled(false);
            getParentWizard().setCancelEnabled(false);
            showMessage("Installation done.", "Information");
        } else {
            // On failure Next remains disabled and only Cancel is re-enabled.
            getParentWizard().setCancelEnabled(true);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel configProgressLabel;
    private javax.swing.JProgressBar configProgressBar;
    private javax.swing.JSeparator separator;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JTextArea stepsList;
    private javax.swing.JLabel progressLabel;
    private javax.swing.JLabel stepsLabel;
    private javax.swing.JScrollPane stepsScrollPane;
    // End of variables declaration//GEN-END:variables
}
