package org.ixretia.wasp.security.ws;

import org.garnetor.security.pstore.PStore;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.w3c.dom.Document;

/**
 * Context object passed to SecurityTokenSPI. The object provides additional
 * run-time information.
 */
public interface SecurityContext {

    /**
     * Get the PStore that WSSecurity is using, for example to read X.509 certificates
     * from a PStore.
     */
    PStore getPStore() throws WSSecurityException;

    /**
     * Get current WSSE namespace
     */
    String getWsseNamespace();

    /**
     * Get current WSU namespace
     */
    String getWsuNamespace();

    /**
     * Get current SOAP prefix
     */
    String getSoapPrefix();

    /**
     * Get the source message Document object.
     */
    Document getMessageDocument() throws WSSecurityException;

    /**
     * Message-level configuration for this context. Unlike the PStore and document getters, it is
     * declared without WSSecurityException.
     */
    MessageConf getMessageConf();
}
