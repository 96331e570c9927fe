/*
 * Builds a tree of display beans from a deployment-descriptor Configuration that is set on the
 * bean before initialization. initializeBean nests a Configuration group holding a Config group
 * and a Parameters group. The Config group holds one Elements group and one override value for
 * each config that has elements, and the Parameters group holds one key/value pair per map entry.
 * Each DOM element is rendered to text through TypeElement. The parent initialization runs last,
 * whether or not a configuration was set.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.webbean.datatype.TypeElement;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ixretia.wasp.dd.Configuration;
import org.w3c.dom.Element;

public class ConfigurationBean extends WebBeanImpl {

  /**
   * Source of the displayed data; when null, initializeBean adds no children and only runs the
   * parent initialization.
   */
  private Configuration configuration;

  public ConfigurationBean(Context context) {
    super(context);
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }

  /* (non-Javadoc)
   * @see com.ixretia.web.webbean.WebBeanImpl#initializeBean(com.ixretia.web.Context, java.lang.Object)
   */
  protected void initializeBean(Context context, Object parentBean) throws InitializationException {
    if (configuration != null) {
      Group configurationGroup = new Group(context);
      configurationGroup.setName("configurationGroup");
      configurationGroup.setCaption("Configuration");
      addWebBean(configurationGroup);

      // configs
      List configs = configuration.getConfigs();
      if (configs != null && configs.size() > 0) {
        Group configsGroup = new Group(context);
        configsGroup.setName("configsGroup");
        configsGroup.setCaption("Config");
        configurationGroup.addWebBean(configsGroup);

        Iterator iterator = configs.iterator();
        while (iterator.hasNext()) {
          // Every config adds its own Elements group to the shared Config group. A config with no
          // elements adds nothing, not even its override value, yet the Config group stays once
          // configs is non-empty.
          Configuration.Config config = (Configuration.Config) iterator.next();
          List elements = config.getElements();
          if (elements != null && elements.size() > 0) {
            Group elementsGroup = new Group(context);
            elementsGroup.setName("elementsGroup");
            elementsGroup.setCaption("Elements");
            configsGroup.addWebBean(elementsGroup);

            Iterator iteratorEl = elements.iterator();
            while (iteratorEl.hasNext()) {
              Element element = (Element) iteratorEl.next();
              Group elementGroup = new Group(context);
              elementGroup.setName("elementGroup");
              elementGroup.setCaption("Element");
              elementsGroup.addWebBean(elementGroup);

              WebBeanValue elementBean = new WebBeanValue(context);
              elementBean.setName("element");
              elementBean.setValue(new TypeElement().objectToWeb(element));
              elementGroup.addWebBean(elementBean);
            }
            // The override value is a sibling of the Elements group inside the Config group, so a
            // config with two elements yields an Elements group with two Element groups, followed
            // by one override entry.
            WebBeanValue overrideBean = new WebBeanValue(context);
            overrideBean.setCaption("override");
            overrideBean.setName("override");
            overrideBean.setValue(String.valueOf(config.getOverride()));
            configsGroup.addWebBean(overrideBean);
          }
        }
      }

      // parameters
      Map parameters = configuration.getParameters();
      Set keys = parameters.keySet();
      if (keys.size() > 0) {
        Group parametersGroup = new Group(context);
        parametersGroup.setName("parametersGroup");
        parametersGroup.setCaption("Parameters");
        configurationGroup.addWebBean(parametersGroup);

        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
          // Each key gets a Parameter group holding a key entry and a value entry; values are cast
          // to String, so the map must hold String values.
          String key = (String) iterator.next();
          Group parameterGroup = new Group(context);
          parameterGroup.setName("parameterGroup");
          parameterGroup.setCaption("Parameter");
          parametersGroup.addWebBean(parameterGroup);

          WebBeanValue keyBean = new WebBeanValue(context);
          keyBean.setCaption("key");
          keyBean.setName("key");
          keyBean.setValue(key);
          parameterGroup.addWebBean(keyBean);

          WebBeanValue valueBean = new WebBeanValue(context);
          valueBean.setCaption("value");
          valueBean.setName("value");
          valueBean.setValue((String) parameters.get(key));
          parameterGroup.addWebBean(valueBean);
        }
      }

      // clear web bean structure if it's empty
      if (configurationGroup.getChildList().size() == 0) {
        // Reached only when configs is null or empty and the parameter map has no keys; clearing
        // drops the empty Configuration group added above, so the bean shows nothing rather than a
        // bare heading.
        childList.clear();
      }

    }
    // Runs after the child groups are added, and also when configuration is null.
    super.initializeBean(context, parentBean);
  }

}
