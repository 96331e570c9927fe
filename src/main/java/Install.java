import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.IfwkFactory;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.installer.GUI;
import com.ixretia.installer.NoninteractiveUI;
import com.ixretia.installer.UI;
import com.ixretia.installer.panels.InstallationTypePanel;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import org.ixretia.getopt.manager.GetoptManager;

/**
 * The <CODE>Install</CODE> is a main class of an installer. It includes
 * parsing of command line parameters, it creates appropriate UI object
 * and runs it.
 */

public class Install {

    /**
     * Option names double as the long forms given to GetoptManager. Each has a one-letter alias,
     * except no-sec-check.
     */
    private static String OPT_GUI        = "gui";
    private static String OPT_DBG        = "debug";
    private static String OPT_HELP       = "help";
    private static String OPT_USE_CONF   = "use-config";
    private static String OPT_SAV_CONF   = "save-config";
    private static String OPT_NO_SEC_CHCK= "no-sec-check";
    /**
     * Default file used when the config handlers receive a null name.
     */
    private static String CONFIG_FILE     = "InstallConfig.txt";

    /**
     * These are install types. CONSOLE and NONINTERACTIVE both end in NoninteractiveUI. In case
     * labels GUI means this int, while new GUI(...) names the installer class.
     */
    private static final int GUI =  0;
    private static final int CONSOLE = 1;
    private static final int NONINTERACTIVE = 2;

    // interface to IFWK installing engine
    private static Ifwk ifwk;

    // flags set on command line
    private boolean onlySaveConfig = false;
    /**
     * Stays GUI unless --use-config switches it to NONINTERACTIVE.
     */
    private int instType = GUI;
    private File configFile = null;

    /**
     * Constructor.
     */
    public Install() {
        // create reference to IFWK interface
        ifwk = IfwkFactory.getNewIfwk();
    }

    /**
     * The main method is a static entry method for starting the installation.
     */
    public static void main(String[] args) {
        Install install = new Install();
        try {
            install.run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Parses command line parameters.
     */
    private void getopt(String[] args) {
        // Handlers are passed by method name, so these strings must match the public methods
        // below. Unknown options go to defaultHandler.
        GetoptManager getoptManager = new GetoptManager(
            "Installer", args, this, "defaultHandler"
        );

        // handlers for options with parameters (2 = option with argument)
        getoptManager.addOption(OPT_USE_CONF, 2,"option_parseConfigFile");
        getoptManager.addOption('u',          2,"option_parseConfigFile");
        getoptManager.addOption(OPT_SAV_CONF, 2,"option_saveConfigOnly");
        getoptManager.addOption('s',          2,"option_saveConfigOnly");

        // handlers for options without parameters (0 = option without argument)
        getoptManager.addOption(OPT_DBG     , 0,"option_debug");
        getoptManager.addOption('d'         , 0,"option_debug");
        getoptManager.addOption(OPT_HELP    , 0,"option_help");
        getoptManager.addOption('h'         , 0,"option_help");
        getoptManager.addOption(OPT_NO_SEC_CHCK,0,
                                "option_disableSecurityCheck"
        );
        args = getoptManager.process();
    }

    /**
     * This method is automatically called for an unknown option
     * or an option that lacks its argument.
     */
    public void defaultHandler(int optionId, int argIndex) {
        // An unknown option, or one without its argument, prints usage and ends the process.
        printHelp(); System.exit(1);
    }

    /**
     * The <CODE>checkJavaVersion</CODE> checks that the JVM version is at least 1.3.
     * If not then the IfwkException is thrown.
     */
     private void checkJavaVersion() throws IfwkException {
        // Rejects only versions starting with 1.0, 1.1 or 1.2; every other value passes.
        String jdkVersion = System.getProperty("java.vm.version");
        if( jdkVersion.startsWith("1.2") || jdkVersion.startsWith("1.1") || jdkVersion.startsWith("1.0")) {
            throw new IfwkException("You must use JDK version 1.3 or higher!");
        }
    }

    /**
     * The <CODE>run</CODE> checks the JRE version, opens the installation archive and parses
     * the options. Then according to user selected options starts the gui or non-gui environment.
     */
    private void run(String[] args) throws IfwkException {
        checkJavaVersion();

            // Must precede getopt. option_debug calls ifwk.setProperty, which throws until the
            // descriptor is loaded here.
            setIfwk(); // open the installation archive
            getopt(args);
            UI installerUI;
            switch(instType) {
                // With both -s and -u, -u sets NONINTERACTIVE, so the save-only flag is never
                // passed on. configFile holds whichever option came last.
                case GUI: installerUI = new GUI(ifwk, configFile, onlySaveConfig); break;
                default: installerUI = new NoninteractiveUI(ifwk, configFile);
            }
            try {
                installerUI.run();
            } catch (InternalError e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
    }

    /**
     * The method reads system property "java.class.path" to find out format and location
     * of the installation archive. The correct descriptor path is "META-INF/distribution.xml".
     */
    private void setIfwk() throws IfwkException {
        // location of source files and descriptor
        String jarFileName = System.getProperty("java.class.path");
        String descriptorPath = "META-INF/distribution.xml";

        // use the first class path entry if it is a jar
        if(jarFileName.indexOf(File.pathSeparator) > -1) {
            // Applies only when the class path has several entries: "inst.jar:lib/a.jar" gives
            // "inst.jar". A first entry without ".jar" leaves the whole string as the jar name.
            StringTokenizer t = new StringTokenizer(jarFileName, File.pathSeparator);
            String firstEntry = t.nextToken();
            if(firstEntry.indexOf(".jar") > -1)
                jarFileName = firstEntry;
        }

        JarFile sourceFile = null;
        // make JarFile objects
        try {
            sourceFile = new JarFile(jarFileName);
        } catch (IOException e) {
            // Only the message of the IOException is kept, not the exception itself.
            throw new IfwkException(e.getMessage());
        }
        // make descriptor for specified JarFile files
        ifwk.setDescriptor(sourceFile, descriptorPath);
        // and set source files
        ifwk.setSource(sourceFile);
    }

//////////////////////////////////////////////////////////////
// Command line options handlers

    /**
     * The <CODE>option_console</CODE> is a handler of console mode of installation.
     */
    public void option_console(String arg) {
        instType = CONSOLE;
    }

    /**
     * The <CODE>option_saveConfig</CODE> is a handler of archive mode
     * of the installation. In this case only the configuration file is generated.
     */
    public void option_saveConfig(String filename) {
        if(filename == null)
            filename = CONFIG_FILE;
        configFile = new File(filename);
        // Any existing file is removed first, so its previous contents are lost even if the
        // installer fails later.
        configFile.delete();
        try {
            configFile.createNewFile();
        } catch (IOException e) {
        	e.printStackTrace();
            System.exit(1);
        }
        // An unwritable file ends the process with status 1 before any install step runs.
        if(!configFile.canWrite()) {
            System.err.println("It is not possible to write into " + filename);
            System.exit(1);
        }
    onlySaveConfig = true;
    }

    /**
     * The <CODE>option_saveConfigOnly</CODE> sets the installer to only save
     * the configuration into the specified file.
     */
    public void option_saveConfigOnly(String filename){
        if(filename == null)
            filename = CONFIG_FILE;
        this.option_saveConfig(filename);
    }

    /**
     * The <CODE>option_parseConfigFile</CODE> sets the installer to use
     * specified configuration file.
     */
    public void option_parseConfigFile(String filename) {
        if(filename == null)
            filename = CONFIG_FILE;
        configFile = new File(filename);
        // Supplying a config file switches to non-interactive mode. The file's existence is not
        // checked here.
        instType = NONINTERACTIVE;
    }

    /**
     * The <CODE>option_debug</CODE> sets the installer to debug mode.
     */
    public void option_debug(String arg) {
        try {
            ifwk.setProperty("installation.debug", "true");
        } catch (IfwkException e) {
        	e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The <CODE>option_disableSecurityCheck</CODE> disables a security check.
     */
    public void option_disableSecurityCheck(String arg) {
        // Sets a static flag on the panel class, so it affects every panel in this JVM.
        InstallationTypePanel.securityOK = true;
    }

    /**
     * The <CODE>option_help</CODE> show help / usage of installer.
     */
    public void option_help(String arg) {
        printHelp();
        System.exit(0);
    }

    private void printHelp() {
        // Both texts come from the same bundle. A missing bundle or key throws
        // MissingResourceException.
        String help     = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("MSG_Help");
        String examples = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("MSG_Examples");
        System.out.println(help);
        System.out.println(examples);
    }

}
