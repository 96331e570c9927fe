/*
 * Runs a security check through the wizard's settings object and shows its progress, result text
 * and outcome in a wizard panel. preinit sets the documentation directory, then the documentation
 * link, hides the link panel and error icon, disables Back and Next, and only then calls
 * checkSecurity, which passes this panel to the settings object. setProgress, setResultText and
 * setResult are the public methods that update the bar, the text and the navigation state.
 * setResult either re-enables navigation and records success in a static flag, or keeps Next
 * disabled and shows the documentation link. Clicking that link opens the documentation in a
 * dialog or in an external browser chosen by operating system.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.ISecurityCheckingPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * SecurityCheckingPanel represents panel where is results from security test
 * displayed
 */
public class SecurityCheckingPanel extends AbstractPanel implements ISecurityCheckingPanel {
    /** link color */
    private final static Color LINK_COLOR = Color.blue;

    /** hover link color */
    private final static Color HOVER_LINK_COLOR = Color.red;

    /** documentation link */
    private String documentationLink;

    /** documentation directory */
    private String documentationDir;

    /** Installer main frame */
    private Wizard parent;

    /** progress bar for checking */
    private JProgressBar checkingProgressBar;

    /** checking progress label */
    private JLabel checkingProgressLabel;

    /** content panel */
    private JPanel contentPanel;

    /** documentation link panel */
    private JPanel documentationLinkPanel;

    /** documentation link text area */
    private JTextArea documentationLinkTextArea;

    /** error icon label */
    private JLabel errorIconLabel;

    /** link description text area */
    private JTextArea linkDescriptionTextArea;

    /** result text label */
    private JTextArea resultLabel;

    /** security checking label */
    private JTextArea securityCheckingLabel;

    /**
     * Does nothing; this panel takes its texts from the fixed installer bundle
     * 
     * @param path
     *            Path to bundle
     */
    public void setResourceBundle(String path) {
    }

    /**
     * Creates new form SecurityCheckingPanel
     * 
     * @param parentWizard
     *            Parent wizard
     */
    public SecurityCheckingPanel(final Wizard parentWizard) {
        super();
        // The wizard must be stored before initComponents runs, because initComponents reads
        // colours through getParentWizard(); with parent still null those calls would throw a
        // NullPointerException.
        parent = parentWizard;
        initComponents();
    }

    /**
     * Performs some actions, which are needed to be performed before panel is
     * shown
     */
    public void preinit() {
        // Order matters: setDocumentationLink concatenates documentationDir, so calling it first
        // would build a link that starts with the text "null".
        setDocumentationDir();
        setDocumentationLink();
        // The link panel and error icon stay hidden, and both navigation buttons stay disabled,
        // until setResult decides the outcome.
        documentationLinkPanel.setVisible(false);
        errorIconLabel.setVisible(false);
        getParentWizard().setBackEnabled(false);
        getParentWizard().setNextEnabled(false);

        // Lays out and repaints the reset state before the check starts, so the previous result is
        // not left on screen.
        validate();
        repaint();

        checkSecurity();
    }

    /**
     * Opens documentation, either in the documentation dialog or in a web
     * browser
     */
    private void openDocumentation() {
        // A static flag shared by all panels chooses between the copy-progress dialog and
        // launching an external browser.
        if (AbstractPanel.showDocDialog) {
            DocCopyProgressDialog dialog = new DocCopyProgressDialog(null, false, this, getDocumentationLink(),
                    documentationDir);
            dialog.show();
        } else {
            // The test is a case-sensitive substring match: "Windows 10" contains "Windows", so it
            // counts as Windows, and any name containing "dos" does too; every other name takes
            // the Unix branch.
            String osName = System.getProperty("os.name");
            boolean isWin = false;

            if (osName.indexOf("Windows") != -1) {
                isWin = true;
            }
            if (osName.indexOf("dos") != -1) {
                isWin = true;
            }

            if (isWin) {
                try {
                    // Opens the link with the file's default Windows handler. Any exception shows
                    // the same error message as the Unix branch.
                    String command = new String("rundll32 url.dll,FileProtocolHandler "
                        + getDocumentationLink());
                    // The full command line is also printed to standard output.
                    System.out.println(command);
                    Runtime.getRuntime().exec(command);
                } catch (Exception ex) {
                    showErrorMessage("Cannot launch web browser...", "Error");
                }
            } else {
                // Browsers are tried in the order mozilla, konqueror, netscape; short-circuit
                // evaluation stops at the first launch that succeeds, and the error message
                // appears only when all three fail.
                if ((!launchUnixBrowser("mozilla", getDocumentationLink()))
                    && (!launchUnixBrowser("konqueror", getDocumentationLink()))
                    && (!launchUnixBrowser("netscape", getDocumentationLink()))) {
                    showErrorMessage("Cannot launch web browser...", "Error");
                }
            }
        }
    }

    /**
     * Launches Unix browser
     * 
     * @param browser
     *            Name of browser
     * @param link
     *            Link for launch
     * @return True when the browser was found and launched, false otherwise
     */
    private boolean launchUnixBrowser(final String browser, final String link) {
        // Stays false on any exception, since the catch below swallows everything, so a failure
        // here only moves on to the next browser.
        boolean result = false;

        try {
            String command = new String("which " + browser);
            // Asks the shell utility "which" where the browser executable is; its standard output
            // is read below to learn the path.
            Process child = Runtime.getRuntime().exec(command);

            // Handle output from command "which"
            StringBuffer b = new StringBuffer("");

            // Reads standard output byte by byte until end of stream, casting each byte to a char,
            // so no charset decoding is applied.
            InputStream in = child.getInputStream();
            int c;
            while ((c = in.read()) != -1) {
                b.append((char) c);
            }
            in.close();
            // The error and input streams of the child are closed as well, since nothing else uses
            // them.
            child.getErrorStream().close();
            child.getOutputStream().close();

            String odpoved = new String(b); // Answer

            // A browser counts as found only when the output is non-empty and lacks "which: no".
            // The output, trimmed of its newline, is started with the link as one argument, so
            // spaces in the link are kept. Result is set after exec, so a launch that throws lets
            // the next browser be tried.
            if ((odpoved.indexOf("which: no") == -1) && (!odpoved.equals(""))) {
                Runtime.getRuntime().exec(new String[] {odpoved.trim(), link});
                result = true;
            }
        } catch (Exception ex) {
            // NOP
        }

        return result;
    }

    /**
     * Sets documentation link
     */
    public void setDocumentationLink() {
        // The settings object is cast to Ifwk; a settings object of another type would throw
        // ClassCastException here.
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();

        try {
            // For example, a directory "/tmp/instdoc" and a documentation path "docs" give
            // "/tmp/instdoc/docs/ssj/inst.html" on a system whose separator is "/".
            documentationLink = new String(documentationDir + File.separator
                + ifwk.getDocumentationPath() + File.separator + "ssj" + File.separator
                    + "inst.html");
        } catch (IfwkException ex) {
            // When the documentation path cannot be read, the link becomes null;
            // getDocumentationLink then returns null and openDocumentation passes it on unchanged.
            documentationLink = null;
        }
    }

    /**
     * Sets documentation directory
     */
    public void setDocumentationDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String osName = System.getProperty("os.name");
        boolean isWin = false;

        if (osName.indexOf("Windows") != -1) {
            isWin = true;
        }
        if (osName.indexOf("dos") != -1) {
            isWin = true;
        }

        // if for windows
        if (isWin) {
            // No separator is inserted on Windows, so a temp dir of "C:\Temp\" gives
            // "C:\Temp\instdoc"; elsewhere "/tmp" gives "/tmp/instdoc".
            documentationDir = new String(tmpDir + "instdoc");
        } else {
            documentationDir = new String(tmpDir + File.separator + "instdoc");
        }
    }

    /**
     * Gets documentation link
     * 
     * @return Documentation link
     */
    public String getDocumentationLink() {
        return documentationLink;
    }

    // Basic GUI Stuff ---------------------------------------------------

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // All components are created first, then configured and added in the order of their layout
        // positions.
        securityCheckingLabel = new JTextArea();
        contentPanel = new JPanel();
        checkingProgressLabel = new JLabel();
        checkingProgressBar = new JProgressBar();
        errorIconLabel = new JLabel();
        resultLabel = new JTextArea();
        documentationLinkPanel = new JPanel();
        linkDescriptionTextArea = new JTextArea();
        documentationLinkTextArea = new JTextArea();

        setLayout(new BorderLayout());

        // Colours come from the wizard's named colour table, which is why parent must already be
        // set.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));

        securityCheckingLabel.setBackground(getParentWizard().getColor("CLR_Content.Background"));
        securityCheckingLabel.setEditable(false);
        // Font style 1 is Font.BOLD and style 0, used further on, is Font.PLAIN.
        securityCheckingLabel.setFont(new Font("Dialog", 1, 12));
        securityCheckingLabel.setForeground(new Color(0, 0, 0));
        securityCheckingLabel.setLineWrap(true);
        // Texts always come from this fixed bundle path, which is why setResourceBundle does
        // nothing; a missing key throws MissingResourceException while the panel is being built.
        securityCheckingLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
            "LBL_SecurityCheckingPanel"));
        securityCheckingLabel.setWrapStyleWord(true);
        // Setting selection colours equal to the normal colours makes selected text look
        // unchanged, so the read-only text area behaves like a label.
        securityCheckingLabel.setSelectedTextColor(securityCheckingLabel.getForeground());
        securityCheckingLabel.setSelectionColor(securityCheckingLabel.getBackground());
        add(securityCheckingLabel, BorderLayout.NORTH);

        // The grid holds the progress label in row 0, the bar in row 1, the error icon in column 0
        // and the result text in column 1 of row 2, and the documentation link across both columns
        // in row 3.
        contentPanel.setLayout(new GridBagLayout());

        contentPanel.setBackground(getBackground());
        checkingProgressLabel.setFont(new Font("Dialog", 0, 12));
        checkingProgressLabel.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        checkingProgressLabel
            .setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
                "LBL_SecurityCheckingPanel.CheckingProgress"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 8, 0, 8);
        contentPanel.add(checkingProgressLabel, gridBagConstraints);

        checkingProgressBar.setBackground(getBackground());
        // Paints the percentage on the bar; the bar keeps the default range of 0 to 100 because no
        // bounds are ever set.
        checkingProgressBar.setStringPainted(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 8, 0, 8);
        contentPanel.add(checkingProgressBar, gridBagConstraints);

        // The icon is assigned here but hidden by preinit; setResult later clears or restores it.
        errorIconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(16, 16, 0, 0);
        contentPanel.add(errorIconLabel, gridBagConstraints);

        resultLabel.setBackground(getBackground());
        resultLabel.setEditable(false);
        resultLabel.setFont(new Font("Dialog", 0, 12));
        resultLabel.setForeground(new Color(0, 0, 0));
        resultLabel.setLineWrap(true);
        resultLabel.setWrapStyleWord(true);
        resultLabel.setSelectedTextColor(resultLabel.getForeground());
        resultLabel.setSelectionColor(resultLabel.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(16, 16, 0, 16);
        contentPanel.add(resultLabel, gridBagConstraints);

        // A left-aligned FlowLayout with zero gaps keeps the description and the link text next to
        // each other.
        documentationLinkPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        linkDescriptionTextArea.setBackground(getBackground());
        linkDescriptionTextArea.setEditable(false);
        linkDescriptionTextArea.setFont(new Font("Dialog", 1, 12));
        linkDescriptionTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        linkDescriptionTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle")
            .getString("LBL_SecurityCheckingPanel.Documentation.Description"));
        linkDescriptionTextArea.setWrapStyleWord(true);
        linkDescriptionTextArea.setSelectedTextColor(linkDescriptionTextArea.getForeground());
        linkDescriptionTextArea.setSelectionColor(linkDescriptionTextArea.getBackground());
        documentationLinkPanel.add(linkDescriptionTextArea);

        documentationLinkTextArea.setBackground(getBackground());
        documentationLinkTextArea.setEditable(false);
        documentationLinkTextArea.setFont(new Font("Dialog", 1, 12));
        documentationLinkTextArea.setForeground(LINK_COLOR);
        documentationLinkTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle")
            .getString("LBL_SecurityCheckingPanel.Documentation.Link"));
        // A one-pixel bottom border in the text colour draws an underline, so the text area looks
        // like a hyperlink.
        documentationLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), documentationLinkTextArea
            .getForeground()));
        documentationLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        documentationLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Each mouse event is forwarded to one of the three package-private handlers below, which
        // do the actual work.
        documentationLinkTextArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                documentationLinkTextAreaMouseClicked(evt);
            }

            public void mouseExited(final MouseEvent evt) {
                documentationLinkTextAreaMouseExited(evt);
            }

            public void mouseEntered(final MouseEvent evt) {
                documentationLinkTextAreaMouseEntered(evt);
            }
        });

        documentationLinkPanel.add(documentationLinkTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(11, 16, 0, 16);
        contentPanel.add(documentationLinkPanel, gridBagConstraints);

        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * A click on the link text opens the documentation; the event itself is not inspected.
     */
    final void documentationLinkTextAreaMouseClicked(final MouseEvent evt) {
        openDocumentation();
    }

    /**
     * Restores the normal link colour and underline when the pointer leaves.
     */
    final void documentationLinkTextAreaMouseExited(final MouseEvent evt) {
        documentationLinkTextArea.setForeground(LINK_COLOR);
        documentationLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }

    /**
     * Switches text and underline to the hover colour while the pointer is over the link.
     */
    final void documentationLinkTextAreaMouseEntered(final MouseEvent evt) {
        documentationLinkTextArea.setForeground(HOVER_LINK_COLOR);
        documentationLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }

    /**
     * Gets parent wizard
     * 
     * @return Parent wizard
     */
    public Wizard getParentWizard() {
        return parent;
    }

    /**
     * Sets security checking progress
     * 
     * @param value
     *            Value of progress
     */
    public void setProgress(final int value) {
        // Values outside 0 to 100 are clamped by the bar's model.
        checkingProgressBar.setValue(value);
    }

    /**
     * Sets result text
     * 
     * @param result
     *            Text of result
     */
    public void setResultText(final String result) {
        // Replaces the whole text; the line-wrapping text area fits long messages into the column
        // width.
        resultLabel.setText(result);
    }

    /**
     * Sets result of security test. When result is not true user can't continue
     * in installation
     * 
     * @param result
     *            Result of security test
     */
    public void setResult(final boolean result) {
        // On success both buttons are enabled and the link panel and icon are hidden again.
        if (result) {
            getParentWizard().setBackEnabled(true);
            getParentWizard().setNextEnabled(true);
            setResultText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
                "LBL_SecurityCheckingPanel.Ok"));
            documentationLinkPanel.setVisible(false);
            errorIconLabel.setVisible(false);

            // The flag is static, so it is shared across instances, and nothing in this class sets
            // it back to false.
            InstallationTypePanel.securityOK = true;

            // Drops the error icon after success; the failure branch sets it again.
            errorIconLabel.setIcon(null);

            validate();
            repaint();
        } else {
            // On failure Back stays available so the user can leave the panel, while Next stays
            // disabled.
            getParentWizard().setBackEnabled(true);
            getParentWizard().setNextEnabled(false);
            setResultText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString(
                "LBL_SecurityCheckingPanel.Error"));
            documentationLinkPanel.setVisible(true);
            // The icon is reassigned because the success branch clears it, so repeated calls with
            // alternating results each show the right state.
            errorIconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
            errorIconLabel.setVisible(true);

            validate();
            repaint();
        }
    }

    /**
     * Do actions which are needed when wizard back to this panel
     */
    public void back() {
        // Returning to this panel enables both buttons without rerunning the check; a new check
        // only starts from preinit.
        getParentWizard().setBackEnabled(true);
        getParentWizard().setNextEnabled(true);
    }

    /**
     * Does check of security
     */
    private void checkSecurity() {
        // Passes this panel to the settings object's check, as an ISecurityCheckingPanel, so the
        // check has this panel's methods at hand.
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        ifwk.checkSecurity(this);
    }
}
