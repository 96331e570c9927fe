/*
 * Builds the SNMPv3 views page: a paged, sortable list with one row per configured view. Each row
 * has an edit control that hands the row's values to SNMPv3ViewAddOrEditTask and a delete control
 * that posts back to this task. processPage first lays out the controls with no data, then applies
 * a pending delete to snmpConfig, and only then loads the views, so a row deleted in this request
 * is already gone from the list. Each view map from the configuration becomes a ViewProps whose
 * public fields fill the list columns by property name.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.Map;

/**
 * Task for managing SNMPv3 views.
 */
public class SNMPv3ViewsTask extends CommonTask {
	
	// Constants ========================================================================================================
	
	public static String ID = "snmp.SNMPv3ViewsTask";

	public static final String EDIT_VIEW = "editView";
	private static final String DELETE_VIEW = "deleteView";
	public static final String ADD_VIEW = "addView";
	
	// Methods ==========================================================================================================
	
	public void processPage() throws WebException {
		// Controls must exist before actions are read, and data is bound last so the list shows
		// the configuration after any change.
		initControls();
		processActions();
		setCurrentValues();
	}
	

	
	private void initControls() throws WebException {
		form.initialize(context, null);
		form.setName(this.getClass().toString());
		Group main = container.getMainGroup();
		form.setEnctype("multipart/form-data");
		
		
		// Views
		SortedGroupList views = new SortedGroupList(context);
		views.setName("views");
		views.setPageSize(10);
		views.setMultipage(true);
		views.setDefaultSortingField("name");
		
		// Each column's property name must match a public field of ViewProps, which supplies the
		// row values.
		WebBeanValue name = new WebBeanValue(context);
		name.setName("name");
		name.setPropertyName("name");
		name.setDataType(new TypeString());
		views.addPaternWebBean(name);
		
		WebBeanValue type = new WebBeanValue(context);
		type.setName("type");
		type.setPropertyName("type");
		type.setDataType(new TypeString());
		views.addPaternWebBean(type);

		WebBeanValue subtree = new WebBeanValue(context);
		subtree.setName("subtree");
		subtree.setPropertyName("subtree");
		subtree.setDataType(new TypeString());
		views.addPaternWebBean(subtree);

		
		WebBeanValue mask = new WebBeanValue(context);
		mask.setName("mask");
		mask.setPropertyName("mask");
		mask.setDataType(new TypeString());
		views.addPaternWebBean(mask);
		
		
		// Edit view
		Control editView = new Control(context);
		editView.setName("editProperty");
		// The edit control forwards all four values of its row, so the add/edit task can fill its
		// form without looking the view up again.
		editView.addPropertyParameter("name", "name");
		editView.addPropertyParameter("type", "type");
		editView.addPropertyParameter("subtree", "subtree");
		editView.addPropertyParameter("mask", "mask");
		editView.setTargetTaskId(SNMPv3ViewAddOrEditTask.ID_EDIT);
		editView.setActionName(EDIT_VIEW);
		
		views.addPaternWebBean(editView);

		
		// Delete view
		Control deleteView = new Control(context);
		deleteView.setName("deleteProperty");
		deleteView.addPropertyParameter("name", "name");
		// Deletion targets this same task; processActions recognises it by the action name and
		// reads the row's name parameter.
		deleteView.setTargetTaskId(ID);
		deleteView.setActionName(DELETE_VIEW);
		deleteView.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveView");
		views.addPaternWebBean(deleteView);

		
		main.addWebBean(views);
		
		// Add view
		Control addView = addButton(main, ADD_VIEW);
		addView.setTargetTaskId(SNMPv3ViewAddOrEditTask.ID_ADD);

	}

	private void setCurrentValues() throws InitializationException {
		Map[] views = null;
		try{
			// If the lookup throws NullPointerException, views stays null, and getViewPropsArray
			// turns that into an empty array, so the list is shown empty.
			views = snmpConfig.getViews();
		}catch(NullPointerException npex){
			form.initialize(context, new ViewProps[0]);
		}
		
		ViewProps[] viewsProps = ViewProps.getViewPropsArray(views, context);
		form.initialize(context, viewsProps);
		
	}
		
	
	private void processActions() throws WebException {
		// Only the delete action is handled here; edit and add are sent to the add/edit task.
		if (DELETE_VIEW.equals(context.getParams().getParameter("action"))) {
			// The name comes from the row's delete control and passes through Safe.str before the
			// view with that name is removed.
			snmpConfig.removeView(Safe.str(request.getParameter("name")));
			setUpdated();
		}
		
	}
	
	
	public static class ViewProps {

		/**
		 * A null input yields an empty array rather than null; otherwise the result has one entry
		 * per map, in the same order.
		 */
		public static ViewProps[] getViewPropsArray(Map[] viewsArray, Context context) {
			if (viewsArray == null) {
				return new ViewProps[0];
			}
			ViewProps[] views = new ViewProps[viewsArray.length];
			
			for (int i = 0; i < views.length; i++) {
				views[i] = new ViewProps();
				views[i].name = (String)viewsArray[i].get("name");
				views[i].type = (String)viewsArray[i].get("type");
				// The configuration map keys the subtree as subTree, while the column and the
				// field use subtree.
				views[i].subtree = (String)viewsArray[i].get("subTree");
				views[i].mask = (String)viewsArray[i].get("mask");
			}
			
			return views;
		}
		
		/**
		 * Fields start as empty strings, but getViewPropsArray overwrites each one with null when
		 * its key is absent from the map.
		 */
		public String name = "";
		public String type = "";
		public String subtree = "";
		public String mask = "";
	}
}
