package org.ixretia.wasp.dd;

import java.net.URL;

/**
 * Who made the package.
 */
public interface Packager {
    String getName();

    String getCompany();

    String getEmail();

    URL getUrl();
}
