// Stand-in for the old JSSE API (com.sun.net.ssl), handing on to javax.net.ssl: a trust manager.
package com.sun.net.ssl;

public interface TrustManager {
}
