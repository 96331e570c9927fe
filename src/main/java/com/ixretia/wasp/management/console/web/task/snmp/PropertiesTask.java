/*
 * Renders and saves the SNMP agent settings page. processPage builds a fresh set of form controls
 * on each request and applies the submitted values to snmpConfig only when the action parameter is
 * applyChanges. It then fills the controls from snmpConfig, so the page shows what the
 * configuration now holds. All checked values are parsed before the first setter runs, so a
 * rejected value leaves snmpConfig untouched. Errors from checking or saving go to
 * handleOnSetException, and the inner ControlContainer carries the control references from the
 * build step to the other two steps.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.SnmpOID;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.IOException;

public class PropertiesTask extends CommonTask
{
    public static final String ID = "snmp.PropertiesTask";


    // Names of the single property controls
    private static final String AGENT_VERSION = "snmpAgentPropertyVersion";
    private static final String AGENT_PORT = "snmpAgentPropertyPort";
    private static final String AGENT_SYSOBJECTID = "snmpAgentPropertySysObjectID";
    private static final String AGENT_IPADDRESS = "snmpAgentPropertyIPAddress";
    private static final String AGENT_ENGINEID = "snmpAgentPropertyEngineID";
    private static final String AGENT_MAXPACKETSIZE = "snmpAgentPropertyMaxPacketSize";
    private static final String AGENT_INFORMTIMEOUT = "snmpAgentPropertyInformTimeout";
    private static final String AGENT_INFORMRETRIES = "snmpAgentPropertyInformRetries";
    private static final String AGENT_BOOTS = "snmpAgentPropertyBoots";
    private static final String AGENT_ENABLE_THREADPOOL = "snmpAgentPropertyEnableThreadPool";

    /**
     * Builds the controls, processes the submitted action and
     * then shows the current configuration values.
     */
    public void processPage() throws WebException
    {
        // The order matters: the controls must exist before processActions can read their ids.
        // setCurrentValues runs last, so a successful save shows the new values and a rejected one
        // shows the stored values instead of the bad input.
        ControlContainer controls = initControls();
        processActions(controls);
        setCurrentValues(controls);
    }

    private ControlContainer initControls() throws WebException
    {
        // The form is initialized here, before it is named, and again after every control has been
        // added to the main group.
        form.initialize(context, null);
        form.setName(getClass().toString());

        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");
        // variable controls contains all other controls.
        ControlContainer controlsToProcess = new ControlContainer();
        // SNMP AGENT PROPERTIES
        Group subgroup = new Group(context);
        // Five groups share this name and an empty caption: version and port; sysObjectID, IP
        // address and engine ID; packet size, inform timeout and retries; boots; and the thread
        // pool switch.
        subgroup.setName("snmpPluginSingleGroup");
        subgroup.setCaption("");

        controlsToProcess.snmpAgentPropertyVersion = new SelectOne(context);
        controlsToProcess.snmpAgentPropertyVersion.setName(AGENT_VERSION);
        controlsToProcess.snmpAgentPropertyVersion.setDataType(new TypeInteger());
        // Labels and values pair by position, so the label v1 submits 1 and v3 submits 3. The
        // default of 2 is overwritten by setCurrentValues with the stored version.
        controlsToProcess.snmpAgentPropertyVersion.setLabels(new String[] {"v1", "v2", "v3"});
        controlsToProcess.snmpAgentPropertyVersion.setValues(new String[] {"1", "2", "3"});
        controlsToProcess.snmpAgentPropertyVersion.setDefaultValue("2");
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyVersion);

        controlsToProcess.snmpAgentPropertyPort = new Input(context);
        controlsToProcess.snmpAgentPropertyPort.setName(AGENT_PORT);
        controlsToProcess.snmpAgentPropertyPort.setDataType(new TypeInteger());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyPort);
        main.addWebBean(subgroup);

        subgroup = new Group(context);
        subgroup.setName("snmpPluginSingleGroup");
        subgroup.setCaption("");

        controlsToProcess.snmpAgentPropertySysObjectID = new Input(context);
        controlsToProcess.snmpAgentPropertySysObjectID.setName(AGENT_SYSOBJECTID);
        controlsToProcess.snmpAgentPropertySysObjectID.setDataType(new TypeString());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertySysObjectID);

        controlsToProcess.snmpAgentPropertyIPAddress = new Input(context);
        controlsToProcess.snmpAgentPropertyIPAddress.setName(AGENT_IPADDRESS);
        controlsToProcess.snmpAgentPropertyIPAddress.setDataType(new TypeString());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyIPAddress);

        controlsToProcess.snmpAgentPropertyEngineID = new Input(context);
        controlsToProcess.snmpAgentPropertyEngineID.setName(AGENT_ENGINEID);
        controlsToProcess.snmpAgentPropertyEngineID.setDataType(new TypeString());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyEngineID);
        main.addWebBean(subgroup);

        subgroup = new Group(context);
        subgroup.setName("snmpPluginSingleGroup");
        subgroup.setCaption("");

        controlsToProcess.snmpAgentPropertyMaxPacketSize = new Input(context);
        controlsToProcess.snmpAgentPropertyMaxPacketSize.setName(AGENT_MAXPACKETSIZE);
        controlsToProcess.snmpAgentPropertyMaxPacketSize.setDataType(new TypeInteger());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyMaxPacketSize);

        controlsToProcess.snmpAgentPropertyInformTimeout = new Input(context);
        controlsToProcess.snmpAgentPropertyInformTimeout.setName(AGENT_INFORMTIMEOUT);
        controlsToProcess.snmpAgentPropertyInformTimeout.setDataType(new TypeInteger());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyInformTimeout);

        controlsToProcess.snmpAgentPropertyInformRetries = new Input(context);
        controlsToProcess.snmpAgentPropertyInformRetries.setName(AGENT_INFORMRETRIES);
        controlsToProcess.snmpAgentPropertyInformRetries.setDataType(new TypeInteger());
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyInformRetries);
        main.addWebBean(subgroup);

        subgroup = new Group(context);
        subgroup.setName("snmpPluginSingleGroup");
        subgroup.setCaption("");

        // Boots is a WebBeanValue rather than an Input, and processActions never reads it back, so
        // the engine boot count is displayed but cannot be changed from this page.
        controlsToProcess.snmpAgentPropertyBoots = new WebBeanValue(context);
        controlsToProcess.snmpAgentPropertyBoots.setName(AGENT_BOOTS);
        controlsToProcess.snmpAgentPropertyBoots.setDataType(new TypeInteger());
        
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyBoots);
        main.addWebBean(subgroup);
        
        subgroup = new Group(context);
        subgroup.setName("snmpPluginSingleGroup");
        subgroup.setCaption("");
        
        controlsToProcess.snmpAgentPropertyEnableThreadPool = new SelectOne(context);
        controlsToProcess.snmpAgentPropertyEnableThreadPool.setName(AGENT_ENABLE_THREADPOOL);
        controlsToProcess.snmpAgentPropertyEnableThreadPool.setDataType(new TypeBoolean());
        // This default selection is replaced in setCurrentValues, which always sets the value from
        // snmpConfig.isUseThreadPool().
        controlsToProcess.snmpAgentPropertyEnableThreadPool.setDefaultValue("true");
        subgroup.addWebBean(controlsToProcess.snmpAgentPropertyEnableThreadPool);
        main.addWebBean(subgroup);

        addButtonApplyChanges(main);
        form.initialize(context, null);

        return controlsToProcess;
    }

    private void setCurrentValues(ControlContainer controls)
    {
        // Integer settings are turned into text for the controls; for example, a stored port of
        // 161 is shown as "161".
        controls.snmpAgentPropertyVersion.setValue(Integer.toString(snmpConfig.getVersion()));
        controls.snmpAgentPropertyPort.setValue(Integer.toString(snmpConfig.getPort()));
        // The object ID, IP address and engine ID are passed through the Safe helpers before being
        // turned into text.
        controls.snmpAgentPropertySysObjectID.setValue(Safe.oid(snmpConfig.getSysObjectID()).toString());
        controls.snmpAgentPropertyIPAddress.setValue(Safe.str(snmpConfig.getIpAddress()));
        // The engine ID bytes are decoded with the platform default charset. This matches
        // processActions, which hands the submitted text back to setEngineID as a String.
        controls.snmpAgentPropertyEngineID.setValue(new String(Safe.bytes(snmpConfig.getEngineID()))); //set Engine ID as String type
        controls.snmpAgentPropertyMaxPacketSize.setValue(Integer.toString(snmpConfig.getMaxPacketSize()));
        controls.snmpAgentPropertyInformTimeout.setValue(Integer.toString(snmpConfig.getInformTimeout()));
        controls.snmpAgentPropertyInformRetries.setValue(Integer.toString(snmpConfig.getInformRetries()));
        controls.snmpAgentPropertyBoots.setValue(Integer.toString(snmpConfig.getEngineBoots()));
        
        // The selection is given as a one-element array of "true" or "false", which matches the
        // TypeBoolean data type set on this control.
        controls.snmpAgentPropertyEnableThreadPool.setValues(new String[]{snmpConfig.isUseThreadPool() ? "true" : "false"});
    }

    private void processActions(ControlContainer controls) throws WebException
    {
        // return unless the apply action was submitted
        if (!"applyChanges".equals(context.getParams().getParameter("action")))
        {
            return;
        }
        
        // Both catch blocks send validation and save failures to handleOnSetException, and
        // setUpdated is reached only when every parse, setter and save succeeds.
        try
        {
            // Read and check the remaining values before any setter touches snmpConfig
            int port = ValidProps.getPort(request.getParameter(controls.snmpAgentPropertyPort.getId()));
            SnmpOID sysObjectID = ValidProps.getSysObjectID(request.getParameter(controls.snmpAgentPropertySysObjectID.getId()));
            int maxPacketSize = ValidProps.getMaxPacketSize(request.getParameter(controls.snmpAgentPropertyMaxPacketSize.getId()));
            int informTimeout = ValidProps.getTimeout(request.getParameter(controls.snmpAgentPropertyInformTimeout.getId()));
            int informRetries = ValidProps.getInformRetries(request.getParameter(controls.snmpAgentPropertyInformRetries.getId()));

            // getVersion is evaluated as the argument before setVersion runs, so an invalid
            // version still throws before any setter has changed snmpConfig.
            snmpConfig.setVersion(ValidProps.getVersion(request.getParameter(controls.snmpAgentPropertyVersion.getId())));
            snmpConfig.setPort(port);
            snmpConfig.setSysObjectID(sysObjectID);
            // The IP address and engine ID are not checked by ValidProps; they only pass through
            // Safe.str, so they are stored as typed.
            snmpConfig.setIpAddress(Safe.str(request.getParameter(controls.snmpAgentPropertyIPAddress.getId())));
            snmpConfig.setEngineID(Safe.str(request.getParameter(controls.snmpAgentPropertyEngineID.getId())));
            snmpConfig.setMaxPacketSize(maxPacketSize);
            snmpConfig.setInformTimeout(informTimeout);
            snmpConfig.setInformRetries(informRetries);
            // The flag is true whenever the parameter is present at all, whatever its value, and
            // false only when the request omits it.
            snmpConfig.setUseThreadPool(request.getParameter(controls.snmpAgentPropertyEnableThreadPool.getId()) != null);
            
            // save runs after every setter has been applied. If it throws IOException, the
            // in-memory snmpConfig already holds the new values, even though the error is
            // reported.
            snmpConfig.save();

            // This is reached only after save returns normally.
            setUpdated();
        }
        catch (IllegalArgumentException iaex)
        {
            handleOnSetException(context, iaex);
        }
        catch (IOException ioex)
        {
            handleOnSetException(context, ioex);
        }
    }
    

    // FORM CONTROLLERS.
    private class ControlContainer
    {
        /**
         * Each field stays null until initControls assigns it. processActions and setCurrentValues
         * dereference these fields without checks, so they must run after initControls.
         */
        protected SelectOne snmpAgentPropertyVersion = null;
        protected Input snmpAgentPropertyPort = null;
        protected Input snmpAgentPropertySysObjectID = null;
        protected Input snmpAgentPropertyIPAddress = null;
        protected Input snmpAgentPropertyEngineID = null;
        protected Input snmpAgentPropertyMaxPacketSize = null;
        protected Input snmpAgentPropertyInformTimeout = null;
        protected Input snmpAgentPropertyInformRetries = null;
        protected WebBeanValue snmpAgentPropertyBoots = null;
        protected SelectOne snmpAgentPropertyEnableThreadPool = null;
    }
}
