/*
 * Runs the installation or upgrade through the wizard's Ifwk settings object and shows its
 * progress, acting as the IProgressPanel that receives progress callbacks. preinit disables the
 * wizard's navigation buttons and, when a config file was given, first writes the Ifwk properties
 * there; if only saving was requested, the process exits at that point. Otherwise it calls upgrade
 * or install depending on the install.upgrade property. During the run, setProgress drives the
 * copy bar, setNumberOfSteps and setNextStep drive the "n of N" configuration bar, and addStep
 * appends lines to the log. The panel's own cancel button asks for confirmation, then either exits
 * the process or tells Ifwk to continue.
 */
package com.ixretia.wizard.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.ifwk.util.StringUtils;
import com.ixretia.wizard.Wizard;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

public class ProgressPanel extends AbstractPanel implements IProgressPanel {

    private Wizard parent;
    /**
     * True only while the cancel confirmation dialog is open; it is reset to false when the user
     * declines.
     */
    private boolean cancelButtonPressed = false;
    private String resourceBundle;
    /**
     * Null means no configuration is saved before installing.
     */
    private File configFile = null;
    private boolean onlySaveConfig = false;
    /**
     * Cached once in the constructor; saveConfig uses it, while preinit and confirmCancel fetch
     * the settings object again.
     */
    private Ifwk ifwk;

    public ProgressPanel(Wizard parentWizard) {
	this.parent = parentWizard;
	setResourceBundle("com/ixretia/wizard/resources/CoreBundle");
	initComponents();
	// Fetched after initComponents; the cast requires the settings object to be an Ifwk.
	ifwk = (Ifwk)getParentWizard().getSettingsObject();
    }

    public ProgressPanel(Wizard parentWizard, String bundle) {
	this.parent = parentWizard;
	setResourceBundle(bundle);
	initComponents();
	ifwk = (Ifwk)getParentWizard().getSettingsObject();
    }
    
    public ProgressPanel(Wizard parentWizard, File config, boolean onlySave) {
	// Reuses the default-bundle constructor, then adds the save-config options.
	this(parentWizard);
	configFile = config;
	onlySaveConfig = onlySave;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        configProgressLabel = new JLabel();
        separator = new JSeparator();
        progressLabel = new JLabel();
        progressBar = new JProgressBar();
        configProgressBar = new JProgressBar();
        installationCancelButton = new JButton();
        stepsLabel = new JLabel();
        stepsScrollPane = new JScrollPane();
        stepsList = new JTextArea();
        // One column, with rows set by gridy rather than by add order: config label 0, config bar
        // 1, separator 2, copy label 3, copy bar 4, steps label 5, log 6, cancel button 7.
        setLayout(new GridBagLayout());

        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        configProgressLabel.setForeground(new Color(102, 102, 163));
        configProgressLabel.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_ProgressPanel.ConfigurationProgress"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 6, 0, 6);
        add(configProgressLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(11, 6, 0, 6);
        add(separator, gridBagConstraints1);

        progressLabel.setForeground(new Color(102, 102, 163));
        progressLabel.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_ProgressPanel.CopyingProgress"));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(11, 6, 0, 6);
        add(progressLabel, gridBagConstraints1);

        progressBar.setBackground(getBackground());
        progressBar.setStringPainted(true);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(5, 6, 0, 6);
        add(progressBar, gridBagConstraints1);

        configProgressBar.setBackground(getBackground());
        // Placeholder maximum of 5 until setNumberOfSteps supplies the real count.
        configProgressBar.setMaximum(5);
        configProgressBar.setMinimumSize(progressBar.getMinimumSize());
        configProgressBar.setPreferredSize(progressBar.getPreferredSize());
        // With string painting on, an empty string shows a blank bar instead of the default
        // percentage until the first step text is set.
        configProgressBar.setString("");
        configProgressBar.setStringPainted(true);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(5, 6, 0, 6);
        add(configProgressBar, gridBagConstraints1);

        installationCancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        installationCancelButton.setText(ResourceBundle.getBundle(resourceBundle).getString("CPT_ProgressPanel.Cancel"));
        installationCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                installationCancelButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.insets = new Insets(11, 0, 0, 0);
        add(installationCancelButton, gridBagConstraints1);

        stepsLabel.setForeground(new Color(102, 102, 163));
        stepsLabel.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_ProgressPanel.Steps"));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(11, 6, 0, 6);
        add(stepsLabel, gridBagConstraints1);

        stepsScrollPane.setAutoscrolls(true);
        stepsList.setEditable(false);
        stepsScrollPane.setViewportView(stepsList);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // Only the log has vertical weight, so extra height goes to the steps list.
        gridBagConstraints1.weighty = 0.1;
        gridBagConstraints1.insets = new Insets(5, 6, 0, 6);
        add(stepsScrollPane, gridBagConstraints1);

    }//GEN-END:initComponents

    private void installationCancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_installationCancelButtonActionPerformed
	confirmCancel();
    }//GEN-LAST:event_installationCancelButtonActionPerformed

    public Wizard getParentWizard() {
	return parent;
    }

    public void setProgress(int progress) {
	progressBar.setValue( progress);
    }

    public void addStep(String step) {
	stepsList.append( step + "\n");
	// Moves the caret to the last character, the newline just appended, which keeps the log
	// scrolled to its newest line; the text is never empty here, so the index is at least 0.
	stepsList.setCaretPosition( stepsList.getText().length()-1);
    }

    public void preinit() {
	Ifwk ifwk = (Ifwk)getParentWizard().getSettingsObject();
	// Navigation stays locked for the whole run; only setEndOfInstallation turns buttons back on.
	getParentWizard().setNextEnabled( false);
	getParentWizard().setBackEnabled( false);
	getParentWizard().setCancelEnabled( false);

	if (configFile != null) {
	    // Saving happens before install or upgrade starts, and any save error exits with status 1.
	    saveConfig();
	    if (onlySaveConfig) {
		System.out.println("The configuration was saved in " + configFile.getName() + " .");
		// Save-only mode ends the process with status 0 without installing anything.
		System.exit(0);
	    }
	}

	try {
	    // Only the exact, case-sensitive string "true" selects upgrade; null or any other value
	    // runs a normal install.
	    if ("true".equals( ifwk.getProperty( "install.upgrade"))) {
		ifwk.upgrade();
	    } else {
		ifwk.install();
	    }
	} catch (IfwkException e) {
	    // Failures are printed, shown in the steps log and end the installation as failed.
	    e.printStackTrace();
	    addStep( "Installation failed: " + e.getMessage());
	    // Reporting a failed result re-enables only the wizard's Cancel button, so the user can
	    // leave but not go on.
	    setEndOfInstallation( false);
	}

    }
    
    private void saveConfig() {
	PrintStream out = null;
	Properties props = null;
	
	try {
	    // Opening the stream creates or truncates the file before the properties are read, so a
	    // later failure can leave it empty.
	    out = new PrintStream(new FileOutputStream(configFile));
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    System.exit(1);
	}
	
	try {
	    props = ifwk.getProperties();
	} catch (IfwkException e) {
	    e.printStackTrace();
	    // Closed before exiting because the stream is already open at this point.
	    out.close();
	    System.exit(1);
	}
	
	// Normalizes the destination path before writing, so the stored file holds forward slashes.
	fixDestination(props);
	
	try {
	    // A null comment means store writes only its timestamp line before the entries.
	    props.store( out, null);
	} catch (IOException e) {
	    e.printStackTrace();
	    System.exit(1);
	}
	
	out.flush();
	out.close();
    }
    
    private void fixDestination(Properties props) {
        String dest;
        dest = props.getProperty( "installation.destination");
        if (dest != null) {
    	    // Uses StringUtils.replace to turn the backslash separators into forward slashes.
    	    dest = StringUtils.replace( dest, "\\", "/");
        	props.setProperty( "installation.destination", dest);
        }
    }

    public boolean cancelButtonPressed() {
	return cancelButtonPressed;
    }
    
    private void confirmCancel() {
	cancelButtonPressed = true;
	// Modal dialog; the flag stays set for as long as it is open.
	int response = JOptionPane.showConfirmDialog( this,
	    ResourceBundle.getBundle(resourceBundle).getString("MSG_ProgressPanel.CancelDialog"),
	    ResourceBundle.getBundle(resourceBundle).getString("TTL_ProgressPanel.CancelDialog"),
	    JOptionPane.YES_NO_OPTION);
	// Yes ends the process with status 1; No, or closing the dialog, resumes via
	// continueInterruptedInstallation.
	if (response == JOptionPane.YES_OPTION) {
	    System.exit(1);
	} else {
	    cancelButtonPressed = false;
	    Ifwk ifwk = (Ifwk)getParentWizard().getSettingsObject();
	    ifwk.continueInterruptedInstallation();
	}
    }
    
    public void setNumberOfSteps(int stepsCount) {
	// Sets a new maximum and resets the label, for example 4 gives "0 of 4"; the bar's current
	// value is left unchanged.
	configProgressBar.setMaximum(stepsCount);
	configProgressBar.setString(new StringBuffer().append("0 of ").append(stepsCount).toString());
    }

    public void setNextStep() {
	// Advances by one and relabels; for example, value 2 with maximum 4 becomes 3 and reads "3 of
	// 4".
	int newValue = configProgressBar.getValue() + 1;
	configProgressBar.setValue(newValue);
	configProgressBar.setString( new StringBuffer().append(newValue).append(" of ").append(configProgressBar.getMaximum()).toString());
    }
    
    public void setCancelInstallationButtonEnabled( boolean enabled) {
	installationCancelButton.setEnabled( enabled);
    }

    public void setStartOfCopying() {
	// Locks navigation again in case copying is started through this callback, and logs the start
	// of copying.
	getParentWizard().setNextEnabled( false);
	getParentWizard().setBackEnabled( false);
	getParentWizard().setCancelEnabled( false);
	
	addStep( "Copying files...");
    }
    
    public void setEndOfCopying() {
    }

    public void setStartOfRemoving() {
    }
    
    public void setEndOfRemoving() {
    }
    
    public void setEndOfInstallation(boolean result) {
	// Success writes a blank line and a completion message, enables only Next, and disables the
	// panel's own cancel button since nothing remains to interrupt.
	if (result) {
		    addStep( " ");
		    addStep( "Done. Click 'Next' to continue");
	    getParentWizard().setNextEnabled( true);
	    getParentWizard().setBackEnabled( false);
	    getParentWizard().setCancelEnabled( false);
	    setCancelInstallationButtonEnabled( false);
	} else {
	    getParentWizard().setCancelEnabled( true);
	}
	
    }

    public void setResourceBundle(String path) {
	// Takes effect only before initComponents reads it; later calls do not relabel existing
	// components.
	resourceBundle = path;
    }

    private JSeparator separator;
    private JButton installationCancelButton;
    private JProgressBar progressBar;
    private JTextArea stepsList;
    private JLabel configProgressLabel;
    private JScrollPane stepsScrollPane;
    private JLabel stepsLabel;
    private JLabel progressLabel;
    private JProgressBar configProgressBar;
    // End of variables declaration

}
