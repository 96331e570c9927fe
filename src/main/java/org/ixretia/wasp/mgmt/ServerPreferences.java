package org.ixretia.wasp.mgmt;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * Reading and changing the server's preferences, a group (PrefsMetadata) at a time, as XML.
 */
public interface ServerPreferences {

    PrefsMetadata[] getPrefsMetadata() throws AdminServiceException;

    Element getPreferences(PrefsMetadata prefsKey) throws AdminServiceException;

    /** Stores the group; returns the names of the settings that take effect only after a restart. */
    String[] setPreferences(PrefsMetadata prefsKey, Element prefs) throws AdminServiceException;
}
