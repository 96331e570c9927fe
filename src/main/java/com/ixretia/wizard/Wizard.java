/*
 * Declares what the wizard window offers its steps: the settings object, enabling of the
 * navigation buttons, logo and step label control, access to the step iterator, colors by key, and
 * the installation state.
 */
package com.ixretia.wizard;

import java.awt.Color;

public interface Wizard
{
	public Object getSettingsObject();

	public void setNextEnabled(boolean value);
	public void setBackEnabled(boolean value);
	public void setFinishEnabled(boolean value);
	public void setCancelEnabled(boolean value);

	public void setProductLogoLabel(String logoFileNameKey);

	public void enableStepCountLabel(boolean step);

	public WizardIterator getWizardIterator();

	public void updateContentList();

	public Color getColor(String colorKey);

	public boolean cancelButtonPressed();

	public void setInstallationInProgress(boolean install);
}
