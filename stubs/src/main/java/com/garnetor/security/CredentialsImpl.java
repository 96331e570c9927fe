// Stand-in for the security core's credentials: a JAAS login (javax.security.auth) of the login context name
// ("NamePasswordAN" checks the user store, "NamePasswordNoAN" does not) with the handler, done at creation.
package com.garnetor.security;

import com.garnetor.security.jaas.NamePasswordLoginModule;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.garnetor.security.Credentials;
import org.garnetor.security.util.RuntimeWrappedException;

public class CredentialsImpl implements Credentials {
    private final String providerName;
    private final Subject subject = new Subject();

    /** Logs in; a failed login throws a RuntimeWrappedException of the LoginException. */
    public CredentialsImpl(String userName, String providerName, String loginContextName, CallbackHandler handler) {
        this.providerName = providerName;
        try {
            new LoginContext(loginContextName, subject, handler, CONFIG).login();
        } catch (LoginException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public String getProviderName() { return providerName; }

    public Subject getSubject() { return subject; }

    public int getAuthenticationStatus() { return 0; }

    private static final Configuration CONFIG = new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            boolean authenticate = name.endsWith("AN") && !name.endsWith("NoAN");
            return new AppConfigurationEntry[] {new AppConfigurationEntry(NamePasswordLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("authenticate", String.valueOf(authenticate)))};
        }
    };
}
