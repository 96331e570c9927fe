package com.ixretia.installer.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ResourceBundle;

/**
 * Show license
 */
public class ShowLicense {
    
    private StringBuffer licenseFile = null;
    
    private ResourceBundle messageResource;

    /**
     * Create a license viewer for the given license text
     * 
     * @param licenseFile
     *            a license file
     */
    public ShowLicense(StringBuffer licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * Show license and agree it with the user
     */
    public void showLicense() {
        try {
            int lineNum = 0;
            int count = 0;
            BufferedReader bfr = new BufferedReader(new StringReader(
                licenseFile.toString()));
            String readLine = null;
            while ((readLine = bfr.readLine()) != null) {

                // Lines starting with "#Ident:" are neither printed nor counted toward the page
                // size.
                if (!readLine.startsWith("#Ident:")) {
                    lineNum++;
                    System.out.println(readLine);
                    // Output pauses after every 26 printed lines. The counter resets only when a
                    // line is read from stdin. At end of input it stays above 25, so the pause
                    // prompt repeats for every remaining line.
                    if (lineNum > 25) {
                        System.out.print("--- press Enter to continue ---");
                        // open up standard input
                        InputStreamReader isr = new InputStreamReader(System.in);
                        BufferedReader cmbr = new BufferedReader(isr);
                        String s = null;

                        // read the input from the command-line; need to use
                        // try/catch with the readLine() method
                        try {
                            if ((s = cmbr.readLine()) != null) {
                                lineNum = 0;
                            }
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
            
            messageResource 
                = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle");

            System.out.print(messageResource.getString("QUE_LicenseAgree") + ": ");

            // open up standard input
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader cmbr = new BufferedReader(isr);
            String s = null;

            // read the input from the command-line; need to use try/catch with
            // the readLine() method
            try {
                // The answer must be exactly "yes" or "no", and case matters. Any other answer
                // asks again. When stdin ends, the loop exits and the method returns normally,
                // just as it does after "yes".
                while (((s = cmbr.readLine()) != null)
                    && (!s.equals("yes"))) {
                    if (s.equals("no")) {
                        System.out.println("Installation was cancelled.");
                        // "no" ends the whole JVM with status 1.
                        System.exit(1);
                    } else {
                        System.out.print(messageResource
                            .getString("QUE_LicenseAgree")
                            + ": ");
                    }
                }
            } catch (IOException ioe) {
            }

        } catch (IOException e) {
            // A StringReader is the only source here, so this branch covers read failures on the
            // license text.
            System.out.println("Cannot open license file");
            System.exit(1);
        }
    }
}
