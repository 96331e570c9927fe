/*
 * Shows one PackageInfo inside a "Package Info" group. The group holds the display name,
 * description, version, class loader, a formatted timestamp, a documentation link when one exists,
 * and a nested PackageBean for the package itself. The info is set through setPackageInfo before
 * initialization. Children are cleared on each initialization, and a null info leaves only the
 * superclass step.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Date;

import org.ixretia.wasp.admin.PackageInfo;

public class PackageInfoBean extends WebBeanImpl {

    private PackageInfo packageInfo;

    public PackageInfoBean(Context context) {
        super(context);
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }


    protected void initializeBean(Context context, Object source) throws InitializationException {
        // Clearing first keeps a rebuild from adding a second "Package Info" group.
        childList.clear();

        if (packageInfo != null) {
            Group packageInfoGroup = new Group(context);
            packageInfoGroup.setName("packageInfoGroup");
            packageInfoGroup.setCaption("Package Info");
            addWebBean(packageInfoGroup);

            WebBeanValue callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("displayName");
            callWebBeanValue.setName("displayName");
            callWebBeanValue.setValue(packageInfo.displayName);
            packageInfoGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("description");
            callWebBeanValue.setName("description");
            callWebBeanValue.setValue(packageInfo.description);
            packageInfoGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("version");
            callWebBeanValue.setName("version");
            callWebBeanValue.setValue(packageInfo.version);
            packageInfoGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("classLoader");
            callWebBeanValue.setName("classLoader");
            callWebBeanValue.setValue(packageInfo.classLoader);
            packageInfoGroup.addWebBean(callWebBeanValue);

            callWebBeanValue = new WebBeanValue(context);
            callWebBeanValue.setCaption("timestamp");
            callWebBeanValue.setName("timestamp");
            // The timestamp is treated as milliseconds since the epoch and shown through
            // Date.toString, so the text follows the JVM's default time zone.
            callWebBeanValue.setValue(new Date(packageInfo.timestamp).toString());
            packageInfoGroup.addWebBean(callWebBeanValue);

            // The documentation link is added only when docURL is set. The URL serves as both the
            // link's name and its target.
            if (packageInfo.docURL != null) {
                StaticLink staticLink = new StaticLink(context);
                staticLink.setCaption("documentation");
                staticLink.setName(packageInfo.docURL);
                staticLink.setTargetUrl(packageInfo.docURL);
                packageInfoGroup.addWebBean(staticLink);
            }
            
            // The nested PackageBean builds its own group from packageInfo.pckg. If that field is
            // null, it adds no group.
            PackageBean packageBean = new PackageBean(context);
            packageBean.setName("package");
            packageBean.setPackage(packageInfo.pckg);
            packageInfoGroup.addWebBean(packageBean);
        }

        super.initializeBean(context, source);
    }

}
