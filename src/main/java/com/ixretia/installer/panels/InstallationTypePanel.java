/*
 * Builds the installer wizard panel where the user picks a server, client or custom installation
 * and its sub-options, and turns those choices into settings properties and wizard steps. preinit
 * must run first, because it fetches the Ifwk settings object that postinit, clearProperties and
 * addWsmConfig use through the ifwk field; it also works out the documentation paths and clears
 * per-component and scenario properties. postinit writes the chosen type, scenario, security,
 * migration and WS-I flags as properties. next adds or removes the follow-up panels in the wizard
 * iterator by title. The radio button handlers enable one option group and clear the checkboxes of
 * the disabled groups, so leftover selections never reach the properties. Help links open HTML
 * files either through a dialog or by starting a system browser.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.IteratorItem;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.WizardIterator;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.MatteBorder;

public class InstallationTypePanel extends AbstractPanel {
    
    
    /** flag which is true if the security check has already passed; the security checking panel is then not added */
    public static boolean securityOK= false;

    /** flag which is true if will be installed WSI profiles */
    public static boolean isWS_I= false;
    
    /**
     * The owning wizard, returned by getParentWizard; it supplies the settings object, the colors
     * and the panel iterator.
     */
    private Wizard parent;
    private static final String SERVER = "server";
    private static final String CLIENT = "client";
    private static final Color LINK_COLOR=Color.blue;
    private static final Color HOVER_LINK_COLOR=Color.red;
    /**
     * This and the next two names are appended to the documentation link by openDocumentation when
     * the matching help link is clicked.
     */
    private static final String WSI_DOC_FILE="customization.html";
    private static final String MIGRATE_DOC_FILE="inst.migration.backward.api.html";
    private static final String SECURITY_DOC_FILE="secguide.html";
    /**
     * Static, so every instance shares the bundle loaded by the most recent constructor; the
     * governor warning listener and addWsmConfig read it.
     */
    private static ResourceBundle bundle;  

    /**
     * ResourceBundle.getBundle throws MissingResourceException if the base name cannot be found,
     * so a bad name fails the constructor.
     */
    public void setResourceBundle(String resourceFile) {
        bundle = ResourceBundle.getBundle(resourceFile);
    }    

    private static final String CUSTOM = "custom";

    /**
     * Returned by getSelectedInstallationType only when none of the three radio buttons is
     * selected; this panel has no upgrade button of its own.
     */
    private static final String UPGRADE = "upgrade";

    /**
     * Built by setDocumentationLink and set to null when the settings object cannot give a
     * documentation path.
     */
    private String documentationLink;

    /**
     * The temporary directory plus "instdoc", made by setDocumentationDir; it is the first part of
     * documentationLink and is passed to the documentation dialog.
     */
    private String documentationDir;

    /**
     * Null until preinit runs; postinit, clearProperties and addWsmConfig call it directly.
     */
    private Ifwk ifwk;
    



    /**
     * Creates new form InstallationTypePanel
     */
    public InstallationTypePanel(Wizard parent) {
        // The static bundle is loaded before the components are built, so the governor listener
        // and next() can read it later.
        setResourceBundle("com/ixretia/installer/resources/Bundle");    
        // parent has to be assigned before initComponents, which calls getParentWizard().getColor
        // for the background.
        this.parent = parent;
        initComponents();
    }
 
    /**
     * Writes the panel's choices as properties. security starts as "false", and only the server
     * and client branches can turn it to "true", so custom and upgrade installs always store
     * install.security "false". Example: server chosen with backward compatibility and security
     * checked gives installation.scenario "server-back-sec", install.security "true" and
     * installation.type "server". An IfwkException is only printed, and the writes after it are
     * skipped while those before it remain.
     */
    public void postinit() {
        String security = "false";

        // Read once, so every branch and the installation.type property use the same value.
        final String instType = getSelectedInstallationType();
        try {
            if (instType.equals(SERVER)) {
                setServerScenario();
                if (serverSecurity())
                    security = "true";
                else
                    security = "false";

            } else if (instType.equals(CLIENT)) {
                setClientScenario();
                if (clientSecurity())
                    security = "true";
                else
                    security = "false";

            } else if (instType.equals(UPGRADE)) {
                // Nothing in this panel clears install.upgrade, so once set it stays set.
                ifwk.setProperty("install.upgrade", "true");
            }

            // True when either migrate checkbox is checked; because a disabled group's boxes are
            // cleared, this reflects the migrate box of the active group.
            if (migrateServices())
                ifwk.setProperty("migrate.services", "true");
            else
                ifwk.clearProperty("migrate.services");

            // Set only when both the server migrate and server security boxes are checked; see
            // migrateSecurity.
            if (migrateSecurity())
                ifwk.setProperty("migrate.security.preferences", "true");
            else
                ifwk.clearProperty("migrate.security.preferences");

            
            
            // No radio handler disables or clears the WS-I checkbox, so this applies to every
            // installation type. The box starts checked.
            if (isSelectedWSICompliant()){
                ifwk.setProperty("wsi.compliant", "true");
                isWS_I=true;
            }    
            else{
                ifwk.clearProperty("wsi.compliant");
                isWS_I=false;
            }    

            // Stored last, after the scenario and flag properties.
            ifwk.setProperty("installation.type", instType);
            ifwk.setProperty("install.security", security);

        } catch (IfwkException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Maps the two client checkboxes onto four scenario names: backward only gives
     * "client-backward", both give "client-back-sec", security only gives "client-security", and
     * neither gives "client". Example: backward unchecked and security checked leads to
     * "client-security".
     */
    private void setClientScenario() {
        String scenario = null;
        // The first three tests cover the three combinations with at least one box checked, so the
        // final else is reached only when both are unchecked.
        if (clientBackwardCompatible() && !clientSecurity()) {
            scenario = "client-backward";
        } else if (clientBackwardCompatible() && clientSecurity()) {
            scenario = "client-back-sec";
        } else if (!clientBackwardCompatible() && clientSecurity()) {
            scenario = "client-security";
        } else {
            scenario = "client";
        }

        // On failure the error is only printed; installation.scenario then stays as
        // clearProperties left it.
        try {
            ifwk.setProperty("installation.scenario", scenario);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    } 

    
   /**
    * Text confirmation for WSI compliant profiles
    * @return confirm result
    */ 
    private boolean confirmWSICompliantOption(){
        // True only for Yes; No or closing the dialog returns a different option value and so
        // counts as false.
        return (JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.WSICompliantMessage"), ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_InstallationTypePanel.WSICompliantDialog"), JOptionPane.YES_NO_OPTION) ==JOptionPane.YES_OPTION);
    }
        
    /**
     * Same four-way mapping as setClientScenario, but for the server checkboxes, e.g. backward
     * checked and security unchecked gives "server-backward".
     */
    private void setServerScenario() {
        String scenario = null;
        if (serverBackwardCompatible() && !serverSecurity()) {
            scenario = "server-backward";
        } else if (serverBackwardCompatible() && serverSecurity()) {
            scenario = "server-back-sec";
        } else if (!serverBackwardCompatible() && serverSecurity()) {
            scenario = "server-security";
        } else {
            scenario = "server";
        }

        try {
            ifwk.setProperty("installation.scenario", scenario);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }


    /**
     * Prepares the panel: takes the settings object, enables Next, computes the documentation
     * paths and clears scenario properties left from an earlier pass through the wizard.
     */
    public void preinit() {
        // The settings object is cast to Ifwk; an object of another type throws ClassCastException
        // here.
        ifwk = (Ifwk) getParentWizard().getSettingsObject();
        parent.setNextEnabled(true);
        // Must come before setDocumentationLink, which concatenates documentationDir; in the other
        // order the link would begin with "null".
        setDocumentationDir();
        setDocumentationLink();

        validate();
        repaint();
        // Runs after ifwk is assigned above, which clearProperties needs.
        clearProperties();

    }

    /**
     * For each key in the component map, clears "<name>.client" and "<name>.server", then clears
     * installation.scenario. Example: a component named foo loses foo.client and foo.server. An
     * IfwkException stops the loop, so later keys and the scenario are not cleared.
     */
    private void clearProperties() {
        Iterator i = ifwk.getMapOfAllComponents().keySet().iterator();
        try {
            while (i.hasNext()) {
                // Keys are cast to String, so a map with keys of another type throws
                // ClassCastException.
                String cname = (String) i.next();
                ifwk.clearProperty(cname + ".client");
                ifwk.clearProperty(cname + ".server");
            }

            ifwk.clearProperty("installation.scenario");
        } catch (IfwkException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only changes the governor.disable property and the wizard's panel sequence; the other
     * properties are written by postinit.
     */
    public void next() {
        addWsmConfig();
        updateWizardIterator();
        addSecurityChecking();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        installationTypeButtonGroup = new ButtonGroup();
        instTypeLabel = new JTextArea();
        radioButtonsPanel = new JPanel();
        serverRadioButton = new JRadioButton();
        serverBackwardCompatabilityCheckBox = new JCheckBox();
        serverDescriptionArea = new JTextArea();
        wsiDescriptionArea = new JTextArea();
        serverSecurityCheckBox = new JCheckBox();
        wsiCompliantCheckBox = new JCheckBox();
        clientRadioButton = new JRadioButton();
        clientInstallDecsriptionArea = new JTextArea();
        clientBackwardCompatabilityCheckBox = new JCheckBox();
        clientSecurityCheckBox = new JCheckBox();
        customRadioButton = new JRadioButton();
        customDescriptionArea = new JTextArea();
        customMigrateCheckbox = new JCheckBox();
        migrateCheckbox = new JCheckBox();
        migrateHelpLinkTextArea = new JTextArea();
        customMigrateHelpLinkTextArea = new JTextArea();
        securityHelpLinkTextArea = new JTextArea();
        clientSecurityHelpLinkTextArea = new JTextArea();
        wsiHelpLinkTextArea= new JTextArea();

        setLayout(new BorderLayout());

        // This is why parent must be set before this method runs.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));

        instTypeLabel.setBackground(getBackground());
        instTypeLabel.setEditable(false);
        instTypeLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        instTypeLabel.setForeground(new Color(0, 0, 0));
        instTypeLabel.setLineWrap(true);
        // ResourceBundle caches bundles by base name, so the repeated getBundle calls here reuse
        // one loaded bundle.
        instTypeLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel"));
        instTypeLabel.setWrapStyleWord(true);
        add(instTypeLabel, "North");

        radioButtonsPanel.setLayout(new GridBagLayout());

        radioButtonsPanel.setBackground(getBackground());
        
        // Created here, before the server security listener that reads it is attached, and before
        // its own listener is added further down.
        governorCheckbox = new JCheckBox();
        
        this.wsiCompliantCheckBox.setBackground(this.getBackground());
        this.wsiCompliantCheckBox.setFont(new Font("Dialog", Font.BOLD, 12));
        this.wsiCompliantCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.ServerWSICompliant"));
        // Starts checked, so unless the user unchecks it, postinit stores wsi.compliant "true".
        this.wsiCompliantCheckBox.setSelected(true);
                
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        radioButtonsPanel.add(this.wsiCompliantCheckBox, gridBagConstraints);
        
        this.wsiHelpLinkTextArea.setBackground(this.getBackground());
        this.wsiHelpLinkTextArea.setEditable(false);
        this.wsiHelpLinkTextArea.setForeground(LINK_COLOR);
        this.wsiHelpLinkTextArea.setText( ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        this.wsiHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.gray));
        this.wsiHelpLinkTextArea.setEnabled(true);
        this.wsiHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        this.wsiHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.wsiHelpLinkTextArea.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt, WSI_DOC_FILE);
            }
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Same cell as the WS-I checkbox (row 0); the 115-pixel left inset places the link to the
        // right of the checkbox label.
        gridBagConstraints.insets = new Insets(3, 115, 0, 0);
        radioButtonsPanel.add(this.wsiHelpLinkTextArea, gridBagConstraints);
        
        this.wsiDescriptionArea.setBackground(radioButtonsPanel.getBackground());
        this.wsiDescriptionArea.setEditable(false);
        this.wsiDescriptionArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        this.wsiDescriptionArea.setForeground(new Color(0, 0, 0));
        this.wsiDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.WsiDescription"));
        this.wsiDescriptionArea.setSelectedTextColor(this.wsiDescriptionArea.getForeground());
        this.wsiDescriptionArea.setSelectionColor(this.wsiDescriptionArea.getBackground());
        // A new JRadioButton is enabled by default, so the description starts enabled.
        this.wsiDescriptionArea.setEnabled(this.serverRadioButton.isEnabled());
                
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(this.wsiDescriptionArea, gridBagConstraints);
        
                
        
    
        serverRadioButton.setBackground(getBackground());
        // Server is preselected, which matches the client and custom options being created
        // disabled below.
        serverRadioButton.setSelected(true);
        serverRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.Server"));
        installationTypeButtonGroup.add(serverRadioButton);
        serverRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                serverRadioButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        radioButtonsPanel.add(serverRadioButton, gridBagConstraints);

        serverBackwardCompatabilityCheckBox.setBackground(getBackground());
        serverBackwardCompatabilityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        serverBackwardCompatabilityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.ServerBackwardCompatibility"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 43);
        radioButtonsPanel.add(serverBackwardCompatabilityCheckBox, gridBagConstraints);

        serverDescriptionArea.setBackground(radioButtonsPanel.getBackground());
        serverDescriptionArea.setEditable(false);
        serverDescriptionArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        serverDescriptionArea.setForeground(new Color(0, 0, 0));
        serverDescriptionArea.setLineWrap(true);
        serverDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.ServerDescription"));
        serverDescriptionArea.setWrapStyleWord(true);
        serverDescriptionArea.setSelectedTextColor(serverDescriptionArea.getForeground());
        serverDescriptionArea.setSelectionColor(serverDescriptionArea.getBackground());
        serverDescriptionArea.setEnabled(serverRadioButton.isEnabled());
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // Spans three columns and stretches horizontally, so the wrapped text takes the panel
        // width rather than one long line.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(serverDescriptionArea, gridBagConstraints);

        // Together with the governor listener, this keeps one rule: the governor box is never left
        // checked while server security is unchecked. Unchecking security with the governor
        // checked shows a warning and unchecks the governor. Example: with both checked, choosing
        // Client calls setServerOptionsEnabled(false), which clears security, so this dialog
        // appears and the governor is cleared.
        serverSecurityCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                /* check if governor is selected and user wants to deselect secutiry checkbox */
                if ((e.getStateChange() == ItemEvent.DESELECTED) && (governorCheckbox.isSelected())) {
                    // A null parent centers the dialog on the screen; the text comes from the
                    // static bundle.
                    JOptionPane.showMessageDialog(null, bundle.getString("LBL_InstallationTypePanel.GovernorWarning.message"), bundle.getString("LBL_InstallationTypePanel.GovernorWarning"), JOptionPane.WARNING_MESSAGE);
                    governorCheckbox.setSelected(false);
                }

            }
        }); //init server security checkbox
        
        serverSecurityCheckBox.setBackground(getBackground());
        serverSecurityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        serverSecurityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.ServerSecurity"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(serverSecurityCheckBox, gridBagConstraints);

        securityHelpLinkTextArea.setBackground(getBackground());
        securityHelpLinkTextArea.setEditable(false);
        securityHelpLinkTextArea.setForeground(LINK_COLOR);
        securityHelpLinkTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        securityHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.blue));
        securityHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        securityHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        securityHelpLinkTextArea.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt, SECURITY_DOC_FILE);
            }
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Shares row 5 with the security checkbox; the 190-pixel inset moves it past that
        // checkbox's text.
        gridBagConstraints.insets = new Insets(3, 190, 0, 0);
        radioButtonsPanel.add(securityHelpLinkTextArea, gridBagConstraints);

        migrateCheckbox.setBackground(getBackground());
        migrateCheckbox.setFont(new Font("Dialog", Font.PLAIN, 12));
        migrateCheckbox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_PreviousVersionPanel.MigrateServices"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(migrateCheckbox, gridBagConstraints);

        migrateHelpLinkTextArea.setBackground(getBackground());
        migrateHelpLinkTextArea.setEditable(false);
        migrateHelpLinkTextArea.setForeground(LINK_COLOR);
        migrateHelpLinkTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        migrateHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.blue));
        migrateHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        migrateHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        migrateHelpLinkTextArea.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt, MIGRATE_DOC_FILE);
            }
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 180-pixel inset places the link beside the migrate checkbox in row 6.
        gridBagConstraints.insets = new Insets(3, 180, 0, 0);
        radioButtonsPanel.add(migrateHelpLinkTextArea, gridBagConstraints);

        // Checking the governor forces server security on; the reverse direction is handled by the
        // security listener above.
        governorCheckbox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    serverSecurityCheckBox.setSelected(true);
                }
            }
        });

        governorCheckbox.setBackground(getBackground());
        governorCheckbox.setFont(new Font("Dialog", Font.PLAIN, 12));
        governorCheckbox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.Governor"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(governorCheckbox, gridBagConstraints);

        clientRadioButton.setBackground(getBackground());
        clientRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.Client"));
        installationTypeButtonGroup.add(clientRadioButton);
        clientRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                clientRadioButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        radioButtonsPanel.add(clientRadioButton, gridBagConstraints);

        clientInstallDecsriptionArea.setBackground(radioButtonsPanel.getBackground());
        clientInstallDecsriptionArea.setEditable(false);
        clientInstallDecsriptionArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        clientInstallDecsriptionArea.setForeground(new Color(0, 0, 0));
        clientInstallDecsriptionArea.setLineWrap(true);
        clientInstallDecsriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.ClientDescription"));
        clientInstallDecsriptionArea.setWrapStyleWord(true);
        clientInstallDecsriptionArea.setSelectedTextColor(clientInstallDecsriptionArea.getForeground());
        clientInstallDecsriptionArea.setSelectionColor(clientInstallDecsriptionArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(clientInstallDecsriptionArea, gridBagConstraints);

        clientBackwardCompatabilityCheckBox.setBackground(getBackground());
        clientBackwardCompatabilityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        clientBackwardCompatabilityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.ClientBackwardCompatibility"));
        // Client options start disabled because Server is the preselected type;
        // clientRadioButtonActionPerformed enables them.
        clientBackwardCompatabilityCheckBox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(clientBackwardCompatabilityCheckBox, gridBagConstraints);

        clientSecurityCheckBox.setBackground(getBackground());
        clientSecurityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        clientSecurityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.ClientSecurity"));
        clientSecurityCheckBox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(clientSecurityCheckBox, gridBagConstraints);

        clientSecurityHelpLinkTextArea.setBackground(getBackground());
        clientSecurityHelpLinkTextArea.setEditable(false);
        clientSecurityHelpLinkTextArea.setForeground(LINK_COLOR);
        clientSecurityHelpLinkTextArea.setText( ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        clientSecurityHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.gray));
        // While disabled, linkEntered and linkExited leave its colors alone; clicks are still
        // passed to openDocumentation, which does not check isEnabled.
        clientSecurityHelpLinkTextArea.setEnabled(false);
        clientSecurityHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        clientSecurityHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        clientSecurityHelpLinkTextArea.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt, SECURITY_DOC_FILE);
            }
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 190, 0, 0);
        radioButtonsPanel.add(clientSecurityHelpLinkTextArea, gridBagConstraints);

       

        customRadioButton.setBackground(getBackground());
        customRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_InstallationTypePanel.Custom"));
        installationTypeButtonGroup.add(customRadioButton);
        customRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                customRadioButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 12 is left empty, so the custom group starts just below the client rows, with an
        // 11-pixel top inset as the server radio has.
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        radioButtonsPanel.add(customRadioButton, gridBagConstraints);

        customDescriptionArea.setBackground(radioButtonsPanel.getBackground());
        customDescriptionArea.setEditable(false);
        customDescriptionArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        customDescriptionArea.setForeground(new Color(0, 0, 0));
        customDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.CustomtDescription"));
        customDescriptionArea.setSelectedTextColor(serverDescriptionArea.getForeground());
        customDescriptionArea.setSelectionColor(serverDescriptionArea.getBackground());
        customDescriptionArea.setEnabled(serverRadioButton.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(customDescriptionArea, gridBagConstraints);

        customMigrateCheckbox.setBackground(getBackground());
        customMigrateCheckbox.setFont(new Font("Dialog", Font.PLAIN, 12));
        customMigrateCheckbox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_PreviousVersionPanel.MigrateServices"));
        // Enabled only while Custom is selected; see setCustomOptionsEnabled.
        customMigrateCheckbox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(customMigrateCheckbox, gridBagConstraints);

      

        customMigrateHelpLinkTextArea.setBackground(getBackground());
        customMigrateHelpLinkTextArea.setEditable(false);
        customMigrateHelpLinkTextArea.setForeground(LINK_COLOR);
        customMigrateHelpLinkTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        customMigrateHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.gray));
        customMigrateHelpLinkTextArea.setEnabled(false);
        customMigrateHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        customMigrateHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        customMigrateHelpLinkTextArea.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt, MIGRATE_DOC_FILE);
            }
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 180, 0, 0);
        radioButtonsPanel.add(customMigrateHelpLinkTextArea, gridBagConstraints);

        // The options panel fills the center of the BorderLayout, below the title area.
        add(radioButtonsPanel, "Center");
    }

    final void linkTextAreaMouseExited(MouseEvent evt) {

        // The cast holds because these handlers are attached only to the JTextArea help links.
        linkExited((JTextArea) evt.getComponent());
    }

    final void linkTextAreaMouseEntered(MouseEvent evt) {

        linkEntered((JTextArea) evt.getComponent());
    }

    /**
     * The event is not used; the file name comes from the constant each link's listener passes in.
     */
    final void linkTextAreaMouseClicked(MouseEvent evt, String htmlFile) {

        openDocumentation(htmlFile);
    }

    /**
     * Only enabled links turn to the hover color, so disabled links keep the gray border set when
     * their group was disabled.
     */
    private void linkEntered(JTextArea area) {
        if (area.isEnabled()) {
            area.setForeground(HOVER_LINK_COLOR);
            area.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
        }

    }

    private void linkExited(JTextArea area) {
        if (area.isEnabled()) {
            area.setForeground(LINK_COLOR);
            area.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
        }

    }

    /**
     * Each radio handler enables its own group and disables the other two; disabling clears that
     * group's checkboxes, so switching types drops their selections. The WS-I checkbox is not
     * touched.
     */
    private void customRadioButtonActionPerformed(ActionEvent evt) {
        setServerOptionsEnabled(false);
        setClientOptionsEnabled(false);
        setCustomOptionsEnabled(true);
    }

    private void serverRadioButtonActionPerformed(ActionEvent evt) {
        setServerOptionsEnabled(true);
        setClientOptionsEnabled(false);
        setCustomOptionsEnabled(false);
    }

    private void clientRadioButtonActionPerformed(ActionEvent evt) {
        setServerOptionsEnabled(false);
        setClientOptionsEnabled(true);
        setCustomOptionsEnabled(false);
    }

    /**
     * The file path is the documentation link, a separator and the file name. When
     * AbstractPanel.showDocDialog is set, the path and documentationDir go to
     * DocCopyProgressDialog. Otherwise the file is opened with the system handler on Windows, or
     * with the first Unix browser in the chain that launches, and an error is shown only when
     * every attempt fails. If documentationLink is null, the path begins with "null".
     */
    private void openDocumentation(String docfile) {
        String fileToOpen = getDocumentationLink() + File.separator + docfile;
        if (AbstractPanel.showDocDialog) {
            DocCopyProgressDialog dialog = new DocCopyProgressDialog(null, false, this, fileToOpen, documentationDir);
            dialog.show();

        } else {
            String osName = System.getProperty("os.name");
            boolean isWin = false;
            // os.name is matched case-sensitively; either "Windows" or "dos" anywhere in it
            // selects the Windows branch.
            if (osName.indexOf("Windows") != -1) {
                isWin = true;
            }
            if (osName.indexOf("dos") != -1) {
                isWin = true;
            }
            if (isWin) {
                try {
                    // rundll32 with url.dll,FileProtocolHandler opens the file with the system's
                    // default handler. Any exception shows the same error as the Unix branch.
                    String command = new String("rundll32 url.dll,FileProtocolHandler " + fileToOpen);

                    // The full command is printed to standard output before it is run.
                    System.out.println(command);
                    Runtime.getRuntime().exec(command);
                } catch (Exception e) {
                    showErrorMessage("Cannot launch web browser...", "Error");
                }
            } else // Unix
            if (!this.launchUnixBrowser("mozilla", fileToOpen)) {
                if (!this.launchUnixBrowser("konqueror", fileToOpen)) {
                    if (!this.launchUnixBrowser("netscape", fileToOpen)) {
                        showErrorMessage("Cannot launch web browser...", "Error");
                    }
                }
            }

        }
    }

    public String getDocumentationLink() {
        return documentationLink;
    }
    
    
    /**
     * Maps the governor checkbox onto the governor.disable property, cleared when checked and
     * "true" otherwise, then keeps the WSM host panel in the wizard only while the governor is
     * checked. Example: with the domain panel at index 3, the WSM panel is inserted at index 4. A
     * WSMHostPanel is constructed on every call, even when it is not inserted.
     */
    private void addWsmConfig(){
      boolean governorInst=false;
       
        try {        
            if (this.governorCheckbox.isSelected()) {
                governorInst=true;
                ifwk.clearProperty("governor.disable");
            }
            else{
                governorInst=false;
                ifwk.setProperty("governor.disable","true");
            }            
        } catch (IfwkException e) {            
            e.printStackTrace();
        }    
           
        WizardIterator it = getParentWizard().getWizardIterator();
        // Both titles come from the static bundle, so they match the titles under which those
        // panels were registered only if the bundle is the same one.
        String wsmConfigPanelTitle = bundle.getString("TTL_WSMHostPanel.Name");
        int domainPanelIndex= it.getIndexOfItemByTitle(bundle.getString("TTL_DomainPanel.Name"));        
        IteratorItem wsmConfig= new IteratorItem(new WSMHostPanel(getParentWizard()), wsmConfigPanelTitle, false);     
        
        // The containment checks stop repeated Next clicks from inserting the panel twice or
        // removing it when it is absent.
        if (governorInst){            
            if (!it.containsItemByTitle(wsmConfigPanelTitle)){            
                it.addItemOnPosition(wsmConfig, domainPanelIndex+1);
                // The content list is refreshed after each change to the iterator so the wizard's
                // step list matches it.
                getParentWizard().updateContentList();
            }
        }else {            
            if (it.containsItemByTitle(wsmConfigPanelTitle)){
                it.removeItemByTitle(wsmConfigPanelTitle);
                getParentWizard().updateContentList();
            }
        }            
        
    }    



    /**
     * Builds documentationDir, a separator, the settings object's documentation path, a separator
     * and "ssj". Example: "/tmp/instdoc" and a path "doc" give "/tmp/instdoc/doc/ssj". It reads
     * the settings object into a local variable instead of the ifwk field, and an IfwkException
     * leaves the link null.
     */
    public void setDocumentationLink() {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        try {
            documentationLink = new String(documentationDir+File.separator+ifwk.getDocumentationPath()+File.separator+"ssj");
            
        } catch (IfwkException e) {
        
            documentationLink = null;
        }
    }
    
    /**
     * On Windows "instdoc" is appended directly, which relies on java.io.tmpdir ending in a
     * separator there; elsewhere a separator is inserted. Example: "/tmp" gives "/tmp/instdoc".
     */
    public void setDocumentationDir(){
       String tmpDir= System.getProperty("java.io.tmpdir");
        String osName = System.getProperty("os.name");
        boolean isWin = false;
        if (osName.indexOf("Windows") != -1) {
            isWin = true;
        }
        if (osName.indexOf("dos") != -1) {
            isWin = true;
        }
        if (isWin) {
             documentationDir= new String(tmpDir+"instdoc");
        }else{
            documentationDir= new String(tmpDir+File.separator+"instdoc");            
        }    
    }    

    /**
     * Runs "which <browser>", reads its standard output up to end of stream, and when that output
     * is non-empty and lacks "which: no", runs the trimmed output as the executable with the link.
     * Example: output "/usr/bin/mozilla\n" leads to running /usr/bin/mozilla with the link, and
     * the method returns true. Any exception makes it return false.
     */
    private boolean launchUnixBrowser(String browser, String link) {
        boolean result = false;
        try {
            String command = new String("which " + browser);


            Process child = Runtime.getRuntime().exec(command);
            StringBuffer b = new StringBuffer("");
            InputStream in = child.getInputStream();
            int c;
            // Each byte is cast to a char, which is exact for the ASCII paths "which" normally
            // prints.
            while ((c = in.read()) != -1) {
                b.append((char) c);
            }
            in.close();
            child.getErrorStream().close();
            child.getOutputStream().close();
            String odpoved = new String(b);



            // Covers both ways "which" can report a missing program: a "which: no" message or
            // empty output.
            if (odpoved.indexOf("which: no") == -1 && !odpoved.equals("")) {

                // The trailing newline from which is trimmed, and the link is passed as a single
                // argument so that spaces in it are kept.
                Runtime.getRuntime().exec(new String[] { odpoved.trim(), link });
                // result is set after the launch, so a launch that throws lets the next browser be
                // tried.
                result = true;
            }
        } catch (Exception e) {
        }


        return result;
    }

    private boolean serverBackwardCompatible() {
        return serverBackwardCompatabilityCheckBox.isSelected();
    }

    private boolean serverSecurity() {
        return serverSecurityCheckBox.isSelected();
    }
   
    private boolean isSelectedWSICompliant(){
        return wsiCompliantCheckBox.isSelected();
    }

    private boolean clientBackwardCompatible() {
        return clientBackwardCompatabilityCheckBox.isSelected();
    }

    private boolean clientSecurity() {
        return clientSecurityCheckBox.isSelected();
    }

    /**
     * True when either migrate checkbox is checked; postinit and updateWizardIterator both rely on
     * it.
     */
    public boolean migrateServices() {
        if (!migrateCheckbox.isSelected() && !customMigrateCheckbox.isSelected()) {
            return false;
        }
        return true;
    }

    /**
     * True only when the server migrate box and server security box are both checked; a custom
     * install never qualifies.
     */
    public boolean migrateSecurity() {

        if (migrateCheckbox.isSelected() && serverSecurityCheckBox.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * Toggles every server control, colors the two help-link borders blue when enabled and gray
     * when disabled, then clears the disabled checkboxes. The governor box is disabled but not
     * cleared here; clearing security triggers its listener, which clears the governor if it was
     * checked.
     */
    private void setServerOptionsEnabled(boolean enabled) {
        serverBackwardCompatabilityCheckBox.setEnabled(enabled);
        serverSecurityCheckBox.setEnabled(enabled);
        migrateCheckbox.setEnabled(enabled);
        securityHelpLinkTextArea.setEnabled(enabled);
        migrateHelpLinkTextArea.setEnabled(enabled);
        governorCheckbox.setEnabled(enabled);
        if (enabled) {
            securityHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
            migrateHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
        } else {
            securityHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
            migrateHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
        }

        // With enabled true these calls change nothing, because the boxes are enabled.
        uncheckCheckBoxWhenDisabled(serverSecurityCheckBox);
        uncheckCheckBoxWhenDisabled(serverBackwardCompatabilityCheckBox);
        uncheckCheckBoxWhenDisabled(migrateCheckbox);
    }

    /**
     * Same pattern as the server group for the two client checkboxes and the client security link.
     */
    private void setClientOptionsEnabled(boolean enabled) {
        clientBackwardCompatabilityCheckBox.setEnabled(enabled);
        clientSecurityCheckBox.setEnabled(enabled);
        clientSecurityHelpLinkTextArea.setEnabled(enabled);
        if (enabled) {
            clientSecurityHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
        } else {
            clientSecurityHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));


        }
        uncheckCheckBoxWhenDisabled(clientBackwardCompatabilityCheckBox);
        uncheckCheckBoxWhenDisabled(clientSecurityCheckBox);

    }

    
    /**
     * Same pattern for the custom migrate checkbox and its help link.
     */
    private void setCustomOptionsEnabled(boolean enabled) {
        customMigrateCheckbox.setEnabled(enabled);
        customMigrateHelpLinkTextArea.setEnabled(enabled);
        if (enabled) {
            customMigrateHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
        } else {
            customMigrateHelpLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
        }
        uncheckCheckBoxWhenDisabled(customMigrateCheckbox);
    }

    public Wizard getParentWizard() {
        return parent;
    }

    /**
     * Checked in the order server, client, custom; UPGRADE is the fallback when none of them is
     * selected.
     */
    private String getSelectedInstallationType() {
        if (serverRadioButton.isSelected()) {
            return SERVER;
        }
        if (clientRadioButton.isSelected()) {
            return CLIENT;
        }
        if (customRadioButton.isSelected()) {
            return CUSTOM;
        }
        return UPGRADE;
    }

    /**
     * Only clears; re-enabling a box does not restore its earlier selection.
     */
    private void uncheckCheckBoxWhenDisabled(JCheckBox cb) {
        if (!cb.isEnabled()) {
            cb.setSelected(false);
        }


    }

    /**
     * Adds or removes three panels by title. CustomInstallationPanel is kept only for a custom
     * install. An upgrade keeps both UpgradeTypePanel and PreviousVersionPanel. Otherwise, checked
     * migration keeps PreviousVersionPanel and leaves any UpgradeTypePanel in place, and without
     * migration both are removed. Example: server with migrate checked adds PreviousVersionPanel;
     * going back and unchecking migrate removes it on the next Next.
     */
    private void updateWizardIterator() {
        WizardIterator it = getParentWizard().getWizardIterator();

        String customInstallationPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_CustomInstallationPanel.Name");
        String upgradeTypePanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_UpgradeTypePanel.Name");
        String previousVersionPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_PreviousVersionPanel.Name");

        if (getSelectedInstallationType().equals(CUSTOM)) {
            if (!it.containsItemByTitle(customInstallationPanelTitle)) {
                it.addItemAsNext(new CustomInstallationPanel(getParentWizard()), customInstallationPanelTitle, false);
            }

        } else {
            if (it.containsItemByTitle(customInstallationPanelTitle)) {

                it.removeItemByTitle(customInstallationPanelTitle);
            }

        }
        if (getSelectedInstallationType().equals(UPGRADE)) {
            if (!it.containsItemByTitle(upgradeTypePanelTitle)) {
                it.addItemAsNext(new UpgradeTypePanel(getParentWizard()), upgradeTypePanelTitle, false);
            }
            if (!it.containsItemByTitle(previousVersionPanelTitle)) {
                it.addItemAsNext(new PreviousVersionPanel(getParentWizard()), previousVersionPanelTitle, false);
            }
        } else if (migrateServices()) {
            if (!it.containsItemByTitle(previousVersionPanelTitle)) {
                it.addItemAsNext(new PreviousVersionPanel(getParentWizard()), previousVersionPanelTitle, false);
            }

        } else {
            if (it.containsItemByTitle(upgradeTypePanelTitle)) {
                it.removeItemByTitle(upgradeTypePanelTitle);
            }
            if (it.containsItemByTitle(previousVersionPanelTitle)) {
                it.removeItemByTitle(previousVersionPanelTitle);
            }
        }
        // Called whether or not anything changed.
        getParentWizard().updateContentList();
    }
    
    
    /**
     * Acts only for server or client installs; for custom or upgrade the iterator is left as it
     * is, including any security checking panel already added. The panel is added when the
     * selected type's security box is checked and securityOK is false, and removed in every other
     * server or client case. securityInstalled records the result.
     */
    private void addSecurityChecking(){
        WizardIterator it = getParentWizard().getWizardIterator();
        String securityCheckingPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_SecurityCheckingPanel.Name");
        if (getSelectedInstallationType().equals(SERVER) || getSelectedInstallationType().equals(CLIENT)) {
            // serverSecurity is checked only together with the SERVER type, so a server box
            // checked earlier but later cleared by a type switch cannot add the panel for a client
            // install.
            if ((this.serverSecurity()) && (getSelectedInstallationType().equals(SERVER)) && (!InstallationTypePanel.securityOK)) {
                if (!it.containsItemByTitle(securityCheckingPanelTitle)) {
                    it.addItemAsNext(new SecurityCheckingPanel(getParentWizard()), securityCheckingPanelTitle, false);
                    securityInstalled= true;
                    getParentWizard().updateContentList();
                }
            } 
            else
                if ((this.clientSecurity()) && (getSelectedInstallationType().equals(CLIENT))  &&  (!InstallationTypePanel.securityOK)){
                     if (!it.containsItemByTitle(securityCheckingPanelTitle)) {
                    it.addItemAsNext(new SecurityCheckingPanel(getParentWizard()), securityCheckingPanelTitle, false);
                    securityInstalled= true;
                    getParentWizard().updateContentList();
                }
            } 
            else {
                if (it.containsItemByTitle(securityCheckingPanelTitle)) {
                    it.removeItemByTitle(securityCheckingPanelTitle);
                    securityInstalled= false;
                    getParentWizard().updateContentList();
                }

            }

        }    
            
    }    

    // Variables declaration - do not modify
    private JCheckBox clientBackwardCompatabilityCheckBox;

    private JTextArea clientInstallDecsriptionArea;

    private JRadioButton clientRadioButton;

    private JCheckBox clientSecurityCheckBox;

    private JTextArea customDescriptionArea;

    /**
     * The custom group's migrate box; it counts toward migrateServices but not toward
     * migrateSecurity.
     */
    private JCheckBox customMigrateCheckbox;

    private JRadioButton customRadioButton;

    private JTextArea instTypeLabel;

    /**
     * Holds the server, client and custom radio buttons so that at most one is selected;
     * getSelectedInstallationType reads them.
     */
    private ButtonGroup installationTypeButtonGroup;
    
    /**
     * Tied to serverSecurityCheckBox by two listeners: checking it checks security, and unchecking
     * security unchecks it. addWsmConfig reads it.
     */
    private JCheckBox governorCheckbox;

    /**
     * The server group's migrate box, read by both migrateServices and migrateSecurity.
     */
    private JCheckBox migrateCheckbox;

    private JTextArea migrateHelpLinkTextArea;

    private JTextArea customMigrateHelpLinkTextArea;

    private JPanel radioButtonsPanel;

    private JTextArea securityHelpLinkTextArea;

    private JTextArea clientSecurityHelpLinkTextArea;

    private JCheckBox serverBackwardCompatabilityCheckBox;

    private JTextArea serverDescriptionArea;

    private JRadioButton serverRadioButton;

    private JCheckBox serverSecurityCheckBox;
    
    /**
     * Not part of any option group, so no radio handler disables or clears it.
     */
    private JCheckBox wsiCompliantCheckBox;
    
    private JTextArea wsiHelpLinkTextArea;
    
    private JTextArea wsiDescriptionArea;

    // End of variables declaration
}
