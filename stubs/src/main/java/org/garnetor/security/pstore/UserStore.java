// Stand-in for the security core's user store: the users of wasp/conf entries <user name="..."><password>; a
// user's certificate properties are those of the key store entry of the user's name.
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

    /** Whether the user exists and has the given properties (of which only "password" is kept here). */
    public boolean hasUser(String userName, java.util.Map properties) {
        String password = getPassword(userName);
        return password != null && (properties == null || properties.get("password") == null || password.equals(properties.get("password")));
    }

    /**
     * A property of a known user: "X509Certificate" (the first certificate) and "X509CertificateChain" (the
     * chain) of the key store entry of the user's name; null when there is none.
     */
    public Object getUserProperty(String userName, String property) throws BadPasswordException, KeyStoreException {
        if (userName == null || Configurator.getConfigurable("user", userName) == null) return null;
        java.security.cert.Certificate[] chain = PStore.getInstance(null).getKeyStore().getCertificateChain(userName);
        if (chain == null || !(chain[0] instanceof java.security.cert.X509Certificate)) return null;
        if ("X509Certificate".equals(property)) return chain[0];
        if ("X509CertificateChain".equals(property))
            return java.util.Arrays.copyOf(chain, chain.length, java.security.cert.X509Certificate[].class);
        return null;
    }
}
