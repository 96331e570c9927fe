/*
 * Starts a server with the shipped settings and a policy holding only an empty acl named wasp. It
 * then drives the PolicyManagement admin service through a remote proxy and through a raw SOAP
 * post. The proxy calls check that grants, role permissions and principal entries keep their
 * meaning after serialization. The raw post checks the schema types that appear on the wire.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PermissionCollection;
import java.util.HashSet;
import java.util.Set;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Permissions, principals and principal entries travel to and from the policy management service in the project's serialized form. */
class PolicySerializationTest {
    /**
     * Address of the PolicyManagement admin service.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "security.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        // No grants at the start, so the checks see only what this test adds.
        Files.writeString(home.resolve("conf/policy.xml"), "<config><acl name=\"wasp\"/></config>");
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "/admin/PolicyManagement");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void grantsReadBackAsPermissionCollectionsAndPrincipalEntries() throws Exception {
        PolicyManagement management = (PolicyManagement) Registry.lookup(base, PolicyManagement.class);
        WSInvokePermission x = new WSInvokePermission("/x", "op");
        // The first argument is null in every call, matching the nil arg0 of the raw post below.
        assertTrue(management.addPermission(null, new WASPPrincipal("alice"), x));
        assertTrue(management.addPermission(null, new WASPPrincipal("bob"), x));
        // A state permission with action mask 6 for role masked; it reads back with actions "6".
        assertTrue(management.addPermissionToRole("masked", new WSStatePermission("/x", 6)));

        PermissionCollection alice = management.getPrincipalPermissions(null, new WASPPrincipal("alice"));
        // The returned collection still checks actions: op is implied, other is not.
        assertTrue(alice.implies(x) && !alice.implies(new WSInvokePermission("/x", "other")));
        // Two fetches of the same grants agree on the read-only flag.
        assertTrue(alice.isReadOnly() == management.getPrincipalPermissions(null, new WASPPrincipal("alice")).isReadOnly());
        assertEquals("6", management.getRolePermissions("masked").elements().nextElement().getActions());
        Set names = new HashSet();
        // Walks the principal entries that hold x; both alice and bob got it above.
        for (PrincipalEntries e = management.getPrincipalEntries(x); e.hasNext();) names.add(e.getPrincipal().getName());
        assertEquals(Set.of("alice", "bob"), names);
        // Nobody holds /y, so the iteration is empty at once.
        assertFalse(management.getPrincipalEntries(new WSInvokePermission("/y", "op")).hasNext());

        // on the wire: the serializers' schema types, a principal by its name child
        String reply = post("<m:getPrincipalPermissions xmlns:m=\"urn:org.ixretia.wasp.admin.PolicyManagement\"><m:arg0 xmlns:xsi="
                + "\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"/><m:arg1><className>x</className><name>bob</name></m:arg1>"
                + "</m:getPrincipalPermissions>");
        // The reply must be typed as a permission collection and name the class of bob's invoke
        // permission.
        assertTrue(reply.contains("xsi:type=\"sec:PermissionCollection\"") && reply.contains("xsi:type=\"sec:Permission\"")
                && reply.contains(">org.ixretia.security.perm.WSInvokePermission</className>"), reply);
    }

    /**
     * Wraps the body in a SOAP 1.1 envelope, posts it as text/xml and returns the reply as UTF-8
     * text. An error status makes getInputStream throw.
     */
    static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>" + body + "</e:Body></e:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
