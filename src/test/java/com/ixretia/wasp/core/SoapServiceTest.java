/*
 * Publishes a small Java service on a server started on a free port, then calls it both through
 * Registry.lookup proxies and through raw HTTP posts. Shop, Item, ShopException and ShopImpl give
 * the service an object with public fields and a bean property, a string array, an int and a
 * declared exception, so one round trip covers each of these mappings. The post helpers send
 * hand-written SOAP 1.1 and 1.2 envelopes and return status, body and content type, letting tests
 * inspect the faults a proxy would turn into exceptions. base is set once in start, and every test
 * builds its URLs from it.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plain SOAP: a published Java service through a client proxy, its WSDL, and the ping service of the server start. */
class SoapServiceTest {
    static String base;

    public interface Shop {
        Item order(Item item, String[] notes, int count) throws ShopException;
    }

    public static class Item {
        public String name;
        public int[] sizes;
        /**
         * price is private with a getter and setter, while name and sizes are public fields, so
         * the serializer has to carry both kinds.
         */
        private double price;

        public double getPrice() { return price; }

        public void setPrice(double price) { this.price = price; }
    }

    public static class ShopException extends Exception {
        public ShopException(String message) { super(message); }
    }

    public static class ShopImpl implements Shop {
        public Item order(Item item, String[] notes, int count) throws ShopException {
            // A count of 0 throws the declared exception, which the test expects on the client as
            // a ShopException with the same message.
            if (count == 0) throw new ShopException("nothing ordered");
            // With name "tea", count 3 and notes {"green", "hot"}, the name becomes "tea x3:green
            // hot" and a price of 2.5 becomes 7.5.
            item.name += " x" + count + ":" + String.join(" ", notes);
            item.setPrice(item.getPrice() * count);
            return item;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        // Published after start, so the service answers at base + "/shop".
        Registry.publish("/shop", new ShopImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void publishedServiceIsCalledThroughALookedUpProxy() throws Exception {
        Shop shop = (Shop) Registry.lookup(base + "/shop", Shop.class);
        Item item = new Item();
        item.name = "tea";
        item.sizes = new int[] {1, 2};
        item.setPrice(2.5);
        Item result = shop.order(item, new String[] {"green", "hot"}, 3);
        assertEquals("tea x3:green hot", result.name);
        assertArrayEquals(new int[] {1, 2}, result.sizes);
        assertEquals(7.5, result.getPrice());
        // Empty notes with a count of 0 must come back as the service's own exception type, not a
        // generic failure.
        assertEquals("nothing ordered", assertThrows(ShopException.class, () -> shop.order(item, new String[0], 0)).getMessage());
    }

    @Test
    void wsdlIsServedAndRelativeFilesAreChecked() throws Exception {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // Turning off javax.wsdl.verbose stops the WSDL4J reader from printing progress while it
        // reads.
        reader.setFeature("javax.wsdl.verbose", false);
        Definition def = reader.readWSDL(base + "/shop/wsdl");
        // The first port type of the served WSDL must contain an order operation; the nulls leave
        // its input and output names unconstrained.
        assertNotNull(((PortType) def.getPortTypes().values().iterator().next()).getOperation("order", null, null));
        // A missing file next to the service gives 404, while a path that climbs out with ".." is
        // refused with 403.
        assertEquals("404", Http.call(base + "/shop/missing.wsdl", null)[0]);
        assertEquals("403", Http.call(base + "/shop/../missing.wsdl", null)[0]);
    }

    @Test
    void pingServiceOfTheServerStartAnswers() throws Exception {
        PingService ping = (PingService) Registry.lookup(base + "/PingService/", PingService.class);
        assertTrue(ping.isAlive());
        assertTrue(ping.getVersion().contains(", interface version 4.6 ("), ping.getVersion());
        // looked up by its WSDL, the proxy calls the WSDL's SOAP address (the endpoint path ends with "/")
        assertTrue(((PingService) Registry.lookup(base + "/PingService/wsdl", PingService.class)).isAlive());
    }

    @Test
    void unparsableMessagesAndAnEmptyIntAreRefusedWithAFault() throws Exception {
        // The template leaves the envelope unclosed and the count as %s, so each request below can
        // close or break it differently.
        String call = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><m:order xmlns:m=\"urn:x\">"
                + "<item><name>tea</name></item><notes/><count>%s</count></m:order>";
        // Three bad requests: the envelope is never closed, the order element is never closed, or
        // the body is plain text. Each must give a 500 naming a parse failure.
        for (String request : new String[] {String.format(call, "2") + "</soap:Body>", call.replace("</m:order>", "") + "</soap:Body></soap:Envelope>", "tea"}) {
            String[] reply = post(request);
            assertTrue(reply[0].equals("500") && reply[1].contains("The message can't be parsed"), reply[1]);
        }
        // A well-formed request with count 2 and empty notes shows the template itself is
        // accepted, since the name comes back as "tea x2:".
        assertTrue(post(String.format(call, "2") + "</soap:Body></soap:Envelope>")[1].contains("tea x2"));
        // An empty count and a non-numeric one both fail in int conversion, and the fault reports
        // NumberFormatException.
        for (String count : new String[] {"", "two"}) {
            String[] reply = post(String.format(call, count) + "</soap:Body></soap:Envelope>");
            assertTrue(reply[0].equals("500") && reply[1].contains("NumberFormatException"), reply[1]);
        }
    }

    @Test
    void clientReadsSoap12RepliesAndServerErrorPagesThroughTheMessageSource() throws Exception {
        // A RawService writes its reply directly. With the refuse parameter it answers 415 with
        // HTML; otherwise it answers a SOAP 1.2 envelope that a PingService proxy can read as
        // isAlive = true.
        Registry.publish("/answers", (RawService) c -> {
            boolean refuse = c.getURI().getParameter("refuse") != null;
            c.getOutputMessage().setStatusCode(refuse ? 415 : 200);
            c.getOutputMessage().setContentType(refuse ? "text/html" : "application/soap+xml; charset=utf-8");
            c.getOutputMessage().write((refuse ? "<html>no</html>" : "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body>"
                    + "<m:isAliveResponse xmlns:m=\"urn:x\"><return>true</return></m:isAliveResponse></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8));
        });
        assertTrue(((PingService) Registry.lookup(base + "/answers", PingService.class)).isAlive());
        PingService refusing = (PingService) Registry.lookup(base + "/answers?refuse=1", PingService.class);
        // The proxy wraps the failure in a RuntimeException whose cause holds the status, content
        // type and raw body of the error page.
        Throwable e = assertThrows(RuntimeException.class, refusing::isAlive).getCause();
        assertEquals("Unable to read server response. Server returned status code: 415 (Unsupported media type) (Content-type:text/html):\n"
                + "<html>no</html>\n", e.getMessage());
    }

    @Test
    void soap12RequestsAreAnsweredInSoap12() throws Exception {
        String envelope = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><m:%s xmlns:m=\"urn:x\"/></e:Body></e:Envelope>";
        String[] reply = post("/PingService/", "application/soap+xml; charset=utf-8", String.format(envelope, "isAlive"));
        assertEquals("200", reply[0]);
        assertTrue(reply[2].startsWith("application/soap+xml") && reply[1].contains("http://www.w3.org/2003/05/soap-envelope")
                && reply[1].contains(">true</return>"), reply[2] + " " + reply[1]);
        // multipart/related with a SOAP 1.2 root part and an attachment
        String multipart = "--b1\r\nContent-Type: application/soap+xml\r\nContent-ID: <root>\r\n\r\n" + String.format(envelope, "isAlive")
                + "\r\n--b1\r\nContent-Type: text/plain\r\nContent-ID: <a1>\r\n\r\nnote\r\n--b1--\r\n";
        // The start parameter names the root part, so the SOAP 1.2 envelope is read from it and
        // the text attachment is carried alongside.
        reply = post("/PingService/", "multipart/related; type=\"application/soap+xml\"; boundary=b1; start=\"<root>\"", multipart);
        assertTrue(reply[0].equals("200") && reply[1].contains(">true</return>"), reply[1]);
        reply = post("/PingService/", "application/soap+xml", String.format(envelope, "nothing"));
        // An unknown operation is the sender's fault, so the SOAP 1.2 fault code ends in Sender.
        assertTrue(reply[0].equals("500") && reply[1].contains(":Sender</") && reply[1].contains("No operation nothing"), reply[1]);
        // a body that can't be parsed gets a SOAP 1.2 fault too
        reply = post("/PingService/", "application/soap+xml", "tea");
        assertTrue(reply[0].equals("500") && reply[2].startsWith("application/soap+xml") && reply[1].contains(":Sender</")
                && reply[1].contains("The message can't be parsed"), reply[2] + " " + reply[1]);
    }

    private static String[] post(String request) throws Exception {
        return post("/shop", "text/xml; charset=utf-8", request);
    }

    /** Status, body and content type of the reply. */
    private static String[] post(String path, String contentType, String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // For status 400 and above HttpURLConnection's getInputStream throws, so the body of a
        // fault is read from the error stream instead.
        return new String[] {String.valueOf(code), new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8),
            c.getContentType()};
    }
}
