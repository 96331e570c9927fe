/*
 * Builds a paged, sortable table of interceptors in which each row shows the interceptor name, a
 * direction choice, a position field and an Add control. The array has to be set through
 * setInterceptorInfos before initializeBean runs; while it is null, the bean ends with no
 * children. Row pattern beans bind to InterceptorInfo properties by name, and the Add control
 * fires ADD_INTERCEPTOR with the property path "." passed under INTERCEPTOR_INFO_OBJECT.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.webbean.datatype.TypeDescriptorConvert;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeInterceptorDirection;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeInteger;

import org.ixretia.wasp.admin.InterceptorInfo;

public class AddInterceptorsListBean extends WebBeanImpl {


    public static final String ADD_INTERCEPTOR = "ADD_INTERCEPTOR";

    public static final String INTERCEPTOR_INFO_OBJECT = "INTERCEPTOR_INFO_OBJECT";

    private InterceptorInfo[] interceptorInfos = null;

    public AddInterceptorsListBean(Context context) {
        super(context);
    }

    public InterceptorInfo[] getInterceptorInfos() {
        return interceptorInfos;
    }

    public void setInterceptorInfos(InterceptorInfo[] interceptorInfos) {
        this.interceptorInfos = interceptorInfos;
    }


    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        // Clearing first makes a repeated initialization rebuild the list rather than add a second
        // one.
        childList.clear();

        if (interceptorInfos != null) {
            SortedGroupList interceptorsList = new SortedGroupList(context);
            interceptorsList.setName("interceptorsList");
            // Shows twenty rows per page across multiple pages, sorted by the name property unless
            // the user picks another field.
            interceptorsList.setPageSize(20);
            interceptorsList.setMultipage(true);
            interceptorsList.setDefaultSortingField("name");

            addWebBean(interceptorsList);

            // webBeans initialization
            WebBeanValue interceptorNameBean = new WebBeanValue(context);
            interceptorNameBean.setCaption("context/{targetNamespace}Name");
            interceptorNameBean.setName("fullName");
            interceptorNameBean.setPropertyName("name");
            interceptorNameBean.setDataType(new TypeDescriptorConvert());
            interceptorsList.addPaternWebBean(interceptorNameBean);

            // The same array supplies both labels and submitted values, so the option the user
            // sees is exactly the string handed to TypeInterceptorDirection for conversion.
            String[] values = new String[]{"in", "out", "in/out"};

            SelectOne direction = new SelectOne(context);
            direction.setCaption("Direction");
            direction.setLabels(values);
            direction.setValues(values);
            direction.setPropertyName("direction");
            direction.setDataType(new TypeInterceptorDirection());
            interceptorsList.addPaternWebBean(direction);

            Input positionInput = new Input(context);
            positionInput.setCaption("Position");
            positionInput.setName("position");
            positionInput.setPropertyName("position");
            positionInput.setDataType(new TypeInteger());
            interceptorsList.addPaternWebBean(positionInput);

            Control addBean = new Control(context);
            addBean.setName("add");
            addBean.setLabel("GL_Add");
            addBean.setActionName(ADD_INTERCEPTOR);
            addBean.addPropertyParameter(INTERCEPTOR_INFO_OBJECT, ".");
            interceptorsList.addPaternWebBean(addBean);

            // Child initialization runs only after every pattern bean is attached, and the
            // interceptor array is passed as the property object.
            initializeChildrens(context, interceptorInfos);
        }
    }

}
