/*
 * Shows a list of property serializers by reading an array of them from the source object and
 * giving each one its own PropertySerializerBean child. The property path comes from this bean's
 * configured property name, and a read failure is wrapped as an InitializationException.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.ixretia.web.Context;
import com.ixretia.web.util.PropertyAccessException;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

public class PropertySerializerListBean extends WebBeanImpl {

    SecurityModuleConfig.PropertySerializer[] serializers;


    public PropertySerializerListBean(Context context) {
        super(context);
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        childList.clear();
        try {
            // The array is read via reflection from the source at this bean's property name; the
            // cast fails if that property holds anything else.
            serializers = (SecurityModuleConfig.PropertySerializer[]) context.getReflectionHelper().readPropertyObject(source, getPropertyName());
        }
        catch (PropertyAccessException e) {
            throw new InitializationException(e);
        }

        // An empty array leaves the bean with no children; order of the children follows the
        // array.
        for (int i = 0; i < serializers.length; i++) {
            SecurityModuleConfig.PropertySerializer serializer = serializers[i];
            PropertySerializerBean bean = new PropertySerializerBean(context);
            bean.setPropertySerializer(serializer);
            addWebBean(bean);
        }

        super.initializeBean(context, source);
    }

    public SecurityModuleConfig.PropertySerializer[] getSerializers() {
        return serializers;
    }
}
