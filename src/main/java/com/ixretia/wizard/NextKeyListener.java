/*
 * Makes Enter on the focused Next button advance or finish the wizard, the same as a click; other
 * keys are ignored.
 */
package com.ixretia.wizard;

class NextKeyListener extends java.awt.event.KeyAdapter
{
    private final WizardFrame wizardFrame;
    
    NextKeyListener(WizardFrame wizardFrame)
    {
        this.wizardFrame = wizardFrame;
    }
    
    public void keyPressed(java.awt.event.KeyEvent evt) 
    {
        if (evt.getKeyCode() == evt.VK_ENTER)
        {
            wizardFrame.nextButtonActionPerformed();
        }
    }
    
}
