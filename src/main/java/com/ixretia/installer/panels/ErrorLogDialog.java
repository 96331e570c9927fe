/*
 * Builds a dialog that reports an installation error: a bold message next to the look-and-feel
 * error icon, the log file path and a mail address shown as underlined clickable links, and a
 * collapsible panel holding the log file's text. The constructor stores its arguments and the
 * toggle captions, builds the form in initComponents, reads the log into the text area and then
 * hides the log panel. The show/hide button flips showingErrorLog and grows or shrinks the dialog
 * by ERROR_LOG_HEIGHT. Clicking a link starts an external program: rundll32 on Windows, otherwise
 * the first of mozilla, konqueror and netscape that which finds and that launches. Colors come
 * from the Wizard by key.
 */
package com.ixretia.installer.panels;

import com.ixretia.wizard.Wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * Dialog frame that shows error msg and displays log.
 *
 */
public class ErrorLogDialog extends JDialog {

    private String errorMessage;
    private String dialogTitle;
    private String errorLogLocation;
    private Wizard wizard;
    /**
     * True while the log panel is shown; starts false and is flipped only by the show/hide button,
     * and it also picks the toggle button's first caption in initComponents.
     */
    private boolean showingErrorLog = false;
    private String showErrorLogCaption;
    private String hideErrorLogCaption;
    /**
     * Dialog size taken at the end of construction and refreshed by the toggle handler just before
     * each resize, so it holds the size from before the latest toggle.
     */
    private Dimension dimension;

    /**
     * Showing adds this amount and hiding subtracts it from the current height, so a show followed
     * by a hide returns to the starting height, e.g. 300 to 500 and back to 300.
     */
    private static final int ERROR_LOG_HEIGHT = 200;                                 // additional height of wizard frame, where error log is showen

    /**
     * The mouse handlers swap between these two colors for both the link text and its one-pixel
     * underline border.
     */
    private static final Color LINK_COLOR = Color.blue;                                           // default color of hypertext link
    private static final Color HOVER_LINK_COLOR = Color.red;                                           // color of hypertext link when mouse curson enteres its area

    /**
     * Widget fields are all null until initComponents creates them, so nothing may touch them
     * before that call.
     */
    private JTextField mailTextField;
    private JTextArea mailTextArea;
    private JPanel errorLogPanel;
    private JTextArea errorMessageTextArea;
    private JSeparator errorLogSeparator;
    private JLabel errorLogLabel;
    private JLabel iconLabel;

    private JScrollPane errorLogScrollPane;
    private JTextArea errorLogLocationTextArea;
    private JTextField errorLogLocationTextField;
    private JTextArea errorLogTextArea;
    private JPanel messagePanel;
    private JPanel buttonPanel;
    private JButton showErrorLogButton;
    private JButton closeButton;

    /**
     * Creates new form dialog.
     *
     * @param parent           Parent frame.
     * @param modal            Is modal.
     * @param errorMessage     Error message to be shown.
     * @param dialogTitle      Title of error dialog.
     * @param errorLogLocation Path of the error log file.
     * @param wizard           Wizard.
     */
    public ErrorLogDialog(Frame parent, boolean modal,  String errorMessage, String dialogTitle, final String errorLogLocation, Wizard wizard) {
        // Passes the owner frame and modality to JDialog before any form setup.
        super(parent, modal);
        this.errorMessage      = errorMessage;
        this.dialogTitle       = dialogTitle;
        this.errorLogLocation  = errorLogLocation;
        this.wizard            = wizard;
        // Both captions are loaded before initComponents because it uses them to label the toggle
        // button.
        this.showErrorLogCaption            = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_ErrorLogDialog.ErrorLogButton.Show");
        this.hideErrorLogCaption            = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_ErrorLogDialog.ErrorLogButton.Hide");

        // initComponents reads dialogTitle, errorMessage, errorLogLocation and wizard from the
        // fields, so the assignments above must come first.
        initComponents();
        // A null argument centers the dialog on the screen rather than over the parent frame.
        setLocationRelativeTo(null);

        // Runs after initComponents because it writes into errorLogTextArea, which exists only
        // once the form is built.
        loadErrorLog();
        // pack() ran while the log panel was still visible, so the packed size already counts the
        // log area; hiding it here does not resize the dialog.
        errorLogPanel.setVisible(showingErrorLog);
        dimension = getSize();
    }

    /*
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // All widgets are created up front so that later setup steps and listeners can refer to
        // any of them.
        messagePanel = new JPanel();
        iconLabel = new JLabel();
        errorMessageTextArea = new JTextArea();
        errorLogLocationTextArea = new JTextArea();
        errorLogLocationTextField = new JTextField();
        mailTextArea = new JTextArea();
        mailTextField = new JTextField();
        buttonPanel = new JPanel();
        showErrorLogButton = new JButton();
        closeButton = new JButton();
        errorLogPanel = new JPanel();
        errorLogSeparator = new JSeparator();
        errorLogLabel = new JLabel();
        errorLogScrollPane = new JScrollPane();
        errorLogTextArea = new JTextArea();
        GridBagConstraints gridBagConstraints;

        // The content pane holds two rows: messagePanel in row 0 and errorLogPanel in row 1.
        getContentPane().setLayout(new GridBagLayout());

        setTitle(dialogTitle);
        // Every panel and text area below copies getBackground(), so this wizard color has to be
        // set before them to take effect.
        setBackground(wizard.getColor("CLR_Content.Background"));
        // Closing from the title bar goes through closeDialog, the same path as the Close button,
        // so both hide and dispose the dialog.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Row 0 holds the icon in column 0 and the message in column 1; rows 1 to 5 span both
        // columns for the location text, location link, mail text, mail link and buttons.
        messagePanel.setLayout(new GridBagLayout());

        messagePanel.setBackground(getBackground());
        iconLabel.setBackground(getBackground());
        iconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        messagePanel.add(iconLabel, gridBagConstraints);

        // A read-only, wrapping text area with the dialog background acts as a multi-line label.
        errorMessageTextArea.setBackground(getBackground());
        errorMessageTextArea.setEditable(false);
        errorMessageTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
        errorMessageTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorMessageTextArea.setLineWrap(true);
        errorMessageTextArea.setText(errorMessage);
        errorMessageTextArea.setWrapStyleWord(true);
        // Setting the size to 400x17 pins the wrap width, so the wrapped message does not stretch
        // the dialog to the width of its longest line, while its preferred height follows the wrapped lines.
        errorMessageTextArea.setMinimumSize(new Dimension(400, 17));
        errorMessageTextArea.setSize(new Dimension(400, 17));
        // The selection colors equal the normal colors, so selecting text shows no highlight and
        // the area keeps its label look.
        errorMessageTextArea.setSelectedTextColor(errorMessageTextArea.getForeground());
        errorMessageTextArea.setSelectionColor(errorMessageTextArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        // weightx 1.0 gives the message column all spare width, so the icon column stays at its
        // natural size.
        gridBagConstraints.weightx = 1.0;
        messagePanel.add(errorMessageTextArea, gridBagConstraints);

        errorLogLocationTextArea.setBackground(getBackground());
        errorLogLocationTextArea.setEditable(false);
        errorLogLocationTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
        errorLogLocationTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorLogLocationTextArea.setLineWrap(true);
        errorLogLocationTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.LocationLabel"));
        errorLogLocationTextArea.setWrapStyleWord(true);
        errorLogLocationTextArea.setSelectedTextColor(errorLogLocationTextArea.getForeground());
        errorLogLocationTextArea.setSelectionColor(errorLogLocationTextArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(11, 16, 0, 12);
        messagePanel.add(errorLogLocationTextArea, gridBagConstraints);

        // A non-editable field styled as a hyperlink: link-colored text with a one-pixel bottom
        // MatteBorder in the same color as its underline.
        errorLogLocationTextField.setBackground(getBackground());
        errorLogLocationTextField.setEditable(false);
        errorLogLocationTextField.setFont(new Font("Dialog", Font.BOLD, 12));
        errorLogLocationTextField.setForeground(LINK_COLOR);
        errorLogLocationTextField.setHorizontalAlignment(JTextField.LEFT);
        errorLogLocationTextField.setText(errorLogLocation);
        errorLogLocationTextField.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), errorLogLocationTextField.getForeground()));
        errorLogLocationTextField.setAutoscrolls(false);
        // A click opens the log through openErroLogInBrowser; entering and leaving swap text and
        // underline between HOVER_LINK_COLOR and LINK_COLOR.
        errorLogLocationTextField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                errorLogLocationTextFieldMouseClicked(evt);
            }
            public void mouseExited(MouseEvent evt) {
                errorLogLocationTextFieldMouseExited(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                errorLogLocationTextFieldMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        // With no fill and a WEST anchor the field keeps its preferred width, so the underline is
        // only as long as the field's text area.
        gridBagConstraints.insets = new Insets(5, 20, 0, 20);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        messagePanel.add(errorLogLocationTextField, gridBagConstraints);

        mailTextArea.setBackground(getBackground());
        mailTextArea.setEditable(false);
        mailTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
        mailTextArea.setForeground(wizard.getColor("CLR_Label.Foreground"));
        mailTextArea.setLineWrap(true);
        mailTextArea.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.MailLabel"));
        mailTextArea.setWrapStyleWord(true);
        // The selection colors come from errorLogLocationTextArea, which was given the same
        // foreground and background as this area, so selection again shows no highlight.
        mailTextArea.setSelectedTextColor(errorLogLocationTextArea.getForeground());
        mailTextArea.setSelectionColor(errorLogLocationTextArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(11, 16, 0, 12);
        messagePanel.add(mailTextArea, gridBagConstraints);

        mailTextField.setBackground(getBackground());
        mailTextField.setEditable(false);
        mailTextField.setFont(new Font("Dialog", Font.BOLD, 12));
        mailTextField.setForeground(LINK_COLOR);
        // The same bundle key feeds the mailto: link in openMailInBrowser, so the address shown
        // and the one opened match.
        mailTextField.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.Mail"));
        mailTextField.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), mailTextField.getForeground()));
        mailTextField.setAutoscrolls(false);
        mailTextField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                mailTextFieldMouseClicked(evt);
            }
            public void mouseExited(MouseEvent evt) {
                mailTextFieldMouseExited(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                mailTextFieldMouseEntered(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(5, 20, 0, 20);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        messagePanel.add(mailTextField, gridBagConstraints);

        // One row of two cells with a 5-pixel gap; GridLayout gives both buttons the same width.
        buttonPanel.setLayout(new GridLayout(1, 2, 5, 0));

        buttonPanel.setBackground(getBackground());
        // showingErrorLog is still false here, so the button starts with the show caption.
        showErrorLogButton.setText(showingErrorLog ? hideErrorLogCaption : showErrorLogCaption);
        showErrorLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showErrorLogButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(showErrorLogButton);

        closeButton.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("CPT_ErrorLogDialog.CloseButton"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(11, 16, 11, 16);
        // The EAST anchor keeps the button pair at the right edge of the dialog.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        messagePanel.add(buttonPanel, gridBagConstraints);

        // messagePanel takes the default first cell and no vertical weight, so extra height goes
        // to the log panel while NORTH keeps the message at the top.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(messagePanel, gridBagConstraints);

        errorLogPanel.setLayout(new GridBagLayout());

        errorLogPanel.setBackground(getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        // The separator's default relative position puts it in row 0, above the label at row 1 and
        // the scroll pane at row 2.
        errorLogPanel.add(errorLogSeparator, gridBagConstraints);

        errorLogLabel.setBackground(getBackground());
        errorLogLabel.setForeground(wizard.getColor("CLR_Label.Foreground"));
        errorLogLabel.setText(ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.LogLabel"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        errorLogPanel.add(errorLogLabel, gridBagConstraints);

        // The log text area is the scroll pane's view, so long logs scroll; loadErrorLog fills it
        // after the form is packed.
        errorLogScrollPane.setViewportView(errorLogTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Fill BOTH with weighty 1.0 lets the scroll pane absorb the panel's extra height, which
        // is where the ERROR_LOG_HEIGHT added by the toggle ends up.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        errorLogPanel.add(errorLogScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The content pane's only nonzero vertical weight is this 0.1, so the log panel receives
        // all spare height when the dialog grows.
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new Insets(0, 12, 12, 12);
        getContentPane().add(errorLogPanel, gridBagConstraints);

        // Sizes the dialog to its preferred size, measured while the log panel is visible and its
        // text area is still empty.
        pack();
    }//GEN-END:initComponents

   /**
    * Each click on the mail link calls openMailInBrowser.
    */
   final void mailTextFieldMouseClicked(MouseEvent evt) {//GEN-FIRST:event_mailTextFieldMouseClicked
       openMailInBrowser();
   }//GEN-LAST:event_mailTextFieldMouseClicked

   /**
    * Leaving the link restores the normal color on both the text and the underline border.
    */
   final void mailTextFieldMouseExited(MouseEvent evt) {//GEN-FIRST:event_mailTextFieldMouseExited
       mailTextField.setForeground(LINK_COLOR);
       mailTextField.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
   }//GEN-LAST:event_mailTextFieldMouseExited

   /**
    * Entering the link turns the text and the underline border red as hover feedback; a new border
    * is built each time.
    */
   final void mailTextFieldMouseEntered(MouseEvent evt) {//GEN-FIRST:event_mailTextFieldMouseEntered
       mailTextField.setForeground(HOVER_LINK_COLOR);
       mailTextField.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
   }//GEN-LAST:event_mailTextFieldMouseEntered

   /**
    * Each click on the log path link calls openErroLogInBrowser.
    */
   final void errorLogLocationTextFieldMouseClicked(MouseEvent evt) {//GEN-FIRST:event_errorLogLocationTextFieldMouseClicked
       openErroLogInBrowser();
   }//GEN-LAST:event_errorLogLocationTextFieldMouseClicked

   /**
    * Restores the normal link color on text and underline when the pointer leaves.
    */
   final void errorLogLocationTextFieldMouseExited(MouseEvent evt) {//GEN-FIRST:event_errorLogLocationTextFieldMouseExited
       errorLogLocationTextField.setForeground(LINK_COLOR);
       errorLogLocationTextField.setBorder(new MatteBorder(0, 0, 1, 0, LINK_COLOR));
   }//GEN-LAST:event_errorLogLocationTextFieldMouseExited

   /**
    * Shows the hover color on text and underline while the pointer is over the path.
    */
   final void errorLogLocationTextFieldMouseEntered(MouseEvent evt) {//GEN-FIRST:event_errorLogLocationTextFieldMouseEntered
       errorLogLocationTextField.setForeground(HOVER_LINK_COLOR);
       errorLogLocationTextField.setBorder(new MatteBorder(0, 0, 1, 0, HOVER_LINK_COLOR));
   }//GEN-LAST:event_errorLogLocationTextFieldMouseEntered

   /**
    * Shares closeDialog with the window-close path, so the Close button also hides and disposes
    * the dialog.
    */
   private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
       closeDialog(null);
   }//GEN-LAST:event_closeButtonActionPerformed

   private void showErrorLogButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showErrorLogButtonActionPerformed
       // The flag flips first, so the branch below acts on the new state: false becomes true and
       // the panel is shown.
       showingErrorLog = !showingErrorLog;

       // The current size is read right before resizing, so a width set by the user is kept and
       // only the height changes, e.g. 450x300 becomes 450x500 when showing.
       dimension = getSize();
       if(showingErrorLog){
           showErrorLogButton.setText(hideErrorLogCaption);
           errorLogPanel.setVisible(true);
           setSize((int)dimension.getWidth(), (int)dimension.getHeight() + ERROR_LOG_HEIGHT);
       }else{
           showErrorLogButton.setText(showErrorLogCaption);
           errorLogPanel.setVisible(false);
           // Hiding subtracts the same amount from the present height, e.g. 450x500 goes back to
           // 450x300.
           setSize((int)dimension.getWidth(), (int)dimension.getHeight() - ERROR_LOG_HEIGHT);
       }

       // validate lays out the children again after the visibility change, and repaint redraws the
       // dialog at its new size.
       validate();
       repaint();
   }//GEN-LAST:event_showErrorLogButtonActionPerformed

    /** Closes the dialog */
   final void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
       // Hides the window and then releases its native resources.
       setVisible(false);
       dispose();
   }//GEN-LAST:event_closeDialog


    /** Puts log into the TextArea. */
    private void loadErrorLog(){
        // Lines gather in a buffer and reach the text area in one append after reading ends, so
        // the area is not updated line by line.
        StringBuffer bucket = new StringBuffer();
        BufferedReader logFile = null;
        try{
            // FileReader decodes the file with the platform default charset.
            logFile = new BufferedReader(new FileReader(errorLogLocation));
            errorLogTextArea.setText("");
            // readLine strips line terminators, so each line gets the system separator back; the
            // last line gets one even if the file did not end with a newline.
            String term = System.getProperty("line.separator");
            String strBuff;
            while( (strBuff = logFile.readLine()) != null) {
                bucket.append(strBuff);
                bucket.append(term);
            }
        }catch(Exception e){
            errorLogTextArea.append("\nError when reading installation log");
        }finally{
            // logFile stays null when opening failed; any error while closing is ignored so it
            // cannot hide the text already read.
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (Exception e) {
                }
            }
        }
        errorLogTextArea.append(bucket.toString());
        // Moves the caret to the start so the scroll pane shows the top of the log.
        errorLogTextArea.setCaretPosition(0);
    }

    /** Opens default mail program */
     private void openMailInBrowser(){
         // Attempt to use Windows default browser
         String osName = System.getProperty("os.name");
         // Windows is assumed when os.name contains "Windows" or "dos"; indexOf is case-sensitive,
         // so other spellings take the Unix path.
         boolean isWin = false;
         if (osName.indexOf("Windows") != -1) {
             isWin = true;
         }
         if (osName.indexOf("dos") != -1) {
            isWin = true;
         }

         if (isWin == true) {
            try {
                // rundll32 with url.dll's FileProtocolHandler passes the mailto: URL to whatever
                // program the system has registered for it.
                String command = new String("rundll32 url.dll,FileProtocolHandler mailto:"+ ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.Mail"));
                // The command text is printed to standard output before it is run.
                System.out.println(command);
                Runtime.getRuntime().exec(command);
            } catch (Exception e) {
            }
            // On Windows the method returns whether or not exec threw, so the Unix programs below
            // are never tried there; elsewhere they are tried in order and the chain stops at the
            // first that launches.
            return;
         }

         // Attempt to use Mozilla on Unix.
         if (launchUnixBrowser("mozilla", "mailto:" + ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.Mail")) == true)
            return;

         // Attempt to use Konqueror on Unix.
         if (launchUnixBrowser("konqueror", "mailto:" + ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.Mail")) == true)
            return;

         // Attempt to use Netscape on Unix.
         launchUnixBrowser("netscape", "mailto:" + ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("LBL_ErrorLogDialog.Mail"));
     }

     /** Opens default browser with showen error log */
     private void openErroLogInBrowser(){
         // Attempt to use Windows default browser
         String osName = System.getProperty("os.name");
         // Uses the same os.name test as openMailInBrowser to choose between rundll32 and the Unix
         // chain.
         boolean isWin = false;
         if (osName.indexOf("Windows") != -1) {
             isWin = true;
         }
         if (osName.indexOf("dos") != -1) {
            isWin = true;
         }

         if (isWin == true) {
            try {
                // The log path is passed bare, so the system's handler for that file type opens
                // it.
                String command = new String("rundll32 url.dll,FileProtocolHandler " + errorLogLocation);
                System.out.println(command);
                Runtime.getRuntime().exec(command);
            } catch (Exception e) {
            }
            // Returns on Windows after the attempt; on other systems mozilla, konqueror and
            // netscape are tried in turn with the path as their argument.
            return;
         }

         // Attempt to use Mozilla on Unix.
         if (launchUnixBrowser("mozilla", errorLogLocation) == true)
            return;

         // Attempt to use Konqueror on Unix.
         if (launchUnixBrowser("konqueror", errorLogLocation) == true)
            return;

         // Attempt to use Netscape on Unix.
         launchUnixBrowser("netscape", errorLogLocation);
     }

     /** Executes the given UNIX browser command */
     private boolean launchUnixBrowser(String browser, String link){
         // True means the browser was found and its launch issued: the flag is set after the
         // launch, so a launch that throws returns false and the caller's fallback chain goes on.
         boolean result = false;
         // Any exception, for example when which itself cannot be run, ends the attempt and leaves
         // result false.
         try {
             // which prints the full path of the named program when it finds one on the search
             // path.
             String command = new String("which "+ browser);
             Process child = Runtime.getRuntime().exec(command);
             StringBuffer b = new StringBuffer("");
             int c;
             InputStream in = child.getInputStream();
             // Reads the child's standard output byte by byte to its end, casting each byte to a
             // char.
             while((c = in.read()) != -1) {
                b.append( (char)c );
             }
             in.close();
             // Closes the child's other two streams once output has been read, since nothing else
             // is read or written.
             child.getErrorStream().close();
             child.getOutputStream().close();
             String odpoved = new String(b);
             // The reply counts as found unless it is empty or contains "which: no"; e.g.
             // "/usr/bin/mozilla\n" passes and an empty reply fails.
             if ((odpoved.indexOf("which: no") == -1) && (!odpoved.equals(""))) {
                // The path printed by which is trimmed of its newline and passed with the link as
                // separate arguments, so whitespace in the link is kept intact.
                Runtime.getRuntime().exec(new String[] {odpoved.trim(), link});
                // Set only after exec returns, so a failed launch leaves false.
                result = true;
            }
        } catch (Exception e) {
        }
        // exec does not wait for the launched program, so true says only that the launch was
        // started, not that the link opened.
        return result;
    }
}
