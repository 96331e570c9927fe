/*
 * Presents a security-provider configuration object through dynamic proxies so that callers work
 * with the WrappedSecurityProviders interfaces instead of the config types. A single invocation
 * handler serves two kinds of proxy: the main proxy returned by get(), and one proxy per
 * underlying provider, created on demand. The providers table pairs each provider proxy with its
 * config object, so repeated reads hand back the same proxy and writes can map proxies back. Every
 * call is routed through invoke, which tells the kinds apart by identity against mainProxy.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.wasp.mgmt.preferences.security.SecurityProviders;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SecurityProvidersWrapper implements InvocationHandler {

    /**
     * The wrapped configuration that every proxy call reads from and writes to.
     */
    SecurityProviders securityProviders;
    /**
     * Created lazily by get(); invoke compares against this reference to decide whether a call
     * targets the whole collection or a single provider.
     */
    Object mainProxy;
    /**
     * Rows of {provider proxy, config provider}, matched by reference in both directions; starts
     * empty and only grows.
     */
    Object[][] providers;

    public SecurityProvidersWrapper(SecurityProviders rsrc) {
        securityProviders = rsrc;
        mainProxy = null;
        providers = new Object[][]{};
    }

    /**
     * Builds the main proxy on first call and returns that same instance afterwards, which keeps
     * the identity check in invoke valid.
     */
    public WrappedSecurityProviders get() {
        if(mainProxy==null) mainProxy = Proxy.newProxyInstance(
                                        getClass().getClassLoader(),
                                        new Class[]{wrappedSecurityProvidersClass==null?(wrappedSecurityProvidersClass = classForName("com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers.WrappedSecurityProviders")):wrappedSecurityProvidersClass},
	   					                this);
        return (WrappedSecurityProviders)mainProxy;
    }

    public SecurityProviders getSecurityProviders() {
        return securityProviders;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods are answered by proxy identity, so two proxies are equal only if they are
        // the same instance; toString gives the first interface name, '@' and the hex identity
        // hash.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                : method.getName().equals("hashCode") ? (Object) Integer.valueOf(System.identityHashCode(proxy))
                : proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }

        if(proxy == mainProxy) {
            if(method.getName().equals("getInitiatingSecurityProvider")) {
                return securityProviders.getInitiatingSecurityProvider();
            } else if(method.getName().equals("setInitiatingSecurityProvider")) {
                securityProviders.setInitiatingSecurityProvider((String)args[0]);
                return null;
            } else if(method.getName().equals("getSecurityProviders")) {
                SecurityModuleConfig.SecurityProvider[] prov = securityProviders.getSecurityProviders();
                WrappedSecurityProviders.SecurityProvider[] ret = new WrappedSecurityProviders.SecurityProvider[prov.length];
                for(int i=0; i<prov.length; i++) {
                    ret[i] = Provider2Wrapper(prov[i]);
                }
                return ret;
            } else if(method.getName().equals("setSecurityProviders")) {
                // Proxies not produced by this handler find no row and become null entries in the
                // array that is stored.
                WrappedSecurityProviders.SecurityProvider[] wprovs = (WrappedSecurityProviders.SecurityProvider[])args[0];
                SecurityModuleConfig.SecurityProvider[] provs = new SecurityModuleConfig.SecurityProvider[wprovs.length];
                for(int i=0; i<wprovs.length; i++) {
                    provs[i] = Wrapper2Provider(wprovs[i]);
                }
                securityProviders.setSecurityProviders(provs);
                return null;
            } else if(method.getName().equals("newSecurityProvider")) {
                SecurityModuleConfig.SecurityProvider newProvider = securityProviders.newSecurityProvider();
                return Provider2Wrapper(newProvider);
            } else if(method.getName().equals("listInitiatingSecurityProvider")) {
                // The result starts from a one-element array holding null, and each provider name
                // is passed with it to addItem2array.
                SecurityModuleConfig.SecurityProvider[] provs = securityProviders.getSecurityProviders();
                        String[] list = {null};
                        for(int i=0; i<provs.length; i++) {
                            list = (String[])PreferencesHelper.addItem2array(list, provs[i].getProviderName());
                        }
                        return list;
            } else {
                throw new InvocationTargetException(null, "unknown method called");
            }
        } else {
            // Any proxy other than the main one must have a row in providers; unknown proxies
            // raise an exception rather than being forwarded.
            if(Wrapper2Provider((WrappedSecurityProviders.SecurityProvider)proxy) != null) {
                SecurityModuleConfig.SecurityProvider provider = Wrapper2Provider((WrappedSecurityProviders.SecurityProvider)proxy);
                if(method.getName().equals("getProviderName")) {
                    return provider.getProviderName();
                } else if(method.getName().equals("setProviderName")) {
                    provider.setProviderName((String)args[0]);
                    return null;
                } else if(method.getName().equals("getProviderClass")) {
                    return provider.getProviderClass();
                } else if(method.getName().equals("setProviderClass")) {
                    provider.setProviderClass((String)args[0]);
                    return null;
                } else if(method.getName().equals("getAccepting")) {
                    // A provider counts as accepting when its current name appears in the
                    // accepting-name list; null entries there are ignored.
                    String[] accepting = securityProviders.getAcceptingSecurityProviders();
                    String name = provider.getProviderName();
                    for(int i=0; i<accepting.length; i++) {
                        if(accepting[i]!=null && accepting[i].equals(name)) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                } else if(method.getName().equals("setAccepting")) {
                    String[] accepting = securityProviders.getAcceptingSecurityProviders();
                    String name = provider.getProviderName();
                    // Enabling is a no-op when the name is already listed, which keeps duplicates
                    // out.
                    if(((Boolean)args[0]).booleanValue()) {
                        for(int i=0; i<accepting.length; i++) {
                            if(accepting[i]!=null && accepting[i].equals(name)) {
                                // already set
                                return null;
                            }
                        }
                        accepting = (String[])PreferencesHelper.addItem2array(accepting, name);
                        securityProviders.setAcceptingSecurityProviders(accepting);
                    } else {
                        // Disabling rebuilds the list without every entry equal to the name, while
                        // null entries and other names are kept.
                        String[] newacc = new String[]{};
                        for(int i=0; i<accepting.length; i++) {
                            if(accepting[i]==null || !accepting[i].equals(name)) {
                                newacc = (String[])PreferencesHelper.addItem2array(newacc, accepting[i]);
                            } // else skip the item
                        }
                        securityProviders.setAcceptingSecurityProviders(newacc);
                    }
                    return null;
                } else {
                     throw new InvocationTargetException(null, "unknown method called");
                }
            } else {
                throw new InvocationTargetException(null, "non registered proxy called");
            }
        }
    }

    /**
     * Returns null for null input; otherwise a reference search of providers reuses an existing
     * proxy before a new one is made and recorded.
     */
    private WrappedSecurityProviders.SecurityProvider Provider2Wrapper(SecurityModuleConfig.SecurityProvider prov) {
        if(prov == null) {
            return null;
        }
        for(int i=0; i<providers.length; i++) {
            if(providers[i][1] == prov) {
                return (WrappedSecurityProviders.SecurityProvider)providers[i][0];
            }
        }
        WrappedSecurityProviders.SecurityProvider wrapper = (WrappedSecurityProviders.SecurityProvider)Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{wrappedSecurityProviderClass==null?(wrappedSecurityProviderClass = classForName("com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers.WrappedSecurityProviders$SecurityProvider")):wrappedSecurityProviderClass},
                this);
        providers = (Object[][])PreferencesHelper.addItem2array(providers, new Object[]{wrapper, prov});

        return wrapper;
    }

    /**
     * Reverse lookup by proxy reference; null means the proxy was not created by this handler.
     */
    private SecurityModuleConfig.SecurityProvider Wrapper2Provider(WrappedSecurityProviders.SecurityProvider wrapper) {
        for(int i=0; i<providers.length; i++) {
            if(providers[i][0] == wrapper) {
                return (SecurityModuleConfig.SecurityProvider)providers[i][1];
            }
        }
        return null;
    }
    /**
     * Interface classes are resolved once through classForName and cached in these static fields;
     * a missing class becomes NoClassDefFoundError.
     */
    static Class wrappedSecurityProvidersClass;
    static Class wrappedSecurityProviderClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
