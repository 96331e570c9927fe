// Stand-in for the server core's settings of the HTTPS client (<transport name="https">, defaults in
// <httpsPreferences name="https">): whether the server's certificate is checked.
package org.garnetor.transport.config;

public interface HttpsClientConfig {
    boolean getCheckServerCertificate();
}
