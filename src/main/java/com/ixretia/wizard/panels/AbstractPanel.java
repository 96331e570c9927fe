package com.ixretia.wizard.panels;

import com.ixretia.wizard.Wizard;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel that is used by Wizard class to display steps. The panels associated
 * with the wizard steps are extensions of this AbstractPanel class.
 */
public abstract class AbstractPanel extends JPanel {

  /**
   * Static, so one flag for the whole JVM: it is set after the first documentation extraction, and
   * every later DocCopyProgressDialog then shows only the location.
   */
  public static boolean docExtracted = false;

  /**
   * Cleared when the user ticks the checkbox in DocCopyProgressDialog and leaves with its Close
   * button.
   */
  public static boolean showDocDialog = true;

  public static boolean securityInstalled = false;

  /**
   * Retrive the panel
   * 
   * @return the panel itself
   */
  public JComponent getComponent() {
    return this;
  }

  /** Hook for subclasses. Default method does nothing. */
  public void postinit() {
  }

  /** Hook for subclasses. Default method does nothing. */
  public void preinit() {
  }

  /** Do some actions when the user presses Next in the wizard. */
  public void next() {
  }

  /** Do some actions when the user presses Back in the wizard */
  public void back() {
  }

  /** Do some actions when the user presses Finish in the wizard */
  public void finish() {
  }

  /** Loads all necessary settings. */
  public void loadSettings(Object settingsObject) {
  }

  /** Stores all necessary settings. */
  public void storeSettings(Object settingsObject) {
  }

  /** Displays the general message passed as parameter. */
  public void showMessage(String message, String messageTitle) {
    JOptionPane.showMessageDialog(this, message, messageTitle,
        JOptionPane.INFORMATION_MESSAGE);
  }

  /** Displays the error message passed as parameter. */
  public void showErrorMessage(String errorMessage, String messageTitle) {
    JOptionPane.showMessageDialog(this, errorMessage, messageTitle,
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Displays the error message passed as parameter and opens the error log
   * panel.
   */
  public void showErrorLogMessage(String errorMessage, String messageTitle,
      String errorLog) {
    // The dialog has no owner frame and is modal. getParentWizard comes from the subclass and is
    // passed on to the dialog.
    ErrorLogDialog errorLogDialog = new ErrorLogDialog(null, true,
        errorMessage, messageTitle, errorLog, getParentWizard());
    errorLogDialog.show();
  }

  public abstract void setResourceBundle(String rb);

  public abstract Wizard getParentWizard();

}
