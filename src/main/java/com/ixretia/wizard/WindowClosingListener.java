/*
 * Passes the window-closing event to the wizard frame's exitForm, which ends the JVM without
 * asking for confirmation.
 */
package com.ixretia.wizard;

class WindowClosingListener extends java.awt.event.WindowAdapter
{

    private final WizardFrame wizardFrame;
    
    WindowClosingListener(WizardFrame wizardFrame)
    {
        this.wizardFrame = wizardFrame;
    }
    
    public void windowClosing(java.awt.event.WindowEvent evt) {
        wizardFrame.exitForm(evt);
    }
    
}
