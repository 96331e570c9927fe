/*
 * Copies a package from the current server to a chosen domain server under a chosen context name.
 * The page shows the source package details, a domain and server selector, a context-name input,
 * and Cancel and Clone controls. On CLONE, the target can be the current server, a server that is
 * not secure, or one reached while a SecurityDomain is already in the HTTP session. In those cases
 * the package is read from the source DeployService into a MessageAttachment, deployed on the
 * target, and control returns one level up. Otherwise the target's SecurityDomain is put in the
 * HTTP session, the current task id is kept as backTaskId, and control goes to DomainLogin. A
 * later CLONE then finds that entry and takes the deploy branch.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.DomainServerSelectBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.PackageInfoBean;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.IOException;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageInfo;

public class ClonePackageTask extends ApplicationsTask {

    public static String ID = "applications.ClonePackageTask";

    /**
     * value of action key used for clone action.
     */
    public static final String CLONE = "CLONE";
    /**
     * key for stored package info object in local session
     */
    public static final String PACKAGE_INFO_OBJECT = "PACKAGE_INFO_OBJECT";

    /**
     * This method processes the page template
     *
     * @exception com.ixretia.web.WebException a WebException
     */
    public void processPage() throws WebException {
	try {
		
	    super.processPage();
	} catch (WebException e) {
	    ErrorBean errorBean = new ErrorBean(context);
	    errorBean.setException(e);
	    context.resetIdGenerator();
	    container.getMainGroup().addWebBean(errorBean);
	    form.initialize(context, null);
	    return;
	}

	PackageInfo packageInfo = (PackageInfo) request.getParameterAsObject(PACKAGE_INFO_OBJECT);
	// Falls back to the package saved by an earlier request, and saves it again so the package
	// survives the login round trip.
	if (packageInfo == null) {
	    packageInfo = (PackageInfo) localSession.getValue(PACKAGE_INFO_OBJECT);
	}
	localSession.putValue(PACKAGE_INFO_OBJECT, packageInfo);

	Group main = container.getMainGroup();

	Group sourcePackageInfoGroup = new Group(context);
	sourcePackageInfoGroup.setName("sourcePackageInfoGroup");
	sourcePackageInfoGroup.setCaption("Source PackageInfo");
	main.addWebBean(sourcePackageInfoGroup);
	PackageInfoBean packageInfoBean = new PackageInfoBean(context);
	packageInfoBean.setName("packageInfo");
	packageInfoBean.setPackageInfo(packageInfo);
	sourcePackageInfoGroup.addWebBean(packageInfoBean);
	
	Group targetPackageInfoGroup = new Group(context);
	targetPackageInfoGroup.setName("targetPackageInfoGroup");
	targetPackageInfoGroup.setCaption("Target PackageInfo");
	main.addWebBean(targetPackageInfoGroup);
	DomainServerSelectBean domainServerSelectBean = new DomainServerSelectBean(context);
	domainServerSelectBean.setName("domainServerSelect");
	targetPackageInfoGroup.addWebBean(domainServerSelectBean);
	
    Input contextInput = new Input(context);
    contextInput.setCaption("Context name");
    contextInput.setName("contextInput");
    contextInput.setDataType(new TypeString());
    targetPackageInfoGroup.addWebBean(contextInput);
	
	Control cancel = new Control(context);
	// Cancel targets one level below the current stack depth, returning to the calling task.
	cancel.setTargetDepth(context.getSessionStack().getCurrentDepth()-1);
	cancel.setLabel("GL_Cancel");
	main.addWebBean(cancel);
	
	Control clone = new Control(context);
	clone.setActionName(CLONE);
	clone.setLabel("AT_Clone");
	main.addWebBean(clone);

	String action = request.getParameter("action");

	// The form is initialized before the selector is read, so its domain and server values come
	// from this request.
	form.initialize(context, null);

	if (CLONE.equals(action)) {
		try {
			String domainName = domainServerSelectBean.getDomainName();
			String serverName = domainServerSelectBean.getServerName();
			// Without both a domain and a server selected, nothing is cloned and the page is
			// simply shown again.
			if (domainName == null || serverName == null) {
				return;
			}
			String contextName = request.getParameter(contextInput.getId());
			Server server = dm.getDomain(domainName).getServer(serverName);
			// Target server and context name are kept in the local session; the generic error path
			// below clears SecurityServer again.
			localSession.putValue("SecurityServer", server);
			localSession.putValue("ContextName", contextName);
			if(dm.getCurrentServer() == server || !server.isSecure() || (httpSession.getValue("SecurityDomain") != null)) {
				/** 
				 * Destination server is not secure, or i'm already loged in the destionation server, 
				 * or i'm not required to be loged in, so the context is already set correctly.
				 */
				if(httpSession.getValue("SecurityDomain") != null) {
					/**
					 * I've logged in to secure destionation server, now I can forget about it
					 */
					httpSession.removeValue("SecurityDomain");
				}
				
				// Each side's API is obtained with that server's own secure flag.
				DeployService targetDeployService = (DeployService) server.getApi(
						DeployService.class, server.isSecure());
				DeployService sourceDeployService = (DeployService) dm.getCurrentServer().getApi(
						DeployService.class, dm.getCurrentServer().isSecure());
				
				MessageAttachment messageAttachment = new MessageAttachment();
		    	
				try {
					// On ContextExpiredException both the read and the deploy run once more; a
					// second failure propagates to the outer catch and is shown as a clone
					// failure.
					try {
						sourceDeployService.getPackage(packageInfo.pckg, messageAttachment);
						targetDeployService.deployPackage(contextName, false, messageAttachment);
					} catch (ContextExpiredException cee) {
						/**
						 * Try again
						 */
						sourceDeployService.getPackage(packageInfo.pckg, messageAttachment);
						targetDeployService.deployPackage(contextName, false, messageAttachment);
					}
				} finally {
					// The attachment's data stream is closed whether or not the deploy succeeded;
					// an IOException on close is ignored.
					try {
						if (messageAttachment.getData() != null) {
							messageAttachment.getData().close();
						}
					} catch (IOException e) {
					}
				}

				// After a successful deploy, control returns one stack level up, to the task that
				// opened this page.
				context.getTaskDispatcher().returnFromTask(context.getSessionStack().getCurrentDepth()-1,
                       context, context.getPage(), null);				
			} else {
				/**
				 * Destination server is secure and we are not logged in 
				 */
				try {
					/**
					 * Logs into secure domain storing user information to the session
					 * Remove it later, after successfull redeploy in this task
					 */
					SecurityDomain sd = server.getDomain();
					// log secure user into this session
					sd.setCurrentServer(server.getServerName());
					httpSession.putValue("SecurityDomain", sd);
               		String backTaskId = (String) localSession.getValue("backTaskId");
               		/*
               		 * We need to keep the original backTaskId and replace it by the
               		 * current taskId to return from DomainLogin to current task.
               		 */
               		if(backTaskId == null) {
               			/*
               			 * First time of processTask call we don't have backTaskId yet 
               			 */
               			String taskId = TaskDispatcher.getCurrentTask(context);
               			localSession.putValue("backTaskId", taskId);
               		}
               		// Leaves processing here; the deploy waits for a later CLONE request.
               		context.getTaskDispatcher().redirectToTask(DomainLogin.ID, context, context.getPage());
               		return;
				} catch(ConfigurationException ce) {
					/*
					 * Remote connection to secure domain failed
					 */
					ErrorBean errorBean = new ErrorBean(context);
					errorBean.setErrorMessage("Login to secure target server failed: " + ce.getLocalizedMessage());
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);
                    return;
				} catch(WebException we) {
					/*
					 * Remote connection to secure domain failed
					 */
					ErrorBean errorBean = new ErrorBean(context);
					errorBean.setErrorMessage("Login to secure target server failed: " + we.getLocalizedMessage());
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);
                    return;
				}
			}
		} catch (Exception e) {
		    ErrorBean errorBean = new ErrorBean(context);
		    errorBean.setErrorMessage("Clone Package failed: " + e.getLocalizedMessage());
		    context.resetIdGenerator();
		    // The main group is emptied first, so only the error message is shown instead of the
		    // clone form.
		    container.getMainGroup().getChildList().clear();
		    container.getMainGroup().addWebBean(errorBean);
			if(localSession.getValue("SecurityServer") != null) {
				localSession.removeValue("SecurityServer");
			}
		    form.initialize(context, null);
		    return;
		}
	}
  
    }
}
