package org.ixretia.wasp.security.ws.conf;

/**
 * Base class describing XML element that is part of another XML element and has
 * some order within it.
 */
public interface OrderedElementConf extends ElementConf {

    /**
     * Element order inside parent element
     * @param order Integer
     */
    void setOrder(Integer order);

    /**
     * Element order inside parent element
     * @return order Integer
     */
    Integer getOrder();
}
