package com.ixretia.wasp;

/**
 * <p/>
 * Configuration of global environment that is shared by all deployed services.
 * 
 */
public interface PreferencesConfig {
    /**
     * Together with CONFIGURABLE_NAME, this identifies this configuration as the "preferences"
     * type under the name "main".
     */
    public static final String CONFIGURABLE_TYPE = "preferences";
    public static final String CONFIGURABLE_NAME = "main";


    /**
     * Name of an application setting that holds the default deployment
     * descriptor parser's type.
     */
    public static final String  DESCRIPTOR_PARSER_SETTING="deploymentDescriptor";


    /**
     * Returns the path to the application directory.
     */
    String getApplicationDirectory();

    /**
     * Sets the path to the application directory.
     */
    void setApplicationDirectory(String applicationDirectory);

    /**
     * Returns the path to the temp files directory
     */
    String getWorkDirectory();

    /**
     * Sets the path to the temp files directory
     */
    void setWorkDirectory(String workDirectory);

    /**
     * Returns the mapping of this container to the global system
     * context.
     */
    String getSystemContext();

    /**
     * Sets the mapping of this container to the global system
     * context.
     */
    void setSystemContext(String systemContext);

    /**
     * Returns the default encoding style
     */
    String getDefaultEncodingStyle();

    /**
     * Sets the default encoding style
     */
    void setDefaultEncodingStyle(String defaultEncodingStyle);

    /**
     * Returns the default binding style
     */
    String getDefaultBindingStyle();

    /**
     * Sets the default binding style
     */
    void setDefaultBindingStyle(String defaultBindingStyle);

    /**
     * Check if application should be WS-I compliant
     */
    Boolean getWsiCompliant();

    /**
     * Sets Flag for controlling WS-I compliance
     *
     * @param wsiCompliant if true application is created WS-I compliant
     */
    void setWsiCompliant(Boolean wsiCompliant);

    /**
     * Returns the preffered Content-Type header for attached
     * parts to a multipart message.
     */
    String getDefaultAttachmentType();

    /**
     * Sets the preffered Content-Type header for attached
     * parts to a multipart message.
     */
    void setDefaultAttachmentType(String ct);

    /**
     * Returns the preffered Content-ID domain for ID-located
     * parts of a  Multipart message.
     */
    String getDefaultAttachmentContentIdDomain();

    /**
     * Configures whether we use relative or absolute href references in SOAP
     * message body
     */
    void setUseHrefInBodyForMime(String value);

    /**
     * Returns the value given to setUseHrefInBodyForMime. It is held as a String rather than a
     * Boolean, so the relative or absolute choice is not limited to two states.
     */
    String getUseHrefInBodyForMime();

    /**
     * Sets the preffered Content-ID domain for ID-located
     * parts of a  Multipart message.
     */
    void setDefaultAttachmentContentIdDomain(String cid);

    /**
     * Returns the protocol to use for web services,
     * that do not use soap over HTTP transport (e.g. SMTP, JMS).
     */
    String getDefaultXMLProtocol();

    /**
     * Sets the protocol to use for web services.
     */
    void setDefaultXMLProtocol(String s);

    /**
     * Returns the default instance name to use for web services.
     */
    String getDefaultInstanceName();

    /**
     * Set the default instance name to use for web services.
     */
    void setDefaultInstanceName(String defaultInstanceName);

    /**
     * Returns the parser settings to be used by default.
     */
    DefaultParserSetting[] getDefaultParserSettings();

    /**
     * Returns array of XSD schemas that should be generated as part of WSDL 
     * archives. Each element is registered under spcecified namespace and has 
     * a location.
     */
    Schema[] getSchemas();

    /**
     * Returns flag specifying whether to use nillable elements.
     */
    Boolean getDefaultUseNillable();

    /**
     * Sets flag specifying whether to use nillable elements.
     */
    void setDefaultUseNillable(Boolean defaultUseNillable);

    /* meta interfaces */

    /**
     * <p/>
     * Default parser setting.
     * 
     */
    public interface DefaultParserSetting {
        /** Name of parsing API. **/
        String getName();

        /**
         * Sets the name of the parsing API that getName returns.
         */
        void setName(String value);

        /** Is this parser validating. **/
        Boolean isValidating();

        /**
         * Takes a Boolean object rather than a primitive, so null is a value a caller can pass,
         * and isValidating may then return it.
         */
        void setValidating(Boolean b);

        /**
         * Is this a location aware parser. This means that this parser is able
         * to provide line and column numbers.
         */
        Boolean isLocationAware();

        /**
         * Takes a Boolean object rather than a primitive, so null is a possible value here too.
         */
        void setLocationAware(Boolean b);
    }

    /**
     * <p/>
     * Schema definition.
     * 
     */
    public interface Schema {
        /** Location of schema **/
        String getSchemaLocation();

        /** Namespace URI under which schema is registered. **/
        String getNamespaceURI();

    }

}
