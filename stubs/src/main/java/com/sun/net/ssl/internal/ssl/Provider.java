// Stand-in for the old JSSE provider class (com.sun.net.ssl.internal.ssl.Provider): the JDK's own JSSE provider
// serves TLS, so this provider adds no services of its own.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE-old", "1.0", "old JSSE provider name; TLS is served by the JDK's SunJSSE");
    }
}
