/*
 * Reports installer progress on the console instead of in a window: messages and step names go to
 * standard output, errors go to standard error, and the wizard and progress-bar callbacks of
 * IProgressPanel do nothing. The framework instance given to the constructor is the only link to
 * installation state. It supplies the Ant log path, the destination and the scenario and security
 * properties read in showErrorLogMessage and setEndOfInstallation. On success,
 * setEndOfInstallation prints where the documentation, the server start script and the security
 * notice are. On failure it prints the log location and ends the JVM with status 1.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.Wizard;

import java.io.File;
import java.util.ResourceBundle;

/**
 * 
 * <code>ConsoleProgressPanel</code> handles information about progress of the 
 * console installation.
 *
 */
public class ConsoleProgressPanel implements IProgressPanel{
    
    /**
     * Last value passed to setProgress; it is only stored, and nothing is printed from it.
     */
    private int position = 0;
    
    /**
     * Framework instance queried for properties and for the Ant log path.
     */
    private Ifwk ifwk = null;
    
    /**
     * Create a progress panel for the console installation.
     * 
     * @param ifwk
     *            an instance of the framework.
     */
	public ConsoleProgressPanel (final Ifwk ifwk)
	{
		super ();
		this.ifwk = ifwk;
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#postinit()
     */
    public void postinit() {        
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#preinit()
     */
    public void preinit() {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#next()
     */
    public void next() {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#back()
     */
    public void back() {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#finish()
     */
    public void finish() {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#loadSettings(java.lang.Object)
     */
    public void loadSettings(Object settingsObject) {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#storeSettings(java.lang.Object)
     */
    public void storeSettings(Object settingsObject) {
    }

    /* (non-Javadoc)
     * @see com.ixretia.wizard.SettingsComponent#getParentWizard()
     */
    public Wizard getParentWizard() {
        // There is no wizard in console mode, so callers get null here.
        return null;
    }

    /**
     * Show error message
     * 
     * @param errorMessage
     * @param dialogTitle
     * @param errorLogLocation
     */
    public void showErrorLogMessage(String errorMessage, String dialogTitle,
            String errorLogLocation) {
        String logPath = null;
        // If getAntLogPath throws, the println below is skipped and only the stack trace is shown;
        // dialogTitle and errorLogLocation are not used.
        try {
            logPath = ifwk.getAntLogPath();
            System.err.println(errorMessage);
        } catch (IfwkException e) {
            e.printStackTrace();
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#showErrorMessage(java.lang.String, java.lang.String)
     */
    public void showErrorMessage(String errorMessage, String dialogTitle) {
        System.err.println(errorMessage);
    }
    
    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#showMessage(java.lang.String, java.lang.String)
     */
    public void showMessage(String message, String dialogTitle) {
        System.out.println(message);
    }
    

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setCancelInstallationButtonEnabled(boolean)
     */
    public void setCancelInstallationButtonEnabled(boolean enabled) {
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#cancelButtonPressed()
     */
    public boolean cancelButtonPressed() {
        // The console has no cancel button, so the installation is never reported as cancelled.
        return false;
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setNumberOfSteps(int)
     */
    public void setNumberOfSteps(int stepsCount) {
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setNextStep()
     */
    public void setNextStep() {
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#addStep(java.lang.String)
     */
    public void addStep(String message) {
        // Prints each step name on its own line; this is the only visible progress in console
        // mode, since setProgress prints nothing.
        System.out.println(message);
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setProgress(int)
     */
    public void setProgress(int progress) {
        
        int poc = progress / 5;
        
        if (progress != position) {
            position = progress;
        }
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setStartOfCopying()
     */
    public void setStartOfCopying() {
        // The leading carriage return moves the cursor to the start of the current line before the
        // text is printed.
        System.out.println("\rCopying files... ");
    }

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setEndOfCopying()
     */
    public void setEndOfCopying() {        
    }    
    
    
	
	/* (non-Javadoc)
	 * @see com.ixretia.ifwk.ifaces.IProgressPanel#setStartOfRemoving()
	 */
	public void setStartOfRemoving() {
	}
    
	
	
	/* (non-Javadoc)
	 * @see com.ixretia.ifwk.ifaces.IProgressPanel#setEndOfRemoving()
	 */
	public void setEndOfRemoving() {
	}

    /* (non-Javadoc)
     * @see com.ixretia.ifwk.ifaces.IProgressPanel#setEndOfInstallation(boolean)
     */
    public void setEndOfInstallation(boolean result) {
        
        String dest = null;
        String logPath = null;
        // A failure here is only printed; dest and logPath then stay null and appear as "null" in
        // the paths printed below.
        try {
            dest = ifwk.getProperty("installation.destination");
            logPath = ifwk.getAntLogPath();
        } catch (IfwkException e) {
            e.printStackTrace();
        }
        
        ResourceBundle messageResource = ResourceBundle
                .getBundle("com/ixretia/installer/resources/Bundle");
        
        if (result) {
            System.out.println("");
            System.out.println("Done.");
            System.out.println("");
            
            String scenario = null;
            String security = null;
            
            // Read only in the success branch; if reading fails, scenario stays null and the
            // server hints are skipped.
            try {
                scenario = ifwk.getProperty("installation.scenario");
                security = ifwk.getProperty("install.security");
            } catch (IfwkException e) {
                e.printStackTrace();
            }
                        
            // Any scenario that begins with server, such as server or server-full, gets the
            // documentation and start-script hints.
            if (scenario != null && scenario.startsWith("server")) {
                System.out.println(messageResource
                        .getString("LBL_InstallationCompletePanel.Documentation"));
                System.out.println(dest + File.separator + "doc" + File.separator + "index.html");	
                System.out.println(messageResource
                        .getString("LBL_InstallationCompletePanel.Server"));
                                
                String osName = System.getProperty("os.name");
                // An os.name containing neither Windows nor dos selects the shell script, so Linux
                // gives bin/serverstart.sh, while any name containing Windows gives
                // bin/serverstart.bat.
                if (osName.indexOf("Windows") == -1
                        && osName.indexOf("dos") == -1) {
                    System.out.println(dest + File.separator + "bin"
                            + File.separator + "serverstart.sh");
                } else {
                    System.out.println(dest + File.separator + "bin"
                            + File.separator + "serverstart.bat");                    
                }               
            }
            
            // Calling equals on the literal means a null security property does not throw; only
            // the exact text true prints the notice.
            if ("true".equals(security)) {
                System.out
                        .println(messageResource
                                .getString("MSG_InstallationCompletePanel.SecurityInstalled"));
            }
        } else {  
            System.out.println("Error during configuration!");
            System.out.println("See " + logPath + " for further details.");
            
            // Exit status 1 ends the JVM, so no caller code runs after a failed installation.
            System.exit(1);
        }   
    }
    
}
