/*
 * Renders a URL as its parent type does, then appends "?debug" to any non-null result, so "/svc"
 * becomes "/svc?debug".
 */
package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.Context;

public class TypeDebugUrl extends TypeUrl
{
    public TypeDebugUrl(Context context)
    {
        super(context);
    }

    public String objectToWeb(Object obj)
    {
        String url = super.objectToWeb(obj);

        if(url != null)
            url = url+"?debug";

        return url;
    }
}
