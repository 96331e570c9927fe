package com.ixretia.ifwk.component;

/**
 * The Action class describes ant actions specified in xml file.
 */
public class Action {

 /**
  * Tags which constructor built the action. Both constructors set it, so type is never left at 0.
  */
 private static final int ANT = 1;
 private static final int CLASS = 2; 
  
 private int type = 0;
 private String className = null; 
 private String buildFile = null;
 private String buildTarget = null;
 private String condition = null;
 private String notice = null;   
 
 
 /**
  * Constructor of Action class.
  * @param String build file - ant script
  * @param String buildTarget     - target from ant script which is called
  * @param String condition   - condition for calling ant script
  * @param String notice      - notice shown to user
  */
  protected Action (String buildFile, String buildTarget, String condition, String notice) {
    // An ant action leaves className null.
    type = Action.ANT; 
    this.buildFile = buildFile;
    this.buildTarget = buildTarget;
    this.condition = condition;
    this.notice = notice;
  }
  
  /**
   * Constructor of Action class.   
   * @param String className - name of Java class 
   * @param String condition - condition for calling Java class
   * @param String notice    - notice shown to user 
   */
  protected Action (String className, String condition, String notice) { 	
    // A class action leaves buildFile and buildTarget null, and isAntAction returns false for it.
    type = Action.CLASS; 
    this.className = className;
    this.condition = condition;
    this.notice = notice;
  }

  /**
   * Returns if this action is ant.
   *
   * @return true if action is ant
   */
  public boolean isAntAction(){
    // Only actions built by the four-argument constructor count as ant actions.
    if (type == Action.ANT) return true;
    return false;
  }
  
  /**
   * Returns buildFile of this action.
   * @return build file name
   */
  public String getBuildFileName() {
    return buildFile;
  }
  
  /**
   * Returns buildTarget of this action.
   * @return build target name
   */
  public String getBuildTarget() {
    return buildTarget;
  }
  
  /**
   * Returns className of this action.
   * @return java class name
   */
  public String getClassName() {
    return className;
  }
  
  /**
   * Returns condition of this action.
   * @return condition
   */
  public String getCondition() {
    return condition;
  }
  
  /**
   * Returns notice of this action.
   * @return notice
   */
  public String getNotice() {
    return notice;
  }
}
