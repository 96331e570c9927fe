package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PingService;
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
        private double price;

        public double getPrice() { return price; }

        public void setPrice(double price) { this.price = price; }
    }

    public static class ShopException extends Exception {
        public ShopException(String message) { super(message); }
    }

    public static class ShopImpl implements Shop {
        public Item order(Item item, String[] notes, int count) throws ShopException {
            if (count == 0) throw new ShopException("nothing ordered");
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
        assertEquals("nothing ordered", assertThrows(ShopException.class, () -> shop.order(item, new String[0], 0)).getMessage());
    }

    @Test
    void wsdlIsServedAndRelativeFilesAreChecked() throws Exception {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition def = reader.readWSDL(base + "/shop/wsdl");
        assertNotNull(((PortType) def.getPortTypes().values().iterator().next()).getOperation("order", null, null));
        assertEquals("404", Http.call(base + "/shop/missing.wsdl", null)[0]);
        assertEquals("403", Http.call(base + "/shop/../missing.wsdl", null)[0]);
    }

    @Test
    void pingServiceOfTheServerStartAnswers() throws Exception {
        PingService ping = (PingService) Registry.lookup(base + "/PingService/", PingService.class);
        assertTrue(ping.isAlive());
        assertTrue(ping.getVersion().contains(", interface version 4.6 ("), ping.getVersion());
    }
}
