// Stand-in for the engine's listener of the content streams of a message's parts: told when one opens and closes.
package com.ixretia.wasp.soap;

public interface StreamCloseListener {
    void newStream(String contentId, String contentLocation);

    void streamClosed(String contentId, String contentLocation);
}
