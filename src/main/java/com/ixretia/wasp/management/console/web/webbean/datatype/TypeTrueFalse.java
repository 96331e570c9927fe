/*
 * Maps booleans to a configurable pair of web strings and back. webToObject, objectToWeb and
 * convert all read the same sTrue and sFalse fields, so changing them through the setters affects
 * both directions at once.
 */
package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.web.webbean.datatype.DataType;

public class TypeTrueFalse implements DataType {

    private String nullWebValue = "";
    private Object nullObjectValue = null;

    private String sTrue = "true";
    private String sFalse = "false";


    /**
     * Replaces the default "true" and "false" strings with the given pair; if both are equal, true
     * and false render as the same text.
     */
    public TypeTrueFalse(String sTrue, String sFalse) {
        this.sTrue = sTrue;
        this.sFalse = sFalse;
    }

    public String getSTrue() {
        return sTrue;
    }

    public void setSTrue(String sTrue) {
        this.sTrue = sTrue;
    }

    public String getSFalse() {
        return sFalse;
    }

    public void setSFalse(String sFalse) {
        this.sFalse = sFalse;
    }

    public Object webToObject(String sValue) {
        // Only an exact, case-sensitive match with sTrue yields true; null, empty or any other
        // string yields false.
        if(sTrue.equals(sValue)) {
            return new Boolean(true); //all string rather than sTrue would be considered as false
        } else {
            return new Boolean(false);
        }
    }


    public String objectToWeb(Object obj) {
        // A null or non-Boolean value is shown as sFalse rather than as nullWebValue.
        if (obj == null || !(obj instanceof Boolean)) {
            return sFalse;
        }
        if (((Boolean) obj).booleanValue()) {
            return sTrue;
        } else {
            return sFalse;
        }
    }


    /**
     * @return 0, this data type ignores this parameter
     */
    public int getMaxLength() {
        return 0;
    }


    /**
     * @return always null, this data type ignores this parameter
     */
    public String getCheckerName() {
        return null;
    }


    public String getNullWebValue() {
        return nullWebValue;
    }


    public void setNullWebValue(String nullWebValue) {
        this.nullWebValue = nullWebValue;
    }


    public Object getNullObjectValue() {
        return nullObjectValue;
    }


    public void setNullObjectValue(Object nullObjectValue) {
        this.nullObjectValue = nullObjectValue;
    }
    
    /**
     * Same mapping as objectToWeb, for a primitive value that needs no type check.
     */
    public String convert(boolean b) {
    	if (b) {
    		return sTrue;
    	} else {
    		return sFalse;
    	}
    }
}
