/*
 * Builds the edit form for one property serializer: a group with name and provider class inputs, a
 * repeating list of name/value property rows, and buttons to add a property and remove the
 * serializer. setPropertySerializer must be called before initialization, because the form reads
 * the serializer name into its action parameters and binds to the serializer rather than the
 * passed source. Each row's delete control sends the row's property name together with the
 * serializer name.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.WebBeanImpl;

public class PropertySerializerBean extends WebBeanImpl {

    /**
     * Serializer this form edits; set by the list bean before initialization and used as the
     * binding source in place of the source argument.
     */
    SecurityModuleConfig.PropertySerializer serializer;

    public static final String ACTION_DELETE_SER_PROPERTY = "ACTION_DELETE_SER_PROPERTY";
    public static final String ACTION_ADD_SER_PROPERTY = "ACTION_ADD_SER_PROPERTY";


    public PropertySerializerBean(Context context) {
        super(context);
    }

    public void setPropertySerializer(SecurityModuleConfig.PropertySerializer serializer) {
        this.serializer = serializer;
    }


    protected void initializeBean(Context context, Object source) throws InitializationException {
        // Children are rebuilt from scratch on every initialization, so repeated calls do not add
        // duplicate groups.
        childList.clear();

        Group serializerGroup = new Group(context);
        addWebBean(serializerGroup);
        serializerGroup.setName("serializerGroup");
        serializerGroup.setCaption("Property Serializer Params");

        Input serializerName = new Input(context);
        serializerName.setName("serializerName");
        serializerName.setPropertyName("serializerName");
        serializerName.setCaption("Serializer Name");
        serializerGroup.addWebBean(serializerName);

        Input providerClass = new Input(context);
        providerClass.setName("providerClass");
        providerClass.setPropertyName("providerClass");
        providerClass.setCaption("Provider Class");
        serializerGroup.addWebBean(providerClass);


        // Repeats the pattern beans below once for each entry of the serializer's properties,
        // binding each row's inputs to that entry.
        GroupList properties = new GroupList(context);
        properties.setName("properties");
        properties.setPropertyName("properties");
        serializerGroup.addWebBean(properties);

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
        del.setActionName(ACTION_DELETE_SER_PROPERTY);
        // Reads the current row's name property into the propertyName parameter, so the delete
        // action knows which property to drop.
        del.addPropertyParameter("propertyName", "name");
        del.addParameter("serializerName", serializer.getSerializerName());
        del.setCaption("Remove");
        del.setLabel("PROP_Remove");
        properties.addPaternWebBean(del);


        Control add = new Control(context);
        add.setActionName(ACTION_ADD_SER_PROPERTY);
        // A serializer with no name, or an empty one, has not been created yet, so the button is
        // labelled to add the serializer; otherwise it adds a property to the existing one.
        if (serializer == null || serializer.getSerializerName() == null || serializer.getSerializerName().length() == 0) {
            add.setLabel("PROP_Add_serializer");
        }
        else {
            add.setLabel("PROP_Add_property");
        }
        add.addParameter("serializerName", serializer.getSerializerName());
        add.setName("addPropertyButton");
        // Both inputs are checked client-side as required before the add action is submitted.
        add.addJavaScriptChecker(providerClass, "required");
        add.addJavaScriptChecker(serializerName, "required");
        serializerGroup.addWebBean(add);

        Control removeSerializer = new Control(context);
        removeSerializer.setActionName("ACTION_DELETE_SERIALIZER");
        removeSerializer.setLabel("PROP_Remove_Serializer");
        removeSerializer.addParameter("serializerName", serializer.getSerializerName());
        removeSerializer.setName("removeSerializer");

        serializerGroup.addWebBean(removeSerializer);

        // Passes the serializer, not the incoming source, so inputs resolve serializerName,
        // providerClass and properties against it.
        super.initializeBean(context, serializer);
    }
}
