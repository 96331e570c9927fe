package com.ixretia.ifwk.ifaces;

/**
 * This interface is used during copying of
 * the documentation.
 */
public interface IDocCopyProgressDialog {

  /**
   * Set percentage of copied documentation.
   *
   * @param perc percentage of the copied documentation.
   */
  public void setProgress(int perc);

}
