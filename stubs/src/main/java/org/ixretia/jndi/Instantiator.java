// Stand-in for the server core's JNDI plug-in that makes the object of a name on lookup (found through
// META-INF/services/org.ixretia.jndi.Instantiator by InitialContextFactoryImpl).
package org.ixretia.jndi;

public interface Instantiator {
    /** The object of the name; connectorURI is the context's provider URL, the server the object works with. */
    Object newInstance(String jndiName, String connectorURI) throws InstantiationException;

    boolean canResolve(String jndiName);
}
