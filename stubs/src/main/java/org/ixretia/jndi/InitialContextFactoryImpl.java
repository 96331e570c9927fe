// Stand-in for the server core's JNDI (jndi.properties names it): one name space of the process. A lookup gives the
// object bound to the name, else makes it with the first Instantiator that resolves the name, handing it the
// context's provider URL (Context.PROVIDER_URL). The host's transaction manager is bound as
// java:comp/TransactionManager: Geronimo's TransactionManagerImpl, made on first lookup.
package org.ixretia.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

public class InitialContextFactoryImpl implements InitialContextFactory {
    static final String TRANSACTION_MANAGER = "java:comp/TransactionManager";
    static final Map<String, Object> names = new ConcurrentHashMap<>();

    public Context getInitialContext(Hashtable environment) {
        return new NamingContext(environment == null ? new Hashtable() : (Hashtable) environment.clone());
    }

    static class NamingContext implements Context {
        private final Hashtable env;

        NamingContext(Hashtable env) {
            this.env = env;
        }

        public Object lookup(String name) throws NamingException {
            Object bound = names.get(name);
            if (bound != null) return bound;
            if (TRANSACTION_MANAGER.equals(name)) {
                synchronized (names) {
                    try {
                        return names.computeIfAbsent(name, n -> newTransactionManager());
                    } catch (IllegalStateException e) {
                        NamingException ne = new NamingException("Cannot make the transaction manager");
                        ne.setRootCause(e.getCause());
                        throw ne;
                    }
                }
            }
            for (Instantiator i : ServiceLoader.load(Instantiator.class)) {
                if (i.canResolve(name)) {
                    try {
                        return i.newInstance(name, (String) env.get(PROVIDER_URL));
                    } catch (InstantiationException e) {
                        NamingException ne = new NamingException("Cannot make " + name);
                        ne.setRootCause(e);
                        throw ne;
                    }
                }
            }
            throw new NameNotFoundException(name);
        }

        private static Object newTransactionManager() {
            try {
                return new TransactionManagerImpl();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }

        public void bind(String name, Object obj) throws NamingException {
            if (names.putIfAbsent(name, obj) != null) throw new javax.naming.NameAlreadyBoundException(name);
        }

        public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }

        public void rebind(String name, Object obj) { names.put(name, obj); }

        public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }

        public void unbind(String name) { names.remove(name); }

        public void unbind(Name name) { unbind(name.toString()); }

        /**
         * rename, list, listBindings, createSubcontext and destroySubcontext all throw
         * OperationNotSupportedException in this stub, whereas JNDI's Context defines them as
         * working operations on the name space.
         */
        public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }

        public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }

        public void destroySubcontext(String name) throws NamingException { throw unsupported(); }

        public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }

        public Context createSubcontext(String name) throws NamingException { throw unsupported(); }

        public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }

        public Object lookupLink(String name) throws NamingException { return lookup(name); }

        public Object lookupLink(Name name) throws NamingException { return lookup(name); }

        public NameParser getNameParser(String name) { return CompositeName::new; }

        public NameParser getNameParser(Name name) { return CompositeName::new; }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) {
            return prefix.isEmpty() ? name : prefix + "/" + name;
        }

        public Object addToEnvironment(String propName, Object propVal) { return env.put(propName, propVal); }

        public Object removeFromEnvironment(String propName) { return env.remove(propName); }

        public Hashtable<?, ?> getEnvironment() { return (Hashtable) env.clone(); }

        public void close() {}

        public String getNameInNamespace() { return ""; }

        private static NamingException unsupported() {
            return new OperationNotSupportedException("Not supported by this name space");
        }
    }
}
