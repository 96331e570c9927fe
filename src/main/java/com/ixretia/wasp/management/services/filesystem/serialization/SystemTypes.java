/*
 * Holds the int tags that ObjectStorageImpl writes ahead of each encoded value and checks on read.
 * typeToString turns a tag into a readable name for tag-mismatch errors and returns "unknown!" for
 * any value not listed.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

public class SystemTypes {
    /**
     * These values are part of the stored format; changing one makes previously written data fail
     * the tag check when read.
     */
    public final static int FS_INFO = 101;
    public final static int GLOBAL_INFO = 102;
    public final static int USER_INFO = 103;

    public final static int QUOTA = 121;
    public final static int GLOBAL_QUOTA = 122;
    public final static int USER_QUOTA = 123;

    public final static int PERM_RECORD = 141;

    public final static int STRING = 161;
    public final static int INT = 162;
    public final static int MAP = 163;

    public static String typeToString(int i) {
        switch(i) {
        case FS_INFO:
            return "FileSystem Info";
        case GLOBAL_INFO:
            return "Global Info";
        case USER_INFO:
            return "User Info";
        case QUOTA:
            return "FileSystem Quota";
        case GLOBAL_QUOTA:
            return "Global Quota";
        case USER_QUOTA:
            return "User Quota";
        case PERM_RECORD:
            return "Permission Record";
        case STRING:
            return "String";
        case INT:
            return "Integer";
        case MAP:
            return "HashMap";
        default:
            return "unknown!";
        }
    }
}
