/*
 * Serves one request of the page that edits the password-store init parameters inside the server's
 * security preferences. processPage looks up the current server's AdminService and takes the
 * preferences and their PStoreInitParams from the http session, reloading both from the server
 * when either is missing. It then builds the form: a serializer list, a properties list with name,
 * value and remove controls per row, and add and save buttons. It binds the form to the params
 * object and runs the one branch whose action string matches the request "action" parameter. Each
 * branch rebuilds a property or serializer array on the session-held object, pruning rows with
 * empty names, and then rebinds the form. Nothing reaches the server until the save action calls
 * PreferencesHelper.setPreferences with the session's prefs object.
 */
package com.ixretia.wasp.management.console.web.task.preferences;

import com.ixretia.wasp.management.console.web.task.Message;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.PropertySerializerListBean;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.Input;

import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Edits the PStoreInitParams configuration model kept in the http session:
 * its properties and its property serializers.
 */
public class PStoreInitParams extends SecureDomainConsoleTask {
	public static String ID = "preferences.PStoreInitParams";

	/**
	 * Session attribute key of the config object edited here. Without it the page reads it from
	 * the server's "SecurityPreferences" preferences.
	 */
	public static final String PSTORE_INIT_PARAMS_OBJECT = "PSTORE_INIT_PARAMS_OBJECT";

	public static final String SECURITY_PREFS_OBJECT = "SECURITY_PREFS";

	public static final String ACTION_DELETE_PROPERTY = "ACTION_DELETE_PROPERTY";

	public static final String ACTION_ADD_PROPERTY = "ACTION_ADD_PROPERTY";

	public static final String ACTION_SAVE = "ACTION_SAVE";

	public static final String ACTION_ADD_SERIALIZER = " ACTION_ADD_SERIALIZER";

	public static final String ACTION_DELETE_SERIALIZER = "ACTION_DELETE_SERIALIZER";

	public void processPage() throws WebException {

		org.ixretia.wasp.mgmt.AdminService adminService = null;
		try {
			// The API is requested with the current server's secure flag. Any exception here shows
			// an ErrorBean, initializes the form with no model and ends the page, so none of the
			// actions below run.
			adminService = (org.ixretia.wasp.mgmt.AdminService) (dm.getCurrentServer().getApi(
					org.ixretia.wasp.mgmt.AdminService.class,
					DomainManager.getInstance(context).getCurrentServer().isSecure()));
		} catch (Exception e) {
			// Some exception
			ErrorBean errorBean = new ErrorBean(context);
			errorBean.setException(e);

			context.resetIdGenerator();
			container.getMainGroup().addWebBean(errorBean);

			form.initialize(context, null);
			return;
		}

		// Read params from http session
		String action = request.getParameter("action");

		// Later requests reuse this cached preferences bean, which is the object that the save
		// action sends back to the server.
		Object prefs = httpSession.getAttribute(SECURITY_PREFS_OBJECT);

		com.garnetor.wasp.config.SecurityModuleConfig.PStoreInitParams pstoreParams = (com.garnetor.wasp.config.SecurityModuleConfig.PStoreInitParams) httpSession
				.getAttribute(PSTORE_INIT_PARAMS_OBJECT);

		// Missing prefs are read from the server's "SecurityPreferences" preferences; a missing
		// PStoreInitParams object in them ends the page with an error.
		if (prefs == null || pstoreParams == null) {

			// Hack, we have lost the prefs, probably got removed
			try {
				prefs = PreferencesHelper.getPreferenceBeanByName(adminService, "SecurityPreferences");
			} catch (AdminServiceException e) {
				throw new WebException(e.getMessage(), e);
			}
			// Both session values are replaced here even when only one was missing. The cast
			// requires the "SecurityPreferences" bean to be a SecurityModuleConfig, or a
			// ClassCastException is thrown.
			pstoreParams = ((com.garnetor.wasp.config.SecurityModuleConfig) prefs).getPStoreInitParams();
			httpSession.setAttribute(SECURITY_PREFS_OBJECT, prefs);

			if (pstoreParams == null) {
				ErrorBean errorBean = new ErrorBean(context);
				errorBean.setErrorMessage("Access pstoreParams is NULL!");

				context.resetIdGenerator();
				container.getMainGroup().addWebBean(errorBean);

				form.initialize(context, null);
				return;
			}

			// Keeping the params in the session lets add and delete edits build up over several
			// requests until the save action.
			httpSession.setAttribute(PSTORE_INIT_PARAMS_OBJECT, pstoreParams);

		}

		Group main = container.getMainGroup();

		// This does the magic of list handeling
		PropertySerializerListBean serlist = new PropertySerializerListBean(context);
		// Binds the list bean to the model's property serializers.
		serlist.setPropertyName("propertySerializers");
		main.addWebBean(serlist);

		GroupList properties = new GroupList(context);
		properties.setName("properties");
		properties.setCaption("Properties");
		// The pattern beans added below are repeated for each element of the model's properties
		// array.
		properties.setPropertyName("properties");
		main.addWebBean(properties);

		Input pname = new Input(context);
		pname.setCaption("Property");
		pname.setPropertyName("name");
		pname.setName("name");
		properties.addPaternWebBean(pname);

		Input value = new Input(context);
		value.setCaption("Value");
		value.setPropertyName("value");
		value.setName("value");
		properties.addPaternWebBean(value);

		Control del = new Control(context);
		del.setName("del");
		del.setActionName(ACTION_DELETE_PROPERTY);
		// Sends the row's name property as the request parameter "name", which the delete-property
		// branch reads.
		del.addPropertyParameter("name", "name");
		del.setCaption("Remove");
		del.setLabel("PROP_Remove");
		properties.addPaternWebBean(del);

		Control add = new Control(context);
		add.setActionName(ACTION_ADD_PROPERTY);
		add.setLabel("PROP_Add_property");
		add.setName("addPropertyButton");
		main.addWebBean(add);

		Control addSerializer = new Control(context);
		addSerializer.setActionName(ACTION_ADD_SERIALIZER);
		addSerializer.setLabel("PROP_Add_serializer");
		addSerializer.setName("addSerializer");
		main.addWebBean(addSerializer);

		Control save = new Control(context);
		save.setActionName(ACTION_SAVE);
		save.setLabel("PROP_Save_settings");
		save.setName("save");
		main.addWebBean(save);

		// Initialize, can cause exceptions due to missing bindings
		form.initialize(context, pstoreParams);

		// Adds a blank property to the serializer named by the "serializerName" request parameter.
		// This action is matched by a literal string, not by one of the constants.
		if ("ACTION_ADD_SER_PROPERTY".equals(action)) {

			// Parsing before the arrays are rebuilt copies the submitted field values into the
			// model, so values typed but not yet saved are kept.
			form.parse(context);

			String serializerName = request.getParameter("serializerName");

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[] tmpSerializers = pstoreParams
					.getPropertySerializers();

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer serializer = null;

			// Find the requested serializer
			for (int i = 0; i < tmpSerializers.length; i++) {
				com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer ser = tmpSerializers[i];
				if (ser.getSerializerName() != null
						&& ser.getSerializerName().equals(serializerName)) {
					serializer = ser;
					break;
				}
			}

			// Add property to this serializer
			if (serializer != null) {

				// Remove empty entries
				com.garnetor.wasp.config.Property[] newlist;
				// A serializer with a null properties array gets a one-element array holding just
				// the new blank property.
				if (serializer.getProperties() != null) {
					com.garnetor.wasp.config.Property list[] = serializer.getProperties();
					java.util.List newList = new java.util.ArrayList();
					for (int i = 0; i < list.length; i++) {
						com.garnetor.wasp.config.Property property = list[i];

						if (property.getName() != null && !property.getName().equals("")) {
							newList.add(property);
						}
					}

					serializer.setProperties((com.garnetor.wasp.config.Property[]) newList
							.toArray(new com.garnetor.wasp.config.Property[0]));

					// For example, properties [a, "", b] are pruned to [a, b]. A length-3 array
					// gets them at indexes 1 and 2, and the blank goes in at index 0, giving ["",
					// a, b].
					newlist = new com.garnetor.wasp.config.Property[serializer.getProperties().length + 1];
					System.arraycopy(serializer.getProperties(), 0, newlist, 1, serializer
							.getProperties().length);
				} else {
					newlist = new com.garnetor.wasp.config.Property[1];
				}

				// The blank row goes first, so it shows at the top of the list. Its empty name
				// means the next add or save prunes it if it is left unfilled.
				newlist[0] = serializer.newProperty();
				newlist[0].setName("");
				newlist[0].setValue("");

				serializer.setProperties(newlist);

			}

			// Rebinding is needed because the array length changed after the first initialize.
			form.initialize(context, pstoreParams);
		}

		// Unlike the add branches, this one does not parse the form first, so values typed on the
		// page are not applied. It drops every property of the named serializer whose name equals
		// "propertyName", and also any property with a null name.
		if ("ACTION_DELETE_SER_PROPERTY".equals(action)) {

			String serializerName = request.getParameter("serializerName");

			String propertyName = request.getParameter("propertyName");

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[] tmpSerializers = pstoreParams
					.getPropertySerializers();

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer serializer = null;

			// Find the requested serializer
			for (int i = 0; i < tmpSerializers.length; i++) {
				com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer ser = tmpSerializers[i];
				if (ser.getSerializerName() != null
						&& ser.getSerializerName().equals(serializerName)) {
					serializer = ser;
					break;
				}
			}

			com.garnetor.wasp.config.Property list[] = serializer.getProperties();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.Property property = list[i];

				if (property.getName() != null && !property.getName().equals(propertyName)) {
					newList.add(property);
				}
			}

			// Remove the Property
			serializer.setProperties((com.garnetor.wasp.config.Property[]) newList
					.toArray(new com.garnetor.wasp.config.Property[0]));

			form.initialize(context, pstoreParams);
		}

		// Prunes serializers with null or empty names, then puts a new one with an empty name and
		// an empty provider class at index 0.
		if (ACTION_ADD_SERIALIZER.equals(action)) {

			form.parse(context);

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer list[] = pstoreParams
					.getPropertySerializers();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer property = list[i];

				if (property.getSerializerName() != null
						&& !property.getSerializerName().equals("")) {
					newList.add(property);
				}
			}
			pstoreParams
					.setPropertySerializers((com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[]) newList
							.toArray(new com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[0]));

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[] newlist = new com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[pstoreParams
					.getPropertySerializers().length + 1];
			System.arraycopy(pstoreParams.getPropertySerializers(), 0, newlist, 1, pstoreParams
					.getPropertySerializers().length);

			newlist[0] = pstoreParams.newPropertySerializer();
			newlist[0].setSerializerName("");
			newlist[0].setProviderClass("");

			pstoreParams.setPropertySerializers(newlist);

			form.initialize(context, pstoreParams);
		}

		// Keeps only serializers with a non-empty name that differs from "serializerName". Blank
		// rows are dropped along with the named one, and any duplicates of that name are dropped
		// too.
		if (ACTION_DELETE_SERIALIZER.equals(action)) {
			String name = request.getParameter("serializerName");
			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer list[] = pstoreParams
					.getPropertySerializers();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer ser = list[i];

				if (ser.getSerializerName() != null && ser.getSerializerName().length() > 0
						&& !ser.getSerializerName().equals(name)) {
					newList.add(ser);
				}
			}
			pstoreParams
					.setPropertySerializers((com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[]) newList
							.toArray(new com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[0]));
			form.initialize(context, pstoreParams);
		}

		// Does the same prune-and-prepend as the serializer-property branch, but on the top-level
		// properties array.
		if (ACTION_ADD_PROPERTY.equals(action)) {

			// Get entered String
			// FIXME, does not work stable with lists and patern webbeans !!
			// Dont understand why, probably
			// something get lost between WebBean, list and patern webbean
			// Creating new Property on the bean
			// family
			form.parse(context);

			// Remove empty entries
			com.garnetor.wasp.config.Property list[] = pstoreParams.getProperties();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.Property property = list[i];

				if (property.getName() != null && !property.getName().equals("")) {
					newList.add(property);
				}
			}

			pstoreParams.setProperties((com.garnetor.wasp.config.Property[]) newList
					.toArray(new com.garnetor.wasp.config.Property[0]));

			pstoreParams.getProperties();
			com.garnetor.wasp.config.Property[] newlist = new com.garnetor.wasp.config.Property[pstoreParams
					.getProperties().length + 1];
			System.arraycopy(pstoreParams.getProperties(), 0, newlist, 1, pstoreParams
					.getProperties().length);

			newlist[0] = pstoreParams.newProperty();
			newlist[0].setName("");
			newlist[0].setValue("");

			pstoreParams.setProperties(newlist);

			form.initialize(context, pstoreParams);
		}

		// The name comes from the row's remove control. Every property with that name is removed,
		// and so is any property with a null name.
		if (ACTION_DELETE_PROPERTY.equals(action)) {
			String name = request.getParameter("name");

			com.garnetor.wasp.config.Property list[] = pstoreParams.getProperties();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.Property property = list[i];

				if (property.getName() != null && !property.getName().equals(name)) {
					newList.add(property);
				}
			}

			// Remove the Property
			pstoreParams.setProperties((com.garnetor.wasp.config.Property[]) newList
					.toArray(new com.garnetor.wasp.config.Property[0]));

			form.initialize(context, pstoreParams);
		}

		// Pruning runs in three passes before the write: top-level properties, then serializers,
		// then each remaining serializer's properties. This way no entry with an empty name is
		// stored.
		if (ACTION_SAVE.equals(action)) {
			// Get entered String
			// FIXME, does not work stable with lists and patern webbeans !!
			// Dont understand why, probably
			// something get lost between WebBean, list and patern webbean
			// Creating new Property on the bean
			// family
			form.parse(context);

			// Remove ALL empty entries

			com.garnetor.wasp.config.Property list[] = pstoreParams.getProperties();
			java.util.List newList = new java.util.ArrayList();
			for (int i = 0; i < list.length; i++) {
				com.garnetor.wasp.config.Property property = list[i];

				if (property.getName() != null && !property.getName().equals("")) {
					newList.add(property);
				}
			}

			pstoreParams.setProperties((com.garnetor.wasp.config.Property[]) newList
					.toArray(new com.garnetor.wasp.config.Property[0]));

			com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[] serializers = pstoreParams
					.getPropertySerializers();
			if (serializers != null) {
				newList = new java.util.ArrayList();
				for (int i = 0; i < serializers.length; i++) {
					com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer serializer = serializers[i];

					if (serializer.getSerializerName() != null
							&& !serializer.getSerializerName().equals("")) {
						newList.add(serializer);
					}
				}

				pstoreParams
						.setPropertySerializers((com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[]) newList
								.toArray(new com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer[0]));
			}

			// Reads the array again so the cleanup loop only visits the serializers that survived
			// the previous pass.
			serializers = pstoreParams.getPropertySerializers();
			if (serializers != null) {
				// Cleanup serializers props list
				for (int i = 0; i < serializers.length; i++) {
					com.garnetor.wasp.config.SecurityModuleConfig.PropertySerializer serializer = serializers[i];

					com.garnetor.wasp.config.Property[] serializerProperties = serializer
							.getProperties();

					java.util.List newSerializerPropList = new java.util.ArrayList();
					// A serializer whose properties array is null is left as it is.
					if (serializerProperties != null) {
						for (int j = 0; j < serializerProperties.length; j++) {
							com.garnetor.wasp.config.Property property = serializerProperties[j];

							if (property.getName() != null && !property.getName().equals("")) {
								newSerializerPropList.add(property);
							}
						}
						serializer
								.setProperties((com.garnetor.wasp.config.Property[]) newSerializerPropList
										.toArray(new com.garnetor.wasp.config.Property[0]));
					}

				}
			}

			try {
				// A failure here becomes a WebException before the message task is called, so no
				// success message is shown.
				PreferencesHelper.setPreferences(adminService, prefs);
			} catch (AdminServiceException e) {
				throw new WebException(e.getMessage(), e);
			}
			// FIXME: log success
			java.util.Map map = new java.util.HashMap();
			map.put("message", "PStore Init Parameters was successfully saved.");
			// Starts the Message task with the success text, passing the current page.
			context.getTaskDispatcher().callNewTask(Message.ID, context, context.getPage(), map);

			form.initialize(context, pstoreParams);
		}
	}
}
