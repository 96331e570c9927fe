/*
 * Holds one IP filter rule as public fields: an address, its netmask and the allow flag.
 */
package org.ixretia.wasp.admin;

/**
 * A rule of the IP filter interceptor.
 */
public class IpFilterRule {
    public String address;
    public String netmask;
    public boolean allow;

    public IpFilterRule() {
    }

    public IpFilterRule(String address, String netmask, boolean allow) {
        this.address = address;
        this.netmask = netmask;
        this.allow = allow;
    }
}
