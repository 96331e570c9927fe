/*
 * Shows an array of InterceptorInfo objects as a sorted, multipage list with twenty rows per page.
 * The list is given three pattern columns: position, name and direction. Each column is bound by
 * property name, and name and direction also go through datatype converters. initializeChildrens
 * then fills the list from the array. When the array is null, nothing is built and no
 * initialization call is made.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.webbean.datatype.TypeDescriptorConvert;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeInterceptorDirection;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.InterceptorInfo;

/**
 * Interceptor list view. Creates sortable and multipage list.
 */
public class InterceptorsListBean extends WebBeanImpl {

    /**
     * Stays null until setInterceptorInfos is called. While it is null, initializeBean adds no
     * children.
     */
    private InterceptorInfo[] interceptorInfos = null;

    public InterceptorsListBean(Context context) {
        super(context);
    }

    public InterceptorInfo[] getInterceptorInfos() {
        return interceptorInfos;
    }

    public void setInterceptorInfos(InterceptorInfo[] interceptorInfos) {
        this.interceptorInfos = interceptorInfos;
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {

        if (interceptorInfos != null) {
            SortedGroupList interceptorsList = new SortedGroupList(context);
            interceptorsList.setName("interceptorsList");
            interceptorsList.setPageSize(20);
            interceptorsList.setMultipage(true);
            interceptorsList.setDefaultSortingField(".");
            addWebBean(interceptorsList);

            // The pattern beans below define the list's columns. Each one reads the property of a
            // list element that its setPropertyName call names.
            WebBeanValue webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Position");
            webBeanValue.setName("position");
            webBeanValue.setPropertyName("position");
            interceptorsList.addPaternWebBean(webBeanValue);


            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("context/{targetNamespace}Name");
            webBeanValue.setName("name");
            webBeanValue.setPropertyName("name");
            // TypeDescriptorConvert formats the name property before display.
            webBeanValue.setDataType(new TypeDescriptorConvert());
            interceptorsList.addPaternWebBean(webBeanValue);

            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Direction");
            webBeanValue.setName("direction");
            webBeanValue.setPropertyName("direction");
            // TypeInterceptorDirection turns the direction property into its displayed form.
            webBeanValue.setDataType(new TypeInterceptorDirection());
            interceptorsList.addPaternWebBean(webBeanValue);


            // The array itself is passed as the source for child initialization, in place of the
            // source argument. This call is made only on the non-null path.
            initializeChildrens(context, interceptorInfos);
        }
    }
}
