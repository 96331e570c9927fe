/*
 * Exposes the ping service contract in the server package without adding members.
 */
package com.garnetor.wasp.server;

import org.ixretia.wasp.admin.PingService;

public interface PingInterface extends PingService {
}
