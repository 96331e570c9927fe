/*
 * Starts a server with the shipped settings plus a /basic binding that accepts HttpBasic. It
 * reaches the admin service at /admin/SecureService through two proxies: one for the protected
 * store and one for the policy. The tests add and remove users, keys and grants through the
 * service. They check the effect on HTTP basic calls, on the server's own PStore and on the
 * policy. All three tests share one server and its store.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.security.util.IdentityGenerator;
import com.ixretia.wasp.admin.security.SecureService;
import com.ixretia.wasp.admin.security.WrappedPermission;
import com.ixretia.wasp.admin.security.WrappedPermissionCollection;
import com.ixretia.wasp.admin.security.WrappedPrincipal;
import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.PStore;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.RawUserEntry;
import org.ixretia.wasp.admin.security.UserStoreProxy;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin security service published by the server start at /admin/SecureService. */
class SecureServiceTest {
    /**
     * Store interface of /admin/SecureService.
     */
    static PStoreService store;
    /**
     * Policy interface of the same service address.
     */
    static SecureService secure;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "policy.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/basic\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        Registry.publish("/basic", new HttpAuthTest.HelloImpl());
        HttpAuthTest.base = Wasp.getAbsolutePath("http", "");
        store = (PStoreService) ServiceClient.create(HttpAuthTest.base + "/admin/SecureService").createProxy(PStoreService.class);
        secure = (SecureService) ServiceClient.create(HttpAuthTest.base + "/admin/SecureService").createProxy(SecureService.class);
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void aUserAddedThroughTheServiceCallsAServiceProtectedByHttpBasic() throws Exception {
        // UserStoreProxy offers user store calls on top of the remote store service.
        UserStoreProxy users = new UserStoreProxy(store);
        Map properties = new HashMap();
        properties.put("password", "erin-pw");
        users.setUserProperties("erin", properties);
        // A user set through the service is accepted by HttpBasic right away.
        assertEquals(200, HttpAuthTest.post("/basic", HttpAuthTest.basic("erin:erin-pw")).getResponseCode());
        assertEquals("erin-pw", users.getUserProperty("erin", "password"));
        assertTrue(users.getUsers().hasNext());
        HashSet supported = new HashSet();
        supported.add("password");
        // Asks for raw entries with only the password attribute. The first must be erin's, with
        // her password as UTF-8 bytes.
        RawUserEntry entry = (RawUserEntry) store.getUsers(supported).iterator().next();
        assertEquals("erin", entry.getUserId());
        assertArrayEquals("erin-pw".getBytes("UTF-8"), entry.getProperties()[0].getPropertyValue());
        assertTrue(store.getSupportedAttributes().contains("X509Certificate"));
        // a second user of the same name and a user without a name are refused
        assertThrows(Exception.class, () -> store.addUser("erin"));
        assertThrows(Exception.class, () -> store.addUser(""));
        // Without the password property the same credentials get 401.
        store.removeUserProperty("erin", "password");
        assertEquals(401, HttpAuthTest.post("/basic", HttpAuthTest.basic("erin:erin-pw")).getResponseCode());
        store.deleteUser("erin");
        assertFalse(store.hasUser("erin", null));
    }

    @Test
    void keysAndCertificatesTravelToTheStoreAndBack() throws Exception {
        IdentityGenerator identity = new IdentityGenerator("signer");
        identity.generate();
        // signer is stored as a key entry under password pw with its chain. The same chain is also
        // stored as certificate entry friend.
        store.setKeyEntry("signer", "pw", identity.getPrivateKey(), identity.getCertificateChain());
        store.setCertificateEntry("friend", identity.getCertificateChain());
        assertTrue(store.isKeyEntry("signer"));
        assertFalse(store.isKeyEntry("friend"));
        assertEquals(identity.getPrivateKey(), store.getKey("signer", "pw"));
        // A wrong key password fails through the service.
        assertThrows(Exception.class, () -> store.getKey("signer", "wrong"));
        Certificate[] chain = store.getCertificateChain("friend");
        // The chain survives the trip: its subject is the CN given to IdentityGenerator.
        assertEquals("CN=signer", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
        assertEquals(identity.getCertificateChain()[0], store.getKeyEntry("signer").getCertificateChain()[0]);
        HashSet aliases = new HashSet();
        for (AliasEntry e : store.getAliasEntries()) aliases.add(e.getAlias() + ":" + e.getEntryType());
        // signer, a key entry, lists with type 1 and friend, a certificate entry, with type 2.
        assertEquals(new HashSet(java.util.List.of("signer:1", "friend:2")), aliases);
        store.deleteEntry("friend");
        assertFalse(store.containsAlias("friend"));
        // The service acts on the server's own store, so PStore in this JVM sees signer too.
        assertTrue(PStore.getInstance(null).getKeyStore().containsAlias("signer"));
    }

    @Test
    void thePolicyMethodsPassOnToThePolicy() throws Exception {
        // Principal and permission are wrapped to travel through the service.
        WrappedPrincipal frank = new WrappedPrincipal(new org.garnetor.security.WASPPrincipal("frank"));
        WrappedPermission invoke = new WrappedPermission(new WSInvokePermission("/basic", "hello"));
        // Grants, reads back, revokes, then checks that nothing is left for frank.
        assertTrue(secure.addPermission(null, frank, invoke));
        WrappedPermissionCollection granted = secure.getPrincipalPermissions(null, frank);
        assertEquals("hello", granted.getPermissions()[0].getActions());
        assertTrue(granted.toPermissionCollection().implies(new WSInvokePermission("/basic", "hello")));
        assertTrue(secure.removePermission(null, frank, invoke));
        assertEquals(0, secure.getPrincipalPermissions(null, frank).getPermissions().length);
        // Role grants: ops appears among the role names and holds the /basic permission.
        assertTrue(secure.addPermissionToRole("ops", invoke));
        assertTrue(secure.getRoleNames().contains("ops"));
        assertEquals("/basic", secure.getRolePermissions("ops").getPermissions()[0].getName());
    }
}
