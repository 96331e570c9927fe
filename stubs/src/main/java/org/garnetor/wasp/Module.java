// Stand-in for the server core's module interface: the server start loads, inits and destroys modules.
package org.garnetor.wasp;

import org.garnetor.config.Configurable;

public interface Module {
    void load(Configurable config) throws WaspInternalException;

    void init() throws WaspInternalException;

    void destroy();
}
