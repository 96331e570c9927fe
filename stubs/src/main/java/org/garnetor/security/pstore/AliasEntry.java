// Stand-in for the security core's key store entry: an alias and its type (1 a key with its certificate chain,
// 2 a trusted certificate).
package org.garnetor.security.pstore;

public class AliasEntry {
    public static final int KEY_ENTRY = 1, CERTIFICATE_ENTRY = 2;

    private final String alias;
    private final int type;

    public AliasEntry(String alias, int type) {
        this.alias = alias;
        this.type = type;
    }

    public String getAlias() { return alias; }

    public int getEntryType() { return type; }
}
