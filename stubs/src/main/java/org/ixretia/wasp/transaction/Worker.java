// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

/** The work done inside a template invocation. */
public interface Worker {
    Object work() throws Exception;
}
