/*
 * Shows the source object's targetNamespace property followed by a single-page list built from its
 * operations property. The children are rebuilt from scratch on every initialization. Both are
 * bound by property name, so the source passed to initializeBean must expose targetNamespace and
 * operations.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

/**
 * Displays target namespace and WSDL operations
 */
public class OperationListBean extends WebBeanImpl {

    public OperationListBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        // Clearing first keeps repeated initialization from adding the value and the list twice.
        childList.clear();

        WebBeanValue callWebBeanValue = new WebBeanValue(context);
        callWebBeanValue.setPropertyName("targetNamespace");
        callWebBeanValue.setCaption("targetNamespace");
        callWebBeanValue.setName("targetNamespace");
        addWebBean(callWebBeanValue);

        GroupList propertyList = new GroupList(context);
        propertyList.setName("operationsGroup");
        propertyList.setPropertyName("operations");
        propertyList.setCaption("WSDL operations");
        propertyList.setMultipage(false);
        addWebBean(propertyList);

        // Pattern bean for one row of the operations list. Unlike the targetNamespace value above,
        // it sets no property name.
        WebBeanValue webBeanValue = new WebBeanValue(context);
        webBeanValue.setName("operation");
        webBeanValue.setCaption("Operation");
        propertyList.addPaternWebBean(webBeanValue);

        super.initializeBean(context, source);
    }

}
