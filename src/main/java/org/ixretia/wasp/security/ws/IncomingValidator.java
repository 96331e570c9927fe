/*
 * Checks the security configuration of an incoming message, failing with WSSecurityException.
 */
package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.MessageConf;

public interface IncomingValidator {

	public void validate(MessageConf messageConf) throws WSSecurityException;

}
