/*
 * Implementations write their own DER encoding to the given stream.
 */
package com.garnetor.wasp.security.kerberos.utils.asn1;

import java.io.IOException;
import java.io.OutputStream;

public interface DerEncoder{
		public void derEncode(OutputStream outStream) throws IOException;
}
