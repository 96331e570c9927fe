/*
 * Getter and setter pairs for HTTP digest settings: algorithm, quality of protection, a sweep
 * interval and a context time-to-live.
 */
package org.garnetor.wasp.security.http.digest;

public interface HttpDigestConfig {

    public String getAlgorithm();

    public void setAlgorithm(String algorithm);

    public String getQop();

    public void setQop(String qop);

    public long getSweepInterval();

    public void setSweepInterval(long sweepInterval);

    public long getContextTTL();

    public void setContextTTL(long timeToLive);

}
