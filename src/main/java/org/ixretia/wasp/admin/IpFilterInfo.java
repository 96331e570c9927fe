package org.ixretia.wasp.admin;

/**
 * The settings of an endpoint's IP filter interceptor.
 */
public class IpFilterInfo {
    public boolean allowedByDefault;
    public IpFilterRule[] ipFilterRules;

    public IpFilterInfo() {
    }

    public IpFilterInfo(boolean allowedByDefault, IpFilterRule[] ipFilterRules) {
        this.allowedByDefault = allowedByDefault;
        this.ipFilterRules = ipFilterRules;
    }
}
