// Stand-in for the security core's key store entry: an alias and its type (1 a key with its certificate chain,
// 2 a trusted certificate).
package org.garnetor.security.pstore;

public class AliasEntry {
    public static final int KEY_ENTRY = 1, CERTIFICATE_ENTRY = 2;

    private String alias;
    private int type;

    public AliasEntry() {
    }

    public AliasEntry(String alias, int type) {
        this.alias = alias;
        this.type = type;
    }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public int getEntryType() { return type; }

    public void setEntryType(int type) { this.type = type; }
}
