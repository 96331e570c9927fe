/*
 * Describes a JAX-RPC handler to the runtime. The static factories all build the one concrete
 * implementation, WaspHandlerInfoImpl, from a handler instance, a handler class or a header
 * processor. Subclasses supply the configuration, a schema type for each header and a direction
 * mask.
 */
package org.ixretia.wasp.handler;

import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.header.HeaderProcessor;

public abstract class WaspHandlerInfo extends HandlerInfo
{

    public static final int POSITION_LAST                   = -1;

    /**
     * Directions are bit flags, and FAULT takes two bits (0x04|0x08), so IN|OUT|FAULT is
     * 0x01|0x02|0x0C = 0x0F, which equals DIRECTION_ALL.
     */
    public static final int DIRECTION_IN                    = 0x01;
    public static final int DIRECTION_OUT                   = 0x02;
    public static final int DIRECTION_FAULT                 = 0x0C;
    public static final int DIRECTION_ALL                   = 0x0F;

    public static WaspHandlerInfo create(Handler instance)
    {
        return new WaspHandlerInfoImpl(instance);
    }

    public static WaspHandlerInfo create(Class handlerClass)
    {
        // Passes an empty array rather than null, so a handler created from only its class has no
        // understood headers.
        return new WaspHandlerInfoImpl(handlerClass, new QName[0]);
    }

    public static WaspHandlerInfo create(Handler instance, QName[] headers)
    {
        return new WaspHandlerInfoImpl(instance, headers);
    }

    public static WaspHandlerInfo create(Class handlerClass, QName[] headers)
    {
        return new WaspHandlerInfoImpl(handlerClass, headers);
    }

    public static WaspHandlerInfo create(HeaderProcessor hpInstance, boolean needsBody)
    {
        return new WaspHandlerInfoImpl(hpInstance, needsBody);
    }

    protected WaspHandlerInfo(Class handlerClass, QName[] headers)
    {
        // Each info gets its own new, empty HashMap as the handler config map held by HandlerInfo.
        super(handlerClass, new HashMap(), headers);
    }

    abstract public Configurable getConfiguration();

    abstract public void setConfiguration(Configurable config);

    abstract public void setHeaderSchema(QName name, Class schemaType);

    abstract public Class getHeaderSchema(QName headerName);

    public String toString()
    {

        // Reads every value through the accessors, so subclass overrides appear in the output; the
        // direction prints as its decimal mask, for example 15 for DIRECTION_ALL.
        StringBuffer sb = new StringBuffer("-=Handler info=- \n");

        sb.append(" clazz:").append(getHandlerClass().getName()).append("\n");
        sb.append(" direction:").append(getDirection()).append("\n");
        sb.append(" configurable:").append(getConfiguration()).append("\n");

        return sb.toString();
    }

    public abstract void setDirection(int direction);

    public abstract int getDirection();
}
