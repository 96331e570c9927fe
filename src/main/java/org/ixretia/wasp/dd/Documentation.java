package org.ixretia.wasp.dd;

import java.net.URL;

/**
 * The descriptive part of a descriptor entry.
 */
public interface Documentation {
    String getDisplayName();

    String getDescription();

    URL getURL();

    /** Image locations. */
    String getLargeIcon();

    String getSmallIcon();
}
