package com.ixretia.web.invocation.dom;

/**
 * Base class for all kinds of nodes in an xml document.
 */
public abstract class Node {

  private boolean valid = false;

  public boolean isValid() {
    return valid;
  }

  /**
   * Returns this so the node can be passed straight to Element.add.
   */
  public Node setValid( boolean valid ) {
    this.valid = valid;
    return this;
  }

  abstract StringBuffer serialize( Format format );

}
