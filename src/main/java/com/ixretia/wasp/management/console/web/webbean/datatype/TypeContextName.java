package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

/**
 * Maps between the web label "(default)" and the empty-string context object; any other string
 * passes through unchanged.
 */
public class TypeContextName implements DataType
{

    public final static String DEFAULT_CONTEXT_NAME = "(default)";
    public final static String DEFAULT_CONTEXT_OBJECT = "";
    public final static String RUNTIME_CONTEXT_NAME = "(runtime)";

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initialized from the string representation
     */
    public Object webToObject(String sValue)
    {

        // A null web value maps to nullObjectValue, which is null unless set.
        if (sValue == null) return nullObjectValue;
        // Example: "(default)" becomes "", and "" renders back as "(default)". A value like "ctx"
        // stays "ctx" both ways.
        if (DEFAULT_CONTEXT_NAME.equals(sValue))
            return DEFAULT_CONTEXT_OBJECT;
        return sValue;
    }

    /**
     * Convert a an internal Java object representation to a string data representation.
     *
     * @param obj represents the  internal java presentation
     * @return web based string representation of an WebBeanValue attribute
     */
    public String objectToWeb(Object obj)
    {
        // A null object renders as nullWebValue, which is "(runtime)" by default.
        if (obj == null)
            return nullWebValue;
        else if (DEFAULT_CONTEXT_OBJECT.equals(obj))
            return DEFAULT_CONTEXT_NAME;
        return obj.toString();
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

    private String nullWebValue =  RUNTIME_CONTEXT_NAME;
    private Object nullObjectValue = null;

}
