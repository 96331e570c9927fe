package com.ixretia.wasp.rpc.handler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.handler.WaspHandlerInfo;

/**
 * Extended handler data.
 * Holds WASP specific configuration of handler.
 */
public class WaspHandlerInfoImpl extends WaspHandlerInfo {
    public static final String PROPERTY_DIRECTION = "direction.property";
    public static final String PROPERTY_CLASS = "class.property";
    public static final String PROPERTY_HEADERS = "headers.property";

    /**
     * flag if handlers wants to see also body of message
     */
    private boolean needsBody = false;

    /**
     * its name - toString() of handler class by default
     */
    private String m_instanceName;


    /**
     * shortcut for maping of QNames of headers to header definitions
     */
    private Map qNameToHeader = new HashMap();

    /**
     * schemas for this handler
     */
    private Set waspSchemas = new HashSet();


    private PropertyChangeSupport propChangeSupport;
    private static final String HANDLER_CONFIGURABLE = "handler.configurable";

    /**
     * Which direction is supported by WASP (15 means both directions).
     */
    private int direction = DIRECTION_ALL;

    /**
     * Instance of handler which belongs to this HandlerInfo
     */
    private Handler handlerInstance = null;

    private volatile boolean m_initialized = false;


    /**
     * create instance with predefined handler
     *
     * @param instance instance of handler
     */
    public WaspHandlerInfoImpl(Handler instance) {
        this(instance.getClass());
        // The instance is set after delegation, and m_initialized stays false until initHandler
        // runs.
        handlerInstance = instance;
    }

    /**
     * Constructor for HandlerInfo
     *
     * @param handlerClass subclass of Handler
     */
    public WaspHandlerInfoImpl(Class handlerClass) {
        this(handlerClass, null);
    }

    /**
     * Constructor.
     *
     * @param instance            instance of handler class.
     * @param headers             list of headers. element should be qname of header.
     */
    public WaspHandlerInfoImpl(Handler instance, QName headers[]) {
        this(instance.getClass(), headers);
        handlerInstance = instance;
    }

    /**
     * Constructor.
     *
     * @param hpInstance          instance of header processor class
     * @param needsBody           whether handlers expects body of message
     */
    public WaspHandlerInfoImpl(HeaderProcessor hpInstance, boolean needsBody) {
        // The adaptor class is loaded on first use and kept in a static field. The check is
        // unsynchronized, so concurrent first calls may each load it, and they get the same class.
        // A missing class surfaces as NoClassDefFoundError.
        this(hpAdaptorClass == null ? (hpAdaptorClass = loadClass("com.ixretia.wasp.rpc.handler.HPAdaptor")) : hpAdaptorClass);
        this.needsBody = needsBody;
        // The adaptor is built only after delegation finishes and needsBody is set, so the
        // HPAdaptor constructor gets a fully initialized info object.
        this.handlerInstance = new HPAdaptor(hpInstance, this);
    }

    /**
     * Constructor.
     *
     * @param info                handler info
     */
    public WaspHandlerInfoImpl(HandlerInfo info) {
        this(info.getHandlerClass(), info.getHeaders()) ;
        this.setHandlerConfig(info.getHandlerConfig());
    }


    /**
     * Constructor.
     *
     * @param handlerClass        handler class
     * @param headers             list of headers. element should be qname of header.
     */
    public WaspHandlerInfoImpl(Class handlerClass, QName headers[]) {
        super(handlerClass, headers);
        this.propChangeSupport = new PropertyChangeSupport(this);
        // Every constructor reaches this one, so listener support and the default name always
        // exist. The default name is Class.toString(), for example "class a.B".
        m_instanceName = handlerClass.toString();
    }

    /**
     * create WASP specific representation of headers of this handler
     *
     * @return headers of this handler defined in classes not in qnames
     */
    public Header[] getWASPHeaders() {
        // The order follows HashMap iteration order, not the order the headers were added.
        return (Header[]) qNameToHeader.values().toArray(new Header[qNameToHeader.size()]);
    }

    /**
     * define headers for this handler (useful for header processors)
     *
     * @param headers array of new headers
     * @param schemas schemas to add to this handler
     */
    public void setWASPHeaders(Header headers[], Schema[] schemas) {
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            // A header whose QName is already mapped replaces the earlier definition.
            qNameToHeader.put(header.getName(), header);
        }
        // Schemas are kept in a set, so a schema equal to one already present is not added twice.
        waspSchemas.addAll(Arrays.asList(schemas));
    }

    /**
     * get schemas of this handler
     *
     * @return schemas of this handler
     */
    public Schema[] getSchemas() {
        return (Schema[]) waspSchemas.toArray(new Schema[waspSchemas.size()]);
    }


    /**
     * @return Returns the instanceName.
     */
    public String getInstanceName() {
        return m_instanceName;
    }

    /**
     * @param instanceName The instanceName to set.
     */
    public void setInstanceName(String instanceName) {
        this.m_instanceName = instanceName;
    }

    /**
     * @return Returns the needsBody.
     */
    public boolean isNeedsBody() {
        return needsBody;
    }

    /**
     * @param needsBody The flag that indicates if this handler needs body.
     */
    public void setNeedsBody(boolean needsBody) {
        this.needsBody = needsBody;
    }

    /**
     * Add a listener that is notified when a property of this handler info changes.
     *
     * @param l the callback to be executed after the property has changed
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove the given listener from the list of listeners.
     *
     * @param l the callback to be removed from the list of callbacks
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * set direction of configurable instance
     *
     * @param newDirection new direction that should be supported
     */
    public void setDirection(int newDirection) {
        direction = newDirection;
        // The old value is always reported as 0. PropertyChangeSupport skips events whose old and
        // new values are equal and non-null, so setDirection(0) notifies no listener.
        propChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_DIRECTION, new Integer(0), new Integer(newDirection)));
    }

    public void setHandlerClass(Class handlerClass) {
        super.setHandlerClass(handlerClass);
        // A null old value makes this event fire on every call, even when the class is unchanged.
        propChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_CLASS, null, handlerClass));
    }

    public void setHeaders(QName[] headers) {
        super.setHeaders(headers);
        // A null old value makes this event fire on every call, even when the headers are
        // unchanged.
        propChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_HEADERS, null, headers));
    }

    /**
     * Set class for concrete header.
     *
     * @param header header that needs definition
     * @param headerClass header's class
     */
    public void setHeaderSchema(QName header, Class headerClass) {
        // The header direction is taken from the current direction when this runs. A later
        // setDirection does not update headers already stored. For example, direction 15 gives
        // header direction 3.
        Header waspHeader = new Header(header, headerClass, toHeaderDirection(direction));
        qNameToHeader.put(header, waspHeader);
    }

    /**
     * Get class which represents concrete header. If header isn't known to this handler
     * then null is returned
     *
     * @param header requested header
     * @return class representing header previously set by setHeaderSchema
     */
    public Class getHeaderSchema(QName header) {
        Header waspHeader = (Header) qNameToHeader.get(header);
        Class clazz = null;
        if (waspHeader != null) {
            clazz = waspHeader.getClazz();
        }
        return clazz;
    }

    /**
     * get direction of configurable instance
     *
     * @return direction what is supported
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Returns the configuration stored in the handler config.
     *
     * @return configuration of the handler
     */
    public Configurable getConfiguration() {
        // This returns null when no configuration was stored under this key.
        return (Configurable) getHandlerConfig().get(HANDLER_CONFIGURABLE);
    }

    /**
     * store the provided configuration in the handler config.
     *
     * @param config configuration of the handler
     */
    public void setConfiguration(Configurable config) {
        getHandlerConfig().put(HANDLER_CONFIGURABLE, config);
    }


    public Handler getHandlerInstance() {
        return handlerInstance;
    }

    /**
     * set real handler instance that belongs to this HandlerInfo
     *
     * @param handlerInstance instance of real handler
     */
    public synchronized void setHandlerInstance(Handler handlerInstance) {
        this.handlerInstance = handlerInstance;
        // Clearing the flag makes the next initHandler call init on the new instance.
        m_initialized = false;
    }


    /**
     * maps handler direction (15 both, 1 in, 2 out) to header direction (3 both, 1 in, 2 out)
     */
    private int toHeaderDirection(int handlerDirection) {
        // Any direction other than 15, 1 or 2 maps to header direction 0.
        int ret = 0;
        if (handlerDirection == DIRECTION_ALL) {
            ret = 3;
        } else if (handlerDirection == DIRECTION_IN) {
            ret = 1;
        } else if (handlerDirection == DIRECTION_OUT) {
            ret = 2;
        }
        return ret;
    }

    public synchronized void initHandler() {
        // init runs at most once per instance. With no instance the flag stays false, so a later
        // setHandlerInstance followed by initHandler still initializes.
        if (!m_initialized && null != handlerInstance) {
            handlerInstance.init(this);
            m_initialized = true;
        }

    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error so this can be called inside a this(...)
            // argument.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class hpAdaptorClass;
}
