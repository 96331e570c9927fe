/*
 * Supplies the console's service path and the names of its request parameters. Each parameter name
 * is a one-letter code followed by the dot delimiter, so "p." plus a suffix gives a plain
 * parameter such as p.serviceUrl.
 */
package com.ixretia.wasp.management.console.web.util.wsdl;

/**
 * Constants for some default values.
 */
public interface Constants {

    public static final String SERVICE_PATH = "/invocationConsole";

    /**
     * Each character code is joined with PARAM_DELIMITER below to form its string prefix, so 'h'
     * becomes "h." and 'c' becomes "c.".
     */
    public static final char RADIO_PREF_C = 'h';
    public static final char PARAM_PREF_C = 'p';
    public static final char XML_PREF_C = 'x';
    public static final char ELEM_PREF_C = 'e';
    public static final char ATTR_PREF_C = 'a';
    public static final char ORIG_PREF_C = 'o';
    public static final char CHOICE_PREF_C = 'c';
    public static final char ANY_PREF_C = 'n';

    public static final String PARAM_DELIMITER = ".";
    public static final String RADIO_PREF = RADIO_PREF_C + PARAM_DELIMITER;
    public static final String PARAM_PREF = PARAM_PREF_C + PARAM_DELIMITER;
    public static final String XML_PREF = XML_PREF_C + PARAM_DELIMITER;
    public static final String ELEM_PREF = ELEM_PREF_C + PARAM_DELIMITER;
    public static final String ATTR_PREF = ATTR_PREF_C + PARAM_DELIMITER;
    public static final String ORIG_PREF = ORIG_PREF_C + PARAM_DELIMITER;
    public static final String CHOICE_PREF = CHOICE_PREF_C + PARAM_DELIMITER;
    public static final String ANY_PREF = ANY_PREF_C + PARAM_DELIMITER;

    /**
     * Every prefix is one character plus the one-character delimiter, so this length is 2 for all
     * of them, not only CHOICE_PREF.
     */
    public static final int PREF_LENGTH = CHOICE_PREF.length();

    /**
     * These are the query keys that WsdlHelper.OperationInfo writes into a method URL and that
     * OperationInfoKey reads back from a request URI, so renaming one changes both the writing and
     * the matching side.
     */
    public static final String PARAM_SERVICE_URL = PARAM_PREF + "serviceUrl";
    public static final String PARAM_WSDL_URL = PARAM_PREF + "wsdlUrl";
    public static final String PARAM_SERVICE_NAME = PARAM_PREF + "serviceName";
    public static final String PARAM_PORT_NAME = PARAM_PREF + "portName";
    public static final String PARAM_OPERATION_NAME = PARAM_PREF + "operationName";
    public static final String PARAM_SOAP_ACTION = PARAM_PREF + "soapAction";

}
