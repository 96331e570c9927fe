package com.ixretia.wasp.security;

import java.nio.charset.StandardCharsets;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.webservice.Registry;

/**
 * A client program (run in its own JVM by ClientProgramTest, server home by -Dwasp.location): sets the credentials of
 * the user and password of the arguments, if given, on the client Current, calls the cookie echo twice, then the
 * service at base/basic.
 */
public class ClientProgram {
    public static void main(String[] args) {
        try {
            if (args.length > 2) {
                Current current = Current.getInstance();
                AuthResult r = current.getAuthenticator("HttpBasic").authenticate(args[1], args[2].getBytes(StandardCharsets.UTF_8));
                current.setCredentials(new Credentials[] {r.creds});
            }
            ClientProgramTest.Echo echo = (ClientProgramTest.Echo) Registry.lookup(args[0] + "/echo", ClientProgramTest.Echo.class);
            echo.cookie();
            System.out.println("cookie: " + echo.cookie());
            ClientProgramTest.Hello hello = (ClientProgramTest.Hello) Registry.lookup(args[0] + "/basic", ClientProgramTest.Hello.class);
            System.out.println("answer: " + hello.hello("you"));
        } catch (Throwable e) {
            System.out.println("failed: " + e + (e.getCause() == null ? "" : " / " + e.getCause()));
        }
    }
}
