// Stand-in for the security core's name and password credential, kept in a Subject's private credentials.
package org.garnetor.security.jaas;

public class NamePasswordCredential {
    private final String name;
    private final String password;

    public NamePasswordCredential(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() { return name; }

    public String getPassword() { return password; }
}
