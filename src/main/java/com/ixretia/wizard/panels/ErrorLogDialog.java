/*
 * Shows a dialog after a failed install that reports an error message, the path of the install log
 * and a mail address, with a button that toggles an inline view of the log's contents. The
 * constructor stores its arguments and the two toggle captions, builds the layout in
 * initComponents, centres the window on the screen, reads the log file into the log text area and
 * then hides the log panel, so the dialog opens compact. The log location and the mail address are
 * drawn as underlined links whose colour changes on hover. Clicking either link sends its target
 * to the Windows URL handler through rundll32, or on other systems to the first of three browser
 * commands that the which command can locate. The showingErrorLog flag and the current window size
 * drive the toggle, which grows or shrinks the window by a fixed height.
 */
package com.ixretia.wizard.panels;

import com.ixretia.wizard.Wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ResourceBundle;

/**
 *
 * This is a dialog showed when install process failed.
 *
 */
public class ErrorLogDialog extends javax.swing.JDialog {

    /**
     * Text shown beside the error icon; initComponents reads it, so it must be assigned before
     * that call.
     */
    private String errorMessage;
    private String dialogTitle;
    /**
     * Path of the install log: loadErrorLog reads this file, the link field displays it, and a
     * click passes it unchanged to the URL handler or browser command.
     */
    private String errorLogLocation;
    private Wizard wizard;
    /**
     * True while the log panel is visible; it starts false, so the dialog opens with the log
     * hidden and the button showing the show caption.
     */
    private boolean showingErrorLog = false;
    /**
     * Both captions are loaded once in the constructor, and the toggle button switches its text
     * between them.
     */
    private String showErrorLogCaption;
    private String hideErrorLogCaption;
    /**
     * Window size taken at the start of each toggle, before ERROR_LOG_HEIGHT is added to or
     * subtracted from its height.
     */
    private Dimension dimension;
    /**
     * Pixels added to the window height when the log opens and removed when it closes; for
     * example, a 450x300 window becomes 450x500 and then returns to 450x300.
     */
    private final static int ERROR_LOG_HEIGHT = 200;
    /**
     * Resting colour of both link fields, applied to the text and to the underline;
     * HOVER_LINK_COLOR replaces it while the pointer is over a link.
     */
    private final static Color LINK_COLOR = Color.blue;
    private final static Color HOVER_LINK_COLOR = Color.red;

    /**
     * Builds the dialog over parent; wizard supplies the theme colours by key and is used inside
     * initComponents, so it must be non-null.
     */
    public ErrorLogDialog(java.awt.Frame parent, boolean modal,
                          String errorMessage,
                          String dialogTitle,
                          String errorLogLocation,
                          Wizard wizard) {

        super(parent, modal);
        this.errorMessage = errorMessage;
        this.dialogTitle = dialogTitle;
        this.errorLogLocation = errorLogLocation;
        this.wizard = wizard;
        // The captions are looked up before initComponents because it sets the button text from
        // them; a missing bundle or key throws MissingResourceException, and the dialog is never
        // built.
        this.showErrorLogCaption =
                ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").
                getString("CPT_ErrorLogDialog.ErrorLogButton.Show");
        this.hideErrorLogCaption =
                ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").
                getString("CPT_ErrorLogDialog.ErrorLogButton.Hide");
        initComponents();
        setLocationRelativeTo(null);
        // Runs after initComponents because it writes into errorLogTextArea, which does not exist
        // before that call.
        loadErrorLog();
        // Hides the log panel to match the initial false flag; this happens after pack, so the
        // window size itself is not changed here.
        errorLogPanel.setVisible(showingErrorLog);
        dimension = this.getSize();

    }

    /**
     * Initial setup of graphical components
     */
    private void initComponents() {
        // Every Swing field is created here and stays null until this method runs, so no handler
        // and no loadErrorLog call may come earlier.
        messagePanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        errorMessageTextArea = new javax.swing.JTextArea();
        errorLogLocationTextArea = new javax.swing.JTextArea();
        errorLogLocationTextField = new javax.swing.JTextField();
        mailTextArea = new javax.swing.JTextArea();
        mailTextField = new javax.swing.JTextField();
        buttonPanel = new javax.swing.JPanel();
        showErrorLogButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        errorLogPanel = new javax.swing.JPanel();
        errorLogSeparator = new javax.swing.JSeparator();
        errorLogLabel = new javax.swing.JLabel();
        errorLogScrollPane = new javax.swing.JScrollPane();
        errorLogTextArea = new javax.swing.JTextArea();
        java.awt.GridBagConstraints gridBagConstraints;

        // The content pane has two rows: messagePanel on top and errorLogPanel beneath it.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        setTitle(dialogTitle);
        // The background comes from the wizard theme by key; each panel and text component below
        // copies getBackground(), so the dialog reads as one surface.
        setBackground(wizard.getColor("CLR_Content.Background"));
        // Closing from the title bar goes through closeDialog, the same path the Close button
        // takes, so the window is hidden and disposed either way.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Row 0 holds the icon in column 0 and the message in column 1; rows 1 to 5 span both
        // columns with the location label, location link, mail label, mail link and the button
        // row.
        messagePanel.setLayout(new java.awt.GridBagLayout());

        messagePanel.setBackground(getBackground());
        iconLabel.setBackground(getBackground());
        // Uses the look and feel's standard error icon, so it matches the platform's option panes.
        iconLabel.setIcon(javax.swing.UIManager.getIcon("OptionPane.errorIcon"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        messagePanel.add(iconLabel, gridBagConstraints);

        // The area is styled as a wrapped, read-only label: same background as the dialog, no
        // editing and bold text.
        errorMessageTextArea.setBackground(getBackground());
        errorMessageTextArea.setEditable(false);
        errorMessageTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        errorMessageTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorMessageTextArea.setLineWrap(true);
        errorMessageTextArea.setText(errorMessage);
        errorMessageTextArea.setWrapStyleWord(true);
        errorMessageTextArea.setMinimumSize(new java.awt.Dimension(400, 17));
        // Fixes the message column at 400 pixels wide, tall enough for the wrapped message.
        errorMessageTextArea.setSize(400, Short.MAX_VALUE);
        // The preferred height is read only after the width has been fixed, so the line wrap is
        // measured at 400 pixels.
        errorMessageTextArea.setPreferredSize(new java.awt.Dimension(400, errorMessageTextArea.getPreferredSize().height));
        // Selection colours equal the normal colours, so selecting text in this read-only area
        // shows no highlight.
        errorMessageTextArea.setSelectedTextColor(errorMessageTextArea.getForeground());
        errorMessageTextArea.setSelectionColor(errorMessageTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        // The message column takes all extra width, so the icon column stays at the icon's own
        // size.
        gridBagConstraints.weightx = 1.0;
        messagePanel.add(errorMessageTextArea, gridBagConstraints);

        errorLogLocationTextArea.setBackground(getBackground());
        errorLogLocationTextArea.setEditable(false);
        errorLogLocationTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        errorLogLocationTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorLogLocationTextArea.setLineWrap(true);
        errorLogLocationTextArea.setText(java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.LocationLabel"));
        errorLogLocationTextArea.setWrapStyleWord(true);
        errorLogLocationTextArea.setSelectedTextColor(errorLogLocationTextArea.getForeground());
        errorLogLocationTextArea.setSelectionColor(errorLogLocationTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 16, 0, 12);
        messagePanel.add(errorLogLocationTextArea, gridBagConstraints);

        errorLogLocationTextField.setBackground(getBackground());
        errorLogLocationTextField.setEditable(false);
        errorLogLocationTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        // Link styling: the link colour plus a one-pixel bottom MatteBorder in the same colour
        // draw an underline, and the mouse handlers swap both on hover.
        errorLogLocationTextField.setForeground(LINK_COLOR);
        errorLogLocationTextField.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        errorLogLocationTextField.setText(errorLogLocation);
        errorLogLocationTextField.setBorder(new javax.swing.border.MatteBorder(new java.awt.Insets(0, 0, 1, 0), errorLogLocationTextField.getForeground()));
        errorLogLocationTextField.setAutoscrolls(false);
        // A click opens the log, and entering or leaving recolours the link.
        errorLogLocationTextField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                errorLogLocationTextFieldMouseClicked(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                errorLogLocationTextFieldMouseExited(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                errorLogLocationTextFieldMouseEntered(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 0, 20);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        messagePanel.add(errorLogLocationTextField, gridBagConstraints);

        mailTextArea.setBackground(getBackground());
        mailTextArea.setEditable(false);
        mailTextArea.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        mailTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        mailTextArea.setLineWrap(true);
        mailTextArea.setText(java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.MailLabel"));
        mailTextArea.setWrapStyleWord(true);
        // Takes its selection colours from the location label, which was given the same foreground
        // and background, so selection stays invisible here as well.
        mailTextArea.setSelectedTextColor(errorLogLocationTextArea.getForeground());
        mailTextArea.setSelectionColor(errorLogLocationTextArea.getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 16, 0, 12);
        messagePanel.add(mailTextArea, gridBagConstraints);

        mailTextField.setBackground(getBackground());
        mailTextField.setEditable(false);
        mailTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        mailTextField.setForeground(LINK_COLOR);
        // Shows the bundle's mail address; openMailInBrowser reads the same key to build the
        // mailto link.
        mailTextField.setText(java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.Mail"));
        mailTextField.setBorder(new javax.swing.border.MatteBorder(new java.awt.Insets(0, 0, 1, 0), mailTextField.getForeground()));
        mailTextField.setAutoscrolls(false);
        mailTextField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                mailTextFieldMouseClicked(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                mailTextFieldMouseExited(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                mailTextFieldMouseEntered(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 0, 20);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        messagePanel.add(mailTextField, gridBagConstraints);

        // One row with two equal cells and a 5-pixel gap, so the toggle button and Close always
        // get the same width.
        buttonPanel.setLayout(new java.awt.GridLayout(1, 2, 5, 0));

        buttonPanel.setBackground(getBackground());
        // The flag is false at this point, so the button starts with the show caption.
        showErrorLogButton.setText(showingErrorLog ? hideErrorLogCaption : showErrorLogCaption);
        showErrorLogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showErrorLogButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(showErrorLogButton);

        closeButton.setText(java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("CPT_ErrorLogDialog.CloseButton"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(closeButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(11, 16, 11, 16);
        // Anchored east, so the button row sits against the right edge of the message panel.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        messagePanel.add(buttonPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // Anchored north with no vertical weight, so the message block keeps its height at the top
        // while the log panel absorbs any change.
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(messagePanel, gridBagConstraints);

        // The log panel stacks a separator, a label and a scroll pane, with the scroll pane taking
        // all remaining space.
        errorLogPanel.setLayout(new java.awt.GridBagLayout());

        errorLogPanel.setBackground(getBackground());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
        errorLogPanel.add(errorLogSeparator, gridBagConstraints);

        errorLogLabel.setBackground(getBackground());
        errorLogLabel.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorLogLabel.setText(java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.LogLabel"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
        errorLogPanel.add(errorLogLabel, gridBagConstraints);

        errorLogScrollPane.setViewportView(errorLogTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Fill in both directions with full weight lets the log view grow with the panel when the
        // window is enlarged.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        errorLogPanel.add(errorLogScrollPane, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // This is the only nonzero vertical weight in the content pane, so the extra 200 pixels
        // from a toggle all go to the log panel.
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 12, 12);
        getContentPane().add(errorLogPanel, gridBagConstraints);

        // Sizes the window to the preferred sizes while the log panel is still visible and before
        // the log text has been loaded.
        pack();
    }

    /**
     * A click on the mail address opens a mailto link for it.
     */
    final void mailTextFieldMouseClicked(java.awt.event.MouseEvent evt) {
        openMailInBrowser();
    }

    /**
     * Restores the resting colour on both the text and the underline; the border is rebuilt
     * because a MatteBorder keeps the colour it was created with.
     */
    final void mailTextFieldMouseExited(java.awt.event.MouseEvent evt) {
        mailTextField.setForeground(LINK_COLOR);
        mailTextField.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0,
            LINK_COLOR));
    }

    /**
     * Switches the text and the underline to the hover colour by rebuilding the border in that
     * colour.
     */
    final void mailTextFieldMouseEntered(java.awt.event.MouseEvent evt) {
        mailTextField.setForeground(HOVER_LINK_COLOR);
        mailTextField.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0,
            HOVER_LINK_COLOR));
    }

    /**
     * A click on the log path opens the log file.
     */
    final void errorLogLocationTextFieldMouseClicked(java.awt.event.MouseEvent
        evt) {
        openErroLogInBrowser();
    }

    /**
     * Returns the log link to its resting colour, rebuilding the underline border.
     */
    final void errorLogLocationTextFieldMouseExited(java.awt.event.MouseEvent
        evt) {
        errorLogLocationTextField.setForeground(LINK_COLOR);
        errorLogLocationTextField.
            setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0,
            LINK_COLOR));
    }

    /**
     * Gives the log link its hover colour, rebuilding the underline border.
     */
    final void errorLogLocationTextFieldMouseEntered(java.awt.event.MouseEvent
        evt) {
        errorLogLocationTextField.setForeground(HOVER_LINK_COLOR);
        errorLogLocationTextField.
            setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 0,
            HOVER_LINK_COLOR));
    }


    /**
     * Passes null because closeDialog does not read its event argument.
     */
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        closeDialog(null);
    }

    /**
     * Flips the log view and resizes the window around it; for example, a 500x320 window becomes
     * 500x520 when shown and returns to 500x320 when hidden.
     */
    private void showErrorLogButtonActionPerformed(java.awt.event.
                                                   ActionEvent evt) {
        showingErrorLog = !showingErrorLog;
        // Re-read on every click, so a window the user has resized grows or shrinks from its
        // current height.
        dimension = this.getSize();
        if (showingErrorLog) {
            showErrorLogButton.setText(hideErrorLogCaption);
            errorLogPanel.setVisible(true);
            setSize((int) dimension.getWidth(), (int) dimension.getHeight() +
                    ERROR_LOG_HEIGHT);
        } else {
            showErrorLogButton.setText(showErrorLogCaption);
            errorLogPanel.setVisible(false);
            setSize((int) dimension.getWidth(), (int) dimension.getHeight() -
                    ERROR_LOG_HEIGHT);
        }
        // validate lays the container out again after the visibility change and the new size, and
        // repaint then redraws it.
        validate();
        repaint();
    }

    /** Closes the dialog */
    final void closeDialog(java.awt.event.WindowEvent evt) {
        // Hides and then disposes, releasing the native window; both the window-closing listener
        // and the Close button end here.
        setVisible(false);
        dispose();
    }

    /**
     * Reads the log line by line into a buffer, ending each line with the platform line separator,
     * then appends the whole buffer in one call and moves the caret to the top.
     */
    private void loadErrorLog() {
        StringBuffer bucket = new StringBuffer();
        BufferedReader logFile = null;
        try {
            logFile = new BufferedReader(new FileReader(
                    errorLogLocation));
            String strBuff;
            // The area is cleared only once the file has opened successfully.
            errorLogTextArea.setText("");
            String term = System.getProperty("line.separator");

            while ((strBuff = logFile.readLine()) != null) {
                bucket.append(strBuff);
                bucket.append(term);
            }
        } catch (Exception e) {
            // Any failure, including a missing file or a null path, appends this notice instead of
            // throwing; lines read before a failure part-way through the file still appear, after
            // the notice, because the buffer is appended later.
            errorLogTextArea.append("\nError when reading installation log");
        } finally {
            // Closing is attempted whenever the reader was created, and a failure while closing is
            // ignored.
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (Exception e) {
                }
            }
        }
        errorLogTextArea.append(bucket.toString());
        // Moves the caret to the start, so the scroll pane shows the first line rather than the
        // end of the appended text.
        errorLogTextArea.setCaretPosition(0);
    }

    private void openMailInBrowser() {
        // An os.name containing Windows or dos selects the rundll32 path; any other name uses the
        // browser fallback chain.
        String osName = System.getProperty("os.name");
        boolean isWin = false;
            if (osName.indexOf("Windows") != -1)
                isWin = true;
            if (osName.indexOf("dos") != -1)
                isWin = true;
                // The else further down pairs with this if rather than with the try; the try wraps
                // only the Windows launch.
                if(isWin)
                try {
                    // exec splits this single string on whitespace into the program and its
                    // arguments, with mailto: joined directly to the address.
                    String command = new String(
                            "rundll32 url.dll,FileProtocolHandler mailto:" +
                                                java.util.ResourceBundle.
                                                getBundle(
                                                        "com/ixretia/wizard/resources/CoreBundle")
                                                .getString(
                                                        "LBL_ErrorLogDialog.Mail"));
                    // The command is echoed to standard output before it runs, and any exception
                    // from exec is swallowed.
                    System.out.println(command);
                    Runtime.getRuntime().exec(command);
                } catch (Exception e) {
                }
        else {
            // Each fallback runs only if the previous call returned false, so at most one browser
            // is started.
            if (!launchUnixBrowser("mozilla", "mailto:" + java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.Mail"))) {
                if (!launchUnixBrowser("konqueror", "mailto:" + java.util.ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.Mail"))) {
                    launchUnixBrowser("netscape", "mailto:" + 
                    java.util.ResourceBundle.
                    getBundle("com/ixretia/wizard/resources/CoreBundle").getString("LBL_ErrorLogDialog.Mail"));
                }
            }
        }

    }

    private void openErroLogInBrowser() {
        // Uses the same detection and launch paths as the mail link, with the raw log path as the
        // target and no scheme prefix.
        String osName = System.getProperty("os.name");
        boolean isWin = false;
            if (osName.indexOf("Windows") != -1)
                isWin = true;
            if (osName.indexOf("dos") != -1)
                isWin = true;

            if(isWin)
                try {
                    // The log path is appended directly after the handler name, separated by one
                    // space.
                    String command = new String(
                            "rundll32 url.dll,FileProtocolHandler " + errorLogLocation);
                    System.out.println(command);
                    Runtime.getRuntime().exec(command);
                } catch (Exception e) {
                }
        else {
            // Same three-step fallback as the mail link, each step tried only after the one before
            // it fails.
            if (!launchUnixBrowser("mozilla", errorLogLocation)) {
                if (!launchUnixBrowser("konqueror", errorLogLocation)) {
                    launchUnixBrowser("netscape", errorLogLocation);
                }
            }
        }

    }


    /**
     * Runs which for the browser name, reads its whole output, and if a path came back, starts
     * that path with link as its only argument.
     */
    private boolean launchUnixBrowser(String browser, String link) {
        boolean result = false;
        try {
            String command = new String("which " + browser);
            // which runs as a separate process, and its output is read to the end of the stream
            // before the answer is examined.
            Process child = Runtime.getRuntime().exec(command);
            StringBuffer b = new StringBuffer("");
            // Read the path printed by 'which'
            InputStream in = child.getInputStream();
            int c;
            while ((c = in.read()) != -1) {
                // Each byte is cast directly to a char, so the path is read as single-byte
                // characters.
                b.append((char) c);
            }
            // All three streams of the child process are closed once its output has been read.
            in.close();
            child.getErrorStream().close();
            child.getOutputStream().close();
            String odpoved = new String(b);
            // A non-empty answer without "which: no" counts as found. result is set only after the
            // launch succeeds, so a failed launch lets the caller's fallback chain try the next
            // browser.
            if (odpoved.indexOf("which: no") == -1 && !odpoved.equals("")) {
                // The command is the trimmed path printed by which, with the link passed as a
                // single argument.
                Runtime.getRuntime().exec(new String[] {odpoved.trim(), link});
                // Set only after exec returns, so an exception thrown by the launch leaves the
                // result false.
                result = true;
            }
        } catch (Exception e) {
        }
        // false covers a browser that was not found, an empty answer, and any exception from
        // either exec call or from the read.
        return result;
    }

    /**
     * Swing children, all assigned in initComponents; messagePanel, buttonPanel and errorLogPanel
     * hold the others.
     */
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel errorLogLabel;
    private javax.swing.JTextArea errorLogLocationTextArea;
    private javax.swing.JTextField errorLogLocationTextField;
    private javax.swing.JPanel errorLogPanel;
    private javax.swing.JScrollPane errorLogScrollPane;
    private javax.swing.JSeparator errorLogSeparator;
    private javax.swing.JTextArea errorLogTextArea;
    private javax.swing.JTextArea errorMessageTextArea;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JTextArea mailTextArea;
    private javax.swing.JTextField mailTextField;
    private javax.swing.JPanel messagePanel;
    private javax.swing.JButton showErrorLogButton;
}
