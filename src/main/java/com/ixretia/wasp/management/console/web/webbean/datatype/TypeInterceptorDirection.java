package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

/**
 * Maps interceptor direction flags to labels. Bit 1 means in, bit 2 means out, 0 means none and 3
 * means both.
 */
public class TypeInterceptorDirection implements DataType
{

    public final static String DIRECTION_NO_STRING = "--";
    public final static String DIRECTION_IN_STRING = "in";
    public final static String DIRECTION_OUT_STRING = "out";
    public final static String DIRECTION_IN_OUT_STRING = "in/out";

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initialized from the string representation
     */
    public Object webToObject(String sValue)
    {
        // Null, "--" and any unrecognized label all become 0.
        if( sValue == null )
            return new Integer(0);
        if( sValue.equals(DIRECTION_IN_STRING))
            return new Integer(1);
        if( sValue.equals(DIRECTION_OUT_STRING))
            return new Integer(2);
        if( sValue.equals(DIRECTION_IN_OUT_STRING))
            return new Integer(3);
        return new Integer(0);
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
        int direction = ((Integer)obj).intValue();
        String directionString = "";
        if( direction == 0)
            return DIRECTION_NO_STRING;
        // The exact value 3 is checked first; after that, bit 1 takes precedence over bit 2.
        if( direction == 3)
            return DIRECTION_IN_OUT_STRING;
        // Example: 5 renders as "in" and 6 as "out". The value 7 also renders as "in", because
        // only exactly 3 is "in/out".
        if( (1 & direction) != 0)
            return DIRECTION_IN_STRING;
        if( (2 & direction) != 0)
            return DIRECTION_OUT_STRING;
            // Reached when neither low bit is set, as with 4, and renders as "".
            return directionString;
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

}
