// Stand-in for the web-bean UI framework's (server core) text data type: a String as it is; null shows as the null
// web value (""), and the null web value posted gives the null object value when one is set.
package com.ixretia.web.webbean.datatype;

public class TypeString implements DataType {
    private String nullWebValue;
    private Object nullObjectValue;

    public TypeString() { this(""); }

    public TypeString(String nullWebValue) { this.nullWebValue = nullWebValue; }

    public Object webToObject(String sValue) { return sValue != null && sValue.equals(nullWebValue) && nullObjectValue != null ? nullObjectValue : sValue; }

    public String objectToWeb(Object obj) { return obj == null || obj.equals(nullObjectValue) ? getNullWebValue() : obj.toString(); }

    public void setNullWebValue(String nullWebValue) { this.nullWebValue = nullWebValue; }

    public void setNullObjectValue(Object nullObjectValue) { this.nullObjectValue = nullObjectValue; }

    public String getNullWebValue() { return nullWebValue; }

    public int getMaxLength() { return 0; }

    public String getCheckerName() { return null; }
}
