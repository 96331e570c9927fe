// Stand-in for the security core's credentials: a JAAS login (javax.security.auth) of the login context name
// ("...NoAN" mechanisms such as "NamePasswordNoAN" and "NameMapping" take the identity as given, "HttpRequest" the
// SiteMinder user of the request (SmLoginModule), "KrbCredentials" a Kerberos login of the name and password at the KDC
// of the krb5 configuration (JDK Krb5LoginModule, keys kept for accepting), "CachedKrbCredentials" the ticket cache's,
// "Credentials" a key of the key store (the SSL client key), every other one checks it against the user store) with
// the handler, done at creation.
package com.garnetor.security;

import com.garnetor.security.jaas.NamePasswordLoginModule;
import com.garnetor.security.jaas.SmLoginModule;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.garnetor.security.Credentials;
import org.garnetor.security.util.RuntimeWrappedException;

public class CredentialsImpl implements Credentials, Principal {
    private final String name;
    private final String providerName;
    private final Subject subject;

    /** Logs in; a failed login throws a RuntimeWrappedException of the LoginException. */
    public CredentialsImpl(String userName, String providerName, String loginContextName, CallbackHandler handler) {
        this.name = userName;
        this.providerName = providerName;
        this.subject = new Subject();
        try {
            new LoginContext(loginContextName, subject, handler, CONFIG).login();
        } catch (LoginException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** Credentials of a subject got otherwise (e.g. a key from the key store). */
    public CredentialsImpl(String name, String providerName, Subject subject) {
        this.name = name;
        this.providerName = providerName;
        this.subject = subject;
    }

    /** The user name (or key alias) of the credentials. */
    public String getName() { return name; }

    public String getProviderName() { return providerName; }

    public Subject getSubject() { return subject; }

    public int getAuthenticationStatus() { return 0; }

    private static final Configuration CONFIG = new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            if (name.equals("KrbCredentials") || name.equals("CachedKrbCredentials"))
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, name.equals("KrbCredentials")
                        ? Map.of("storeKey", "true", "refreshKrb5Config", "true") : Map.of("useTicketCache", "true", "doNotPrompt", "true"))};
            if (name.equals("HttpRequest")) return new AppConfigurationEntry[] {new AppConfigurationEntry(SmLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            boolean authenticate = !name.endsWith("NoAN") && !name.equals("NameMapping");
            return new AppConfigurationEntry[] {new AppConfigurationEntry(NamePasswordLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("authenticate", String.valueOf(authenticate),
                    "key", String.valueOf(name.equals("Credentials"))))};
        }
    };
}
