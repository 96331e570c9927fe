/*
 * Authorization step in a chain of service mediators. Before a call goes on, it checks that the
 * caller holds a WSInvokePermission for the service name and the operation's local name. It then
 * hands off to the next mediator or, at the end of the chain, runs the action.
 */
package com.ixretia.security.server;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.server.ServiceMediator;
import org.ixretia.security.perm.WSInvokePermission;

/**
* Service mediator that checks the invoker's permission to call the
* requested operation before passing the call on.
*/
public class AZServiceMediator implements ServiceMediator {

    public void init(Configurable serviceConfig) {}

    public void destroy(String bindingName) {}

    public void invoke(PrivilegedExceptionAction action, String serviceName, Method method, QName operation,
            Iterator followingMediators) throws Exception {

        WaspSecurity.getInvokerSubject();

        String nameToCheck = operation.getLocalPart();

        WSInvokePermission perm = new WSInvokePermission(serviceName, nameToCheck);

        // Runs before any later mediator or the action, so nothing further happens unless this
        // check returns normally.
        WaspSecurity.checkPermission(perm);

        // The same iterator is passed along, so each mediator advances it in turn and the last one
        // runs the action.
        if (followingMediators.hasNext()) {
            ServiceMediator next = (ServiceMediator)followingMediators.next();
            next.invoke(action, serviceName, method, operation, followingMediators);
        } else {
            action.run();
        }
    }

    /**
     * Shared instance, and since the class has no fields, one object serves all services.
     */
    private static final AZServiceMediator SINGLETON = new AZServiceMediator();

    public static final AZServiceMediator getSingleton() {
        return SINGLETON;
    }
}
