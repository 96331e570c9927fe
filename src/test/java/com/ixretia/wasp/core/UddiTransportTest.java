package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The uddi: transport (029) resolves a service registered in the UDDI registry to its WSDL. */
class UddiTransportTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path home = Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Files.createDirectories(home.resolve("uddi"));
        Files.writeString(home.resolve("uddi/registry.xml"),
                Files.readString(Path.of("wasp/uddi/registry.xml")).replace("http://localhost:6060", base));
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static String get(String uri) throws IOException {
        return new String(new Endpoint(uri).newConnection(TransportMethod.GET).getInputMessage().readAllBytes());
    }

    @Test
    void v2ServiceKeyGivesTheServiceWsdl() throws Exception {
        String wsdl = get("uddi:?serviceKey=6f3a1c20-0b7e-11dc-8000-000000000002");
        assertTrue(wsdl.contains("<wsdl:service name=\"PingInterface\">"), wsdl);
        assertTrue(wsdl.contains("<soap:address location=\"" + base + "/PingService/\"/>"), wsdl);
    }

    @Test
    void v3BindingKeyGivesTheServiceWsdl() throws Exception {
        String wsdl = get("uddi://localhost/uddi/inquiry?bindingKey=uddi:localhost:ping:binding");
        assertTrue(wsdl.contains("<wsdl:port name=\"PingInterfacePort\" binding=\"tns:PingInterfaceBinding\">"), wsdl);
    }

    @Test
    void unknownOrMissingKeyIsAnError() {
        assertTrue(assertThrows(IOException.class, () -> get("uddi:?serviceKey=uddi:localhost:none"))
                .getMessage().startsWith("E_invalidKeyPassed"));
        assertEquals("Service key or binding key must be specified in URI.",
                assertThrows(IOException.class, () -> get("uddi:?bindingKey=")).getMessage());
    }
}
