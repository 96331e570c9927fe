// Stand-in for the security core's protected store: its user store and key store, opened once per server with the
// store password. <securityPreferences name="main"><PStoreInitParams><properties><name>..</name><value>..</value>
// name the password ("password") and the classes of the persistent sources ("userStoreSource", "keyStoreSource",
// one instance when both name the same class), which load the stores and keep each change. The <user name="...">
// <password> entries of wasp/conf not yet in the user store are added to it. The key store also shows the key store
// file of <keyStore name="main">. When the settings' PStoreInitParams are set anew (server preferences), the store is
// opened again with them and its users and keys are written to the new sources (under a new password).
package org.garnetor.security.pstore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.ContextAccess;

public class PStore {
    public interface Settings {
        PStoreInitParams getPStoreInitParams();
    }

    public interface PStoreInitParams {
        Property[] getProperties();
    }

    public interface Property {
        String getName();

        String getValue();
    }

    private String password;
    /** The parameters the store was opened with. */
    private Map<String, String> params;
    private final UserStore users = new UserStore();
    private final Map<String, KeyEntry> keys = new TreeMap<>();
    private final KeyStoreSource[] keySource = new KeyStoreSource[1];
    private BadPasswordException failure;

    private PStore(String password) {
        this.password = password;
    }

    /**
     * The store, opened at the first call with the password (null or empty: the one of the settings); a later
     * call with another password is refused.
     */
    public static synchronized PStore getInstance(String password) throws BadPasswordException {
        PStore store = (PStore) Context.getInstance(PStore.class);
        boolean given = password != null && password.length() > 0;
        if (store == null) {
            Map<String, String> params = params();
            store = new PStore(given ? password : params.get("password"));
            store.open(params);
            if (store.failure != null && given) throw store.failure;
            ContextAccess.put(PStore.class.getName(), store);
            store.follow(params);
        } else if (given && !password.equals(store.password)) {
            throw new BadPasswordException("Wrong password of the protected store");
        }
        return store;
    }

    public UserStore getUserStore() throws BadPasswordException {
        if (failure != null) throw failure;
        return users;
    }

    /** The key store (the key store file read at each call, so a changed file is seen). */
    public KeyStore getKeyStore() throws BadPasswordException {
        if (failure != null) throw failure;
        return KeyStore.load(keys, keySource);
    }

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        PStoreInitParams init = c == null ? null : ((Settings) c.narrow(Settings.class)).getPStoreInitParams();
        if (init != null && init.getProperties() != null)
            for (Property p : init.getProperties())
                if (p.getName() != null && p.getValue() != null) params.put(p.getName(), p.getValue());
        return params;
    }

    /** Opens the store again when the settings' store parameters are set anew. */
    private void follow(Map<String, String> params) {
        this.params = params;
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        if (c != null) c.addPropertyChangeListener(e -> {
            if ("PStoreInitParams".equals(e.getPropertyName())) reopen(params());
        });
    }

    /**
     * Opens the store with changed parameters (another password, other sources): its users and keys are taken out
     * of the old sources and written to the new ones, so that the store opens with the new password.
     */
    private void reopen(Map<String, String> changed) {
        synchronized (PStore.class) {
            if (changed.equals(params)) return;
            try {
                Map<String, Map> userCopy = new TreeMap<>();
                for (UserIterator it = users.getUsers(); it.hasNext();) {
                    UserEntry user = it.next();
                    userCopy.put(user.getUserId(), user.getProperties());
                }
                for (String userId : userCopy.keySet()) users.deleteUser(userId);
                Map<String, KeyEntry> keyCopy = new TreeMap<>(keys);
                for (String alias : keyCopy.keySet()) if (keySource[0] != null) keySource[0].deleteKey(alias);
                keys.clear();
                users.setSource(null);
                keySource[0] = null;
                // sources that cannot be made get the users and keys back into the previous ones
                IllegalStateException refused = null;
                for (Map<String, String> tried : java.util.List.of(changed, params)) {
                    try {
                        password = tried.get("password");
                        failure = null;
                        open(tried);
                        params = tried;
                        break;
                    } catch (IllegalStateException e) {
                        refused = e;
                    }
                }
                for (Map.Entry<String, Map> user : userCopy.entrySet()) users.setUserProperties(user.getKey(), user.getValue());
                for (Map.Entry<String, KeyEntry> key : keyCopy.entrySet()) {
                    if (keySource[0] != null && keys.containsKey(key.getKey())) keySource[0].editKey(key.getKey(), key.getValue());
                    else if (keySource[0] != null) keySource[0].addKey(key.getKey(), key.getValue());
                    keys.put(key.getKey(), key.getValue());
                }
                if (params != changed) throw refused;
            } catch (UserStoreException | KeyStoreException | BadPasswordException e) {
                throw new IllegalStateException("Cannot open the protected store again: " + e, e);
            }
        }
    }

    private void open(Map<String, String> params) {
        try {
            String userClass = params.get("userStoreSource"), keyClass = params.get("keyStoreSource");
            Object userSource = userClass == null ? null : Class.forName(userClass).getConstructor().newInstance();
            Object keySourceObject = keyClass == null ? null
                    : keyClass.equals(userClass) ? userSource : Class.forName(keyClass).getConstructor().newInstance();
            if (userSource != null) {
                ((UserStoreSource) userSource).load(users, password);
                users.setSource((UserStoreSource) userSource);
            }
            if (keySourceObject != null) {
                KeyStoreSource source = (KeyStoreSource) keySourceObject;
                source.load(new KeyStore(null, keys, keySource), password);
                keySource[0] = source;
            }
            for (Configurable c : Configurator.getTopEntries("user")) {
                String name = c.getName();
                if (!users.containsUser(name)) {
                    Map properties = new HashMap();
                    properties.put("password", ((UserStore.User) c.narrow(UserStore.User.class)).getPassword());
                    users.setUserProperties(name, properties);
                }
            }
        } catch (BadPasswordException e) {
            failure = e;
        } catch (ReflectiveOperationException | UserStoreException e) {
            throw new IllegalStateException("Cannot open the protected store: " + e, e);
        } catch (RuntimeException e) {
            // data that does not decrypt with the password
            failure = new BadPasswordException("Wrong password of the protected store: " + e.getMessage());
        }
    }
}
