package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Map;

/**
 * The configuration of a descriptor entry: parameters by name and configuration elements.
 */
public interface Configuration {
    /** {@link Config}s. */
    List getConfigs();

    /** Parameter values by name. */
    Map getParameters();

    /** A group of configuration elements. */
    interface Config {
        /** DOM elements. */
        List getElements();

        boolean getOverride();
    }
}
