package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A client program in its own JVM gets the client side of the runtime: the security Current, the security module's
 * listener that makes HTTP Basic the provider of its lookups, the LB cookies.
 */
class ClientProgramTest {
    static Path home;
    static String base;

    public interface Hello {
        String hello(String name);
    }

    public static class HelloImpl implements Hello {
        public String hello(String name) {
            return "Hello " + name;
        }
    }

    public interface Echo {
        String cookie() throws Exception;
    }

    public static class EchoImpl implements Echo {
        public String cookie() throws Exception {
            return ((Connection) Current.getCallContext().getContextData().get(CallContext.TRANSPORT_CONNECTION)).getInputMessage().getStringHeader("Cookie");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "lb.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        // the client's lookups authenticate with HttpBasic (SecurityClientListener of the SecurityModule)
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</securityPreferences>",
                "<initiatingSecurityProvider>HttpBasic</initiatingSecurityProvider></securityPreferences>").replace("</config>",
                "<ServiceBinding name=\"/basic\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<user name=\"alice\"><password>wonderland</password></user></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/basic", new HelloImpl());
        Registry.publish("/echo", new EchoImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /** The output of the client program run with the server home and the arguments in a JVM of its own. */
    static String client(Path home, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[5 + args.length];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "-Dwasp.location=" + home;
        command[4] = ClientProgram.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void aClientProgramLooksUpWithTheCredentialsOfTheClientCurrentAndSendsBackTheStickyCookie() throws Exception {
        String out = client(home, base, "alice", "wonderland");
        assertTrue(out.contains("answer: Hello you"), out);
        assertTrue(out.contains("cookie: sticky-cookie="), out);
        String refused = client(home, base, "alice", "wrong");
        assertTrue(refused.contains("failed:") && refused.contains("401"), refused);
        String none = client(home, base);
        assertTrue(none.contains("failed:") && none.contains("No Credentials"), none);
    }
}
