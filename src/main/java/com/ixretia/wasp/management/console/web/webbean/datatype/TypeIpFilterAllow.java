package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

/**
 * Maps a Boolean IP-filter flag to "allowed" or "denied".
 */
public class TypeIpFilterAllow implements DataType
{

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initialized from the string representation
     */
    public Object webToObject(String sValue)
    {
        // Only the exact, case-sensitive "allowed" gives true; null and any other string give
        // false.
        if(ENABLED.equals(sValue))
            return new Boolean(true);
        return new Boolean(false);
    }

    /**
     * Convert a an internal Java object representation to a string data representation.
     *
     * @param obj represents the  internal java presentation
     * @return web based string representation of an WebBeanValue attribute
     */
    public String objectToWeb(Object obj)
    {
        // Null and any non-Boolean render as "denied", not as nullWebValue.
        if( obj != null && obj instanceof Boolean)
        {
            Boolean val = (Boolean)obj;
            if(val.booleanValue())
                return ENABLED;
            else
                return DISABLED;

        }

        return DISABLED;
    }

    /**
     * Return a maximum length for the attributeType
     *
     * @return maximum text length, 0 if not restricted
     */
    public int getMaxLength()
    {
        return 0;
    }

    /**
     * Name of the type which will be used in property file
     * to validate form input.
     *
     * @return name of type checker
     */
    public String getCheckerName()
    {
        return null;
    }

    public String getNullWebValue()
    {
        return nullWebValue;
    }

    public void setNullWebValue(String nullWebValue)
    {
        this.nullWebValue = nullWebValue;
    }

    public Object getNullObjectValue()
    {
        return nullObjectValue;
    }

    public void setNullObjectValue(Object nullObjectValue)
    {
        this.nullObjectValue = nullObjectValue;
    }

    private String nullWebValue = "";
    private Object nullObjectValue = null;
    public final static String ENABLED = "allowed";
    public final static String DISABLED = "denied";


}
