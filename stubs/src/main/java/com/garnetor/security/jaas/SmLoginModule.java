// Stand-in for the security core's SiteMinder login module (login context "HttpRequest"): the SiteMinder agent in
// front of the server has authenticated the user, so the login takes the user that the request's SiteMinder
// parameters name (SM-USERDN of the map the call context holds under CALL_CONTEXT_PARAM_KEY, passed on by the
// WaspCallbackHandler) as given; a request without it logs in no one.
package com.garnetor.security.jaas;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

public class SmLoginModule implements LoginModule {
    public static final String CALL_CONTEXT_PARAM_KEY = "com.garnetor.security.jaas.SmLoginModule.parameters";
    private Subject subject;
    private CallbackHandler handler;
    private String name;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        this.subject = subject;
        this.handler = handler;
    }

    public boolean login() throws LoginException {
        Map context = handler instanceof WaspCallbackHandler ? ((WaspCallbackHandler) handler).getContextData() : null;
        Map parameters = context == null ? null : (Map) context.get(CALL_CONTEXT_PARAM_KEY);
        name = parameters == null ? null : (String) parameters.get("SM-USERDN");
        if (name == null) throw new FailedLoginException("no SiteMinder user (SM-USERDN) in the request");
        return true;
    }

    public boolean commit() {
        subject.getPrincipals().add(new UserPrincipal(name));
        return true;
    }

    public boolean abort() {
        name = null;
        return true;
    }

    public boolean logout() {
        subject.getPrincipals().clear();
        return true;
    }
}
