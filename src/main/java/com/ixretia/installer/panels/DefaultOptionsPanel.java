/*
 * Builds a wizard page where the user picks default SOAP protocols, a binding and encoding style,
 * an attachment type and schema validation, and stores them as properties on the wizard's Ifwk
 * settings object. initComponents lays out the widgets and attaches three ActionListener handlers.
 * When InstallationTypePanel.isWS_I is set, each handler asks through wsiConfirmation before
 * keeping a choice outside the WS-I set, and on refusal restores the selection recorded in a
 * field. preinit must set the documentation directory before the link, because the link is built
 * from it, and the help link opens that documentation. next refuses to move on with no protocol
 * checked, and postinit turns the widget states into property strings.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.MatteBorder;

public class DefaultOptionsPanel extends AbstractPanel
{
    /**
     * Wizard passed to the constructor; it supplies the background colour, the Ifwk settings
     * object and the iterator that next rewinds.
     */
    private Wizard parent;
    private static final Color LINK_COLOR = Color.blue;
    private static final Color HOVER_LINK_COLOR = Color.red;
    /**
     * File name appended to documentationLink when the help link is clicked.
     */
    private static final String INSTALLER_DOC_FILE = "installation_wizard.html";
    /**
     * Built by setDocumentationLink as documentationDir, then the Ifwk documentation path, then
     * "ssj", joined by File.separator. It is null when Ifwk throws.
     */
    private String documentationLink;
    /**
     * Temporary directory plus "instdoc", set by setDocumentationDir. It must be set before
     * setDocumentationLink runs, or the link starts with the text null.
     */
    private String documentationDir;
    /**
     * Field initializers run before the constructor body, so these handlers already exist when
     * initComponents registers them.
     */
    private EncodingRadioButtonHandler handler = new EncodingRadioButtonHandler();
    private AttachmentRadioButtonHandler attHandler = new AttachmentRadioButtonHandler();
    private XMLProtocolCheckBoxHandler xmlHandler = new XMLProtocolCheckBoxHandler();
    /**
     * Loaded once for wsiConfirmation; initComponents loads the same bundle again for each label.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle");

    /**
     * The order of these codes matters: the WS-I test in XMLProtocolCheckBoxHandler treats values
     * strictly between SOAP_11 and NO_XML as the combinations that include SOAP 1.2.
     */
    private static final int SOAP_11 = 0;
    private static final int SOAP_11_SOAP_12 = 1;
    private static final int SOAP_12 = 2;
    private static final int NO_XML = 3;
    /**
     * Last accepted protocol combination. It is restored when the user declines a WS-I warning, so
     * it must always match the checkbox states last kept.
     */
    private int selectionType = SOAP_11;
    
    /**
     * Binding radio button that was last accepted, reselected when a WS-I warning is declined.
     */
    private JRadioButton previousSelected;
    /**
     * Attachment radio button that was last accepted, used in the same way for MIME and DIME.
     */
    private JRadioButton previousSelectedAttachments;

    /**
     * parent has to be assigned before initComponents, which reads colours through
     * getParentWizard.
     */
    public DefaultOptionsPanel(Wizard parentWizard)
    {
        parent = parentWizard;
        initComponents();
    }

    /**
     * A wrapped text header sits in the NORTH slot, and a borderless scroll pane holding a GridBag
     * panel fills the centre. Section labels are in column 0 and controls in column 1, with rows 0
     * to 9 running from protocol through binding and attachments to validation.
     */
    private void initComponents()
    {
    	xmlProtocolGroup = new javax.swing.ButtonGroup();
        bindingStyleGroup = new javax.swing.ButtonGroup();
        attachmentsTypeGroup = new javax.swing.ButtonGroup();

        defaultOptionsLabel = new javax.swing.JTextArea();
        contentScrollPane = new javax.swing.JScrollPane();
        contentPanel = new javax.swing.JPanel();
        xmlProtocolLabel = new javax.swing.JLabel();
        soapBindingStyleLabel = new javax.swing.JLabel();
        attachmentsStyleLabel = new javax.swing.JLabel();
        wrappedLiteralRadioButton = new javax.swing.JRadioButton();
        documentLiteralRadioButton = new javax.swing.JRadioButton();
        documentLiteralDescriptionArea = new javax.swing.JTextArea();
        rpcLiteralRadioButton = new javax.swing.JRadioButton();
        mimeRadioButton = new javax.swing.JRadioButton();
        dimeRadioButton = new javax.swing.JRadioButton();
        xmlSchemaValidationLabel = new javax.swing.JLabel();
        validationServerCheckBox = new javax.swing.JCheckBox();
        validationClientCheckBox = new javax.swing.JCheckBox();
        rpcEncodedRadioButton = new javax.swing.JRadioButton();
        literalHelpLinkTextArea = new javax.swing.JTextArea();

        // Reset so the recorded combination matches soap11checkBox, which is checked below and is
        // the default.
        selectionType = SOAP_11;
        soap11checkBox = new javax.swing.JCheckBox();
        soap12checkBox = new javax.swing.JCheckBox();

        // setSelected fires no ActionEvent, so the programmatic defaults set below do not run the
        // WS-I handlers; only user clicks do.
        soap11checkBox.addActionListener(xmlHandler);
        soap12checkBox.addActionListener(xmlHandler);
        
        // The initial selection and previousSelected must agree, so declining the first WS-I
        // warning falls back to wrapped literal.
        wrappedLiteralRadioButton.setSelected(true);
        previousSelected = wrappedLiteralRadioButton;
        wrappedLiteralRadioButton.addActionListener(handler);
        documentLiteralRadioButton.addActionListener(handler);
        rpcLiteralRadioButton.addActionListener(handler);
        rpcEncodedRadioButton.addActionListener(handler);
        
        // MIME is the starting attachment type, and previousSelectedAttachments is seeded with it
        // for the same fallback reason.
        mimeRadioButton.setSelected(true);
        previousSelectedAttachments = mimeRadioButton;
        mimeRadioButton.addActionListener(attHandler);
        dimeRadioButton.addActionListener(attHandler);

        setLayout(new java.awt.BorderLayout());

        // Every child below copies this wizard colour so the page reads as one surface.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        defaultOptionsLabel.setBackground(getBackground());
        defaultOptionsLabel.setEditable(false);
        defaultOptionsLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        defaultOptionsLabel.setForeground(new java.awt.Color(0, 0, 0));
        defaultOptionsLabel.setLineWrap(true);
        // A JTextArea stands in for a label so long text can wrap. Setting the selection colours
        // to the foreground and background hides any text the user selects.
        defaultOptionsLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel"));
        defaultOptionsLabel.setWrapStyleWord(true);
        defaultOptionsLabel.setSelectedTextColor(defaultOptionsLabel.getForeground());
        defaultOptionsLabel.setSelectionColor(defaultOptionsLabel.getBackground());
        add(defaultOptionsLabel, java.awt.BorderLayout.NORTH);

        contentScrollPane.setBorder(null);
        contentPanel.setLayout(new java.awt.GridBagLayout());

        contentPanel.setBackground(getBackground());
        xmlProtocolLabel.setBackground(getBackground());
        xmlProtocolLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        xmlProtocolLabel.setForeground(new java.awt.Color(0, 0, 0));
        xmlProtocolLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel.XMLProtocolLabel"));
        // With default gridx and gridy this label lands at column 0, row 0; the insets give 11
        // pixels of space above it.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(xmlProtocolLabel, gridBagConstraints);

        soap11checkBox.setBackground(contentPanel.getBackground());
        soap11checkBox.setFont( new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        soap11checkBox.setSelected(true);
        soap11checkBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.XMLProtocol.SOAP11Button"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The checkbox takes the rest of row 0 from column 1 and fills it horizontally; the SOAP
        // 1.2 box goes under it in row 1.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(soap11checkBox, gridBagConstraints);
        
        soap12checkBox.setBackground(contentPanel.getBackground());
        soap12checkBox.setFont( new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        soap12checkBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.XMLProtocol.SOAP12Button"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(soap12checkBox, gridBagConstraints);
    	
    	soapBindingStyleLabel.setBackground(getBackground());
        soapBindingStyleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        soapBindingStyleLabel.setForeground(new java.awt.Color(0, 0, 0));
        soapBindingStyleLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel.BindingEncodingStyleLabel"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(soapBindingStyleLabel, gridBagConstraints);

        wrappedLiteralRadioButton.setBackground(contentPanel.getBackground());
        wrappedLiteralRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        wrappedLiteralRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.BindingEncodingStyle.WrappedLiteralButton"));
        // The four binding buttons share bindingStyleGroup, so selecting one clears the others.
        bindingStyleGroup.add(wrappedLiteralRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(wrappedLiteralRadioButton, gridBagConstraints);

        // The help link shares cell (1,2) with the wrapped-literal button. A left inset of 135
        // pushes it to the right of the button text, and a one-pixel bottom MatteBorder underlines
        // it like a hyperlink.
        literalHelpLinkTextArea.setBackground(getBackground());
        literalHelpLinkTextArea.setEditable(false);
        literalHelpLinkTextArea.setForeground(LINK_COLOR);
        literalHelpLinkTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_InstallationTypePanel.HelpLink"));
        literalHelpLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.blue));
        literalHelpLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        literalHelpLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The mouse events are forwarded to named methods: hover recolours the link and a click
        // opens the installer documentation.
        literalHelpLinkTextArea.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt)
                    {
                        literalHelpLinkTextAreaMouseClicked(evt);
                    }
                    public void mouseExited(MouseEvent evt)
                    {
                        literalHelpLinkTextAreaMouseExited(evt);
                    }                    
                    public void mouseEntered(MouseEvent evt)
                    {
                        literalHelpLinkTextAreaMouseEntered(evt);
                    }                    
                });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 135, 0, 0);
        contentPanel.add(literalHelpLinkTextArea, gridBagConstraints);

        documentLiteralRadioButton.setBackground(contentPanel.getBackground());
        documentLiteralRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        documentLiteralRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.BindingEncodingStyle.DocumentLiteralButton"));
        bindingStyleGroup.add(documentLiteralRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(documentLiteralRadioButton, gridBagConstraints);

        // The description shares cell (1,3) with the document-literal button and is offset 140
        // pixels so it follows the button text. It uses the same hidden-selection trick as the
        // header.
        documentLiteralDescriptionArea.setBackground(contentPanel.getBackground());
        documentLiteralDescriptionArea.setEditable(false);
        documentLiteralDescriptionArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        documentLiteralDescriptionArea.setForeground(new java.awt.Color(0, 0, 0));
        documentLiteralDescriptionArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel.DocumentLiteralDescription"));
        documentLiteralDescriptionArea.setSelectedTextColor(documentLiteralDescriptionArea.getForeground());
        documentLiteralDescriptionArea.setSelectionColor(documentLiteralDescriptionArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 140, 0, 0);
        contentPanel.add(documentLiteralDescriptionArea, gridBagConstraints);

        rpcLiteralRadioButton.setBackground(contentPanel.getBackground());
        rpcLiteralRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        rpcLiteralRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.BindingEncodingStyle.RpcLiteralButton"));
        bindingStyleGroup.add(rpcLiteralRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(rpcLiteralRadioButton, gridBagConstraints);
        
        rpcEncodedRadioButton.setBackground(contentPanel.getBackground());
        rpcEncodedRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        rpcEncodedRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.BindingEncodingStyle.RpcEncodedButton"));
        bindingStyleGroup.add(rpcEncodedRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(rpcEncodedRadioButton, gridBagConstraints);

        attachmentsStyleLabel.setBackground(getBackground());
        attachmentsStyleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        attachmentsStyleLabel.setForeground(new java.awt.Color(0, 0, 0));
        attachmentsStyleLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel.AttachmentsStyleLabel"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(attachmentsStyleLabel, gridBagConstraints);

        mimeRadioButton.setBackground(contentPanel.getBackground());
        mimeRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        mimeRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.AttachmentsType.MIMEButton"));
        attachmentsTypeGroup.add(mimeRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
        contentPanel.add(mimeRadioButton, gridBagConstraints);

        dimeRadioButton.setBackground(contentPanel.getBackground());
        dimeRadioButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        dimeRadioButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefaultOptionsPanel.AttachmentsType.DIMEButton"));
        // MIME stays the single selection in attachmentsTypeGroup.
        dimeRadioButton.setSelected(false);
        attachmentsTypeGroup.add(dimeRadioButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        contentPanel.add(dimeRadioButton, gridBagConstraints);
        
        xmlSchemaValidationLabel.setBackground(getBackground());
        xmlSchemaValidationLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        xmlSchemaValidationLabel.setForeground(new java.awt.Color(0, 0, 0));
        xmlSchemaValidationLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_DefaultOptionsPanel.XMLSchemaValidationLabel"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        contentPanel.add(xmlSchemaValidationLabel, gridBagConstraints);
        
        validationServerCheckBox.setBackground(contentPanel.getBackground());
        validationServerCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        validationServerCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefalutOptionsPanel.XMLSchemaValidation.serverCheckbox"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
        contentPanel.add(validationServerCheckBox, gridBagConstraints);
        
        validationClientCheckBox.setBackground(contentPanel.getBackground());
        validationClientCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        validationClientCheckBox.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_DefalutOptionsPanel.XMLSchemaValidation.clientCheckbox"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        contentPanel.add(validationClientCheckBox, gridBagConstraints);
        
        
        // The GridBag panel becomes the scroll pane's view, so the options can scroll when the
        // wizard window is small.
        contentScrollPane.setViewportView(contentPanel);

        add(contentScrollPane, java.awt.BorderLayout.CENTER);

    }
    
    /**
     * Hover leaving the link restores the normal link colour.
     */
    final void literalHelpLinkTextAreaMouseExited(MouseEvent evt)
    {

        linkExited(literalHelpLinkTextArea);
    }

    final void literalHelpLinkTextAreaMouseEntered(MouseEvent evt)
    {

        linkEntered(literalHelpLinkTextArea);
    }

    /**
     * A click opens the fixed installer document relative to documentationLink.
     */
    final void literalHelpLinkTextAreaMouseClicked(MouseEvent evt)
    {
        openDocumentation(INSTALLER_DOC_FILE);
    }

    /**
     * Turns the text and underline red, but only while the area is enabled, so a disabled link
     * does not react to hover.
     */
    private void linkEntered(JTextArea area)
    {
        if(area.isEnabled())
        {
            area.setForeground(HOVER_LINK_COLOR);
            area.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
        }
    }  

    /**
     * Puts back the blue text and underline, with the same enabled check as linkEntered.
     */
    private void linkExited(JTextArea area)
    {
        if(area.isEnabled())
        {
            area.setForeground(LINK_COLOR);
            area.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
        }
    }

    /**
     * Runs setDocumentationDir first because setDocumentationLink prefixes the directory it
     * computes.
     */
    public void preinit()
    {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        setDocumentationDir();
        setDocumentationLink();
    }
    
    /**
     * Accepts any state with at least one protocol checked.
     */
    public void next()
    {
    	if(!(soap11checkBox.isSelected() || soap12checkBox.isSelected())) {
    		showErrorMessage("You must select at least one XML protocol", "Error");
            // Shows an error and moves the wizard iterator's current index back by one; for
            // example, index 4 becomes 3.
            getParentWizard().getWizardIterator().setCurrentItemIndex(getParentWizard().getWizardIterator().getCurrentItemIndex() - 1);
            return;
    	}
    	
    }
        
    /**
     * The dialog text is the bundle's first message, a newline, the option label in quotes, two
     * spaces, the second message, and an English question naming the option. It returns the
     * JOptionPane code, so closing the dialog gives CLOSED_OPTION, which callers count as yes
     * because they only test for NO_OPTION.
     */
    private int wsiConfirmation(String message)
    {
    	return JOptionPane.showConfirmDialog(
        		null,
        		(new StringBuffer())
        			.append( bundle.getString("QUE_DefaultOptionsPanel.WSICompliance.message1") )
        			.append("\n")
        			.append("'").append(message).append("'")
        			.append("  ")			
        			.append( bundle.getString("QUE_DefaultOptionsPanel.WSICompliance.message2") )
        			.append("\n")
        			.append("Do you really want to keep the ").append(message).append(" support,\n")    		
        			.append("while preserving WS-I compliance validation?")
        			.toString(),
        			"Warning",
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.WARNING_MESSAGE
        		);
    }

    /**
     * Reads both checkboxes after each click, encodes them as one of the four codes, and either
     * keeps that state or rolls back to selectionType.
     */
    private class XMLProtocolCheckBoxHandler implements ActionListener
    {
		public void actionPerformed(ActionEvent e)
		{
			JCheckBox checkbox = (JCheckBox) e.getSource();
			boolean soap11 = false;
			boolean soap12 = false;
			soap11 = soap11checkBox.isSelected();
			soap12 = soap12checkBox.isSelected();
			// message stays empty for SOAP_11 and NO_XML; those codes never reach the dialog
			// because the WS-I range test leaves them out.
			String message = new String();
			int selection = SOAP_11;
			
			if(soap11 && !soap12) {
				selection = SOAP_11;
			} else if (soap11 && soap12) {
				selection = SOAP_11_SOAP_12;
				message = soap12checkBox.getText();
			} else if (!soap11 && soap12) {
				selection = SOAP_12;
				message = soap12checkBox.getText();
			} else if ( !soap11 && !soap11) {
				selection = NO_XML;
			}
			
			// Under WS-I, only combinations that include SOAP 1.2 need confirmation. For example,
			// with SOAP 1.1 checked, ticking SOAP 1.2 gives SOAP_11_SOAP_12 and asks about the 1.2
			// label. Answering No calls decide(SOAP_11), which unticks 1.2 again.
			if(InstallationTypePanel.isWS_I)
	            {
	                //Compliant
	            	if(selection>SOAP_11 && selection<NO_XML) {
	            		int ret = wsiConfirmation(message);
	                    if(ret == JOptionPane.NO_OPTION)
	                    {
	                    	decide(selectionType);
	                    }
	                    else
	                    {
	                    	selectionType = selection;
	                    	decide(selectionType);
	                    }
	            	}
	                else {
	                	selectionType = selection;
	                	decide(selectionType);
	                }
	        }
	        else
	        {
	            //Not Compliant
	        	selectionType = selection;
            	decide(selectionType);
	        }			
		}
		
	    /**
	     * Writes a protocol code back onto the checkboxes; an unknown code falls back to SOAP 1.1
	     * only.
	     */
	    void decide(int type)
	    {
	    	switch(type) {
	    		case SOAP_11: select(true, false);break;
	    		case SOAP_11_SOAP_12: select(true, true);break;
	    		case SOAP_12:select(false, true);break;
	    		case NO_XML:select(false, false);break;
	    		default: select(true, false);	
	    	}
	    } 
	    
	    /**
	     * setSelected here fires no ActionEvent, so restoring a state does not run actionPerformed
	     * again.
	     */
	    void select(boolean soap11, boolean soap12) {
	    	soap11checkBox.setSelected(soap11);
            soap12checkBox.setSelected(soap12);
	    }

    
    }
    
    /**
     * Under WS-I, wrapped literal and rpc literal are accepted at once, while document literal and
     * rpc encoded need confirmation. For example, with wrapped selected, clicking rpc encoded and
     * answering No reselects wrapped and leaves previousSelected unchanged.
     */
    private class EncodingRadioButtonHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JRadioButton button = (JRadioButton) e.getSource();
            if(InstallationTypePanel.isWS_I)
            {
                //If not WRAPPED LITERAL or RPC LITERAL selected
                if(!(button.equals(wrappedLiteralRadioButton) || button.equals(rpcLiteralRadioButton)))
                {
                    int ret = wsiConfirmation(button.getText());
                    if(JOptionPane.NO_OPTION == ret)
                    {
                        //Reselect previous
                        button.setSelected(false);
                        // Since both buttons are in bindingStyleGroup, selecting the earlier
                        // button is what actually clears the rejected one.
                        previousSelected.setSelected(true);
                    }
                    else
                    {
                        previousSelected = button;
                    }
                }
                else
                    previousSelected = button;
            }
            else
                previousSelected = button;
        }
    }
    
    /**
     * Under WS-I, only MIME is accepted without asking; choosing DIME shows the warning, and No
     * restores the earlier attachment button.
     */
    private class AttachmentRadioButtonHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JRadioButton button = (JRadioButton) e.getSource();
            if(InstallationTypePanel.isWS_I)
            {
                //If not MIME selected
                if(!button.equals(mimeRadioButton))
                {
                    int ret = wsiConfirmation(button.getText());
                    if(JOptionPane.NO_OPTION == ret)
                    {
                        //Reselect previous
                        button.setSelected(false);
                        previousSelectedAttachments.setSelected(true);
                    }
                    else
                    {
                        previousSelectedAttachments = button;
                    }
                }
                else
                    previousSelectedAttachments = button;
            }
            else
                previousSelectedAttachments = button;
        }
    }
    
    /**
     * Maps the current widget states to strings and writes them to the Ifwk settings object.
     */
    public void postinit()
    {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        String defaultXMLProtocol;
        // Both boxes give "soap11 soap12" and SOAP 1.1 alone gives "soap11". The final branch
        // covers SOAP 1.2 alone and also the state with neither box checked.
        if (soap11checkBox.isSelected() && soap12checkBox.isSelected()) {
        	defaultXMLProtocol = "soap11 soap12";
        } else if (soap11checkBox.isSelected()) {
        	defaultXMLProtocol = "soap11";
        	
        } else {
        	defaultXMLProtocol = "soap12";
        }
        
        String defaultBindingStyle, defaultEncodingStyle;

        // Each binding button maps to a style and an encoding: document to document/literal,
        // wrapped to wrapped/literal, rpc literal to rpc/literal, and otherwise rpc/encoded.
        if(documentLiteralRadioButton.isSelected()) {
            defaultBindingStyle = "document";
            defaultEncodingStyle = "literal";
        } else if (wrappedLiteralRadioButton.isSelected()) {
        	defaultBindingStyle = "wrapped";
            defaultEncodingStyle = "literal";
        } else if (rpcLiteralRadioButton.isSelected()) {
            defaultBindingStyle = "rpc";
            defaultEncodingStyle = "literal";
        } else {
            defaultBindingStyle = "rpc";
            defaultEncodingStyle = "encoded";
        }

        String defaultAttachmentType;

        if(mimeRadioButton.isSelected())
            defaultAttachmentType = "mime";
        else
            defaultAttachmentType = "dime";
            
        String defaultValidationConfiguration;
        // Both boxes give "server_client", server alone gives "server", client alone gives
        // "client", and none gives an empty string, which selects the disabling branch below.
        if (!(validationClientCheckBox.isSelected() | validationServerCheckBox.isSelected()))
            defaultValidationConfiguration = "";
        else {
            if((validationClientCheckBox.isSelected()) && (validationServerCheckBox.isSelected()))
		defaultValidationConfiguration = "server_client";
            else
                {
		    if(validationServerCheckBox.isSelected())
		        defaultValidationConfiguration = "server";
		    else
			if (validationClientCheckBox.isSelected())
			    defaultValidationConfiguration = "client";
			else
			    defaultValidationConfiguration = "";
                }
        }
                
        try {
            ifwk.setProperty("defaultXMLProtocol", defaultXMLProtocol);
            ifwk.setProperty("defaultBindingStyle", defaultBindingStyle);
	    ifwk.setProperty("defaultEncodingStyle", defaultEncodingStyle);
	    
            ifwk.setProperty("defaultAttachmentType", defaultAttachmentType);
            
            // With any validation chosen, both validator flags are set to "true" whichever box was
            // ticked. The specific choice travels only in validation.configuration, and any
            // earlier disable flag is cleared.
            if (!defaultValidationConfiguration.equals("")){
		ifwk.setProperty("change.validation.conf", "true");
		ifwk.setProperty("validation.configuration", defaultValidationConfiguration);	
		ifwk.setProperty("validator.client", new Boolean(true).toString() );
		ifwk.setProperty("validator.server", new Boolean(true).toString() );
		ifwk.clearProperty("validator.disable");
	    }
	    else {
		// With no validation chosen, validation is marked disabled, both validator flags become
		// "false", and the configuration keys are removed.
		ifwk.setProperty("validator.disable",new Boolean(true).toString());
		ifwk.setProperty("validator.client", new Boolean(false).toString() );
		ifwk.setProperty("validator.server", new Boolean(false).toString() );
		ifwk.clearProperty("validation.configuration");
		ifwk.clearProperty("change.validation.conf");
		
	    }
        } catch(IfwkException e) {
            // A failure stops at the property that threw; later properties in the block are not
            // written.
            e.printStackTrace();
        }
    }

    public Wizard getParentWizard()
    {
        return parent;
    }

    public void setResourceBundle(String path)
    {
        
    } 

    /**
     * The target is documentationLink, File.separator and docfile. If documentationLink is null,
     * StringBuffer appends the text null in its place.
     */
    private void openDocumentation(String docfile)
    {
        String fileToOpen;
        fileToOpen = (new StringBuffer()).append(getDocumentationLink()).append(File.separator).append(docfile).toString();
        // When the shared flag is set, a DocCopyProgressDialog receives the target and the
        // documentation directory, and this method returns without launching a browser itself.
        if(AbstractPanel.showDocDialog)
        {
            DocCopyProgressDialog dialog = new DocCopyProgressDialog(null, false, this, fileToOpen, documentationDir);
            dialog.show();
            return;
        }
        // Windows is detected by a case-sensitive search for "Windows" or "dos" in os.name;
        // setDocumentationDir repeats the same test.
        boolean isWin = false;
        String osName = System.getProperty("os.name");
        if(osName.indexOf("Windows") != -1)
            isWin = true;
        if(osName.indexOf("dos") != -1)
            isWin = true;
        if(isWin)
        {
            try
            {
                // rundll32 with url.dll,FileProtocolHandler opens the file in its associated
                // program. Runtime.exec(String) splits the command on whitespace, so a path with
                // spaces reaches rundll32 as several tokens.
                String command = new String((new StringBuffer()).append("rundll32 url.dll,FileProtocolHandler ").append(fileToOpen).toString());
                System.out.println(command);
                Runtime.getRuntime().exec(command);
                return;
            }
            catch(Exception e) {
                showErrorMessage("Cannot launch web browser...", "Error");
            }
        } else
        if(launchUnixBrowser("mozilla", fileToOpen) || launchUnixBrowser("konqueror", fileToOpen) || launchUnixBrowser("netscape", fileToOpen))
        {
            return;
        } else
        {
            showErrorMessage("Cannot launch web browser...", "Error");
            return;     
        }                
    }

    public String getDocumentationLink()
    {
        return documentationLink;
    }

    /**
     * For example, with documentationDir /tmp/instdoc and a documentation path of docs, the link
     * becomes /tmp/instdoc/docs/ssj.
     */
    public void setDocumentationLink()
    {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        try
        {
            documentationLink = new String((new StringBuffer()).append(documentationDir).append(File.separator).append(ifwk.getDocumentationPath()).append(File.separator).append("ssj").toString());
        }
        catch(IfwkException e)
        {
            documentationLink = null;
        }
    }

    /**
     * On Windows no separator is added, so a tmpdir of C:\Temp\ gives C:\Temp\instdoc. Elsewhere a
     * separator is inserted, so /tmp gives /tmp/instdoc.
     */
    public void setDocumentationDir()
    {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String osName = System.getProperty("os.name");
        boolean isWin = false;
        if(osName.indexOf("Windows") != -1)
            isWin = true;
        if(osName.indexOf("dos") != -1)
            isWin = true;
        if(isWin)
            documentationDir = new String((new StringBuffer()).append(tmpDir).append("instdoc").toString());
        else
            documentationDir = new String((new StringBuffer()).append(tmpDir).append(File.separator).append("instdoc").toString());
    }   

    /**
     * Runs `which` for the browser and reads its whole standard output. Empty output, or output
     * containing "which: no", counts as not found. Otherwise the trimmed output is started with
     * the link as one argument. A true result means the launch was issued, not that the browser
     * started. Any exception returns false.
     */
    private boolean launchUnixBrowser(String browser, String link)
    {
        boolean result = false;
        Process child = null;
        InputStream in = null;
        try
        {
            String command = new String((new StringBuffer()).append("which ").append(browser).toString());
            child = Runtime.getRuntime().exec(command);
            // `which` reads no input, so its stdin is closed at once.
            child.getOutputStream().close();
            StringBuffer b = new StringBuffer("");
            in = child.getInputStream();
            int c;
            // Reads stdout one byte at a time until end of stream, casting each byte to a char.
            while((c = in.read()) != -1) 
                b.append((char)c);
            in.close();
            // Waiting only after stdout is fully drained keeps the child from blocking on a full
            // output pipe.
            child.waitFor();
            String odpoved = new String(b);
            if(odpoved.indexOf("which: no") == -1 && !odpoved.equals(""))
            {
                // The array form passes the link as one argument, so spaces in it do not split it;
                // trim removes the newline that `which` prints.
                Runtime.getRuntime().exec(new String[] {odpoved.trim(), link});
                result = true;
            }
        }
        catch(Exception e) { }
        finally
        {
            // Both streams are closed again in finally, so an exception part way through still
            // releases them; close failures are ignored.
            try
            {
                if(in != null)
                    in.close();
            }
            catch(Exception e) { }
            try
            {
                if(child != null)
                    child.getErrorStream().close();
            }
            catch(Exception e) { }
        }
        return result;
    }
    
    /**
     * This group is created in initComponents but no button is added to it; the protocol choices
     * are independent checkboxes checked by the handler.
     */
    private javax.swing.ButtonGroup xmlProtocolGroup;    
    private javax.swing.ButtonGroup bindingStyleGroup;
    private javax.swing.ButtonGroup attachmentsTypeGroup;
    private javax.swing.JTextArea defaultOptionsLabel;
    private javax.swing.JScrollPane contentScrollPane;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JLabel xmlProtocolLabel;
    private javax.swing.JLabel soapBindingStyleLabel;
    private javax.swing.JLabel attachmentsStyleLabel;
    private javax.swing.JRadioButton wrappedLiteralRadioButton;
    private javax.swing.JRadioButton documentLiteralRadioButton;
    private javax.swing.JTextArea documentLiteralDescriptionArea;
    private javax.swing.JRadioButton rpcLiteralRadioButton;
    private javax.swing.JRadioButton rpcEncodedRadioButton;
    private javax.swing.JRadioButton mimeRadioButton;
    private javax.swing.JRadioButton dimeRadioButton;
    private javax.swing.JLabel xmlSchemaValidationLabel;
    /**
     * These two checkboxes are read only in postinit and have no listener, so WS-I mode does not
     * restrict them.
     */
    private javax.swing.JCheckBox validationClientCheckBox, validationServerCheckBox;
    private javax.swing.JCheckBox soap11checkBox;
    private javax.swing.JCheckBox soap12checkBox;
    /**
     * A text area styled as an underlined blue link whose colours are swapped by linkEntered and
     * linkExited.
     */
    private javax.swing.JTextArea literalHelpLinkTextArea;
}
