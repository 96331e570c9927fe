/*
 * Tabbed box that, before normal initialization, reads the request parameter "<name>.activeTab"
 * and, when present, activates that tab and saves the state; the constructor marks it parseable.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.TabbedBox;

public
class   SPTabbedBox extends TabbedBox
{


  public
  SPTabbedBox(Context context){
    super(context);
    setParseAble(true);
  }

  protected void initializeBean(Context context, Object passthrough) throws InitializationException{
    Context.Params prms = context.getParams();

    String newTab = prms.getParameter(getName()+".activeTab");
    if(newTab!=null){
      this.setActiveTab(newTab);
      this.saveState();
    }
    super.initializeBean(context, passthrough);
  }


}
