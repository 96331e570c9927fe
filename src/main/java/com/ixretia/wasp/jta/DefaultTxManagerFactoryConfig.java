/*
 * Configuration view narrowed from the JTA service instance, giving the JNDI name that
 * DefaultTxManagerFactory looks up.
 */
package com.ixretia.wasp.jta;

public interface DefaultTxManagerFactoryConfig {

    String getJndiName();

    void setJndiName(String jndiName);

}
