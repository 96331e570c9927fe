/*
 * Lets callers reject an operation when a user's usage exceeds its quota.
 */
package com.ixretia.wasp.management.services.filesystem;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public interface QuotaChecker {
  public void checkQuota(String user) throws FileSystemException;
}
