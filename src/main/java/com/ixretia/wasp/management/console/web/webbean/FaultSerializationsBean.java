/*
 * Shows a collection of FaultSerialization descriptors as nested display groups: one outer
 * "faultSerializationsGroup" holding one "faultSerializationGroup" per element. Each inner group
 * lists the name, documentation, fault actor, fault code and detail, the exception, serializer and
 * deserializer class names, and the configuration. The collection must be set through
 * setFaultSerializations before initializeBean reads it. A null or empty collection adds no
 * children, and base initialization runs afterwards in either case.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.FaultSerialization;

/**
 * This bean is used to show fault serializations.
 */
public class FaultSerializationsBean extends WebBeanValue {

    /**
     * A raw collection whose elements must all be FaultSerialization; any other element type fails
     * the cast in initializeBean.
     */
    private Collection faultSerializations;

    public FaultSerializationsBean(Context context) {
        super(context);
    }

    public Collection getFaultSerializations() {
        return faultSerializations;
    }

    public void setFaultSerializations(Collection faultSerializations) {
        this.faultSerializations = faultSerializations;
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {

        // When the collection is null or empty, not even the captioned outer group is created.
        if (faultSerializations != null && faultSerializations.size() > 0) {
            // if there are fault serializations show list of fault serializations and their configuration

            Group faultSerializationsGroup = new Group(context);
            faultSerializationsGroup.setName("faultSerializationsGroup");
            faultSerializationsGroup.setCaption("FaultSerializations");
            addWebBean(faultSerializationsGroup);

            for (Iterator it = faultSerializations.iterator(); it.hasNext();) {
                FaultSerialization faultSerialization = (FaultSerialization) it.next();

                // Every per-element group has the same name "faultSerializationGroup", so they
                // differ only by their position inside the outer group.
                Group faultSerializationGroup = new Group(context);
                faultSerializationGroup.setName("faultSerializationGroup");
                faultSerializationGroup.setCaption("FaultSerialization");
                faultSerializationsGroup.addWebBean(faultSerializationGroup);

                // The name, fault code and fault detail are left out when null and otherwise shown
                // through toString; the other fields are always added, with their values passed
                // through as returned, null included.
                if (faultSerialization.getName() != null) {
                    WebBeanValue name = new WebBeanValue(context);
                    name.setCaption("name");
                    name.setName("name");
                    name.setValue(faultSerialization.getName().toString());
                    faultSerializationGroup.addWebBean(name);
                }

                // Shows the documentation through DocumentationBean, which receives the raw value
                // even when it is null.
                DocumentationBean documentationBean = new DocumentationBean(context);
                documentationBean.setName("documentationBean");
                documentationBean.setDocumentation(faultSerialization.getDocumentation());
                faultSerializationGroup.addWebBean(documentationBean);

                // serialized fault actor
                WebBeanValue faultActor = new WebBeanValue(context);
                faultActor.setCaption("faultActor");
                faultActor.setName("faultActor");
                faultActor.setValue(faultSerialization.getFaultActor());
                faultSerializationGroup.addWebBean(faultActor);

                // serialized fault code
                if (faultSerialization.getFaultCode() != null) {
                    WebBeanValue faultCode = new WebBeanValue(context);
                    faultCode.setCaption("faultCode");
                    faultCode.setName("faultCode");
                    faultCode.setValue(faultSerialization.getFaultCode().toString());
                    faultSerializationGroup.addWebBean(faultCode);
                }

                // serialized fault detail
                if (faultSerialization.getFaultDetail() != null) {
                    WebBeanValue faultDetail = new WebBeanValue(context);
                    faultDetail.setCaption("faultDetail");
                    faultDetail.setName("faultDetail");
                    faultDetail.setValue(faultSerialization.getFaultDetail().toString());
                    faultSerializationGroup.addWebBean(faultDetail);
                }

                // exception class of serialized exception
                WebBeanValue serializedExceptionClass = new WebBeanValue(context);
                serializedExceptionClass.setCaption("serializedExceptionClass");
                serializedExceptionClass.setName("serializedExceptionClass");
                // The class names are shown as plain strings, with no loading or checking of the
                // classes.
                serializedExceptionClass.setValue(faultSerialization.getSerializedExceptionClass());
                faultSerializationGroup.addWebBean(serializedExceptionClass);

                // to write fault
                WebBeanValue serializerClass = new WebBeanValue(context);
                serializerClass.setCaption("serializerClass");
                serializerClass.setName("serializerClass");
                serializerClass.setValue(faultSerialization.getSerializerClass());
                faultSerializationGroup.addWebBean(serializerClass);

                // to read fault
                WebBeanValue deserializerClass = new WebBeanValue(context);
                deserializerClass.setCaption("deserializerClass");
                deserializerClass.setName("deserializerClass");
                deserializerClass.setValue(faultSerialization.getDeserializerClass());
                faultSerializationGroup.addWebBean(deserializerClass);

                // Shows the configuration through ConfigurationBean, added last in each group so
                // it follows the class names.
                ConfigurationBean configBean = new ConfigurationBean(context);
                configBean.setName("configurationBean");
                configBean.setConfiguration(faultSerialization.getConfiguration());
                faultSerializationGroup.addWebBean(configBean);
            }
        }

        // Runs after the children are built, on the populated path and the empty path alike.
        super.initializeBean(context, info);
    }
}
