/*
 * Keeps X.509 certificates as files under workdir, one per subject, with the file path derived
 * from the subject's encoded name. workdir is joined to the derived name with no separator, so it
 * must end with one: "ca/" plus "AbC=" gives "ca/AbC=", while "ca" would give "caAbC=".
 * containsSubject, getCertificate and storeCertificate all build the path the same way.
 */
package com.garnetor.wasp.security.ca;

import com.garnetor.security.util.Base64;
import com.garnetor.security.x509.X500Name;
import com.garnetor.wasp.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.util.RuntimeWrappedException;

public class Database {

    private String workdir;

    public Database(String workdir) {
        this.workdir = workdir;
    }

    /**
     * Checks only that the file exists; its contents are not parsed.
     */
    public boolean containsSubject(X500Name subject) {
        File file =
                new File(workdir+constructFileName(subject));
        return file.exists();
    }

    /**
     * A missing file and a failed read or parse both end in DBException; for a failure only the
     * cause's message is kept.
     */
    public X509Certificate getCertificate(X500Name subject)
            throws DBException {

        String filename = workdir+constructFileName(subject);
        File file = new File(filename);
        if (!file.exists()) {
            throw new DBException("Certificate does not exist for: "+
                                   subject.getName());
        }
        try {
            FileInputStream fin = new FileInputStream(filename);
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                return (X509Certificate)cf.generateCertificate(fin);
            } finally {
                // Closing in finally releases the file even when parsing throws.
                fin.close();
            }
        } catch (Exception e) {
            throw new DBException(e.getMessage());
        }
    }

    public void storeCertificate(X500Name subject, X509Certificate cert,
                                 boolean replace)
            throws DBException {

        String filename = workdir + constructFileName(subject);
        File file = new File(filename);
        // With replace true an existing file is overwritten; with false it is an error.
        if (file.exists() && !replace) {
            throw new DBException("Certificate already exists for: "+
                    subject.getName());
        }

        // make parent directories if they don't exist
        file = file.getParentFile();

        // getParentFile is null when the path has no directory part, so mkdirs is skipped then.
        if (file != null) {
            file.mkdirs();
        }

        try {
            FileOutputStream fout = new FileOutputStream(filename);
            try {
                // Writes the certificate's DER encoding, which CertificateFactory in
                // getCertificate reads back.
                fout.write(cert.getEncoded());
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            throw new DBException(e.getMessage());
        }
    }

    // Base64 of the encoded subject name; long names are split into
    // path components of at most 250 characters
    private String constructFileName(X500Name subject) {
        byte[] encoded =
                Base64.encode(subject.encode(), false);
        // Exactly 250 bytes stays a single name; 251 bytes gives two parts, 250 and 1.
        if (encoded.length > 250) {
            // Ceiling division: 600 bytes gives (600+249)/250 = 3 parts.
            int count = (encoded.length + 249) / 250;
            // Capacity is the encoded bytes plus the count-1 separators placed between parts.
            StringBuffer sb =
                    new StringBuffer(encoded.length + count - 1);
            String fileSep = System.getProperty("file.separator");
            int i=0;
            while (i < count) {
                // A separator before every part except the first turns the parts into nested
                // directories, which storeCertificate creates with mkdirs.
                if (i != 0) {
                    sb.append(fileSep);
                }
                int length;
                if ((i+1) == count) {
                    // The last part takes the remainder: for 600 bytes it is 600 - 2*250 = 100.
                    length = encoded.length - i*250;
                } else {
                    length = 250;
                }
                byte[] part = new byte[length];
                System.arraycopy(encoded, i*250, part, 0, length);
                try {
                    sb.append(new String(part, Constants.UTF_8));
                    i++;
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeWrappedException(e);
                }
            }
            return sb.toString();
        } else {
            try {
                return new String(encoded, Constants.UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }
}
