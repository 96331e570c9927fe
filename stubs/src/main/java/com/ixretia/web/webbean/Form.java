// Stand-in for the web-bean UI framework's (server core) form: the posted form of a page; initialize binds its beans
// to a property object, parse reads the posted values into its beans and writes them back into it.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

public class Form extends WebBeanImpl {
    private Object propertyObject;
    private String enctype;

    /** The form's encoding ("multipart/form-data" for a file upload). */
    public void setEnctype(String enctype) { this.enctype = enctype; }

    public Form(Context context) { super(context); }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        this.propertyObject = propertyObject;
        super.initializeBean(context, propertyObject);
    }

    public void parse(Context context) throws WebException {
        parse(context, propertyObject);
    }

    public void render(StringBuilder out) {
        out.append("<form method=\"post\" action=\"").append(esc(context.getServicePath()))
           .append("\" class=\"Form\"").append(enctype == null ? "" : " enctype=\"" + esc(enctype) + "\"").append(">");
        renderChildren(out);
        out.append("</form>");
    }
}
