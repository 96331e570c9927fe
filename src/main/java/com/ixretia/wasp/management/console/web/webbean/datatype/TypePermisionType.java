package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.TypeString;

/**
 * Renders a type name without its package, passing the rest to TypeString.
 */
public class TypePermisionType extends TypeString
{

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initalized from the string representation
     */
    public Object webToObject(String sValue)
    {
        return super.webToObject(sValue);
    }

    /**
     * Convert a an internal Java object representation to a string data representation.
     *
     * @param obj represents the  internal java presentation
     * @return web based string representation of an WebBeanValue attribute
     */
    public String objectToWeb(Object obj)
    {
        // Null and "" return "" directly, bypassing TypeString and its null web value.
        if (obj == null || "".equals(obj)) return "";
        
        String ret = obj.toString();
        // Example: "a.b.FooPermission" becomes "FooPermission". A dot at index 0 is not stripped.
        if(ret.lastIndexOf(".") > 0)
            ret = ret.substring(ret.lastIndexOf(".")+1);
        return super.objectToWeb(ret);
    }

}
