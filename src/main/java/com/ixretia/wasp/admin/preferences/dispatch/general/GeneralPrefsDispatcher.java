/*
 * Reads and updates the service manager's default service TTL as a tagged preference structure.
 * init must run before either call, because both fetch the service manager configuration through
 * the helper it creates. destroy drops that helper, so later calls fail with a
 * NullPointerException. Reading wraps the TTL in a GeneralPrefs object and stores its tagged form
 * under the generalPrefs tag. Writing reads that nested structure back, copies a changed TTL into
 * the configuration and saves it through the helper.
 */
package com.ixretia.wasp.admin.preferences.dispatch.general;

import com.garnetor.wasp.server.config.ServiceManagerConfig;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcher;
import com.ixretia.wasp.admin.preferences.general.GeneralPrefs;

import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class GeneralPrefsDispatcher implements PrefsDispatcher {
    protected ConfigurationHelper confHelper;

    /**
     * Key under which the nested general preferences structure is written when reading and looked
     * up when writing.
     */
    public static final TaggedValueTempl tvGENERAL = new TaggedValueTempl("generalPrefs", 0, "General Preferences");

    public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException {
        ServiceManagerConfig smConfig = confHelper.getServiceManagerConfig();
        // A null configuration means no general preferences are available, so the call is rejected
        // before the caller's structure is touched.
        if (smConfig == null) {
            throw new AdminServiceException("WASP 6.5.2 does not provide General preference");
        }

        GeneralPrefs result = new GeneralPrefs(smConfig.getDefaultServiceTTL());
        // The caller's structure is reused as the response, and clearing it drops any keys it
        // carried in, so the result holds only the generalPrefs entry.
        if (what == null) {
            what = new TaggedStructure();
        } else {
            what.getMap().clear();
        }

        TaggedStructure tmpPrefs = new TaggedStructure();
        tmpPrefs = result.toTaggedStructure(tmpPrefs);
        what.writeValue(tvGENERAL, tmpPrefs);
        return what;
    }

    public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException {
        ServiceManagerConfig smConfig = confHelper.getServiceManagerConfig();
        if( smConfig == null) {
            throw new AdminServiceException("WASP 6.5.2 does not provide General preference");
        }

        // The cast assumes the value stored under generalPrefs is itself a TaggedStructure.
        GeneralPrefs gPrefs = new GeneralPrefs((TaggedStructure)prefs.readValue(tvGENERAL));
        // Only a differing TTL is copied, but the configuration is saved below in either case.
        if (gPrefs.getDefaultServiceTTL() != smConfig.getDefaultServiceTTL()) {
            smConfig.setDefaultServiceTTL(gPrefs.getDefaultServiceTTL());
        }

        // The input is replaced by a new structure that carries only the status message.
        prefs = new TaggedStructure();
        try {
            confHelper.setPreference(smConfig);
            prefs.writeValue(ServerPreferences.tvRESULT_OK, "General TaggedStructure was applied.");
        } catch (AdminServiceException e) {
            prefs.writeValue(ServerPreferences.tvRESULT_OK, "General TaggedStructure failed.");
            throw e;
        }

        return prefs;
    }

    public void init(WebServiceContext serviceContext) {
        confHelper = new ConfigurationHelper();
    }

    public void destroy() {
        confHelper = null;
    }
}
