/*
 * Wraps an admin ServiceInstanceInfo in a single ServiceObjectBean. The nested bean receives the
 * instance, the info itself and whether state controls should be shown. Both setters must be
 * called before initialization; with null info the bean gets no children.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import org.ixretia.wasp.admin.ServiceInstanceInfo;

/**
 * Service Info Bean.
 */
public class ServiceInfoBean extends WebBeanImpl {
    private ServiceInstanceInfo serviceInstanceInfo;
    /**
     * Off by default, and it only reaches the nested bean when set before initializeBean runs.
     */
    private boolean showStateControl = false;

    public ServiceInfoBean(Context ctx) {
        super(ctx);
    }

    public ServiceInstanceInfo getServiceInstanceInfo() {
        return serviceInstanceInfo;
    }

    public void setServiceInstanceInfo(ServiceInstanceInfo serviceInstanceInfo) {
        this.serviceInstanceInfo = serviceInstanceInfo;
    }

    public boolean isShowStateControl() {
        return showStateControl;
    }

    public void setShowStateControl(boolean showStateControl) {
        this.showStateControl = showStateControl;
    }

    /**
     * Initialize this bean
     *
     * @param ctx   - context
     * @param param - param
     * @throws com.ixretia.web.webbean.InitializationException
     *          - if initialization was failed
     */
    protected void initializeBean(Context ctx, Object param)
            throws InitializationException {

        // Children are cleared so each initialization leaves at most one nested ServiceObjectBean.
        childList.clear();

        if (serviceInstanceInfo != null) {
            ServiceObjectBean serviceObjectBean = new ServiceObjectBean(ctx);
            serviceObjectBean.setName("serviceObjectBean");
            // The instance is taken from the info's public serviceInstance field and passed
            // separately, alongside the whole info object.
            serviceObjectBean.setServiceInstance(serviceInstanceInfo.serviceInstance);
            serviceObjectBean.setServiceInstanceInfo(serviceInstanceInfo);
            serviceObjectBean.setShowStateControl(showStateControl);
            addWebBean(serviceObjectBean);
        }

        super.initializeBean(ctx, param);

    }

}
