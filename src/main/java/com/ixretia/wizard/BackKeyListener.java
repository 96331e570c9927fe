/*
 * Makes Enter on the focused Back button move the wizard one step back, the same as a click; other
 * keys are ignored.
 */
package com.ixretia.wizard;

class BackKeyListener extends java.awt.event.KeyAdapter
{
    private final WizardFrame wizardFrame;
    
    BackKeyListener(WizardFrame wizardFrame)
    {
        this.wizardFrame = wizardFrame;
    }
    
    public void keyPressed(java.awt.event.KeyEvent evt) 
    {
        if (evt.getKeyCode() == evt.VK_ENTER)
        {
            wizardFrame.previousStep();
        }
    }
            
    
}
