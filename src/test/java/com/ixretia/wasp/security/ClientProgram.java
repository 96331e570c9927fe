package com.ixretia.wasp.security;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * A client program (run in its own JVM by ClientProgramTest, server home by -Dwasp.location): calls the cookie echo
 * twice, then the service at base/basic as the README says, with the user and password of the arguments if given.
 */
public class ClientProgram {
    public static void main(String[] args) {
        try {
            ClientProgramTest.Echo echo = (ClientProgramTest.Echo) Registry.lookup(args[0] + "/echo", ClientProgramTest.Echo.class);
            echo.cookie();
            System.out.println("cookie: " + echo.cookie());
            ServiceClient client = ServiceClient.create(args[0] + "/basic");
            Current current = Current.getInstance();
            if (args.length > 2) {
                AuthResult r = current.getAuthenticator("HttpBasic").authenticate(args[1], args[2].getBytes(StandardCharsets.UTF_8));
                current.setCredentials(new Credentials[] {r.creds});
            }
            current.setCurrentProvider("HttpBasic", Collections.singletonMap("WebServiceStub", client));
            System.out.println("answer: " + ((ClientProgramTest.Hello) client.createProxy(ClientProgramTest.Hello.class)).hello("you"));
        } catch (Throwable e) {
            System.out.println("failed: " + e + (e.getCause() == null ? "" : " / " + e.getCause()));
        }
    }
}
