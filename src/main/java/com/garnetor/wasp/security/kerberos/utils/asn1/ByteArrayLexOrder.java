package com.garnetor.wasp.security.kerberos.utils.asn1;

import java.util.Comparator;

/**
 Compares two byte arrays lexicographically. i.e. it compares corresponding bytes from each array to find the first non-matching byte.
 Then the array with the smaller byte (as an unsigned integer) is the lesser. If all bytes match and the arrays are of
 different lengths, then the longer array is the greater.
**/

public class ByteArrayLexOrder implements Comparator{
public final int compare(Object lhs, Object rhs){
			byte[] left = (byte[]) lhs;
			byte[] right = (byte[]) rhs;
			
			int end = Math.min(left.length, right.length);
			for (int i=0;i<end;i++){
				// Masking compares bytes as unsigned, so 0x80 sorts after 0x7F; results stay
				// within -255..255.
				if (left[i]!=right[i]) return (((int)left[i])&255)-(((int)right[i])&255);
			}
			// With equal prefixes, the shorter array sorts first.
			return left.length-right.length;
		}
	}
