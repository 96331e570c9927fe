package com.ixretia.web.invocation.dom;

/**
 * A node with a (possibly prefixed) name: elements and attributes.
 */
public abstract class NamedNode extends Node {

  String prefix;

  String name;

  /**
   * The name as written in the document, e.g. "ns:a", or "a" without a prefix.
   */
  public String getFullName() {
    return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
  }

}
