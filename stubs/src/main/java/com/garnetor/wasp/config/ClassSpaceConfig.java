// Stand-in for the server core's class space settings of a package.
package com.garnetor.wasp.config;

public interface ClassSpaceConfig {
    String getName();
}
