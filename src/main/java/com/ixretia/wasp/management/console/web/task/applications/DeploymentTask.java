/*
 * Shows the deployment console: a paged, sortable list of deployed packages with per-row controls
 * for details, undeploy, clone, migrate and downloading the descriptor or the package archive. The
 * list can be restricted to one context; the chosen context name is kept in the local session
 * across requests and dropped again by the Back action. Packages come from the DeployService and
 * pass through HideServiceFilter before display. A download action replaces the page with a
 * Download bean fed from the attachment the service fills; any other request gets a Deploy button
 * leading to DeployPackageTask. A failure at any stage shows an error bean.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.data.ApplicationsTaskData;
import com.ixretia.wasp.management.console.web.util.HideServiceFilter;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeContextName;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeFixedString;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Task providing deployment service console. Current web bean model:
 * <br>
 * SortedGroupList packages <br>
 * Control undeploy <br>
 * Control clonePackage <br>
 * Control migratePackage <br>
 * Control downloadPackageXML <br>
 * Control downloadPackageJar <br>
 * Control deployButton <br>
 */
public class DeploymentTask extends ApplicationsTask {

    /**
     * Task identifier other tasks can use to target this console.
     */
    public static String ID = "applications.DeploymentTask";

    /**
     * Action name given to each row's undeploy control, which targets UndeployPackageTask.
     */
    public static final String UNDEPLOY_TASK = "UNDEPLOY_TASK";
    /**
     * Action names of the two download controls; a request carrying either one takes the download
     * branch below.
     */
    public static final String DOWNLOAD_PACKAGE_XML = "DOWNLOAD_PACKAGE_XML";
    public static final String DOWNLOAD_PACKAGE_JAR = "DOWNLOAD_PACKAGE_JAR";
    
    /**
     * Action of the Back control, shown only while a context filter is active; it clears that
     * filter.
     */
    private String ACTION_BACK = "ACTION_BACK";

    public void processPage() throws WebException {
        // Unlike DeployPackageTask, the cache is cleared before the superclass processing, so it
        // happens even when that processing fails.
        dm.getCurrentServer().clearCache(context);
        try {
            super.processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            // we have to reset ID generator in this point
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }        

        String action = request.getParameter("action");

        Group main = container.getMainGroup();

        // A contextName request parameter wins over the session value, and whichever is found is
        // stored back, e.g. after a request with "apps" a later request without the parameter
        // still lists only "apps".
        String contextName = request.getParameter("contextName");
        if (contextName == null) {
            contextName = (String) localSession.getValue("contextName");
        }
        if (contextName != null) {
            localSession.putValue("contextName", contextName);
        }

        // Back clears both the local variable and the session entry, so this request and later
        // ones list packages of all contexts.
        if (ACTION_BACK.equals(action) && contextName != null) {
            contextName = null;
            localSession.removeValue("contextName");
        }

        DeployService deployService = null;
        try {
            Server server = dm.getCurrentServer();
            // The API is requested with the server's secure flag; failing to obtain it ends the
            // request with an error page.
            deployService = (DeployService) server.getApi(DeployService.class,
                    dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            // we have to reset ID generator in this point
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        List packagesTmp = new ArrayList();
        PackageInfo[] packages;
        try {
            // Without a context, all packages are read; with a context, the service's list for
            // that context is used. Either way the packages pass through HideServiceFilter.
            if (contextName == null) {
                packages = deployService.getAllPackages();
            } else {
                packages = deployService.getPackages(contextName);
            }
            for (int i = 0; i < packages.length; i++) {
                PackageInfo aPackage = packages[i];
                if (HideServiceFilter.getInstance(context).showPackage(
                        aPackage, context)) {
                    packagesTmp.add(aPackage);
                }
            }
            // If the filter hides every package, the list receives an empty array rather than
            // null.
            packages = (PackageInfo[]) packagesTmp.toArray(new PackageInfo[0]);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            // we have to reset ID generator in this point
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        
        // The list binds to this object through its property name "packageInfos".
        ApplicationsTaskData data = new ApplicationsTaskData();
        data.packageInfos = packages;
        
        // While filtering, the context name is shown above the list.
        if (contextName != null) {
            WebBeanValue contextBean = new WebBeanValue(context);
            contextBean.setCaption("contextName");
            contextBean.setValue(contextName);
            main.addWebBean(contextBean);
        }

        SortedGroupList packageList = new SortedGroupList(context);
        packageList.setName("packages");
        // Shows 20 rows per page across several pages, sorted by default on each row's package
        // context.
        packageList.setPageSize(20);
        packageList.setMultipage(true);
        packageList.setPropertyName("packageInfos");
        packageList.setDefaultSortingField("pckg.context");

        // Pattern beans are repeated for each row and their property paths are resolved against
        // that row's PackageInfo. This control passes the row's context as the contextName
        // parameter, which is read at the start of processPage to filter the list.
        Control contextControl = new Control(context);
        contextControl.setCaption("Context");
        contextControl.setPropertyLabel("pckg.context");
        contextControl.setPropertyLabelDataType(new TypeContextName());
        contextControl.addPropertyParameter("contextName", "pckg.context");
        packageList.addPaternWebBean(contextControl);

        Control packageControl = new Control(context);
        packageControl.setCaption("Package");
        packageControl.setPropertyLabel("pckg.name");
        // Opens PackageDetailTask with the row's pckg object passed as packageObject.
        packageControl.addPropertyParameter("packageObject", "pckg");
        packageControl.setTargetTaskId(PackageDetailTask.ID);
        packageList.addPaternWebBean(packageControl);

        WebBeanValue packageName = new WebBeanValue(context);
        packageName.setCaption("Package Name");
        packageName.setPropertyName("displayName");
        packageName.setName("packageName");
        packageList.addPaternWebBean(packageName);

        WebBeanValue packageDescriptin = new WebBeanValue(context);
        packageDescriptin.setCaption("Description");
        packageDescriptin.setPropertyName("description");
        packageDescriptin.setName("description");
        packageList.addPaternWebBean(packageDescriptin);

        WebBeanValue packageVersion = new WebBeanValue(context);
        packageVersion.setCaption("Version");
        packageVersion.setPropertyName("version");
        packageVersion.setName("version");
        packageList.addPaternWebBean(packageVersion);

        StaticLink packageDoc = new StaticLink(context);
        packageDoc.setPropertyName("docURL");
        packageDoc.setName("documentation");
        packageDoc.setPropertyLabel("docURL");
        // Each row's documentation link takes its target from docURL, while its label is always
        // the localised AT_Documentation text.
        packageDoc.setPropertyLabelDataType(new TypeFixedString(
                context.getResourceBundle().getString("AT_Documentation")));
        packageList.addPaternWebBean(packageDoc);

        Control undeploy = new Control(context);
        undeploy.setName("undeploy");
        undeploy.setActionName(UNDEPLOY_TASK);
        undeploy.setLabel("AT_Undeploy");
        // The property path "." passes the whole row PackageInfo as PACKAGE_INFO_OBJECT.
        undeploy.addPropertyParameter("PACKAGE_INFO_OBJECT", ".");
        undeploy.setTargetTaskId(UndeployPackageTask.ID);
        packageList.addPaternWebBean(undeploy);

        Control clonePackage = new Control(context);
        clonePackage.setName("clonePackage");
        clonePackage.setLabel("AT_Clone");
        clonePackage.setTargetTaskId(ClonePackageTask.ID);
        clonePackage.addPropertyParameter("PACKAGE_INFO_OBJECT", ".");
        packageList.addPaternWebBean(clonePackage);

        Control migratePackage = new Control(context);
        migratePackage.setName("migratePackage");
        migratePackage.setLabel("AT_Migrate");
        migratePackage.setTargetTaskId(MigratePackageTask.ID);
        migratePackage.addPropertyParameter("PACKAGE_INFO_OBJECT", ".");
        packageList.addPaternWebBean(migratePackage);

        Control downloadPackageXML = new Control(context);
        downloadPackageXML.setName("downloadPackageXML");
        downloadPackageXML.setActionName(DOWNLOAD_PACKAGE_XML);
        downloadPackageXML.setLabel("Download deployment descriptor");
        // Both download controls pass the row's pckg object and set an action, so they return to
        // this task and are handled in the download branch below.
        downloadPackageXML.addPropertyParameter("packageObject", "pckg");
        packageList.addPaternWebBean(downloadPackageXML);

        Control downloadPackageJar = new Control(context);
        downloadPackageJar.setName("downloadPackageJar");
        downloadPackageJar.setActionName(DOWNLOAD_PACKAGE_JAR);
        downloadPackageJar.setLabel("Download package");
        downloadPackageJar.addPropertyParameter("packageObject", "pckg");
        packageList.addPaternWebBean(downloadPackageJar);

        main.addWebBean(packageList);
        
        // The list is initialised before the action is handled; a download then replaces the page,
        // and other requests add controls and initialise again.
        form.initialize(context, data);

        // download stuff
        if (DOWNLOAD_PACKAGE_XML.equals(action)
                || DOWNLOAD_PACKAGE_JAR.equals(action)) {
            try {
                Page outputPage = context.getPage();
                Download download = new Download(context);

                MessageAttachment messageAttachment = new MessageAttachment();

                // The package to download is the object sent by the clicked row's download
                // control.
                org.ixretia.wasp.admin.Package pckg = 
                    (org.ixretia.wasp.admin.Package) request.getParameterAsObject("packageObject");

                // The service writes the descriptor or the archive into the attachment. On
                // ContextExpiredException the same call is repeated once, and a second failure
                // reaches the outer catch.
                try {
                    if (DOWNLOAD_PACKAGE_XML.equals(action)) {
                        download.setFileName("package.xml");
                        deployService.getPackageDD(pckg, messageAttachment,
                                (String) null);
                    } else { // download JAR
                        download.setFileName("package.jar");
                        deployService.getPackage(pckg, messageAttachment);
                    }
                } catch (ContextExpiredException e) {
                    if (DOWNLOAD_PACKAGE_XML.equals(action)) {
                        download.setFileName("package.xml");
                        deployService.getPackageDD(pckg, messageAttachment,
                                (String) null);
                    } else { // download JAR
                        download.setFileName("package.jar");
                        deployService.getPackage(pckg, messageAttachment);
                    }
                }

                context.setLAF(1);

                InputStream packageXML = messageAttachment.getData();
                // The page is emptied so that it holds only the Download bean, which is
                // initialised with the attachment's stream under the chosen file name.
                outputPage.clear();
                outputPage.addWebBean(download);
                download.initialize(context, packageXML);
            } catch (Exception e) {
                context.setLAF(2);
                // On failure the error bean is added under the already built list and the form is
                // initialised again.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, data);
                return;
            }
        } else {
            // The Deploy button opens DeployPackageTask at depth 1 and forwards any active
            // context, which that task preselects in its context list.
            Control deploy = new Control(context);
            deploy.setActionName("DEPLOY_TASK");
            deploy.setLabel("Deploy");
            deploy.setName("deployButton");
            deploy.setHint("Deploy new package");
            if (contextName != null) {
                deploy.addParameter("contextName", contextName);
            }
            deploy.setTargetTaskId(DeployPackageTask.ID);
            deploy.setTargetDepth(1);
            main.addWebBean(deploy);

            // Back is offered only while filtering; its ACTION_BACK action is handled near the top
            // of processPage.
            if (contextName != null) {
                Control back = new Control(context);
                back.setLabel("GL_Back");
                back.setActionName(ACTION_BACK);
                main.addWebBean(back);
            }   
            
            // Initialised a second time so that the buttons added after the first initialisation
            // are rendered.
            form.initialize(context, data);
        }
    }
}
