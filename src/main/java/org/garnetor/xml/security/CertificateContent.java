/*
 * Lets a key content hand out the certificates it carries.
 */
package org.garnetor.xml.security;

import java.security.cert.Certificate;

public interface CertificateContent {
	Certificate[] getCertificates();
}
