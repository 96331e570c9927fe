// Stand-in for the security core's user store: the users of wasp/conf entries <user name="..."><password>.
package org.garnetor.security.pstore;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

public class UserStore {
    public interface User {
        String getPassword();
    }

    /** The user's password, or null for an unknown user. */
    public String getPassword(String userName) {
        Configurable c = userName == null ? null : Configurator.getConfigurable("user", userName);
        return c == null ? null : ((User) c.narrow(User.class)).getPassword();
    }

    /** Whether the user exists and has the given properties (of which only "password" is kept here). */
    public boolean hasUser(String userName, java.util.Map properties) {
        String password = getPassword(userName);
        return password != null && (properties == null || properties.get("password") == null || password.equals(properties.get("password")));
    }
}
