package com.ixretia.web.invocation;

/**
 * WASP service interface.
 */
public interface ConsoleConfig {

	/**
	 * Return the path where console is published.
	 * 
	 * @return the service path
	 */
	public String getServicePath();

}
