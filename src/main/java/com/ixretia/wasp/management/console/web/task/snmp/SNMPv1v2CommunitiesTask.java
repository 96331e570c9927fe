package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.datatype.TypeString;

/**
 * Edit read/write community strings task.
 */
public class SNMPv1v2CommunitiesTask extends CommonTask
{
    /**
     * Task identifier used to dispatch to this page.
     */
    public static String ID = "snmp.SNMPv1v2CommunitiesTask";

    private static final String READ_COMMUNITY = "readCommunity";
    private static final String WRITE_COMMUNITY = "writeCommunity";

    /**
     * Fill in the container with controls.
     */
    public void processPage() throws WebException {

        // initialize the Container
        ControlContainer controls = this.initControls();

        // process all actions come with this reload
        this.processActions(controls);

        // fill controls with the values
        this.setCurrentValues(controls);
    }

    /**
     * Fill container with controls and group.
     *
     * @return Simple class containing all controls
     * @throws WebException
     */
    private ControlContainer initControls() throws WebException {
        // initialize the Container
        form.initialize(this.context, null);
        form.setName(this.getClass().toString());

        Group main = this.container.getMainGroup();

        form.setEnctype("multipart/form-data");

        // Create group for community settings
        Group snmpAgentMainGroup = new Group(this.context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");

        // container for easy access to controls
        ControlContainer controlsToProcess = new ControlContainer();

        // Add read community input
        controlsToProcess.readCommunity = new Input(this.context);
        controlsToProcess.readCommunity.setName(READ_COMMUNITY);
        controlsToProcess.readCommunity.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.readCommunity);

        // Add write community input
        controlsToProcess.writeCommunity = new Input(this.context);
        controlsToProcess.writeCommunity.setName(WRITE_COMMUNITY);
        controlsToProcess.writeCommunity.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.writeCommunity);

        // add button.
        this.addButtonApplyChanges(snmpAgentMainGroup);

        main.addWebBean(snmpAgentMainGroup);

        // this call reinitialize container, but containers initialization require controls initialization (so order is important)
        form.initialize(this.context, null);

        // return block initializing container
        return controlsToProcess;
    }

    /**
     * Sets current values to controls for this page.
     *
     * @param controls
     */
    private void setCurrentValues(ControlContainer controls) {
        // Runs after processActions, so just-applied communities are shown straight from the
        // config.
        controls.readCommunity.setValue(this.getCommunities(snmpConfig.getReadCommunities()));
        controls.writeCommunity.setValue(this.getCommunities(snmpConfig.getWriteCommunities()));
    }

    /**
     * Go through the parameters and based on actions take a right action
     *
     * @param controls Container with controls
     * @throws WebException
     */
    private void processActions(ControlContainer controls) throws WebException {
        // Only applyChanges writes to the config. Any other reload just displays the current
        // values.
        if (!"applyChanges".equals(this.context.getParams().getParameter("action"))) {
            return;
        }

        // Parameters are looked up by the control's generated id, not by the READ_COMMUNITY name.
        // The raw value goes through Safe.str before being stored.
        snmpConfig.setReadCommunities(Safe.str(request.getParameter(controls.readCommunity.getId())));
        snmpConfig.setWriteCommunities(Safe.str(request.getParameter(controls.writeCommunity.getId())));


        this.setUpdated();
    }

    /**
     * Simple class for easy access to controls.
     */
    private class ControlContainer {
        /**
         * These stay null until initControls fills them in.
         */
        protected Input readCommunity = null;
        protected Input writeCommunity = null;
    }
}
