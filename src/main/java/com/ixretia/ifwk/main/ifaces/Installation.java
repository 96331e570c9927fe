package com.ixretia.ifwk.main.ifaces;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IProgressPanel;

import java.util.Map;

/**
 * One operation of the installation engine (install, upgrade, uninstall): prepared first, then
 * run, in the caller's thread or in its own.
 */
public interface Installation extends Runnable {

    public void setGUIInterface(IProgressPanel panel);

    public void prepare() throws IfwkException;

    public long getDistributionSize();

    public int getActionCount();

    public String getAntLogPath();

    public Map getMapOfInstalledComponents();
}
