package com.ixretia.wasp.jta;

import org.ixretia.jndi.Instantiator;

/**
 * JNDI instantiator of UserTransaction object<br>
 * <br>Consult only wasp.UserTransaction and java:comp/UserTransaction<br>
 * <br>Returns UserTransactionCaller initialized with server where modification
 * of transaction context will be performed<br>
 */

public class UserTransactionInstantiator
        implements Instantiator {

    /**
     * Create new instance, returns UserTransactionCaller
     * @param jndiName lookup (java:comp/UserTransaction or wasp.UserTransaction
     * @param connectorURI location of server where method calls should be performed
     */
    public Object newInstance (String jndiName, String connectorURI)
            throws InstantiationException {
        // Only the URI is stored here; no lookup happens until begin() calls setup.
        UserTransactionCaller utc = new UserTransactionCaller ();
        utc.init (connectorURI);

        return utc;
    }

    /**
     * can consult only UserTransaction for specific names
     */
    public boolean canResolve (String jndiName) {
        // Exact, case-sensitive match on two names; a null jndiName throws NullPointerException.
        return
                jndiName.equals ("wasp.UserTransaction") ||
                jndiName.equals ("java:comp/UserTransaction");
    }

}
