/*
 * Drives the admin console's HTML pages over HTTP the way a browser would, and checks each result
 * in the protected store or by calling SOAP endpoints with HTTP Basic credentials. Setup copies
 * the services, the console security plugin and a security.xml that binds /echo to HttpBasic and
 * adds the user eve. run starts the server, publishes /echo and /open, and is called again for the
 * restart. The helpers control and input scrape button values and field names from the last page,
 * so every post names the control being clicked. call returns only the status code: 200 when the
 * call is accepted and 401 when it is refused.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixretia.wasp.mgmt.ServiceSecurityImpl;
import com.ixretia.wasp.mgmt.preferences.security.SecurityProviders;
import org.bouncycastle.util.io.pem.PemReader;
import org.garnetor.config.Configurator;
import org.garnetor.security.pstore.PStore;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console's store pages on the server start's protected store, used as a browser would. */
class SecurityConsoleTest {
    /**
     * Console URL, set by run on each start because the port changes.
     */
    static String console;

    public interface Echo {
        String echo(String text);
    }

    public static class EchoImpl implements Echo {
        public String echo(String text) {
            return text;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Sets a JVM-wide cookie store, so requests made through java.net's URL connections keep
        // the console session from page to page; stop removes it again.
        CookieHandler.setDefault(new CookieManager());
        Path home = Http.home();
        Files.copy(Path.of("wasp/conf/sysservices.xml"), home.resolve("conf/sysservices.xml"));
        Files.createDirectories(home.resolve("conf/console/plugins"));
        Files.copy(Path.of("wasp/conf/console/plugins/security_web.xml"), home.resolve("conf/console/plugins/security_web.xml"));
        // The binding and the user are inserted just before the closing </config> of the shipped
        // settings. The password "eve-pw" is the one that passes on the protected endpoints.
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml"))
                .replace("</config>",
                "<ServiceBinding name=\"/echo\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<user name=\"eve\"><password>eve-pw</password></user></config>"));
        run();
    }

    /**
     * Kept apart from start so that a test can restart on the same home and settings.
     */
    static void run() throws Exception {
        ServerStart.start("http://localhost:0");
        console = Wasp.getAbsolutePath("http", "/admin/console");
        Registry.publish("/echo", new EchoImpl());
        Registry.publish("/open", new EchoImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
        CookieHandler.setDefault(null);
    }

    static String control(String page, String label) {
        // Finds an element whose text is exactly the label and returns its value attribute; for
        // `value="c12" type="submit">Add User<` the result is "c12". The assertion fails with the
        // whole page when the label is missing.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        assertTrue(m.find(), label + " in " + page);
        return m.group(1);
    }

    static String input(String page, String name) {
        // Field names are generated by the console, so they are found through the id of the
        // wrapper element. An optional label span may sit before the input.
        Matcher m = Pattern.compile("id=\"" + name + "\">(?:<span[^>]*>[^<]*</span>)?<input[^>]* name=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find(), name + " in " + page);
        return m.group(1);
    }

    /**
     * Posts a form body to the console and returns the page it answers with.
     */
    static String post(String body) throws Exception {
        return Http.call(console, body)[1];
    }

    static int echo(String user, String password) throws Exception {
        return call("/echo", user, password);
    }

    /**
     * Sends a SOAP echo envelope with Basic credentials, "user:password" in Base64. It reads only
     * the status code, so a 401 comes back as a number and not as an error.
     */
    static int call(String path, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Wasp.getAbsolutePath("http", path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:echo xmlns:m=\"urn:x\"><text>x</text></m:echo></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    @Test
    void aUserAddedWithAPasswordInTheConsoleCallsAServiceProtectedByHttpBasicAndIsDeleted() throws Exception {
        String users = Http.call(console + "?task=pstore.Users&depth=1", null)[1];
        String add = post("control=" + control(users, "Add User"));
        // an empty name is refused: the page stays
        String refused = post("control=" + control(add, "Add User") + "&" + input(add, "userName") + "=");
        // A refused add keeps the add form, which is recognised by its userGroup element.
        assertTrue(refused.contains("id=\"userGroup\""), refused);
        // Every control value comes from the page just returned, so each post uses the page the
        // previous post produced.
        String listed = post("control=" + control(refused, "Add User") + "&" + input(refused, "userName") + "=dora");
        assertTrue(listed.contains(">dora<"), listed);

        String detail = post("control=" + control(listed, "Properties"));
        String names = post("control=" + control(detail, "Add Property"));
        // The password property's button is found by its row label, because its control value has
        // no text of its own.
        Matcher password = Pattern.compile(">password</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(names);
        assertTrue(password.find(), names);
        String value = post("control=" + password.group(1));
        String set = post("control=" + control(value, "Set") + "&" + input(value, "newPassword") + "=dora-pw&"
                + input(value, "confirmPassword") + "=dora-pw");
        assertFalse(set.contains("id=\"errorGroup\""), set);
        // Reads the stored password straight from the store, apart from the console.
        assertEquals("dora-pw", PStore.getInstance(null).getUserStore().getPassword("dora"));
        assertEquals(200, echo("dora", "dora-pw"));
        // The wrong password is refused, which shows that /echo checks credentials against this
        // user.
        assertEquals(401, echo("dora", "other"));

        users = Http.call(console + "?task=pstore.Users&depth=1", null)[1];
        users = post("control=" + control(users, "Delete"));
        assertFalse(users.contains(">dora<"), users);
        // Once the user is deleted, the password that worked before is refused.
        assertEquals(401, echo("dora", "dora-pw"));
    }

    @Test
    void providersSetForAnEndpointWithoutServiceBindingMakeItAskForCredentials() throws Exception {
        // /open has no ServiceBinding in the settings, so even a wrong password gets through.
        assertEquals(200, call("/open", "eve", "wrong"));
        ServiceSecurityImpl.getInstance().setAcceptingSecurityProviders(new ServiceEndpoint("/open", null), new String[] {"HttpBasic"});
        assertEquals(401, call("/open", "eve", "wrong"));
        assertEquals(200, call("/open", "eve", "eve-pw"));
        // An unknown provider name replaces the list, and the endpoint stops asking for
        // credentials again.
        ServiceSecurityImpl.getInstance().setAcceptingSecurityProviders(new ServiceEndpoint("/open", null), new String[] {"no"});
        assertEquals(200, call("/open", "eve", "wrong"));

        // the "Accepting" box ticked on the page the browser shows (custom providers: none was set) is read back
        String runtime = Http.call(console + "?task=applications.RuntimeTask&depth=1", null)[1];
        String service = post("control=" + control(runtime, "/open"));
        String security = post("control=" + control(service, "Set endpoint security"));
        Matcher accepting = Pattern.compile(">HttpBasic</span></td><td><input type=\"checkbox\" name=\"([^\"]*)\"").matcher(security);
        assertTrue(accepting.find(), security);
        // Posting the checkbox's name with "true" is how a ticked box arrives.
        security = post("control=" + control(security, "Save Changes") + "&" + accepting.group(1) + "=true");
        assertEquals(401, call("/open", "eve", "wrong"));
        accepting = Pattern.compile(">HttpBasic</span></td><td><input type=\"checkbox\" name=\"([^\"]*)\" value=\"true\" checked").matcher(security);
        assertTrue(accepting.find(), security);

        // kept over a restart (in a <ServiceBinding> made for the endpoint)
        ServerStart.stop();
        // Restarts on the same home, so only what was written to the settings survives.
        run();
        assertEquals(401, call("/open", "eve", "wrong"));
        // the box unticked: the browser posts only its marker
        runtime = Http.call(console + "?task=applications.RuntimeTask&depth=1", null)[1];
        security = post("control=" + control(post("control=" + control(runtime, "/open")), "Set endpoint security"));
        security = post("control=" + control(security, "Save Changes") + "&" + accepting.group(1) + ".shown=");
        assertEquals(200, call("/open", "eve", "wrong"));
        // After saving, the box is shown again without checked.
        assertTrue(security.contains(">HttpBasic</span></td><td><input type=\"checkbox\" name=\"" + accepting.group(1) + "\" value=\"true\">"), security);
    }

    @Test
    void aProviderAddedToAnEndpointWithoutServiceBindingMakesItAskForCredentials() throws Exception {
        Registry.publish("/added", new EchoImpl());
        assertEquals(200, call("/added", "eve", "wrong"));
        // Adds HttpBasic through the API to an endpoint published only at run time, which has no
        // binding in the settings.
        ServiceSecurityImpl.getInstance().addAcceptingSecurityProvider(new ServiceEndpoint("/added", null), "HttpBasic");
        assertEquals(401, call("/added", "eve", "wrong"));
        assertEquals(200, call("/added", "eve", "eve-pw"));
    }

    @Test
    void aKeyEntryGeneratedInTheConsoleIsListedAndItsCertificateExportedAndDownloadedAsPemFiles() throws Exception {
        String keys = Http.call(console + "?task=pstore.Keys&depth=1", null)[1];
        String form = post("control=" + control(keys, "New Key Entry"));
        // Form values are URL-encoded, so CN%3DSigner arrives as CN=Signer.
        keys = post("control=" + control(form, "Generate") + "&" + input(form, "alias") + "=signer&" + input(form, "distinguishedName")
                + "=CN%3DSigner&" + input(form, "password") + "=kpw&" + input(form, "confirmPassword") + "=kpw");
        assertTrue(keys.contains(">signer<"), keys);
        // The generated key must be readable from the store with the password given in the form.
        assertTrue(PStore.getInstance(null).getKeyStore().getKey("signer", "kpw") != null);
        String certificates = post("control=" + control(keys, "Certificates"));
        assertTrue(certificates.contains(">CN=Signer<"), certificates);
        String exported = post("control=" + control(certificates, "Export Certificate"));
        // The exported page is itself a PEM file, so its subject is read directly.
        assertEquals("CN=Signer", subject(exported));
        // the key's detail, behind its password
        keys = Http.call(console + "?task=pstore.Keys&depth=1", null)[1];
        String password = post("control=" + control(keys, "Key Entry"));
        // The key detail opens only after its password is posted.
        String detail = post("control=" + control(password, "Continue") + "&" + input(password, "password") + "=kpw");
        assertEquals("CN=Signer", subject(post("control=" + control(detail, "Download Certificate"))));
    }

    /** The subject of a PEM file's certificate, read as openssl reads it (its END line a line of its own). */
    static String subject(String pem) throws Exception {
        // Reads the first PEM object, whose content is the certificate's DER bytes, and parses
        // those bytes as X.509.
        byte[] der = new PemReader(new StringReader(pem)).readPemObject().getContent();
        return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))).getSubjectX500Principal().getName();
    }

    @Test
    void aSecurityPreferenceChangedInTheServerPreferencesIsAppliedAndKeptInTheSettings() throws Exception {
        String prefs = Http.call(console + "?task=serverpreferences.ServerPreferencesMainTask&depth=1", null)[1];
        prefs = Http.call(console + "?task=serverpreferences.ServerPreferencesMainTask&depth=1", null)[1];
        assertFalse(prefs.contains("id=\"errorGroup\""), prefs); // opened again before a tab is chosen
        String security = post("control=" + control(prefs, "Security"));
        String providers = post("control=" + control(security, "Providers"));
        // The select's name is found through the id of its wrapper.
        Matcher select = Pattern.compile("id=\"WrappedSecurityProviders.initiatingSecurityProvider\">(?:<span[^>]*>[^<]*</span>)?<select name=\"([^\"]*)\"").matcher(providers);
        assertTrue(select.find(), providers);
        String applied = post("control=" + control(providers, "Apply Changes") + "&" + select.group(1) + "=HttpDigest");
        assertTrue(applied.contains("<option value=\"HttpDigest\" selected>"), applied);
        // The settings are read from the home named by the wasp.location property, to show the
        // change was kept on disk as well as applied.
        assertTrue(Files.readString(Path.of(System.getProperty("wasp.location"), "conf/security.xml"))
                .contains("<initiatingSecurityProvider>HttpDigest</initiatingSecurityProvider>"));
        // set back (the page offers no empty choice): the server's clients, the console's own calls too, would use HttpDigest
        ((SecurityProviders) Configurator.getConfigurable("securityPreferences", "main").narrow(SecurityProviders.class)).setInitiatingSecurityProvider(null);
        Configurator.flush();
    }
}
