/*
 * Runs each mediated call under the JAAS subject of the caller's first credential when one is
 * available, and directly otherwise. invoke reads the current security context, takes the subject
 * of creds[0] and hands the action to Subject.doAs wrapped in DoAsAction, so code inside the
 * action runs with that subject in its access control context.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.server.CallMediator;

import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;

public class JAASCallMediator implements CallMediator {

    public void init(Configurable config) {
    }

    public void destroy() {
    }

    public void invoke(Runnable action, Iterator followingMediators) {
        Current current = Current.getInstance();

        if (current == null) {
            // run without JAAS subject
            action.run();
        } else {
            Credentials[] creds = current.getCredentials();
            if ((creds == null) || (creds.length == 0)) {
                // run without JAAS subject
                action.run();
            } else {
                Subject authSubject = creds[0].getSubject();
                // Only the first credential's subject is used; the other credentials play no part
                // in the call.
                Subject.doAs(authSubject, new DoAsAction(action));
            }
        }
    }

    /**
     * Adapts the Runnable to the PrivilegedAction that Subject.doAs needs; run always returns
     * null, so the call yields no result.
     */
    static class DoAsAction implements PrivilegedAction {

        private Runnable action;

        DoAsAction(Runnable action) {
            this.action = action;
        }

        public Object run() {
            action.run();
            return null;
        }
    }
}
