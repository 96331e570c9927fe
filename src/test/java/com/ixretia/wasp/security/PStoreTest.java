/*
 * Restarts the server on one temporary home to check that the protected store written into
 * security.xml keeps users, properties, keys and certificates, and opens only with the right store
 * password. The start helper builds the home on the first call of a test only. On every call it
 * rewrites the store password in the settings before starting, so a test can restart with the same
 * or a different password. AfterEach stops the server at the end, and tests that restart call stop
 * themselves between starts.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.security.util.IdentityGenerator;
import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The protected store kept by ConfigPStoreSource in the settings, as the server start opens it. */
class PStoreTest {
    /**
     * Null until the first start in a test; JUnit creates a new instance per test method, so each
     * test gets a fresh home.
     */
    Path home;

    void start(String storePassword) throws Exception {
        // The settings are copied and extended only once, so later starts keep the store data the
        // server wrote into security.xml.
        if (home == null) {
            home = Files.createTempDirectory("wasp");
            Files.createDirectories(home.resolve("conf"));
            for (String f : new String[] {"server.xml", "database.xml"})
                Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
            // HttpBasic is accepted in the preferences, and alice is declared as a settings user
            // with password a.
            Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml"))
                    .replace("</securityPreferences>", "<acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></securityPreferences>")
                    .replace("</config>", "<user name=\"alice\"><password>a</password></user></config>"));
        }
        Path security = home.resolve("conf/security.xml");
        // Replaces the value just before the properties entry named userStoreSource with the given
        // password, keeping the matched tail through $1.
        Files.writeString(security, Files.readString(security).replaceAll("<value>[^<]*</value>(\\s*</properties>\\s*<properties>\\s*<name>userStoreSource)",
                "<value>" + storePassword + "</value>$1"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        Registry.publish("/basic", new HttpAuthTest.HelloImpl());
        // HttpAuthTest.post sends its requests relative to this base.
        HttpAuthTest.base = Wasp.getAbsolutePath("http", "");
    }

    @AfterEach
    void stop() {
        ServerStart.stop();
    }

    @Test
    void usersKeysAndCertificatesAreKeptEncryptedAndReadBackAfterARestart() throws Exception {
        start("secret");
        // getInstance(null) is used throughout to reach the store the server start opened.
        UserStore users = PStore.getInstance(null).getUserStore();
        // the <user> entries of the settings are in the store
        assertEquals("a", users.getPassword("alice"));
        // Raw map with a password string and a byte array property; the password lets HttpBasic
        // accept dave at once.
        Map properties = new HashMap();
        properties.put("password", "dave-pw");
        properties.put("note", new byte[] {1, 2, 3});
        users.setUserProperties("dave", properties);
        // dave is accepted with his password and refused with another one, without any restart.
        assertEquals(200, HttpAuthTest.post("/basic", HttpAuthTest.basic("dave:dave-pw")).getResponseCode());
        assertEquals(401, HttpAuthTest.post("/basic", HttpAuthTest.basic("dave:wrong")).getResponseCode());

        // The generated key is stored under key password keypw, and its chain is also stored as
        // the trusted certificate entry.
        IdentityGenerator identity = new IdentityGenerator("server");
        identity.generate();
        KeyStore keys = PStore.getInstance(null).getKeyStore();
        keys.setKeyEntry("server", "keypw", identity.getPrivateKey(), identity.getCertificateChain());
        keys.setCertificateEntry("trusted", identity.getCertificateChain());
        users.setUserProperty("dave", "X509Certificate", identity.getCertificateChain()[0]);
        users.setUserProperty("alice", "password", "a2");
        // alice's password is changed and she is then deleted; after the restart she comes back
        // from the settings user.
        users.deleteUser("alice");
        // The store is written into security.xml without dave's name in clear text.
        String stored = Files.readString(home.resolve("conf/security.xml"));
        assertFalse(stored.contains("dave"), stored);
        stop();

        // Same store password, so the store opens and must hold everything written above.
        start("secret");
        users = PStore.getInstance(null).getUserStore();
        assertEquals("dave-pw", users.getPassword("dave"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) users.getUserProperty("dave", "note"));
        assertEquals(identity.getCertificateChain()[0], users.getUserProperty("dave", "X509Certificate"));
        // alice, deleted from the store, comes back from her <user> entry with that password
        assertEquals("a", users.getPassword("alice"));
        assertEquals(200, HttpAuthTest.post("/basic", HttpAuthTest.basic("dave:dave-pw")).getResponseCode());
        keys = PStore.getInstance(null).getKeyStore();
        Key key = keys.getKey("server", "keypw");
        assertEquals(identity.getPrivateKey(), key);
        // A wrong key password raises BadPasswordException.
        assertThrows(BadPasswordException.class, () -> PStore.getInstance(null).getKeyStore().getKey("server", "nope"));
        Certificate[] chain = keys.getCertificateChain("trusted");
        assertEquals(identity.getCertificateChain()[0], chain[0]);
        // Maps each alias to its entry type; exactly the two aliases written must appear, each
        // with its own type.
        Map<String, Integer> types = new HashMap<>();
        for (AliasEntry e : keys.getAliasEntries()) types.put(e.getAlias(), e.getEntryType());
        assertEquals(Map.of("server", AliasEntry.KEY_ENTRY, "trusted", AliasEntry.CERTIFICATE_ENTRY), types);
        // An explicit wrong store password is refused, while the right one opens the store.
        assertThrows(BadPasswordException.class, () -> PStore.getInstance("wrong"));
        assertTrue(PStore.getInstance("secret") != null);
    }

    @Test
    void aKeyWithoutCertificatesIsReadBackAfterARestart() throws Exception {
        start("secret");
        IdentityGenerator identity = new IdentityGenerator("bare");
        identity.generate();
        // A null chain: the key alone must survive the restart.
        PStore.getInstance(null).getKeyStore().setKeyEntry("bare", "keypw", identity.getPrivateKey(), null);
        stop();
        start("secret");
        assertEquals(identity.getPrivateKey(), PStore.getInstance(null).getKeyStore().getKey("bare", "keypw"));
    }

    @Test
    void aStoreOpenedWithAWrongPasswordIsRefused() throws Exception {
        start("secret");
        // Writes data into the store under password secret before the restart with another
        // password.
        PStore.getInstance(null).getUserStore().setUserProperty("alice", "password", "a3");
        stop();
        // the server does not start on a store that does not open with the password of the settings
        Exception e = assertThrows(Exception.class, () -> start("other"));
        // The BadPasswordException arrives as the cause of the start failure.
        assertTrue(e.getCause() instanceof BadPasswordException, String.valueOf(e.getCause()));
        stop();
        // start rewrites the password back to secret, and the store, left as it was by the failed
        // start, still holds a3.
        start("secret");
        assertEquals("a3", PStore.getInstance(null).getUserStore().getPassword("alice"));
    }
}
