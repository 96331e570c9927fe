/*
 * Installs WS-Security processing on a transport connection by replacing its output and input
 * messages with wrappers that share one WSSecurity instance. The constructors obtain that instance
 * and give it the global configuration, either supplied directly or read through WSSecurityHelper;
 * intercept then wraps whichever messages the connection holds.
 */
package com.ixretia.wasp.security.ws.provider;

import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;

public class WSSecurityInterceptor implements TransportInterceptor {

	private WSSecurity wsSecurity = null;

	public WSSecurityInterceptor() {
		this(WSSecurityHelper.getGlobalConfiguration());
	}

	public WSSecurityInterceptor(WSSEGlobalConf globalConf) {
		this.wsSecurity = WSSecurity.getInstance();
		this.wsSecurity.setGlobalConfiguration(globalConf);
	}

	/**
	 * Each message is wrapped only when it is non-null, so a connection carrying just one
	 * direction keeps the other unset.
	 */
	public void intercept(Connection connection,
			InterceptorChain chain, int position) throws StopProcessingException, IOException {
		
		if (connection.getOutputMessage() != null) {
			connection.setOutputMessage(new WSSecurityOutputMessage(connection.getOutputMessage(), this.wsSecurity));
		}

		if (connection.getInputMessage() != null) {
			connection.setInputMessage(new WSSecurityInputMessage(connection.getInputMessage(), this.wsSecurity));
		}
	}

	public void load(Configurable config) throws WaspInternalException {
	}

	public void destroy() {
	}
}
