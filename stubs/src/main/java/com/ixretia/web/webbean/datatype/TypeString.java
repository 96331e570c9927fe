// Stand-in for the web-bean UI framework's (server core) text data type: a String as it is; null shows as the null
// web value ("").
package com.ixretia.web.webbean.datatype;

public class TypeString implements DataType {
    private final String nullWebValue;

    public TypeString() { this(""); }

    public TypeString(String nullWebValue) { this.nullWebValue = nullWebValue; }

    public Object webToObject(String sValue) { return sValue; }

    public String objectToWeb(Object obj) { return obj == null ? getNullWebValue() : obj.toString(); }

    public String getNullWebValue() { return nullWebValue; }

    public int getMaxLength() { return 0; }

    public String getCheckerName() { return null; }
}
