package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.Context;

/**
 * Web data type that stores whole WSDL URL.
 *
 */
public class TypeWsdlUrl extends TypeUrl {
    /**
     * Class constructor.
     *
     * @param context
     *            Context.
     */
    public TypeWsdlUrl(Context context) {
        super(context);
    }

    /**
     * Class constructor.
     *
     * @param context
     *            Context.
     */
    public TypeWsdlUrl(Context context, boolean useContext) {
        super(context,useContext);
    }

    /* (non-Javadoc)
     * @see com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl#objectToWeb(java.lang.Object)
     */
    public String objectToWeb(Object obj) {
        String url = super.objectToWeb(obj);
        if (url != null && url.length() > 0) {
            if (url.endsWith("/")) {
                url =  new StringBuffer().append(url).append("wsdl").toString();
            } else {
                url =  new StringBuffer().append(url).append("/wsdl").toString();
            }
        }
        return url;

    }
}
