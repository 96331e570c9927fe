package com.garnetor.wasp;

/**
 * Constants shared by the server parts.
 */
public interface Constants {
    /** The name of the UTF-8 character encoding. */
    String UTF_8 = "UTF-8";
}
