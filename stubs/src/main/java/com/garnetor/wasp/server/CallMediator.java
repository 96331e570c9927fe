// Stand-in for the server core's call mediator: runs around the call of a served operation (the action); the
// endpoint's mediators are in ServiceEndpointImpl.getCallMediators.
package com.garnetor.wasp.server;

import java.util.Iterator;

import org.garnetor.config.Configurable;

public interface CallMediator {
    void init(Configurable config);

    void destroy();

    void invoke(Runnable action, Iterator followingMediators);
}
