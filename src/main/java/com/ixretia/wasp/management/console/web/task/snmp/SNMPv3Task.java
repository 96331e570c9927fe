/*
 * Shows an introduction page for SNMPv3: one captioned group holding a single value whose text
 * comes from the resource entry "Introduction._desc", with a form that carries no data.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

public class SNMPv3Task extends CommonTask {
    public static String ID = "snmp.SNMPv3Task";

    public void processPage() throws WebException{
        Group intro = new Group(context);
        intro.setName("intro");
        intro.setCaption("Introduction");
        container.getMainGroup().addWebBean(intro);
        
        WebBeanValue wbvintro = new WebBeanValue(context);
        wbvintro.setName("Introduction._desc");
        wbvintro.setValue(wbvintro.getResource("Introduction._desc", "_TEXT"));
        intro.addWebBean(wbvintro);
        form.initialize(context, null);
        form.setName(getClass().toString());
       
    }
}
