// Stand-in for the engine's helper of attachment Content-IDs: the Content-ID of an attachment of a named message part
// is "partName=unique@host" (angle brackets aside).
package com.ixretia.wasp.util;

public class AttachmentIdHelper {
    private static int counter;

    /** A new Content-ID of an attachment of the part: "partName=unique@host". */
    public static synchronized String createContentId(String partName) {
        return partName + "=" + System.currentTimeMillis() + "." + (++counter) + "@wasp";
    }

    /** The part name of a Content-ID of that form, or null. */
    public static String extractPartName(String contentId) {
        String id = contentId.startsWith("<") && contentId.endsWith(">") ? contentId.substring(1, contentId.length() - 1) : contentId;
        int eq = id.indexOf('=');
        return eq > 0 ? id.substring(0, eq) : null;
    }
}
