/*
 * Provides a wizard page where the user picks an installation directory, checks that choice when
 * the wizard moves on, and stores it in the wizard's Ifwk settings object. The constructor loads
 * the resource bundle, derives an OS-dependent default path and builds the Swing components.
 * preinit fills an empty field with that default. A document listener keeps the wizard's Next
 * button enabled only while the field has text. next() checks length, allowed characters,
 * existence and writability, writes dest into the settings, and on each rejection steps the wizard
 * iterator's index back by one before returning.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TargetPanel extends AbstractPanel {


    private static final String SERVER = "server";
    private static final String CUSTOM = "custom";

    private boolean isWinConfigPanel = false;
    /**
     * When true, both confirmation helpers return true without any dialog, and next() skips the
     * mkdirs/canWrite/delete probe.
     */
    private boolean onlySaveConfig = false;
    private Wizard parent;
    /**
     * Assigned only inside next(), as the absolute selected path with one trailing separator
     * removed; setProperties reads it, so it must be set before that call.
     */
    private String dest; // destination
    /**
     * Loaded by setResourceBundle; setDefaultPath and the confirmation helpers read it, so it must
     * be loaded before either runs.
     */
    private ResourceBundle defaultBundle;

    /**
     * Stays null until setDefaultPath runs in the constructor; preinit uses it as a fallback, the
     * chooser opens there, and next() uses it in its cleanup.
     */
    private String defaultPath = null;


    private javax.swing.JTextArea targetDirectoryLabel;
    private javax.swing.JTextField targetField;
    private javax.swing.JLabel targetLabel;
    private javax.swing.JButton browseButton;
    private javax.swing.JPanel contentPanel;

    /**
     * Set resourceBundle
     *
     * @param path  base name of the resource bundle.
     *
     */
    public void setResourceBundle(String path) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle with this base
        // name is found.
        defaultBundle = ResourceBundle.getBundle (path);
    }

    /**
     * Needs defaultBundle to be loaded first. Any os.name containing "Windows" or "dos" gets "c:"
     * + separator + "ixretia" + separator + the bundle name; all others get "/opt/ixretia/" +
     * the bundle name.
     */
    private void setDefaultPath() {
        // The indexOf checks are case-sensitive substring tests, so a name like "Windows 10" takes
        // the "c:" branch and "Linux" takes the other one.
        String OS = System.getProperty("os.name");

        if ((OS.indexOf("Windows") == -1) && (OS.indexOf("dos") == -1)) {
            // Starting with File.separator makes the result absolute, e.g. "/opt/ixretia/"
            // followed by the bundle's DefaultDirectory text on Linux.
            defaultPath = new StringBuffer()
                    .append(File.separator)
                    .append("opt")
                    .append(File.separator)
                    .append("ixretia")
                    .append(File.separator)
                    .append(defaultBundle.getString("TXT_TargetPanel.DefaultDirectory"))
                    .toString();
        } else {
            defaultPath = new StringBuffer()
                    .append("c:")
                    .append(File.separator)
                    .append("ixretia")
                    .append(File.separator)
                    .append(defaultBundle.getString("TXT_TargetPanel.DefaultDirectory"))
                    .toString();
        }
    }


    /**
     * Creates new target directory panel
     * @param parentWizard parent wizard.
     */
    public TargetPanel(Wizard parentWizard) {
        // Set parent wizard object.
        this.parent = parentWizard;
        // Order matters: the bundle must exist before setDefaultPath reads it, and parent must be
        // set before initComponents calls getParentWizard().
        setResourceBundle("com/ixretia/installer/resources/Bundle");
        setDefaultPath();
        initComponents();
        onlySaveConfig = false;
    }

    public TargetPanel(Wizard parentWizard, boolean onlySaveConfig) {
        // Set parent wizard object.
        this.parent = parentWizard;
        setResourceBundle("com/ixretia/installer/resources/Bundle");
        setDefaultPath();
        initComponents();
        // Assigned after initComponents, which does not read this flag, so the order has no effect
        // on component setup.
        this.onlySaveConfig = onlySaveConfig;
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        targetDirectoryLabel = new JTextArea();
        contentPanel = new JPanel();
        targetLabel = new JLabel();
        targetField = new JTextField();
        browseButton = new JButton();

        //======== this panel ========
        setLayout(new BorderLayout());

        // The background colour is taken from the parent wizard, so initComponents fails with a
        // NullPointerException if the wizard is null.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));

        targetDirectoryLabel.setBackground(getBackground());
        targetDirectoryLabel.setEditable(false);
        targetDirectoryLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        targetDirectoryLabel.setForeground(new Color(0, 0, 0));
        targetDirectoryLabel.setLineWrap(true);
        targetDirectoryLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_TargetPanel"));
        targetDirectoryLabel.setWrapStyleWord(true);
        // The selection colours equal the normal colours, so selecting text in this read-only area
        // shows no visible highlight.
        targetDirectoryLabel.setSelectedTextColor(targetDirectoryLabel.getForeground());
        targetDirectoryLabel.setSelectionColor(targetDirectoryLabel.getBackground());
        add(targetDirectoryLabel, BorderLayout.NORTH);


        //======== contentPanel ========
        contentPanel.setLayout(new GridBagLayout());

        contentPanel.setBackground(getBackground());

        //---- targetLabel ----
        targetLabel.setDisplayedMnemonic('d');
        targetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        targetLabel.setForeground(new Color(0, 0, 0));
        targetLabel.setLabelFor(targetField);
        targetLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_TargetPanel.DirectoryField"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // Spanning two columns puts the label above both the text field (column 0) and the browse
        // button (column 1).
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        contentPanel.add(targetLabel, gridBagConstraints1);
        // Every insert, removal or attribute change re-evaluates whether Next is enabled,
        // including changes made through setText.
        targetField.getDocument().addDocumentListener(new DocumentListener () {
            public void changedUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
            public void removeUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
            public void insertUpdate(DocumentEvent evt) {
                targetFieldTextChanged();
            }
        }
        );

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        // With weightx 1.0, the field takes all extra horizontal space while the button keeps its
        // preferred width.
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(5, 0, 0, 0);//locate targetfield
        contentPanel.add(targetField, gridBagConstraints2);

        //---- browseButton ----
        browseButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Only the first character of the mnemonic string is used; an empty string would throw
        // StringIndexOutOfBoundsException here.
        browseButton.setMnemonic(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_TargetPanel.BrowseButton.Mnemonics").charAt(0));
        browseButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_TargetPanel.BrowseButton"));
        browseButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        }
        );

        // Reuses the variable with a fresh constraints object, so settings from the label's
        // constraints do not carry over.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 6, 0, 0);//locate browse button
        contentPanel.add(browseButton, gridBagConstraints1);

        //---- Center component ----
        add(contentPanel, BorderLayout.CENTER);


    }

    private void browseButtonActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();

        // The chooser opens at defaultPath and offers directories only.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setCurrentDirectory(new File(defaultPath));
        fc.setEnabled(true);
        // showOpenDialog blocks until the dialog closes. Cancel or error leaves the field
        // unchanged, while approval writes the absolute path into the field and triggers the
        // document listener.
        int returnValue = fc.showOpenDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            String selectedPath = fc.getSelectedFile().getAbsolutePath();
            if (selectedPath.endsWith(File.separator)) {
                targetField.setText(selectedPath);
            } else {
                targetField.setText(selectedPath);
            }
        }
    }


    public void preinit() {
        // An empty field gets defaultPath, so a path the user already typed survives when the
        // panel is shown again.
        if (getSelectedPath().length() == 0 || getSelectedPath() == null) {
            setSelectedPath(defaultPath);
        }
        // Brings the Next button in line with the field's current text each time the panel is
        // initialised.
        targetFieldTextChanged();
    }


    public void next() {
        // Casts the wizard's settings object; a different type causes a ClassCastException.
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();

        // Measured on the raw field text, so a 257-character entry is rejected and a 256-character
        // one passes this check.
        if (targetField.getText().length() > 256) {
            showErrorMessage("Path cannot be longer than 256 chars.", "Error");
            // Each rejection steps the iterator index back by one and returns, so none of the
            // later checks or property writes run.
            getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
            return;
        }

        // What counts as a valid path is decided by Ifwk.checkDestinationPath; a false result
        // rejects the entry.
        if (!ifwk.checkDestinationPath(targetField.getText())) {
            showErrorMessage("Path can contain only alphanumeric chars.", "Error");
            getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
            return;
        }

        File targetFile = new File(getSelectedPath());
        // Three cases follow: a missing path needs confirmation to create it; an existing path
        // that File.list cannot list is treated as not a directory; an empty directory is accepted
        // silently; a non-empty one goes through confirmDirectoryRewriting.
        if (!targetFile.exists()) {

            // get confirmation
            if (!confirmDirectoryCreating()) { // confirmation rejected
                // return to current wizard index
                getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
                return;
            } else {
                // confirmation accepted
                dest = getSelectedAbsolutePath();

                // Removes one trailing separator, e.g. "/opt/app/" becomes "/opt/app".
                if (dest.endsWith(File.separator)) { // to avoid two slashes on the end of directory path
                    dest = dest.substring(0, dest.length() - 1);
                }
            }
        } else {
            String[] list = targetFile.list();
            if (list == null) {
                showErrorMessage("Path does not denote a directory.", "Error");
                getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
                return;
            }
            if (list.length == 0) {
                dest = getSelectedAbsolutePath();

                if (dest.endsWith(File.separator)) { // to avoid two slashes on the end of directory path
                    dest = dest.substring(0, dest.length() - 1);
                }
            } else {
                // Unless onlySaveConfig is set, this shows an error and returns false, so a
                // non-empty directory is accepted only in that mode.
                if (!confirmDirectoryRewriting()) {
                    // return to current wizard index
                    getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
                    return;
                } else {
                    dest = getSelectedAbsolutePath();

                    if (dest.endsWith(File.separator)) { // to avoid two slashes on the end of directory path
                        dest = dest.substring(0, dest.length() - 1);
                    }
                }
            }
        }

        // see if user can create & write into new directory
        File dir = new File(dest);
        // Probes writability: mkdirs creates the directory and any missing parents, and canWrite
        // tests it. Afterwards delete removes the directory again only if it is empty; parents
        // created by mkdirs stay.
        if (!onlySaveConfig) {
            dir.mkdirs();

            if (!dir.canWrite()) {
                showErrorMessage("You do not have permission to write into " + dest + ".\nPlease choose another directory.", "Error");
                // return to current wizard index
                getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
                return;
            }

            dir.delete();
        }

        // Writes dest to the settings before the upgrade check below runs.
        setProperties();

        try {

            // user can't select older wasp home
            if ("true".equals(ifwk.getProperty("install.upgrade"))) {
                // Compares the absolute target path with the absolute older home.
                String olderHome = ifwk.getProperty("older.wasp.home");
                // Compares absolute forms without canonicalising, so paths that differ only by
                // ".." or symbolic links are not seen as equal.
                if (olderHome != null && new File(dest).getAbsoluteFile().equals(new File(olderHome).getAbsoluteFile())) {
                    // return to current wizard index
                    showErrorMessage(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_TargetPanel.SameAsOlderDir"), "Error");
                    getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
                }
            }

        } catch (IfwkException e) {
            // An IfwkException from reading the properties is printed and next() continues.
            e.printStackTrace();
        }

        // Remove the default directory if another one was chosen.
        if (!getSelectedAbsolutePath().equals(defaultPath)) {
            // The default location is deleted only when the selected absolute path does not
            // contain defaultPath. For example, with a default of "/opt/ixretia/X", choosing
            // "/home/u/app" triggers deletion, while "/opt/ixretia/X/sub" does not. File.delete
            // removes only a file or an empty directory.
            if (getSelectedAbsolutePath().indexOf(defaultPath) == -1) {
                File file = new File(defaultPath);
                file.delete();
            }
        }
    }


    public void postinit() {
    }

    public void setSelectedPath(String path) {
        targetField.setText(path);
    }

    public String getSelectedPath() {
        return targetField.getText();
    }

    /**
     * A relative entry is resolved against the JVM's working directory.
     */
    public String getSelectedAbsolutePath() {
        File f = new File(targetField.getText());
        return f.getAbsolutePath();
    }

    public Wizard getParentWizard() {
        return parent;
    }


    private boolean confirmDirectoryCreating() {
        if (onlySaveConfig) {
            return true;
        }

        // Only YES returns true; No or closing the dialog returns false.
        int response = JOptionPane.showConfirmDialog(this, defaultBundle.getString("MSG_TargetPanel.DoesNotExistDialog"),
                defaultBundle.getString("TTL_TargetPanel.DoesNotExistDialog"), JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            return true;
        }

        return false;
    }

    private boolean confirmDirectoryRewriting() {
        if (onlySaveConfig) {
            return true;
        }

        showErrorMessage(defaultBundle.getString("MSG_TargetPanel.CannotRewriteDir"), "Error");
        return false;
    }

    /**
     * Next is enabled exactly when the field is non-empty, so whitespace-only text still enables
     * it.
     */
    private void targetFieldTextChanged() {
        if (targetField.getText().length() == 0 || targetField.getText() == null) {
            getParentWizard().setNextEnabled(false);
        } else {
            getParentWizard().setNextEnabled(true);
        }
    }

    private void setProperties() {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();

        try {
            // The same dest value is stored under both keys.
            ifwk.setProperty("wasp.home", dest);
            ifwk.setProperty("installation.destination", dest);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }

}
