/*
 * Shows the name, context and target namespace of one admin Package inside a "Package" group,
 * reading them directly from the package's public fields. The package is set through setPackage
 * before initialization. Children are cleared on each initialization, so rebuilding does not stack
 * groups. A null package leaves only the superclass step. PackageInfoBean places this bean inside
 * its own group.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

public class PackageBean extends WebBeanImpl {

    /**
     * Written fully qualified so the type is not confused with java.lang.Package, which every Java
     * file sees without an import.
     */
    private org.ixretia.wasp.admin.Package pckg;

    public PackageBean(Context context) {
        super(context);
    }

    public org.ixretia.wasp.admin.Package getPackage() {
        return pckg;
    }

    public void setPackage(org.ixretia.wasp.admin.Package pckg) {
        this.pckg = pckg;
    }


    protected void initializeBean(Context context, Object source) throws InitializationException {
        // Clearing first keeps repeated initialization from adding a second "Package" group.
        childList.clear();

        if (pckg != null) {
            Group packageGroup = new Group(context);
            packageGroup.setName("packageGroup");
            packageGroup.setCaption("Package");
            addWebBean(packageGroup);

            WebBeanValue callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("Name");
            callWebBeanValue.setName("name");
            // The values come straight from the package's public fields, without any formatting.
            callWebBeanValue.setValue(pckg.name);
            packageGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("Context");
            callWebBeanValue.setName("context");
            callWebBeanValue.setValue(pckg.context);
            packageGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("Target namespace");
            callWebBeanValue.setName("targetNamespace");
            callWebBeanValue.setValue(pckg.targetNamespace);
            packageGroup.addWebBean(callWebBeanValue);
        }

        super.initializeBean(context, source);
    }

}
