/*
 * Builds the wizard's welcome screen: a localized greeting, a clickable link that opens
 * installation documentation, and a clickable link that opens a fixed home page in a browser. The
 * constructors pick a temp documentation folder and a resource bundle before building the widgets,
 * and preinit later turns the wizard's settings object into the documentation path. Clicks on
 * either link call openDocumentation or openHomepage. On Windows these hand the target to
 * rundll32; elsewhere they try mozilla, konqueror and netscape in turn through launchUnixBrowser.
 * Hover handlers swap each link between blue and red.
 */
package com.ixretia.wizard.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.MatteBorder;

public class WelcomePanel extends AbstractPanel {
    
    /**
     * Full path of the documentation index; stays null until preinit succeeds, and is reset to
     * null if the settings object throws, which openDocumentation reports as an error.
     */
    private String                  documentationLink;
    /**
     * Base name passed to ResourceBundle.getBundle for every label and error text on this panel.
     */
    private String                  resourceBundle;
    private Wizard                  parent;
    private static final Color      LINK_COLOR = Color.blue;
    private static final Color      HOVER_LINK_COLOR = Color.red;
    /**
     * Temp folder under which the documentation is expected, set once in the constructor by
     * setDocumentationTmpPath.
     */
    private String                  docDir;
    /** Creates new form WelcomePanel */
    public WelcomePanel(Wizard wizard) {
        // parent and the bundle name must be set before initComponents, which reads colors from
        // the wizard and every label text from the bundle.
        parent = wizard;
        setDocumentationTmpPath();
        setResourceBundle("com/ixretia/wizard/resources/CoreBundle");
        initComponents();
    }
            
    public WelcomePanel(Wizard wizard, String resource) {
        parent = wizard;
        setDocumentationTmpPath();
        setResourceBundle(resource);
        initComponents();
    }
    
    private void setDocumentationTmpPath() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // check if files are placed on windows system
        String osName = System.getProperty("os.name");
        boolean isWin = false;
        
        // Windows detection is a case-sensitive substring test on os.name, so "Windows" or "dos"
        // anywhere in it selects the Windows branch.
        if (osName.indexOf("Windows") != -1) isWin = true;
        if (osName.indexOf("dos") != -1) isWin = true;
        
        // On Windows "instdoc" is appended directly to the temp path with no separator; elsewhere
        // one is inserted, e.g. tmpdir "/tmp" gives "/tmp/instdoc".
        if (isWin) {
            docDir = new String(tmpDir + "instdoc");
        } else {
            docDir = new String(tmpDir + File.separator + "instdoc");
        }
    }
    
    private void openHomepage() {
        String osName = System.getProperty("os.name");
        boolean isWin = false;
        
        if (osName.indexOf("Windows") != -1) isWin = true;
        if (osName.indexOf("dos") != -1) isWin = true;
        
        if (isWin) {
            // A failure here shows the same error message as on Unix.
            try {
                String command = new String("rundll32 url.dll,FileProtocolHandler www.vendor.example");
                System.out.println(command);
                Runtime.getRuntime().exec(command);
            } catch (Exception ex) {
                showErrorMessage(ResourceBundle.getBundle(resourceBundle).getString("ERR_BrowserLaunch"),"Error");
            }
        } else {
            // The && chain stops at the first browser that launches, so konqueror is tried only if
            // mozilla fails, and netscape only if both fail; the error appears only when all three
            // return false.
            if (!launchUnixBrowser("mozilla","http://www.vendor.example") &&
                !launchUnixBrowser("konqueror","http://www.vendor.example") &&
                !launchUnixBrowser("netscape","http://www.vendor.example")) {
                showErrorMessage(ResourceBundle.getBundle(resourceBundle).getString("ERR_BrowserLaunch"),"Error");
            }
        }
    }
    
    private void openDocumentation() {
        // A null link means preinit has not run or the settings object threw, so nothing is
        // launched.
        if (getDocumentationLink() == null) {
            showErrorMessage("Cannot find documentation...", "Error");
            return;
        }
        // With the dialog enabled, the link and docDir are passed to DocCopyProgressDialog instead
        // of being opened here.
        if (showDocDialog) {
            DocCopyProgressDialog dcpd = new DocCopyProgressDialog(null,false,this,getDocumentationLink(),docDir);
            dcpd.show();
        } else {
            String osName = System.getProperty("os.name");
            boolean isWin = false;
            
            if (osName.indexOf("Windows") != -1) isWin = true;
            if (osName.indexOf("dos") != -1) isWin = true;
            
            if (isWin) {
                try {
                    String command = new String("rundll32 url.dll,FileProtocolHandler " + getDocumentationLink());
                    System.out.println(command);
                    Runtime.getRuntime().exec(command);
                } catch (Exception ex) {
                    showErrorMessage("Cannot launch web browser...", "Error");
                }
            } else {
                if (!launchUnixBrowser("mozilla",getDocumentationLink()) &&
                    !launchUnixBrowser("konqueror",getDocumentationLink()) &&
                    !launchUnixBrowser("netscape",getDocumentationLink())) {
                    showErrorMessage("Cannot launch web browser...", "Error");
                }
            }
        }
    }
    
    private void setDocumentationLink() {
        Ifwk ifwk = (Ifwk) getParentWizard().getSettingsObject();
        try {
            // Joins the temp folder, the configured documentation path and the index file name,
            // e.g. "/tmp/instdoc" + "doc" + "index.html" gives "/tmp/instdoc/doc/index.html".
            documentationLink = new String(docDir + File.separator + ifwk.getDocumentationPath() + File.separator + ifwk.getDocumentationIndex());
        } catch (IfwkException ex) {documentationLink = null;}
    }
    
    private String getDocumentationLink() {
        return documentationLink;
    }
    
    /**
     * Must run before the documentation link is clicked, since it fills documentationLink; it also
     * enables the wizard's Next button, so this panel never blocks moving on.
     */
    public void preinit() {
        setDocumentationLink();
        parent.setNextEnabled(true);
    }
    
    /**
     * Returns whether which found the browser and its launch was issued; any exception returns
     * false.
     */
    private boolean launchUnixBrowser(String browser, String link) {
        // Stays false unless both the which lookup and the browser launch succeed.
        boolean            result = false;
        try {
            // which prints the browser's full path on stdout, which is read below and then run as
            // the command.
            String command = new String("which " + browser);
            Process child = Runtime.getRuntime().exec(command);
            StringBuffer b = new StringBuffer("");
            InputStream in = child.getInputStream();
            int c;
            try {
                // Reads the child's stdout byte by byte until end of stream, treating each byte as
                // a char.
                while ((c= in.read()) != -1) {
                    b.append((char)c);
                }
            } finally {
                // All three child streams are closed in finally, so they are released even when
                // reading fails.
                in.close();
                child.getErrorStream().close();
                child.getOutputStream().close();
            }
            String odpoved = new String(b);
            // A browser counts as found unless the output of which is empty or contains "which:
            // no". The output, trimmed of its newline, is started with the link as one argument,
            // so spaces in the link are kept.
            if ((odpoved.indexOf("which: no") == -1) && (!odpoved.equals(""))) {
                // result is set after the browser is started, so an exception from that exec
                // returns false and the next browser is tried.
                Runtime.getRuntime().exec(new String[] {odpoved.trim(), link});
                result = true;
            }
            
        } catch (Exception ex) {}
        return result;
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        welcomeTextArea = new JTextArea();
        documentationLinkPanel = new JPanel();
        linkDescriptionTextArea = new JTextArea();
        documentationLinkTextArea = new JTextArea();
        ixretiaLinkPanel = new JPanel();
        nameLabel = new JLabel();
        linkTextArea = new JTextArea();
        // Rows used are 0 (welcome text), 1 (documentation link) and 3 (name and home page link);
        // row 2 is left empty.
        setLayout(new GridBagLayout());
        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        welcomeTextArea.setBackground(getBackground());
        welcomeTextArea.setEditable(false);
        welcomeTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        welcomeTextArea.setLineWrap(true);
        welcomeTextArea.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_WelcomePanel.Message"));
        welcomeTextArea.setWrapStyleWord(true);
        // Selected text keeps the normal colors, so selecting text in a read-only area shows no
        // highlight.
        welcomeTextArea.setSelectedTextColor(welcomeTextArea.getForeground());
        welcomeTextArea.setSelectionColor(welcomeTextArea.getBackground());
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 16, 0, 16);
        gridBagConstraints1.weightx = 1.0;
        add(welcomeTextArea, gridBagConstraints1);
        // FlowLayout.LEFT with zero horizontal gap places the description and the link text side
        // by side.
        documentationLinkPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
        documentationLinkPanel.setBackground(getBackground());
        linkDescriptionTextArea.setBackground(getBackground());
        linkDescriptionTextArea.setEditable(false);
        linkDescriptionTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        linkDescriptionTextArea.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_WelcomePanel.Documentation.Description"));
        linkDescriptionTextArea.setWrapStyleWord(true);
        linkDescriptionTextArea.setSelectedTextColor(welcomeTextArea.getForeground());
        linkDescriptionTextArea.setSelectionColor(welcomeTextArea.getBackground());
        documentationLinkPanel.add(linkDescriptionTextArea);
        documentationLinkTextArea.setBackground(getBackground());
        documentationLinkTextArea.setEditable(false);
        documentationLinkTextArea.setForeground(LINK_COLOR);
        documentationLinkTextArea.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_WelcomePanel.Documentation.Link"));
        // A one-pixel bottom MatteBorder in the text color draws an underline, making the text
        // area look like a hyperlink.
        documentationLinkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), documentationLinkTextArea.getForeground()));
        documentationLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        documentationLinkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Forwards click and hover events to the handler methods below, which launch the
        // documentation or recolor the link.
        documentationLinkTextArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                documentationLinkTextAreaMouseClicked(evt);
            }
            
            public void mouseExited(MouseEvent evt) {
                documentationLinkTextAreaMouseExited(evt);
            }
            
            public void mouseEntered(MouseEvent evt) {
                documentationLinkTextAreaMouseEntered(evt);
            }
        });
        
        documentationLinkPanel.add(documentationLinkTextArea);
        
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 16, 0, 16);
        gridBagConstraints1.weightx = 1.0;
        add(documentationLinkPanel, gridBagConstraints1);
        // Two rows stacked vertically: the name label above the home page link.
        ixretiaLinkPanel.setLayout(new GridLayout(2, 1));
        ixretiaLinkPanel.setBackground(getBackground());
        nameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        nameLabel.setForeground(welcomeTextArea.getForeground());
        nameLabel.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_WelcomePanel.IxretiaName.Name"));
        ixretiaLinkPanel.add(nameLabel);
        linkTextArea.setBackground(getBackground());
        linkTextArea.setEditable(false);
        linkTextArea.setForeground(LINK_COLOR);
        linkTextArea.setText(ResourceBundle.getBundle(resourceBundle).getString("LBL_WelcomePanel.IxretiaName.Link"));
        linkTextArea.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), linkTextArea.getForeground()));
        linkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        linkTextArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        linkTextArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                linkTextAreaMouseClicked(evt);
            }
            
            public void mouseExited(MouseEvent evt) {
                linkTextAreaMouseExited(evt);
            }
            
            public void mouseEntered(MouseEvent evt) {
                linkTextAreaMouseEntered(evt);
            }
        });
        
        ixretiaLinkPanel.add(linkTextArea);
        
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        // Anchored EAST with a 48-pixel right inset, the name and link sit toward the right edge,
        // 18 pixels below the rows above.
        gridBagConstraints1.insets = new Insets(18, 0, 0, 48);
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        add(ixretiaLinkPanel, gridBagConstraints1);
        
    }
    
    /**
     * Runs openDocumentation on the event thread, so the which lookups and reads in
     * launchUnixBrowser complete before this handler returns.
     */
    final void documentationLinkTextAreaMouseClicked(MouseEvent evt) {
        openDocumentation();
    }
    
    /**
     * Restores the blue text and underline set in initComponents when the pointer leaves the link.
     */
    final void documentationLinkTextAreaMouseExited(MouseEvent evt) {
        documentationLinkTextArea.setForeground(LINK_COLOR);
        documentationLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }
    
    /**
     * Recolors both the text and the underline red while the pointer is over the link, since the
     * border color is fixed when the border is built.
     */
    final void documentationLinkTextAreaMouseEntered(MouseEvent evt) {
        documentationLinkTextArea.setForeground(HOVER_LINK_COLOR);
        documentationLinkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }
    
    /**
     * Opens the fixed home page through openHomepage, which uses the same browser fallback as the
     * documentation link.
     */
    final void linkTextAreaMouseClicked(MouseEvent evt) {
        openHomepage();
    }
    
    final void linkTextAreaMouseExited(MouseEvent evt) {
        linkTextArea.setForeground(LINK_COLOR);
        linkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }
    
    final void linkTextAreaMouseEntered(MouseEvent evt) {
        linkTextArea.setForeground(HOVER_LINK_COLOR);
        linkTextArea.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }
    
    
    private JPanel ixretiaLinkPanel;
    private JTextArea welcomeTextArea;
    private JPanel documentationLinkPanel;
    private JLabel nameLabel;
    private JTextArea linkDescriptionTextArea;
    private JTextArea linkTextArea;
    private JTextArea documentationLinkTextArea;
    
    /**
     * Gives access to the wizard passed to the constructor; initComponents uses it for colors and
     * setDocumentationLink for the settings object.
     */
    public Wizard getParentWizard() {
        return parent;
    }
    
    /**
     * Labels read the bundle only once, in initComponents, so calling this later affects only
     * texts looked up afterwards, such as the browser-launch error in openHomepage.
     */
    public void setResourceBundle(String path) {
        resourceBundle = path;
    }
    
}
