/*
 * Lists every deployment context from the shared package data under one contextTree group, each as
 * a Control that opens DeployPackageTask for that context.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.PackageInfoData;
import com.ixretia.wasp.management.console.web.task.applications.DeployPackageTask;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeContextName;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;

public class DeployContextTreeBean extends ContextTreeBean {

  public DeployContextTreeBean(Context context) {
    super(context);
  }

  protected void initializeBean(Context context, Object parentBean) throws InitializationException {
    // Clearing first keeps repeated initialization from stacking a second tree on the first.
    childList.clear();

    PackageInfoData packageInfoData = null;
    try {
      packageInfoData = getPackageInfoData();
    } catch (InitializationException e) {
      // On a lookup failure the parent initialization still runs, the exception is stored under
      // "EXCEPTION" in the context, and the bean ends with no tree.
      super.initializeBean(context, parentBean);
      context.putValue("EXCEPTION", e);
      return;
    }
    if (packageInfoData != null) {
      String[] contexts = packageInfoData.getContexts();

      Group contextTree = new Group(context);
      contextTree.setName("contextTree");
      addWebBean(contextTree);

      for (int i = 0; i < contexts.length; i++) {
        String cnt = contexts[i];

        Control deployContextControl = new Control(context);
        deployContextControl.setCaption("context");
        // The label is the TypeContextName rendering, while the contextName parameter keeps the
        // raw string.
        deployContextControl.setLabel(new TypeContextName().objectToWeb(cnt));
        deployContextControl.addParameter("contextName", cnt);
        deployContextControl.setTargetTaskId(DeployPackageTask.ID);
        deployContextControl.setTargetDepth(1);
        contextTree.addWebBean(deployContextControl);
      }
    }
    super.initializeBean(context, parentBean);
  }
}
