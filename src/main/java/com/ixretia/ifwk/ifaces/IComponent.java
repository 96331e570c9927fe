package com.ixretia.ifwk.ifaces;

import java.util.List;

/**
 * IComponent interface is used to provide information
 * about components to the user.
 */
public interface IComponent
{
  /**
   * @return String with a name of the component.
   */
  public String getComponentName();

  /**
   * @return String with a name of group ID where this
   * component is included, for example Java Class Libraries
   */
  public String getComponentGroup();

  /**
   * @return String with a description of group ID where this
   * component is included
   */
  public String getComponentGroupDescription();

  /**
   * @return String with a title of component.
   */
  public String getTitle();

  /**
   * @return String with a description of the component
   */
  public String getDescription();

  /**
   * @return false if the component is already installed
   */
  public boolean getClientExists();

  /**
   * @return List of String objects with names
   * of components which depends on this component.
   */
  public List getDependencyList();
}
