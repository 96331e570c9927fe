/*
 * Lists the configured SNMP proxy entries in a paged table sorted by IP address, with an edit and
 * a delete control on each row and an add button below. processPage builds the form and table
 * first, then handles a delete request posted back to this task, and only then loads the current
 * proxies, so a deleted entry is already gone from the list it shows. The nested Proxy class turns
 * each ProxyEntry from snmpConfig into the string fields that the table columns read.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.ProxyEntry;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

/**
 * SNMP proxy list task.
 *
 */
public class ProxyTask 
	extends CommonTask
{
	/**
	 * Used as the delete control's target, so a delete request comes back to this same task.
	 */
	public static String ID = "snmp.ProxyTask";

	/**
	 * Sent with the edit control to ProxyAddOrEditTask; this task never handles this action
	 * itself.
	 */
	public static final String EDIT_PROXY = "editProxy";
	/**
	 * The only action that processActions acts on.
	 */
	private static final String DELETE_PROXY = "deleteProxy";
	public static final String ADD_PROXY = "addProxy";

	/**
	 * Fill in the container with controls.
	 */
	public void processPage() throws WebException 
	{
		// The controls must exist before actions are read, and a delete must run before
		// setCurrentValues so the reloaded list no longer holds the removed entry.
		this.initControls();

		// process all actions come with this reload
		this.processActions();

		// fill controls with the current values
		this.setCurrentValues();
	}

	/**
	 * Fill container with controls and group.
	 *
	 * @throws WebException
	 */
	private void initControls() throws WebException 
	{
		// initialize the Container
		form.initialize(this.context, null);
		// The name is the class's toString text, which begins with "class " followed by the fully
		// qualified class name.
		form.setName(this.getClass().toString());

		Group main = this.container.getMainGroup();
		
		form.setEnctype("multipart/form-data");
		
		// Create paged group list with proxies
		SortedGroupList proxies = new SortedGroupList(this.context);
		proxies.setName("proxies");
		// With 10 rows per page, 25 proxies span 3 pages.
		proxies.setPageSize(10);		
		proxies.setMultipage(true);		
		proxies.setDefaultSortingField("ipAddress");
		
		WebBeanValue	ipAddress;
		WebBeanValue	port;		
		WebBeanValue	type;
		WebBeanValue	subtree;
		WebBeanValue	timeout;
		WebBeanValue	readCommunity;
		WebBeanValue	writeCommunity;
		
		// Each pattern bean is one table column whose name and property name match the Proxy field
		// of the same name.
		ipAddress = new WebBeanValue(this.context);
		ipAddress.setName("ipAddress");
		ipAddress.setPropertyName("ipAddress");
		ipAddress.setDataType(new TypeString());
		proxies.addPaternWebBean(ipAddress);
		
		port = new WebBeanValue(this.context);
		port.setName("port");
		port.setPropertyName("port");
		// The column is typed as an integer even though Proxy holds the port as a string.
		port.setDataType(new TypeInteger());
		proxies.addPaternWebBean(port);
			
		type = new WebBeanValue(this.context);
		type.setName("type");
		type.setPropertyName("type");
		type.setDataType(new TypeString());
		proxies.addPaternWebBean(type);
		
		subtree = new WebBeanValue(this.context);
		subtree.setName("subtree");
		subtree.setPropertyName("subtree");
		subtree.setDataType(new TypeString());
		proxies.addPaternWebBean(subtree);
		
		timeout = new WebBeanValue(this.context);
		timeout.setName("timeout");
		timeout.setPropertyName("timeout");
		timeout.setDataType(new TypeInteger());
		proxies.addPaternWebBean(timeout);
		
		readCommunity = new WebBeanValue(this.context);
		readCommunity.setName("readCommunity");
		readCommunity.setPropertyName("readCommunity");		
		readCommunity.setDataType(new TypeString());
		proxies.addPaternWebBean(readCommunity);
		
		writeCommunity = new WebBeanValue(this.context);
		writeCommunity.setName("writeCommunity");
		writeCommunity.setPropertyName("writeCommunity");
		writeCommunity.setDataType(new TypeString());
		proxies.addPaternWebBean(writeCommunity);

		// edit proxy.
		Control editProxy = new Control(this.context);
		// Passes all seven row values to the edit task so its form can be filled from the chosen
		// row.
		editProxy.setName("editProperty");
		editProxy.addPropertyParameter("ipAddress", "ipAddress");
		editProxy.addPropertyParameter("port", "port");
		editProxy.addPropertyParameter("type", "type");
		editProxy.addPropertyParameter("subtree", "subtree");
		editProxy.addPropertyParameter("timeout", "timeout");
		editProxy.addPropertyParameter("readCommunity", "readCommunity");
		editProxy.addPropertyParameter("writeCommunity", "writeCommunity");
		editProxy.setTargetTaskId(ProxyAddOrEditTask.ID_EDIT);
		editProxy.setActionName(EDIT_PROXY);
		proxies.addPaternWebBean(editProxy);

		// delete proxy.
		Control deleteProxy = new Control(this.context);
		deleteProxy.setName("deleteProperty");
		// processActions rebuilds the ProxyEntry to remove from these same seven parameters.
		deleteProxy.addPropertyParameter("ipAddress", "ipAddress");
		deleteProxy.addPropertyParameter("port", "port");
		deleteProxy.addPropertyParameter("type", "type");
		deleteProxy.addPropertyParameter("subtree", "subtree");
		deleteProxy.addPropertyParameter("timeout", "timeout");
		deleteProxy.addPropertyParameter("readCommunity", "readCommunity");
		deleteProxy.addPropertyParameter("writeCommunity", "writeCommunity");
		deleteProxy.setTargetTaskId(ID);
		deleteProxy.setActionName(DELETE_PROXY);
		// A JavaScript confirmation using the message key runs before the delete request is sent.
		deleteProxy.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveProxy");
		proxies.addPaternWebBean(deleteProxy);

		main.addWebBean(proxies);
		
		// add button.
		Control addProxy =
			this.addButton(main, ADD_PROXY);
		addProxy.setTargetTaskId(ProxyAddOrEditTask.ID_ADD);
	}

	/**
	 * Sets current values to controls for this page.
	 *
	 * @throws InitializationException
	 */
	private void setCurrentValues()
		throws InitializationException
	{
		// If getProxies throws a NullPointerException, proxyEntries stays null, the form is set to
		// an empty array, and the lines after the catch still run and set it to an empty array
		// again.
		Vector proxyEntries = null;
		try{
			proxyEntries = snmpConfig.getProxies();
		}catch(NullPointerException npex){
			form.initialize(this.context, new Proxy[0]);
		}
		
		Proxy[] proxies = Proxy.getProxiesArray(proxyEntries);
		form.initialize(this.context, proxies);
	}

	/**
	 * Go through the parameters and based on actions take a right action
	 *
	 * @throws WebException     On Java WebException.
	 */
	private void processActions()
		throws WebException 
	{
		if (DELETE_PROXY.equals(this.context.getParams()
		    .getParameter("action"))) {
			// The entry is rebuilt from the posted row, and a type of "included" maps to true
			// while any other text maps to false.
			snmpConfig.removeProxy(
					new ProxyEntry(
							request.getParameter("ipAddress"),
							Safe.toInt(request.getParameter("port")),
							request.getParameter("subtree"),
							Safe.toInt(request.getParameter("timeout")),
							request.getParameter("readCommunity"),
							request.getParameter("writeCommunity"),
							request.getParameter("type").equals("included")),
					true
			);
			try{
				// An IOException from the reload is passed to handleOnSetException, and the page
				// is still marked updated afterwards.
				snmpConfig.reloadConfig();
			}catch(IOException ioex){
				handleOnSetException(this.context, ioex);
			}
			this.setUpdated();		
		}
	}

	/**
	 * Help class for display data.
	 *
	 */
	public static class Proxy 
		implements Serializable
	{
		/**
		 * Every field defaults to an empty string, so a column never shows null for a value that
		 * is not set.
		 */
		public String ipAddress = "";
		public String port = "";
		public String type = "";
		public String subtree = "";
		public String timeout = "";
		public String  readCommunity = "";
		public String writeCommunity = "";
		
		/**
		 * Entry conversion.
		 */
		public Proxy(ProxyEntry init) {
			this.ipAddress = init.getIpAddress();
			this.port = Integer.toString(init.getPort());
			// Writes the same "included" text that processActions compares against when rebuilding
			// an entry for deletion.
			this.type = init.isIncluded() ? "included" : "excluded";
			this.subtree = init.getSubtree();
			this.timeout = Integer.toString(init.getTimeout());
			this.readCommunity = "";
			this.writeCommunity = "";
		    
		    // The communities come only from the attributes map: a null map or a missing key
		    // leaves the field as an empty string.
		    Map attribs =  init.getAttributes();
		    
		    if(attribs == null){
		    	return;
		    }
		    
		    if(attribs.containsKey("readCommunity")){
		    	this.readCommunity = (String)attribs.get("readCommunity");
		    }
		    
		    if(attribs.containsKey("writeCommunity")){
		    	this.writeCommunity = (String)attribs.get("writeCommunity");
		    }
		}
		
		/**
		 * Conversion of Vector of ProxyEntry to Array of Proxy.
		 */
		public static Proxy[] getProxiesArray(Vector proxyEntries) {
			// A null vector yields an empty array, so the table shows no rows.
			if(proxyEntries == null){
				return new Proxy[0];
			}
			// The array keeps the vector's order, and each element is cast to ProxyEntry.
			Proxy[] proxies = new Proxy[proxyEntries.size()];
			for (int i = 0; i < proxies.length; i++) {
				ProxyEntry proxyEntry = (ProxyEntry) proxyEntries.elementAt(i);
				proxies[i] = new Proxy(proxyEntry);
			}
			return proxies;
		}
	}
}
