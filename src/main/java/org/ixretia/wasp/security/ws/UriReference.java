package org.ixretia.wasp.security.ws;

/**
 * Class representing uri reference definition.
 */
public class UriReference extends Reference {
    /**
     * The URI is handed unchanged to Reference, which builds the reference configuration from it.
     */
    public UriReference(String uri) {
        super(uri);
    }
}
