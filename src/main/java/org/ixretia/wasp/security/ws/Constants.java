package org.ixretia.wasp.security.ws;

public interface Constants {
	/**
	 * Fixed strings shared by the WS-Security code. The prefixes are only defaults, and the
	 * namespaces are the OASIS WSS 1.0 and W3C XML Signature and Encryption URIs.
	 */
	public final static String PROVIDER_NAME = "WS-Security";
	public final static String DEFAULT_WSSE_PREFIX = "wsse";
	public final static String DEFAULT_WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public final static String DEFAULT_WSU_PREFIX = "wsu";
	public final static String DEFAULT_WSU_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	public static final String DEFAULT_DS_PREFIX = "ds";
	public static final String DEFAULT_DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	public static final String DEFAULT_ENC_PREFIX = "xenc";
	public static final String DEFAULT_ENC_NAMESPACE = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Default Exclusive Canonicalization Algorithm (omit comments)
	 * http://www.w3.org/2001/10/xml-exc-c14n#
	 */
	public static final String ALGO_ID_C14N_EXCL_OMIT_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#";
	/**
	 * These canonicalization URIs have the same values as the TRANSFORM_C14N_* constants below, so
	 * either name matches the same algorithm.
	 */
	public static final String ALGO_ID_C14N_OMIT_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String ALGO_ID_C14N_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
	public static final String ALGO_ID_C14N_EXCL_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
	public static final String ALGO_ID_SIGNATURE_RSA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	public static final String ALGO_ID_SIGNATURE_MAC_HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	public static final String ALGO_ID_SIGNATURE_DSA = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	public static final String ALGO_ID_DIGEST_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

	/**
	 * Property names for RSA-OAEP key transport parameters. EncryptedData sets OAEPDigest to
	 * ALGO_ID_DIGEST_SHA1 whenever it uses RSA-OAEP.
	 */
	public static final String EMP_OAEPParams = "OAEPParams";
	public static final String EMP_OAEPDigest = "OAEPDigest";

	/**
	 * http://www.w3.org/2000/09/xmldsig#base64
	 */
	public final static String TRANSFORM_BASE64_DECODE = "http://www.w3.org/2000/09/xmldsig#base64";
	public final static String TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
	/**
	 * http://www.w3.org/TR/2001/REC-xml-c14n-20010315
	 */
	public final static String TRANSFORM_C14N_OMIT_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	/**
	 * http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments
	 */
	public final static String TRANSFORM_C14N_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

	/**
	 * Default Exclusive Canonicalization Algorithm (omit comments)
	 * http://www.w3.org/2001/10/xml-exc-c14n#
	 */
	public final static String TRANSFORM_C14N_EXCL_OMIT_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/**
	 * Exclusive Canonicalization Algorithm (with comments)
	 * http://www.w3.org/2001/10/xml-exc-c14n#WithComments
	 */
	public final static String TRANSFORM_C14N_EXCL_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

	/**
	 * Identifies the SecurityTokenReference dereferencing transform.
	 * TR_PROPERTY_NAME_STR_CANONICALIZATION_ALG names its canonicalization property.
	 */
	public final static String TRANSFORM_STR = "http://schemas.xmlsoap.org/2003/06/STR-Transform";

	/**
	 * Fault codes are prefixed strings built from DEFAULT_WSSE_PREFIX. For example,
	 * ERROR_FAILED_CHECK is "wsse:FailedCheck", so changing that prefix changes every code.
	 */
	public final static String ERROR_UNSUPPORTED_SECURITY_TOKEN = DEFAULT_WSSE_PREFIX+":UnsupportedSecurityToken";
	public final static String ERROR_UNSUPPORTED_ALGORITHM = DEFAULT_WSSE_PREFIX+":UnsupportedAlgorithm";
	public final static String ERROR_INVALID_SECURITY = DEFAULT_WSSE_PREFIX+":InvalidSecurity";
	public final static String ERROR_INVALID_SECURITY_TOKEN = DEFAULT_WSSE_PREFIX+":InvalidSecurityToken";
	public final static String ERROR_FAILED_AUTHENTICATION = DEFAULT_WSSE_PREFIX+":FailedAuthentication";
	public final static String ERROR_FAILED_CHECK = DEFAULT_WSSE_PREFIX+":FailedCheck";
	public final static String ERROR_SECURITY_TOKEN_UNAVAILABLE = DEFAULT_WSSE_PREFIX+":SecurityTokenUnavailable";
	/**
	 * Security token value types. These are short names, not full URIs.
	 */
	public final static String ST_VALUE_TYPE_X509V3 = "X509v3";
	public final static String ST_VALUE_TYPE_USERNAME = "Username";
	public final static String ST_VALUE_TYPE_SYMMETRICKEY = "SymmetricKey";

	/**
	 * Modes for referring to a security token, passed to KeyInfoConf.setSecurityTokenMode.
	 * KeyIdentifiedToken always returns STM_KEYIDENTIFIER.
	 */
	public final static String STM_REFERENCE = "reference";
	public final static String STM_KEYIDENTIFIER = "keyidentifier";
	public final static String STM_KEYNAME = "keyname";

	/**
	 * Key transport and block cipher URIs from XML Encryption. EncryptedData adds an OAEP digest
	 * property only for RSAOAEP.
	 */
	public final static String ALGO_ID_KEYTRANSPORT_RSA15 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	public final static String ALGO_ID_KEYTRANSPORT_RSAOAEP = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	public final static String ALGO_ID_BLOCKCIPHER_TRIPLEDES = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	public final static String ALGO_ID_BLOCKCIPHER_AES128 = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
	public final static String ALGO_ID_BLOCKCIPHER_AES192 = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
	public final static String ALGO_ID_BLOCKCIPHER_AES256 = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

	/**
	 * Keys of the security token properties map. The values are read from that map under these
	 * names.
	 */
	public final static String ST_PROPERTY_NAME_PASSWORD_TYPE = "PasswordType";
	/**
	 * Name of the Java key store key, that is used in SignatureCreator
	 */
	public final static String ST_PROPERTY_NAME_ALIAS = "alias";

	/**
	 * Name of the Java key store key password, that is used in SignatureCreator
	 */
	public final static String ST_PROPERTY_NAME_PASSWORD = "password";

	/**
	 * Name of the property for Base64 encoded certificate
	 */
	public final static String ST_PROPERTY_NAME_BASE64_CERT = "base64Certificate";

	/**
	 * Name of the property for Encoded key
	 */
	public final static String ST_PROPERTY_NAME_ENCODED_KEY = "encodedkey";

	/**
	 * Algorithm to be used with Key property
	 */
	public final static String ST_PROPERTY_NAME_KEY_ALGORITHM = "keyalgorithm";

	/**
	 * Name of the property used for signalization, that UsernameToken doesn't have
	 * set Nonce and Created elements
	 */
	public final static String ST_PROPERTY_NAME_NO_NONCE_CREATED = "noNonceAndCreated";
	/**
	 * Name of the property for Created used for UsernameToken
	 */
	public final static String ST_PROPERTY_NAME_CREATED = "created";
	/**
	 * Name of the property for Nonce Base 64 used for UsernameToken
	 */
	public final static String ST_PROPERTY_NAME_NONCE_BASE_64 = "nonceBase64";
	/**
	 * xpathNsMap
	 */
	public final static String TR_PROPERTY_NAME_XPATH_NS_MAP = "xpathNsMap";
	public final static String TR_PROPERTY_NAME_STR_CANONICALIZATION_ALG = "strCanonicalizationAlg";
	/**
	 * Possible value of the UsernameToken's Password's Type attribute. Used only together with Username
	 * SecurityToken.
	 */
	public final static String PT_DIGEST_VALUE = "PasswordDigest";
	/**
	 * Possible value of the UsernameToken's Password's Type attribute. Used only together with Username
	 * SecurityToken.
	 */
	public final static String PT_TEXT_VALUE = "PasswordText";

	/**
	 * The name of the key of IncomingManager and OutgoingManager properties map, under wich the value of
	 * the security configuration data is stored.
	 */
	public final static String CD_SECURITY_CONFIGURATION = "securityConfiguration";
	/**
	 * The name of the key of IncomingManager and OutgoingManager properties map, under wich the value of
	 * the security message configuration is stored. The value is object of type MessageConf.
	 */
	public final static String CD_MESSAGE_CONF = "securityMessageConfiguration";

	/**
	 * Key in the IncomingManager and OutgoingManager properties map, alongside the CD_ keys above.
	 */
	public final static String CD_VALIDATOR_INSTANCE = "wssecurity_validator_instance_name";

	/**
	 * Standard JCE algorithm names for symmetric keys, in the form javax.crypto key factories and
	 * generators accept.
	 */
	public static final String SK_KEY_ALGORITHM_TRIPLEDES = "DESede";
	public static final String SK_KEY_ALGORITHM_AES = "AES";
	public static final String SK_KEY_ALGORITHM_HMAC_SHA1 = "HmacSHA1";

}
