package com.ixretia.installer.panels;

import com.ixretia.ifwk.ifaces.IDocCopyProgressDialog;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.panels.AbstractPanel;

import java.io.InputStream;
import java.util.ResourceBundle;

/**
 * 
 * A dialog showing the progress of the documentation extraction.
 *
 */
public class DocCopyProgressDialog extends javax.swing.JDialog implements IDocCopyProgressDialog{

    /**
     * This is the owning wizard panel, not the frame passed to the constructor. It provides the
     * settings object and the error display.
     */
    private AbstractPanel parent;
	private String documentationLink;
	private String documentationDir;
    
    private javax.swing.JButton closeDialogButton;
    private javax.swing.JLabel docCopyLabel;
    private javax.swing.JProgressBar docCopyProgressBar;
    private javax.swing.JTextField documentationLocationTextField;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JPanel messagePanel;
    private javax.swing.JButton openInBrowserButton;
    private javax.swing.JCheckBox showDialogCheckBox;
    
    /**
     * Creates new form DocCopyProgressDialog of the given parent frame
     * with the given modality, parent panel, documentation link and directory.
     * 
     * @param parent 
     *          parent frame.
     * @param modal 
     *          modality.
     * @param parentPanel 
     *          parent panel.
     * @param link
     *          link to the documentation.
     * @param dir
     *          directory with the documentation.
     */
    public DocCopyProgressDialog(java.awt.Frame parent, boolean modal, AbstractPanel parentPanel, String link, String dir) {
        super(parent, modal);
        // This must run before the text field is filled in below, because initComponents creates
        // it.
        initComponents();
        
        this.parent = parentPanel;
		this.documentationLink = link;
		this.documentationDir = dir;
		
		documentationLocationTextField.setText(dir);
    }

    /** 
     * This method is called from within the constructor to 
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The grid has four rows: the message panel, the progress bar, the checkbox, and the two
        // buttons (Open at left, Close at right).
        java.awt.GridBagConstraints gridBagConstraints;

        messagePanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        docCopyLabel = new javax.swing.JLabel();
        documentationLocationTextField = new javax.swing.JTextField();
        docCopyProgressBar = new javax.swing.JProgressBar();
        showDialogCheckBox = new javax.swing.JCheckBox();
        openInBrowserButton = new javax.swing.JButton();
        closeDialogButton = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setTitle(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_WelcomePanel.DocCopyProgressDialog"));
        setBackground(java.awt.Color.white);
        // Closing the window does not update AbstractPanel.showDocDialog; only the Close button
        // does.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        messagePanel.setLayout(new java.awt.GridBagLayout());

        iconLabel.setIcon(javax.swing.UIManager.getIcon("OptionPane.informationIcon"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The icon spans the two rows holding the status label and the location field.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        messagePanel.add(iconLabel, gridBagConstraints);

        docCopyLabel.setBackground(getBackground());
        docCopyLabel.setForeground(new java.awt.Color(102, 102, 163));
        docCopyLabel.setText(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_WelcomePanel.DocCopyProgressDialog.Exctracting"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 16, 0, 0);
        messagePanel.add(docCopyLabel, gridBagConstraints);

        documentationLocationTextField.setBackground(getBackground());
        documentationLocationTextField.setEditable(false);
        documentationLocationTextField.setBorder(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 24, 0, 8);
        messagePanel.add(documentationLocationTextField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 16);
        getContentPane().add(messagePanel, gridBagConstraints);

        docCopyProgressBar.setBackground(getBackground());
        docCopyProgressBar.setForeground(new java.awt.Color(102, 102, 163));
        docCopyProgressBar.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 16, 0, 16);
        getContentPane().add(docCopyProgressBar, gridBagConstraints);

        showDialogCheckBox.setBackground(getBackground());
        showDialogCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        showDialogCheckBox.setText(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_WeLcomePanel.DocCopyProgressDialog.ShowDialogCheckBox"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 16);
        getContentPane().add(showDialogCheckBox, gridBagConstraints);

        openInBrowserButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        openInBrowserButton.setText(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_WeLcomePanel.DocCopyProgressDialog.OpenDocumentationButton"));
        openInBrowserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openInBrowserButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 16, 16);
        getContentPane().add(openInBrowserButton, gridBagConstraints);

        closeDialogButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        closeDialogButton.setText(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_WeLcomePanel.DocCopyProgressDialog.CloseButton"));
        closeDialogButton.setMaximumSize(new java.awt.Dimension(105, 27));
        closeDialogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialogButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 16, 16);
        getContentPane().add(closeDialogButton, gridBagConstraints);

        pack();
    }//GEN-END:initComponents

    
    /**
     * Performed when close button is pressed.
     * @param evt 
     *      action event.
     */
    private void closeDialogButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeDialogButtonActionPerformed
        // A checked box means "don't show again", so the shared static flag is set to its inverse.
        AbstractPanel.showDocDialog = !showDialogCheckBox.isSelected();
		
		this.setVisible(false);
		this.dispose();
    }//GEN-LAST:event_closeDialogButtonActionPerformed

    /**
     * Performed when open in browser button is pressed.
     * @param evt 
     *      action event.
     */
    private void openInBrowserButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openInBrowserButtonActionPerformed
        openDocumentation();
    }//GEN-LAST:event_openInBrowserButtonActionPerformed

    
    /** Closes the dialog */
    final void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        setVisible(false);
        dispose();
    }//GEN-LAST:event_closeDialog
    
  
    /**
     * Show dialog.
     */
    public void show() {
		super.show();
		
		// Extraction runs at most once per JVM, tracked by the static flag. Later shows only
		// switch the label to the location text and hide the progress bar.
		if (AbstractPanel.docExtracted == false) {
			extractDocumentation();
			// The flag is set only after extraction returns. If extraction throws, the next show
			// tries again.
			AbstractPanel.docExtracted = true;       
		} else {
			setLabelText(false);
			docCopyProgressBar.setVisible(false);
			// Re-layout is needed because hiding the progress bar changes the dialog's content.
			validate();
			repaint();
		}		
    }
    
	
	/**
	 * Set text of the label to the value indicating that documentation exctraction 
	 * is in the progress or has finished.
	 * 
	 * @param extracting
	 * 		if <code>true</code>, set text of the label indicating the exctraction is
	 * 		in the progress.
	 * 		<br>
	 * 		if <code>false</code>, set text of the label indicating the exctraction
	 * 		has finished.
	 */
	private void setLabelText(boolean extracting) {
			
		if (extracting)
			docCopyLabel.setText(
				ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
					"LBL_WelcomePanel.DocCopyProgressDialog.Exctracting"));
		else
			docCopyLabel.setText(
				ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
				"LBL_WelcomePanel.DocCopyProgressDialog.Location"));		
	}
	
	
	/**
	 * Set the progress bar to the given value.
	 */
	public void setProgress(int value) {
		
		Ifwk settings = (Ifwk) parent.getParentWizard().getSettingsObject();
		// With the default JProgressBar range of 0 to 100, the value is shown directly as a
		// percentage.
		docCopyProgressBar.setValue(value);
		invalidate();
	}
    
	
	/**
	 * Exctracts WAR file with the documentation to the exctraction directory
	 */
	public void extractDocumentation() {
		
        Ifwk ifwk = (Ifwk) parent.getParentWizard().getSettingsObject();

		// This dialog is passed so that the framework can report extraction progress through
		// setProgress.
		ifwk.extractDocumentationToTmp (this, documentationDir);	
	}
    
	
	/**
	 * Invoke browser with the documentation page.
	 */
	private void openDocumentation() {
        String osName = System.getProperty("os.name");
        boolean isWin = false;
        
        // Windows is recognised by "Windows" or "dos" in os.name, and the match is case-sensitive.
        if (osName.indexOf("Windows") != -1 ) {
            isWin = true;
        } 
        
        if (osName.indexOf("dos") != -1) {
            isWin = true;
        }
        
		if (isWin) {
			try {
                
				// rundll32 passes the link to the file protocol handler registered in Windows. Any
				// failure shows the same error message as the Unix branch.
				String command = new String ("rundll32 url.dll,FileProtocolHandler " + documentationLink);
				
                System.out.println(command);
                Runtime.getRuntime ().exec (command);
			} catch (Exception ex) {
				parent.showErrorMessage("Cannot launch web browser...", "Error");
			}
		} else {
			
			// Mozilla
			if (launchUnixBrowser("mozilla", documentationLink) == true) {
				return;
			}
			// Konqueror
			if (launchUnixBrowser("konqueror", documentationLink) == true) {
				return;
			}
			// Netscape
			if (launchUnixBrowser("netscape", documentationLink) == true) {
				return;
			}
			
			//Error
			parent.showErrorMessage("Cannot launch web browser...", "Error");
		}
	}
	
	
	/**
	 * Tries to launch the given browser with the given link.
	 * 
	 * @param browser
	 * 		name of the browser to use.
	 * @param link
	 * 		link to be opened.
	 * @return
	 * 		if the command was sucessfull, return value is <code>true</code>.
	 * 		<br>
	 * 		Otherwise the return value is <code>false</code>.
	 */
	private boolean launchUnixBrowser(String browser, String link) {
		
		boolean result = false;
		
		try {
			String command = new String ("which " + browser);                   
			Process child = Runtime.getRuntime ().exec(command);
			StringBuffer b = new StringBuffer("");
			int c;
			InputStream in = child.getInputStream();
			
			try {
				// The output of "which" is read byte by byte until end of stream, and each byte is
				// treated as one character.
				while ( (c = in.read()) != -1 ) {
					b.append((char) c); 
				}
			} finally {
				in.close();
				child.getErrorStream().close();
				child.getOutputStream().close();
			}
			child.waitFor();
			
			String odpoved = new String(b);
			
			// "which" reports a missing program either with a "which: no" message or with empty
			// output. Anything else is taken to be the browser path.
			if ((odpoved.indexOf("which: no") == -1) && (odpoved.equals("") == false)) {
				
				// The output of "which" is trimmed of its trailing newline, and the link is passed as
				// one argument, so spaces in it are kept.
				Runtime.getRuntime ().exec(new String[] {odpoved.trim(), link});
				result = true;
			}
		} catch (Exception ex) {}
		
		// True means a launch command was issued, not that the browser actually started.
		return result;
	}   
}
