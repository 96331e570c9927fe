/*
 * Builds the last installer wizard page. It is a single-column panel of read-only text areas that
 * report completion and point to the documentation, the server start script, the administration
 * console and the security notes, and it opens those links in a browser when they are clicked. The
 * constructor loads the resource bundle before laying out every component, because text comes from
 * the bundle and colors come from the parent wizard. preinit runs after construction: it reads
 * installer settings, disables Back and Cancel, fills in link texts and hides sections whose
 * property is absent. A click reads the link back from its text area and hands it to openLink,
 * which picks a Windows or Unix launch path; finish exits the JVM.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;

import java.awt.Color;
import java.io.File;
import java.util.ResourceBundle;

/** Final wizard panel shown when the installation is complete */
public class InstallationCompletePanel extends com.ixretia.wizard.panels.AbstractPanel {

    /** Link color */
    private static final Color LINK_COLOR = Color.blue;

    /** Mouse hover link color */
    private static final Color HOVER_LINK_COLOR = Color.red;

    /** Resource bundle. */
    private ResourceBundle bundle;

    /**  Parent Wizard containing this panel. */
    private com.ixretia.wizard.Wizard parent;

    /**
     * Set path to resource bundle.
     * @param bundlePath Path to resource bundle
     */
    public void setResourceBundle(String bundlePath) {
        // getBundle resolves the slash-separated path for the default locale and throws
        // MissingResourceException if no bundle matches. The result replaces the bundle that
        // initComponents reads, so calling this after construction changes none of the text
        // already shown.
        this.bundle = ResourceBundle.getBundle(bundlePath);
    }

    /** Creates new panel
     * @param wizard Wizard this panel belongs to.
     */
    public InstallationCompletePanel(com.ixretia.wizard.Wizard wizard) {
        // Order matters here. initComponents calls getParentWizard() for colors and reads bundle
        // strings, so both the wizard and the bundle must be set first or layout fails with a
        // NullPointerException.
        this.parent = wizard;
        setResourceBundle("com/ixretia/installer/resources/Bundle");
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        documentationTextArea = new javax.swing.JTextArea();
        documentationLinkTextArea = new javax.swing.JTextArea();
        serverTextArea = new javax.swing.JTextArea();
        serverLocationTextField = new javax.swing.JTextField();
        consoleTextArea = new javax.swing.JTextArea();
        consoleLinkTextArea = new javax.swing.JTextArea();
        securityInfoTextArea = new javax.swing.JTextArea();
        securityDocLinkTextArea = new javax.swing.JTextArea();
        completeTextArea = new javax.swing.JTextArea();

        // Components stack in one column at gridx 0, gridy 0 through 8: completion message,
        // documentation label and link, server label and start-script field, console label and
        // link, then security label and link.
        setLayout(new java.awt.GridBagLayout());

        // Every text component copies this background so the read-only text blends into the panel.
        setBackground(getParentWizard().getColor("CLR_Content.Background"));
        completeTextArea.setBackground(getBackground());
        completeTextArea.setEditable(false);
        completeTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        completeTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        completeTextArea.setLineWrap(true);
        completeTextArea.setText(bundle.getString ("MSG_InstallationCompletePanel"));
        completeTextArea.setWrapStyleWord(true);
        // Selected text keeps the foreground color and the selection uses the background color, so
        // selecting text in these read-only areas shows no visible highlight.
        completeTextArea.setSelectedTextColor(completeTextArea.getForeground());
        completeTextArea.setSelectionColor(completeTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Descriptive areas fill their cell with weightx 1.0 and an 11-pixel top gap, so line
        // wrapping follows the panel width.
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        add(completeTextArea, gridBagConstraints);

        documentationTextArea.setBackground(getBackground());
        documentationTextArea.setEditable(false);
        documentationTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        documentationTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        documentationTextArea.setLineWrap(true);
        documentationTextArea.setText(bundle.getString ("LBL_InstallationCompletePanel.Documentation"));
        documentationTextArea.setWrapStyleWord(true);
        documentationTextArea.setSelectedTextColor(documentationTextArea.getForeground());
        documentationTextArea.setSelectionColor(documentationTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        add(documentationTextArea, gridBagConstraints);

        documentationLinkTextArea.setBackground(getBackground());
        documentationLinkTextArea.setEditable(false);
        documentationLinkTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        documentationLinkTextArea.setForeground(LINK_COLOR);
        // The one-pixel bottom MatteBorder draws the link's underline in the link color. The hover
        // handlers replace this border to switch its color.
        documentationLinkTextArea.setBorder(new javax.swing.border.MatteBorder(new java.awt.Insets(0, 0, 1, 0), documentationLinkTextArea.getForeground()));
        documentationLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        documentationLinkTextArea.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // The adapter only forwards click, enter and exit events to the named handlers, which do
        // the hover styling and the opening.
        documentationLinkTextArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                documentationLinkTextAreaMouseClicked(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                documentationLinkTextAreaMouseExited(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                documentationLinkTextAreaMouseEntered(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Link areas are anchored west and do not fill their cell, so the underline spans only the
        // text width. They are indented 12 pixels on each side with a 5-pixel top gap.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 12);
        add(documentationLinkTextArea, gridBagConstraints);

        serverTextArea.setBackground(getBackground());
        serverTextArea.setEditable(false);
        serverTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        serverTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        serverTextArea.setLineWrap(true);
        serverTextArea.setText(bundle.getString ("LBL_InstallationCompletePanel.Server"));
        serverTextArea.setWrapStyleWord(true);
        serverTextArea.setSelectedTextColor(serverTextArea.getForeground());
        serverTextArea.setSelectionColor(serverTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        add(serverTextArea, gridBagConstraints);

        serverLocationTextField.setBackground(getBackground());
        serverLocationTextField.setEditable(false);
        // With no border and the panel background, the start-script path reads as plain text.
        // Unlike the link areas, it stretches horizontally.
        serverLocationTextField.setBorder(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 12);
        add(serverLocationTextField, gridBagConstraints);

        consoleTextArea.setBackground(getBackground());
        consoleTextArea.setEditable(false);
        consoleTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        consoleTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        consoleTextArea.setLineWrap(true);
        consoleTextArea.setText(bundle.getString ("LBL_InstallationCompletePanel.Console"));
        consoleTextArea.setWrapStyleWord(true);
        consoleTextArea.setSelectedTextColor(consoleTextArea.getForeground());
        consoleTextArea.setSelectionColor(consoleTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        add(consoleTextArea, gridBagConstraints);

        consoleLinkTextArea.setBackground(getBackground());
        consoleLinkTextArea.setEditable(false);
        consoleLinkTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        consoleLinkTextArea.setForeground(LINK_COLOR);
        // The underline takes the documentation link's foreground, which is LINK_COLOR at this
        // point because that area was set to it above.
        consoleLinkTextArea.setBorder(new javax.swing.border.MatteBorder(new java.awt.Insets(0, 0, 1, 0), documentationLinkTextArea.getForeground()));
        consoleLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        consoleLinkTextArea.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        consoleLinkTextArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                consoleLinkTextAreaMouseClicked(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                consoleLinkTextAreaMouseExited(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                consoleLinkTextAreaMouseEntered(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 12);
        add(consoleLinkTextArea, gridBagConstraints);

        securityInfoTextArea.setBackground(getBackground());
        securityInfoTextArea.setEditable(false);
        securityInfoTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        securityInfoTextArea.setForeground(getParentWizard().getColor("CLR_Label.Foreground"));
        securityInfoTextArea.setLineWrap(true);
        securityInfoTextArea.setText(bundle.getString ("MSG_InstallationCompletePanel.SecurityInstalled"));
        securityInfoTextArea.setWrapStyleWord(true);
        // The selection colors come from the completion area, whose foreground and background
        // match this area's own, so the result is the same as for the other descriptive areas.
        securityInfoTextArea.setSelectedTextColor(completeTextArea.getForeground());
        securityInfoTextArea.setSelectionColor(completeTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        add(securityInfoTextArea, gridBagConstraints);

        securityDocLinkTextArea.setBackground(getBackground());
        securityDocLinkTextArea.setEditable(false);
        securityDocLinkTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        securityDocLinkTextArea.setForeground(LINK_COLOR);
        securityDocLinkTextArea.setBorder(new javax.swing.border.MatteBorder(new java.awt.Insets(0, 0, 1, 0), documentationLinkTextArea.getForeground()));
        securityDocLinkTextArea.setSelectedTextColor(HOVER_LINK_COLOR);
        securityDocLinkTextArea.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        securityDocLinkTextArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                securityDocLinkTextAreaMouseClicked(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                securityDocLinkTextAreaMouseExited(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                securityDocLinkTextAreaMouseEntered(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 12, 0, 12);
        add(securityDocLinkTextArea, gridBagConstraints);

    }

    /**
     * A click opens whatever text the security link area currently holds, which preinit sets.
     */
    final void securityDocLinkTextAreaMouseClicked(java.awt.event.MouseEvent evt) {
        openSecurityDoc();
    }

    final void securityDocLinkTextAreaMouseExited(java.awt.event.MouseEvent evt) {
        securityDocLinkTextArea.setForeground(LINK_COLOR);
        securityDocLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }

    /**
     * On hover the link text and its underline both turn HOVER_LINK_COLOR; the exit handler
     * restores LINK_COLOR, so the two handlers must stay paired.
     */
    final void securityDocLinkTextAreaMouseEntered(java.awt.event.MouseEvent evt) {
        securityDocLinkTextArea.setForeground(HOVER_LINK_COLOR);
        securityDocLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }

    /**
     * Opens the console URL that preinit wrote into the console link area.
     */
    final void consoleLinkTextAreaMouseClicked(java.awt.event.MouseEvent evt) {
        openConsole();
    }

    /**
     * Opens the local documentation path that preinit wrote into the documentation link area.
     */
    final void documentationLinkTextAreaMouseClicked(java.awt.event.MouseEvent evt) {
        openDocumentation();
    }

    final void consoleLinkTextAreaMouseExited(java.awt.event.MouseEvent evt) {
        consoleLinkTextArea.setForeground(LINK_COLOR);
        consoleLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }

    final void consoleLinkTextAreaMouseEntered(java.awt.event.MouseEvent evt) {
        consoleLinkTextArea.setForeground(HOVER_LINK_COLOR);
        consoleLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }

    final void documentationLinkTextAreaMouseExited(java.awt.event.MouseEvent evt) {
        documentationLinkTextArea.setForeground(LINK_COLOR);
        documentationLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, LINK_COLOR));
    }

    final void documentationLinkTextAreaMouseEntered(java.awt.event.MouseEvent evt) {
        documentationLinkTextArea.setForeground(HOVER_LINK_COLOR);
        documentationLinkTextArea.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
    }

    /**
     * Each open method reads the link back from its text area through a private getter, so the
     * opened target is always the displayed text.
     */
    private void openSecurityDoc() {
        openLink(getSecurityDocLink());
    }

    private void openDocumentation() {
        openLink(getDocumentationLink());
    }

    private void openConsole() {
        openLink(getConsoleLink());
    }

    /** Getter for property parent.
     * @return Value of property parent.
     */
    public Wizard getParentWizard() {
        // initComponents relies on this getter, so it returns the wizard passed to the constructor
        // from the start.
        return this.parent;
    }

    /**
     * Fills in the links and paths and shows only the parts that were installed.
     */
    public void preinit() {
        // The wizard's settings object is cast to Ifwk; any other type raises ClassCastException
        // here.
        Ifwk settings = (Ifwk) getParentWizard().getSettingsObject();
        String destPath = null;
        String docServer = null;
        String coreServer = null;
        String consoleServer = null;
        // Properties are read in this order. If one call throws, that property and every later one
        // stay null and their sections are hidden below, while values already read still apply.
        // The exception is only printed.
        try {
            docServer = settings.getProperty("documentation.server");
            destPath = settings.getProperty("wasp.home");
            coreServer = settings.getProperty("core.server");
            consoleServer = settings.getProperty("console.server");
        } catch (IfwkException e) {
            e.printStackTrace();
        }
        // With Back and Cancel disabled, finishing is the only way out of this page.
        getParentWizard().setBackEnabled(false);
        getParentWizard().setCancelEnabled(false);

        if (docServer != null) {
            // A non-null documentation.server alone decides visibility, but the path comes from
            // wasp.home; on Unix a home of /opt/w gives /opt/w/doc/index.html.
            setDocumentationLink(destPath + File.separator + "doc" + File.separator + "index.html");
        } else {
            documentationTextArea.setVisible(false);
            documentationLinkTextArea.setVisible(false);
        }

        if (consoleServer != null) {
            consoleTextArea.setVisible(true);
            consoleLinkTextArea.setVisible(true);
            // The console section is made visible explicitly, so a repeated preinit with different
            // settings can show it again after it was hidden.
            setConsoleLink(getConsoleURL());
        } else {
            consoleTextArea.setVisible(false);
            consoleLinkTextArea.setVisible(false);
        }

        if (coreServer != null) {
            serverLocationTextField.setVisible(true);
            serverTextArea.setVisible(true);
            String osName = System.getProperty("os.name");
            // This is a case-sensitive substring test on os.name for "Windows" or "dos". A match
            // selects serverstart.bat, otherwise serverstart.sh; for example, /opt/w becomes
            // /opt/w/bin/serverstart.sh.
            if (osName.indexOf("Windows") != -1 || osName.indexOf("dos") != -1) {
                setServerStartLocation(destPath + File.separator + "bin" + File.separator +"serverstart.bat");
            } else {
                setServerStartLocation(destPath + File.separator + "bin" + File.separator +"serverstart.sh");
            }
        } else {
            serverLocationTextField.setVisible(false);
            serverTextArea.setVisible(false);
        }

        // Security notes appear only when securityInstalled is true and the documentation was
        // installed; with /opt/w the link becomes /opt/w/doc/ssj/security_installation_notes.html.
        if (securityInstalled && docServer != null) {
            securityInfoTextArea.setVisible(true);
            setSecurityDocLink(destPath + File.separator + "doc" + File.separator + "ssj" + File.separator + "security_installation_notes.html");
        } else {
            securityInfoTextArea.setVisible(false);
            securityDocLinkTextArea.setVisible(false);
        }

    	// validate lays the panel out again after the visibility changes so hidden rows give up
    	// their space, and repaint then redraws it.
    	validate();
        repaint();
    }

    /**
     * Exits the application.
     */
    public void finish() {
        Ifwk settings = (Ifwk)getParentWizard().getSettingsObject();
        // System.exit(0) stops the JVM at once, so this call never returns and no wizard code
        // after it runs.
        System.exit(0);
    }

    /** Setter for property securityDocLink.
     * @param securityDocLink New value of property securityDocLink.
     */
    private void setSecurityDocLink(String securityDocLink) {
        // The link text area is the only storage for this link; getSecurityDocLink reads it back.
        securityDocLinkTextArea.setText(securityDocLink);
    }

    /** Getter for property securityDocLink.
     * @return Value of property securityDocLink.
     */
    private String getSecurityDocLink() {
        return securityDocLinkTextArea.getText();
    }

    /** Setter for property consoleLink.
     * @param consoleLink New value of property consoleLink.
     */
    private void setConsoleLink(String consoleLink) {
        // Like the other link setters, this stores the target only as the visible text of the link
        // area.
        consoleLinkTextArea.setText(consoleLink);
    }

    /** Getter for property consoleLink.
     * @return Value of property consoleLink.
     */
    private String getConsoleLink() {
        return consoleLinkTextArea.getText();
    }

    /** Setter for property documentationLink.
     * @param documentationLink New value of property documentationLink.
     */
    private void setDocumentationLink(String documentationLink) {
        documentationLinkTextArea.setText(documentationLink);
    }

    /** Getter for property documentationLink.
     * @return Value of property documentationLink.
     */
    private String getDocumentationLink() {
        return documentationLinkTextArea.getText();
    }

    /** Setter for property serverStartLocation.
     * @param serverStartLocation New value of property serverStartLocation.
     */
    public void setServerStartLocation(String serverStartLocation) {
        // This setter is public so the shown start-script path can be set from outside; preinit
        // sets it from wasp.home.
        serverLocationTextField.setText(serverStartLocation);
    }

    /**
     * Looks the browser up with "which" and, if found, opens the link in it.
     * @param browser browser executable name
     * @param link link to open
     * @return true if the browser was found and launched
     */
    private boolean launchUnixBrowser(String browser, String link) {
       // Stays false on any exception, so a launch that throws lets the next browser be tried.
       boolean result = false;
       try {
            // Runs "which" for the named browser and reads its whole standard output one byte at a
            // time, casting each byte to a char.
            String command = new String("which " + browser);
            Process p = Runtime.getRuntime().exec(command);
            StringBuffer b = new StringBuffer("");
            java.io.InputStream in = p.getInputStream();
            int c;

            while((c = in.read()) != -1) { b.append((char)c); }
            in.close();
            // The unused error and input streams are closed. The method reads output until end of
            // stream but never waits for the process's exit code.
            p.getErrorStream().close();
            p.getOutputStream().close();
            String odpoved = new String(b);
            // Empty output, or output containing "which: no", counts as not found. Otherwise the
            // output is taken as the browser path and run with the link. Runtime.exec(String)
            // splits on whitespace, so a trailing newline in odpoved only separates arguments.
            if ( (odpoved.indexOf("which: no") == -1) && (!odpoved.equals("")) )  {
               Runtime.getRuntime().exec(new String(odpoved + " " + link));
               // true means only that exec started without throwing, not that the browser actually
               // showed the page.
               result = true;
          }
       }
       catch(Exception f) { }
       return result;
    }

    /**
     * Opens the link in a browser.
     * @param link link to open
     */
    private void openLink(String link) {
        // Windows detection uses the same substring tests as preinit's choice of start script.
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
              // rundll32 with url.dll,FileProtocolHandler passes the link to the Windows handler
              // registered for its type. exec does not wait, so only a failure to start rundll32
              // itself reaches the catch.
              String command = new String("rundll32 url.dll,FileProtocolHandler " + link);
              System.out.println(command);
              Runtime.getRuntime().exec(command);
           } catch(Exception g) {
              // The error text is looked up from a freshly loaded bundle at the same path rather
              // than from the bundle field.
              showErrorMessage(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString ("ERR_BrowserLaunch"), "Error");
           }
        } else {
            // replace all spaces with %20
            StringBuffer escapedLink = new StringBuffer();
            // Runtime.exec(String) splits the command on whitespace, so a space left in the link
            // would break it into separate arguments for the browser.
            for (int i = 0; i < link.length(); i++) {
                if (link.charAt(i) == ' ') {
                    escapedLink.append("%20");
                } else {
                    escapedLink.append(link.charAt(i));
                }
            }
            String lnk = (link.indexOf("://") == -1) ? "file://" + escapedLink.toString() : escapedLink.toString();

            // Browsers are tried in the order mozilla, konqueror, netscape. The && chain stops at
            // the first one that launches, and the error dialog appears only when all three fail.
            if ( (!launchUnixBrowser("mozilla", lnk)) && (!launchUnixBrowser("konqueror", lnk)) && (!launchUnixBrowser("netscape", lnk)) ) {
                showErrorMessage(java.util.ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString ("ERR_BrowserLaunch"), "Error");
           }
        }
    }

    /**
     * Gets url of administration console
     * @return URL of administration console
     */
    public String getConsoleURL() {
        return new String("http://" + DomainPanel.DNAME + ":" + DomainPanel.HTTP_PORT + "/" + "admin/console");
    }

    /**
     * These components are created in initComponents. The three link areas also hold the targets
     * that the click handlers open, so changing their text changes where a click leads.
     */
    private javax.swing.JTextArea completeTextArea;
    private javax.swing.JTextArea consoleLinkTextArea;
    private javax.swing.JTextArea consoleTextArea;
    private javax.swing.JTextArea documentationLinkTextArea;
    private javax.swing.JTextArea documentationTextArea;
    private javax.swing.JTextField serverLocationTextField;
    private javax.swing.JTextArea serverTextArea;
    private javax.swing.JTextArea securityInfoTextArea;
    private javax.swing.JTextArea securityDocLinkTextArea;

}
