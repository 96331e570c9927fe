package com.garnetor.wasp.security.interceptor;

import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.garnetor.security.spkm.SpkmParseTokenResult;
import com.garnetor.security.spkm.SpkmSupport;
import com.garnetor.wasp.security.smanager.ContextData;
import com.garnetor.wasp.security.smanager.SessionManager;
import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.garnetor.config.Configurable;
import org.garnetor.security.server.Current;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ixretia.monitoring.EventManager;

/**
 * The server side of ClientInterceptor (registered as "GSSServerInterceptor"): a secured request's first wrap
 * token names the SPKM context that the session manager set up; its initiator becomes the caller, and the
 * request and the reply are unwrapped and wrapped with it. A context the session manager no longer holds (its
 * lifetime has passed) gets 408, on which the client drops its context and sets up a new one with the next call.
 * A request that is not secured is refused.
 */
public class ServerInterceptor implements TransportInterceptor
{
    public void intercept(Connection connection, InterceptorChain intChain, int pos) throws StopProcessingException, IOException
    {
        ServerConnection serverConnection = (ServerConnection)connection;
        InputMessage inMsg = connection.getInputMessage();
        if (!InterceptorBase.SECURE_CONTENT_TYPE.equals(inMsg.getStringHeader(InterceptorBase.SECURE_CONTENT_TYPE_NAME)))
            throw new RuntimeException("The request is not secured with SPKM");

        BufferedInputStream bufIn = new BufferedInputStream(inMsg);
        GSSContext context;
        String clientName;
        try
        {
            bufIn.mark(200);
            SpkmParseTokenResult token = new SpkmParseTokenResult();
            SpkmSupport.spkmParseToken(bufIn, token);
            bufIn.reset();
            // the lookup also keeps the context alive for another lifetime
            ContextData data = token.context == null ? null : SessionManager.getContextData(token.context);
            if (data == null)
            {
                OutputMessage outMsg = connection.getOutputMessage();
                outMsg.setStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                outMsg.setContentType("text/plain; charset=UTF-8");
                outMsg.write("The SPKM context has expired\n".getBytes(StandardCharsets.UTF_8));
                throw new StopProcessingException();
            }
            context = data.getGSSContext();
            clientName = context.getSrcName().toString();
        }
        catch (GSSException e)
        {
            EventManager.fireEvent(new LogEventAuthFailed("", "SPKM", serverConnection.getClientAddress(),
                                                          connection.getURI().toExternalForm(), e));
            throw new IOException(e.toString());
        }

        Current.getInstance().setReceivedCredentials(
            new ReceivedCredentialsImpl(clientName, "SPKM", "NameMapping", new WaspCallbackHandler(clientName)));
        connection.setInputMessage(new SecureInputMessage(inMsg, bufIn, context, null, null));
        connection.setOutputMessage(new SecureOutputMessage(connection.getOutputMessage(), context));
    }

    public void load(Configurable config)
    {
    }

    public void destroy()
    {
    }
}
