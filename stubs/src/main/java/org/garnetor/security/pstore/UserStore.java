// Stand-in for the security core's user store: users with their properties (the password under "password",
// certificates, images, other bytes), each property encoded by its PropertySerializer; every change is handed on
// to the store's UserStoreSource (see PStore).
package org.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserStore {
    public interface User {
        String getPassword();
    }

    private final Map<String, Map> users = new TreeMap<>();
    private UserStoreSource source;

    void setSource(UserStoreSource source) {
        this.source = source;
    }

    /** The user's password, or null for an unknown user. */
    public synchronized String getPassword(String userName) {
        Map properties = userName == null ? null : users.get(userName);
        return properties == null ? null : (String) properties.get("password");
    }

    public synchronized boolean containsUser(String userId) {
        return users.containsKey(userId);
    }

    /** All users, or (filter key "FILTER_STRING") those whose id contains the filter text. */
    public synchronized UserIterator getUsers(Map filter) {
        String text = filter == null ? null : (String) filter.get("FILTER_STRING");
        List<UserEntry> found = new ArrayList<>();
        for (Map.Entry<String, Map> e : users.entrySet())
            if (text == null || e.getKey().contains(text)) found.add(new UserEntry(e.getKey(), new HashMap(e.getValue())));
        Iterator<UserEntry> it = found.iterator();
        return new UserIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public UserEntry next() { return it.next(); }
        };
    }

    public UserIterator getUsers() {
        return getUsers(null);
    }

    /** The user's properties (a copy); an unknown user throws. */
    public synchronized Map getUserProperties(String userId) throws UserStoreException {
        return new HashMap(known(userId));
    }

    /**
     * A property of a known user (null for an unknown one); a user without a certificate property of its own has
     * those of the key store entry of the user's name ("X509Certificate" its first certificate, "X509CertificateChain"
     * the chain).
     */
    public Object getUserProperty(String userId, String key) throws BadPasswordException, KeyStoreException {
        synchronized (this) {
            Map properties = users.get(userId);
            if (properties == null) return null;
            if (properties.get(key) != null || !key.startsWith("X509Certificate")) return properties.get(key);
        }
        Certificate[] chain = PStore.getInstance(null).getKeyStore().getCertificateChain(userId);
        if (chain == null || !(chain[0] instanceof X509Certificate)) return null;
        if ("X509Certificate".equals(key)) return chain[0];
        if ("X509CertificateChain".equals(key)) return java.util.Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        return null;
    }

    /** Whether the user exists and has the given properties (compared by their encodings). */
    public synchronized boolean hasUser(String userId, Map properties) {
        Map own = users.get(userId);
        if (own == null) return false;
        for (Object o : properties == null ? java.util.Collections.emptySet() : properties.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() == null) continue;
            try {
                Object value = own.get(e.getKey());
                if (value == null || !java.util.Arrays.equals(serializerOf((String) e.getKey()).encode(value), serializerOf((String) e.getKey()).encode(e.getValue()))) return false;
            } catch (UserStoreException x) {
                return false;
            }
        }
        return true;
    }

    /** Sets all properties of the user (a new user is added); null properties make a user without any. */
    public synchronized void setUserProperties(String userId, Map properties) throws UserStoreException {
        if (userId == null || userId.length() == 0) throw new UserStoreException("A user needs a name");
        Map copy = properties == null ? new HashMap() : new HashMap(properties);
        boolean added = !users.containsKey(userId);
        if (source != null) {
            if (added) source.addUser(userId, encode(copy));
            else source.editUser(userId, encode(copy));
        }
        users.put(userId, copy);
    }

    public synchronized void setUserProperty(String userId, String key, Object value) throws UserStoreException {
        Map properties = new HashMap(known(userId));
        properties.put(key, value);
        setUserProperties(userId, properties);
    }

    public synchronized void removeUserProperty(String userId, String key) throws UserStoreException {
        Map properties = new HashMap(known(userId));
        properties.remove(key);
        setUserProperties(userId, properties);
    }

    public synchronized void deleteUser(String userId) throws UserStoreException {
        known(userId);
        if (source != null) source.deleteUser(userId);
        users.remove(userId);
    }

    /** The property names that have their own serializer. */
    public Iterator getSupportedAttributes() {
        return SERIALIZERS.keySet().iterator();
    }

    public PropertySerializer getPropertySerializer(String key) {
        return serializerOf(key);
    }

    /** The serializer of the property: the one of its name, plain bytes for any other. */
    public static PropertySerializer serializerOf(String key) {
        PropertySerializer s = SERIALIZERS.get(key);
        return s == null ? BYTES : s;
    }

    private Map known(String userId) throws UserStoreException {
        Map properties = users.get(userId);
        if (properties == null) throw new UserStoreException("Unknown user " + userId);
        return properties;
    }

    private static PropertyEntry[] encode(Map properties) throws UserStoreException {
        List<PropertyEntry> entries = new ArrayList<>();
        for (Object o : properties.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() != null)
                entries.add(new PropertyEntry((String) e.getKey(), serializerOf((String) e.getKey()).encode(e.getValue())));
        }
        return entries.toArray(new PropertyEntry[0]);
    }

    private static final PropertySerializer BYTES = new Serializer("application/octet-stream") {
        public byte[] encode(Object value) { return (byte[]) value; }

        public Object decode(byte[] value) { return value; }
    };

    private static final Map<String, PropertySerializer> SERIALIZERS = new TreeMap<>();

    static {
        SERIALIZERS.put("password", new Serializer("application/password") {
            public byte[] encode(Object value) { return ((String) value).getBytes(StandardCharsets.UTF_8); }

            public Object decode(byte[] value) { return new String(value, StandardCharsets.UTF_8); }
        });
        SERIALIZERS.put("X509Certificate", new Serializer("application/x-x509-ca-cert") {
            public byte[] encode(Object value) throws UserStoreException { return encoded(new Certificate[] {(Certificate) value}); }

            public Object decode(byte[] value) throws UserStoreException { return certificates(value)[0]; }
        });
        SERIALIZERS.put("X509CertificateChain", new Serializer("application/x-x509-ca-cert-chain") {
            public byte[] encode(Object value) throws UserStoreException { return encoded((Certificate[]) value); }

            public Object decode(byte[] value) throws UserStoreException { return certificates(value); }
        });
        SERIALIZERS.put("image", new Serializer("image/jpg") {
            public byte[] encode(Object value) { return ((com.garnetor.security.pstore.ext.ImageProperty) value).getImage(); }

            public Object decode(byte[] value) { return new com.garnetor.security.pstore.ext.ImageProperty(value); }
        });
    }

    private abstract static class Serializer implements PropertySerializer {
        private final String type;

        Serializer(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** The DER certificates one after another. */
    static byte[] encoded(Certificate[] chain) throws UserStoreException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (Certificate c : chain) out.write(c.getEncoded());
            return out.toByteArray();
        } catch (Exception e) {
            throw new UserStoreException("Cannot encode certificate: " + e);
        }
    }

    static X509Certificate[] certificates(byte[] encoded) throws UserStoreException {
        try {
            Collection<? extends Certificate> c = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(encoded));
            return c.toArray(new X509Certificate[0]);
        } catch (Exception e) {
            throw new UserStoreException("Cannot read certificate: " + e);
        }
    }
}
