// Stand-in for the security core's iterator over the users of a user store.
package org.garnetor.security.pstore;

public interface UserIterator {
    boolean hasNext();

    UserEntry next();
}
