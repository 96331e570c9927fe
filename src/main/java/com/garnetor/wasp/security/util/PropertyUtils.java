/*
 * Copies name/value pairs from Property arrays into a map, with an option to expand a leading
 * ${key} placeholder in each value. The key is looked up as a Java system property. The key "."
 * stands for the file part of the server location from Configurator. When the lookup finds
 * nothing, the value is kept unchanged.
 */
package com.garnetor.wasp.security.util;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.Property;

import java.net.URL;
import java.util.Map;

import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;

public class PropertyUtils {

  private static Category debug = Category.getCategory(PropertyUtils.class.getName());


  /**
   * A null array adds nothing. Entries with a null name or value are skipped, and a later
   * duplicate name overwrites an earlier one in dest.
   */
  public static void loadProperties(Property[] src, Map dest) {

    if (src == null)
      return;
    for (int i = 0; i < src.length; i++) {
      String name = src[i].getName();
      String value = src[i].getValue();
      if (name != null && value != null)
        dest.put(name, value);
    }

  }

  public static void loadPropertiesWithExpand(Property[] src, Map dest) {

    if (src == null)
      return;
    for (int i = 0; i < src.length; i++) {
      String name = src[i].getName();
      String value = src[i].getValue();
      if (name != null && value != null)
        dest.put(name, expandValue(value));
    }

  }


  /**
   * Expands only a placeholder at the very start, up to the first '}', and the key must have at
   * least one character. Text after the brace is appended without expansion. For example, with
   * user.home set to /home/u, "${user.home}/lib" gives "/home/u/lib". An unset key, or input such
   * as "${}" of length 3, is returned as is.
   */
  private static final String expandValue(String value) {
    if (value == null || value.length() <= 3 || value.charAt(0) != '$' || value.charAt(1) != '{') {
      return value;
    }

    int index = value.indexOf('}');
    if (index > 2) {

      String javaPropKey = value.substring(2, index);
      String prop = null;
      if (javaPropKey.equals(".")){
        // ${.} stands for the Ixretia Server location
        Configurator instance = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        prop = Configurator.getWaspLocation();
        try {
          URL url = new URL(prop);
          // use only the file part of the location URL
          prop = url.getFile();
        } catch (Exception e) {
          debug.debug("Cannot contruct URL out of Ixretia Server location, using the value " +
                prop + " instead", e);
        }
      } else {
        prop = System.getProperty(javaPropKey);
      }

      // A lookup that gives null falls through to return the original value, placeholder included.
      if (prop != null) {
        if (index != value.length() - 1) {
          return prop + value.substring(index + 1);
        } else {
          return prop;
        }
      }
    }
    return value;
  }


}
