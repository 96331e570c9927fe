// Stand-in for the SNMP library's agent: answers SNMP v1 and v2c GET and GETNEXT requests for the scalar objects of
// its groups (object n of a group's node at <node OID>.n.0, its value from the group's getter) to managers that send
// one of its communities; a request with another community gets no answer. It sends the cold-start trap to a trap
// sink. The protocol is SNMP4J's.
package com.ireasoning.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder {
    private final String ipAddress;
    private final int port;
    private final Set<String> communities;
    /** Each object's OID with its group and name. */
    private final TreeMap<OID, Object[]> objects = new TreeMap<>();
    private final long started = System.currentTimeMillis();
    private Snmp snmp;

    /** An agent on the UDP port of the address (all addresses when empty). */
    public SnmpAgent(String ipAddress, int port, String[] communities) {
        this.ipAddress = ipAddress == null || ipAddress.isEmpty() ? "0.0.0.0" : ipAddress;
        this.port = port;
        this.communities = new HashSet<>(Arrays.asList(communities));
    }

    public void addGroup(SnmpBaseGroup group) {
        String[] names = group.getNode().getObjectNames();
        for (int i = 0; i < names.length; i++) {
            OID oid = group.getNode().getOID().toOID();
            oid.append(i + 1);
            oid.append(0);
            objects.put(oid, new Object[] {group, names[i]});
        }
    }

    public synchronized void start() throws IOException {
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ipAddress), port)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public synchronized void stop() throws IOException {
        if (snmp != null) snmp.close();
        snmp = null;
    }

    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        event.setProcessed(true);
        if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)
                || event.getSecurityName() == null || !communities.contains(new String(event.getSecurityName()))) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding vb = response.get(i);
            Map.Entry<OID, Object[]> found = request.getType() == PDU.GET
                    ? (objects.containsKey(vb.getOid()) ? objects.floorEntry(vb.getOid()) : null)
                    : objects.higherEntry(vb.getOid());
            try {
                if (found != null) {
                    vb.setOid(found.getKey());
                    vb.setVariable(new OctetString(String.valueOf(((SnmpBaseGroup) found.getValue()[0]).getValue((String) found.getValue()[1]))));
                } else if (v1) {
                    response = (PDU) request.clone();
                    response.setType(PDU.RESPONSE);
                    response.setErrorStatus(PDU.noSuchName);
                    response.setErrorIndex(i + 1);
                    break;
                } else {
                    vb.setVariable(request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
                }
            } catch (Exception e) {
                response.setErrorStatus(PDU.genErr);
                response.setErrorIndex(i + 1);
                break;
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            // the manager is not reachable: nothing to answer
        }
    }

    /**
     * Sends the cold-start trap (v1: generic trap coldStart of the enterprise sysObjectID; v2c: snmpTrapOID
     * coldStart, as an inform when the sink asks for one) to a v1 or v2c trap sink.
     */
    public void sendColdStartTrap(TrapSink sink, SnmpOID sysObjectID, int informTimeout, int informRetries) throws IOException {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(
                new UdpAddress(InetAddress.getByName(sink.getHostName()), sink.getPort()), new OctetString(sink.getCommunity()));
        target.setVersion(sink.getVersion() == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
        target.setTimeout(informTimeout);
        target.setRetries(informRetries);
        PDU pdu;
        if (sink.getVersion() == 1) {
            PDUv1 trap = new PDUv1();
            trap.setType(PDU.V1TRAP);
            trap.setEnterprise(sysObjectID.toOID());
            trap.setGenericTrap(PDUv1.COLDSTART);
            trap.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
            pdu = trap;
        } else {
            pdu = new PDU();
            pdu.setType(sink.isInform() ? PDU.INFORM : PDU.TRAP);
            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks((System.currentTimeMillis() - started) / 10)));
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.coldStart));
        }
        snmp.send(pdu, target, null, new ResponseListener() {
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
                ((Snmp) event.getSource()).cancel(event.getRequest(), this);
            }
        });
    }
}
