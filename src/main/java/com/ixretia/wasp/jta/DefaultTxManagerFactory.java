/*
 * Resolves a JTA TransactionManager by JNDI lookup. The JNDI name comes from a system property or,
 * when that is absent, from the JTA service instance configuration. create reads the name, and
 * fails with InstantiationException when neither source gives one. Otherwise it looks the name up
 * in a new InitialContext. Lookup and cast failures are logged and rethrown as
 * InstantiationException, so callers see a single checked exception type.
 */
package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;

public class DefaultTxManagerFactory implements TxManagerFactory {

    private static final Category log = Category.getCategory("com.ixretia.wasp.jta.DefaultTxManagerFactory");

    /**
     * The system property wins over the configuration, which is only read when the property is not
     * set.
     */
    public TransactionManager create() throws InstantiationException {

        //first try to find jndi name in system property
        String jndiName = System.getProperty(TxConstants.TX_DEFAULT_TRANSACTION_MANAGER_JNDI_NAME);

        //if property is not set, look for jndi name in configuration
        if (jndiName == null) {

            Configurator cfg = (Configurator)Context.getInstance("org.garnetor.config.Configurator");

            Configurable config = cfg.getConfigurable("ServiceInstance", "[system][http://ixretia.com/j2ee/jta/][JTAService-instance]");
        
            // A missing configurable leaves jndiName null, which ends in the
            // InstantiationException below.
            if (config != null) {
                DefaultTxManagerFactoryConfig conf = (DefaultTxManagerFactoryConfig)config.narrow(classForName("com.ixretia.wasp.jta.DefaultTxManagerFactoryConfig"));
                jndiName = conf.getJndiName();
            }

        }
        //if jndi name is null, we throw InstantiationException        
        if (jndiName == null) {
            throw new InstantiationException("The jndi name of the transaction manager is null. Check the configuration of the JTA service");
        }

        TransactionManager tm = null;

        //try to lookup transaction manager
        try {
            InitialContext ictx = new InitialContext();
            // If the bound object is not a TransactionManager, the ClassCastException is caught by
            // the same handler and turned into InstantiationException.
            tm = (TransactionManager)ictx.lookup(jndiName);
        } catch (Exception e) {
            log.error("", e);
            throw new InstantiationException(e.toString());
        }

        return tm;

    }

    /**
     * Wraps the checked ClassNotFoundException in the unchecked NoClassDefFoundError so the lookup
     * can be used inline inside an expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
