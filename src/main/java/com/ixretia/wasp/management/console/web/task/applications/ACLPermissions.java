/*
 * Builds an access-control page for one administered object, listing the permission types that can
 * be granted on it and the actions of each. The permission set is chosen by the object's runtime
 * type: a package, a service instance, a service endpoint, or a single method of an endpoint. For
 * any other object (or none), the set and the object id are taken from request parameters or the
 * local session. Each permission becomes a group of controls that lead to UsersACLTask, carrying
 * ACTION, PERMISSION_TYPE, ObjectID and the object itself. The object, the method id and, in the
 * generic case, the arrays are written back to the local session, so a later request without
 * parameters shows the same page again.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.garnetor.debug.Category;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.PackageBean;
import com.ixretia.wasp.management.console.web.webbean.ServiceBindingObjectBean;
import com.ixretia.wasp.management.console.web.webbean.ServiceObjectBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceInstance;

/**
 * Console task behind the ACL permissions page. It relies on the base ApplicationsTask for
 * request, session, container, form and context, and does all its work in processPage.
 */
public class ACLPermissions extends ApplicationsTask {

    /**
     * Identifier under which this task is registered and reached by other tasks.
     */
    public static String ID = "applications.ACLPermissions";

    private static Category cat = Category.getCategory(ACLPermissions.class.getName());

    /**
     * Each permission is described by four constants: a caption shown as the control label, the
     * fully qualified permission class name sent as PERMISSION_TYPE, and parallel arrays of action
     * names and action captions. An empty action array gives the permission a control whose ACTION
     * parameter is null and no per-action controls.
     */
    private static final String DELEGATE_PACKAGE_PERMISSION_CAPTION = "DelegatePackagePermission";
    private static final String DELEGATE_PACKAGE_PERMISSION_NAME = "org.ixretia.security.perm.DelegatePackagePermission";
    private static final String[] DELEGATE_PACKAGE_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] DELEGATE_PACKAGE_PERMISSION_ACTION_CAPTIONS =
            new String[]{};


    private static final String DELEGATE_SERVICE_PERMISSION_CAPTION = "DelegateServiceInstancePermission";
    private static final String DELEGATE_SERVICE_PERMISSION_NAME = "org.ixretia.security.perm.DelegateServiceInstancePermission";
    private static final String[] DELEGATE_SERVICE_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] DELEGATE_SERVICE_PERMISSION_ACTION_CAPTIONS =
            new String[]{};


    private static final String DELEGATE_ENDPOINT_PERMISSION_CAPTION = "DelegateServiceEndpointPermission";
    private static final String DELEGATE_ENDPOINT_PERMISSION_NAME = "org.ixretia.security.perm.DelegateServiceEndpointPermission";
    private static final String[] DELEGATE_ENDPOINT_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] DELEGATE_ENDPOINT_PERMISSION_ACTION_CAPTIONS =
            new String[]{};

    private static final String WASP_GET_PERMISSION_CAPTION = "WASPGetPermission";
    private static final String WASP_GET_PERMISSION_NAME = "org.ixretia.security.perm.WASPGetPermission";
    private static final String[] WASP_GET_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] WASP_GET_PERMISSION_ACTION_CAPTIONS =
            new String[]{};

    private static final String WASP_UNDEPLOY_PERMISSION_CAPTION = "WASPUndeployPermission";
    private static final String WASP_UNDEPLOY_PERMISSION_NAME = "org.ixretia.security.perm.WASPUndeployPermission";
    private static final String[] WASP_UNDEPLOY_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] WASP_UNDEPLOY_PERMISSION_ACTION_CAPTIONS =
            new String[]{};

    private static final String WS_STATE_PERMISSION_CAPTION = "WSStatePermission";
    private static final String WS_STATE_PERMISSION_NAME = "org.ixretia.security.perm.WSStatePermission";
    /**
     * Action names and captions are paired by index, so both arrays must list the same actions in
     * the same order.
     */
    private static final String[] WS_STATE_PERMISSION_ACTION_NAMES =
            new String[]{"enable", "disable", "get", "start", "stop"};
    private static final String[] WS_STATE_PERMISSION_ACTION_CAPTIONS =
            new String[]{"enable", "disable", "get", "start", "stop"};

    private static final String WS_CONFIG_PERMISSION_CAPTION = "WSConfigPermission";
    private static final String WS_CONFIG_PERMISSION_NAME = "org.ixretia.security.perm.WSConfigPermission";
    private static final String[] WS_CONFIG_PERMISSION_ACTION_NAMES =
            new String[]{"get", "set"};
    private static final String[] WS_CONFIG_PERMISSION_ACTION_CAPTIONS =
            new String[]{"get", "set"};

    private static final String WS_MANAGE_ACL_PERMISSION_CAPTION = "WSManageACLPermission";
    private static final String WS_MANAGE_ACL_PERMISSION_NAME = "org.ixretia.security.perm.WSManageACLPermission";
    private static final String[] WS_MANAGE_ACL_PERMISSION_ACTION_NAMES =
            new String[]{};
    private static final String[] WS_MANAGE_ACL_PERMISSION_ACTION_CAPTIONS =
            new String[]{};

    private static final String WSB_MANAGE_PERMISSION_CAPTION = "WSBManagePermission";
    private static final String WSB_MANAGE_PERMISSION_NAME = "org.ixretia.security.perm.WSBManagePermission";
    private static final String[] WSB_MANAGE_PERMISSION_ACTION_NAMES =
            new String[]{"get", "set"};
    private static final String[] WSB_MANAGE_PERMISSION_ACTION_CAPTIONS =
            new String[]{"get", "set"};

    private static final String WS_MONITORING_PERMISSION_CAPTION = "WSMonitoringPermission";
    private static final String WS_MONITORING_PERMISSION_NAME = "org.ixretia.security.perm.WSMonitoringPermission";
    private static final String[] WS_MONITORING_PERMISSION_ACTION_NAMES =
            new String[]{"enable", "disable", "get", "clean"};
    private static final String[] WS_MONITORING_PERMISSION_ACTION_CAPTIONS =
            new String[]{"enable", "disable", "get", "clean"};

    private static final String WS_SECURITY_MECHS_PERMISSION_CAPTION = "WSSecurityMechsPermission";
    private static final String WS_SECURITY_MECHS_PERMISSION_NAME = "org.ixretia.security.perm.WSSecurityMechsPermission";
    private static final String[] WS_SECURITY_MECHS_PERMISSION_ACTION_NAMES =
            new String[]{"get", "set"};
    private static final String[] WS_SECURITY_MECHS_PERMISSION_ACTION_CAPTIONS =
            new String[]{"get", "set"};

    /**
     * This permission has no action arrays of its own; in method mode the selected method id is
     * used as its only action.
     */
    private static final String WS_INVOKE_PERMISSION_CAPTION = "WSInvokePermission";
    private static final String WS_INVOKE_PERMISSION_NAME = "org.ixretia.security.perm.WSInvokePermission";

    /**
     * The four PACKAGE_ arrays are parallel. Index i in each one describes the same permission, so
     * adding, removing or reordering an entry must be done in all four.
     */
    private static final String[] PACKAGE_PERMISSION_NAMES =
            new String[]{
                    WASP_UNDEPLOY_PERMISSION_NAME,
                    WASP_GET_PERMISSION_NAME,
                    DELEGATE_PACKAGE_PERMISSION_NAME
            };
    private static final String[] PACKAGE_PERMISSION_CAPTIONS =
            new String[]{
                    WASP_UNDEPLOY_PERMISSION_CAPTION,
                    WASP_GET_PERMISSION_CAPTION,
                    DELEGATE_PACKAGE_PERMISSION_CAPTION
            };

    private static final String[][] PACKAGE_PERMISSION_ACTION_NAMES =
            new String[][]{
                    WASP_UNDEPLOY_PERMISSION_ACTION_NAMES,
                    WASP_GET_PERMISSION_ACTION_NAMES,
                    DELEGATE_PACKAGE_PERMISSION_ACTION_NAMES
            };

    private static final String[][] PACKAGE_PERMISSION_ACTION_CAPTIONS =
            new String[][]{
                    WASP_UNDEPLOY_PERMISSION_ACTION_CAPTIONS,
                    WASP_GET_PERMISSION_ACTION_CAPTIONS,
                    DELEGATE_PACKAGE_PERMISSION_ACTION_CAPTIONS
            };

    /**
     * Permission set for a service instance, with the same index pairing across the four SERVICE_
     * arrays. WSConfigPermission is also part of the endpoint set.
     */
    private static final String[] SERVICE_PERMISSION_NAMES =
            new String[]{
                    WS_STATE_PERMISSION_NAME,
                    WS_CONFIG_PERMISSION_NAME,
                    DELEGATE_SERVICE_PERMISSION_NAME
            };

    private static final String[] SERVICE_PERMISSION_CAPTIONS =
            new String[]{
                    WS_STATE_PERMISSION_CAPTION,
                    WS_CONFIG_PERMISSION_CAPTION,
                    DELEGATE_SERVICE_PERMISSION_CAPTION
            };

    private static final String[][] SERVICE_PERMISSION_ACTION_NAMES =
            new String[][]{
                    WS_STATE_PERMISSION_ACTION_NAMES,
                    WS_CONFIG_PERMISSION_ACTION_NAMES,
                    DELEGATE_SERVICE_PERMISSION_ACTION_NAMES
            };

    private static final String[][] SERVICE_PERMISSION_ACTION_CAPTIONS =
            new String[][]{
                    WS_STATE_PERMISSION_ACTION_CAPTIONS,
                    WS_CONFIG_PERMISSION_ACTION_CAPTIONS,
                    DELEGATE_SERVICE_PERMISSION_ACTION_CAPTIONS
            };

    /**
     * Permission set for a service endpoint when no method is selected. It has six entries,
     * matched by index across the four SERVICE_ENDPOINT_ arrays.
     */
    private static final String[] SERVICE_ENDPOINT_PERMISSION_NAMES =
            new String[]{
                    WSB_MANAGE_PERMISSION_NAME,
                    WS_CONFIG_PERMISSION_NAME,
                    WS_MONITORING_PERMISSION_NAME,
                    WS_SECURITY_MECHS_PERMISSION_NAME,
                    WS_MANAGE_ACL_PERMISSION_NAME,
                    DELEGATE_ENDPOINT_PERMISSION_NAME
            };

    private static final String[] SERVICE_ENDPOINT_PERMISSION_CAPTIONS =
            new String[]{
                    WSB_MANAGE_PERMISSION_CAPTION,
                    WS_CONFIG_PERMISSION_CAPTION,
                    WS_MONITORING_PERMISSION_CAPTION,
                    WS_SECURITY_MECHS_PERMISSION_CAPTION,
                    WS_MANAGE_ACL_PERMISSION_CAPTION,
                    DELEGATE_ENDPOINT_PERMISSION_CAPTION
            };

    private static final String[][] SERVICE_ENDPOINT_PERMISSION_ACTION_NAMES =
            new String[][]{
                    WSB_MANAGE_PERMISSION_ACTION_NAMES,
                    WS_CONFIG_PERMISSION_ACTION_NAMES,
                    WS_MONITORING_PERMISSION_ACTION_NAMES,
                    WS_SECURITY_MECHS_PERMISSION_ACTION_NAMES,
                    WS_MANAGE_ACL_PERMISSION_ACTION_NAMES,
                    DELEGATE_ENDPOINT_PERMISSION_ACTION_NAMES
            };

    private static final String[][] SERVICE_ENDPOINT_PERMISSION_ACTION_CAPTIONS =
            new String[][]{
                    WSB_MANAGE_PERMISSION_ACTION_CAPTIONS,
                    WS_CONFIG_PERMISSION_ACTION_CAPTIONS,
                    WS_MONITORING_PERMISSION_ACTION_CAPTIONS,
                    WS_SECURITY_MECHS_PERMISSION_ACTION_CAPTIONS,
                    WS_MANAGE_ACL_PERMISSION_ACTION_CAPTIONS,
                    DELEGATE_ENDPOINT_PERMISSION_ACTION_CAPTIONS
            };

    /**
     * Method mode uses one permission. Its action arrays are built per request from the method id,
     * which makes it a single permission with a single action.
     */
    private static final String[] METHOD_PERMISSION_NAMES = new String[]{WS_INVOKE_PERMISSION_NAME};
    private static final String[] METHOD_PERMISSION_CAPTIONS = new String[]{WS_INVOKE_PERMISSION_CAPTION};

    /**
     * Keys used both as request parameter names and as local-session keys. OBJECT_ID has the same
     * value as the literal ObjectID used for the control parameters below.
     */
    public static final String OBJECT_ID = "ObjectID";
    public static final String OBJECT = "Object";
    public static final String METHOD_ID = "MethodId";
    /**
     * Keys for the generic branch: the caller supplies a String[] or String[][] under each, and a
     * value of another type makes the cast throw ClassCastException.
     */
    public static final String PERMISSION_CAPTIONS_OBJECT = "PERMISSION_CAPTIONS";
    public static final String PERMISSION_NAMES_OBJECT = "PERMISSION_NAMES";
    public static final String PERMISSION_ACTION_NAMES_OBJECT = "PERMISSION_ACTION_NAMES";
    public static final String PERMISSION_ACTION_CAPTIONS_OBJECT = "PERMISSION_ACTION_CAPTIONS";


    /**
     * Fills the main group with the object's description, one group of controls per permission and
     * a back control, then initializes the form. It may instead redirect straight to UsersACLTask.
     */
    public void processPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            this.container.getMainGroup().addWebBean(errorBean);
            this.form.initialize(this.context, null);
            return;
        }
        String objectId;
        String[] permissionNames;
        String[] permissionCaptions;
        String[][] permissionActionNames;
        String[][] permissionActionCaptions;
        // The object comes from the request if given, otherwise from the session. It is then
        // stored again, so a null object is stored when neither source has one.
        Object obj = request.getParameterAsObject(OBJECT);
        if (obj == null) {
            obj = localSession.getValue(OBJECT);
        }
        localSession.putValue(OBJECT, obj);
        // The method id follows the same rule as the object: request first, then session, then
        // written back. The session id is used only when the object also comes from the session,
        // so an id kept from an earlier page does not select method mode for a newly opened object.
        String methodId = request.getParameter(METHOD_ID);
        if (methodId == null && request.getParameterAsObject(OBJECT) == null) {
            methodId = (String) localSession.getValue(METHOD_ID);
        }
        localSession.putValue(METHOD_ID, methodId);


        Group main = this.container.getMainGroup();
        Group info;
        // Package branch: shows the package bean and uses the three package permissions, none of
        // which has actions.
        if (null != obj && obj instanceof org.ixretia.wasp.admin.Package) {
            info = new Group(this.context);
            info.setName("packageACL");
            main.addWebBean(info);
            permissionNames = PACKAGE_PERMISSION_NAMES;
            permissionCaptions = PACKAGE_PERMISSION_CAPTIONS;
            permissionActionNames = PACKAGE_PERMISSION_ACTION_NAMES;
            permissionActionCaptions = PACKAGE_PERMISSION_ACTION_CAPTIONS;
            org.ixretia.wasp.admin.Package packag = (org.ixretia.wasp.admin.Package) obj;
            // The object id is the package's context, target namespace and name combined by
            // DescriptorConverter.encodeName, so UsersACLTask receives a single string key.
            objectId = DescriptorConverter.encodeName(packag.context, packag.targetNamespace, packag.name);
            PackageBean packageBean = new PackageBean(context);
            packageBean.setName("package");
            packageBean.setPackage(packag);
            main.addWebBean(packageBean);
        } else if (null != obj && obj instanceof ServiceInstance) {
            info = new Group(this.context);
            info.setName("serviceInstanceACL");
            main.addWebBean(info);
            permissionNames = SERVICE_PERMISSION_NAMES;
            permissionCaptions = SERVICE_PERMISSION_CAPTIONS;
            permissionActionNames = SERVICE_PERMISSION_ACTION_NAMES;
            permissionActionCaptions = SERVICE_PERMISSION_ACTION_CAPTIONS;
            ServiceInstance serviceInstance = (ServiceInstance) obj;
            // A service instance is identified the same way as a package, from its context, target
            // namespace and name.
            objectId = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            ServiceObjectBean serviceObjectBean = new ServiceObjectBean(context);
            serviceObjectBean.setName("serviceObjectBean");
            serviceObjectBean.setServiceInstance(serviceInstance);
            main.addWebBean(serviceObjectBean);
        } else if (null != obj && obj instanceof ServiceEndpoint) {
            info = new Group(this.context);
            info.setName("serviceEndpointACL");
            main.addWebBean(info);
            ServiceEndpoint serviceEndpoint = (ServiceEndpoint) obj;
            // An endpoint is identified by its path rather than an encoded name.
            objectId = serviceEndpoint.path;
            // With no method id, the full endpoint permission set is listed. With one, only
            // WSInvokePermission is offered, with the method id as its single action, and a value
            // bean shows the method on the page.
            if (methodId == null) {
                permissionNames = SERVICE_ENDPOINT_PERMISSION_NAMES;
                permissionCaptions = SERVICE_ENDPOINT_PERMISSION_CAPTIONS;
                permissionActionNames = SERVICE_ENDPOINT_PERMISSION_ACTION_NAMES;
                permissionActionCaptions = SERVICE_ENDPOINT_PERMISSION_ACTION_CAPTIONS;
            } else {
                permissionNames = METHOD_PERMISSION_NAMES;
                permissionCaptions = METHOD_PERMISSION_CAPTIONS;
                permissionActionNames = new String[][]{{methodId}};
                permissionActionCaptions = new String[][]{{methodId}};
                WebBeanValue methodBean = new WebBeanValue(context);
                methodBean.setCaption("method");
                methodBean.setName("method");
                methodBean.setValue(methodId);
                main.addWebBean(methodBean);
            }
            ServiceBindingObjectBean serviceEndpointObjectBean = new ServiceBindingObjectBean(context);
            serviceEndpointObjectBean.setName("serviceEndpointObjectBean");
            serviceEndpointObjectBean.setServiceEndpoint(serviceEndpoint);
            main.addWebBean(serviceEndpointObjectBean);
        } else {
            // Generic branch: the object id and each of the four arrays are read from the request,
            // fall back to the session, and are written back. This lets a caller open the page for
            // any object by passing these values once.
            objectId = this.request.getParameter(OBJECT_ID);
            if (objectId == null) {
                objectId = (String) this.localSession.getValue(OBJECT_ID);
            }
            this.localSession.putValue(OBJECT_ID, objectId);

            permissionNames = (String[]) this.request.getParameterAsObject(PERMISSION_NAMES_OBJECT);
            if (permissionNames == null) {
                permissionNames = (String[]) this.localSession.getValue(PERMISSION_NAMES_OBJECT);
            }
            this.localSession.putValue(PERMISSION_NAMES_OBJECT, permissionNames);

            permissionCaptions = (String[]) this.request.getParameterAsObject(PERMISSION_CAPTIONS_OBJECT);
            if (permissionCaptions == null) {
                permissionCaptions = (String[]) this.localSession.getValue(PERMISSION_CAPTIONS_OBJECT);
            }
            this.localSession.putValue(PERMISSION_CAPTIONS_OBJECT, permissionCaptions);

            permissionActionNames = (String[][]) this.request.getParameterAsObject(PERMISSION_ACTION_NAMES_OBJECT);
            if (permissionActionNames == null) {
                permissionActionNames = (String[][]) this.localSession.getValue(PERMISSION_ACTION_NAMES_OBJECT);
            }
            this.localSession.putValue(PERMISSION_ACTION_NAMES_OBJECT, permissionActionNames);

            permissionActionCaptions = (String[][]) this.request.getParameterAsObject(PERMISSION_ACTION_CAPTIONS_OBJECT);
            if (permissionActionCaptions == null) {
                permissionActionCaptions = (String[][]) this.localSession.getValue(PERMISSION_ACTION_CAPTIONS_OBJECT);
            }

            this.localSession.putValue(PERMISSION_ACTION_CAPTIONS_OBJECT, permissionActionCaptions);

            // Without all four arrays the page cannot be built, so only the form is initialized.
            // The object id is not checked and may be null.
            if (permissionNames == null || permissionCaptions == null || permissionActionNames == null || permissionActionCaptions == null) {
                this.form.initialize(this.context, null);
                return;
            }
            // Shows the object id, since this branch has no bean that describes the object.
            WebBeanValue objectIdBean = new WebBeanValue(context);
            objectIdBean.setCaption("objectId");
            objectIdBean.setName("Object ID");
            objectIdBean.setValue(objectId);
            main.addWebBean(objectIdBean);
        }

        // A single permission with a single action goes straight to the users ACL task
        if (permissionNames.length == 1 && permissionActionNames[0].length == 1) {
            // The parameters are put into the current request's map so that UsersACLTask reads the
            // same values a control would have sent. For example, in method mode with method id m,
            // ACTION is m and PERMISSION_TYPE is the WSInvokePermission class name. A single
            // permission with no actions does not meet this condition.
            this.request.getParameterMap().put("ACTION", permissionActionNames[0][0]);
            this.request.getParameterMap().put("PERMISSION_TYPE", permissionNames[0]);
            this.request.getParameterMap().put(OBJECT_ID, objectId);
            this.request.getParameterMap().put(OBJECT, obj);
            this.context.getTaskDispatcher().redirectToTask(UsersACLTask.ID, context, context.getPage());
        }


        // Container for all permission groups, captioned Permissions. Each permission gets its own
        // PermissionGroup inside it.
        Group acls = new Group(context);
        acls.setName("ACLGroup");
        acls.setCaption("Permissions");
        main.addWebBean(acls);

        // Index i selects the same permission in all four arrays, so the captions and both action
        // arrays must have at least as many rows as permissionNames.
        for (int i = 0; i < permissionNames.length; i++) {
            Group entry = new Group(this.context);
            entry.setName("PermissionGroup");
            acls.addWebBean(entry);

            // Prepare "All actions" string
            String allActions = null;
            // The all-actions value joins the action names with commas. For example,
            // WSStatePermission gives enable,disable,get,start,stop. A permission with no actions
            // leaves it null.
            if (permissionActionNames[i].length > 0) {
                StringBuffer all = new StringBuffer(permissionActionNames[i][0]);
                for (int j = 1; j < permissionActionNames[i].length; j++) {
                    all.append("," + permissionActionNames[i][j]);
                }
                allActions = all.toString();
            }

            // The first control of each group grants or edits the permission with all its actions
            // at once. Its label is the permission caption.
            Control control = new Control(context);
            control.setName("permissionName");
            control.setLabel(permissionCaptions[i]);
            control.setTargetTaskId(UsersACLTask.ID);
            control.addParameter("ACTION", allActions);
            control.addParameter("PERMISSION_TYPE", permissionNames[i]);
            control.addParameter("ObjectID", objectId);
            control.addParameter(OBJECT, obj);

            entry.addWebBean(control);

            // Visit all actions for this permission
            for (int j = 0; j < permissionActionNames[i].length; j++) {
                // One control per action, sending only that action name. The label is taken from
                // the caption at the same index, so a captions row shorter than its names row
                // throws ArrayIndexOutOfBoundsException.
                control = new Control(context);
                control.setName("permissionActionAll");
                control.setLabel(permissionActionCaptions[i][j]);
                control.setTargetTaskId(UsersACLTask.ID);
                control.addParameter("ACTION", permissionActionNames[i][j]);
                control.addParameter("PERMISSION_TYPE", permissionNames[i]);
                control.addParameter("ObjectID", objectId);
                control.addParameter(OBJECT, obj);

                entry.addWebBean(control);
            }
        }

        // Back returns to the page one level up the session stack from the current depth.
        Control back = new Control(context);
        back.setLabel("GL_Back");
        back.setTargetDepth(this.context.getSessionStack().getCurrentDepth() - 1);
        this.container.getMainGroup().addWebBean(back);

        // The form is initialized only after all beans have been added. The early exits above also
        // call it, so the form is initialized on every path that returns normally.
        this.form.initialize(this.context, null);
    }


}
