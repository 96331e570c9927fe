// Stand-in for the server core's JAX-RPC handler base: handleInput sees the messages coming in (a served request, a
// client's reply), handleOutput those going out (a served reply, a client's request).
package org.ixretia.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.webservice.Current;

public abstract class WaspGenericHandler extends GenericHandler {
    private HandlerInfo info;

    public void init(HandlerInfo info) {
        this.info = info;
    }

    public QName[] getHeaders() {
        return info == null || info.getHeaders() == null ? new QName[0] : info.getHeaders();
    }

    public boolean handleInput(MessageContext context) {
        return true;
    }

    public boolean handleOutput(MessageContext context) {
        return true;
    }

    /** A served request comes in; a client's request goes out. */
    public boolean handleRequest(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleOutput(context) : handleInput(context);
    }

    /** A served reply goes out; a client's reply comes in. */
    public boolean handleResponse(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleInput(context) : handleOutput(context);
    }
}
