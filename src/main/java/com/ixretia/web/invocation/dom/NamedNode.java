package com.ixretia.web.invocation.dom;

/**
 * Base class for the nodes that carry a name: elements and attributes.
 */
public abstract class NamedNode extends Node {

  String prefix;

  String name;

  public String getPrefix() {
    return prefix;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns prefix:name, or the name alone when there is no prefix.
   */
  public String getFullName() {
    return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
  }
}
