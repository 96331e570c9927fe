package com.ixretia.web.invocation;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;

/**
 * An example of WASP usage, this main server starts WASP as itself and publishes service into the WASP Engine.
 */
public class ConsoleServer {

    public static void main(String[] args) throws Exception {
        // The server URL can be overridden with the ixretia.demo.server.url system property.
        String serverURL = System.getProperty("ixretia.demo.server.url", "http://localhost:6060");

        // (1) start the WASP Engine
        Wasp.startServer(serverURL);
        // (2b) create service instance
        ConsoleRawService service = new ConsoleRawService();
        // (3b) publish the service
        Registry.publish("/invocationConsole", service);


        // This path matches the one passed to Registry.publish. Change both together.
        System.out.println("Invocation Console is published on /invocationConsole");
    }
}
