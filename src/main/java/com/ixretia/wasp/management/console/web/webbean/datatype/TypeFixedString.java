package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

/**
 * Renders every non-null object as the one string fixed at construction, whatever the object's
 * value.
 */
public class TypeFixedString implements DataType
{
    public TypeFixedString(String fixedString)
    {
        super();
        this.fixedString = fixedString;
    }


    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initialized from the string representation
     */
    public Object webToObject(String sValue)
    {
  	    // The string is passed through, so reading back does not restore the original object.
  	    if( sValue == null )
  	        return nullObjectValue;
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
        // Example: with fixedString "set", the values 42 and "abc" both render as "set", while
        // null renders as nullWebValue.
        if( obj == null )
            return nullWebValue;

        return fixedString;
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

    private String nullWebValue=  "";
    private Object nullObjectValue = null;
    private String fixedString = null;

}
