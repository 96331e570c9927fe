package org.ixretia.wasp.security.ws.conf;

/**
 * Settings shared by WSSEProviderConf and WSSEGlobalConf. Every flag and number is a wrapper type,
 * so each has a third state, null, besides its values. Several setters state that null may be
 * passed.
 */
public interface WSSEConf {
    /**
     * Says if timestamp header expiration should be ignored.
     *
     * @return Boolean
     */
    Boolean getIgnoreTimestampHeaderExpiration();

    /**
     * Says if timestamp header expiration should be ignored.
     * You can pass null instead.
     *
     * @param doTimestampCaching Boolean value.
     */
    void setIgnoreTimestampHeaderExpiration(Boolean doTimestampCaching);

    /**
     * Says if username token validation should be skipped.
     * You can pass null instead.
     *
     * @param noUsernameTokenValidation Boolean set if usernameToken should not be validated
     */
    void setNoUsernameTokenValidation(Boolean noUsernameTokenValidation);

    /**
     * Says if username token validation should be skipped.
     *
     * @return Boolean set if usernameToken should not be validated
     */
    Boolean getNoUsernameTokenValidation();

    /**
     * This property defines if the check of the certificate by which a received
     * signed message was signed is disabled.
     *
     * @return Boolean
     */
    Boolean getDisableCertCheck();

    /**
     * This property defines if the check of the certificate by which a received
     * signed message was signed is disabled.
     * You can pass null instead.
     *
     * @param disableCertCheck Boolean
     */
    void setDisableCertCheck(Boolean disableCertCheck);


    /**
     * These tokens belong to the WSSEConf as a whole. The tokens in MessageConf belong to each
     * secured message.
     */
    ExternalSecurityTokensConf getExternalSecurityTokens();

    void setExternalSecurityTokens(ExternalSecurityTokensConf externalSecurityTokens);

    /**
     * Returns a new object of the type setExternalSecurityTokens takes.
     */
    ExternalSecurityTokensConf newExternalSecurityTokens();

    /**
     * Callback class name with which user is able to replace default WSSE security validation
     * mechanism by its own.
     *
     * @return String class name
     */
    String getValidatorClassName();

    /**
     * Callback class name with which user is able to replace default WSSE security validation
     * mechanism by its own.
     * You can pass null instead.
     *
     * @param validatorClassName String class name
     */
    void setValidatorClassName(String validatorClassName);

    /**
     * This value tells how long binary security token should
     * be kept in cache.
     *
     * @param tokenExpiration Timeout.
     */
    void setTokenExpiration(Integer tokenExpiration);

    /**
     * This value tells how long binary security token should
     * be kept in cache.
     *
     * @return Timeout.
     */
    Integer getTokenExpiration();

    /**
     * Allowed clock difference between sender and receiver used in
     * signature/timestamp validation.
     * A higher value specifies that a message is valid for a longer time.
     *
     * @return Integer
     */
    Integer getClockSkew();

    /**
     * Sets the skew returned by getClockSkew. Like the other Integer settings, it accepts null.
     */
    void setClockSkew(Integer clockSkew);

    /**
     * Set timestamp expiration time.
     * If time between creation and validation is grater then this value
     * timestamp is considered as not valid.
     * You can pass null instead.
     * 
     * @param timestampHeaderExpiration Integer
     */
    void setTimestampHeaderExpiration(Integer timestampHeaderExpiration);

    /**
     * Return timestamp expiration time.
     * If time between creation and validation is grater then this value
     * timestamp is considered as not valid.
     * 
     * @return Integer Timeout which defines for how long timestamp should be considered valid.
     */
    Integer getTimestampHeaderExpiration();
}
