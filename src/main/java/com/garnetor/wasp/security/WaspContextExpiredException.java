/*
 * Context-expired exception that also records whether the error has already been reported to the
 * user, so a handler can check the flag before reporting again. The flag starts false unless the
 * two-argument constructor sets it.
 */
package com.garnetor.wasp.security;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.util.UserErrorNotificationStatus;

public class WaspContextExpiredException extends ContextExpiredException
										 implements UserErrorNotificationStatus 
{
	private boolean userErrorReported = false;

	public WaspContextExpiredException(String reason)
	{
		super(reason);
	}

	public WaspContextExpiredException(String reason, boolean userErrorReported)
	{
		super(reason);
		setUserErrorReported(userErrorReported);
	}
	
	public void setUserErrorReported(boolean userErrorReported) {
		this.userErrorReported = userErrorReported;
	}
	public boolean getUserErrorReported() {
		return userErrorReported;
	}
}
