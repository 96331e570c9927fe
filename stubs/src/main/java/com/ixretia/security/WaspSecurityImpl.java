// Stand-in for the security core's implementation of the WaspSecurity facade, which the client SecurityModule
// installs (WaspSecurity.init); the facade stand-in's own methods do the work.
package com.ixretia.security;

public class WaspSecurityImpl {
}
