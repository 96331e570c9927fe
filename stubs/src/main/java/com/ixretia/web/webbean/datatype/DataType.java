// Stand-in for the web-bean UI framework's (server core) data type: converts a bean property to its web text and back.
package com.ixretia.web.webbean.datatype;

import com.ixretia.web.parser.ParseException;

public interface DataType {
    Object webToObject(String sValue) throws ParseException;

    String objectToWeb(Object obj);

    int getMaxLength();

    /** Name of the browser-side check of an input of this type (null: none). */
    String getCheckerName();

    /** The web text shown for a null value. */
    default void setNullWebValue(String nullWebValue) { throw new UnsupportedOperationException(getClass().getName()); }

    /** The value a posted null web text stands for. */
    default void setNullObjectValue(Object nullObjectValue) { throw new UnsupportedOperationException(getClass().getName()); }
}
