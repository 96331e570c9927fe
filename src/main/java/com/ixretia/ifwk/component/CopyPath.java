package com.ixretia.ifwk.component;

/**
 * A path of the distribution to copy (or delete): a whole directory (DIR) or one file (FILE),
 * with the destination it goes to.
 */
public class CopyPath {

    public static final int DIR = 0;
    public static final int FILE = 1;

    private int type;
    private String source;
    private String destination;

    public CopyPath(int type, String source, String destination) {
        this.type = type;
        this.source = source;
        this.destination = destination;
    }

    public int getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }
}
