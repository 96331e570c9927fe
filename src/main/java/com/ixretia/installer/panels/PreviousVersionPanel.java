/*
 * Lets the user point the installer at an earlier server installation and decides whether the
 * wizard may move on. The path lives in a text field. Every change to it, whether typed, chosen
 * through the Browse dialog or loaded from the "older.wasp.home" setting in preinit, goes through
 * checkSelectedPath. That method reads the first line of conf/buildtime under the path and maps it
 * to a version number, with 0 meaning nothing was recognized; a nonzero result enables Next. When
 * the wizard moves on, next stores the absolute path and, based on that version, the old working
 * directory name in the shared Ifwk settings object.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PreviousVersionPanel extends AbstractPanel {
    
    /**
     * Owning wizard; read for colours, the settings object and the Next button state.
     */
    private Wizard parent;
    /**
     * Settings store shared with the rest of the installer; this panel reads and writes its
     * upgrade and migration properties.
     */
    private Ifwk ifwk;
 
    /** Creates new form PreviousVersionPanel */
    public PreviousVersionPanel(Wizard parentWizard) {
        // The parent must be set before initComponents, which asks getParentWizard() for the
        // background colour and would otherwise dereference null.
        this.parent = parentWizard;
        initComponents();
        // Read after the components exist; it comes from the same wizard set above.
        this.ifwk = (Ifwk) getParentWizard().getSettingsObject();
    }
    
    public void setResourceBundle(String path) {
        
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        targetDirectoryLabel = new javax.swing.JTextArea();
        contentPanel = new javax.swing.JPanel();
        targetLabel = new javax.swing.JLabel();
        targetField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        // Child components copy this background, so it has to be set first.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        targetDirectoryLabel.setBackground(getBackground());
        targetDirectoryLabel.setEditable(false);
        targetDirectoryLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        targetDirectoryLabel.setForeground(new Color(0, 0, 0));
        targetDirectoryLabel.setLineWrap(true);
        targetDirectoryLabel.setWrapStyleWord(true);
        // Making the selection colours equal to the normal ones hides any text selection, so the
        // read-only text area looks like a plain label.
        targetDirectoryLabel.setSelectedTextColor(targetDirectoryLabel.getForeground());
        targetDirectoryLabel.setSelectionColor(targetDirectoryLabel.getBackground());
        add(targetDirectoryLabel, java.awt.BorderLayout.NORTH);

        contentPanel.setLayout(new java.awt.GridBagLayout());

        contentPanel.setBackground(getBackground());
        targetLabel.setDisplayedMnemonic('d');
        targetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        targetLabel.setForeground(new Color(0, 0, 0));
        targetLabel.setLabelFor(targetField);
        // The label text, the Browse caption and its mnemonic come from the installer's resource
        // bundle; a missing key throws MissingResourceException while the panel is being built.
        targetLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_PreviousVersionPanel.DirectoryField"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        contentPanel.add(targetLabel, gridBagConstraints);

        // Every insert, removal or attribute change rechecks the path, so Next follows the field
        // on each keystroke, including changes made through setSelectedPath.
        targetField.getDocument().addDocumentListener(new DocumentListener() {
            // Implementation of the DocumentListener interface
            public void changedUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
            public void removeUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
            public void insertUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
        
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(targetField, gridBagConstraints);

        browseButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Only the first character of the bundle's mnemonic string is used; an empty value would
        // throw StringIndexOutOfBoundsException.
        browseButton.setMnemonic(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_PreviousVersionPanel.BrowseButton.Mnemonics").charAt(0));
        browseButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_PreviousVersionPanel.BrowseButton"));
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 6, 0, 0);
        contentPanel.add(browseButton, gridBagConstraints);

        add(contentPanel, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
        // Only directories can be picked; cancelling the dialog leaves the field and the settings
        // untouched.
        final JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnValue = fc.showOpenDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION)  {
            String sp = fc.getSelectedFile().getAbsolutePath();
            // Setting the text already fires the document listener, which enables or disables
            // Next; the check below only decides the error message.
            setSelectedPath(sp);
            // A directory without a recognized build marker gets an error dialog, and both upgrade
            // flags are forced to "false" so neither upgrade stays selected for that location.
            if (checkSelectedPath(sp) == 0) {
                showErrorMessage("This directory does not contain proper wasp server installation...", "Error");
                try {
                    ifwk.setProperty("upgrade.from.45", "false");
                    ifwk.setProperty("upgrade.from.40", "false");
                } catch (IfwkException e) {
                    e.printStackTrace();
                }
            }
        }
    }//GEN-LAST:event_browseButtonActionPerformed
        
    public void preinit() {
        try {
            // Refills the field from the stored setting each time the panel is shown; the listener
            // fires here too, and the branch below additionally clears both upgrade flags when the
            // stored path is not recognized.
            setSelectedPath(ifwk.getProperty("older.wasp.home"));
            if (checkSelectedPath(targetField.getText()) > 0) {
                getParentWizard().setNextEnabled(true);
            } else {
                getParentWizard().setNextEnabled(false);
                ifwk.setProperty("upgrade.from.45", "false");
                ifwk.setProperty("upgrade.from.40", "false");
            }
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }

    public void next() {
        try {
            // The version picks the migration working directory: 47 and above (47, 50, 55, 60, 65)
            // give "work", while 45, 46, 40 and 0 give "app".
            int olderVersion = checkSelectedPath(getSelectedAbsolutePath());
            if (olderVersion >= 47) {
                ifwk.setProperty("migration.old.working.dir", "work");
            } else {
                ifwk.setProperty("migration.old.working.dir", "app");
            }
            // Stored in absolute form, so a relative entry such as "old" is resolved against the
            // process's current directory.
            ifwk.setProperty("older.wasp.home", getSelectedAbsolutePath());
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    public void setSelectedPath(String path) {
        targetField.setText(path);
    }
    public String getSelectedAbsolutePath() {
        return new File(targetField.getText()).getAbsolutePath();
    }
    public String getSelectedPath() {
        return targetField.getText();
    }
    public Wizard getParentWizard() {return parent;}
    
    /**
     * An empty field disables Next without touching the disk; otherwise Next is enabled only when
     * a version is recognized.
     */
    private void targetFieldTextChanged() {
        if ((targetField.getText().length() == 0) || (targetField.getText() == null)) {
            getParentWizard().setNextEnabled(false);
        } else {
            if (checkSelectedPath(targetField.getText()) > 0) {
                getParentWizard().setNextEnabled(true);
            } else {
                getParentWizard().setNextEnabled(false);
            }
        }
    }
    
    // Returns the version of the installation found in path (e.g. 45 for 4.5), or 0 if none is recognized
    private int checkSelectedPath(String path) {
        // Stays 0 unless a known marker matches; a missing file, an empty file, a read error and
        // unparsable text all end in 0.
        int ret = 0;
        
        try {
            // The marker is read from <path>/conf/buildtime.
            File f = new File(new String(path + File.separator + "conf" + File.separator + "buildtime"));
            if (!f.exists()) return 0;
            
            BufferedReader fr = new BufferedReader(new FileReader(f));
            String bdate;
            try {
                String line = fr.readLine();
                if (line == null) return 0;
                // At most the first 8 characters are kept. For example, a first line "WSJ-4.7
                // build 12" gives "WSJ-4.7 " and so 47, while a shorter line is used whole.
                bdate = line.substring(0, Math.min(8, line.length()));
            } finally {
                // Closed in finally, so the reader is also released on the early return for an
                // empty file.
                fr.close();
            }
            if (bdate.startsWith("WSJ-4.5")) {
                ret = 45;
            } else if (bdate.startsWith("WSJ-4.6")) {
                ret = 46;
            } else if (bdate.startsWith("WSJ-4.7")) {
                ret = 47;
            } else if (bdate.startsWith("WSJ-5.0")) {
                ret = 50;
            } else if (bdate.startsWith("SSJ-5.5")) {
                ret = 55;
            } else if (bdate.startsWith("SSJ-6.0")) {
                ret = 60;
            } else if (bdate.startsWith("SSJ-6.5")) {
                ret = 65;
            } else {
                // Text without a known prefix is parsed as a plain number; non-numeric text throws
                // NumberFormatException, caught below, leaving ret at 0. Only values strictly
                // inside the range below yield 40.
                long x = Long.valueOf(bdate).longValue();
                if ((x < 20020830) && (x > 20020530)) {
                    ret = 40;
                }
            }
        } catch (java.io.IOException e) {
        } catch (java.lang.NumberFormatException e) {
        }
        return ret;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton browseButton;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JTextArea targetDirectoryLabel;
    private javax.swing.JTextField targetField;
    private javax.swing.JLabel targetLabel;
    // End of variables declaration//GEN-END:variables
    
}
