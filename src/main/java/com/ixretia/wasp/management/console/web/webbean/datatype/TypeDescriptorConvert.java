package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.web.webbean.datatype.DataType;

/**
 * Renders an encoded descriptor name as "context/{namespace}name"; strings from the web pass
 * through as is.
 */
public class TypeDescriptorConvert implements DataType
{

    /**
     * Convert a string data representation to an internal Java object representation.
     *
     * @param sValue the nested value of WebBeanValue attribute
     * @return the new object initialized from the string representation
     */
    public Object webToObject(String sValue)
    {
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
    	
    	// Null and non-String objects render as nullWebValue, "" by default.
    	if( obj == null || !(obj instanceof String) )
        {
            return nullWebValue;
        }
        String encodedName = (String)obj;
        DescriptorConverter.NameHolder name = new DescriptorConverter.NameHolder();
    	DescriptorConverter.decodeName(encodedName, name );
    	
    	
    	StringBuffer buffer = new StringBuffer();
		// Example: context "ctx", namespace "urn:a" and name "Svc" give "ctx/{urn:a}Svc". A null
		// or empty context omits the "ctx/" prefix.
		if( name.context != null && name.context.length() != 0 )
			buffer.append(name.context).append('/');
		
		// Only null skips the braces; an empty namespace still produces "{}".
		if( name.targetNamespace != null )
			buffer.append('{').append(name.targetNamespace).append('}');
		if( name.name != null )
			buffer.append(name.name);
		return buffer.toString();
    	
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

}
