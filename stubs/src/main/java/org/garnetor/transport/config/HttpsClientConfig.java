// Stand-in for the server core's settings of the HTTPS client (<transport name="https">, defaults in
// <httpsPreferences name="https">): whether the server's certificate is checked (null when not set, so that the
// HTTPS client keeps its default).
package org.garnetor.transport.config;

public interface HttpsClientConfig {
    Boolean getCheckServerCertificate();
}
