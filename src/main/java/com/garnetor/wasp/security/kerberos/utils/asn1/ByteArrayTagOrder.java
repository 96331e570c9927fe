package com.garnetor.wasp.security.kerberos.utils.asn1;

import java.util.Comparator;

/**
 Compares byte arrays based on the tag byte (first one), ignoring the constructed bit (0x20).
**/

public class ByteArrayTagOrder implements Comparator{
	public final int compare(Object lhs, Object rhs){
			byte[] left = (byte[]) lhs;
			byte[] right = (byte[]) rhs;
			// Setting 0x20 on both makes primitive and constructed forms of one tag compare equal.
			return (left[0]|32)-(right[0]|32);
		}
	}
