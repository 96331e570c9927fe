// Stand-in for the server core's interceptor: a named part that the runtime loads and destroys.
package org.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspInternalException;

public interface Interceptor {
    void load(Configurable config) throws WaspInternalException;

    void destroy();
}
