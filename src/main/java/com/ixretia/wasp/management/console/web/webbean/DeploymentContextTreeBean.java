/*
 * Builds the deployment navigation tree from the shared package data. It starts with an
 * all-packages control, then adds one contextTree group per deployment context, each holding a
 * context control and a packagesGroup of package controls. Context controls open DeploymentTask
 * with the context name, and package controls open PackageDetailTask with the package object.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.PackageInfoData;
import com.ixretia.wasp.management.console.web.task.applications.DeploymentTask;
import com.ixretia.wasp.management.console.web.task.applications.PackageDetailTask;
import com.ixretia.web.Context;
import com.ixretia.web.util.PropertyComparator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;

import java.util.Arrays;

import org.ixretia.wasp.admin.PackageInfo;

public class DeploymentContextTreeBean extends ContextTreeBean {

  public DeploymentContextTreeBean(Context context) {
    super(context);
  }

  protected void initializeBean(Context context, Object parentBean) throws InitializationException {
    // Clearing first keeps repeated initialization from stacking a second tree on the first.
    childList.clear();

    PackageInfoData packageInfoData = null;
    try {
      packageInfoData = getPackageInfoData();
    } catch (InitializationException e) {
      super.initializeBean(context, parentBean);
      context.putValue("EXCEPTION", e);
      return;
    }
    if (packageInfoData != null) {
      // This is the array held in the shared data, so the sorts below reorder it in place for
      // later readers too.
      PackageInfo packageInfos[] = packageInfoData.packageInfos;

      // prepare tree structure from package info array
      Arrays.sort(packageInfos, new PropertyComparator("pckg.name", PropertyComparator.SORT_ORDER_ASCENDING));
      // Arrays.sort on objects is stable, so sorting by name and then by context gives context
      // order with names ascending inside each context. For example, (b,x),(a,z),(a,y) becomes
      // (a,y),(a,z),(b,x).
      Arrays.sort(packageInfos, new PropertyComparator("pckg.context", PropertyComparator.SORT_ORDER_ASCENDING));

      Group contextsTree = new Group(context);
      contextsTree.setName("contextsTree");
      addWebBean(contextsTree);
      // add context for all packages
      Control allPackagesControl = new Control(context);
      allPackagesControl.setCaption("context");
      allPackagesControl.setLabel("AT_All_packages");
      allPackagesControl.setTargetTaskId(DeploymentTask.ID);
      allPackagesControl.setTargetDepth(0);
      contextsTree.addWebBean(allPackagesControl);
      
      // add packages for all contexts
      Group packagesGroup = null;
      // Starts as null so the first package always opens a context group, which makes sure
      // packagesGroup is set before the first package control is added.
      String previousContextName = null;
      for (int i = 0; i < packageInfos.length; i++) {
        PackageInfo packageInfo = packageInfos[i];
        String contextName = packageInfo.pckg.context;
        // Equal contexts are adjacent after sorting, so each context gets exactly one group.
        if (!contextName.equals(previousContextName)) {
          // start new context
          previousContextName = contextName;
          Group contextTree = new Group(context);
          contextTree.setName("contextTree");
          contextsTree.addWebBean(contextTree);

          Control contextControl = new Control(context);
          contextControl.setCaption("context");
          // The empty context name is shown as (default) but is still passed as the empty string.
          contextControl.setLabel(contextName.length() == 0 ? "(default)" : contextName);
          contextControl.addParameter("contextName", contextName);
          contextControl.setTargetTaskId(DeploymentTask.ID);
          contextControl.setTargetDepth(1);
          contextTree.addWebBean(contextControl);

          packagesGroup = new Group(context);
          packagesGroup.setName("packagesGroup");
          contextTree.addWebBean(packagesGroup);

        }
        // add new package into actual context
        Control packageControl = new Control(context);
        packageControl.setCaption("context");
        packageControl.setLabel(packageInfo.pckg.name);
        packageControl.addParameter("packageObject", packageInfo.pckg);
        packageControl.setTargetTaskId(PackageDetailTask.ID);
        packageControl.setTargetDepth(1);
        packagesGroup.addWebBean(packageControl);
      }
    }
    super.initializeBean(context, parentBean);
  }

}
