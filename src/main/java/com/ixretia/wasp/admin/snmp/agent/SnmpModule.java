package com.ixretia.wasp.admin.snmp.agent;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ireasoning.protocol.snmp.OIDTreeNode;
import com.ireasoning.protocol.snmp.SnmpAgent;
import com.ireasoning.protocol.snmp.SnmpOID;
import com.ireasoning.protocol.snmp.TrapSink;
import com.ixretia.wasp.admin.snmp.config.agent.Configuration;
import com.ixretia.wasp.admin.snmp.config.agent.SnmpConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * The SNMP agent module (<module name="SnmpModule">). It registers the name of its settings as the initial
 * reference "snmp.module.config.name" (the console's SNMP pages edit them) and, when they are enabled, runs the
 * agent on the UDP port of the agent's settings file, serving the version group to the read and write
 * communities, and sends the cold-start trap to the v1 and v2 trap sinks when asked to. A change of the module's
 * settings (the console marks a change of the agent's settings file with lastChildUpdate) writes them and
 * restarts the agent.
 */
public class SnmpModule implements Module, PropertyChangeListener {

    private static Category log = Category.getCategory("com.ixretia.wasp.admin.snmp.agent.SnmpModule");

    /** The version group's node; its objects are numbered 1, 2, ... in this order. */
    static final String VERSION_GROUP_OID = "1.3.6.1.4.1.39241.1.1";
    static final String[] VERSION_GROUP_OBJECTS = {"waspProductName", "waspCodeName", "waspVersionString",
        "waspVersionDescription", "waspIfaceVersion", "waspImplVersion", "waspBuild", "waspCopyright",
        "waspJavaVersion", "waspOSName", "waspOSVersion"};

    private Configurable configurable;
    private Configuration configuration;
    private SnmpAgent agent;

    public void load(Configurable config) throws WaspInternalException {
        configurable = config;
        configuration = (Configuration) config.narrow(Configuration.class);
        InitialReferencesRegistrar.addInitialReference("snmp.module.config.name", config.getName());
    }

    public void init() throws WaspInternalException {
        startAgent();
        configurable.addPropertyChangeListener(this);
    }

    public void destroy() {
        configurable.removePropertyChangeListener(this);
        stopAgent();
    }

    public synchronized void propertyChange(PropertyChangeEvent event) {
        Configurator.flush();
        stopAgent();
        try {
            startAgent();
        } catch (WaspInternalException e) {
            log.error(e.getMessage(), e);
        }
    }

    private synchronized void startAgent() throws WaspInternalException {
        if (!configuration.getEnabled()) {
            return;
        }
        try {
            SnmpConfig settings = new SnmpConfig(configuration.getSnmpAgent());
            settings.reloadConfig();
            String[] read = settings.getReadCommunities();
            String[] write = settings.getWriteCommunities();
            String[] communities = new String[read.length + write.length];
            System.arraycopy(read, 0, communities, 0, read.length);
            System.arraycopy(write, 0, communities, read.length, write.length);

            agent = new SnmpAgent(settings.getIpAddress(), settings.getPort(), communities);
            agent.addGroup(new IxretiaWaspVersionObjsGroup(
                    new OIDTreeNode(new SnmpOID(VERSION_GROUP_OID), VERSION_GROUP_OBJECTS), "IXRETIA-WASP-MIB", null));
            agent.start();
            log.info("SNMP agent listening on UDP port " + settings.getPort());

            if (configuration.getSendColdStart()) {
                TrapSink[] sinks = settings.getTrapSinks();
                for (int i = 0; i < sinks.length; i++) {
                    try {
                        if (sinks[i].getVersion() < 3) {
                            agent.sendColdStartTrap(sinks[i], settings.getSysObjectID(), settings.getInformTimeout(), settings.getInformRetries());
                        }
                    } catch (Exception e) {
                        log.warn("Cannot send the cold-start trap to " + sinks[i].getHostName() + ":" + sinks[i].getPort() + ": " + e, e);
                    }
                }
            }
        } catch (IOException e) {
            stopAgent();
            throw new WaspInternalException("Cannot start the SNMP agent: " + e, e);
        }
    }

    private synchronized void stopAgent() {
        if (agent == null) {
            return;
        }
        try {
            agent.stop();
        } catch (IOException e) {
            log.warn("Cannot stop the SNMP agent: " + e, e);
        }
        agent = null;
    }
}
