package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Provides access context of service call.
 * Can hold info about real unit of transport, processed service, ...
 */
public interface CallContext
{
    /**
     * Transport connection to/with requester - unit of transport.
     * Only for network transports.
     */
    public static final String TRANSPORT_CONNECTION = "wasp.transport.connection";

    /**
     * Connection timeout to get valid response.
     *
     * Only for network transports. When unspecified, default timeout specified in WaspConfig is used.
     * <0     no timeout
     * 0      nonblocking
     * else timeout in milliseconds
     */
    public static final String TRANSPORT_CONNECTION_TIMEOUT = "wasp.transport.connection.timeout";

    /**
     * If the servlet adacne is used then it hold
     * the servlet request. Access to HTTP request fields.
     */
    public static final String SERVLET_REQUEST = "wasp.transport.servlet_request";

    /**
     * If the servlet adacne is used then it hold
     * the servlet response. Access to HTTP response fields.
     */
    public static final String SERVLET_RESPONSE = "wasp.transport.servlet_response";

    /**
     * If the servlet transport is used then it hold the servlet.
     * Accessing to some servlet fields, configuration
     */
    public static final String SERVLET = "wasp.transport.servlet";

    /**
     * If the service is instantiated then it hold it's id
     */
    public static final String INSTANCE_ID = "wasp.service.instance.id";

    /**
     * Type of used XML protocol
     */
    public static final String XML_PROTOCOL = "wasp.xml.protocol";

    /**
     * WSDL Encoding
     *
     */
    public static final String WSDL_ENCODING_URI = "wasp.service.endpoint.encoding";

    /**
     * WSDL binding style
     *
     */
    public static final String WSDL_BINDING_STYLE = "wasp.service.endpoint.style";

    /**
     * server side and client send request(if chunking is enabled send request in chunked form
     *
     */
    public static final String HTTP_REQUEST_CHUNKING = "http.request.chunking";

    /**
     * proxy user name
     *
     */
    public static final String HTTP_PROXY_USER_NAME = "http.proxyUserName";

    /**
     * proxy password
     *
     */
    public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    /**
     *  use HTTP BASIC authentication in first attemp
     *
     */
    public static final String WSDL_GET_USE_HTTP_BASIC_IN_FIRST_ATTEMP = "wasp.wsdl.get.http.basic.first.attempt";


    /**
     * specify using why mail server
     *
     */
    public static final String MAIL_OUTPUT_SERVER = "mail.output.server";

    /**
     * sender E-mail address used by smtp transport
     *
     */
    public static final String MAIL_OUTPUT_FROM = "mail.output.from";

    /**
     * store password for connecting to acces protected mail.input server
     *
     */
    public static final String MAIL_INPUT_PASSWORD = "mail.input.password";


    /**
     * Lazy processing - If true then results are not enqueued (too much memory occupied).
     * Used for huge data.
     *
     */
    public static final String LAZY_INPUT_PROCESSING = "lazy.input.processing";

    /**
     * Unwrapped proxy interface 
     */
    public static final String UNWRAPPED_PROXY_INTERFACE = "client.proxy.unwrapped";

    /**
     * Addressing headers input
     */
    public static final String ADDRESSING_HEADERS_INPUT = "addressing.input";

    /**
     * Addressing headers output
     */
    public static final String ADDRESSING_HEADERS_OUTPUT = "addressing.output";

    /**
     * Sequence headers input
     */
    public static final String SEQUENCE_INPUT = "sequence.input";

    /**
     * Sequence headers output
     */
    public static final String SEQUENCE_OUTPUT = "sequence.output";

    /**
     * Policy assertion input
     */

    public static final String POLICY_INPUT = "policy.input";

    /**
     * Policy assertion output
     */
    public static final String POLICY_OUTPUT = "policy.output";

    /**
     * Mime CTE for outgoing MIME
     */
    public static final String DEFAULT_MIME_CONTENT_TRANSFER_ENCODING = "default.mime.content-transfer-encoding";

    /**
     * Should contents of Mime.Parts be referenced using href attribute?
     *	false - (default)contents is on headers not in the body, schema type is base64Binary
     *	true - contents is in the body of xop:Include element
     */
    public static final String USE_HREF_IN_BODY_FOR_MIME = "use.href.in.body.for.mime";

    /**
     * Context Data
     *
     * @return all context data for call context
     */
    public Map getContextData();

}
