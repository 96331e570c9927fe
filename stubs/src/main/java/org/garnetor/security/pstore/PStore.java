// Stand-in for the security core's protected store: its user store (wasp/conf <user> entries) and key store
// (<keyStore name="main">).
package org.garnetor.security.pstore;

public class PStore {
    private static final PStore instance = new PStore();
    private final UserStore users = new UserStore();

    /** The store of the name; there is one store, under any name (so no name is a bad password). */
    public static PStore getInstance(String name) throws BadPasswordException {
        return instance;
    }

    public UserStore getUserStore() throws BadPasswordException {
        return users;
    }

    /** The key store of the settings (read at each call, so a changed file is seen); empty without settings. */
    public KeyStore getKeyStore() throws BadPasswordException {
        return KeyStore.load();
    }
}
