/*
 * Shows certificates as detail groups in a web bean. For each certificate set through
 * setX509Certificates, initializeBean adds one Group holding four values: the subject name, the
 * issuer name, and the start and end of validity. The certificates must be set before
 * initialization, because initializeBean reads the field directly.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class X509CertBean extends WebBeanImpl
{
    /**
     * The setter stores the given array itself, with no copy. Entries are later cast to
     * X509Certificate, so any other Certificate type fails with ClassCastException.
     */
    Certificate [] x509Certificates;

    public Certificate[] getX509Certificates()
    {
        return x509Certificates;
    }

    public void setX509Certificates(Certificate[] x509Certificates)
    {
        this.x509Certificates = x509Certificates;
    }

    public X509CertBean(Context context)
    {
        super(context);
    }

    protected void initializeBean(Context context, Object obj)
            throws InitializationException
    {
        // With no certificates this returns before super.initializeBean, so the parent's
        // initialization is skipped as well.
        if(x509Certificates == null || x509Certificates.length < 1)
            return;
        for(int i = 0; i < x509Certificates.length; i++)
        {
            X509Certificate x509Certificate = (X509Certificate)x509Certificates[i];
            String issuedTo = x509Certificate.getSubjectDN().getName();
            String issuedBy = x509Certificate.getIssuerDN().getName();
            // Validity dates use Date.toString, so the text follows the JVM's default time zone.
            String notBefore = x509Certificate.getNotBefore().toString();
            String notAfter = x509Certificate.getNotAfter().toString();
            Group certificateGroup = new Group(context);
            // Every group gets this same name, with one group per certificate in array order.
            certificateGroup.setName("certificateDetailGroup");
            addWebBean(certificateGroup);
            WebBeanValue value = new WebBeanValue(context);
            value.setName("name");
            value.setCaption("ITM_CertificateName");
            value.setValue(issuedTo);
            certificateGroup.addWebBean(value);
            value = new WebBeanValue(context);
            value.setName("issuedBy");
            value.setCaption("ITM_IssuedBy");
            value.setValue(issuedBy);
            certificateGroup.addWebBean(value);
            value = new WebBeanValue(context);
            value.setName("certificateNotBefore");
            value.setCaption("ITM_CertificateNotBefore");
            value.setValue(notBefore);
            certificateGroup.addWebBean(value);
            value = new WebBeanValue(context);
            value.setName("certificateNotAfter");
            value.setCaption("ITM_CertificateNotAfter");
            value.setValue(notAfter);
            certificateGroup.addWebBean(value);
        }

        // The parent's initialization runs only after all groups are added.
        super.initializeBean(context, obj);
    }

}
