/*
 * Lets a config 'main' node create, read and replace the PStoreConfig node.
 */
package com.garnetor.wasp.security.pstore;

import com.garnetor.wasp.config.PStoreConfig;

public abstract interface PStoreConfigMain
{
  public abstract PStoreConfig newPStore();

  public abstract PStoreConfig getPStore();

  public abstract void setPStore(PStoreConfig pStore);
}
