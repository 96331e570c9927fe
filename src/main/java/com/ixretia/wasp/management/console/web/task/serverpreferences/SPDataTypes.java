package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.ixretia.web.webbean.datatype.DataType;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

/**
 * The input types of the preferences editor: "flag" (a boolean), "int" and "long" (numbers), "string"; a
 * preference's resource "<name>._TYPE" names another type for it.
 */
public class SPDataTypes {

    public static String getDataType(SPReflectionWebBean bean, String resname, Class objtype) {
        String type = bean.getResource(resname, "_TYPE");
        if (type != null) {
            return type;
        }
        if (objtype == Boolean.class || objtype == Boolean.TYPE) {
            return "flag";
        }
        if (objtype == Integer.class || objtype == Integer.TYPE || objtype == Short.class || objtype == Short.TYPE
            || objtype == Byte.class || objtype == Byte.TYPE) {
            return "int";
        }
        if (objtype == Long.class || objtype == Long.TYPE) {
            return "long";
        }
        return "string";
    }

    public static DataType getWebBeanDataType(String itype) {
        if ("flag".equals(itype)) {
            return new TypeBoolean();
        }
        if ("int".equals(itype)) {
            return new TypeInteger();
        }
        return new TypeString();
    }

    /** The browser-side checks of an input of the type. */
    public static String[] getCheckers(String itype) {
        if ("int".equals(itype) || "long".equals(itype)) {
            return new String[] {"integer"};
        }
        return new String[0];
    }
}
