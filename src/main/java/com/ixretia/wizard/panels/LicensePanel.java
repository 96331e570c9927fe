/*
 * Shows the license text in a read-only scrolled text area, with an accept and a do-not-accept
 * radio button in one group beneath it. Selecting a button sets the accepted flag and turns the
 * parent wizard's Next button on or off to match. The constructors store the wizard and bundle
 * path before building the components, because the build reads both. preinit loads the text from
 * the wizard's settings object and syncs the flag and Next with whichever button is selected, and
 * postinit re-enables Next when the panel is left.
 */
package com.ixretia.wizard.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class LicensePanel extends AbstractPanel {

    private Wizard parent;
    private String resourceBundle;
    /**
     * Mirrors the accept button's selection; false matches the do-not-accept button being
     * preselected at build time.
     */
    private boolean accepted=false;

    /**
     * Creates new form LicensePanel
     */
    public LicensePanel(Wizard parentWizard, String resource) {
	// The wizard and bundle path must be set before initComponents, which calls
	// getParentWizard().getColor and ResourceBundle.getBundle(resourceBundle); either one unset
	// would throw a NullPointerException there.
	this.parent = parentWizard;
	setResourceBundle(resource);
	initComponents();
    }

    public LicensePanel(Wizard parentWizard) {
	this.parent = parentWizard;
	// Default bundle used when no path is given; every label and caption key is looked up in it.
	setResourceBundle("com/ixretia/wizard/resources/CoreBundle");
	initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        acceptLicenseButtonGroup = new ButtonGroup();
        licenseLabel = new JLabel();
        acceptLicensePanel = new JPanel();
        acceptLicenseRadioButton = new JRadioButton();
        doNotAcceptLicenseRadioButton = new JRadioButton();
        licenseScrollPane = new JScrollPane();
        licenseTextArea = new JTextArea();
        setLayout(new BorderLayout());

        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        licenseLabel.setBackground(getBackground());
        // Style 1 is Font.BOLD, so the heading is bold while the radio captions further down use
        // style 0, plain.
        licenseLabel.setFont(new Font("Dialog", 1, 12));
        licenseLabel.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        licenseLabel.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_LicensePanel"));
        licenseLabel.setBorder(new EmptyBorder(new Insets(0, 0, 6, 0)));
        add(licenseLabel, BorderLayout.NORTH);

        acceptLicensePanel.setLayout(new BoxLayout(acceptLicensePanel, BoxLayout.Y_AXIS));

        acceptLicensePanel.setBackground(getBackground());
        acceptLicensePanel.setBorder(new EmptyBorder(new Insets(12, 0, 0, 0)));
        acceptLicenseRadioButton.setBackground(acceptLicensePanel.getBackground());
        acceptLicenseRadioButton.setFont(new Font("Dialog", 0, 12));
        acceptLicenseRadioButton.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
    	acceptLicenseRadioButton.setText( ResourceBundle.getBundle( resourceBundle).getString( "CPT_LicensePanel.AcceptLicense"));
        // Both buttons share this group, so selecting one deselects the other and exactly one
        // stays selected.
        acceptLicenseButtonGroup.add(acceptLicenseRadioButton);
        acceptLicenseRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                acceptLicenseRadioButtonActionPerformed(evt);
            }
        });

        acceptLicensePanel.add(acceptLicenseRadioButton);

        doNotAcceptLicenseRadioButton.setBackground(acceptLicensePanel.getBackground());
        doNotAcceptLicenseRadioButton.setFont(new Font("Dialog", 0, 12));
        doNotAcceptLicenseRadioButton.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        // Preselecting the reject button means a first visit starts with the license not accepted.
        doNotAcceptLicenseRadioButton.setSelected(true);
    	doNotAcceptLicenseRadioButton.setText( ResourceBundle.getBundle( resourceBundle).getString( "CPT_LicensePanel.DoNotAcceptLicense"));
        acceptLicenseButtonGroup.add(doNotAcceptLicenseRadioButton);
        doNotAcceptLicenseRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doNotAcceptLicenseRadioButtonActionPerformed(evt);
            }
        });

        acceptLicensePanel.add(doNotAcceptLicenseRadioButton);

        add(acceptLicensePanel, BorderLayout.SOUTH);

        licenseTextArea.setEditable(false);
        licenseTextArea.setFont(new Font("Courier", 0, 12));
        // Selection colors are swapped with the normal ones, so selected text is drawn inverted:
        // background-colored text on a foreground-colored highlight.
        licenseTextArea.setSelectedTextColor(licenseTextArea.getBackground());
        licenseTextArea.setSelectionColor(licenseTextArea.getForeground());
        licenseScrollPane.setViewportView(licenseTextArea);

        add(licenseScrollPane, BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void doNotAcceptLicenseRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_doNotAcceptLicenseRadioButtonActionPerformed
        // Next stays disabled while the license is refused, so the wizard cannot move past this
        // panel.
        parent.setNextEnabled( false);
	accepted = false;
    }//GEN-LAST:event_doNotAcceptLicenseRadioButtonActionPerformed

    private void acceptLicenseRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_acceptLicenseRadioButtonActionPerformed
	parent.setNextEnabled( true);
	accepted = true;
    }//GEN-LAST:event_acceptLicenseRadioButtonActionPerformed

    public Wizard getParentWizard() {
	return parent;
    }

    public void preinit() {
	// The settings object must be an Ifwk, otherwise this cast throws ClassCastException.
	Ifwk ifwk = (Ifwk)getParentWizard().getSettingsObject();
	try {
	    // On IfwkException the trace is printed and the text area keeps its previous contents,
	    // empty on the first visit; the panel still finishes setting up.
	    setLicenseText( ifwk.getLicenseText());
	} catch (IfwkException e) {
	    e.printStackTrace();
	}
	//init panel
	accepted = acceptLicenseRadioButton.isSelected();
	// Re-derived from the radio state so that returning to the panel keeps the earlier choice and
	// the matching Next state.
	parent.setNextEnabled( accepted);
    }

    public void postinit() {
	// Enables Next regardless of the choice made here.
	parent.setNextEnabled( true);
    }

    public boolean isAccepted() {
	return accepted;
    }

    public void setLicenseText(StringBuffer licenseText) {
	// A null buffer throws NullPointerException; setting the caret to 0 scrolls the view back to
	// the first line.
	licenseTextArea.setText( licenseText.toString());
	licenseTextArea.setCaretPosition(0);
    }
    
    /**
     * Only affects texts built after the call, so it has to run before initComponents; later calls
     * leave existing labels unchanged.
     */
    public void setResourceBundle(String path) {
	resourceBundle = path;
    }

    private JPanel acceptLicensePanel;
    private JScrollPane licenseScrollPane;
    private ButtonGroup acceptLicenseButtonGroup;
    private JLabel licenseLabel;
    private JTextArea licenseTextArea;
    private JRadioButton acceptLicenseRadioButton;
    private JRadioButton doNotAcceptLicenseRadioButton;
    // End of variables declaration

}
