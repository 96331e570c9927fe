/*
 * Starts a server on a fresh temp home holding only server.xml and database.xml, looks up the WSDL
 * compiler service, and compiles the ping service's own WSDL, first by URL and then passed as an
 * attachment. The first test inspects the jar returned in the MessageAttachment. The second
 * expects WSDLCompilerException for a URL that can't be read and for XML that isn't WSDL.
 */
package com.ixretia.wasp.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.management.services.wsdlc.CompilerSettings;
import org.ixretia.wasp.management.services.wsdlc.WSDLCompilerService;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WSDL compiler service of a running server compiles the ping service's WSDL into a jar. */
class WSDLCompilerServiceTest {
    static Path home;
    static WSDLCompilerService compiler;
    /**
     * URL of the live ping WSDL; the error test derives a missing path from it.
     */
    static String ping;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"}) Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        // Points the server at the temp home before it starts; the property stays set after the
        // class ends.
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        compiler = (WSDLCompilerService) Registry.lookup(Wasp.getAbsolutePath("http", "/util/WSDLCompilerService"), WSDLCompilerService.class);
        ping = Wasp.getAbsolutePath("http", "/PingService/wsdl");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void thePingServicesWsdlByUrlAndAsAttachmentGivesTheCompiledInterface() throws Exception {
        CompilerSettings settings = new CompilerSettings();
        // Puts the generated interface in compiled.ping, the package that loadClass uses below.
        settings.iFacePackageName = "compiled.ping";
        MessageAttachment jar = new MessageAttachment();
        compiler.executeUrl(ping, jar, settings);
        Path file = Files.createTempFile("ping", ".jar");
        Files.write(file, jar.getData().readAllBytes());
        // A null parent leaves only the jar and the bootstrap classes visible, so the interface
        // must come from the jar and not from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {file.toUri().toURL()}, null)) {
            Class iface = loader.loadClass("compiled.ping.PingInterface");
            assertTrue(iface.isInterface());
            // isAlive maps to the primitive boolean, and getVersion to a class named String.
            assertEquals(boolean.class, iface.getMethod("isAlive").getReturnType());
            assertEquals("String", iface.getMethod("getVersion").getReturnType().getSimpleName());
        }

        MessageAttachment wsdl = new MessageAttachment();
        // The test opens the WSDL stream itself and passes it to the service as attachment data.
        wsdl.setData(new URL(ping).openStream());
        MessageAttachment attached = new MessageAttachment();
        // Default settings fix no package, so only an entry ending in /PingInterface.java is
        // looked for, which shows the jar carries sources.
        compiler.executeAttach(wsdl, attached, new CompilerSettings());
        boolean source = false;
        try (JarInputStream in = new JarInputStream(attached.getData())) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) source |= e.getName().endsWith("/PingInterface.java");
        }
        assertTrue(source);
        Files.delete(file);
    }

    @Test
    void aWsdlThatCannotBeReadGivesTheServicesError() throws Exception {
        // /none/wsdl isn't served, and the service's message starts with "Error during compiling".
        WSDLCompilerException e = assertThrows(WSDLCompilerException.class,
                () -> compiler.executeUrl(ping.replace("/PingService/wsdl", "/none/wsdl"), new MessageAttachment(), new CompilerSettings()));
        assertTrue(e.getMessage().startsWith("Error during compiling"), e.getMessage());
        MessageAttachment notWsdl = new MessageAttachment();
        // Well-formed XML that isn't WSDL also fails with WSDLCompilerException.
        notWsdl.setData(new ByteArrayInputStream("<a/>".getBytes()));
        assertThrows(WSDLCompilerException.class, () -> compiler.executeAttach(notWsdl, new MessageAttachment(), new CompilerSettings()));
    }
}
