/*
 * Adds or edits a single SNMP v1/v2 trap sink, and is registered under both an add and an edit
 * task id. processPage builds the inputs, then handles one action. An edit request fills the
 * inputs from the posted row and stores the sink's original address, port and version in the local
 * session. applyChanges builds a TrapSink from the inputs, removes the sink it replaces, adds the
 * new one, clears the stored edit data, pops the session stack and redirects to the trap sink list
 * task.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.TrapSink;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.Serializable;

public class SNMPv1v2TrapSinkAddOrEditTask extends CommonTask
{
    /**
     * Both ids run this class; which path is taken depends on the action parameter and on the
     * session entry, not on the id.
     */
    public static String ID_ADD = "snmp.SNMPv1v2TrapSinkAddTask";
    public static String ID_EDIT = "snmp.SNMPv1v2TrapSinkEditTask";

    /**
     * The edit branch reads incoming values by these names, while applyChanges reads them by each
     * control's generated id.
     */
    public static final String TRAP_SINK_ADDRESS     = "ipAddress";
    public static final String TRAP_SINK_PORT        = "port";
    public static final String TRAP_SINK_COMMUNITY   = "community";
    public static final String VERSION               = "version";
    public static final String IS_INFORM             = "isInform";

    /**
     * Fill in the container with controls.
     */
    public void processPage() throws WebException
    {
        // initialize the Container
        ControlContainer controls = this.initControls();

        // process all actions come with this reload
        this.processActions(controls);
    }

    /**
     * Fill container with controls and group.
     *
     * @return Simple class containing all controls
     * @throws WebException
     */
    private ControlContainer initControls() throws WebException
    {
        // initialize the Container
        form.initialize(this.context, null);
        form.setName(this.getClass().toString());

        Group main = this.container.getMainGroup();

        form.setEnctype("multipart/form-data");

        // Create group for trap sink settings
        Group snmpAgentMainGroup = new Group(this.context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");

        // container for easy access to controls
        ControlContainer controlsToProcess = new ControlContainer();

        controlsToProcess.ipAddress = new Input(this.context);
        controlsToProcess.ipAddress.setName(TRAP_SINK_ADDRESS);
        controlsToProcess.ipAddress.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.ipAddress);

        controlsToProcess.port = new Input(this.context);
        controlsToProcess.port.setName(TRAP_SINK_PORT);
        controlsToProcess.port.setDataType(new TypeInteger());
        // 162 is the standard SNMP trap port and is prefilled for a new sink.
        controlsToProcess.port.setValue("162");
        snmpAgentMainGroup.addWebBean(controlsToProcess.port);

        controlsToProcess.community = new Input(this.context);
        controlsToProcess.community.setName(TRAP_SINK_COMMUNITY);
        controlsToProcess.community.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.community);

        controlsToProcess.version = new SelectOne(this.context);
        controlsToProcess.version.setName(VERSION);
        controlsToProcess.version.setDataType(new TypeInteger());
        // The labels v1 and v2 submit 1 and 2, and applyChanges parses the chosen value with
        // Integer.parseInt.
        controlsToProcess.version.setLabels(new String[] {"v1", "v2"});
        controlsToProcess.version.setValues(new String[] {"1", "2"});
        controlsToProcess.version.setDefaultValue("2");
        snmpAgentMainGroup.addWebBean(controlsToProcess.version);

        controlsToProcess.isInform = new SelectOne(this.context);
        controlsToProcess.isInform.setName(IS_INFORM);
        // applyChanges treats the sink as an inform whenever this parameter is present at all,
        // whatever its value.
        controlsToProcess.isInform.setDataType(new TypeBoolean());
        controlsToProcess.isInform.setDefaultValue("true");
        controlsToProcess.isInform.setValues(new String[] {"false"});
        snmpAgentMainGroup.addWebBean(controlsToProcess.isInform);

        // add button.
        this.addButtonApplyChanges(snmpAgentMainGroup);

        // cancel button.
        Control cancelButton = this.addButton(snmpAgentMainGroup, "cancel");
        // Cancel returns to the trap sink list at target depth 0.
        cancelButton.setTargetTaskId(SNMPv1v2TrapSinkTask.ID);
        cancelButton.setTargetDepth(0);

        main.addWebBean(snmpAgentMainGroup);

        // this call reinitialize container, but containers initialization require controls initialization (so order is important)
        form.initialize(this.context, null);

        // return block initializing container
        return controlsToProcess;
    }

    /**
     * Go through the parameters and based on actions take a right action.
     *
     * @param controls
     * @throws WebException
     */
    private void processActions(ControlContainer controls) throws WebException
    {
        // An add request stores no session entry, so a later applyChanges takes the add path with
        // the defaults set in initControls.
        if ("addTrapSink".equals(this.context.getParams().getParameter("action"))) {

        } else if ("editTrapSink".equals(this.context.getParams().getParameter("action"))) {
            this.context.getLocalSession().putValue(EditedSinkV1V2.class.getName(), new EditedSinkV1V2(
                    request.getParameter(TRAP_SINK_ADDRESS),
                    request.getParameter(TRAP_SINK_PORT),
                    request.getParameter(VERSION)
                    ));

            controls.ipAddress.setValue(request.getParameter(TRAP_SINK_ADDRESS));
            controls.port.setValue(request.getParameter(TRAP_SINK_PORT));
            controls.community.setValue(request.getParameter(TRAP_SINK_COMMUNITY));
            controls.version.setValue(request.getParameter(VERSION));
            String yes = this.context.getResourceBundle().getString("TXT_yes");
            // The incoming isInform text is compared with the localized TXT_yes string, and the
            // result sets the single value to "true" or "false".
            controls.isInform.setValues(request.getParameter(IS_INFORM).equals(yes) ? new String[] { "true" } : new String[] { "false" } );
        } else if ("applyChanges".equals(this.context.getParams().getParameter("action"))) {
            try {
                // All arguments are evaluated before any sink is removed. A NumberFormatException
                // from parseInt is an IllegalArgumentException, so it also ends up in the catch
                // below.
                TrapSink trapSink = new TrapSink(
                    ValidProps.getIpAddress(request.getParameter(controls.ipAddress.getId())),
                    ValidProps.getPort(request.getParameter(controls.port.getId())),
                    Safe.str(request.getParameter(controls.community.getId())),
                    Integer.parseInt(request.getParameter(controls.version.getId())),
                    request.getParameter(controls.isInform.getId()) == null ? false : true
                );

                // A missing session entry marks the add path.
                EditedSinkV1V2 editedSink = (EditedSinkV1V2) this.context.getLocalSession().getValue(EditedSinkV1V2.class.getName());

                if (editedSink == null) {
                    // When adding, every existing sink with the same host and port is removed
                    // whatever its version, so the new sink replaces it instead of sitting beside
                    // it.
                    TrapSink[] trapSinks = Safe.trapSinksV1V2(snmpConfig.getTrapSinks());

                    for (int i = 0; i < trapSinks.length; i++) {
                        if (trapSinks[i].getHostName().equals(trapSink.getHostName()) &&
                                trapSinks[i].getPort() == trapSink.getPort()) {
                            snmpConfig.removeTrapSink(trapSinks[i].getHostName(), trapSinks[i].getPort(), trapSinks[i].getVersion());
                        }
                    }
                } else {
                    // When editing, the sink is removed by its original values, not by the edited
                    // ones.
                    snmpConfig.removeTrapSink(editedSink.ipAddress, editedSink.port, editedSink.version);
                }

                snmpConfig.addTrapSink(trapSink);
                this.setUpdated();

                // Clearing the entry stops a later apply from being treated as an edit of this
                // sink.
                if (editedSink != null) {
                    // remove edited value information from the session
                    this.context.getLocalSession().removeValue(EditedSinkV1V2.class.getName());
                }

                // The current session level is dropped before redirecting to the list task with
                // the current page.
                this.context.getSessionStack().removeSesion();
                this.context.getTaskDispatcher().redirectToTask(SNMPv1v2TrapSinkTask.ID, this.context, this.context.getPage());
            } catch (IllegalArgumentException iaex) {
                handleOnSetException(this.context, iaex);
            }
        }
    }

    /**
     * Simple class for easy access to controls.
     */
    private class ControlContainer
    {
        /**
         * Each field is filled in initControls and read in processActions.
         */
        protected Input ipAddress = null;
        protected Input port = null;
        protected Input community = null;
        protected SelectOne version = null;
        protected SelectOne isInform = null;
    }

    /**
     * Encapsulate edited sink data.
     *
     */
    public static class EditedSinkV1V2 implements Serializable
    {
        /**
         * Port and version text are converted with Safe.toInt so they can be passed straight to
         * removeTrapSink.
         */
        public EditedSinkV1V2(String ip, String portText, String versionText)
        {
            this.ipAddress = ip;
            this.port = Safe.toInt(portText);
            this.version = Safe.toInt(versionText);
        }

        /**
         * These initial values are always overwritten by the constructor, and the outer class
         * reads the fields directly.
         */
        protected String ipAddress = "";
        protected int port = 0;
        protected int version = 0;
    }
}
