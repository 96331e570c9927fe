/*
 * Web service certificate authority that issues and renews X.509 certificates from PKCS#10
 * requests. init resolves the work directory for the certificate Database and loads the CA private
 * key and issuer name from the protected store. Both issuing methods refuse to work when that key
 * was not loaded. requestCertificate issues a first certificate per subject, while updateKey
 * requires an existing one plus a proof-of-possession signature made with its key. Both build the
 * certificate in generateCertificate, record it in the Database and report failures as
 * CAException.
 */
package com.garnetor.wasp.security.ca;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.pkcs.CertificationRequest;
import com.garnetor.security.x509.Certificate;
import com.garnetor.security.x509.SubjectPublicKeyInfo;
import com.garnetor.security.x509.TBSCertificate;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.config.Configurable;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;

public class CAImpl implements Initializable, CAIface {

    private static final int CERTIFICATE_VALIDITY = 365;
    private static final String SIG_ALG_NAME = "SHA256WithRSA";
    /**
     * Shared source of the random serial numbers for every certificate this class generates.
     */
    private static final SecureRandom serialRandom = new SecureRandom();
    private static final Category dbg =
            Category.getCategory(CAImpl.class.getName());

    private Database db;
    private PrivateKey caKey;
    private X500Name caName;

    public void init(WebServiceContext serviceContext) {
        Configurable c = serviceContext.getServiceConfigurable();
        CAConfig config = (CAConfig)c.narrow(CAConfig.class);
        String path = config.getCaWorkDir();
        URL rootPath;
        try {
            rootPath = new URL(serviceContext.getRootPath());
        } catch (MalformedURLException e) {
            throw new RuntimeException("Cannot get service root path");
        }
        // The work dir is appended to the file part of the root path with no separator added. For
        // example, root file /srv/app/ with no setting gives /srv/app/ca/, and a setting of certs/
        // gives /srv/app/certs/.
        if (path == null) {
            path = rootPath.getFile()+"ca/";
        } else {
            path = rootPath.getFile()+path;
        }
        db = new Database(path);

        String caAlias = config.getCaAlias();
        if (caAlias == null) {
            caAlias = "CA";
        }
        String caPassword = config.getCaPassword();

        try {
            PStore pstore = PStore.getInstance(null);
            KeyStore keyStore = pstore.getKeyStore();
            // A missing alias or password only logs an error and returns with caKey still null.
            // The service still starts, but requestCertificate and updateKey then throw
            // CAException.
            if (!keyStore.containsAlias(caAlias)) {
                dbg.error("Protected store entry '" + caAlias + "' does not "
                        + "exists, CA will not be able to issue certificates");
                return;
            }
            if (caPassword == null) {
                dbg.error("CA password is not configured, CA will not be able "
                        + "to issue certificates");
                return;
            }
            caKey = (PrivateKey)keyStore.getKey(caAlias, caPassword);
            X509Certificate caCert = (X509Certificate)
                                keyStore.getCertificateChain(caAlias)[0];
            Certificate cert =
                    new Certificate(caCert.getEncoded());
            // The subject of the first certificate in the CA's chain becomes the issuer name of
            // every certificate generateCertificate builds.
            caName = cert.getTBSCertificate().getSubject();
        } catch (Exception e) {
            // Any failure while reading the key or certificate is rethrown unchecked, so init
            // fails.
            throw new RuntimeWrappedException("Cannot get CA private key", e);
        }
    }

    public void destroy() {
    }

    public byte[] requestCertificate(byte[] request)
            throws CAException {

        if (caKey == null) {
            throw new CAException("Cannot issue certificates");
        }

        try {
            CertificationRequest req = new CertificationRequest(request);
            X500Name subj = req.getRequestInfo().getSubject();
            // Only one certificate per subject name is issued here; a renewal for that subject
            // must go through updateKey.
            if (db.containsSubject(subj)) {
                throw new CAException("A Certificate for the requested " +
                        "subject name was already issued");
            }

            X509Certificate cert = generateCertificate(req);
            // The third argument is false here and true in updateKey.
            db.storeCertificate(subj, cert, false);
            return cert.getEncoded();
        } catch (Asn1Exception e) {
            throw new CAException(e.getMessage());
        } catch (DBException e) {
            throw new CAException(e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new CAException(e.getMessage());
        }
    }

    public byte[] updateKey(byte[] request, byte[] signaturePOP)
            throws CAException {

        if (caKey == null) {
            throw new CAException("Cannot issue certificate updates");
        }

        try {
            CertificationRequest req = new CertificationRequest(request);
            X500Name subj = req.getRequestInfo().getSubject();
            // Renewal needs a certificate already on record for the subject, the reverse of the
            // check in requestCertificate.
            if (!db.containsSubject(subj)) {
                throw new CAException("No certificate for requested subject "+
                        "name was issued");
            }

            X509Certificate oldCert = db.getCertificate(subj);
            SignaturePOP pop = new SignaturePOP(signaturePOP);
            // proof of possession: the request must be signed with the
            // key of the previously issued certificate
            Signature sig = Signature.getInstance(pop.getSigAlgName());
            // The algorithm comes from the POP and the key from the stored certificate. The signed
            // data is the request as encoded by CertificationRequest, so a request signed with any
            // other key fails verify.
            sig.initVerify(oldCert.getPublicKey());
            sig.update(req.encode());
            if (!sig.verify(pop.getSignature())) {
                throw new CAException("Invalid signature in proof of "+
                        "possession parameter");
            }

            // The new certificate gets a fresh serial and validity period, and takes its public
            // key from the request.
            X509Certificate newCert = generateCertificate(req);
            db.storeCertificate(subj, newCert, true);
            return newCert.getEncoded();

        } catch (Asn1Exception e) {
            throw new CAException(e.getMessage());
        } catch (DBException e) {
            throw new CAException(e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new CAException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new CAException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CAException(e.getMessage());
        } catch (SignatureException e) {
            throw new CAException(e.getMessage());
        }
    }

    /**
     * Builds a certificate for the request's subject and public key, issued under caName and
     * signed with caKey using SHA256WithRSA. It then re-parses the result into a JCA
     * X509Certificate.
     */
    private X509Certificate generateCertificate(CertificationRequest request)
                                throws CAException
    {
        X500Name subject = request.getRequestInfo().getSubject();
        SubjectPublicKeyInfo spki =
                request.getRequestInfo().getSubjectPKInfo();
        Validity validity = new Validity(CERTIFICATE_VALIDITY);

        // new BigInteger(64, serialRandom) yields a non-negative serial in the range 0 to 2^64-1.
        TBSCertificate tbsCert =
                new TBSCertificate(0, new BigInteger(64, serialRandom),
                        SIG_ALG_NAME, caName,
                validity, subject, spki, null, null, null);

        Certificate cert = new Certificate(tbsCert, caKey);
        try {
            // Parsing the encoded bytes through the standard X.509 CertificateFactory gives
            // callers a java.security.cert type; a parse failure becomes CAException.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            ByteArrayInputStream bin =
                    new ByteArrayInputStream(cert.encode());
            return (X509Certificate)cf.generateCertificate(bin);
        } catch (CertificateException e) {
            throw new CAException("Cannot generate requested certificate");
        }
    }

}
