// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

/** Chooses the fields that a query reads or an update writes. */
public interface PersistentFieldFilter {
    boolean accepts(String fieldName);
}
