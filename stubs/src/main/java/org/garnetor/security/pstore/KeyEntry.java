// Stand-in for the security core's key entry of the protected store: the key encrypted with its password (and salt),
// the key's algorithm and format (bytes of their names) and the certificate chain; a trusted certificate has no key.
package org.garnetor.security.pstore;

import java.security.cert.Certificate;

public class KeyEntry {
    private byte[] encodedKey, algorithm, format, salt;
    private Certificate[] certificateChain;

    public KeyEntry() {
    }

    public KeyEntry(byte[] encodedKey, byte[] algorithm, byte[] format, byte[] salt, Certificate[] certificateChain) {
        this.encodedKey = encodedKey;
        this.algorithm = algorithm;
        this.format = format;
        this.salt = salt;
        this.certificateChain = certificateChain;
    }

    public byte[] getEncodedKey() { return encodedKey; }

    public void setEncodedKey(byte[] encodedKey) { this.encodedKey = encodedKey; }

    public byte[] getAlgorithm() { return algorithm; }

    public void setAlgorithm(byte[] algorithm) { this.algorithm = algorithm; }

    public byte[] getFormat() { return format; }

    public void setFormat(byte[] format) { this.format = format; }

    public byte[] getSalt() { return salt; }

    public void setSalt(byte[] salt) { this.salt = salt; }

    public Certificate[] getCertificateChain() { return certificateChain; }

    public void setCertificateChain(Certificate[] certificateChain) { this.certificateChain = certificateChain; }
}
