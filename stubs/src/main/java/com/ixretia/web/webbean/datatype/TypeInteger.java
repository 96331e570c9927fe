// Stand-in for the web-bean UI framework's (server core) integer data type: an Integer and its decimal text; text
// that is no integer does not parse.
package com.ixretia.web.webbean.datatype;

import com.ixretia.web.parser.ParseException;

public class TypeInteger implements DataType {
    public Object webToObject(String sValue) throws ParseException {
        if (sValue == null || sValue.trim().length() == 0) return null;
        try {
            return Integer.valueOf(sValue.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Not an integer: " + sValue);
        }
    }

    public String objectToWeb(Object obj) { return obj == null ? "" : obj.toString(); }

    public int getMaxLength() { return 11; }

    public String getCheckerName() { return "integer"; }
}
