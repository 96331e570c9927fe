// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;

/** Deletes the rows of the condition's table that meet the condition. */
public class DeleteQuery {
    private final Expression where;

    public DeleteQuery(Expression where) {
        this.where = where;
    }

    /** The number of rows deleted. */
    public int execute() throws PersistenceException {
        String sql = "DELETE FROM " + where.getPersistentClass().getName() + " WHERE " + where.getSql();
        return PersistenceManager.getInstance().executeUpdate(sql, where.getValues());
    }
}
