// Stand-in for the server core's service client (placeholder until the core's client lands): a Processing that
// sequences of a client are bound to.
package org.ixretia.wasp.webservice;

public class ServiceClient implements Processing {
}
