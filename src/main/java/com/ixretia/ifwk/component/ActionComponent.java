package com.ixretia.ifwk.component;

import java.util.ArrayList;
import java.util.List;

/**
 * The ActionComponent class describes components grouping ant actions
 * specified in xml files.
 */
public class ActionComponent {

  public static int PRE_UPGRADE = 1;
  public static int POST_UPGRADE = 2;
  public static int POST_MODIFY = 3;

  private int componentType = 0;
  private ArrayList[] actionList = new ArrayList[8];
  
  /**
   * Constructor of ActionComponent class.
   * @param type - type of ActionComponent
   */
  protected ActionComponent (int type) { 	
  	componentType = type;
    // Every slot starts with an empty list, so getActionList never returns null for an index in
    // range.
    for (int i = 0; i < 8; i ++) actionList[i] = new ArrayList();
  }  
  
  /**
   * Returns component type
   *
   * @return component type
   */
  public int getComponentType(){
    return componentType;
  }
  
  /**
   * Returns action list for the component
   *
   * @param part  - CLIENT or SERVER
   * @param type  - UPGRADE etc
   * @return list of actions
   */
  public List getActionList(int part, int type){
    // The slot is part * 4 + type - 1 in the eight-slot array. For example, part 1 and type 3 give
    // slot 6.
    return actionList[part * 4 + type - 1];
  }
  
  /**
   * Adds new action to this component
   *
   * @param action - action to be added
   * @param part   - CLIENT or SERVER
   * @param type   - UPGRADE etc
   */
  protected void addAction(Action action, int part, int type){
    actionList[part * 4 + type - 1].add(action);
  }
  
}
