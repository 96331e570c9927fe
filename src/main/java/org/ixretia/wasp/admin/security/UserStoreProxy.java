/*
 * Wraps a PStoreService and converts user property values between objects and bytes. Reads decode
 * each byte[] with the serializer that UserStore.serializerOf returns for the property name, and
 * writes encode through the same lookup before calling the service. Listing, id and deletion calls
 * go straight to the service. The proxy keeps no state besides that service.
 */
package org.ixretia.wasp.admin.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The users of a server's protected store as objects: the byte[] property values of the PStoreService decoded
 * and encoded by the properties' serializers.
 */
public class UserStoreProxy {

    private final PStoreService service;

    public UserStoreProxy(PStoreService service) {
        this.service = service;
    }

    public UserIterator getUsers() {
        return getUsers(null);
    }

    /** The users (by id), those whose id contains the filter's "FILTER_STRING" when there is one. */
    public UserIterator getUsers(Map filter) {
        // The filter is a plain substring match on the id; with ids "bob" and "alice" and filter
        // "li", only "alice" is kept.
        String text = filter == null ? null : (String) filter.get("FILTER_STRING");
        // The TreeMap sorts the entries by id and keeps one entry per id.
        Map found = new TreeMap();
        String[] ids = service.getUserIds();
        for (int i = 0; i < ids.length; i++) {
            if (text == null || ids[i].contains(text)) {
                found.put(ids[i], new UserEntry(ids[i], null));
            }
        }
        // The iterator is taken once, so the returned UserIterator can be walked only a single
        // time.
        final Iterator it = found.values().iterator();
        return new UserIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public UserEntry next() {
                return (UserEntry) it.next();
            }
        };
    }

    public String[] getUserIds() {
        return service.getUserIds();
    }

    public void deleteUser(String userId) throws UserStoreException {
        service.deleteUser(userId);
    }

    public Map getUserProperties(String userId) throws UserStoreException {
        UserProperty[] properties = service.getUserProperties(userId, null);
        Map result = new HashMap();
        for (int i = 0; i < properties.length; i++) {
            // Each value is decoded by the serializer of its own name; a repeated name overwrites
            // the earlier map entry.
            result.put(properties[i].getPropertyName(), decode(properties[i].getPropertyName(), properties[i].getPropertyValue()));
        }
        return result;
    }

    public Object getUserProperty(String userId, String key) throws UserStoreException {
        byte[] value = service.getUserProperty(userId, key, null);
        // A missing value comes back as null without reaching the serializer.
        return value == null ? null : decode(key, value);
    }

    /** Sets all properties of the user, adding a new user. */
    public void setUserProperties(String userId, Map properties) throws UserStoreException {
        // The user is created first when absent, so the write below has a user to target.
        if (!service.hasUser(userId, null)) {
            service.addUser(userId);
        }
        // A null map gives an empty array, and the iterator is then never created, so
        // properties.entrySet is not called on null.
        UserProperty[] encoded = new UserProperty[properties == null ? 0 : properties.size()];
        int i = 0;
        for (Iterator it = encoded.length == 0 ? null : properties.entrySet().iterator(); it != null && it.hasNext(); i++) {
            Map.Entry e = (Map.Entry) it.next();
            // i advances in the loop header, so each entry fills its own slot in iteration order.
            encoded[i] = new UserProperty((String) e.getKey(), getPropertySerializer((String) e.getKey()).encode(e.getValue()));
        }
        service.setUserProperties(userId, encoded);
    }

    public boolean setUserProperty(String userId, String key, Object value) throws UserStoreException {
        return service.setUserProperty(userId, key, getPropertySerializer(key).encode(value));
    }

    public void removeUserProperty(String userId, String key) throws UserStoreException {
        service.removeUserProperty(userId, key);
    }

    /** The property names that have their own serializer. */
    public Iterator getSupportedAttributes() {
        HashSet attributes = service.getSupportedAttributes();
        // A null set from the service becomes an empty iterator so callers can always loop.
        return attributes == null ? new HashSet().iterator() : attributes.iterator();
    }

    public PropertySerializer getPropertySerializer(String key) {
        return UserStore.serializerOf(key);
    }

    private Object decode(String key, byte[] value) throws UserStoreException {
        return getPropertySerializer(key).decode(value);
    }
}
