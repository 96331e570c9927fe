/*
 * Keeps security tokens in a linked list and exposes it to the Apache XML Security storage
 * resolver mechanism through getIterator. add and remove change that same list directly, and
 * duplicates are allowed.
 */
package com.ixretia.wasp.security.ws.impl;

import org.apache.xml.security.keys.storage.StorageResolverSpi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ixretia.wasp.security.ws.SecurityTokenSPI;

public class WSSecurityTokenStorageResolver extends StorageResolverSpi {

    protected List securityTokenList = new LinkedList();

    public Iterator getIterator() {
        return securityTokenList.iterator();
    }
  

    public void add(SecurityTokenSPI token) {
        securityTokenList.add(token);
    }

    public void remove(SecurityTokenSPI token) {
        securityTokenList.remove(token);
    }

}
