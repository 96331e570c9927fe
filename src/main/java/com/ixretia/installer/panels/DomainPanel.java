/*
 * Collects the server's domain name and HTTP port on one wizard page. Each edit to either field
 * revalidates both and enables or disables the wizard's Next button. preinit fills empty fields
 * with defaults, and next() stores the trimmed values in the public statics DNAME and HTTP_PORT.
 * It also writes them to the wizard's settings object as "domain.name" and "domain.http.port".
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
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard step for the host (domain) name and the HTTP port of the server. next() keeps them in
 * DNAME and HTTP_PORT, which the later panels read, and in the properties "domain.name" and
 * "domain.http.port". Next is enabled only for a name and a port number from 1 to 65535.
 */
public class DomainPanel extends AbstractPanel {

    /** The chosen host name; null until the page is left with Next. */
    public static String DNAME = null;

    /** The chosen HTTP port. */
    public static String HTTP_PORT = "6060";

    private Wizard parent;
    private ResourceBundle bundle;
    private JTextField nameField;
    private JTextField portField;

    public DomainPanel(Wizard parentWizard) {
        parent = parentWizard;
        setResourceBundle("com/ixretia/installer/resources/Bundle");
        // Must come after the two lines above: initComponents reads the parent wizard's colours
        // and the bundle's labels.
        initComponents();
    }

    public void setResourceBundle(String path) {
        bundle = ResourceBundle.getBundle(path);
    }

    public Wizard getParentWizard() {
        return parent;
    }

    /** The fields keep what was typed; at the first visit they get the local host name and 6060. */
    public void preinit() {
        // Only empty fields are filled, so text typed on an earlier visit survives a return to
        // this page.
        if (nameField.getText().length() == 0) nameField.setText(WSMHostPanel.getDefaultDomainName());
        if (portField.getText().length() == 0) portField.setText(HTTP_PORT);
        // setText above fires the listeners only when a field was empty; this call sets Next
        // correctly when both fields already held text.
        fieldsChanged();
    }

    public void next() {
        DNAME = nameField.getText().trim();
        HTTP_PORT = portField.getText().trim();
        // The settings object is cast to Ifwk, so the wizard must hold an Ifwk instance here.
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        try {
            ifwk.setProperty("domain.name", DNAME);
            ifwk.setProperty("domain.http.port", HTTP_PORT);
        } catch (IfwkException e) {
            // A failed write is only printed, and the statics above keep the new values anyway.
            e.printStackTrace();
        }
    }

    private void fieldsChanged() {
        // Both fields are checked after trim, matching the trimmed values next() stores.
        boolean ok = nameField.getText().trim().length() > 0;
        try {
            int port = Integer.parseInt(portField.getText().trim());
            // For example, "8080" passes, while "0" and "65536" fail the range check, and "80a"
            // fails parsing in the catch below.
            ok = ok && port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            ok = false;
        }
        getParentWizard().setNextEnabled(ok);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        setBackground(getParentWizard().getColor("CLR_Content.Background"));

        JTextArea label = new JTextArea(bundle.getString("LBL_DomainPanel"));
        label.setBackground(getBackground());
        label.setEditable(false);
        label.setFont(new Font("Dialog", Font.BOLD, 12));
        label.setForeground(new Color(0, 0, 0));
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        add(label, BorderLayout.NORTH);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(getBackground());
        nameField = new JTextField();
        portField = new JTextField(6);
        // All three document events revalidate, so any insert, delete or attribute change updates
        // the Next button at once.
        DocumentListener listener = new DocumentListener() {
            public void changedUpdate(DocumentEvent evt) {
                fieldsChanged();
            }

            public void removeUpdate(DocumentEvent evt) {
                fieldsChanged();
            }

            public void insertUpdate(DocumentEvent evt) {
                fieldsChanged();
            }
        };
        nameField.getDocument().addDocumentListener(listener);
        portField.getDocument().addDocumentListener(listener);
        addRow(content, 0, bundle.getString("LBL_DomainPanel.DomainName"), nameField);
        addRow(content, 1, bundle.getString("LBL_DomainPanel.HttpPort"), portField);
        add(content, BorderLayout.CENTER);
    }

    private void addRow(JPanel content, int row, String text, JTextField field) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Dialog", Font.PLAIN, 12));
        label.setForeground(new Color(0, 0, 0));
        label.setLabelFor(field);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 0, 12);
        content.add(label, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.weightx = 1.0;
        // The name field stretches across the row, while the port field keeps the six-column width
        // set at its creation.
        c.fill = row == 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 0, 0);
        content.add(field, c);
    }
}
