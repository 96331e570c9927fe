// Stand-in for the security core's credentials received with a call.
package org.garnetor.security.server;

import org.garnetor.security.Credentials;

public interface ReceivedCredentials extends Credentials {
}
