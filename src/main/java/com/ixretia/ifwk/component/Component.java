package com.ixretia.ifwk.component;

import com.ixretia.ifwk.ifaces.IComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The Component class describes components specified in xml file.
 */
public class Component implements IComponent {
  
  /**
   * Part and type select a slot as type + part * 3 in the six-slot arrays. CLIENT uses slots 0 to
   * 2 and SERVER uses slots 3 to 5.
   */
  public static int CLIENT = 0;
  public static int SERVER = 1;
  
  public static int CREATE = 0;
  public static int UPGRADE = 1;
  public static int MODIFY = 2;
  
  /**
   * Defaults to true, and only setClientExists changes it.
   */
  private boolean clientExists = true;
  
  private String componentName = null;
  private String groupName = null;
  private String groupDescription = null;
  private String title = null;
  private String description = null;
  private ArrayList[] actionList = new ArrayList[6];
  private ArrayList[] copyList = new ArrayList[6];
  private ArrayList[] deleteList = new ArrayList[6];
  private ArrayList dependencies = new ArrayList();

  /**
   * Constructor of Component class.
   * @param name - name of the component
   */
  protected Component (String name) {
    componentName = name;
    // All six slots of each array get an empty list, so the list getters never return null for a
    // valid part and type.
    for (int i = 0; i < 6; i ++) {
    	actionList[i] = new ArrayList();
      	copyList[i] = new ArrayList();
      	deleteList[i] = new ArrayList();
    }
  }

  /**
   * Returns name of this component.
   * @return component name
   */
  public String getComponentName() {
    return componentName;
  }
  
  /**
   * Returns group name for this component.
   * @return component group 
   */
  public String getComponentGroup() {
    return groupName;
  }
  
  /**
   * Returns description of the group for this component.
   * @return component group description
   */
  public String getComponentGroupDescription() {
    return groupDescription;
  }
  
  /**
   * Returns title of this component.
   * @return component title
   */
  public String getTitle() {
    return title;
  }
  
  /**
   * Returns description of this component.
   * @return component description
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * Returns client part of the component installed.
   *
   * @return true if client part exists
   */
  public boolean getClientExists() {
    return clientExists;
  }

  /**
   * Returns action list for the component
   *
   * @param part  - CLIENT or SERVER
   * @param type  - UPGRADE etc
   * @return list of actions
   */
  public List getActionList(int part, int type){
    // For example, SERVER and UPGRADE give 1 + 1 * 3 = 4, and CLIENT and MODIFY give 2 + 0 * 3 =
    // 2.
    return actionList[type + part * 3];
  }
  
  /**
   * Returns list of copy paths
   * 
   * @param part - CLIENT or SERVER
   * @param type - UPGRADE etc
   * @return list of copy paths
   */
  public List getCopyList(int part, int type) {
  	return copyList[type + part * 3];
  }
  
  /**
   * Returns list of delete paths
   * 
   * @param part - CLIENT or SERVER
   * @param type - UPGRADE etc
   * @return list of delete paths
   */
  public List getDeleteList(int part, int type) {
    return deleteList[type + part * 3];
  }
  
  /**
   * Returns list of dependencies of the component
   *
   * @return list of dependencies
   */
  public List getDependencyList(){
    // Returns the internal list itself, so anything added through it becomes a dependency of this
    // component.
    return dependencies;
  }
  
  /**
   * Sets group name of this component
   *
   * @param name group name
   */
  protected void setGroupName(String name) {
    this.groupName = name;
  }
  
  /**
   * Sets group description of this component
   *
   * @param desc group description
   */
  protected void setGroupDescription(String desc) {
    this.groupDescription = desc;
  }
  
  /**
   * Sets title of this component
   *
   * @param title this component title
   */
  protected void setTitle(String title) {
    this.title = title;
  }
  
  /**
   * Sets description of this component
   *
   * @param description      this component description
   */
  protected void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Sets clientExists of this component.
   *
   * @param exists true if has client part otherwise false
   */
  protected void setClientExists(boolean exists) {
    clientExists = exists;
  }
  
  /**
   * Adds new action to this component
   *
   * @param action - action to be added
   * @param part   - CLIENT or SERVER
   * @param type   - UPGRADE etc
   */
  protected void addAction(Action action, int part, int type){
    actionList[type + part * 3].add(action);
  }
  
  /**
   * Adds new copy path to this component
   *
   * @param path existing path
   * @param part CLIENT or SERVER
   * @param type UPGRADE etc
   */
  protected void addCopyPath(CopyPath path, int part, int type) {
  	copyList[type + part * 3].add(path);
  }
  
  /**
   * Adds new delete path to this component
   *
   * @param path existing path
   * @param part CLIENT or SERVER
   * @param type UPGRADE etc
   */
  protected void addDeletePath(CopyPath path, int part, int type) {
  	// Delete paths reuse CopyPath. Distribution builds them with the same value as source and
  	// destination.
  	deleteList[type + part * 3].add(path);
  }
  
  /**
   * Adds component name to this component dependencies.
   *
   * @param component - component name to be added
   */
  protected void addDependency (String component) {
    // Names are appended without a duplicate check.
    dependencies.add(component);
  }
}
