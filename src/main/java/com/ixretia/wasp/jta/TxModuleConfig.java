/*
 * Module configuration; when getEncoded is true, every endpoint gets the encoded header processor
 * and schema, whatever its use and style.
 */
package com.ixretia.wasp.jta;

public interface TxModuleConfig {

    boolean getEncoded();

    void setEncoded(boolean encoded);

}
