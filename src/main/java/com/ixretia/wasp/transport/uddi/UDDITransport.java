package com.ixretia.wasp.transport.uddi;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * This class provides inquiry transport via UDDI registry V2/V3. It creates {@link UDDIConnection} objects.
 * <p>
 * Currently supported transports:
 * <pre>
 * uddi://
 * </pre>
 * <p>
 * The format of URI for 'uddi://' transport is this:
 * <pre>
 * uddi:[//[user@]registry][/inquiry path]?serviceKey=UUID&bindingKey=UUID
 * </pre>
 * <p>
 * For example:
 * <pre>
 * uddi://juddi@localhost:8080/juddi/inquiry?serviceKey=E271AA00-F144-11D7-8BD0-83DF89EC95CE
 * </pre>
 */

public class UDDITransport implements Transport
{
    /**
     * getMethods returns this same instance, so it is shared by every caller and every transport
     * instance.
     */
    protected static final Set METHODS = new HashSet(1);
    private String defaultUDDIInquiryUrl;

    private static Category ctg = Category.getCategory(UDDITransport.class.getName());

    static
    {
        METHODS.add(TransportMethod.GET);       //GET is only method supported
    }

    /**
     * Create new connection object.
     */

    public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException
    {
        // The method and properties are ignored. Before load runs, the default inquiry URL is
        // null, so each URI must then carry its own registry path.
        return new UDDIConnection(uri, defaultUDDIInquiryUrl);
    }


    /**
     * Load all necessary support objects for this transport.
     */

    public void load(Configurable configuration)
    {
        // narrow must return a UDDITransportConfiguration, or the cast fails. A null or empty
        // default is accepted here and rejected only when a URI lacks a path.
        UDDITransportConfiguration conf = (UDDITransportConfiguration)configuration.narrow(UDDITransportConfiguration.class);

        defaultUDDIInquiryUrl = conf.getDefaultUDDIInquiryUrl();
        ctg.debug("defaultUDDIInquiryUrl=" + defaultUDDIInquiryUrl);
    }


    /**
     * Destroy this transport.
     */

    public void destroy()
    {
    }


    /**
     * Return type of this transport - client or server or both.
     */

    public int getType()
    {
        return 2;
    }


    /**
     * Return set of supported methods.
     */

    public Set getMethods()
    {
        return METHODS;
    }


    /**
     * Start this (server) transport.
     */

    public void start(URI serverURI) throws TransportStartException
    {
        // There is nothing to do.
    }


    /**
     * Stop this (server) transport.
     */

    public void stop()
    {
        //there is nothing to do.
    }


    /**
     * Returns true if this transport has been started. Client transport / inactive
     * transport returns always false.
     */

    public boolean isStarted()
    {
        // This transport never runs a server side, so start does nothing and this stays false.
        return false;
    }


    /**
     * Set connection handler.
     */

    public ConnectionHandler setHandler(ConnectionHandler handler)
    {
        //there is nothing to do.
        return null;
    }


    /**
     * Transform all server absolute paths to local server paths.
     */

    public String getLocalPath(URI absolute)
    {
        // There are no server paths.
        return null;
    }


    /**
     * Transform local server path to all absolute server paths.
     */

    public Endpoint[] getAbsolutePath(String local) throws MalformedURLException
    {
        // There are no remote server paths.
        return new Endpoint[0];
    }
}
