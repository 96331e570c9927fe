/*
 * Error task that renders a throwable on a new form, showing it through an ErrorBean placed in the
 * main group of a Container.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Form;
import com.ixretia.web.webbean.Page;

public class ErrorTask implements com.ixretia.web.ErrorTask {
    public static String ID = "ErrorTask";

    public void process(Context context, Page page, Throwable th) throws WebException {
        Form form = new Form(context);
        page.addWebBean(form);
        form.setName(this.getClass().toString());
        Container container=new Container(form);
        ErrorBean eb = new ErrorBean(context);
        eb.setException(th);
        container.getMainGroup().addWebBean(eb);
        form.initialize(context,null);
    }


}
