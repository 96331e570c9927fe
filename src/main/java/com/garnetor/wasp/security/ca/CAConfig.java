/*
 * Settings the CA service reads: key alias, key password and work directory.
 */
package com.garnetor.wasp.security.ca;

public interface CAConfig {

    public String getCaAlias();

    public String getCaPassword();
    public String getCaWorkDir();
}
