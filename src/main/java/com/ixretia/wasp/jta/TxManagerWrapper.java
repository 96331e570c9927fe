package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import javax.transaction.TransactionManager;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;

//this class can give back the right transaction manager.
public class TxManagerWrapper {

    private static final Category log = Category.getCategory("com.ixretia.wasp.jta.TxManagerWrapper");

    protected static final String CONFIGURATION_NAME = "[system][http://ixretia.com/j2ee/jta/][JTAService-instance]";

    static TransactionManager txMan = null;
    /*
     * If the parameter "TxManagerFactoryClass" is set in configuration, the value of this
     * parameter will be set as the tx manager factory class.
     * If the parameter "TxManagerFactoryClass" is not set in configuration, the value which is taken is
     * TX_DEFAULT_MANAGER_FACTORY_CLASS
    */
    public static synchronized TransactionManager getTxManager() {
        //thread safe singleton
        if (txMan == null) {
            //store the found transaction manager
            txMan = instantiateTxMan();
        }

        return txMan;
    }

    public static TransactionManager getNewTxManager() {
        //always return a new transaction manager
        return instantiateTxMan();
    }

    protected static TransactionManager instantiateTxMan() {
        //read the factory class name from configuration
        //and return the transaction manager it creates.

        //First look whether the system property is set; if yes,
        //there is no need to look for this property in configurator
        String className = System.getProperty(TxConstants.TX_MANAGER_FACTORY_CLASS_PROPERTY);

        if (className == null) {
            Configurator cfg = (Configurator)Context.getInstance("org.garnetor.config.Configurator");

            Configurable config = cfg.getConfigurable("ServiceInstance", CONFIGURATION_NAME);
        
            if (config != null) {
                TxManagerFactoryConfig conf = (TxManagerFactoryConfig)config.narrow(classForName("com.ixretia.wasp.jta.TxManagerFactoryConfig"));
                className = conf.getTxManagerFactoryClass();
            }
        }

        //fall back to the default factory class
        if (className == null) {
            className = TxConstants.TX_DEFAULT_MANAGER_FACTORY_CLASS;
        }

        TxManagerFactory txManFac = null;

        try {
            Class clazz = Class.forName(className);
            txManFac = (TxManagerFactory)clazz.newInstance();
        } catch (Exception e) {
            log.error("", e);
            return null;
        }

        TransactionManager retVal = null;

        try {
            retVal = txManFac.create();
        } catch (InstantiationException e) {
            log.error("", e);
            return null;
        }

        return retVal;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
