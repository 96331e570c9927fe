package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.w3c.dom.Element;

    /**
     * Processes WS-Security.
     */
 
public abstract class WSSecurityObject {

    private static Category cat = Category.getCategory(WSSecurityObject.class.getName());
    public static final int PM_GENERATE = 0;
    public static final int PM_RECEIVE = 1;

    private int mode;

    private SecurityContext securityContext;


    private int order; // used for ordering while generating




    /**
     * Gets curent processing mode.
     *
     */
    protected int getMode() {
        return mode;
    }

    /**
     * A null context is returned as null, while a context of any type other than
     * InternalWSSecurityContext throws INVALID_SECURITY.
     */
    public InternalWSSecurityContext getSecurityContext() {
        if ( securityContext !=null && ! (securityContext instanceof InternalWSSecurityContext ) ) {
            cat.error("security context is not of correct type");
            throw WSSecurityException.INVALID_SECURITY;
        }
        return (InternalWSSecurityContext) securityContext;
    }



    /**
     * Creates object in receiving mode.
     * <p/>
     *
     * @param element received WS-Security element
     * @throws WSSecurityException if the object cannot be created
     */
    public WSSecurityObject(SecurityContext securityContext, Element element) throws WSSecurityException {
        // Received objects have no generation order, so order is set to -1.
        mode = PM_RECEIVE;

        this.securityContext = securityContext;
        order=-1;
    }

    /**
     * Creates object in generating mode.
     * <p/>
     *
     * @param configuration WS-Security element configuration
     * @throws WSSecurityException if the object cannot be created
     */
    public WSSecurityObject(SecurityContext securityContext, OrderedElementConf configuration) throws WSSecurityException {
        mode = PM_GENERATE;

        this.securityContext = securityContext;

        // A null configuration raises NullPointerException here, which is caught so that order
        // becomes -1 just as in receiving mode.
        try {
            order=configuration.getOrder();
        } catch (NullPointerException ex) {
            order=-1;
        }
    }

    /**
     * Should be called after finishing all objects created in generation pass. Can be used to finish signature, encryption etc.
     *
     */
    public abstract void doFinal() throws WSSecurityException;


    /**
     * Order for generation.
     *
     */
    public int getOrder() {
        // The value is -1 when no order was configured and in receiving mode.
        return order;
    }


    public abstract String getWsuId();
}
