package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

/**
 * Renders an endpoint transport method code as an HTTP method name.
 */
public class TypeServiceEndpointTransportMethod implements DataType
{

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initalized from the string representation
     */
    public Object webToObject(String sValue)
    {
        if( sValue == null )
            return null;
        return null;
    }

    /**
     * Convert a an internal Java object representation to a string data representation.
     *
     * @param obj represents the  internal java presentation
     * @return web based string representation of an WebBeanValue attribute
     */
    public String objectToWeb(Object obj)
    {
        // Null and non-Integer objects render as null, not as nullWebValue.
        if( obj == null || !(obj instanceof Integer))
            return null;
        int method = ((Integer)obj).intValue();

        // Only 2 means POST; every other integer, such as 0, 1 or 7, renders as "GET".
        return method == 2 ? "POST" : "GET";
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
     * Name of the type which will be used in property file to validate form input.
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

    private String nullWebValue=  "";
    private Object nullObjectValue = null;
}
