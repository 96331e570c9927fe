/*
 * Makes Enter on the focused Cancel button open the wizard's exit confirmation, the same as a
 * click; other keys are ignored.
 */
package com.ixretia.wizard;

class CancelKeyListener extends java.awt.event.KeyAdapter
{

    private final WizardFrame wizardFrame;
    
    CancelKeyListener(WizardFrame wizardFrame)
    {
        this.wizardFrame = wizardFrame;
    }
    
    public void keyPressed(java.awt.event.KeyEvent evt) 
    {
        if (evt.getKeyCode() == evt.VK_ENTER)
        {
            wizardFrame.confirmExit();
        }
    }
    
}
