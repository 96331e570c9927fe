/*
 * Renders a collection of Dependency descriptors as display beans, with one Dependency group per
 * entry inside a single Dependencies group. Each group always shows the required version, and
 * shows the referred name and location when they are present. When a referred name exists, the
 * group also gets a Detail control that opens the package detail task. That control carries the
 * descriptor's local name, its namespace and the bean's context name, all of which are set before
 * initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.task.applications.PackageDetailTask;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Dependency;

public class DependenciesBean extends WebBeanImpl {

  /**
   * Action name put on each Detail control; the other three constants are the parameter names it
   * carries.
   */
  public static final String FIND_DEPLOYMENT_DESCRIPTOR = "FIND_DEPLOYMENT_DESCRIPTOR";
  public static final String DEPLOYMENT_DESCRIPTOR_NAME = "DEPLOYMENT_DESCRIPTOR_NAME";
  public static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "DEPLOYMENT_DESCRIPTOR_NAMESPACE";
  public static final String CONTEXT_NAME = "CONTEXT_NAME";

  /**
   * Dependency objects to list; null or empty means no groups are added.
   */
  private Collection dependencies;

  /**
   * Passed unchanged as the CONTEXT_NAME parameter of every Detail control; if never set, that
   * parameter value is null.
   */
  private String contextName;

  public DependenciesBean(Context context) {
    super(context);
  }

  public Collection getDependencies() {
    return dependencies;
  }

  public void setDependencies(Collection dependencies) {
    this.dependencies = dependencies;
  }

  public String getContextName() {
    return contextName;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  /* (non-Javadoc)
   * @see com.ixretia.web.webbean.WebBeanImpl#initializeBean(com.ixretia.web.Context, java.lang.Object)
   */
  protected void initializeBean(Context context, Object parentBean) throws InitializationException {

    if (dependencies != null && dependencies.size() > 0) {

      Group dependenciesGroup = new Group(context);
      dependenciesGroup.setName("dependenciesGroup");
      dependenciesGroup.setCaption("Dependencies");
      addWebBean(dependenciesGroup);

      Iterator iterator = dependencies.iterator();
      while (iterator.hasNext()) {
        // The group is added before the dependency is read, so every entry gets a group even if
        // all optional values are absent. Its children appear in this order: referred name,
        // required version, Detail control, location.
        Group dependencyGroup = new Group(context);
        dependencyGroup.setName("dependencyGroup");
        dependencyGroup.setCaption("Dependency");
        dependenciesGroup.addWebBean(dependencyGroup);

        Dependency dependency = (Dependency) iterator.next();

        if (dependency.getReferredName() != null) {
          WebBeanValue referredNameBean = new WebBeanValue(context);
          referredNameBean.setCaption("referredName");
          referredNameBean.setName("referredName");
          referredNameBean.setValue(dependency.getReferredName().toString());
          dependencyGroup.addWebBean(referredNameBean);
        }

        WebBeanValue requiredVersionBean = new WebBeanValue(context);
        requiredVersionBean.setCaption("requiredVersion");
        requiredVersionBean.setName("requiredVersion");
        // Unlike the other values this entry has no null check, so every dependency must carry a
        // required version.
        requiredVersionBean.setValue(dependency.getRequiredVersion().getVersionString());
        dependencyGroup.addWebBean(requiredVersionBean);

        // the detail link needs the referred name to look up the descriptor
        if (dependency.getReferredName() != null) {
          Control detailControl = new Control(context);
          detailControl.setLabel("Detail");
          detailControl.setActionName(FIND_DEPLOYMENT_DESCRIPTOR);
          detailControl.setTargetTaskId(PackageDetailTask.ID);
          detailControl.addParameter(DEPLOYMENT_DESCRIPTOR_NAME, dependency.getReferredName().getLocalPart());
          // The referred name is split into its local part and namespace URI and sent as two
          // separate parameters.
          detailControl.addParameter(DEPLOYMENT_DESCRIPTOR_NAMESPACE, dependency.getReferredName().getNamespaceURI());
          detailControl.addParameter(CONTEXT_NAME, contextName);
          dependencyGroup.addWebBean(detailControl);
        }

        if (dependency.getLocation() != null) {
          WebBeanValue locationBean = new WebBeanValue(context);
          locationBean.setCaption("location");
          locationBean.setName("location");
          locationBean.setValue(dependency.getLocation().toExternalForm());
          dependencyGroup.addWebBean(locationBean);
        }

      }

    }

    // Runs after the groups are built, and also when there are no dependencies.
    super.initializeBean(context, parentBean);
  }

}
