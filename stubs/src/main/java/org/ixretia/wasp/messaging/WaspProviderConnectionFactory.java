// Stand-in for the engine's JAXM provider connection factory, named in
// META-INF/services/javax.xml.messaging.ProviderConnectionFactory.
package org.ixretia.wasp.messaging;

import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderConnectionFactory;

public class WaspProviderConnectionFactory extends ProviderConnectionFactory {

    public ProviderConnection createConnection() {
        return new WaspProviderConnection();
    }
}
