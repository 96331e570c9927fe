/*
 * Edits the copied server.xml before start so its main config holds size limits for /other and
 * /kept, then publishes the ping service at /kept. A ping padded with a 200-character header must
 * be refused with a SOAP fault naming the limit. Removing the limit through AdminService must let
 * the same request through and drop the /kept binding from server.xml. The message text and the
 * soap helper come from AdminServiceTest.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A request size limit kept in the settings holds from the start; the client learns why it was refused. */
class MsgSizeLimitTest {
    @AfterAll
    static void stop() {
        // Runs even when the test fails midway, so the server is never left running.
        ServerStart.stop();
    }

    @Test
    void keptLimitIsEnforcedAtTheStartAndItsRemovalIsStored() throws Exception {
        Path home = Http.home();
        Path server = home.resolve("conf/server.xml");
        // Replaces the empty main config element; if server.xml lacks that exact text, nothing
        // changes and the limit checks fail.
        Files.writeString(server, Files.readString(server).replace("<config name=\"main\"/>", "<config name=\"main\"><msgSizeCheckerInterceptorConfig>"
                + "<limit><binding>/other</binding><value>10k</value></limit>"
                + "<limit><binding>/kept</binding><value>200</value></limit></msgSizeCheckerInterceptorConfig></config>"));
        // a mistyped limit before it leaves the kept limit in force
        ServerStart.start("http://localhost:0");
        String base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/kept", new com.garnetor.wasp.server.PingServiceImpl());
        // The padding alone is 200 characters, so the message is larger than the 200 set for
        // /kept.
        String big = AdminServiceTest.PING.replace("<soap:Body>", "<soap:Header><x>" + "a".repeat(200) + "</x></soap:Header><soap:Body>");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/kept").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(big.getBytes(StandardCharsets.UTF_8));
        // The refusal comes back as a SOAP fault with status 500; its body is read from the error
        // stream.
        assertEquals(500, c.getResponseCode());
        String fault = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(fault.contains("<faultstring>Message too large (size/limit): "), fault);

        AdminService admin = (AdminService) Registry.lookup(base + "/admin/AdminService", AdminService.class);
        // The control call returns -1 here, and after it the same oversized request passes.
        assertEquals(-1, admin.messageSizeInterceptorControl(new ServiceEndpoint("/kept", null), 1024, 0));
        assertEquals("200", AdminServiceTest.soap(base + "/kept", big));
        // The removal is written back, so the stored settings no longer name /kept.
        assertFalse(Files.readString(server).contains("<binding>/kept</binding>"));
    }
}
