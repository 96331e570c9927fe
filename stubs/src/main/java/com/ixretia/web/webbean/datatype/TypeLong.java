// Stand-in for the web-bean UI framework's (server core) long integer data type: a Long and its decimal text; text
// that is no long integer does not parse.
package com.ixretia.web.webbean.datatype;

import com.ixretia.web.parser.ParseException;

public class TypeLong implements DataType {
    public Object webToObject(String sValue) throws ParseException {
        if (sValue == null || sValue.trim().length() == 0) return null;
        try {
            return Long.valueOf(sValue.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Not a long integer: " + sValue);
        }
    }

    public String objectToWeb(Object obj) { return obj == null ? "" : obj.toString(); }

    public int getMaxLength() { return 20; }

    public String getCheckerName() { return "integer"; }
}
