/*
 * Gets a DbTerminator for store calls and turns DatabaseCoreException into
 * PersistentStorePersistenceException.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.database.DatabaseCoreException;

import org.ixretia.wasp.transaction.db.DbTerminator;

final class DbTerminatorHelper {

    private DbTerminatorHelper() {

    }

    /**
     * Callers pass the result to DbTerminator.suspendTx in a finally block.
     */
    static DbTerminator ensureTx() throws PersistentStorePersistenceException {
        try {
            return DbTerminator.ensureTx();
        } catch(DatabaseCoreException e) {
            throw new PersistentStorePersistenceException(new PersistenceDbCoreException(e));
        }
    }
}
