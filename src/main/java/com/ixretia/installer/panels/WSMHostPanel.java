/*
 * Wizard panel that asks for a registry URL and a policy manager URL. Defaults are built from a
 * host name, which is DomainPanel.DNAME or else the local machine name, set between prefix and
 * suffix strings from the installer resource bundle. The constructor loads the bundle, computes
 * the defaults and builds the form in that order, because the URL builders and the form both read
 * earlier results. preinit recomputes the defaults and refreshes the registry field and example
 * texts. next writes the host name, both URLs and two fixed ports into the wizard's Ifwk settings
 * object.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel for entering the registry and policy manager URLs.
 */

public class WSMHostPanel extends AbstractPanel {
    
    /**
     * Owning wizard; it must be set before initComponents runs, because the background colour and,
     * later, the Next button and settings object come from it.
     */
    private Wizard parent;
    /**
     * Port values written unchanged as the http.port and https.port settings by setProperties.
     */
    private static String HTTP_PORT = "6060";
    private static String HTTPS_PORT = "6443";
    
    /**
     * Defaults filled by setDefaultValues; initComponents and preinit read them to fill the
     * registry field and build the example texts.
     */
    private String defaultWSMHostName;
    private String defaultRegistryURL;
    private String defaultPolicyManagerURL;
    
    /**
     * Read by setRegistryURL and setPolicyManagerURL, so it must be loaded before setDefaultValues
     * runs or those builders fail on a null bundle.
     */
    private ResourceBundle defaultBundle;
    
    public void setResourceBundle(String path) {
        
        defaultBundle = ResourceBundle.getBundle(path);
    }
    
    /**
     * Each of the three calls runs getDefaultDomainName again, so DomainPanel.DNAME is read and,
     * when it is null, the local host is looked up afresh each time.
     */
    private void setDefaultValues() {
        setWSMHostName(getDefaultDomainName());
        setRegistryURL(getDefaultDomainName());
        setPolicyManagerURL(getDefaultDomainName());
    }
   
    private void setWSMHostName(String name) {
        defaultWSMHostName = name;
    }

    private void setRegistryURL(String name) {
        // Result is the shared URL.prefix value, then the host name, then RegistryURL.suffix; for
        // host "host-a" the host sits between those two bundle strings. A missing key throws
        // MissingResourceException.
        defaultRegistryURL = new StringBuffer()
        .append(defaultBundle.getString("LBL_WSMHostPanel.URL.prefix"))
        .append(name)
        .append(defaultBundle.getString("LBL_WSMHostPanel.RegistryURL.suffix"))
        .toString();
    }
        
    private void setPolicyManagerURL(String hostName) {
        // Unlike the registry URL, this one uses its own PolicyManagerURL.prefix key instead of
        // the shared URL.prefix.
        defaultPolicyManagerURL = new StringBuffer()
        .append(defaultBundle.getString("LBL_WSMHostPanel.PolicyManagerURL.prefix"))
        .append(hostName)
        .append(defaultBundle.getString("LBL_WSMHostPanel.PolicyManagerURL.suffix"))
        .toString();
    }

    
    /** Creates new form WSMHostPanel */
    public WSMHostPanel(Wizard parentWizard) {
        parent = parentWizard;
        // Bundle first, then defaults, then components: initComponents reads defaultRegistryURL,
        // and the defaults need defaultBundle.
        setResourceBundle("com/ixretia/installer/resources/Bundle");
        setDefaultValues();
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        
        wsmHostLabel = new JTextArea();
        contentPanel = new JPanel();
        registryURLLabel = new JLabel();
        registryURLField = new JTextField();
        
        policyManagerURLField = new JTextField();
        policyManagerURLLabel = new JLabel();
        registryURLexamples = new JTextArea();
        policymanURLexamples = new JTextArea();
        
        // Only the registry field starts with its default; the policy manager field is left empty,
        // and its default appears only in the example text.
        registryURLField.setText(defaultRegistryURL);
        
        
                
        GridBagConstraints gridBagConstraints1;
        
                
        
        setLayout(new BorderLayout());
        
        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        
        wsmHostLabel.setBackground(getBackground());
        wsmHostLabel.setEditable(false);
        wsmHostLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        wsmHostLabel.setForeground(new java.awt.Color(0, 0, 0));
        wsmHostLabel.setLineWrap(true);
        wsmHostLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_WSMHostPanel"));
        wsmHostLabel.setWrapStyleWord(true);
        // Selection colours match the normal colours, so selecting text in this read-only header
        // shows no highlight.
        wsmHostLabel.setSelectedTextColor(wsmHostLabel.getForeground());
        wsmHostLabel.setSelectionColor(wsmHostLabel.getBackground());
        add(wsmHostLabel, BorderLayout.NORTH);
        
        contentPanel.setLayout(new GridBagLayout());
        contentPanel.setBackground(getBackground());
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        
                        
        registryURLLabel.setDisplayedMnemonic('s');
        registryURLLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        registryURLLabel.setForeground(new java.awt.Color(0, 0, 0));
        registryURLLabel.setLabelFor(registryURLField);
        registryURLLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_WSMHostPanel.RegistryURL"));
        
        // Rows 4 to 9 stack a label, a field and an example line for each URL; GridBagLayout gives
        // rows with no component no height, so starting at row 4 leaves no gap.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(registryURLLabel, gridBagConstraints1);
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(registryURLField, gridBagConstraints1);
        
        registryURLexamples.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        registryURLexamples.setLineWrap(true);
        registryURLexamples.setEnabled(false);
        registryURLexamples.setText(new StringBuffer().append("Examples: ").append(defaultRegistryURL).append(", http://").append(defaultWSMHostName).append(":7001/wasp").toString());
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(registryURLexamples, gridBagConstraints1);
        
       
        policyManagerURLLabel.setDisplayedMnemonic('p');
        policyManagerURLLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        policyManagerURLLabel.setForeground(new java.awt.Color(0, 0, 0));
        policyManagerURLLabel.setLabelFor(policyManagerURLField);
        policyManagerURLLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_WSMHostPanel.PolicyManagerURL"));
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.weightx = 1.0;
        // The larger top inset of 15 separates the policy manager group from the registry examples
        // above it.
        gridBagConstraints1.insets = new java.awt.Insets(15, 0, 0, 0);
        contentPanel.add(policyManagerURLLabel, gridBagConstraints1);
        
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 8;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(policyManagerURLField, gridBagConstraints1);
                
        policymanURLexamples.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        policymanURLexamples.setLineWrap(true);
        policymanURLexamples.setEnabled(false);
        // Construction-time wording; preinit replaces it with "Example: " followed by the default.
        policymanURLexamples.setText(new StringBuffer().append(" (eg. ").append(defaultPolicyManagerURL).append(" )") .toString());
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 9;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        contentPanel.add(policymanURLexamples, gridBagConstraints1);
        
        add(contentPanel, BorderLayout.CENTER);
    }
    
    public void preinit() { 
        // Runs before the defaults are refreshed, so the Next button state reflects whatever the
        // registry field held before this call.
        textFieldsChanged();
        
        // Recomputed here so that a DomainPanel.DNAME set after construction reaches the defaults.
        setDefaultValues();
        // Overwrites any registry URL typed earlier each time preinit runs.
        registryURLField.setText(defaultRegistryURL);
 
        registryURLexamples.setText(new StringBuffer().append("Examples: ").append(defaultRegistryURL).append(", http://").append(defaultWSMHostName).append(":7001/wasp").toString());
        
        policymanURLexamples.setText(new StringBuffer().append("Example: ").append( defaultPolicyManagerURL).append("").toString());
        
    }
    
    public void next() { 
        
        // The settings are written only on next; the field values at that moment are what is
        // stored.
        setProperties();
        
    }
    
    public void postinit() {}
    
    public String getWsmHostName() {
        // Returns DomainPanel.DNAME as it stands, without the local-host fallback used for the
        // defaults, so it is null whenever DNAME is null.
        return DomainPanel.DNAME;
    }
    
    public String getRegistryURL() {
        return registryURLField.getText();
    }
    
    public String getPolicyManagerURL() {
        return ( policyManagerURLField).getText();
    }
    
    public Wizard getParentWizard() {
        return parent;
    }
    
    private void textFieldsChanged() {
        // Next is enabled only when the registry field holds at least one character; the policy
        // manager field plays no part, and this check runs only from preinit.
        if (registryURLField.getText().length()==0||registryURLField.getText()==null) {
            getParentWizard().setNextEnabled(false);
        } else {
            getParentWizard().setNextEnabled(true);
        }
    }
    private JTextArea wsmHostLabel;
    private JLabel policyManagerURLLabel;
    private JTextField policyManagerURLField;
    private JTextField registryURLField;
    private JLabel registryURLLabel;
    private JPanel contentPanel;
    
    
    private JTextArea registryURLexamples;
    private JTextArea policymanURLexamples;
    
    /** adds properties to ifwk */
    private void setProperties() {
        // The settings object is cast to Ifwk, so any other type throws ClassCastException here.
        Ifwk ifwk = (Ifwk)getParentWizard().getSettingsObject();
        // An IfwkException from any call skips the properties after it; it is only printed and not
        // rethrown, so next completes normally.
        try {
            ifwk.setProperty("wsmhost.name", getWsmHostName());
            ifwk.setProperty("registry.url", getRegistryURL());
            ifwk.setProperty("policy.manager.url", getPolicyManagerURL());
            ifwk.setProperty("http.port", HTTP_PORT);
            ifwk.setProperty("https.port", HTTPS_PORT);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns DomainPanel.DNAME if it is set, otherwise the name of the local
     * machine, preferring the name resolved from its address.
     */
    
    public static String getDefaultDomainName(){
        String result = null;
        // DNAME is returned as is, without the lowercasing applied to looked-up names.
        if (DomainPanel.DNAME != null) return DomainPanel.DNAME;
        
        try {
            // Reverse-resolves the local address; when no name is found, InetAddress.getHostName
            // returns the textual address instead.
            result = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
        } catch (UnknownHostException e) {
            // fall back to the plain local host name
            try {
                result = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ee) {
                // local host name is unknown, "localhost" is used below
            }
        }
        if (result == null) {
            result = "localhost";
        } else {
            // host names are used in lowercase
            result = result.toLowerCase();
        }
        return result;
    }
    
    
}
