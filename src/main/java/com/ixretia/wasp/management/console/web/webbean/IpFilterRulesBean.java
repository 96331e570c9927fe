/*
 * Lists IP filter rules as a table with address, netmask and action columns, and can add a remove
 * control to each row. The rules come from setIpFilterRules or, when that was never set, from the
 * source passed to initializeBean. The editable flag defaults to false and decides whether the
 * remove control is added. Both must be set before initialization, because initializeBean reads
 * them once while building the column pattern.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.webbean.datatype.TypeIpFilterAllow;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.IpFilterRule;

public class IpFilterRulesBean extends WebBeanImpl {

    /**
     * Action name fired by the remove control on each row. Code that handles the removal matches
     * on this constant.
     */
    public final static String ACTION_REMOVE_RULE = "ACTION_REMOVE_RULE";
    /**
     * Key of the parameter through which the remove control passes along the rule for its row,
     * bound to the property path ".".
     */
    public final static String IP_RULE_OBJECT = "IP_RULE_OBJECT";

    /**
     * Package-private. When this is null, the rules are expected to arrive as the source argument
     * instead.
     */
    IpFilterRule[] ipFilterRules;

    boolean editable = false;

    public IpFilterRulesBean(Context context) {
        super(context);
    }

    public IpFilterRule[] getIpFilterRules() {
        return ipFilterRules;
    }

    public void setIpFilterRules(IpFilterRule[] ipFilterRules) {
        this.ipFilterRules = ipFilterRules;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {

        // An explicitly set array takes precedence over the source argument, so the bean works
        // both with its own data and with data handed down by a parent bean.
        if (ipFilterRules != null) {
            source = ipFilterRules;
        }

        GroupList ipRulesGroupList = new GroupList(context);
        ipRulesGroupList.setName("rulesGroupList");
        addWebBean(ipRulesGroupList);

        WebBeanValue addressVal = new WebBeanValue(context);
        addressVal.setName("address");
        addressVal.setCaption("Address");
        addressVal.setPropertyName("address");
        ipRulesGroupList.addPaternWebBean(addressVal);

        WebBeanValue netmaskVal = new WebBeanValue(context);
        netmaskVal.setName("netmask");
        netmaskVal.setCaption("Netmask");
        netmaskVal.setPropertyName("netmask");
        ipRulesGroupList.addPaternWebBean(netmaskVal);

        WebBeanValue allowVal = new WebBeanValue(context);
        allowVal.setName("allow");
        allowVal.setCaption("Action");
        // TypeIpFilterAllow converts the allow property into the text shown under the "Action"
        // caption.
        allowVal.setDataType(new TypeIpFilterAllow());
        allowVal.setPropertyName("allow");
        ipRulesGroupList.addPaternWebBean(allowVal);

        // Without editable, rows carry only the three value columns and offer no action.
        if (editable) {
            Control removeControl = new Control(context);
            removeControl.setName("removeControl");
            removeControl.setLabel("remove");
            removeControl.setActionName(ACTION_REMOVE_RULE);
            removeControl.addPropertyParameter(IP_RULE_OBJECT, ".");
            removeControl.setName("removeControl");
            ipRulesGroupList.addPaternWebBean(removeControl);
        }

        // The superclass initializes the list from whichever source was chosen above.
        super.initializeBean(context, source);

    }

}
