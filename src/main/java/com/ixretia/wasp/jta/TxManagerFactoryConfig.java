/*
 * Configuration view giving the TxManagerFactory class name, used only when the system property is
 * not set.
 */
package com.ixretia.wasp.jta;

public interface TxManagerFactoryConfig {

    String getTxManagerFactoryClass();

    void setTxManagerFactoryClass(String txManagerFactoryClass);

}
