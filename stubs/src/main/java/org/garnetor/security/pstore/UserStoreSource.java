// Stand-in for the security core's persistent source of a user store: load() fills the store (opened with the
// password), and the store hands each later change on to it.
package org.garnetor.security.pstore;

public interface UserStoreSource {
    void load(UserStore userStore, String password) throws BadPasswordException;

    void addUser(String userId, PropertyEntry[] properties) throws UserStoreException;

    void editUser(String userId, PropertyEntry[] properties) throws UserStoreException;

    void deleteUser(String userId) throws UserStoreException;
}
