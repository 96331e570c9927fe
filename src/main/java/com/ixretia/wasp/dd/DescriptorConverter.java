package com.ixretia.wasp.dd;

/**
 * Encodes a context, target namespace and name into one name, "context/{namespace}name" (a null context and
 * a null or empty namespace left out), and decodes such a name back.
 */
public class DescriptorConverter {

    /** The parts of an encoded name. */
    public static class NameHolder {
        public String context;
        public String targetNamespace;
        public String name;
    }

    public static String encodeName(String context, String targetNamespace, String name) {
        StringBuffer buffer = new StringBuffer();
        if (context != null) {
            buffer.append(context).append('/');
        }
        if (targetNamespace != null && targetNamespace.length() != 0) {
            buffer.append('{').append(targetNamespace).append('}');
        }
        if (name != null) {
            buffer.append(name);
        }
        return buffer.toString();
    }

    /** Splits an encoded name into the holder; a name without a namespace splits at its last '/'. */
    public static void decodeName(String encoded, NameHolder holder) {
        holder.context = null;
        holder.targetNamespace = null;
        holder.name = encoded;
        if (encoded == null) {
            return;
        }
        int open = encoded.indexOf('{');
        int close = encoded.indexOf('}', open + 1);
        int contextEnd;
        if (open >= 0 && close > open) {
            holder.targetNamespace = encoded.substring(open + 1, close);
            holder.name = encoded.substring(close + 1);
            contextEnd = open - 1;
        } else {
            contextEnd = encoded.lastIndexOf('/');
            holder.name = encoded.substring(contextEnd + 1);
        }
        if (contextEnd >= 0) {
            holder.context = encoded.substring(0, contextEnd);
        }
    }
}
