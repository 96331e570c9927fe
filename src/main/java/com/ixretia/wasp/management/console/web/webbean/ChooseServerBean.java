/*
 * Builds the header group showing the current server and domain, followed by login or logout,
 * refresh, server switching and help controls as the situation allows. The current server and
 * domain come from the DomainManager for this context. A request whose action is
 * ACTION_REFRESH_PAGE, which the Refresh control itself submits, first clears that server's cache.
 * Controls go into a single group in a fixed order, and the superclass initializes them at the
 * end.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.LogoutTask;
import com.ixretia.wasp.management.console.web.task.servers.ChooseServer;
import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

public class ChooseServerBean extends WebBeanImpl {

  public static final String ACTION_REFRESH_PAGE = "ACTION_REFRESH_PAGE";
  
  /**
   * Action name set on the login control; unlike ACTION_REFRESH_PAGE, it is neither public nor
   * final.
   */
  private static String LOGIN = "LOGIN";
    // logging
  protected static Category cat = Category.getCategory(ChooseServerBean.class.getName());
    
  public ChooseServerBean(Context context)
  {
    super(context);
  }

  protected void initializeBean(Context context, Object propertyObject)
    throws InitializationException
  {
      DomainManager dm = DomainManager.getInstance(context);
      Server cs = dm.getCurrentServer();
      
  	String action = context.getParams().getParameter("action");
        
        // The cache is cleared before any value below is read from the server.
        if(ACTION_REFRESH_PAGE.equals(action)){
          cs.clearCache(context);
      }
      
      childList.clear();
    
      Group chooseServerGroup = new Group(context);
      chooseServerGroup.setName("chooseServerGroup");
      addWebBean(chooseServerGroup);
      //Controls
      WebBeanValue serverName = new WebBeanValue(context);
      serverName.setValue(cs.getServerName());
      serverName.setName("serverName");
      serverName.setCaption("SAD_Server");
      chooseServerGroup.addWebBean(serverName);
      
      WebBeanValue domainName = new WebBeanValue(context);
      String domTxt= dm.getCurrentDomain().getName();
      // For a domain "D" logged in as user u, the text reads "D (logged as u)"; otherwise it is
      // just the domain name.
      if(dm.getCurrentDomain().isLogged()) domTxt+=" (logged as "+dm.getCurrentDomain().getUsername()+")";
      domainName.setValue(domTxt);
      domainName.setCaption("SAD_Domain");
      domainName.setName("domainName");
      chooseServerGroup.addWebBean(domainName);
      
      // Login or logout appears only for a secure server. Login is shown when the domain is not
      // logged in; it sends LOGIN to DomainLogin at depth 0. Otherwise logout targets LogoutTask
      // and has no action name.
      if(cs.isSecure()) {
          if(dm.getCurrentDomain().isLogged()==false) {
              Control login =  new Control(context);
              login.setName("login");
              login.setLabel("login_L");
              login.setHint("login_H");
              login.setActionName(LOGIN);
              login.setTargetTaskId(DomainLogin.ID);
              login.setTargetDepth(0);
              chooseServerGroup.addWebBean(login);
              
          } else {
              Control logout =  new Control(context);
              logout.setName("logout");
              logout.setLabel("logout_L");
              logout.setHint("logout_H");
              logout.setTargetTaskId(LogoutTask.ID);
              
              chooseServerGroup.addWebBean(logout);
          }
      }

      Control refresh = new Control(context);
      refresh.setLabel("Refresh Page");
      refresh.setName("refreshControl");
      refresh.setActionName(ACTION_REFRESH_PAGE);
      
      chooseServerGroup.addWebBean(refresh);
      
      // The change-server control appears only when the manager reports more than one server.
      if(dm.getServers().length>1) {
          Control control =  new Control(context);
          control.setName("changeServer");
          control.setLabel("Change Server");
          control.setTargetTaskId(ChooseServer.ID);
          chooseServerGroup.addWebBean(control);
      
      }
      // Each help bean is added only when its base location is neither "none", in any letter case,
      // nor empty.
      ContextHelpBean contexthelp=ContextHelpBean.getContextHelpBean(context);
      contexthelp.setName("contextHelpBean");
      contexthelp.setCaption("Context Help");
      if(!contexthelp.getHelpBaseLocation().equalsIgnoreCase("none") && !contexthelp.getHelpBaseLocation().equalsIgnoreCase("")) chooseServerGroup.addWebBean(contexthelp);

      HelpBean help=HelpBean.getHelpBean(context);
      help.setName("helpBean");
      help.setCaption("Help");
      if(!help.getHelpBaseLocation().equalsIgnoreCase("none") && !help.getHelpBaseLocation().equalsIgnoreCase("")) chooseServerGroup.addWebBean(help);
      
    super.initializeBean(context, propertyObject);
  
  }
}
