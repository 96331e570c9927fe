// Stand-in for the server core's service mediator: runs around the call of a service operation (the last one
// of the chain runs the action).
package org.garnetor.wasp.server;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;

public interface ServiceMediator {
    void init(Configurable serviceConfig);

    void destroy(String bindingName);

    void invoke(PrivilegedExceptionAction action, String serviceName, Method method, QName operation,
            Iterator followingMediators) throws Exception;
}
