/*
 * Shows an InterceptorInfo array as a sortable, multi-page list. Each row shows the interceptor's
 * position, name and direction, plus a Remove control that fires REMOVE_INTERCEPTOR for that row.
 * The caller sets the array, and each initialization rebuilds the list from it. When the array is
 * null, the bean is left empty.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.webbean.datatype.TypeDescriptorConvert;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeInterceptorDirection;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.InterceptorInfo;

public class RemoveInterceptorsListBean extends WebBeanImpl {

    /** Remove interceptor */
    public final static String REMOVE_INTERCEPTOR = "REMOVE_INTERCEPTOR";

    /** Name of Interceptor name parameter */
    public static final String INTERCEPTOR_INFO_OBJECT = "INTERCEPTOR_NAME";

    /**
     * Interceptors infos
     */
    private InterceptorInfo[] interceptorInfos = null;


    public RemoveInterceptorsListBean(Context context) {
        super(context);
    }

    /**
     * @return Returns the interceptorInfos.
     */
    public InterceptorInfo[] getInterceptorInfos() {
        return interceptorInfos;
    }

    /**
     * @param interceptorInfos The interceptorInfos to set.
     */
    public void setInterceptorInfos(final InterceptorInfo[] interceptorInfos) {
        this.interceptorInfos = interceptorInfos;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     *
     */
    protected void initializeBean(final Context context, final Object userData) throws InitializationException {

        // Clearing first means a repeated initialization replaces the list rather than appending a
        // second one.
        childList.clear();

        if (interceptorInfos != null) {
            final SortedGroupList list = new SortedGroupList(context);
            list.setName("interceptorsList");
            // The list shows 20 rows per page across several pages, so 45 interceptors give pages
            // of 20, 20 and 5. Rows start out ordered by their "name" property.
            list.setPageSize(20);
            list.setMultipage(true);
            list.setDefaultSortingField("name");
            this.addWebBean(list);

            WebBeanValue webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Position");
            webBeanValue.setName("position");
            // Pattern beans are the per-row column templates. setPropertyName binds each column to
            // the property of that name on the row's InterceptorInfo.
            webBeanValue.setPropertyName("position");
            list.addPaternWebBean(webBeanValue);

            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("context/{targetNamespace}Name");
            webBeanValue.setName("fullName");
            webBeanValue.setPropertyName("name");
            // The raw name value passes through TypeDescriptorConvert before it is displayed.
            webBeanValue.setDataType(new TypeDescriptorConvert());
            list.addPaternWebBean(webBeanValue);

            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Direction");
            webBeanValue.setName("direction");
            webBeanValue.setPropertyName("direction");
            // The direction value is formatted by TypeInterceptorDirection rather than shown raw.
            webBeanValue.setDataType(new TypeInterceptorDirection());
            list.addPaternWebBean(webBeanValue);

            Control cancelControl = new Control(context);
            cancelControl.setName("Remove");
            cancelControl.setLabel("GL_Remove");
            cancelControl.setActionName(REMOVE_INTERCEPTOR);
            cancelControl.addPropertyParameter(INTERCEPTOR_INFO_OBJECT, ".");
            list.addPaternWebBean(cancelControl);

            // Rows are created from the array only after all four column templates have been
            // registered on the list.
            initializeChildrens(context, interceptorInfos);
        }
    }
}
