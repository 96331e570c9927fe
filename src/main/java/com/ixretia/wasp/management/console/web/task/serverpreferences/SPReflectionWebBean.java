/*
 * Builds an editable web form group for one server preference set. do_refresh fetches the
 * preferences from the admin service as a DOM, either server-wide or for one endpoint, and turns
 * them into a bean held in reflectedObject; "SecurityProviders" is edited through a wrapper object
 * instead. preInitialize rebuilds the child web beans from that object through parseBean, which
 * returns a map from property path to editable input. sync writes changed inputs back into the
 * object, and do_apply sends the object to the server and reloads it. doSync and preInitialize
 * each run the first do_refresh lazily, and the dirty state shows as a leading "*" on the caption.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.garnetor.debug.Category;
import com.garnetor.util.xml.DOMWriter;
import com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers.SecurityProvidersWrapper;
import com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers.WrappedSecurityProviders;
import com.ixretia.wasp.management.console.web.webbean.ContextHelpBean;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.wasp.mgmt.preferences.security.SecurityProviders;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.webbean.Control;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.DataType;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

public  class
SPReflectionWebBean
extends Group
implements Serializable   {

  protected static Category cat = Category.getCategory("com.ixretia.wasp.management.console.web.task.serverpreferences.SPReflectionWebBean");

  /**
   * Passed to SPReflectionHelper.getAllNames, and decides whether preInitialize adds the "Apply
   * Changes" control.
   */
  protected boolean RW;

  protected Object reflectedObject;
  
  /**
   * Set after the first successful do_refresh in doSync or preInitialize, so the server is queried
   * only once there; later reloads go through do_refresh directly.
   */
  protected boolean ROinitialized;

  protected boolean isDirty;

  protected PrefsMetadata prefsmetadata;
  protected String ifaceName;
  /**
   * Non-null only after do_refresh has loaded "SecurityProviders"; do_apply then sends the
   * wrapper's SecurityProviders rather than reflectedObject.
   */
  protected Object wrapper;

  AdminService adminService;
  
  /**
   * Holds only read-write value inputs from the last parseBean. It is null before the first build
   * and after an introspection failure, in which case sync does nothing.
   */
  protected Map name2wb;
  
  protected final static String TRANSPORTPREFIX = "Transport";
  protected final static String SECURITYPREFIX = "Security";

  
  public final static String ACT_APPLY = "ACT_APPLY";  
  public final static String ACT_REFRESH = "ACT_REFRESH";
  public final static String ACT_ADDITEM = "ACT_ADDITEM";
  public final static String ACT_DELITEM = "ACT_DELITEM";
  public final static String ACT_CREATEINSTANCE = "ACT_CREATEINSTANCE";
  public final static String ACT_REMOVEINSTANCE = "ACT_REMOVEINSTANCE";

  //serviceEndpoint is not-null if and only if this object configures an endpoint
  ServiceEndpoint serviceEndoint;
  
  /**
   * The endpoint variant replaces the adminService that the other constructor took from the
   * context. A non-null endp makes do_refresh and do_apply use the endpoint calls instead of the
   * server-wide ones.
   */
  public SPReflectionWebBean(Context context, PrefsMetadata prefs, boolean rw, ServiceEndpoint endp, AdminService adminService)
    throws AdminServiceException, ConfigurationException, IntrospectionException
  {
      this(context,prefs,rw);
      this.serviceEndoint = endp;
      this.adminService = adminService;
  }


  public SPReflectionWebBean(Context context, PrefsMetadata prefs, boolean rw)
    throws AdminServiceException, ConfigurationException, IntrospectionException
  {
      super(context);
      prefsmetadata = prefs;
      
      RW = rw;
      ROinitialized = false;
      name2wb = null;
      isDirty = false;
      adminService = ServerPreferencesMainTask.getAdminService(context);

      setName(prefs.name);
      ifaceName = prefs.configurationIface;
      // Matches do_refresh, so resource keys are looked up under the wrapper interface's simple
      // name before the first refresh too.
      if(prefs.name.equals("SecurityProviders")) {
  	ifaceName = WrappedSecurityProviders.class.getName();
      }
      // Takes the simple class name, e.g. "a.b.HttpPrefs" gives "HttpPrefs"; a name with no dot is
      // kept whole because lastIndexOf returns -1.
      String resPrefix = ifaceName.substring(ifaceName.lastIndexOf(".")+1);
      String tabname = SPReflectionHelper.getResourceWithDefault(this,ServerPreferencesMainTask.ID,resPrefix,"_C");

      // With no tab caption resource the name is shortened instead: "TransportHttp" becomes "Http"
      // and "SecurityFoo" becomes "Foo"; any other name is used as is.
      if((tabname == null) || (tabname.equals(""))) {
  	    if(prefs.name.startsWith(TRANSPORTPREFIX)) {
  		    setCaption(prefs.name.substring(TRANSPORTPREFIX.length()));      
  	    } else if (prefs.name.startsWith(SECURITYPREFIX)) {
  		    setCaption(prefs.name.substring(SECURITYPREFIX.length()));      
  	    } else {
  		    setCaption(prefs.name);      
  	    }
      } else {
  	    setCaption(tabname);      
      }
  }
  
  
  protected void initializeBean(Context context, Object target) throws InitializationException 
  {
    // Passes null instead of target to the superclass.
    super.initializeBean(context, null);
  }
  

  public void doSync() throws IntrospectionException,InitializationException 
  {
    if(!ROinitialized) {
      try {
	      do_refresh();
	      ROinitialized = true;
      } catch(Exception e) {
        throw new InitializationException(e.getMessage(),e);
      }
    }
    // Called for its side effect of updating the "*" caption marker before the values are copied
    // back.
    isDirty();
    sync();
  }
  
  
  public  void preInitialize() 
  {
    try {
      setContextHelp();
            
      if(!ROinitialized) {
	      try {
	        do_refresh();
	        ROinitialized = true;
	      } catch(Exception e) {
	        throw new InitializationException(e.getMessage(),e);
        }
      }
      String resPrefix = ifaceName.substring(ifaceName.lastIndexOf(".")+1);
      if(reflectedObject != null) {
        // Clearing first keeps repeated calls from stacking duplicate children.
        cleanWebChildren();
  	    try {
          Iterator names = 
            Arrays.asList(SPReflectionHelper.getAllNames(reflectedObject,RW,this,resPrefix)).
            iterator();
	        name2wb = parseBean(names,this);
	      } catch( IntrospectionException ie) { name2wb = null; throw ie; }
	
        if(RW) {
          Control apply = new Control(context);
          apply.setName(resPrefix+"._apply");
          apply.setLabel("Apply Changes");
          apply.setActionName(ACT_APPLY);
          apply.addParameter("target",prefsmetadata.name);
          addWebBean(apply);
        }
      }
    } catch(Exception e) {
      // Any failure leaves the description bean, if there is one, followed by an ErrorBean in
      // place of the form.
      cleanWebChildren();
      ErrorBean error = new ErrorBean(context); 
      error.setException(e);
      addWebBean(error);
    }
  }


  protected void sync() throws IntrospectionException 
  {
    if(name2wb != null) {
      Iterator it = name2wb.keySet().iterator();
      while(it.hasNext()) {
        String name = (String)it.next();
        WebBean wb = (WebBean)name2wb.get(name);
        // Only changed value beans are written back, so Controls and untouched fields never reach
        // the object.
        if(wb.isChanged() && wb instanceof WebBeanValue) {
          Object val = wb.getDataType().webToObject(((WebBeanValue)wb).getValue());
          Class type = SPReflectionHelper.getType(reflectedObject,name);
          // The web value is converted by way of its string form to the property type, e.g. "8080"
          // becomes Integer 8080 for an int property. A null value skips conversion and is set as
          // null. Any type other than int, long, boolean and String throws.
          if(val != null) {
            if(type.equals(Integer.class) || type.equals(Integer.TYPE)) {
              val = Integer.valueOf(val.toString());
            } else if(type.equals(Long.class) || type.equals(Long.TYPE)) {
              val = Long.valueOf(val.toString());
            } else if(type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
              val = Boolean.valueOf(val.toString());
            } else if(type.equals(String.class)) {
            // no conversion needed
            } else {
              throw new RuntimeWrappedException("unknown type "+type+" of "+name);
            }
          }
    	  SPReflectionHelper.set(reflectedObject,name,val);
    	}
      } //hasNext
    } //name2wb
  }

  public boolean isDirty () {
    // The flag only accumulates, so it stays true until setDirty(false). Stripping one "*" before
    // adding it back keeps "Http" as "*Http" and never "**Http".
    isDirty |= isChanged();
    String cap = getCaption();
    if(cap.startsWith("*")) {
      cap = cap.substring(1);
    }
    if(isDirty) {
      cap = "*"+cap;
    }
    setCaption(cap);
    return isDirty;
  }

  public void setDirty(boolean d) {
    // Even after setDirty(false), isDirty() sets the flag again when isChanged() reports pending
    // changes.
    isDirty = d;
    isDirty();
  }
  

  public void do_createInstance(String where) throws IntrospectionException {
    SPReflectionHelper.createInstance(reflectedObject,where);
    setDirty(true);
  }

  public void do_removeInstance(String where) throws IntrospectionException {
    SPReflectionHelper.removeInstance(reflectedObject,where);
    setDirty(true);
  }


  public void do_apply() 
  	throws IntrospectionException,ConfigurationException,AdminServiceException
  {
    // Four cases: server-wide or endpoint, each with either a plain object or the
    // SecurityProviders wrapper. A wrapper under any other name is rejected.
    if(serviceEndoint == null) {
      if(wrapper == null) {
	      PreferencesHelper.setPreferences(adminService,reflectedObject);
      } else {
        if(prefsmetadata.name.equals("SecurityProviders")) {
	        PreferencesHelper.setPreferences(adminService,((SecurityProvidersWrapper)wrapper).getSecurityProviders());
        } else {
	        throw new AdminServiceException("inconsistency in wrapper");
      	}
      }
    } else { //serviceEndpoint != null
      if(wrapper == null) {
	      PreferencesHelper.setEndpointPreferences(adminService,reflectedObject,serviceEndoint);
      } else {
        if(prefsmetadata.name.equals("SecurityProviders")) {
	        PreferencesHelper.setEndpointPreferences(adminService,((SecurityProvidersWrapper)wrapper).getSecurityProviders(),serviceEndoint);
        } else {
	        throw new AdminServiceException("inconsistency in wrapper");
      	}
      }
    }
    // Reloading replaces the edited object with the server's copy, clears the children and resets
    // the dirty flag.
    do_refresh();
  }
  

  public void do_refresh() throws ConfigurationException,AdminServiceException,IntrospectionException 
  {
    // Any failure is logged, the children are cleared, and it surfaces as an AdminServiceException
    // that carries only the message text.
    Element prefDOM = null;
    try {
      if(serviceEndoint == null) {
	      prefDOM = adminService.getPreferences(prefsmetadata);
      } else {
	      prefDOM = adminService.getEndpointPreferences(prefsmetadata,serviceEndoint);
      }
      cat.debug("pref name="+prefsmetadata.name+":iface="+prefsmetadata.configurationIface+
          ":type="+prefsmetadata.type+":typeSpec="+prefsmetadata.typeSpecific);
      cat.debug(DOMWriter.serialize(prefDOM,true));
      reflectedObject = PreferencesHelper.DOM2Bean(prefDOM,prefsmetadata,ServerPreferencesMainTask.getPreferenceIface(prefsmetadata));
      // Reset on each load so a previous wrapper name never lingers.
      ifaceName = prefsmetadata.configurationIface;      
      wrapper = null;
      // security providers are edited through a wrapper object
      if(prefsmetadata.name.equals("SecurityProviders")) {
	      wrapper = new SecurityProvidersWrapper((SecurityProviders)reflectedObject);
	      // From here on, reflection reads and writes go to the wrapped view, which do_apply
	      // unwraps.
	      reflectedObject = ((SecurityProvidersWrapper)wrapper).get();
	      ifaceName = WrappedSecurityProviders.class.getName();
      }
    } catch (Exception e) {
      cat.error(e.toString(), e);
      cleanWebChildren();
      throw new AdminServiceException(e.toString());
    }
    // Only the children are cleared here; preInitialize rebuilds them from the new object.
    cleanWebChildren();
    setDirty(false);
  }
  
  
  public boolean processAction(String actionName, String targetName) 
  	throws IntrospectionException, AdminServiceException, ConfigurationException
  {
    // Returns true only when actionName matches one of the five dispatched names; any other name,
    // null included, returns false and changes nothing.
    if(ACT_APPLY.equals(actionName)) {
      do_apply();
    } else if(ACT_ADDITEM.equals(actionName)) {
      do_addItem(targetName);
    } else if(ACT_DELITEM.equals(actionName)) {
      do_delItem(targetName);
    } else if(ACT_CREATEINSTANCE.equals(actionName)) {
      do_createInstance(targetName);
    } else if(ACT_REMOVEINSTANCE.equals(actionName)) {
      do_removeInstance(targetName);
    } else {
      return false;
    }
    return true;
  }


  public void do_addItem(String where) throws IntrospectionException {
    SPReflectionHelper.addItem(reflectedObject,where);
    setDirty(true);
  }

  public void do_delItem(String what) throws IntrospectionException {
    SPReflectionHelper.delItem(reflectedObject,what);
    setDirty(true);
  }
  

  /**
   * Names are handled in order, and each group is stored under its path so later children can find
   * it. A child whose parent was not recorded, such as a child of a hidden item, is attached
   * directly to wbparent.
   */
  public Map parseBean(Iterator names, WebBean wbparent) 
  {
    Map wbctxs = new HashMap();
    Map name2wb = new HashMap();
    
    while(names.hasNext()) {
      SPReflectionHelper.NamedItem item = (SPReflectionHelper.NamedItem)names.next();
      String name = item.name;
      String resname = item.resName;
      String pname = SPReflectionHelper.getParentName(name);
      if(item.hidden) {
  	    continue;
      }
      cat.debug(item.resName+" ("+item.name+")");
      WebBean wbctx = (WebBean)wbctxs.get(pname);
      if(wbctx == null) {
  	    wbctx = wbparent;
      }
      try {
  	    Object obj = SPReflectionHelper.get(reflectedObject,name);
  	    Class objtype = SPReflectionHelper.getType(reflectedObject,name);
  	    Class pobjtype = null;
  	    if(pname != null) {
  	      pobjtype = SPReflectionHelper.getType(reflectedObject,pname);
      	}
  	    // A null array is replaced by an empty one of the same component type. The array gets its
  	    // own group with an "Add item" control, disabled when the item is read-only, and header
  	    // labels from "_header".
  	    if(objtype.isArray()) {
  	      if(obj==null) {
  	        obj = Array.newInstance(objtype.getComponentType(),0);
        }
  	      Group agrp = new Group(context);
  	      wbctx.addWebBean(agrp);
  	      agrp.setName(resname);
  	      agrp.setCaption(SPReflectionHelper.getLocalName(resname));
  	      wbctxs.put(name,agrp);
  	      Control additem = new Control(context);
  	      additem.setName(resname+"._additem");
  	      additem.setLabel("Add item");
  	      additem.setActionName(ACT_ADDITEM);
  	      additem.addParameter("target",prefsmetadata.name);
  	      additem.addParameter("targetname",name);
	        additem.setDisabled(!item.rw);
  	      agrp.addWebBean(additem);
  	      SPReflectionHelper.NamedItem[] nis = 
            SPReflectionHelper.getArrayItemNames(obj,"_header",this,resname);
  	      cat.debug("array item names:");
  	      // Header names from "_header" become value beans showing the property name; hidden ones are skipped.
  	      for(int i=0; i<nis.length;i++) {
  	        if(!nis[i].hidden) {
    	        WebBeanValue wbv = new WebBeanValue(context) ;
    	        wbv.setName(nis[i].resName);
    	        wbv.setValue(SPReflectionHelper.getLocalName(nis[i].name));
    	        agrp.addWebBean(wbv);
  	        }
  	      }     
  	      continue;
  	    }
  	    if(SPReflectionHelper.isPrimitive(objtype)) {
  	      String itype = SPDataTypes.getDataType(this,resname,objtype);
  	      WebBean grp = wbctx;
  	      // Each element of an array gets its own group so its "Del item" control sits beside it.
  	      if(pobjtype.isArray()) {
    	      grp = new Group(context);
    	      grp.setName(resname);
    	      grp.setCaption(SPReflectionHelper.getLocalName(resname));
    	      wbctx.addWebBean(grp);
    	      wbctxs.put(name,grp);
   	      }
   	      // A password is shown as a button to a separate action, never as a value and never in
   	      // the map, so sync does not write it; changePassword does.
   	      if("password".equals(itype)) {
   	        Control cnt = new Control(context);
   	        cnt.setName(resname);
   	        cnt.setLabel(SPReflectionHelper.getLocalName(resname));
   	        cnt.setActionName("ActionChangePassword");
   	        cnt.addParameter("targetSPBean",prefsmetadata.name);
   	        cnt.addParameter("targetPassword",name);
   	        grp.addWebBean(cnt);
         } else {
    	      WebBeanValue input = null;
	          DataType dt = SPDataTypes.getWebBeanDataType(itype);
      	    if(item.rw) {
  	          // A flag is a SelectOne whose only value is "true". A list of choices becomes a
  	          // SelectOne whose values and labels are the entries converted with the data type.
  	          if("flag".equals(itype)) {
    	          input = new SelectOne(context);
		            ((SelectOne)input).setValues(new String[] { "true" });
            } else if(item.list != null){
		            input = new SelectOne(context);
		            String[] list = new String[item.list.length];
		            for(int j=0; j<list.length; j++) {
		              list[j] = dt.objectToWeb(item.list[j]);
		            }
		            ((SelectOne)input).setValues(list);
		            ((SelectOne)input).setLabels(list);

	          } else {
	            input = new Input(context);
	          }
		      } else {
            // Read-only items get a plain value bean, no JavaScript checkers and no map entry.
            input = new WebBeanValue(context);
  	      }
	        input.setName(resname);
      	  input.setCaption(SPReflectionHelper.getLocalName(resname));
	        input.setDataType(dt);
          String[] checkers = SPDataTypes.getCheckers(itype);
          if(item.rw) {
            for(int i=0; i<checkers.length; i++) {
              context.getPage().addGlobalJavaScriptChecker(input,checkers[i]);
            }
          }
  	      input.setValue(input.getDataType().objectToWeb(obj));
          grp.addWebBean(input);
          if(item.rw) {
            name2wb.put(name,input);
	        }
	      }
	      if(pobjtype.isArray() && item.rw) {
  	      Control delitem = new Control(context);
  	      delitem.setName(resname+"._delitem");
  	      delitem.setLabel("Del item");
  	      delitem.setActionName(ACT_DELITEM);
  	      delitem.addParameter("target",prefsmetadata.name);
  	      delitem.addParameter("targetname",name);
          grp.addWebBean(delitem);
  	    }
  	    continue;
      } // primitive
  	  // Any other type becomes a group so its own properties can nest under it.
  	  Group bgrp = new Group(context);
  	  bgrp.setName(resname);
  	  bgrp.setCaption(SPReflectionHelper.getLocalName(resname));
  	  wbctx.addWebBean(bgrp);
  	  wbctxs.put(name,bgrp);
      if(pobjtype.isArray() && item.rw) {
  	    Control delitem = new Control(context);
  	    delitem.setName(resname+"._delitem");
  	    delitem.setLabel("Del item");
  	    delitem.setActionName(ACT_DELITEM);
  	    delitem.addParameter("target",prefsmetadata.name);
  	    delitem.addParameter("targetname",name);
  	    bgrp.addWebBean(delitem);
      } else if ( !objtype.isPrimitive() && 
          !objtype.getName().startsWith("java.lang.") && item.rw ) {
	  	  if(item.allowedCreateInstance) {
		      Control createInstance = new Control(context);
		      createInstance.setName(resname+"._createinstance");
		      createInstance.setLabel("Custom Configuration");
		      createInstance.setActionName(ACT_CREATEINSTANCE);
		      createInstance.addParameter("target",prefsmetadata.name);
		      createInstance.addParameter("targetname",name);
		      bgrp.addWebBean(createInstance);
		    }
		    if(item.allowedRemoveInstance) {
		        Control removeInstance = new Control(context);
		        removeInstance.setName(resname+"._removeinstance");
		        removeInstance.setLabel("Default Configuration");
		        removeInstance.setActionName(ACT_REMOVEINSTANCE);
		        removeInstance.addParameter("target",prefsmetadata.name);
		        removeInstance.addParameter("targetname",name);
		        bgrp.addWebBean(removeInstance);
		    }
      }
            
      } catch(IntrospectionException ie) {
      }
    }
    return name2wb;
  }


  void changePassword(String passProp, String oldPass, String newPass) throws WebException {
    try {
      String actPass = (String)SPReflectionHelper.get(reflectedObject,passProp);    
      // An unset password counts as empty, so an old password of "" matches it. A mismatch throws
      // before anything is set.
      if(actPass == null) { actPass=""; }
      if(!actPass.equals(oldPass)) {
        throw new WebException("Password cannot be changed: old password is not valid");
      }
      SPReflectionHelper.set(reflectedObject,passProp,newPass);
      setDirty(true);
      isDirty();
      return;
    } catch(IntrospectionException ie) {
      throw new WebException(ie.getMessage(),ie);
    }
  }
  
  
  void  setContextHelp() 
  {
    // When no help resource exists, the URL is the help base location alone.
    ContextHelpBean ctxHelpBean = ContextHelpBean.getContextHelpBean(context);
    String helpLocation =
    SPReflectionHelper.getResourceWithDefault
      (this,ServerPreferencesMainTask.ID,ifaceName.substring(ifaceName.lastIndexOf(".")+1),"._desc_HELP");
    if(helpLocation==null) {
      helpLocation="";
    }
    ctxHelpBean.setContextHelpUrl(ctxHelpBean.getHelpBaseLocation() + helpLocation);
  }


  void 
  cleanWebChildren() 
  {
    // Rebuilding starts with the optional description bean, so when present it is always the first
    // child.
    childList.clear();
    String resPrefix = ifaceName.substring(ifaceName.lastIndexOf(".")+1);
    String desctext = SPReflectionHelper.getResourceWithDefault(this,ServerPreferencesMainTask.ID, resPrefix+"._desc","_TEXT");
    if((desctext != null) && (!desctext.equals(""))) {
      WebBeanValue wbvdesc = new WebBeanValue(context);
      wbvdesc.setName(resPrefix+"._desc");
      wbvdesc.setValue(desctext);
      addWebBean(wbvdesc);
    }
  }
}
