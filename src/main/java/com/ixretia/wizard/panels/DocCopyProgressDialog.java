/*
 * Shows a dialog for the documentation: it reports extraction progress, shows the target
 * directory, opens the documentation in a browser and closes while recording whether to show it
 * again. The resource bundle path must be set before initComponents, because every label text is
 * read from that bundle. show() starts extraction only the first time in the JVM, using the static
 * flags in AbstractPanel. Extraction is handed to the wizard's settings object, cast to Ifwk, with
 * this dialog passed in so progress can be reported back through setProgress. The open button
 * picks a Windows URL handler or tries several Unix browsers in turn.
 */
package com.ixretia.wizard.panels;

import com.ixretia.ifwk.ifaces.IDocCopyProgressDialog;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.ifwk.util.StringUtils;

import java.awt.GridBagConstraints;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class DocCopyProgressDialog extends JDialog implements
    IDocCopyProgressDialog {
  /**
   * Owning wizard panel, used to reach the wizard settings object and to show error messages.
   */
  private AbstractPanel parent;

  private String resourceBundle;

  /**
   * URL or path handed to the browser; on Unix it may be rewritten in place by openDocumentation.
   */
  private String documentationLink;

  private String documentationDir;

  private JButton closeDialogButton;

  private JLabel docCopyLabel;

  /**
   * Updated through setProgress as extraction advances.
   */
  public JProgressBar docCopyProgressBar;

  private JTextField documentationLocationTextField;

  private JLabel iconLabel;

  private JPanel messagePanel;

  private JButton openInBrowserButton;

  /**
   * When checked at close, the dialog is not meant to be shown again.
   */
  public JCheckBox showDialogCheckBox;

  /** Creates new form DocCopyProgressDialog */
  public DocCopyProgressDialog(java.awt.Frame parent, boolean modal,
      AbstractPanel parentPanel, String link, String dir) {
    super(parent, modal);

    // Important to call setResourceBundle before initComponents!
    setResourceBundle("com/ixretia/wizard/resources/CoreBundle");

    // Builds all widgets, so the text field used below exists only after this call.
    initComponents();
    this.parent = parentPanel;
    this.documentationLink = link;
    this.documentationDir = dir;
    documentationLocationTextField.setText(dir);
  }

  private void initComponents() {
    messagePanel = new javax.swing.JPanel();
    iconLabel = new javax.swing.JLabel();
    docCopyLabel = new javax.swing.JLabel();
    documentationLocationTextField = new javax.swing.JTextField();
    docCopyProgressBar = new javax.swing.JProgressBar();
    showDialogCheckBox = new javax.swing.JCheckBox();
    openInBrowserButton = new javax.swing.JButton();
    closeDialogButton = new javax.swing.JButton();
    GridBagConstraints gridBagConstraints;

    getContentPane().setLayout(new java.awt.GridBagLayout());

    // Each localized string is looked up in the bundle named by resourceBundle, so a bundle path
    // left unset fails here.
    setTitle(ResourceBundle.getBundle(resourceBundle).getString(
        "TTL_WelcomePanel.DocCopyProgressDialog"));
    setBackground(java.awt.Color.white);
    // Closing from the window frame goes through closeDialog, which leaves
    // AbstractPanel.showDocDialog unchanged, unlike the Close button.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        closeDialog(evt);
      }
    });

    messagePanel.setLayout(new java.awt.GridBagLayout());

    iconLabel.setIcon(javax.swing.UIManager.getIcon("OptionPane.informationIcon"));
    gridBagConstraints = new java.awt.GridBagConstraints();
    // Spans two rows so the icon sits beside both the message label and the location field.
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    messagePanel.add(iconLabel, gridBagConstraints);

    docCopyLabel.setBackground(getBackground());
    docCopyLabel.setForeground(new java.awt.Color(102, 102, 163));
    docCopyLabel.setText(ResourceBundle.getBundle(resourceBundle).getString(
        "LBL_WelcomePanel.DocCopyProgressDialog.Exctracting"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 16, 0, 0);
    messagePanel.add(docCopyLabel, gridBagConstraints);

    documentationLocationTextField.setBackground(getBackground());
    documentationLocationTextField.setEditable(false);
    documentationLocationTextField.setBorder(null);
    gridBagConstraints = new GridBagConstraints();
    // Column 1, row 1 puts the location under the message label, to the right of the icon.
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 24, 0, 8);
    messagePanel.add(documentationLocationTextField, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 16);
    // The message panel fills row 0 across both columns of the content pane.
    getContentPane().add(messagePanel, gridBagConstraints);

    docCopyProgressBar.setBackground(getBackground());
    docCopyProgressBar.setForeground(new java.awt.Color(102, 102, 163));
    // Paints the value as text on the bar, e.g. 40 shows 40% with the default 0 to 100 range.
    docCopyProgressBar.setStringPainted(true);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(11, 16, 0, 16);
    getContentPane().add(docCopyProgressBar, gridBagConstraints);

    showDialogCheckBox.setBackground(getBackground());
    showDialogCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    showDialogCheckBox.setText(ResourceBundle.getBundle(resourceBundle).getString(
        "CPT_WeLcomePanel.DocCopyProgressDialog.ShowDialogCheckBox"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 16);
    getContentPane().add(showDialogCheckBox, gridBagConstraints);

    openInBrowserButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    openInBrowserButton.setText(ResourceBundle.getBundle(resourceBundle).getString(
        "CPT_WeLcomePanel.DocCopyProgressDialog.OpenDocumentationButton"));
    openInBrowserButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        openInBrowserButtonActionPerformed(evt);
      }
    });

    // Row 3 holds the open button on the left (WEST) and the close button on the right (EAST).
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(16, 16, 16, 16);
    getContentPane().add(openInBrowserButton, gridBagConstraints);

    closeDialogButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    closeDialogButton.setText(ResourceBundle.getBundle(resourceBundle).getString(
        "CPT_WeLcomePanel.DocCopyProgressDialog.CloseButton"));
    closeDialogButton.setMaximumSize(new java.awt.Dimension(105, 27));
    closeDialogButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        closeDialogButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(16, 16, 16, 16);
    getContentPane().add(closeDialogButton, gridBagConstraints);

    // Sizes the dialog to the preferred sizes of the laid out components.
    pack();
  }

  private void closeDialogButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // The flag is the inverse of the checkbox: checked means stop showing the dialog.
    AbstractPanel.showDocDialog = !showDialogCheckBox.isSelected();
    setVisible(false);
    dispose();
  }

  private void openInBrowserButtonActionPerformed(java.awt.event.ActionEvent evt) {
    openDocumentation();
  }

  /** Closes the dialog */
  final void closeDialog(java.awt.event.WindowEvent evt) {
    setVisible(false);
    dispose();
  }

  public void show() {
    super.show();
    // docExtracted is static, so extraction runs once per JVM; it is set only after
    // extractDocumentation returns, so an exception leaves it false. Later shows switch to the
    // location message and hide the progress bar.
    if (!AbstractPanel.docExtracted) {
      extractDocumentation();
      AbstractPanel.docExtracted = true;
    } else {
      setLabelText(false);
      docCopyProgressBar.setVisible(false);
      validate();
      repaint();
    }
  }

  /**
   * true selects the extracting message, false the documentation location message.
   */
  private void setLabelText(boolean extracting) {
    if (extracting) {
      docCopyLabel.setText(ResourceBundle.getBundle(resourceBundle).getString(
          "LBL_WelcomePanel.DocCopyProgressDialog.Exctracting"));
    } else {
      docCopyLabel.setText(ResourceBundle.getBundle(resourceBundle).getString(
          "LBL_WelcomePanel.DocCopyProgressDialog.Location"));
    }
  }

  /**
   * Callback for the extractor; the value goes straight to the progress bar and invalidate marks
   * the layout for revalidation.
   */
  public void setProgress(int value) {
    Ifwk settings = (Ifwk) parent.getParentWizard().getSettingsObject();
    this.docCopyProgressBar.setValue(value);
    invalidate();
  }

  /** Extracts the documentation into the documentation directory */
  public void extractDocumentation() {
    // Passes this dialog as the progress target and documentationDir as the destination.
    Ifwk ifwk = (Ifwk) parent.getParentWizard().getSettingsObject();
    ifwk.extractDocumentationToTmp(this, documentationDir);
  }

  /** Opens documentation in a web browser */
  public void openDocumentation() {
    // isWin is set when os.name contains "Windows" or "dos"; everything else takes the Unix
    // branch.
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
        // rundll32 with url.dll,FileProtocolHandler opens the link in the handler registered for
        // it.
        String command = new String("rundll32 url.dll,FileProtocolHandler "
            + documentationLink);
        System.out.println(command);
        // If the command cannot be started, the same error as on Unix is shown.
        Runtime.getRuntime().exec(command);
      } catch (Exception e) {
        parent.showErrorMessage("Cannot launch web browser...", "Error");
      }
    } else {
      if (documentationLink.indexOf(" ") > -1) { // There is a white space in
        // the docLink path
        documentationLink = StringUtils.replace(documentationLink, " ", "%20");
        documentationLink = new String("file://" + documentationLink);
      }
      // Browsers are tried in a fixed order; the first successful launch returns.
      if (launchUnixBrowser("mozilla", documentationLink)) {
        // Success, everything is OK
        return;
      }
      if (launchUnixBrowser("konqueror", documentationLink)) {
        // Success, everything is OK
        return;
      }
      if (launchUnixBrowser("netscape", documentationLink)) {
        // Success, everything is OK
        return;
      }
      // Cannot launch browsers, print message
      parent.showErrorMessage("Cannot launch web browser...", "Error");
    }
  }

  /**
   * Trying to launch browser passed as parameter (mozilla, konqueror or
   * netscape).
   */
  public boolean launchUnixBrowser(String browser, String link) {
    // Looks the browser up with which, then runs the found path with the link. true only means a
    // process was started, not that the page opened.
    boolean result = false;
    try {
      String command = new String("which " + browser);
      Process child = Runtime.getRuntime().exec(command);
      StringBuffer b = new StringBuffer("");
      InputStream in = child.getInputStream();
      int c;
      // Reads the whole standard output of which until end of stream.
      while ((c = in.read()) != -1) {
        b.append((char) c);
      }
      in.close();
      child.getErrorStream().close();
      child.getOutputStream().close();
      String odpoved = new String(b);
      // Output containing "which: no", or no output at all, counts as not found. The trailing
      // newline of the path is harmless because exec treats it as a separator.
      if (odpoved.indexOf("which: no") == -1 && !odpoved.equals("")) { // Browser
        // exists
        Runtime.getRuntime().exec(new String(odpoved + " " + link));
        result = true;
      }
    } catch (Exception e) {
    }
    // Any exception from lookup or launch is swallowed and yields false, so the caller moves on to
    // the next browser.
    return result;
  }

  /**
   * Must be called before initComponents, as the constructor does.
   */
  public void setResourceBundle(String path) {
    resourceBundle = path;
  }
}
