/*
 * Renders a Documentation descriptor as a captioned group of read-only fields. The descriptor must
 * be given through setDocumentation before initializeBean runs. initializeBean then adds one group
 * holding the display name and description. The same group gets a link and up to two images, but
 * only for the URL and icons that are present. Base initialization follows either way, and with no
 * descriptor set no group is added.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Image;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.dd.Documentation;

public class DocumentationBean extends WebBeanImpl {

    /**
     * Null until setDocumentation is called; while null, initializeBean skips building the group
     * entirely.
     */
    private Documentation documentation;

    public DocumentationBean(Context context) {
        super(context);
    }

    public Documentation getDocumentation() {
        return documentation;
    }

    public void setDocumentation(Documentation documentation) {
        this.documentation = documentation;
    }

    protected void initializeBean(Context context, Object arg) throws InitializationException {
        if (documentation != null) {

            Group documentationGroup = new Group(context);
            documentationGroup.setName("documentationGroup");
            documentationGroup.setCaption("Documentation");
            addWebBean(documentationGroup);

            WebBeanValue displayNameBean = new WebBeanValue(context);
            displayNameBean.setCaption("displayName");
            displayNameBean.setName("displayName");
            displayNameBean.setValue(documentation.getDisplayName());
            documentationGroup.addWebBean(displayNameBean);

            WebBeanValue descriptionBean = new WebBeanValue(context);
            descriptionBean.setCaption("description");
            descriptionBean.setName("description");
            descriptionBean.setValue(documentation.getDescription());
            documentationGroup.addWebBean(descriptionBean);

            // URL, large icon and small icon are each optional, so each adds a child only when
            // present; a descriptor with none of them yields a group of just the two values.
            if (documentation.getURL() != null) {
                StaticLink documentationURLLink = new StaticLink(context);
                documentationURLLink.setCaption("Documentation URL");
                // Both the name and the shown value of the link are the URL's external form.
                documentationURLLink.setName(documentation.getURL().toExternalForm());
                documentationURLLink.setValue(documentation.getURL().toExternalForm());
                documentationGroup.addWebBean(documentationURLLink);
            }

            if (documentation.getLargeIcon() != null) {
                Image largeIconImage = new Image(context);
                largeIconImage.setName("largeIcon");
                largeIconImage.setCaption("largeIcon");
                largeIconImage.setSrc(documentation.getLargeIcon());
                documentationGroup.addWebBean(largeIconImage);
            }

            if (documentation.getSmallIcon() != null) {
                Image smallIconImage = new Image(context);
                smallIconImage.setName("smallIcon");
                smallIconImage.setCaption("smallIcon");
                smallIconImage.setSrc(documentation.getSmallIcon());
                documentationGroup.addWebBean(smallIconImage);
            }
        }
        // Runs last on both branches, after any group has been added.
        super.initializeBean(context, arg);
    }
}
