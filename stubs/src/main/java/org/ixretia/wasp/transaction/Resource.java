// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

/** A resource that joins a template transaction: begun when registered, then committed or rolled back. */
public interface Resource {
    void begin();

    void commit();

    void rollback();
}
