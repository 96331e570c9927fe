/*
 * Parses text to an int within the inclusive bounds from..to; parse failures (null included) and
 * out-of-range values both raise IllegalArgumentException with the caller's message.
 */
package com.ixretia.wasp.management.console.web.task.snmp.validation;

public class Common {
	protected static int verifyInteger(String in, int from, int to, String errorMsg) throws IllegalArgumentException {
		int out;

		try {
			out = Integer.parseInt(in);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(errorMsg);
		}

		if (out < from)
		    throw new IllegalArgumentException(errorMsg);
		
		if (out > to)
		    throw new IllegalArgumentException(errorMsg);

		return out;
	}

}
