/*
 * Builds an admin console page for one permission, given as a class name, a target name and
 * optional comma-separated actions, that shows which users and roles hold it and grants or revokes
 * it for a chosen user or role. processPage takes parameters from the request or from
 * localSession, queries PolicyManagement and the user store, and fills a Wrapper with
 * UserACLWrapper rows. It then lays out web beans bound to those lists and applies any pending
 * grant or revoke before redirecting back to this task. createPermission builds Permission
 * instances by reflection, both for the lookups and for each change.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.management.console.web.data.UserACLWrapper;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.ConditionalWebBean;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

public class UsersACLTask extends ApplicationsTask {
	/**
	 * Task id passed to redirectToTask after a grant or revoke, so the page reloads itself.
	 */
	public static String ID = "applications.UsersACLTask";


	/** UsersACLTask params**/
	public static final String PERMISSION_TYPE = "PERMISSION_TYPE";
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String OBJECT = "OBJECT";
	public static final String ACTIONS = "ACTION";
	public static final String ACTION_GRANT = "ACTION_GRANT";
	public static final String ACTION_REVOKE = "ACTION_REVOKE";
	
	public static final String ROLE_NAME = "ROLE_NAME";
	/**
	 * Checked with implies on the current server; only when it holds are role rows loaded and the
	 * roles list shown.
	 */
	public final Permission ACL_ROLE_PERMISSION = new ACLPermission("role", 2);
	
	// ++++ wrapper methods
	public class Wrapper {
		/**
		 * Form bean handed to form.initialize; the SortedGroupList property names
		 * "wrappedUserList" and "wrappedRolesList" bind to these getters.
		 */
		List wrappedUserList;
		List wrappedRolesList;

		public Wrapper(List wrappedUserList, List wrappedRolesList) {
			this.wrappedUserList = wrappedUserList;
			this.wrappedRolesList = wrappedRolesList;
		}

		public List getWrappedUserList() {
			return this.wrappedUserList;
		}

		public void setWrappedUserList(List wrappedUserList) {
			this.wrappedUserList = wrappedUserList;
		}

		public List getWrappedRolesList() {
			return wrappedRolesList;
		}

		public void setWrappedRolesList(List wrappedRolesList) {
			this.wrappedRolesList = wrappedRolesList;
		}
	}
	

	public void processPage() throws WebException {
		try {
			// If the parent step fails, an error bean is rendered, the form is initialized with no
			// bean and nothing else runs.
			super.processPage();
		} catch (WebException e) {
			ErrorBean errorBean = new ErrorBean(context);
			errorBean.setException(e);
			context.resetIdGenerator();
			container.getMainGroup().addWebBean(errorBean);
			form.initialize(context, null);
			return;
		}

		String action = request.getParameter("action");
		// classForName turns a missing class into NoClassDefFoundError, so these lookups need no
		// checked-exception handling.
		PolicyManagement policyManagement = (PolicyManagement)dm.getCurrentServer().getApi(classForName("org.ixretia.wasp.admin.PolicyManagement"), dm.getCurrentServer().isSecure());
		PStoreService pStoreService = (PStoreService)dm.getCurrentServer().getApi(classForName("org.ixretia.wasp.admin.security.PStoreService"), dm.getCurrentServer().isSecure()); 
		UserStoreProxy userStoreProxy = new UserStoreProxy(pStoreService);

		Object object = request.getParameterAsObject("Object");
		String objectId = request.getParameter("ObjectID");
		String permissionType = request.getParameter(UsersACLTask.PERMISSION_TYPE);
		String actions = request.getParameter(UsersACLTask.ACTIONS);
		
		// A request value replaces the stored one, while a request that omits it reuses the value
		// from an earlier request, so grant and revoke clicks need not resend the permission
		// details.
		if (object == null) object = localSession.getValue(OBJECT);
		else localSession.putValue(OBJECT, object);
		
		if (objectId == null) objectId = (String) localSession.getValue(OBJECT_ID);
		else localSession.putValue(OBJECT_ID, objectId);

		if (permissionType == null) permissionType = (String) localSession.getValue(PERMISSION_TYPE);
		else localSession.putValue(PERMISSION_TYPE, permissionType);
		
		if (actions == null) actions = (String) localSession.getValue(ACTIONS);
		else localSession.putValue(ACTIONS, actions);

		if (objectId == null) throw new WebException("Error in page call: objectId is NULL!");
		
		Group main = container.getMainGroup();
		Group objectInfoGroup = new Group(context); 
		objectInfoGroup.setName("objectInfoGroup");
		objectInfoGroup.setCaption("ACL_Permission_Detail");
		main.addWebBean(objectInfoGroup);
		
		WebBeanValue objectIdValue = new WebBeanValue(context);
		objectIdValue.setName("objectIdValue");
		objectIdValue.setCaption("ACL_PermissionName");
		objectIdValue.setValue(objectId);
		objectInfoGroup.addWebBean(objectIdValue);
		
		WebBeanValue permissionTypeVal = new WebBeanValue(context);
		permissionTypeVal.setName("permissionTypeVal");
		permissionTypeVal.setCaption("ACL_PermissionType");
		permissionTypeVal.setValue(permissionType);
		objectInfoGroup.addWebBean(permissionTypeVal);

		String[] actionsArray = null;
		if (actions != null) {
			// Tokens are decoded only for display; actionsArray keeps the raw tokens, which are
			// passed on to createPermission in the grant and revoke loops.
			actionsArray = getActions(actions);
			DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
			for (int i = 0; i < actionsArray.length; i++) {
				DescriptorConverter.decodeName(actionsArray[i], nameHolder);
				WebBeanValue actionVal = new WebBeanValue(context);
				actionVal.setName("actionVal");
				actionVal.setCaption("ACL_PermissionAction");
				actionVal.setValue(nameHolder.name);
				objectInfoGroup.addWebBean(actionVal);
			}
		} else { // a single null action, so the permission is created without actions
			// Makes the grant and revoke loops run once, building the permission through a
			// constructor that takes no actions argument.
			actionsArray = new String[1];
			actionsArray[0] = null;
		}

		HashSet grantedUserNames = new HashSet();
		PrincipalEntries grantedUsers;
		Permission permission;
		Wrapper wrapper = null;
	
		try{
			ArrayList wrappedUserList = new ArrayList();
			ArrayList wrappedRolesList = new ArrayList();
			wrapper = new Wrapper(wrappedUserList,wrappedRolesList);
			
			// The lookup permission uses the whole actions string, whereas grants and revokes
			// below build one permission per token.
			permission = createPermission(permissionType, objectId, actions);
			grantedUsers = policyManagement.getPrincipalEntries(permission);
			PrincipalEntries owningPrincipals = policyManagement.getPrincipalsOwningPermission(permission);

			HashSet permUsers = new HashSet();
			// Principals that directly own the permission; anyone granted but not listed here is
			// marked as holding it through a role.
			if (owningPrincipals != null)
				while (owningPrincipals.hasNext()) {
					permUsers.add(owningPrincipals.getPrincipal());
				}

			// Only names are kept, so users are matched by name against the store's ids.
			while (grantedUsers.hasNext()) {
				Principal princ = (Principal) grantedUsers.next();
				grantedUserNames.add(princ.getName());
			}

			String[] userIds = userStoreProxy.getUserIds();
			for (int i = 0; i < userIds.length; i++) {
				String uid = userIds[i];
	
				// check if it was added via a role
				boolean roleInherited = true;
				// Relies on WASPPrincipal equality with the owning principals collected above.
				if (permUsers.contains(new WASPPrincipal(uid)))
					roleInherited = false;
				boolean contains = grantedUserNames.contains(uid);

				// For example, a uid that is granted and directly owned gives (true, false), a uid
				// that is granted but not owned gives (true, true), and any other uid gives
				// (false, false).
				if ((grantedUsers != null) && contains) {
					wrappedUserList.add(new UserACLWrapper(context, uid, true, roleInherited));
				} else {
					wrappedUserList.add(new UserACLWrapper(context, uid, false, false));
				}
			}
			if (dm.getCurrentServer().implies(ACL_ROLE_PERMISSION)) {
				// Clears the server cache before role names and role permissions are read.
				dm.getCurrentServer().clearCache(context);
				for (Iterator roleIter = policyManagement.getRoleNames(); roleIter.hasNext();) {
					String role = (String) roleIter.next();
					PermissionCollection wrappedPermissionCollection = policyManagement.getRolePermissions(role);
					Permission myPerm = createPermission(permissionType, objectId, actions);
					boolean granted = false;
					if (wrappedPermissionCollection != null) {
						// Uses implies, so a broader permission held by the role counts as
						// granted.
						granted = wrappedPermissionCollection.implies(myPerm);
					}
						
					boolean inherited = true;
					if (wrappedPermissionCollection != null) {
						for (Enumeration enumeration = wrappedPermissionCollection.elements(); enumeration.hasMoreElements();) {
							Permission perm = (Permission) enumeration.nextElement();
							// Only an element equal to the lookup permission marks the role as
							// holding it directly; a role that is granted only through implies
							// keeps inherited true.
							if (perm.equals(permission)) {
								inherited = false;
							}
						}
					}
					wrappedRolesList.add(new UserACLWrapper(context, role, granted, inherited));
				}
			}
		} catch(AccessControlException e) {
			// Access failures while reading policy data stop the page here, so no grant or revoke
			// is attempted.
			ErrorBean err = new ErrorBean(context); 
			err.setName("error");
			err.setCaption("Error");
			err.setException(e);
			main.addWebBean(err);
			form.initialize(context, null);
			return;
		}
		
		// Rows come from wrapper.getWrappedUserList once the form is initialized; each pattern
		// bean reads the named property of a UserACLWrapper row.
		SortedGroupList usersList = new SortedGroupList(context);
		usersList.setName("usersGroupList");
		usersList.setPropertyName("wrappedUserList");
		usersList.setCaption("Users");
		usersList.setDefaultSortingField("name");
		main.addWebBean(usersList); 
		
		WebBeanValue userName = new WebBeanValue(context);
		userName.setPropertyName("name");
		userName.setCaption("User");
		usersList.addPaternWebBean(userName);
		
		WebBeanValue permissionState = new WebBeanValue(context);
		permissionState.setPropertyName("label");
		permissionState.setName("permissionState");
		permissionState.setCaption("ACL_State");
		usersList.addPaternWebBean(permissionState);
		
		Control addPerm = new Control(context);
		addPerm.setName("addPerm");
		addPerm.setCaption("Grant");
		addPerm.setLabel("ACL_grant");
		addPerm.setActionName(ACTION_GRANT);
		// Sends the row's name as request parameter "name", which is read back as userId below.
		addPerm.addPropertyParameter("name", "name");

		Control removePerm = new Control(context);
		removePerm.setName("removePerm");
		removePerm.setCaption("Revoke");
		removePerm.setLabel("ACL_revoke");
		removePerm.setActionName(ACTION_REVOKE);
		removePerm.addPropertyParameter("name", "name");

		// Shows Revoke when the row's "set" property is true and Grant otherwise.
		ConditionalWebBean cond = new ConditionalWebBean(context);
		cond.setConditionProperty("set");
		cond.setTrueWebBean(removePerm);
		cond.setFalseWebBean(addPerm);
		usersList.addPaternWebBean(cond);

		if (dm.getCurrentServer().implies(ACL_ROLE_PERMISSION)) { //opravneni na role

			Group roleListDescriptionGroup = new Group(context); 
			roleListDescriptionGroup.setName("roleListDescriptionGroup");
			main.addWebBean(roleListDescriptionGroup);
			// role group list
			
			SortedGroupList rolesGroupList = new SortedGroupList(context);
			rolesGroupList.setName("rolesGroupList");
			rolesGroupList.setPropertyName("wrappedRolesList");
			rolesGroupList.setCaption("Roles");
			rolesGroupList.setDefaultSortingField("name");
			main.addWebBean(rolesGroupList);
			
			WebBeanValue roleNameVal = new WebBeanValue(context);
			roleNameVal.setPropertyName("name");
			roleNameVal.setCaption("Role");
			rolesGroupList.addPaternWebBean(roleNameVal);
			
			WebBeanValue permissionRoleState = new WebBeanValue(context);
			permissionRoleState.setPropertyName("label");
			permissionRoleState.setName("permissionRoleState");
			permissionRoleState.setCaption("ACL_State");
			rolesGroupList.addPaternWebBean(permissionRoleState);
			
			Control addRolePerm = new Control(context);
			addRolePerm.setName("addRolePerm");
			addRolePerm.setCaption("Grant");
			addRolePerm.setLabel("ACL_grant");
			addRolePerm.setActionName(ACTION_GRANT);
			// Role rows send ROLE_NAME instead of "name", which is how the grant and revoke branch
			// tells a role click from a user click.
			addRolePerm.addPropertyParameter("ROLE_NAME", "name");
	
			Control removeRolePerm = new Control(context);
			removeRolePerm.setName("removeRolePerm");
			removeRolePerm.setCaption("Revoke");
			removeRolePerm.setLabel("ACL_revoke");
			removeRolePerm.setActionName(ACTION_REVOKE);
			removeRolePerm.addPropertyParameter("ROLE_NAME", "name");
	
			ConditionalWebBean rolecond = new ConditionalWebBean(context);
			rolecond.setConditionProperty("set");
			rolecond.setFalseWebBean(addRolePerm);
			rolecond.setTrueWebBean(removeRolePerm);
	
			rolesGroupList.addPaternWebBean(rolecond);
		}

		Control back = new Control(context);		 
		back.setLabel("GL_Back");
		// Returns to the page one level up the session stack.
		back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
		main.addWebBean(back);

		// The form is bound before any change is applied, so a failure below can add an error bean
		// and initialize the form again.
		form.initialize(context, wrapper);

		String userId = request.getParameter("name");
		String roleName = request.getParameter("ROLE_NAME");
		try {
			// When both parameters are present, userId wins; one permission is added per action
			// token, and an empty token array adds nothing.
			if (ACTION_GRANT.equals(action)) {
				for (int i = 0; i < actionsArray.length; i++) {
					if (userId != null)
						policyManagement.addPermission(null, new WASPPrincipal(userId), createPermission(permissionType, objectId, actionsArray[i]));
					else if (roleName != null)
						policyManagement.addPermissionToRole(roleName, createPermission(permissionType, objectId, actionsArray[i]));
				}
				// remove action to ensure we won't enter here after refresh
				context.getParams().getParameterMap().remove("action");
				// Redirecting re-runs this task so the lists reflect the change; the stored
				// session values supply the permission details again.
				context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
			}
			if (ACTION_REVOKE.equals(action)) {
				for (int i = 0; i < actionsArray.length; i++) {
					if (userId != null)
						policyManagement.removePermission(null, new WASPPrincipal(userId), createPermission(permissionType, objectId, actionsArray[i]));
					else if (roleName != null)
						policyManagement.removePermissionFromRole(roleName, createPermission(permissionType, objectId, actionsArray[i]));
				}
				// remove action to ensure we won't enter here after refresh
				context.getParams().getParameterMap().remove("action");
				context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
			}
		} catch (Exception e) {
			ErrorBean err = new ErrorBean(context); 
			err.setName("error");
			err.setCaption("Error");
			err.setException(e);
			main.addWebBean(err);
			form.initialize(context, wrapper);
		}
	}

	/**
	 * Splits on commas and trims each token; StringTokenizer skips empty tokens, so " read ,
	 * ,write" gives ["read", "write"] and "" gives an empty array.
	 */
	private String[] getActions(String actionsString) {
		StringTokenizer stringTokenizer = new StringTokenizer(actionsString, ",");
		ArrayList actions = new ArrayList();
		while (stringTokenizer.hasMoreTokens()) {
			actions.add(stringTokenizer.nextToken().trim());
		}
		return (String[]) actions.toArray(new String[0]);
	}

	/**
	 * Loads the class without initializing it and rejects non-Permission types. A constructor is
	 * chosen by which arguments are non-null: (name, actions), (name), (actions) or none. Any
	 * failure is logged and rethrown as RuntimeWrappedException carrying type, name and actions.
	 */
	private Permission createPermission(String type, String name, String actions) {
		Permission permission = null;
		try {
			Class permClass = Class.forName(type, false, UsersACLTask.class.getClassLoader());
			if (!Permission.class.isAssignableFrom(permClass)) {
				throw new RuntimeWrappedException("Unable to construct permission: " + type + " is not a permission class!");
			}
			// choose constructor;
			int what = 0;
			if (name != null)
				what++;
			if (actions != null)
				what++;
			// The first pass counts the non-null arguments; the second fills them in the same
			// order, name before actions.
			Object[] params = new Object[what];
			what = 0;
			if (name != null)
				params[what++] = name;
			if (actions != null)
				params[what++] = actions;
			Class[] signature = new Class[what];
			for (int i = 0; i < what; i++)
				signature[i] = params[i].getClass();

			Constructor constr = null;
			constr = permClass.getConstructor(signature);

			if (constr == null) {
				throw new RuntimeWrappedException("Unable to construct wrapped permission: No suitable constructor " + what + " parameters!");
			}
			permission = (Permission) constr.newInstance(params);
		} catch (Exception e) {
			cat.error("Unable to create(transform) permission", e);
			throw new RuntimeWrappedException("Unable to construct permission with specified parameters: type=" + type + " name=" + name + " actions=" + actions, e);
		}
		return permission;
	}

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError so callers can use it inline
	 * without a try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
