package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpPool;
import com.garnetor.transport.http.client.HttpRequest;
import com.garnetor.transport.http.client.HttpSocketData;
import com.garnetor.transport.https.SecurityUtils;
import com.garnetor.transport.https.impl.JSSEHelper;
import com.garnetor.transport.util.Bytes;
import com.garnetor.transport.util.ReadLine;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.garnetor.security.Credentials;
import org.ixretia.wasp.Version;

public class HttpsPool extends HttpPool {

	private static final byte SPACE = (byte)' ';
	private static final byte CRLF[] = new byte[] { (byte)'\r', (byte)'\n' };
	private static final byte CONNECT[] =
	{
		(byte)'C', (byte)'O', (byte)'N', (byte)'N', (byte)'E', (byte)'C', (byte)'T'
	};
	private static final byte HTTP[] =
	{
		(byte)'H', (byte)'T', (byte)'T', (byte)'P', (byte)'/', (byte)'1', (byte)'.', (byte)'1'
	};

	private ReadLine readLine = new ReadLine( null );

	private SSLSocketFactory sslFactory;
	private boolean checkCrt;
	private SSLSessionContext sessions;

	public HttpsPool( int initialSize, boolean checkServerCert,
			SSLSocketFactory sslSocketFactory )
	throws GeneralSecurityException, ClassNotFoundException
	{
		super( initialSize );
		checkCrt = checkServerCert;
		sslFactory = sslSocketFactory;

	}

	/**
	 * Sets true if the server certificate should be checked.
	 *
	 * @param checkCrt true if the server certificate should be checked.
	 */
	public void setCheckServerCertificate(boolean checkCrt) {
		this.checkCrt = checkCrt;
	}

	/*
	 * (non-Javadoc)
	 * The SSL client credentials name is appended to the user info so that
	 * sockets of different credentials are pooled apart.
	 */
	public SocketEx get(String userinfo, String host, int port,
			             int timeout, int updateInterval, Map properties)
	throws UnknownHostException, IOException
	{
		Credentials cred = SecurityUtils.getSSLClientCredentials();
		if ( cred == null )
		{
			return super.get( userinfo, host, port, timeout, updateInterval, properties );
		} else {
			String sslUserinfo = ( userinfo == null?"":userinfo )
					+ (( Principal )cred).getName();
			return super.get( sslUserinfo, host, port, timeout, 
					updateInterval, properties );
		}
	}

	/**
	 * Creates a new secure socket.
	 *
	 * @param socket the HttpSocket.
	 * @param server the server host name.
	 * @param port the server port.
	 * @param timeout connection timeout.
	 * @return the Socket.
	 * @throws IOException if I/O error occurs.
	 */
	protected Socket newSocket(SocketEx socket, String server, int port, int timeout)
	throws IOException
	{
		Socket plainSocket = super.newSocket( socket, server, port, timeout );
		SSLSocket sslSocket;
		if (((HttpSocketData)socket.ext).useProxy)
		{
			doTunnelHandshake( socket, plainSocket, server, port );
			sslSocket = ( SSLSocket )sslFactory.createSocket( plainSocket, server, port, true );
		} else {
			sslSocket = ( SSLSocket )sslFactory.createSocket( plainSocket, server, port, true );
		}

		// no session is reused: those of earlier sockets (in TLS 1.3 made from the server's ticket after the handshake,
		// so after the invalidate below) are invalidated first, as another socket may have other client credentials
		if ( sessions != null )
		{
			for ( Enumeration ids = sessions.getIds(); ids.hasMoreElements(); )
			{
				SSLSession session = sessions.getSession( ( byte[] )ids.nextElement() );
				if ( session != null ) session.invalidate();
			}
		}
		try {
		sslSocket.startHandshake();
		sessions = sslSocket.getSession().getSessionContext();
		// the session is invalidated so that it is not reused
		sslSocket.getSession().invalidate();

		// check that the name in the peer certificate matches the host name
		if ( checkCrt )
		{
			String certName = JSSEHelper.getPeerName( sslSocket );
			String host = InetAddress.getByName( server ).getHostName();
			if ( !wildcardMatch( certName.toLowerCase(), host.toLowerCase() ) )
			{
				throw new SSLException( "Name in certificate '"
						+ certName + "' doesn't match host name '" + host + "'." );
			}
		}

		} catch ( IOException e ) {
			sslSocket.close();
			throw e;
		}

		return sslSocket;
	}

	// compares wildcard example: *.name.*
	private static boolean wildcardMatch( String pattern, String name ) {
		return wildcardMatch( pattern, name, 0, 0, pattern.length(), name.length() );
	}

	private static boolean wildcardMatch( String pattern, String name,
	                                   int ppos, int npos, int plen, int nlen ) {
		int star;

		if ( ( star = pattern.indexOf( '*', ppos ) ) < 0 ) {
			return ( plen - ppos) == (nlen - npos) &&
			       pattern.regionMatches( ppos, name, npos, plen - ppos );
		}

		if ( !pattern.regionMatches( ppos, name, npos, star - ppos ) ) {
			return false;
		}

		if ( star == plen - 1 ) {
			return true;
		}

		while ( !wildcardMatch( pattern, name, star + 1, npos, plen, nlen )
				 && npos < nlen ) {
			npos++;
		}

		return (npos < nlen);
	}

	// perform tunneling connect handshake with proxy server
	private void doTunnelHandshake( SocketEx socket, Socket sslSocket,
			String server, int port ) throws IOException
	{
		OutputStream output = sslSocket.getOutputStream();
		byte host[] = (( new StringBuffer().append( server ) )
				.append( ':' ).append( port ).toString()).getBytes( "US-ASCII" );
		// send status line
		output.write( CONNECT );
		output.write( SPACE );
		output.write( host );
		output.write( SPACE );
		output.write( HTTP );
		output.write( CRLF );
		// send mandatory host header
		output.write( "Host: ".getBytes( "US-ASCII" ) );
		output.write( host );
		output.write( CRLF );

		output.write( "User-Agent: ".getBytes( "US-ASCII" ) );
		output.write( Version.getVersion().getBytes( "US-ASCII" ) );
		output.write( CRLF );

		String proxyBasicAuth = HttpRequest.getProxyAuthString( socket,
		                                        "https.proxyUserName", "https.proxyPassword" );
		if ( proxyBasicAuth != null ) {
			output.write( "Proxy-Authorization: ".getBytes( "US-ASCII" ) );
			output.write( proxyBasicAuth.getBytes( "US-ASCII" ) );
			output.write( CRLF );
		}

		output.write( CRLF );
		output.flush();

		// process status line
		readLine.setInputStream( sslSocket.getInputStream() );
		readLine.read();

		// first space of status line
		String sm;
		int sc = -1;
		int sp1 = new String( readLine.buffer, 0, 0, readLine.count ).indexOf( ' ' );
		if ( sp1 == -1 ) {
			socket.close();
			throw new IOException( "Malformed status line from the proxy " +
			         "during CONNECT to " + socket );
		}
		// second space of status line
		int sp2 = Bytes.indexOf( readLine.buffer, sp1 + 1,
		                         readLine.count - ( sp1 + 1 ), SPACE );
		if ( sp2 != -1 ) {
			sc = Bytes.parseInt( readLine.buffer, sp1 + 1, sp2 - ( sp1 + 1 ) );
		} else {
			sc = Bytes.parseInt( readLine.buffer, sp1 + 1, readLine.count - ( sp1 + 1 ) );
		}
		if ( sp2 != -1 ) {
			sm = new String( readLine.buffer, 0, sp2 + 1, readLine.count - ( sp2 + 1 ) );
		} else {
			sm = "";
		}

		if ( sc >= 200 && sc < 300 ) {
			while ( readLine.read() != 0 );
		} else {
			socket.close();
			throw new IOException( "Error '" + sm + "' from the proxy during CONNECT to " +
					socket );
		}
	}
}
