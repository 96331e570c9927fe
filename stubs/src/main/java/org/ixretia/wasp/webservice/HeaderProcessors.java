// Stand-in for the server core's header processors of an endpoint, in order, each with its direction (1 input,
// 2 output, 3 both; 4 input faults, 8 output faults), headers and schemas; SOAPEngine calls them around each call
// and the client's (ServiceClientImpl, the runtime's "clientHeaderProcessors") around each client call.
package org.ixretia.wasp.webservice;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.Schema;

public class HeaderProcessors {
    private final List<Object[]> entries = new ArrayList<>();

    /** Puts the processor first; mustUnderstand, headers and schemas describe what it reads and writes. */
    public synchronized void insert(HeaderProcessor processor, int direction, boolean mustUnderstand, Header[] headers,
            Schema[] schemas) {
        entries.add(0, new Object[] {processor, direction, headers, schemas});
    }

    public synchronized void remove(HeaderProcessor processor) {
        entries.removeIf(e -> e[0] == processor);
    }

    /** Runs the input processors on a request (or, fault true, on a fault that came in). */
    public void processInput(Message message, boolean fault) throws HeaderProcessingException {
        for (Object[] e : snapshot())
            if (((Integer) e[1] & (fault ? 4 : 1)) != 0) {
                if (fault) ((HeaderProcessor) e[0]).processInputFault(message);
                else ((HeaderProcessor) e[0]).processInput(message);
            }
    }

    /** Runs the output processors on a reply (or, fault true, on a fault that goes out). */
    public void processOutput(Message message, boolean fault) throws HeaderProcessingException {
        for (Object[] e : snapshot())
            if (((Integer) e[1] & (fault ? 8 : 2)) != 0) {
                if (fault) ((HeaderProcessor) e[0]).processOutputFault(message);
                else ((HeaderProcessor) e[0]).processOutput(message);
            }
    }

    private synchronized List<Object[]> snapshot() {
        return new ArrayList<>(entries);
    }
}
