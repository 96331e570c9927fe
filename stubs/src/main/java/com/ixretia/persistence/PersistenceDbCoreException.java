// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence;

import com.ixretia.database.DatabaseCoreException;

/** The database under the persistence layer failed. */
public class PersistenceDbCoreException extends PersistenceException {
    public PersistenceDbCoreException(DatabaseCoreException reason) {
        super(reason);
    }
}
