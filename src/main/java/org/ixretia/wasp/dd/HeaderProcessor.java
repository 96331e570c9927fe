package org.ixretia.wasp.dd;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A SOAP header processor of the package.
 */
public interface HeaderProcessor {
    QName getName();

    String getImplementationClass();

    boolean isProcessingInMessages();

    boolean isProcessingOutMessages();

    boolean isProcessingInFaultMessages();

    boolean isProcessingOutFaultMessages();

    boolean isNeedsBody();

    /** The QNames of the headers it understands. */
    Set getUnderstoodHeaders();

    Configuration getConfiguration();
}
