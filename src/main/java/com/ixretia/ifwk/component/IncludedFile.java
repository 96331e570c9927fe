package com.ixretia.ifwk.component;

/**
 * Describes file, which is used during product instalation.
 *
 */
public class IncludedFile {
  private String name = null;
  private String path = null;
  /**
   * Stays null until setDescription is called.
   */
  private String description = null;
  /**
   * Stays false unless the constructor receives exactly "true".
   */
  private boolean validate = false;
  
  /**
   * Constructor of IncludedFile class.
   * @param name - name of the file
   * @param path - path of the file
   * @param validate to validate this file
   */
  protected IncludedFile (String name, String path, String validate) {
    this.name = name;
    this.path = path;
    // validate must not be null. Only the exact lowercase "true" sets the flag, so "TRUE" or "yes"
    // leave it false.
    if (validate.equals("true")) this.validate = true;
  }
  
  /**
   * Returns if this file has to be validated.
   * @return true if this file has to be validated
   */
  public boolean validate() {
    return validate;
  }
  
  /**
   * Returns name of this file.
   * @return name
   */
  public String getName() {
    return name;
  }
  
  /**
   * Returns path of this file.
   * @return path
   */
  public String getPath() {
    return path;
  }
  
  /**
   * Sets description of this file.
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Returns description of this file.
   * @return description
   */
  public String getDescription() {
    return description;
  }
}
