/*
 * Attaches the transaction header processor to each service endpoint as it is published. Each
 * listener builds two processors and two schemas once: one pair for encoded and one for literal.
 * onPublish chooses a pair from the module's encoded setting and the endpoint's use and style,
 * then inserts the processor with a header description. Unpublishing leaves the endpoint as it is.
 */
package com.ixretia.wasp.jta;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

//a class to manipulate with services' definition when they are putlished
class TxRegistryListener implements ServiceEndpointListener { 

    private TxServerHeaderProcessor doclitHP = new TxServerHeaderProcessor(false);
    private TxServerHeaderProcessor rpcencHP = new TxServerHeaderProcessor(true);

    private static final String rpcencSchemaLocation = "resource:com/ixretia/wasp/jta/jta_header-rpcenc.xsd";
    private static final String doclitSchemaLocation = "resource:com/ixretia/wasp/jta/jta_header-doclit.xsd";

    private Schema rpcencSchema = new Schema(rpcencSchemaLocation, TxConstants.TX_HEADER_NAMESPACE);
    private Schema doclitSchema = new Schema(doclitSchemaLocation, TxConstants.TX_HEADER_NAMESPACE);

    /**
     * Module-wide setting passed in by TxModule; it can only push endpoints toward the encoded
     * variant.
     */
    private boolean isEncoded = false;

    public TxRegistryListener(boolean isEncoded) {
        this.isEncoded = isEncoded;
    }

    public void onUnpublish(ServiceEndpoint serviceEndpoint)
            throws PublishException {}

    public void onPublish(ServiceEndpoint endpoint) throws PublishException {
        //get header processors
        HeaderProcessors hp = endpoint.getHeaderProcessors();

        // The checks below can switch to encoded but never back to literal. With the setting off,
        // an endpoint with use 0 gets rpcencHP and rpcencSchema. An endpoint matching neither
        // check gets doclitHP and doclitSchema.
        boolean encoded = isEncoded;

        int use = ((ServiceEndpointImpl)endpoint).getUse();
        int style = ((ServiceEndpointImpl)endpoint).getStyle();

        //encoded use
        if (use == 0)
            encoded = true;

        //rpc style flags
        if (style == 272)
            encoded = true;


        // A single processor instance is shared by every endpoint that gets the same variant.
        TxServerHeaderProcessor txServerHeaderProcessor = encoded ? rpcencHP : doclitHP;
        Schema schema = encoded ? rpcencSchema : doclitSchema;

        // The header's name and type are both the TxId element in the transaction namespace, the
        // same QName the processors read and write.
        Header header = new Header();
        header.setDirection(3);
        header.setName(new QName(TxConstants.TX_HEADER_NAMESPACE, TxConstants.TX_HEADER_ELEMENT_NAME));
        header.setType(new QName(TxConstants.TX_HEADER_NAMESPACE, TxConstants.TX_HEADER_ELEMENT_NAME));

        hp.insert(txServerHeaderProcessor,
                  3,
                  false,
                  new Header[] { header },
                  new Schema[] { schema });
    }

}
