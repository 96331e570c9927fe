/*
 * Deploys a package jar built in memory through SecureDeployService. The first test checks that
 * the deploying principal gains WASPGetPermission and WSConfigPermission for the package's service
 * and instance in the updateable policy and loses them on undeploy. The second test deploys and
 * undeploys on a home without the policy file and checks that the endpoint's WSDL goes from 200 to
 * 404. The first test leaves its server running; the second stops any running server before
 * starting its own and stops that one in finally.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PermissionCollection;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.ixretia.wasp.admin.SecureDeployService;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.Package;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The deployment service grants the deploying user the permissions of the package and revokes them on undeploy. */
class SecureDeployServiceTest {
    @AfterAll
    static void stop() {
        // Runs once after both tests; the second test has already stopped its own server in
        // finally.
        Wasp.destroy();
    }

    @Test
    void theDeployingUserGetsThePackagesPermissionsUntilItIsUndeployed() throws Exception {
        Path home = Http.home();
        // Copying the policy file is what lets this test read and check the updateable policy; the
        // second test leaves it out.
        Files.copy(Path.of("wasp/conf/policy.xml"), home.resolve("conf/policy.xml"));
        ServerStart.start("http://localhost:0");
        WASPPrincipal bob = new WASPPrincipal("bob");
        // Overriding getCurrentPrincipal makes bob the deploying user without any login.
        SecureDeployService service = new SecureDeployService() {
            protected WASPPrincipal getCurrentPrincipal() {
                return bob;
            }
        };
        MessageAttachment jar = new MessageAttachment();
        jar.setData(new ByteArrayInputStream(packageJar()));
        // "shop" is the deploy context. The returned name "ping" comes from package.xml, and the
        // endpoint path /Ping/ under that context gives /shop/Ping/wsdl.
        Package pckg = service.deployPackage("shop", false, jar);
        assertEquals("ping", pckg.name);
        assertEquals("200", Http.call(Wasp.getAbsolutePath("http", "/shop/Ping/wsdl"), null)[0]);

        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        PermissionCollection granted = policy.getPrincipalPermissions(null, bob);
        // Each permission name joins the context, the target namespace in braces and a name:
        // "shop" + "/" + "{urn:demo}" + "ping" for the service, and "PingInstance" in place of
        // "ping" for the instance.
        assertTrue(granted.implies(new WASPGetPermission("shop/{urn:demo}ping")), String.valueOf(granted));
        assertTrue(granted.implies(new WSConfigPermission("shop/{urn:demo}PingInstance", 3)), String.valueOf(granted));

        // The same policy object is asked again after undeploy, so the grant must have been
        // removed from it, not only from the deployment.
        service.undeployPackage(pckg, false);
        PermissionCollection left = policy.getPrincipalPermissions(null, bob);
        assertFalse(left.implies(new WASPGetPermission("shop/{urn:demo}ping")), String.valueOf(left));
        assertFalse(left.implies(new WSConfigPermission("shop/{urn:demo}PingInstance", 3)), String.valueOf(left));
    }

    @Test
    void aPackageIsUndeployedFromAServerWithoutPolicy() throws Exception {
        // Stops whatever the other test left running, then starts on a fresh home that has no
        // policy.xml.
        ServerStart.stop();
        Http.home();
        ServerStart.start("http://localhost:0");
        try {
            SecureDeployService service = new SecureDeployService();
            MessageAttachment jar = new MessageAttachment();
            jar.setData(new ByteArrayInputStream(packageJar()));
            Package pckg = service.deployPackage("shop", false, jar);
            assertEquals("200", Http.call(Wasp.getAbsolutePath("http", "/shop/Ping/wsdl"), null)[0]);
            service.undeployPackage(pckg, false);
            assertEquals("404", Http.call(Wasp.getAbsolutePath("http", "/shop/Ping/wsdl"), null)[0]);
        } finally {
            ServerStart.stop();
        }
    }

    /** A package of the server's own ping service class. */
    private static byte[] packageJar() throws Exception {
        // The jar holds a single entry, WASP-INF/package.xml. Its implementationClass is a class
        // the server already has, so the jar carries no classes of its own.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("WASP-INF/package.xml"));
            jar.write(("<package name=\"ping\" targetNamespace=\"urn:demo\" version=\"1.0\"><serviceInstance name=\"PingInstance\""
                    + " implementationClass=\"com.garnetor.wasp.server.PingServiceImpl\"/>"
                    + "<serviceEndpoint name=\"Ping\" path=\"/Ping/\" serviceInstance=\"PingInstance\"/></package>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
