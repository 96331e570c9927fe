// Stand-in for the server core's settings of the HTTPS listener (<transport name="https">, defaults in
// <httpsPreferences name="https">): the key store alias of the server key, its password (changed in the server
// preferences), and whether clients must show a certificate.
package org.garnetor.transport.config;

public interface HttpsServerConfig {
    String getAlias();

    String getPassword();

    void setPassword(String password);

    boolean getNeedsClientAuth();
}
