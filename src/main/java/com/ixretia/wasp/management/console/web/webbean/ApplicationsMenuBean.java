/*
 * Builds the Applications menu as a tabbed box with New, Deployment and Runtime tabs. When the
 * Applications task itself is current, it forwards to the task that matches the active tab. The
 * active tab comes from a request parameter named after the box, otherwise from saved state,
 * otherwise it defaults to the runtime tab. Each change is saved so that later requests see it.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.task.applications.ApplicationsTask;
import com.ixretia.wasp.management.console.web.task.applications.DeployPackageTask;
import com.ixretia.wasp.management.console.web.task.applications.DeploymentTask;
import com.ixretia.wasp.management.console.web.task.applications.RuntimeTask;
import com.ixretia.web.Context;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.TabbedBox;
import com.ixretia.web.webbean.WebBeanImpl;

public class ApplicationsMenuBean extends WebBeanImpl
{
  public ApplicationsMenuBean(Context context)
  {
    super(context);
  }
  
  protected void initializeBean(Context context, Object propertyObject)
    throws InitializationException
  {
    childList.clear();
    
    TabbedBox tab = new GlobalTabbedBox(context);
    tab.setName("applicationsMenu");
    // The key is "applicationsMenu.activeTab", so the name must be set before this lookup.
    String newActiveTab = context.getParams().getParameter(tab.getName()+ ".activeTab");
    if (newActiveTab != null){
    	tab.setActiveTab(newActiveTab);
    	tab.saveState();
    }
    // Without a request parameter, this restores whatever tab an earlier request saved.
    tab.loadState();
    if(tab.getActiveTab() == null){
    	tab.setActiveTab("runtimeGroup") ;
    	tab.saveState();
    }
    Group newApp = new Group(context);
    newApp.setName("newApplicationGroup");
    newApp.setCaption("New");
    // The Group names are the strings compared against the active tab further down, so renaming a
    // group means changing those comparisons too.
    tab.addTab(newApp, DeployPackageTask.ID, 1);
    
    DeployContextTreeBean contextTree = new DeployContextTreeBean(context);
    contextTree.setName("contextTree");
    newApp.addWebBean(contextTree);
    
    Group deployment = new Group(context);
    deployment.setName("deploymentGroup");
    deployment.setCaption("Deployment");
    tab.addTab(deployment, DeploymentTask.ID, 1);


    Group runtime = new Group(context);
    runtime.setName("runtimeGroup");
    runtime.setCaption("Runtime");
    tab.addTab(runtime, RuntimeTask.ID, 1);
    
    addWebBean(tab);
    
    super.initializeBean(context, propertyObject);
    
    // State is reloaded after the children initialize, and the dispatch below uses this reloaded
    // value.
    tab.loadState();
    newActiveTab = tab.getActiveTab();
    
        
    try
    {
      if(newActiveTab != null)
      {  
        // Dispatch happens only while ApplicationsTask is current. An unknown tab name triggers no
        // call, and no active tab leads to the deploy-package task. A WebException is rewrapped as
        // InitializationException.
        if(ApplicationsTask.ID.equals(TaskDispatcher.getCurrentTask(context)))
        {
          if("newApplicationGroup".equals(newActiveTab))
            context.getTaskDispatcher().callNewTask(DeployPackageTask.ID, context,context.getPage(),null);
          else if("runtimeGroup".equals(newActiveTab))
            context.getTaskDispatcher().callNewTask(RuntimeTask.ID, context,context.getPage(),null);
          else if("deploymentGroup".equals(newActiveTab))
            context.getTaskDispatcher().callNewTask(DeploymentTask.ID, context,context.getPage(),null);
        }
      }
      else
        if(ApplicationsTask.ID.equals(TaskDispatcher.getCurrentTask(context)))
          context.getTaskDispatcher().callNewTask(DeployPackageTask.ID, context,context.getPage(),null);
    }
    catch(WebException exc){
    	throw new InitializationException(exc);
    }
  }
}
