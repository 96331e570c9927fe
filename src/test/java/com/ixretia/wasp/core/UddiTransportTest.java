/*
 * Starts a server on a free port, writes a UDDI registry into its home based on the shipped
 * wasp/uddi/registry.xml, and then fetches uddi: URIs through the transport's Endpoint to check
 * which WSDL each one resolves to. start() must run first, because it stores the server's base URL
 * in base, and both the registry entries and the assertions embed that URL, so addresses match
 * whatever port was picked. The added registry content covers three cases: binding-only WSDL
 * tModels whose service and port come from the binding template, copies of the ping services whose
 * templates only redirect, and keys that don't exist.
 */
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

/** The uddi: transport resolves a service registered in the UDDI registry to its WSDL. */
class UddiTransportTest {
    /**
     * Absolute http URL of the running server with an empty path; set in start() and put both into
     * the registry's access points and into the expected soap:address locations.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path home = Http.home();
        // Port 0 lets the server take any free port, so base is read only after the server is up.
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        // The uddi folder must exist before binding.wsdl and registry.xml are written into it; the
        // dotall regex strips the live ping WSDL's whole wsdl:service element and keeps the rest.
        Files.createDirectories(home.resolve("uddi"));
        // a tModel whose WSDL holds only the binding: the service and port come from the binding template
        Files.writeString(home.resolve("uddi/binding.wsdl"), Http.call(base + "/PingService/wsdl", null)[1].replaceAll("(?s)<wsdl:service.*</wsdl:service>", ""));
        // Format template: %1$s is the service key and is reused with ":b" for the binding key and
        // ":t" for the tModel key, while %2$s and %3$s are the category tModel keys for the local
        // name and the namespace. It yields service Only and port OnlyPort through instanceParms,
        // which the binding-only test expects.
        String entry = "<businessService serviceKey=\"%1$s\"><bindingTemplates><bindingTemplate bindingKey=\"%1$s:b\"><accessPoint>"
                + base + "/PingService/</accessPoint><tModelInstanceDetails><tModelInstanceInfo tModelKey=\"%1$s:t\"><instanceDetails>"
                + "<instanceParms>OnlyPort</instanceParms></instanceDetails></tModelInstanceInfo></tModelInstanceDetails></bindingTemplate></bindingTemplates>"
                + "<categoryBag><keyedReference tModelKey=\"%2$s\" keyName=\"service local name\" keyValue=\"Only\"/><keyedReference tModelKey=\"%3$s\" "
                + "keyName=\"service namespace\" keyValue=\"urn:com.garnetor.wasp.server.PingInterface\"/></categoryBag></businessService>";
        // Its key %1$s:t matches the tModelInstanceInfo of the entry made with the same first
        // argument; the overviewURL is the file: URI of binding.wsdl, categorised as a binding in
        // the PingInterface namespace.
        String tModel = "<tModel tModelKey=\"%1$s:t\"><name>PingInterfaceBinding</name><overviewDoc><overviewURL>" + home.resolve("uddi/binding.wsdl").toUri()
                + "</overviewURL></overviewDoc><categoryBag><keyedReference tModelKey=\"%2$s\" keyName=\"WSDL type\" keyValue=\"binding\"/>"
                + "<keyedReference tModelKey=\"%3$s\" keyName=\"binding namespace\" keyValue=\"urn:com.garnetor.wasp.server.PingInterface\"/></categoryBag></tModel>";
        // the ping services again, whose binding templates have only a hosting redirector to the first ones
        String registry = Files.readString(Path.of("wasp/uddi/registry.xml")), ping = registry.substring(registry.indexOf("<businessService "), registry.indexOf("</businessServices>"));
        // Gives the copies new service keys, then for each template whose accessPoint directly
        // follows it appends ":r" to the binding key and swaps the accessPoint for a
        // hostingRedirector to the unchanged key. For example, uddi:localhost:ping:binding becomes
        // uddi:localhost:ping:binding:r and redirects to uddi:localhost:ping:binding.
        ping = ping.replace("000000000002\"", "000000000022\"").replace("uddi:localhost:ping\"", "uddi:localhost:redirect\"")
                .replaceAll("<bindingTemplate bindingKey=\"([^\"]+)\">\\s*<accessPoint[^<]*</accessPoint>", "<bindingTemplate bindingKey=\"$1:r\"><hostingRedirector bindingKey=\"$1\"/>");
        // Points the shipped addresses at this server. It appends the redirect copies and two
        // binding-only services, and inserts two tModels before </registry>, one set with uuid
        // keys and one with uddi: keys.
        Files.writeString(home.resolve("uddi/registry.xml"), registry.replace("http://localhost:6060", base)
                .replace("</businessServices>", ping + String.format(entry, "6f3a1c20-0b7e-11dc-8000-000000000012", "uuid:2ec65201-9109-3919-9bec-c9dbefcaccf6",
                        "uuid:d01987d1-ab2e-3013-9be2-2a66eb99d824") + String.format(entry, "uddi:localhost:only", "uddi:uddi.org:xml:localName", "uddi:uddi.org:xml:namespace") + "</businessServices>")
                .replace("</registry>", String.format(tModel, "6f3a1c20-0b7e-11dc-8000-000000000012", "uuid:6e090afa-33e5-36eb-81b7-1ca18373f457",
                        "uuid:d01987d1-ab2e-3013-9be2-2a66eb99d824") + String.format(tModel, "uddi:localhost:only", "uddi:uddi.org:wsdl:types",
                        "uddi:uddi.org:xml:namespace") + "</registry>"));
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Opens a GET connection for the URI and reads the whole input message with the default
     * charset; a failed resolution reaches the caller as an IOException.
     */
    static String get(String uri) throws IOException {
        return new String(new Endpoint(uri).newConnection(TransportMethod.GET).getInputMessage().readAllBytes());
    }

    @Test
    void v2ServiceKeyGivesTheServiceWsdl() throws Exception {
        // The key is that of a shipped ping service, so the soap:address must carry base after the
        // rewrite in start().
        String wsdl = get("uddi:?serviceKey=6f3a1c20-0b7e-11dc-8000-000000000002");
        assertTrue(wsdl.contains("<wsdl:service name=\"PingInterface\">"), wsdl);
        assertTrue(wsdl.contains("<soap:address location=\"" + base + "/PingService/\"/>"), wsdl);
    }

    @Test
    void v3BindingKeyGivesTheServiceWsdl() throws Exception {
        // This form names the host and inquiry path and looks up a binding key instead of a
        // service key.
        String wsdl = get("uddi://localhost/uddi/inquiry?bindingKey=uddi:localhost:ping:binding");
        assertTrue(wsdl.contains("<wsdl:port name=\"PingInterfacePort\" binding=\"tns:PingInterfaceBinding\">"), wsdl);
    }

    @Test
    void bindingOnlyWsdlGetsTheServiceAndPortOfTheBindingTemplate() throws Exception {
        // One key from each set added in start(), and both must resolve to the same shape of WSDL.
        for (String uri : new String[] {"uddi:?serviceKey=6f3a1c20-0b7e-11dc-8000-000000000012", "uddi:?serviceKey=uddi:localhost:only"}) {
            String wsdl = get(uri);
            // The optional prefixes let any namespace prefix the served WSDL uses pass, while the
            // names Only and OnlyPort and the address are fixed.
            assertTrue(wsdl.matches("(?s).*<wsdl:service name=\"[a-z0-9]*:?Only\">\\s*<wsdl:port name=\"OnlyPort\" binding=\"[a-z0-9]+:PingInterfaceBinding\">\\s*"
                    + "<soap:address location=\"" + base + "/PingService/\"/>.*"), wsdl);
        }
    }

    @Test
    void hostingRedirectorGivesTheAddressOfItsBindingTemplate() throws Exception {
        // Keys of the redirect copies: their templates have no accessPoint, so the address must
        // come from the template that the redirector names.
        for (String uri : new String[] {"uddi:?serviceKey=6f3a1c20-0b7e-11dc-8000-000000000022", "uddi:?serviceKey=uddi:localhost:redirect"}) {
            String wsdl = get(uri);
            assertTrue(wsdl.contains("<soap:address location=\"" + base + "/PingService/\"/>"), wsdl);
        }
    }

    @Test
    void unknownOrMissingKeyIsAnError() {
        // An unknown key reports the registry's error code at the start of the message, and an
        // empty bindingKey counts as no key at all.
        assertTrue(assertThrows(IOException.class, () -> get("uddi:?serviceKey=uddi:localhost:none"))
                .getMessage().startsWith("E_invalidKeyPassed"));
        assertEquals("Service key or binding key must be specified in URI.",
                assertThrows(IOException.class, () -> get("uddi:?bindingKey=")).getMessage());
    }
}
