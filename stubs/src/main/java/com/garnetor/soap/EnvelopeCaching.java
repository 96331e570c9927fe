// Stand-in for the engine's cache of parsed envelopes of an endpoint or client, named by the envelope id header. The
// plain engine caches no envelopes: each one is read from its stream (see EnvelopeInCache).
package com.garnetor.soap;

public class EnvelopeCaching {
    /** The HTTP header (lower case) naming the envelope a message repeats. */
    public static final String HTTP_HEADER_NAME_LC = "x-garnetor-envelope-id";
}
