// Stand-in for the server core's IP filter interceptor: a request whose client address matches a rule
// (address/netmask; the first matching rule wins) is allowed or refused (403) by it, other requests by the default.
package com.garnetor.wasp.interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;

public class IPFilterInterceptor implements TransportInterceptor {

    public static class Rule {
        public String address;
        public String netmask;
        public boolean allow;

        public Rule(String address, String netmask, boolean allow) {
            this.address = address;
            this.netmask = netmask;
            this.allow = allow;
        }

        boolean matches(byte[] client) throws IOException {
            byte[] a = InetAddress.getByName(address).getAddress(), m = InetAddress.getByName(netmask).getAddress();
            if (a.length != client.length || m.length != client.length) return false;
            for (int i = 0; i < a.length; i++) if ((a[i] & m[i]) != (client[i] & m[i])) return false;
            return true;
        }
    }

    /** The settings of a filter: <ipFilterInterceptor name=".." classSpace=".."> with allowedByDefault and rules. */
    public interface FilterConfig {
        String getName();

        void setName(String name);

        void setClassSpace(String classSpace);

        Boolean getAllowedByDefault();

        void setAllowedByDefault(Boolean allowed);

        RuleConfig[] getRule();

        void setRule(RuleConfig[] rules);

        RuleConfig newRule();
    }

    public interface RuleConfig {
        String getAddress();

        void setAddress(String address);

        String getNetmask();

        void setNetmask(String netmask);

        boolean getAllow();

        void setAllow(boolean allow);
    }

    public interface FiltersConfig {
        FilterConfig[] getIpFilterInterceptor();

        void setIpFilterInterceptor(FilterConfig[] filters);

        FilterConfig newIpFilterInterceptor();
    }

    private boolean allowedByDefault = true;
    private final List<Rule> rules = new ArrayList<>();

    public IPFilterInterceptor() {
    }

    public IPFilterInterceptor(boolean allowedByDefault, Rule[] rules) {
        this.allowedByDefault = allowedByDefault;
        setRules(rules);
    }

    /** Reads allowedByDefault and the rules of the filter's settings. */
    public void load(Configurable config) {
        FilterConfig c = (FilterConfig) config.narrow(FilterConfig.class);
        if (c.getAllowedByDefault() != null) allowedByDefault = c.getAllowedByDefault();
        RuleConfig[] r = c.getRule();
        if (r != null) for (RuleConfig rc : r) rules.add(new Rule(rc.getAddress(), rc.getNetmask(), rc.getAllow()));
    }

    public void destroy() {
    }

    public synchronized boolean getAllowedByDefault() { return allowedByDefault; }

    public synchronized void setAllowedByDefault(boolean allowed) { allowedByDefault = allowed; }

    public synchronized Rule[] getRules() { return rules.toArray(new Rule[0]); }

    public synchronized void setRules(Rule[] newRules) {
        rules.clear();
        if (newRules != null) rules.addAll(Arrays.asList(newRules));
    }

    public synchronized void addRule(String address, String netmask, boolean allow) {
        rules.add(new Rule(address, netmask, allow));
    }

    public synchronized void removeRule(String address, String netmask) {
        rules.removeIf(r -> r.address.equals(address) && r.netmask.equals(netmask));
    }

    /** Writes the filter as the <ipFilterInterceptor name="name"> entry of the settings (replacing an older one). */
    public synchronized void store(Configurable configurable, String name, String classSpace) throws WaspInternalException {
        FiltersConfig all = (FiltersConfig) configurable.narrow(FiltersConfig.class);
        List<FilterConfig> filters = new ArrayList<>();
        if (all.getIpFilterInterceptor() != null)
            for (FilterConfig f : all.getIpFilterInterceptor()) if (!name.equals(f.getName())) filters.add(f);
        FilterConfig f = all.newIpFilterInterceptor();
        f.setName(name);
        f.setClassSpace(classSpace);
        f.setAllowedByDefault(allowedByDefault);
        List<RuleConfig> rc = new ArrayList<>();
        for (Rule r : rules) {
            RuleConfig c = f.newRule();
            c.setAddress(r.address);
            c.setNetmask(r.netmask);
            c.setAllow(r.allow);
            rc.add(c);
        }
        f.setRule(rc.toArray(new RuleConfig[0]));
        filters.add(f);
        all.setIpFilterInterceptor(filters.toArray(new FilterConfig[0]));
    }

    public void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException {
        if (!(connection instanceof ServerConnection)) return;
        byte[] client = InetAddress.getByName(((ServerConnection) connection).getClientAddress()).getAddress();
        boolean allow = getAllowedByDefault();
        for (Rule r : getRules()) {
            if (r.matches(client)) {
                allow = r.allow;
                break;
            }
        }
        if (!allow) {
            connection.getOutputMessage().setStatusCode(HttpURLConnection.HTTP_FORBIDDEN);
            throw new StopProcessingException("client address refused: " + ((ServerConnection) connection).getClientAddress());
        }
    }
}
