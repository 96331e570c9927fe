/*
 * Wizard panel for choosing a server, client or custom upgrade, with backward-compatibility and
 * security checkboxes for the server and client choices. preinit fetches the Ifwk settings object
 * and clears the scenario and per-component client/server properties. postinit writes
 * install.security, installation.type and install.upgrade, and for server or client also an
 * installation.scenario built from the two checkboxes. next adds or removes the custom
 * installation panel and the security checking panel in the wizard iterator. The ifwk field is
 * assigned only in preinit, so postinit, the scenario setters and clearProperties all need preinit
 * to have run first.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.WizardIterator;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class UpgradeTypePanel extends AbstractPanel{
    
    /**
     * Static, so one value is shared by every instance of this panel. When true,
     * addSecurityChecking never inserts the security checking panel and removes it if present,
     * even with a security box ticked.
     */
    public static boolean securityOK = false;
    /**
     * Wizard passed to the constructor; getParentWizard returns it, and initComponents already
     * uses it for the background color, so it must be set before initComponents runs.
     */
    private Wizard parent;
    
    //<editor-fold defaultstate="collapsed" desc=" IDs for installation types ">
    private static final int SERVER = 1;
    /**
     * Values returned by getSelectedInstallationType; CUSTOM is the fallback when neither the
     * server nor the client radio is selected.
     */
    private static final int CLIENT = 2;
    private static final int CUSTOM = 3;
    //</editor-fold>
    
    private Ifwk ifwk;
    
    private JCheckBox clientBackwardCompatabilityCheckBox;
    private JTextArea clientInstallDecsriptionArea;
    private JRadioButton clientRadioButton;
    private JCheckBox clientSecurityCheckBox;
    private JTextArea customDescriptionArea;
    private JRadioButton customRadioButton;
    private JTextArea instTypeLabel;
    private ButtonGroup installationTypeButtonGroup;
    private JPanel radioButtonsPanel;
    private JCheckBox serverBackwardCompatabilityCheckBox;
    private JTextArea serverDescriptionArea;
    private JRadioButton serverRadioButton;
    private JCheckBox serverSecurityCheckBox;
    
    /** Creates new form UpgradeTypePanel */
    public UpgradeTypePanel(Wizard parentWizard) {
        // Assigned before initComponents because initComponents calls getParentWizard().getColor,
        // which would fail on a null parent.
        this.parent = parentWizard;
        initComponents();
    }
    
    // -------------------------------------------------------------------------
    /**
     * Ignored by this panel.
     * @param path the absolute path to resource bundle
     */
    @Override
    public void setResourceBundle(String path) {
        
    }
    
    /**
     * Publishes the choices as settings properties. For CUSTOM neither branch runs, no scenario is
     * set and install.security stays "false".
     */
    @Override
    public void postinit() {
        // Default for the CUSTOM case. The server and client branches overwrite it from only their
        // own security box, so a box left ticked under the other radio is ignored.
        String security = "false";
        if (getSelectedInstallationType() == SERVER){
            setServerScenario();
            if (serverSecurity()){
                security = "true";
            } else {
                security = "false";
            }
        } else if (getSelectedInstallationType() == CLIENT){
            setClientScenario();
            if (clientSecurity()){
                security = "true";
            } else {
                security = "false";
            }
        }
        // One try covers all three writes, so if the first setProperty throws, installation.type
        // and install.upgrade are not written either; the error is only printed.
        try {
            ifwk.setProperty("install.security", security);
            ifwk.setProperty("installation.type", "upgrade");
            ifwk.setProperty("install.upgrade", "true");
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps the two client checkboxes to one of four scenario names, for example backward ticked
     * and security ticked gives "client-back-sec", and neither ticked gives "client".
     */
    private void setClientScenario(){
        String scenario;
        if (clientBackwardCompatible() && !clientSecurity()){
            scenario = "client-backward";
        } else if (clientBackwardCompatible() && clientSecurity()){
            scenario = "client-back-sec";
        } else if (!clientBackwardCompatible() && clientSecurity()){
            scenario = "client-security";
        } else {
            scenario = "client";
        }
        try {
            ifwk.setProperty("installation.scenario", scenario);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same four-way mapping for the server checkboxes: backward only gives "server-backward", both
     * give "server-back-sec", security only gives "server-security", neither gives "server".
     */
    private void setServerScenario(){
        String scenario;
        if (serverBackwardCompatible() && !serverSecurity()){
            scenario = "server-backward";
        } else if (serverBackwardCompatible() && serverSecurity()){
            scenario = "server-back-sec";
        } else if (!serverBackwardCompatible() && serverSecurity()){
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
     * Removes "<name>.client" and "<name>.server" for each component key, for example key "db"
     * clears "db.client" and "db.server", then clears installation.scenario.
     */
    private void clearProperties(){
        Map components = ifwk.getMapOfAllComponents();
        Iterator keys = components.keySet().iterator();
        try {
            while(keys.hasNext()){
                // Keys are cast to String, so a map whose keys are not Strings throws
                // ClassCastException here.
                String cname = (String) keys.next();
                ifwk.clearProperty(cname+".client");
                ifwk.clearProperty(cname+".server");
            }
            // Lies inside the same try as the loop, so an IfwkException from any per-component
            // clear skips the remaining components and this line as well.
            ifwk.clearProperty("installation.scenario");
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes the settings object from the parent wizard and casts it to Ifwk; a different type
     * throws ClassCastException. It then relays out and repaints, and resets the properties this
     * panel manages.
     */
    @Override
    public void preinit() {
        ifwk = (Ifwk) getParentWizard().getSettingsObject();
        validate();
        repaint();
        clearProperties();
    }
    
    /**
     * The custom panel is updated first and the security panel second. Selecting custom both
     * inserts the custom panel and removes any security panel.
     */
    @Override
    public void next() {
        updateWizardIterator();
        addSecurityChecking();
    }
    
    /**
     * Builds the panel: a wrapped heading at the top and a GridBagLayout column in the center.
     * Rows 0–3 hold the server radio, its description and its two checkboxes, rows 5–8 the client
     * set, and rows 9–10 the custom radio and description. All texts come from the same resource
     * bundle, so a missing key throws MissingResourceException during construction.
     */
    private void initComponents() {
        installationTypeButtonGroup = new ButtonGroup();
        instTypeLabel = new JTextArea();
        radioButtonsPanel = new JPanel();
        serverRadioButton = new JRadioButton();
        serverDescriptionArea = new JTextArea();
        serverBackwardCompatabilityCheckBox = new JCheckBox();
        serverSecurityCheckBox = new JCheckBox();
        clientRadioButton = new JRadioButton();
        clientInstallDecsriptionArea = new JTextArea();
        clientBackwardCompatabilityCheckBox = new JCheckBox();
        clientSecurityCheckBox = new JCheckBox();
        customRadioButton = new JRadioButton();
        customDescriptionArea = new JTextArea();
        
        setLayout(new BorderLayout());
        // Every child reuses this background, so changing the color key changes the whole panel.
        setBackground(getParentWizard().getColor("CLR_Content.Background")); // NOI18N
        
        instTypeLabel.setBackground(getBackground());
        instTypeLabel.setEditable(false);
        instTypeLabel.setFont(new Font("Dialog", Font.BOLD, 12)); // NOI18N
        instTypeLabel.setForeground(new Color(102, 102, 163));
        instTypeLabel.setLineWrap(true);
        instTypeLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_UpgradeTypePanel")); // NOI18N
        instTypeLabel.setWrapStyleWord(true);
        add(instTypeLabel, BorderLayout.NORTH);
        
        radioButtonsPanel.setLayout(new GridBagLayout());
        
        radioButtonsPanel.setBackground(getBackground());
        serverRadioButton.setBackground(getBackground());
        // Server is the initial choice, which matches the server checkboxes being left enabled and
        // the client ones being disabled further down.
        serverRadioButton.setSelected(true);
        serverRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.Server")); // NOI18N
        installationTypeButtonGroup.add(serverRadioButton);
        serverRadioButton.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                serverRadioButtonActionPerformed(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 11-pixel top inset separates the server group from the heading; the custom radio
        // uses the same inset, the client radio has none.
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        radioButtonsPanel.add(serverRadioButton, gridBagConstraints);
        
        serverDescriptionArea.setBackground(radioButtonsPanel.getBackground());
        serverDescriptionArea.setEditable(false);
        serverDescriptionArea.setFont(new Font("Dialog", Font.BOLD, 12)); // NOI18N
        serverDescriptionArea.setForeground(new Color(102, 102, 163));
        serverDescriptionArea.setLineWrap(true);
        serverDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_UpgradeTypePanel.ServerDescription")); // NOI18N
        serverDescriptionArea.setWrapStyleWord(true);
        // Selected text and selection color are set equal to the normal foreground and background,
        // so selecting text in this read-only area shows no visible highlight.
        serverDescriptionArea.setSelectedTextColor(serverDescriptionArea.getForeground());
        serverDescriptionArea.setSelectionColor(serverDescriptionArea.getBackground());
        // The radio is enabled at this point, so the area stays enabled; this does not follow
        // later changes to the radio.
        serverDescriptionArea.setEnabled(serverRadioButton.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Description areas stretch horizontally with weight 0.8, while radios and checkboxes are
        // anchored west at their natural size.
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(serverDescriptionArea, gridBagConstraints);
        
        serverBackwardCompatabilityCheckBox.setBackground(getBackground());
        serverBackwardCompatabilityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        serverBackwardCompatabilityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.ServerBackwardCompatibility")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 36-pixel left inset indents the checkboxes beyond the 18-pixel indent of the
        // description above them.
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(serverBackwardCompatabilityCheckBox, gridBagConstraints);
        
        serverSecurityCheckBox.setBackground(getBackground());
        serverSecurityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        serverSecurityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.ServerSecurity")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(serverSecurityCheckBox, gridBagConstraints);
        
        clientRadioButton.setBackground(getBackground());
        clientRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.Client")); // NOI18N
        installationTypeButtonGroup.add(clientRadioButton);
        // Client listener mirrors the server one; the three radios share
        // installationTypeButtonGroup, so exactly one stays selected.
        clientRadioButton.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                clientRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        radioButtonsPanel.add(clientRadioButton, gridBagConstraints);
        
        clientInstallDecsriptionArea.setBackground(radioButtonsPanel.getBackground());
        clientInstallDecsriptionArea.setEditable(false);
        clientInstallDecsriptionArea.setFont(new Font("Dialog", Font.BOLD, 12)); // NOI18N
        clientInstallDecsriptionArea.setForeground(new Color(102, 102, 163));
        clientInstallDecsriptionArea.setLineWrap(true);
        clientInstallDecsriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_UpgradeTypePanel.ClientDescription")); // NOI18N
        clientInstallDecsriptionArea.setWrapStyleWord(true);
        clientInstallDecsriptionArea.setSelectedTextColor(clientInstallDecsriptionArea.getForeground());
        clientInstallDecsriptionArea.setSelectionColor(clientInstallDecsriptionArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(clientInstallDecsriptionArea, gridBagConstraints);
        
        clientBackwardCompatabilityCheckBox.setBackground(getBackground());
        clientBackwardCompatabilityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        clientBackwardCompatabilityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.ClientBackwardCompatibility")); // NOI18N
        // Starts disabled because server is preselected; clientRadioButtonActionPerformed is the
        // only place shown that enables it.
        clientBackwardCompatabilityCheckBox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(clientBackwardCompatabilityCheckBox, gridBagConstraints);
        
        clientSecurityCheckBox.setBackground(getBackground());
        clientSecurityCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        clientSecurityCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.ClientSecurity")); // NOI18N
        clientSecurityCheckBox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 36, 0, 0);
        radioButtonsPanel.add(clientSecurityCheckBox, gridBagConstraints);
        
        customRadioButton.setBackground(getBackground());
        customRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_UpgradeTypePanel.Custom")); // NOI18N
        installationTypeButtonGroup.add(customRadioButton);
        customRadioButton.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                customRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        radioButtonsPanel.add(customRadioButton, gridBagConstraints);
        
        customDescriptionArea.setBackground(radioButtonsPanel.getBackground());
        customDescriptionArea.setEditable(false);
        customDescriptionArea.setFont(new Font("Dialog", Font.BOLD, 12)); // NOI18N
        customDescriptionArea.setForeground(new Color(102, 102, 163));
        customDescriptionArea.setLineWrap(true);
        customDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_UpgradeTypePanel.CustomtDescription")); // NOI18N
        customDescriptionArea.setWrapStyleWord(true);
        // Borrows the server area's colors, which have the same values as this area's own
        // foreground and panel background, so the highlight is hidden here too.
        customDescriptionArea.setSelectedTextColor(serverDescriptionArea.getForeground());
        customDescriptionArea.setSelectionColor(serverDescriptionArea.getBackground());
        customDescriptionArea.setEnabled(serverRadioButton.isEnabled());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new Insets(0, 18, 0, 0);
        radioButtonsPanel.add(customDescriptionArea, gridBagConstraints);
        
        add(radioButtonsPanel, BorderLayout.CENTER);
    }
    
    /**
     * Custom disables all four checkboxes but leaves their ticks unchanged; postinit and
     * addSecurityChecking ignore them because they check the selected type first.
     */
    private void customRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setServerOptionsEnabled(false);
        setClientOptionsEnabled(false);
    }
    
    /**
     * Enables only the server checkboxes. Ticks on the client ones persist and come back into
     * effect if client is chosen again.
     */
    private void serverRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setServerOptionsEnabled(true);
        setClientOptionsEnabled(false);
    }
    
    private void clientRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setServerOptionsEnabled(false);
        setClientOptionsEnabled(true);
    }
    
    private boolean serverBackwardCompatible(){
        return serverBackwardCompatabilityCheckBox.isSelected();
    }
    
    private boolean serverSecurity(){
        return serverSecurityCheckBox.isSelected();
    }
    
    private boolean clientBackwardCompatible(){
        return clientBackwardCompatabilityCheckBox.isSelected();
    }
    
    private boolean clientSecurity(){
        return clientSecurityCheckBox.isSelected();
    }
    
    /**
     * Only the enabled state changes here; selection is untouched, so the getters above still
     * report ticks on disabled boxes.
     */
    private void setServerOptionsEnabled(boolean enabled){
        serverBackwardCompatabilityCheckBox.setEnabled(enabled);
        serverSecurityCheckBox.setEnabled(enabled);
    }
    
    private void setClientOptionsEnabled(boolean enabled){
        clientBackwardCompatabilityCheckBox.setEnabled(enabled);
        clientSecurityCheckBox.setEnabled(enabled);
    }
    
    /**
     * Public accessor for the wizard given to the constructor; the iterator, settings object,
     * colors and content list are all reached through it.
     */
    public Wizard getParentWizard() {
        return this.parent;
    }
    
    /**
     * @return ID == {SERVER,CLIENT,CUSTOM} of selected
     */
    private int getSelectedInstallationType(){
        // Server is tested before client, so if both were somehow selected the result would be
        // SERVER.
        if (serverRadioButton.isSelected()) return SERVER;
        if (clientRadioButton.isSelected()) return CLIENT;
        return CUSTOM;
    }
    
    /**
     * Updates wizard iterator when next() is called
     */
    private void updateWizardIterator() {
        // The panel is located by its bundle title, so containsItemByTitle and removeItemByTitle
        // depend on that title matching the one used here when it was added.
        WizardIterator iterator = this.getParentWizard().getWizardIterator();
        String customInstallationPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_CustomInstallationPanel.Name");
        
        if (getSelectedInstallationType() == CUSTOM) { // add custom installation panel
            // The title check prevents inserting a second custom panel when next is called again
            // with custom still selected.
            if (! iterator.containsItemByTitle(customInstallationPanelTitle)) {
                iterator.addItemAsNext(new CustomInstallationPanel(this.getParentWizard()), customInstallationPanelTitle, false);
            }
        } else { // remove custom installation panel
            if (iterator.containsItemByTitle(customInstallationPanelTitle)) iterator.removeItemByTitle(customInstallationPanelTitle);
        }
        
        // just sync wizard iterator's items with left tree panel
        getParentWizard().updateContentList();
    }
    
    /**
     * Adds or removes the security checking panel according to the selected security checkbox.
     */
    private void addSecurityChecking(){
        // Holds the security checking panel's title from the bundle despite the variable name, and
        // is used to find, add or remove that panel.
        WizardIterator iterator = this.getParentWizard().getWizardIterator();
        String customInstallationPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_SecurityCheckingPanel.Name");
        
        // For server or client, the panel is added only if that type's own security box is ticked
        // and securityOK is false. Otherwise it is removed. Example: server selected, server
        // security ticked, securityOK false gives add; the same with securityOK true falls to the
        // removal branch.
        if (getSelectedInstallationType() == CLIENT || getSelectedInstallationType() == SERVER){
            if (serverSecurity() && getSelectedInstallationType() == SERVER && !securityOK){
                if (! iterator.containsItemByTitle(customInstallationPanelTitle)) {
                    iterator.addItemAsNext(new SecurityCheckingPanel(this.getParentWizard()), customInstallationPanelTitle, false);
                    // Static flag on AbstractPanel kept in step with the panel's presence. It is
                    // set only when the panel is actually inserted and cleared only when it is
                    // actually removed.
                    AbstractPanel.securityInstalled = true;
                    getParentWizard().updateContentList();
                }
            } else if (clientSecurity() && getSelectedInstallationType() == CLIENT && !securityOK){
                if (! iterator.containsItemByTitle(customInstallationPanelTitle)) {
                    iterator.addItemAsNext(new SecurityCheckingPanel(this.getParentWizard()), customInstallationPanelTitle, false);
                    AbstractPanel.securityInstalled = true;
                    getParentWizard().updateContentList();
                }
            } else {
                if (iterator.containsItemByTitle(customInstallationPanelTitle)) {
                    iterator.removeItemByTitle(customInstallationPanelTitle);
                    AbstractPanel.securityInstalled = false;
                    getParentWizard().updateContentList();
                }
            }
        } else {
            // Custom selected: any security panel added on an earlier next is removed and the
            // content list refreshed; if none is present, nothing changes.
            if (iterator.containsItemByTitle(customInstallationPanelTitle)) {
                iterator.removeItemByTitle(customInstallationPanelTitle);
                AbstractPanel.securityInstalled = false;
                getParentWizard().updateContentList();
            }
        }
    }
}
