// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence;

import java.sql.SQLException;

/** An SQL statement of the persistence layer failed. */
public class PersistenceSqlException extends PersistenceException {
    public PersistenceSqlException(SQLException reason) {
        super(reason);
    }
}
