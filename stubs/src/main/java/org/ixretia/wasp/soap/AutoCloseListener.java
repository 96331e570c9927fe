// Stand-in for the engine's listener of a message source that closes itself when its last open part stream closes.
package org.ixretia.wasp.soap;

public interface AutoCloseListener {
    void close();
}
