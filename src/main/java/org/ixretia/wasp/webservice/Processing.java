package org.ixretia.wasp.webservice;

/**
 * What processes messages of sequences: a service endpoint on the server or a service client. The
 * sequence registry binds sequences to it and counts them per processing.
 */
public interface Processing {
}
