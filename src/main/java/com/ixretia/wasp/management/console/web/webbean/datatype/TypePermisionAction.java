package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.TypeString;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * This class is for converting permission action class to String.
 *
 * @see java.security.Permission
 */
public class TypePermisionAction extends TypeString
{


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

        // The null check must come first, because the cast below assumes a Permission.
        if (obj == null) return getNullWebValue();


        if (obj.getClass().isAssignableFrom(permissionClass == null ? (permissionClass = loadClass("java.security.Permission")) : permissionClass))
        {
            obj.toString();
        }

        // A non-Permission object throws ClassCastException here.
        Permission perm = (Permission)obj;

        String actions = perm.getActions();

        // Null or empty actions render as the null web value instead of an empty list.
        if(actions == null || "".equals(actions))
            return getNullWebValue();
        String ret = "";
        // Default StringTokenizer delimiters split on whitespace only, so a comma inside a token
        // does not split it.
        StringTokenizer tokenizer = new StringTokenizer(actions);
        while(tokenizer.hasMoreElements())
        {
            String action = tokenizer.nextToken();
            // This is hack for access method permissions with input params
            // eg: invoke[viewConfig(java.lang.Object,java.lang.Object,boolean,java.lang.String,java.lang.String)]
            if(action.lastIndexOf('[') > 0)
            {
                // Example: "invoke[foo]" becomes "foo()". The text between the last '[' and the
                // final character is kept, and "()" is appended.
                ret = ret+action.substring(action.lastIndexOf("[")+1,action.length()-1)+"()";
                if(tokenizer.hasMoreElements())
                    ret = ret+",";
            }
            else
            {
                ret = ret+action;
                // Tokens are joined with "," and have no trailing separator, e.g. "read write"
                // becomes "read,write".
                if(tokenizer.hasMoreElements())
                    ret = ret+",";
            }
        }
        return super.objectToWeb(ret);
    }

    static Class permissionClass;
    static Class loadClass( String className )
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public final static String PERMISSION_PRE = "org.ixretia.security.perm.";
}
