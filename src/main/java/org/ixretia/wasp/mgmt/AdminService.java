package org.ixretia.wasp.mgmt;

/**
 * The management service of the server (published at /admin/AdminService): administration, monitoring,
 * preferences and security of its services.
 */
public interface AdminService extends ServiceAdministration, ServiceMonitoring, ServerPreferences, ServiceSecurity {
}
