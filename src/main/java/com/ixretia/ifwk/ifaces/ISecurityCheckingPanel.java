package com.ixretia.ifwk.ifaces;

/**
 * This interface is used in during checking of the
 * security of the install package.
 */
public interface ISecurityCheckingPanel {

  /**
   * @param percentage of progress.
   */
  public void setProgress(int percentage);

  /**
   * @param result of the checking process.
   */
  public void setResult(boolean result);

}
