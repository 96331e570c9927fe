/*
 * Interface exposing a settable SecurityTokenConf array and a method that creates new token
 * entries.
 */
package org.ixretia.wasp.security.ws.conf;

public interface ExternalSecurityTokensConf {

    SecurityTokenConf[] getSecurityTokens();

    void setSecurityTokens(SecurityTokenConf[] securityTokens);

    SecurityTokenConf newSecurityToken();
}
