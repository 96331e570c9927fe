/*
 * Serves the form for adding or editing an SNMP proxy entry, with the path chosen by the action
 * parameter. editProxy copies the chosen entry's request values into the controls and stores them
 * as a ProxyTask.Proxy in the local session, keyed by that class's name. applyChanges builds and
 * checks a new ProxyEntry, removes the stored entry if there is one, adds the new entry, reloads
 * the config and redirects to ProxyTask. cancel returns one level up the task stack. The session
 * value is what turns an apply into an edit, so editProxy must run before apply, and the value is
 * cleared only after a successful edit.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.ProxyEntry;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.IOException;

public class ProxyAddOrEditTask extends CommonTask
{
    public static String ID_ADD = "snmp.ProxyAddTask";
    public static String ID_EDIT = "snmp.ProxyEditTask";

    /**
     * These names serve as the control names and also as the plain request parameter names that
     * the editProxy branch reads directly.
     */
    public static final String PROXY_ADDRESS = "ipAddress";
    public static final String PROXY_PORT = "port";
    public static final String PROXY_TYPE = "type";
    public static final String SUBTREE = "subtree";
    public static final String PROXY_TIMEOUT = "timeout";
    public static final String PROXY_READ_COMMUNITY = "readCommunity";
    public static final String PROXY_WRITE_COMMUNITY = "writeCommunity";
    
    public ProxyAddOrEditTask()
    {
    } 


    /**
     * Nothing here loads values from snmpConfig; only the editProxy branch fills the controls, so
     * every other request shows empty fields or the fields as rebuilt.
     */
    public void processPage() throws WebException
    {
        ControlContainer controls = initControls();

        processActions(controls);
    }

    private ControlContainer initControls() throws WebException
    {
        form.initialize(context, null);
        form.setName(getClass().toString());
        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");
        
        // main group
        Group snmpAgentMainGroup = new Group(context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");
        
        // variable controls contains all other controls.
        ControlContainer controlsToProcess = new ControlContainer();
        
        /* IP ADDRESS */
        controlsToProcess.ipAddress = new Input(context);
        controlsToProcess.ipAddress.setName(PROXY_ADDRESS);
        controlsToProcess.ipAddress.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.ipAddress);

        /* PORT */
        controlsToProcess.port = new Input(context);
        controlsToProcess.port.setName(PROXY_PORT);
        controlsToProcess.port.setDataType(new TypeInteger());
        snmpAgentMainGroup.addWebBean(controlsToProcess.port);

        /* TYPE */
        controlsToProcess.type = new SelectOne(context);
        controlsToProcess.type.setName(PROXY_TYPE);
        controlsToProcess.type.setDataType(new TypeString());
        // The labels come from the resource bundle, but the submitted values stay fixed; only
        // "included" becomes true in the ProxyEntry, and any other value becomes false.
        controlsToProcess.type.setLabels(new String[] {context.getResourceBundle().getString("TXT_included"),
        		context.getResourceBundle().getString("TXT_excluded")});
        controlsToProcess.type.setValues(new String[] {"included", "excluded"});

        snmpAgentMainGroup.addWebBean(controlsToProcess.type);
        
        /* SUBTREE */
        controlsToProcess.subtree = new Input(context);
        controlsToProcess.subtree.setName(SUBTREE);
        controlsToProcess.subtree.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.subtree);
        
        /* TIMEOUT */
        controlsToProcess.timeout = new Input(context);
        controlsToProcess.timeout.setName(PROXY_TIMEOUT);
        // Timeout is held as text but is parsed to an int by ValidProps.getTimeout when the entry
        // is built.
        controlsToProcess.timeout.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.timeout);
        
        /* READ COMMUNITY */
        controlsToProcess.readCommunity = new Input(context);
        controlsToProcess.readCommunity.setName(PROXY_READ_COMMUNITY);
        controlsToProcess.readCommunity.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.readCommunity);
        
        /* WRITE COMMUNITY */
        controlsToProcess.writeCommunity = new Input(context);
        controlsToProcess.writeCommunity.setName(PROXY_WRITE_COMMUNITY);
        controlsToProcess.writeCommunity.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.writeCommunity);
        
        /* BUTTONS */
        addButtonApplyChanges(snmpAgentMainGroup);       
        // The cancel button is aimed at the ProxyTask list at depth 0.
        Control cancelButton = addButton(snmpAgentMainGroup, "cancel");
        cancelButton.setTargetTaskId(ProxyTask.ID);
        cancelButton.setTargetDepth(0);

        main.addWebBean(snmpAgentMainGroup);
        form.initialize(context, null);

        return controlsToProcess;
    }


    private void processActions(ControlContainer controls) throws WebException
    {
        // With addProxy, the form is left exactly as initControls built it.
        if ("addProxy".equals(context.getParams().getParameter("action")));
        else if ("editProxy".equals(context.getParams().getParameter("action")))
        {
			// Parameters are read by plain name rather than by control id. The Proxy built from
			// them is what applyChanges later uses to find and remove the original entry.
			context.getLocalSession().putValue((proxyClass == null ? (proxyClass = classForName("com.ixretia.wasp.management.console.web.task.snmp.ProxyTask$Proxy")) : proxyClass).getName(),
										   new ProxyTask.Proxy(new ProxyEntry(request.getParameter(PROXY_ADDRESS),
																Safe.toInt(request.getParameter(PROXY_PORT)),
																request.getParameter(SUBTREE),
																ValidProps.getTimeout(request.getParameter(PROXY_TIMEOUT)),
																request.getParameter(PROXY_READ_COMMUNITY),
																request.getParameter(PROXY_WRITE_COMMUNITY),
																request.getParameter(PROXY_TYPE).equals("included")
																)));
			
			// The controls are prefilled with the same raw values, so the form opens showing the
			// entry being edited.
			controls.ipAddress.setValue(request.getParameter(PROXY_ADDRESS));
			controls.port.setValue(request.getParameter(PROXY_PORT));
			controls.subtree.setValue(request.getParameter(SUBTREE));
			controls.timeout.setValue(request.getParameter(PROXY_TIMEOUT));
			controls.readCommunity.setValue(request.getParameter(PROXY_READ_COMMUNITY));
			controls.
			writeCommunity.setValue(request.getParameter(PROXY_WRITE_COMMUNITY));
			controls.type.setValue(request.getParameter(PROXY_TYPE));
        }
        else if ("applyChanges".equals(context.getParams().getParameter("action")))
        {
        	try
        	{
        		// A stored entry means this is an edit. The old entry is removed (once the new one
        		// is valid) before the new one is added, so the edit replaces it. With nothing
        		// stored, apply only adds.
        		ProxyTask.Proxy editedProxy = (ProxyTask.Proxy) context.getLocalSession().getValue((proxyClass == null ? (proxyClass = classForName("com.ixretia.wasp.management.console.web.task.snmp.ProxyTask$Proxy")) : proxyClass).getName());
           
            	// For example, a blank subtree becomes an empty string and is rejected here,
            	// before any proxy is touched.
            	String subtree = Safe.str(request.getParameter(controls.subtree.getId()));
            	if (subtree.length() == 0)
            	{
            		throw new IllegalArgumentException("Subtree must not be empty");
            	}
            	
        		// Building the new entry first runs every ValidProps check before removeProxy.
        		// Invalid input therefore throws while the original entry is still configured.
        		ProxyEntry proxyEntry = new ProxyEntry(ValidProps.getIpAddress(request.getParameter(controls.ipAddress.getId())),
										ValidProps.getPort(request.getParameter(controls.port.getId())),
										subtree,
										ValidProps.getTimeout(request.getParameter(controls.timeout.getId())),
										Safe.str(request.getParameter(controls.readCommunity.getId())),
										Safe.str(request.getParameter(controls.writeCommunity.getId())),
										Safe.str(request.getParameter(controls.type.getId())).equals("included"));

        		if (editedProxy != null)
        		{
					// The old entry is rebuilt from the stored Proxy's string fields, with port
					// and timeout converted by Safe.toInt, and that rebuilt entry is what
					// removeProxy receives.
					snmpConfig.removeProxy(new ProxyEntry(
								editedProxy.ipAddress,
								Safe.toInt(editedProxy.port),
								editedProxy.subtree,
								Safe.toInt(editedProxy.timeout),
								editedProxy.readCommunity,
								editedProxy.writeCommunity,
								editedProxy.type.equals("included")), true);
        		}

        		// The add is followed by reloadConfig, so the reload sees the removal and the
        		// addition together.
        		snmpConfig.addProxy(proxyEntry, true);
                        snmpConfig.reloadConfig();
        		
        		setUpdated();
        		
				// The session key is removed only after a successful edit. A failed apply keeps
				// it, so a retry still replaces the original entry.
				if (editedProxy != null)
                context.getLocalSession().removeValue((proxyClass == null ? (proxyClass = classForName("com.ixretia.wasp.management.console.web.task.snmp.ProxyTask$Proxy")) : proxyClass).getName());
				
        		// This task's session stack entry is popped before the redirect to the ProxyTask
        		// list.
        		context.getSessionStack().removeSesion();
				context.getTaskDispatcher().redirectToTask(ProxyTask.ID, context, context.getPage());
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
        else if ("cancel".equals(context.getParams().getParameter("action")))
        {
        	// Cancel returns without saving, and a Proxy stored by editProxy is left in the local
        	// session.
        	context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }
    }
    
    private class ControlContainer
    {
        protected Input ipAddress = null;
        protected Input port = null;
        protected SelectOne type = null;
        protected Input subtree = null;
        protected Input timeout = null;
        protected Input readCommunity = null;
        protected Input writeCommunity = null;
    }
    
    // lazily resolved class used as the session key of the edited proxy
    static Class proxyClass;
    
	/**
	 * The checked ClassNotFoundException is converted to NoClassDefFoundError, so the inline lazy
	 * lookups in processActions need no try/catch. After the first lookup, the result is cached in
	 * proxyClass.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
        catch (ClassNotFoundException e)
        {
			throw new NoClassDefFoundError(e.getMessage());
        }
	}
}
