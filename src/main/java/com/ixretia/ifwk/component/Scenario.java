package com.ixretia.ifwk.component;

import java.util.HashMap;
import java.util.Map;

/**
 * The Scenario class holds scenarios of components action.
 *
 */
public class Scenario {
  /**
   * Maps scenario name to a map from component name to mode string.
   */
  private HashMap listOfScenarios = new HashMap();
  
  /**
   * Return Map of components for selected scenario.
   * @return components map
   */
  public Map getScenario(String scenario) {
    // Returns null for a scenario that was never added.
    return (Map)listOfScenarios.get(scenario);
  }
  
  /**
   * Adds scenario to list of scenarios
   * @param scenario name of the scenario
   */
  protected void addScenario (String scenario) {
    listOfScenarios.put(scenario, new HashMap());
  }

  protected void addComponent (String scenario, String component, String part) {
    // The scenario must be added first. Adding it again replaces its map with an empty one.
    HashMap s = (HashMap) listOfScenarios.get(scenario);
    s.put(component, part);
  }
}
