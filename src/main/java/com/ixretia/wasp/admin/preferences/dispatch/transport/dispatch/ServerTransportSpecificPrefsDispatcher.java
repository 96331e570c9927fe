/*
 * Base class for server transport dispatchers that refuse requests to start or stop a transport. A
 * request whose state flag is already true returns without applying anything. Any other request
 * has its flag set back to true and fails with an AdminServiceException.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.transport.ServerTransportPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;

public abstract class ServerTransportSpecificPrefsDispatcher extends TransportSpecificPrefsDispatcherImpl {

    private static final Category cat = Category.getCategory(ServerTransportSpecificPrefsDispatcher.class.getName());

    public void setTransportPrefs(TransportPrefs tPrefs, PrefsMetadata md) throws AdminServiceException {
        ServerTransportPrefs prefs = (ServerTransportPrefs) tPrefs;

        // A true state means there is nothing to change, and no other field of the prefs is
        // applied here.
        if (prefs.getState()) {
            return;
        }

        /* Starting/stopping transports is not supported */
        prefs.setState(true);
        // The flag was reset just before this line, so a caller holding the same prefs object sees
        // true after the exception.
        throw new AdminServiceException("Transport started/stopped feature is not supported in WASP 6.5.2");
    }
}
