// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

/** Decides whether the worker of a template invocation runs. */
public interface Checker {
    boolean check() throws Exception;
}
