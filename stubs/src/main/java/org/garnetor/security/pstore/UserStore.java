// Stand-in for the security core's user store: the users of wasp/conf entries <user name="..."><password>.
package org.garnetor.security.pstore;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

public class UserStore {
    public interface User {
        String getPassword();
    }

    /** The names of the users. */
    public String[] getUserIds() {
        Configurable[] users = Configurator.getTopEntries("user");
        String[] ids = new String[users.length];
        for (int i = 0; i < users.length; i++) ids[i] = users[i].getName();
        return ids;
    }

    /** The user's password, or null for an unknown user. */
    public String getPassword(String userName) {
        Configurable c = userName == null ? null : Configurator.getConfigurable("user", userName);
        return c == null ? null : ((User) c.narrow(User.class)).getPassword();
    }
}
