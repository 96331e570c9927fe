/*
 * Confirms and performs the undeployment of one package. processPage resolves the package info
 * from the request or the local session and shows its details with a Force option, a Cancel link
 * and an Undeploy action. It binds an UndeployPackageData for the package to the form. When the
 * undeploy action is posted, it calls the deploy service, clears cached server data and returns
 * from the task; failures are shown as an error on the same page.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.data.UndeployPackageData;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.PackageInfoBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeBoolean;

import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageInfo;

public class UndeployPackageTask extends ApplicationsTask {
	public static String ID= "applications.UndeployPackageTask";

    public static final String UNDEPLOY = "UNDEPLOY";
    public static final String PACKAGE_INFO_OBJECT = "PACKAGE_INFO_OBJECT";


    public void processPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException e) {
            // Errors from the parent's processing are shown on the page instead of being thrown.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);
            return;
        }

        dm.getCurrentServer().clearCache(context);

        // The request value wins; otherwise the stored value is used. Either way the result is
        // written back, so later loads of this page find it.
        PackageInfo packageInfo = (PackageInfo) request.getParameterAsObject(PACKAGE_INFO_OBJECT);
        if (packageInfo == null) {
            packageInfo = (PackageInfo)localSession.getValue(PACKAGE_INFO_OBJECT);   
        }
        localSession.putValue(PACKAGE_INFO_OBJECT,packageInfo);

        Group main = container.getMainGroup();
        
        UndeployPackageData data = new UndeployPackageData();
        data.setPckg(packageInfo.pckg);

        PackageInfoBean packageInfoBean = new PackageInfoBean(context);
        packageInfoBean.setName("packageInfo");
        packageInfoBean.setPackageInfo(packageInfo);
        main.addWebBean(packageInfoBean);

        // A single choice labeled Force with value "true", bound as a boolean to the data's
        // dependant property.
        String[] labels = new String[]{"Force"};
        String[] values = new String[]{"true"};
        SelectOne dependant = new SelectOne(context);
        dependant.setName("dependant");
        dependant.setLabels(labels);
        dependant.setValues(values);
        dependant.setPropertyName("dependant");
        dependant.setDataType(new TypeBoolean());
        main.addWebBean(dependant);

        Control cancel = new Control(context);
        // Cancel targets the session stack level one below the current depth, without undeploying.
        cancel.setTargetDepth(context.getSessionStack().getCurrentDepth()-1);
        cancel.setLabel("GL_Cancel");
        main.addWebBean(cancel);
        
        Control undeploy = new Control(context);
        undeploy.setActionName(UNDEPLOY);
        undeploy.setLabel("AT_Undeploy");
        main.addWebBean(undeploy);

        form.initialize(context, data);

        String action = request.getParameter("action");
        if (UNDEPLOY.equals(action)) {
            try {
                Server server = dm.getCurrentServer();
                // The deploy service is obtained with the current server's secure flag.
                DeployService deployService = (DeployService) server.getApi(DeployService.class,dm.getCurrentServer().isSecure());

                // A missing parameter gives false. Boolean.valueOf is true only for "true"
                // ignoring case, so "TRUE" also forces and any other text does not.
                String par = request.getParameter(dependant.getId());
                boolean dep = false;
                if (par != null) {
                    dep = Boolean.valueOf(par).booleanValue();
                }

                deployService.undeployPackage(packageInfo.pckg, dep);
                // After success, the cache and the context's PACKAGE_INFO_DATA value are cleared
                // and action is removed, so the page returned to is not handed a repeat undeploy.
                dm.getCurrentServer().clearCache(context);
                context.putValue("PACKAGE_INFO_DATA",null);
                request.getParameterMap().remove("action");
                context.getTaskDispatcher().returnFromTask(1,context,context.getPage(),null);
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                main.addWebBean(errorBean);
                // On failure the error is added and the form is rebuilt with the same data,
                // keeping the page usable for another attempt.
                context.resetIdGenerator();
                form.initialize(context,data);
            }
        }
    }

}
