/*
 * Decides, per HTTP session, which services and packages the management console lists. getInstance
 * builds one filter per session from the console's hide-services configuration and stores it as a
 * session attribute. The constructor copies the configured context names and (context, service
 * name) pairs into arrays, and sets a separate session flag when filtering is enabled. showService
 * and showPackage check that flag on every call and apply the hide lists only while it is present,
 * whereas isSystemService applies them regardless.
 */
package com.ixretia.wasp.management.console.web.util;

import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.wasp.management.console.web.config.HideServices;
import com.ixretia.web.Context;

import java.io.Serializable;

import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.ServiceInstance;

public class HideServiceFilter implements Serializable {

    private static final String HIDE_SERVICE_FILTER = "HIDE_SERVICE_FILTER";
    private String[] hidContexts = new String[0];
    private String[] hidServiceContexts = new String[0];
    private String[] hidServiceNames = new String[0];
    public static final String HIDE_SYSTEM_SERVICES = "HIDE_SYSTEM_SERVICES";

    /**
     * Synchronized on the class so two concurrent requests of one session cannot each build and
     * store a filter; configuration is read only when the session has none yet.
     */
    public synchronized static HideServiceFilter getInstance(Context ctx) {
        HideServiceFilter hideServiceFilter =
            (HideServiceFilter) ctx.getHttpSession().getValue(HIDE_SERVICE_FILTER);
        if (hideServiceFilter == null) {
            hideServiceFilter = new HideServiceFilter(ctx);
            ctx.getHttpSession().putValue(HIDE_SERVICE_FILTER, hideServiceFilter);
        }
        return hideServiceFilter;
    }

    private HideServiceFilter(Context ctx) {
        ConsoleConfiguration config = ((ConsoleConfiguration) ctx.getWebConfigurator().getConfiguration());
        HideServices hideServicesConfig = config.getManagementConsole().getHideServices();
        // With no hide-services section the three arrays stay empty and the flag is never set, so
        // every service and package is shown.
        if (hideServicesConfig == null) {
            return;
        }
        // display by default, hide only if filtering is configured
        boolean showSystemServices = (!hideServicesConfig.isFilterServices());

        if (!showSystemServices) {
            ctx.getHttpSession().putValue(HIDE_SYSTEM_SERVICES, HIDE_SYSTEM_SERVICES);
        }

        HideServices.Context[] hidContextsConfig = hideServicesConfig.getContext();
        HideServices.Service[] hidServicesConfig = hideServicesConfig.getService();

        // The two arrays are parallel: index i of hidServiceContexts and hidServiceNames together
        // describe one hidden service.
        if (hidServicesConfig != null) {
            hidServiceContexts = new String[hidServicesConfig.length];
            hidServiceNames = new String[hidServicesConfig.length];
            for (int i = 0; i < hidServicesConfig.length; i++) {
                hidServiceContexts[i] = (hidServicesConfig[i].getContext());
                hidServiceNames[i] = (hidServicesConfig[i].getServiceName());
            }
        }
        if (hidContextsConfig != null) {
            hidContexts = new String[hidContextsConfig.length];
            for (int i = 0; i < hidContextsConfig.length; i++) {
                hidContexts[i] = (hidContextsConfig[i].getContextName());
            }
        }
    }

    private boolean getHide(Context ctx) {
        if (ctx.getHttpSession().getValue(HIDE_SYSTEM_SERVICES) != null) {
            return true;
        }
        return false;
    }

    public boolean showService(ServiceInstance serviceInstance, Context ctx) {
        if (serviceInstance == null) {
            return false;
        }
        if (!getHide(ctx)) {
            return true;
        }
        return !isSystemService(serviceInstance, ctx);
    }

    public boolean isSystemService(ServiceInstance serviceInstance, Context ctx) {
        if (serviceInstance == null) {
            return false;
        }
        // A service whose context is listed in hidContexts matches whatever its name; with
        // hidContexts {"/sys"}, any service in "/sys" returns true here.
        for (int i = 0; i < hidContexts.length; i++) {
            if (hidContexts[i].equals(serviceInstance.context)) {
                return true;
            }
        }
        // Services without a context can only match the per-service pairs, which require a
        // context, so they are never system services.
        if (serviceInstance.context == null)  {
            return false;
        }
        for (int i = 0; i < hidServiceContexts.length; i++) {
            // Name and context must both match: a pair ("/a", "Echo") hides Echo in "/a" but not
            // Echo in "/b".
            if (hidServiceNames[i].equals(serviceInstance.name) &&
                hidServiceContexts[i].equals(serviceInstance.context)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only whole hidden contexts apply to packages; per-service pairs are ignored, and packageInfo
     * and its pckg must be non-null once hiding is on.
     */
    public boolean showPackage(PackageInfo packageInfo, Context ctx) {
        if (!getHide(ctx)) {
            return true;
        }
        for (int i = 0; i < hidContexts.length; i++) {
            if (hidContexts[i].equals(packageInfo.pckg.context)) {
                return false;
            }
        }
        // While hiding is on, a package with no context is hidden as well.
        if (packageInfo.pckg.context == null) {
            return false;
        }
        return true;
    }
}
