package com.ixretia.wasp.admin.snmp.config.agent;

/**
 * The SNMP agent module's settings (<module name="SnmpModule">): whether the agent runs and sends the cold-start
 * trap, its AgentX role ("no", "master" or "subagent"), whether a subagent sends its traps to the master agents,
 * the agent's settings file (under the server home) and the time of the last change of those settings.
 */
public interface Configuration {
    boolean getEnabled();

    void setEnabled(boolean enabled);

    boolean getSendColdStart();

    void setSendColdStart(boolean sendColdStart);

    String getAgentX();

    void setAgentX(String agentX);

    boolean getSendTrapsToMasterAgents();

    void setSendTrapsToMasterAgents(boolean sendTrapsToMasterAgents);

    String getSnmpAgent();

    void setLastChildUpdate(String lastChildUpdate);
}
