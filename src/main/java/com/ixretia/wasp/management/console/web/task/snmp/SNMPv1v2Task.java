/*
 * Shows a static introduction page for SNMP v1/v2: one captioned group holding the text found
 * under the resource key "Introduction._desc" with the "_TEXT" suffix.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

/**
 * SNMPv1v2 Task.
 */
public class SNMPv1v2Task extends CommonTask
{
    public static String ID = "snmp.SNMPv1v2Task";

    public void processPage() throws WebException 
    {
        Group intro = new Group(this.context);
        intro.setName("intro");
        intro.setCaption("Introduction");
        this.container.getMainGroup().addWebBean(intro);

        WebBeanValue wbvintro = new WebBeanValue(this.context);
        wbvintro.setName("Introduction._desc");
        wbvintro.setValue(wbvintro.getResource("Introduction._desc", "_TEXT"));
        intro.addWebBean(wbvintro);
                
        // The form is initialized with no data object after the group has been added.
        this.form.initialize(this.context, null);
        this.form.setName(this.getClass().toString());
    }
}
