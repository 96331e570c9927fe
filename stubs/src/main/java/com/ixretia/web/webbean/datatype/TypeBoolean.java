// Stand-in for the web-bean UI framework's (server core) boolean data type: a Boolean shown as one of two texts.
package com.ixretia.web.webbean.datatype;

public class TypeBoolean implements DataType {
    private final String sTrue;
    private final String sFalse;

    public TypeBoolean() { this("true", "false"); }

    public TypeBoolean(String sTrue, String sFalse) {
        this.sTrue = sTrue;
        this.sFalse = sFalse;
    }

    public Object webToObject(String sValue) { return Boolean.valueOf(sTrue.equals(sValue)); }

    public String objectToWeb(Object obj) { return Boolean.TRUE.equals(obj) ? sTrue : sFalse; }

    public int getMaxLength() { return 0; }

    public String getCheckerName() { return null; }
}
