/*
 * Builds the SNMP v1/v2 trap sink page: a paged, sortable table with one row per configured sink,
 * edit and delete links on each row, and an add button, and it carries out row deletion.
 * processPage runs three steps in order: build the beans, apply any delete action, then load the
 * current sinks. Loading comes last so a sink removed in this request is already gone from the
 * table it renders. TrapSinkProps turns each TrapSink into a bean of strings, and the table's
 * pattern beans read its public fields by property name.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.TrapSink;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

/**
 * Page displays table of trap sinks grouped in one table.
 * 
 * Each row has edit/delete controls. "add" button -
 * redirect to SNMPv1v2TrapSinkAddOrEditTask.
 */
public class SNMPv1v2TrapSinkTask extends CommonTask {
    /**
     * Used as the delete control's target, so a delete request posts back to this same task.
     */
    public static String ID = "snmp.SNMPv1v2TrapSinkTask";
    
    public static final String EDIT_TRAP_SINK = "editTrapSink";
    private static final String DELETE_TRAP_SINK = "deleteTrapSink";
    public static final String ADD_TRAP_SINK = "addTrapSink";
    /**
     * Property read by the inform column. It holds the localized yes or no text for sinks above
     * version 1 and an empty string otherwise.
     */
    public static final String IS_INFORM_TO_DISPLAY = "isInformToDisplay";
    
    public void processPage() throws WebException{
        initControls();
        processActions();
        
        setCurrentValues();
    }

    private void initControls() throws WebException {
        // The form starts with no data while the beans are built; setCurrentValues binds the real
        // rows afterwards.
        form.initialize(context, null);
        form.setName(getClass().toString());
        Group main = container.getMainGroup();
        
        form.setEnctype("multipart/form-data");
        
      //sorted list
        SortedGroupList trapSinks = new SortedGroupList(context);
        trapSinks.setName("trapSinks");
        // Ten rows per page, with paging turned on, and rows sorted by ipAddress unless the user
        // picks another column.
        trapSinks.setPageSize(10);
        trapSinks.setMultipage(true);
        trapSinks.setDefaultSortingField("ipAddress");
        
        WebBeanValue ipAddress = new WebBeanValue(context);
        ipAddress.setName("ipAddress");
        ipAddress.setPropertyName("ipAddress");
        ipAddress.setDataType(new TypeString());
        // A pattern bean is repeated for each row and shows that row object's property of the same
        // name.
        trapSinks.addPaternWebBean(ipAddress);
        
        WebBeanValue port = new WebBeanValue(context);
        port.setName("port");
        port.setPropertyName("port");
        port.setDataType(new TypeString());
        trapSinks.addPaternWebBean(port);

        WebBeanValue community = new WebBeanValue(context);
        community.setName("community");
        community.setPropertyName("community");
        community.setDataType(new TypeString());
        trapSinks.addPaternWebBean(community);

        WebBeanValue version = new WebBeanValue(context);
        version.setName("version");
        version.setPropertyName("version");
        version.setDataType(new TypeString());
        trapSinks.addPaternWebBean(version);
        
        WebBeanValue isInform = new WebBeanValue(context);
        isInform.setName("isInform");
        // The column is named isInform but reads isInformToDisplay, so version 1 sinks show a
        // blank cell instead of yes or no.
        isInform.setPropertyName(IS_INFORM_TO_DISPLAY);
        isInform.setDataType(new TypeString());
        trapSinks.addPaternWebBean(isInform);
        
        Control editTrapSink = new Control(context);
        editTrapSink.setName("editProperty");
        editTrapSink.addPropertyParameter("ipAddress", "ipAddress");
        editTrapSink.addPropertyParameter("port", "port");
        editTrapSink.addPropertyParameter("community", "community");
        editTrapSink.addPropertyParameter("version", "version");
        editTrapSink.addPropertyParameter("isInform", "isInform");
        editTrapSink.setTargetTaskId(SNMPv1v2TrapSinkAddOrEditTask.ID_EDIT);
        editTrapSink.setActionName(EDIT_TRAP_SINK);
        trapSinks.addPaternWebBean(editTrapSink);
        
        Control deleteTrapSink = new Control(context);
        deleteTrapSink.setName("deleteProperty");
        // The delete control carries only ipAddress, port and version, which are exactly the three
        // values processActions reads to pick the sink; community is not needed to remove one.
        deleteTrapSink.addPropertyParameter("ipAddress", "ipAddress");
        deleteTrapSink.addPropertyParameter("port", "port");
        deleteTrapSink.addPropertyParameter("version", "version");
        deleteTrapSink.setTargetTaskId(ID);
        deleteTrapSink.setActionName(DELETE_TRAP_SINK);
        // Delete runs only after a JavaScript confirmation that uses the MSG_RemoveTrapSink
        // message key.
        deleteTrapSink.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveTrapSink");
        trapSinks.addPaternWebBean(deleteTrapSink);
        
        main.addWebBean(trapSinks);
        
        
        Control addTrapSink = addButton(main, ADD_TRAP_SINK);
        addTrapSink.setTargetTaskId(SNMPv1v2TrapSinkAddOrEditTask.ID_ADD);

    }
    
    private void setCurrentValues() throws InitializationException {
        // trapSinks stays null if reading the configuration throws NullPointerException;
        // getTrapSinkPropsArray turns null into an empty array, so the table is then bound with no
        // rows.
        TrapSink[] trapSinks = null;
        try{
            trapSinks = Safe.trapSinksV1V2(snmpConfig.getTrapSinks());
        } catch (NullPointerException npex){
            form.initialize(context, new TrapSinkProps[0]);
        }
        TrapSinkProps[] trapSinksProps = TrapSinkProps.getTrapSinkPropsArray(trapSinks, context);
        form.initialize(context, trapSinksProps);        
    }

    private void processActions()throws WebException{
        // The action name comes from the context parameters, while the sink's key values are read
        // straight from the request.
        if (DELETE_TRAP_SINK.equals(context.getParams().getParameter("action"))){
            // Port and version go through Integer.parseInt, so a missing or non-numeric value
            // throws NumberFormatException out of processPage, and nothing is removed or marked
            // updated.
            snmpConfig.removeTrapSink(Safe.str(request.getParameter("ipAddress")),
                    Integer.parseInt(request.getParameter("port")),
                    Integer.parseInt(request.getParameter("version")));
            setUpdated();            
        }
    }

    
    /**
     * Row bean for the trap sink table; its public field names match the property names used by
     * the pattern beans and the edit and delete controls.
     */
    public static class TrapSinkProps{
        public TrapSinkProps(){
            
        }

        /**
         * Returns an empty array for null input; otherwise it returns one bean per sink, in the
         * same order. Example: a version 2 inform sink gets version "2" and both isInform and
         * isInformToDisplay set to the TXT_yes text. A version 1 sink gets isInformToDisplay "".
         */
        public static TrapSinkProps[] getTrapSinkPropsArray(TrapSink[] trapSinkArray, Context context) {
            if (null == trapSinkArray){
                return new TrapSinkProps[0];
            }
            TrapSinkProps[] trapSinks = new TrapSinkProps[trapSinkArray.length];
            for (int i = 0 ; i < trapSinks.length; i++){
                trapSinks[i] = new TrapSinkProps();
                trapSinks[i].ipAddress = trapSinkArray[i].getHostName();
                trapSinks[i].port = Integer.toString(trapSinkArray[i].getPort());
                trapSinks[i].community = trapSinkArray[i].getCommunity();
                trapSinks[i].version = Integer.toString(trapSinkArray[i].getVersion());
                trapSinks[i].isInform = trapSinkArray[i].isInform() ?
                        context.getResourceBundle().getString("TXT_yes") :
                        context.getResourceBundle().getString("TXT_no");
                trapSinks[i].isInformToDisplay = trapSinkArray[i].getVersion() > 1 ? trapSinks[i].isInform : "";
            }
            return trapSinks;
        }

        public String ipAddress = "";
        public String port = "";
        public String community = "";
        public String version = "";
        /**
         * These defaults hold only for a bean built directly; getTrapSinkPropsArray overwrites
         * every field.
         */
        public String isInform = "no";
        public String isInformToDisplay = "no";
        
    }
}
