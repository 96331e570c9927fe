/*
 * Wizard panel with checkboxes for desktop icons and start menu icons, plus a start menu folder
 * field that is enabled only while the start menu box is checked. postinit reads the live widget
 * state and writes desktop.icons, startmenu.icons, groupmenu.name and create.icons into the
 * wizard's Ifwk settings object, the flags as the strings "true" or "false". preinit, next and
 * setResourceBundle do nothing, so postinit is the only step that stores anything.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.util.ResourceBundle;

public class WinConfigPanel extends AbstractPanel{
    
    
    private Wizard parent;
    
    /** Creates new form WinConfigPanel */
    public WinConfigPanel(Wizard parentWizard) {
        // Set before initComponents, which takes the background colour from the parent wizard.
        parent = parentWizard;
        
        initComponents();
        
    }
    
    /**
     * Left empty; the labels load the installer bundle directly in initComponents.
     */
    public void setResourceBundle(String path){
    
    }
    
    
    
    public void postinit(){
    
       // The settings object is cast to Ifwk, so any other type throws ClassCastException.
       Ifwk ifwk = (Ifwk)getParentWizard().getSettingsObject();
            try{
               if(createDesktopIcons()){
                        ifwk.setProperty("desktop.icons","true");
                        
                    }else{
                        ifwk.setProperty("desktop.icons","false");
                    
                    }
               if(createStartMenuIcons()){
                        ifwk.setProperty("startmenu.icons","true");
                        
                    }else{
                        ifwk.setProperty("startmenu.icons","false");
                    
                    }
               // The folder name is written even when the start menu box is unchecked and the
               // field is disabled; it then holds the bundle default or the last typed text.
               ifwk.setProperty("groupmenu.name",getStartMenuFolderName());
               
               // "create.icons" is written as "true" when either box is checked, otherwise "false".
               if( createDesktopIcons() || createStartMenuIcons()){
                        ifwk.setProperty("create.icons","true");   
               }else{
                        ifwk.setProperty("create.icons","false");
               }
              
                    
              }catch(IfwkException e){
                    // A failing setProperty skips every write after it; the exception is only
                    // printed and postinit returns normally.
                    e.printStackTrace();    
                }
    }
    
   public void preinit(){
        
    }
    
    public void next(){
    
        
        
    }
    
     /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        java.awt.GridBagConstraints gridBagConstraints;

        installationTypeButtonGroup = new javax.swing.ButtonGroup();
        instTypeLabel = new javax.swing.JTextArea();
        radioButtonsPanel = new javax.swing.JPanel();
        desktopIconCheckBox =  new javax.swing.JCheckBox();
        startMenuIconCheckBox = new javax.swing.JCheckBox();
        folderNameTextField = new javax.swing.JTextField();

        setLayout(new java.awt.BorderLayout());

        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        instTypeLabel.setBackground(getBackground());
        instTypeLabel.setEditable(false);
        instTypeLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        instTypeLabel.setForeground(new java.awt.Color(0, 0, 0));
        instTypeLabel.setLineWrap(true);
        instTypeLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_WinConfigPanel"));
        instTypeLabel.setWrapStyleWord(true);
        add(instTypeLabel, java.awt.BorderLayout.NORTH);

        radioButtonsPanel.setLayout(new java.awt.GridBagLayout());

        radioButtonsPanel.setBackground(getBackground());
        desktopIconCheckBox.setBackground(getBackground());
        desktopIconCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        desktopIconCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_WinConfigPanel.DesktopIcon"));
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        radioButtonsPanel.add(desktopIconCheckBox, gridBagConstraints);
        
    
        startMenuIconCheckBox.setBackground(getBackground());
        startMenuIconCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        startMenuIconCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_WinConfigPanel.StartMenuIcon"));
        // Only the start menu box needs a listener, because the folder field's enabled state
        // depends on it alone.
        startMenuIconCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startMenuIconCheckBoxActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        radioButtonsPanel.add(startMenuIconCheckBox, gridBagConstraints);

       
        folderNameTextField.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TXT_WinConfigPanel.DefaultFolderName"));
        // A new JCheckBox starts unchecked, so the folder field starts disabled until the box is
        // ticked.
        folderNameTextField.setEnabled(startMenuIconCheckBox.isSelected());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The left inset of 24 indents the folder field beneath its checkbox, and the right inset
        // of 12 keeps it off the panel edge.
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 12);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        radioButtonsPanel.add(folderNameTextField, gridBagConstraints);

        add(radioButtonsPanel, java.awt.BorderLayout.CENTER);
        

    }
    private void startMenuIconCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Keeps the folder field's enabled state in step with the checkbox on every toggle.
        folderNameTextField.setEnabled(startMenuIconCheckBox.isSelected());
    }
    
     public Wizard getParentWizard() {
        return parent;
    }
    
    /**
     * Reads the live checkbox state, so postinit stores whatever is ticked when it runs.
     */
    private boolean createDesktopIcons(){
        return desktopIconCheckBox.isSelected();       
    }
    
    private boolean createStartMenuIcons(){
    
        return startMenuIconCheckBox.isSelected();
    }
    
    private String getStartMenuFolderName(){
        // Returned unchanged, with no trimming, so an empty field is stored as an empty folder
        // name.
        return folderNameTextField.getText();
    
    }
    
    
    
    private javax.swing.JCheckBox desktopIconCheckBox;
    private javax.swing.JTextField folderNameTextField;
    private javax.swing.JPanel radioButtonsPanel;
    private javax.swing.JCheckBox startMenuIconCheckBox;
    private javax.swing.ButtonGroup installationTypeButtonGroup;
    private javax.swing.JTextArea instTypeLabel;

}
