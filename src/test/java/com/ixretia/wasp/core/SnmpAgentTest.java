/*
 * Runs an SNMP4J manager on a local UDP port that both sends requests to the server's agent and
 * collects the traps that arrive. It then writes a home whose snmp.xml enables the agent and whose
 * agent settings set a free port and send v2 and v1 traps to the manager, and starts the server.
 * The tests query objects under GROUP with GET and GETNEXT, check that a wrong community gets no
 * reply, and wait for the cold-start traps. agentPort is set by snmpHome and read by ask; traps is
 * filled by the manager's responder and drained by the trap test.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The SNMP agent that the server start runs when its settings enable it, asked by an SNMP manager. */
class SnmpAgentTest {
    /**
     * The tests read .1.0, .3.0 and .9.0 under this prefix and expect a walk to end after .11.0.
     */
    static final String GROUP = "1.3.6.1.4.1.39241.1.1";
    static int agentPort;
    static Snmp manager;
    /**
     * Holds at most 10 PDUs; add throws if a PDU arrives while the queue is full.
     */
    static final BlockingQueue<PDU> traps = new ArrayBlockingQueue<>(10);

    /** A server home whose SNMP agent is enabled on a free port, with a v2 and a v1 trap sink on the test's receiver. */
    static Path snmpHome(boolean enabled, int trapPort) throws Exception {
        Path home = Http.home();
        Files.createDirectories(home.resolve("conf/snmp"));
        Files.writeString(home.resolve("conf/snmp.xml"), Files.readString(Path.of("wasp/conf/snmp.xml"))
                .replace("<enabled>false</enabled>", "<enabled>" + enabled + "</enabled>"));
        // Binding port 0 and closing the socket at once yields a port that was free a moment
        // earlier, for the agent to use.
        try (DatagramSocket s = new DatagramSocket(0)) {
            agentPort = s.getLocalPort();
        }
        // Moves the agent off its configured port. The existing v2 trap sink is pointed at the
        // manager, and a v1 sink to the same port is appended after it.
        Files.writeString(home.resolve("conf/snmp/snmpAgent.xml"), Files.readString(Path.of("wasp/conf/snmp/snmpAgent.xml"))
                .replace("port=\"1161\"", "port=\"" + agentPort + "\"")
                .replace("port=\"162\" version=\"2\"/>", "port=\"" + trapPort + "\" version=\"2\"/><trapSink community=\"public\" hostname=\"localhost\" isInform=\"no\" port=\"" + trapPort + "\" version=\"1\"/>"));
        return home;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 on loopback; the bound port is read back below.
        manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        manager.addCommandResponder(new org.snmp4j.CommandResponder() {
            public <A extends org.snmp4j.smi.Address> void processPdu(org.snmp4j.CommandResponderEvent<A> event) {
                // Every PDU the manager receives unasked, which here means the agent's traps, is
                // queued for the trap test.
                traps.add(event.getPDU());
            }
        });
        manager.listen();
        int trapPort = ((UdpAddress) manager.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();
        // The home is written before the start because the agent reads its settings when the
        // server starts.
        snmpHome(true, trapPort);
        ServerStart.start("http://localhost:0");
    }

    @AfterAll
    static void stop() throws Exception {
        ServerStart.stop();
        manager.close();
    }

    /**
     * Asks with a 1 second timeout and no retries. A v1 request needs a PDUv1. The response is
     * null when nothing comes back in time.
     */
    static PDU ask(int type, String community, int version, String... oids) throws Exception {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + agentPort), new OctetString(community));
        target.setVersion(version);
        target.setTimeout(1000);
        target.setRetries(0);
        PDU pdu = version == SnmpConstants.version1 ? new PDUv1() : new PDU();
        pdu.setType(type);
        for (String oid : oids) pdu.add(new VariableBinding(new OID(oid)));
        ResponseEvent<UdpAddress> response = manager.send(pdu, target);
        return response.getResponse();
    }

    @Test
    void getReturnsTheProductVersionAndJavaVersionOfTheVersionGroup() throws Exception {
        // The values come back in request order: product, product version, Java version.
        PDU response = ask(PDU.GET, "public", SnmpConstants.version2c, GROUP + ".1.0", GROUP + ".3.0", GROUP + ".9.0");
        assertNotNull(response);
        assertEquals("WASP", response.get(0).getVariable().toString());
        assertEquals(org.ixretia.wasp.Version.getVersion(), response.get(1).getVariable().toString());
        assertEquals(System.getProperty("java.version"), response.get(2).getVariable().toString());
    }

    @Test
    void getNextWalksTheGroupAndEndsAfterItsLastObject() throws Exception {
        // The "private" community is also answered. GETNEXT on the group itself returns its first
        // object.
        PDU first = ask(PDU.GETNEXT, "private", SnmpConstants.version2c, GROUP);
        assertEquals(new OID(GROUP + ".1.0"), first.get(0).getOid());
        PDU last = ask(PDU.GETNEXT, "public", SnmpConstants.version2c, GROUP + ".11.0");
        assertEquals(org.snmp4j.smi.Null.endOfMibView, last.get(0).getVariable());
        // Past the last object, v1 reports noSuchName with error index 1, the first variable
        // binding, where v2c gives endOfMibView.
        PDU v1 = ask(PDU.GET, "public", SnmpConstants.version1, GROUP + ".12.0");
        assertEquals(PDU.noSuchName, v1.getErrorStatus());
        assertEquals(1, v1.getErrorIndex());
    }

    @Test
    void aWrongCommunityGetsNoAnswer() throws Exception {
        // No reply arrives, so the call waits out its 1 second timeout and returns null.
        assertNull(ask(PDU.GET, "secret", SnmpConstants.version2c, GROUP + ".1.0"));
    }

    @Test
    void theAgentSendsTheColdStartTrapToItsTrapSinks() throws Exception {
        boolean v1 = false, v2 = false;
        // The two traps may arrive in either order. Each poll waits up to 5 seconds; a v1 trap is
        // identified by its generic type and enterprise, a v2 trap by its snmpTrapOID binding.
        for (int i = 0; i < 2; i++) {
            PDU trap = traps.poll(5, TimeUnit.SECONDS);
            assertNotNull(trap);
            if (trap instanceof PDUv1) {
                v1 = ((PDUv1) trap).getGenericTrap() == PDUv1.COLDSTART && ((PDUv1) trap).getEnterprise().equals(new OID("1.3.6.1.4.1.39241.1"));
            } else {
                v2 = SnmpConstants.coldStart.equals(trap.getVariable(SnmpConstants.snmpTrapOID));
            }
        }
        assertEquals(true, v1 && v2);
    }
}
