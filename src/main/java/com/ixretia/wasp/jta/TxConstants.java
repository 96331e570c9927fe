/*
 * Shared names for the transaction header, its CallContext keys, system properties and default
 * class names used by the JTA classes.
 */
package com.ixretia.wasp.jta;

public interface TxConstants {

    /**
     * CallContext key under which the server side stores the incoming transaction id.
     */
    static final String TX_ID_NAME = "_tx_id";

    static final String TX_HEADER_NAMESPACE = "http://ixretia.com/soap-jta/";
    static final String TX_HEADER_ELEMENT_NAME = "TxId";
    /**
     * System property that names the TxManagerFactory class and takes precedence over the
     * configured value.
     */
    static final String TX_MANAGER_FACTORY_CLASS_PROPERTY = "wasp.transaction.manager.factory.class";

    static final String TX_DEFAULT_MANAGER_FACTORY_CLASS = "com.ixretia.wasp.jta.DefaultTxManagerFactory";

    static final String DEPRECATED_TX_JNDI_NAME = "wasp.UserTransaction";
    static final String TX_JNDI_NAME = "java:comp/UserTransaction";

    static final String TX_URI = "/internal/jta/wsdl";
    static final String TX_URI_DL = "/internal/jta-dl/wsdl";

    /**
     * Serves both as the header child element name and as the CallContext key for the parsed flag.
     */
    static final String TX_DONT_RESUME_TRANSACTION = "NoTxResume";

    static final String TX_DEFAULT_TRANSACTION_MANAGER_JNDI_NAME = "wasp.tm.default.jndi.name";

}
