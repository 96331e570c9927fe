/*
 * Shows packager details in a "Packager" group: an author value taken from the packager's name, a
 * company value, an Email link, and a URL link when a URL is present. The packager must be set
 * through setPackager before initialization. Without a packager, only the superclass step runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.dd.Packager;

public class PackagerBean extends WebBeanImpl {

    /**
     * Package-private field. It is read only once, by initializeBean, when the children are built.
     */
    Packager packager;

    public PackagerBean(Context context) {
        super(context);
    }

    public Packager getPackager() {
        return packager;
    }

    public void setPackager(Packager packager) {
        this.packager = packager;
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        if (packager != null) {
            Group packagerGroup = new Group(context);
            packagerGroup.setName("packagerGroup");
            packagerGroup.setCaption("Packager");
            addWebBean(packagerGroup);

            WebBeanValue webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("author");
            webBeanValue.setName("author");
            // The entry is captioned "author", but its value comes from getName.
            webBeanValue.setValue(packager.getName());
            packagerGroup.addWebBean(webBeanValue);

            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("company");
            webBeanValue.setName("company");
            webBeanValue.setValue(packager.getCompany());
            packagerGroup.addWebBean(webBeanValue);

            // The Email link is always added. Its name is the bare address and its value is the
            // address prefixed with "mailto:".
            StaticLink staticLink = new StaticLink(context);
            staticLink.setCaption("Email");
            staticLink.setName(packager.getEmail());
            staticLink.setValue("mailto:" + packager.getEmail());
            packagerGroup.addWebBean(staticLink);

            // The URL link is added only when getUrl returns non-null. toExternalForm gives the
            // URL's text, which is used for both the name and the value.
            if (packager.getUrl() != null) {
                staticLink = new StaticLink(context);
                staticLink.setCaption("URL");
                staticLink.setName(packager.getUrl().toExternalForm());
                staticLink.setValue(packager.getUrl().toExternalForm());
                packagerGroup.addWebBean(staticLink);
            }
        }
        // The superclass runs after the packager children and gets the source argument unchanged.
        super.initializeBean(context, source);
    }

}
