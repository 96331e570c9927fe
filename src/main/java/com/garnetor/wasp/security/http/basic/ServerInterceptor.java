package com.garnetor.wasp.security.http.basic;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.security.auth.login.LoginException;

import org.garnetor.config.Configurable;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.util.RuntimeWrappedException;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.Base64;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.monitoring.EventManager;

/**
 * This class acts as an interceptor used for receiving challenge and decoding
 * credentials from HTTP Basic header format.
 */
public class ServerInterceptor implements TransportInterceptor {

    private static final Category log =
            Category.getCategory(ServerInterceptor.class.getName());

    /**
     * @see org.garnetor.wasp.interceptor.TransportInterceptor#intercept(org.garnetor.transport.Connection, org.garnetor.wasp.interceptor.InterceptorChain, int)
     */
    public void intercept(Connection connection, InterceptorChain chain, int position) throws IOException, StopProcessingException {
        ServerConnection serverConnection = (ServerConnection)connection;
        //use input message to read headers values
        InputMessage im = connection.getInputMessage();
        String cred = im.getStringHeader("Authorization");

        //check for authorization header - if it is not there send challenge
        if (cred == null || !cred.startsWith("Basic ")) {
            sendChallenge(connection);
        }

        // 6 is the length of "Basic ". Example: "Basic xyz" leaves "xyz" to decode.
        byte[] credBytes = cred.substring(6).getBytes(Constants.UTF_8);
        String userPass = new String(Base64.decode(credBytes), Constants.UTF_8);
        // The split is at the first colon, so the password may contain colons but the user id
        // cannot. Example: "a:b:c" gives user "a", password "b:c".
        int colonIndex = userPass.indexOf(':');
        if (colonIndex == -1) {
            sendChallenge(connection);
        }

        //get the name and password from the Authorization header
        String userId = userPass.substring(0, colonIndex);   // Aladdin
        String password = userPass.substring(colonIndex + 1);  // OpenSesame

        // A login failure in setReceivedCredentials arrives as a RuntimeWrappedException wrapping
        // a LoginException.
        try {
            //encapsulate that data into CallbackHandler
            WaspCallbackHandler handler = new WaspCallbackHandler(userId, password,
                    PStore.getInstance("").getUserStore(), org.ixretia.wasp.webservice.Current.getCallContext().getContextData());

            org.garnetor.security.server.Current current =
                    org.garnetor.security.server.Current.getInstance();

            //set received credentials on the current object as required
            ReceivedCredentials recCred =
                    new ReceivedCredentialsImpl(userId, "HttpBasic", "NamePasswordAN", handler);
            current.setReceivedCredentials(recCred);

            //fire an event for successfull HTTP authentification
            EventManager.fireEvent(
                    new LogEventAuthSuccess(userId, "HttpBasic", serverConnection.getClientAddress(),
                            connection.getURI().toExternalForm()));

        } catch (RuntimeWrappedException e) {
            // A failed login fires a failure event and sends a new challenge.
            // StopProcessingException thrown from this catch block is not caught by the Throwable
            // handler below.
            if (e.getException() instanceof LoginException) {
                EventManager.fireEvent(
                        new LogEventAuthFailed(userId, "HttpBasic", serverConnection.getClientAddress(),
                                connection.getURI().toExternalForm(), e.getException()));
                sendChallenge(connection);
            }

            // full exception stack trace to log
            log.error("setReceivedCredentials error ", e);

            // only the message goes into the rethrown exception
            throw new RuntimeException("error seting ReceivedCredentials " + (e.getMessage() == null ? "" : e.getMessage()));
        } catch (Throwable e) {
            // full exception stack trace to log
            log.error("setReceivedCredentials error ", e);

            // only the message goes into the rethrown exception
            throw new RuntimeException("error seting ReceivedCredentials " + (e.getMessage() == null ? "" : e.getMessage()));

        }

    }

    /**
     * Sends challenge BASIC
     */
     private void sendChallenge(Connection connection) throws StopProcessingException {
        OutputMessage omsg = connection.getOutputMessage();
        // A 401 status with a WWW-Authenticate header asks the client to retry with Basic
        // credentials. The realm is the request URI in quotes.
        omsg.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);

        //add the header to the response
        String realm = "Basic realm=" + "\"" + connection.getURI().toExternalForm() + "\"";
        omsg.setStringHeader("WWW-Authenticate", realm);

        try {
            ((OutputStream)omsg).flush();
            ((OutputStream)omsg).close();
        } catch (IOException e) {
            // The failure is only logged; processing is still stopped below.
            log.error("IOException when sending challenge, connection: " + connection.getURI().toExternalForm());
        }
        //tell the InvocationManager that the fault was generated - to stop all
        // further processing
        ServiceManagerImpl.faultGenerated.set(Boolean.TRUE);

        // Always thrown, so callers never continue after a challenge.
        throw new StopProcessingException();
    }

    /**
     * @see org.garnetor.wasp.Module#load(org.garnetor.config.Configurable)
     */
    public void load(Configurable config) {
    }

    /**
     * @see org.garnetor.wasp.Module#destroy()
     */
    public void destroy() {
    }


}
