/*
 * Checks that decodeName and encodeName are inverses for names with a context, namespace and name,
 * with only a namespace, with a slash-separated context, and bare, and which parts come out null
 * or empty.
 */
package com.ixretia.wasp.dd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Encoded names decode to their parts and encode back to the same name. */
class DescriptorConverterTest {

    /**
     * Before returning the parts, it asserts that re-encoding them gives the input back, so every
     * call checks both directions.
     */
    static DescriptorConverter.NameHolder roundTrip(String encoded) {
        DescriptorConverter.NameHolder h = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(encoded, h);
        assertEquals(encoded, DescriptorConverter.encodeName(h.context, h.targetNamespace, h.name));
        return h;
    }

    @Test
    void namesWithAndWithoutContextOrNamespaceRoundTrip() {
        DescriptorConverter.NameHolder h = roundTrip("ctx/{urn:a/b}Svc");
        assertEquals("ctx", h.context);
        assertEquals("urn:a/b", h.targetNamespace);
        assertEquals("Svc", h.name);
        h = roundTrip("{urn:a}Svc");
        assertNull(h.context);
        h = roundTrip("/admin/AdminService");
        assertEquals("/admin", h.context);
        assertEquals("AdminService", h.name);
        // A leading slash gives an empty context, while the bare "Svc" gives null.
        assertEquals("", roundTrip("/invocationConsole").context);
        assertNull(roundTrip("Svc").context);
    }
}
