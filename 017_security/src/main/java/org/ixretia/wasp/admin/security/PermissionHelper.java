package org.ixretia.wasp.admin.security;

/**
 * The names that permissions give to the parts of an application.
 */
public class PermissionHelper {

    /**
     * The id of an operation in a WSInvokePermission: its local name (the authorization checks the called
     * operation's local part).
     */
    public static String getMethodId(String namespaceURI, String localName) {
        return localName;
    }
}
