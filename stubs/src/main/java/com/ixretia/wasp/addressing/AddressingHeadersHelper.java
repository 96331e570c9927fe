// Stand-in for the engine's WS-Addressing helper: the headers of a fault reply from those of the request.
package com.ixretia.wasp.addressing;

import java.util.Map;

import org.ixretia.wasp.addressing.AddressingHeaders;

public class AddressingHeadersHelper {
    /** A fault goes to the request's faultTo, else its replyTo; nothing when the request had no addressing headers. */
    public static void createAndSetupFaultOMIHfromIMIH(Map callContextData) {
        AddressingHeaders input = (AddressingHeaders) callContextData.get("addressing.input");
        if (input == null) return;
        AddressingHeaders output = new AddressingHeaders();
        output.to = input.faultTo != null ? input.faultTo : input.replyTo;
        callContextData.put("addressing.output", output);
    }
}
