/*
 * Jetty JSSE listener that gets its server socket factory from JSSEHelper using a key alias and
 * password, applies the client-auth flag to each new server socket, and, when client auth is on,
 * turns each request's peer certificate chain into received credentials for the SSL security
 * provider. The setters must be called before the factory and socket are made, because
 * createFactory and newServerSocket read the fields at that time. Failed accepts mostly return
 * null.
 */
package com.garnetor.transport.https.server;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.garnetor.transport.https.impl.JSSEHelper;
import com.garnetor.wasp.security.ssl.SSLServerProvider;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.JsseListener;
import org.mortbay.util.Code;
import org.mortbay.util.InetAddrPort;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.util.RuntimeWrappedException;

class JsseListenerImpl extends JsseListener{

  private boolean needsClientAuth = false;
  private String alias;
  private String password;

	private static final Category log =
		Category.getCategory("com.garnetor.transport.https.server.SunJsseListener");

  public JsseListenerImpl() throws IOException{
  }

  protected ServerSocket newServerSocket(InetAddrPort p_address, int p_acceptQueueSize) throws IOException {
    try{
	SSLServerSocket ssock =
	    (SSLServerSocket)super.newServerSocket(p_address,
		p_acceptQueueSize);
	// Set on the server socket when it is created, so a later setNeedsClientAuth call affects only
	// sockets created after it.
	ssock.setNeedClientAuth(needsClientAuth);
	return ssock;
    }catch(IOException ioe){
	log.warn("newServerSocket error",ioe);
	// Rethrows the same exception after logging it; fillInStackTrace resets its trace to this
	// point.
	throw (IOException) ioe.fillInStackTrace();
    }
  }

  public void setNeedsClientAuth(boolean needsClientAuth){
    this.needsClientAuth = needsClientAuth;
  }

  public void setAlias(String alias){
    this.alias = alias;
  }
  public void setPassword(String password){
    this.password = password;
  }

  protected SSLServerSocketFactory createFactory() throws Exception {
	return JSSEHelper.createSSLServerSocketFactory(alias,password);
  }

  /**
   * Jetty's JsseListener reads the peer chain with SSLSession.getPeerCertificateChain, which the JDK refuses, so
   * only the socket listener's part of it is done here and the chain comes from getPeerCertificates.
   */
  protected void customizeRequest(Socket socket, HttpRequest request){
    try{
      // A throttled connection gets the max idle time as its read timeout and loses the throttled
      // flag; failures here are ignored so request handling goes on.
      if(request.getHttpConnection().isThrottled()){
        socket.setSoTimeout(getMaxIdleTimeMs());
        request.getHttpConnection().setThrottled(false);
      }
    }catch(Exception e){
      Code.ignore(e);
    }
    // Without client auth, no certificate is read and no credentials are preset.
    if(!needsClientAuth)return;
    try{

      SSLSocket sslSocket = (SSLSocket)socket;
      X509Certificate[] jcerts  = JSSEHelper.getPeerCertificates(sslSocket);
      // Exposes the chain under the standard servlet attribute name.
      request.setAttribute("javax.servlet.request.X509Certificate", jcerts);


      Current current = Current.getInstance();
      // The handler gets the chain together with the protected store's key store and user store.
      WaspCallbackHandler handler =
            new WaspCallbackHandler(jcerts,
                                    PStore.getInstance(null).getKeyStore(),
                                    PStore.getInstance(null).getUserStore());


      ReceivedCredentials cred = new ReceivedCredentialsImpl("", "SSL",
                                              "CertsMapping",
                                              handler);

      SSLServerProvider provider = (SSLServerProvider)
            current.getProvider("SSL");

      // The cast requires the provider registered as "SSL" to be an SSLServerProvider; the
      // credentials are preset on it for the connection being accepted.
      provider.presetCurrentAccepting(cred);

    }catch(NoSuchProviderException nspe){
      // Each of the three failures is logged at debug level and rethrown unchecked with its cause,
      // so the request fails instead of going on without credentials.
      log.debug("presetServerCredentials error ",nspe);
      throw new RuntimeWrappedException("Acme Server SSL Security provider is not available.", nspe);
    }catch(SSLException sslex){
      log.debug("unable get peer certificates", sslex);
      throw new RuntimeWrappedException("No client certificate available.", sslex);
    }catch(BadPasswordException bp){
      log.debug("Get RecCredential err:",bp);
      throw new RuntimeWrappedException("Unable to gain acces to protected store.", bp);
    }
  }


  /**
   * Accepts on the given server socket. Returns null after socket errors, accept timeouts and
   * other I/O errors; only SSL errors are rethrown.
   */
  protected Socket acceptSocket(ServerSocket serverSocket, int timeout){
  try
  {
	  // Adjust the timeout if needed
	  if (serverSocket.getSoTimeout()!=timeout)
	  {
		  // Set only when it differs, which avoids a setSoTimeout call on every accept.
		  serverSocket.setSoTimeout(timeout);
	  }

	  // Accept next connection
	  Socket s=serverSocket.accept();
	  
	  // If required set a SoTimeout.
	  if (getMaxReadTimeMs()>0)
		  s.setSoTimeout(getMaxReadTimeMs());
	  
	  return s;
  }
  catch (SocketException s)
  {
	  Code.ignore(s);
  }
  catch (InterruptedIOException e)
  {
	  if (Code.verbose(99))
		  Code.ignore(e);
  }
  catch (SSLException e)
  {
    // This clause must come before the IOException one, because SSLException is a subclass of
    // IOException.
    log.error("SSL exception caught.",e);
    throw new RuntimeWrappedException("Error during socket accepting",e);
  }
  catch (IOException e)
  {
	  Code.warning(e);
	  log.warn("IOException caught.",e);
  }
  // Reached after each exception that is logged or ignored above.
  return null;
  }
}
