/*
 * Shows the outcome of mapping a WSDL into UDDI structures, for either the v2 or the v3 client
 * model. A caller sets one description through the matching setOutputDescription overload.
 * initializeBean then picks the version whose field is non-null, builds a group tree from its WSDL
 * mapping and passes the description to the superclass as the bean value. Each tree lists
 * wsdl:service entries with their business service and port binding templates, then wsdl:binding
 * and wsdl:portType entries with their tModels, each shown through a UddiStructureBean.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery.webbean;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import javax.xml.namespace.QName;

import org.ixretia.uddi.client.v2.struct.BindingTemplate;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Binding;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Port;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.PortType;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Service;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlMapping;

public class PublishingOutDescBean extends WebBeanImpl {

    /**
     * Logger used by initializeBean for debug output only.
     */
    Category cat = Category.getCategory(PublishingOutDescBean.class.getName());
    /**
     * v2 input set through setOutputDescription; the mapping field below is refilled from it on
     * each v2 initialization.
     */
    WsdlDetail outputDescription;
    WsdlMapping wsdl;

    /**
     * v3 counterparts of the two fields above, filled by the v3 overload and by initialize_v3.
     */
    org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail outputDescription_v3;
    org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlMapping wsdl_v3;


    /**
     * Creates a new instance of this class.
     */
    public PublishingOutDescBean(Context context) {
        super(context);
    } // End PublishingOutDescBean


    /**
     * Returns the outputDescription.
     * @return WsdlDetail
     */
    public WsdlDetail getOutputDescription() {
        return outputDescription;
    }

    /**
     * Returns the outputDescription v3.
     * @return org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail
     */
    public org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail getOutputDescription_v3() {
        return outputDescription_v3;
    }


    /**
     * Sets the outputDescription.
     * @param outputDescription The outputDescription to set
     */
    public void setOutputDescription(WsdlDetail outputDescription) {
        // Only the v2 field is written; a v3 description set earlier stays set, and initializeBean
        // then prefers this one.
        this.outputDescription = outputDescription;
    }
    /**
     * Sets the outputDescription v3.
     * @param outputDescription The outputDescription to set
     */
    public void setOutputDescription(org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail outputDescription) {
        // This overload is chosen by argument type; it writes only the v3 field and leaves any v2
        // description as it was.
        this.outputDescription_v3 = outputDescription;
    }


    protected void initializeBean(Context context, Object value) throws InitializationException {
        // v2 is tested first, so when both descriptions are set only the v2 tree is built and the
        // v2 object becomes the bean value.
        if(outputDescription != null)//v2
        {
            value = outputDescription;
            initialize_v2(context);
        }
        else if (outputDescription_v3 != null) //v3
        {
            value = outputDescription_v3;
            initialize_v3(context);
        }


        // Value is null here only when neither description is set and the caller passed null; a
        // non-null caller value with no description skips both tree builders but still reaches the
        // superclass below.
        if (value == null) {
            cat.debug("Publishing output is NULL");
            super.initializeBean(context, value);
            return;
        }

        // The XML dump covers v2 descriptions only and is built only when debug logging is on.
        if(cat.isDebugEnabled() && null != outputDescription) {
            cat.debug("Publishing output:");
            cat.debug(outputDescription.toXML());
        }
        super.initializeBean(context, value);
    } // End initializeBean

    /**
      * Initialize WebBean.
      *
      * @param context Context.
      */
     private void initialize_v2(Context context) {
         // Top-level group attached to this bean; service groups, then binding groups, then
         // portType groups are nested inside it in that order.
         Group outputDescGroup = new Group(context);
         outputDescGroup.setName("outputDescGroup");
         outputDescGroup.setCaption("Publishing output");
         addWebBean(outputDescGroup);

         // Kept in a field so the three sections below all read the same mapping.
         wsdl = outputDescription.getWsdlMapping();
         // The services collection is turned into an array; an empty array adds no service groups.
         Service[] services = wsdl.getServices().getServiceArrayList().toArray();
         if(services != null) {
             for(int i=0; i < services.length; i++) {
                 Group businessService = new Group(context);
                 businessService.setName("businessService");
                 businessService.setCaption("wsdl:service");
                 outputDescGroup.addWebBean(businessService);

                 //qualified name of the wsdl:service
                 QName qname = new QName(services[i].getNamespace(), services[i].getName());
                 // The shown text is QName.toString, which gives {namespace}localName, for example
                 // namespace urn:x and name Calc give {urn:x}Calc, and just the local name when
                 // the namespace is empty.
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 businessService.addWebBean(webBeanValue);

                 //the business service published for it
                 UddiStructureBean uddiBusinessServiceBean = new UddiStructureBean(context);
                 // The business service published for this wsdl:service is shown as a nested UDDI
                 // structure view.
                 uddiBusinessServiceBean.setUddiObject(services[i].getBusinessService());
                 businessService.addWebBean(uddiBusinessServiceBean);

                 //binding templates of its ports
                 Port[] ports = services[i].getPorts().getPortArrayList().toArray();
                 // One UddiStructureBean per port, added after the business service view in the
                 // same service group, in port order.
                 for(int j=0; j < ports.length; j++) {
                     BindingTemplate bindingTemplate = ports[j].getBindingTemplate();
                     UddiStructureBean uddiBusinessTemplateBean = new UddiStructureBean(context);
                     uddiBusinessTemplateBean.setUddiObject(bindingTemplate);
                     businessService.addWebBean(uddiBusinessTemplateBean);
                 }
             }
         }

         //wsdl:binding elements
         Binding[] bindings = wsdl.getBindings().getBindingArrayList().toArray();
         if(bindings != null) {
             for(int i=0; i < bindings.length; i++) {
                 Group binding = new Group(context);
                 binding.setName("binding");
                 binding.setCaption("wsdl:binding");
                 outputDescGroup.addWebBean(binding);

                 //qualified name of the wsdl:binding
                 QName qname = new QName(bindings[i].getNamespace(), bindings[i].getName());

                 // The tModel is read before the QName value is added but shown after it, so each
                 // binding group reads name first, then tModel.
                 TModel tModel = bindings[i].getTModel();
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 binding.addWebBean(webBeanValue);

                 //the tModel published for it
                 UddiStructureBean uddiModelStructureBean = new UddiStructureBean(context);
                 uddiModelStructureBean.setUddiObject(tModel);
                 binding.addWebBean(uddiModelStructureBean);
             }
         }

         //wsdl:portType elements
         PortType[] portTypes = wsdl.getPortTypes().getPortTypeArrayList().toArray();
         if(portTypes != null) {
             for(int i=0; i < portTypes.length; i++) {
                 Group portType = new Group(context);
                 portType.setName("binding");
                 portType.setCaption("wsdl:portType");
                 outputDescGroup.addWebBean(portType);

                 //qualified name of the wsdl:portType
                 QName qname = new QName(portTypes[i].getNamespace(), portTypes[i].getName());

                 // Same layout as a binding group: the QName value, then the view of the tModel.
                 TModel tModel = portTypes[i].getTModel();
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 portType.addWebBean(webBeanValue);

                 //the tModel published for it
                 UddiStructureBean uddiModelStructureBean = new UddiStructureBean(context);
                 uddiModelStructureBean.setUddiObject(tModel);
                 portType.addWebBean(uddiModelStructureBean);
             }
         }
     } //end initialization

     //v3
     private void initialize_v3(Context context) {
         // Builds the same tree as initialize_v2 with the v3 wsdl2uddi and UDDI struct types; a
         // layout change made in one method has to be repeated in the other for both versions to
         // look alike.
         Group outputDescGroup = new Group(context);
         outputDescGroup.setName("outputDescGroup");
         outputDescGroup.setCaption("Publishing output");
         addWebBean(outputDescGroup);

         // Stored in wsdl_v3, apart from the v2 mapping field, which a v3 initialization leaves
         // unchanged.
         wsdl_v3 = outputDescription_v3.getWsdlMapping();
         org.ixretia.uddi.client.wsdl2uddi.v3.struct.Service[] services = wsdl_v3.getServices().getServiceArrayList().toArray();
         if(services != null) {
             for(int i=0; i < services.length; i++) {
                 Group businessService = new Group(context);
                 businessService.setName("businessService");
                 businessService.setCaption("wsdl:service");
                 outputDescGroup.addWebBean(businessService);

                 //qualified name of the wsdl:service
                 QName qname = new QName(services[i].getNamespace(), services[i].getName());
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 businessService.addWebBean(webBeanValue);

                 //the business service published for it
                 UddiStructureBean uddiBusinessServiceBean = new UddiStructureBean(context);
                 uddiBusinessServiceBean.setUddiObject(services[i].getBusinessService());
                 businessService.addWebBean(uddiBusinessServiceBean);

                 //binding templates of its ports
                 org.ixretia.uddi.client.wsdl2uddi.v3.struct.Port[] ports = services[i].getPorts().getPortArrayList().toArray();
                 for(int j=0; j < ports.length; j++) {
                     // v3 binding templates come from the v3 UDDI struct package but are shown
                     // through the same UddiStructureBean type as v2 ones.
                     org.ixretia.uddi.client.v3.struct.BindingTemplate bindingTemplate = ports[j].getBindingTemplate();
                     UddiStructureBean uddiBusinessTemplateBean = new UddiStructureBean(context);
                     uddiBusinessTemplateBean.setUddiObject(bindingTemplate);
                     businessService.addWebBean(uddiBusinessTemplateBean);
                 }
             }
         }

         //wsdl:binding elements
         org.ixretia.uddi.client.wsdl2uddi.v3.struct.Binding[] bindings = wsdl_v3.getBindings().getBindingArrayList().toArray();
         if(bindings != null) {
             for(int i=0; i < bindings.length; i++) {
                 Group binding = new Group(context);
                 binding.setName("binding");
                 binding.setCaption("wsdl:binding");
                 outputDescGroup.addWebBean(binding);

                 //qualified name of the wsdl:binding
                 QName qname = new QName(bindings[i].getNamespace(), bindings[i].getName());

                 org.ixretia.uddi.client.v3.struct.TModel tModel = bindings[i].getTModel();
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 binding.addWebBean(webBeanValue);

                 //the tModel published for it
                 UddiStructureBean uddiModelStructureBean = new UddiStructureBean(context);
                 uddiModelStructureBean.setUddiObject(tModel);
                 binding.addWebBean(uddiModelStructureBean);
             }
         }

         //wsdl:portType elements
         org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortType[] portTypes = wsdl_v3.getPortTypes().getPortTypeArrayList().toArray();
         // An empty portType array adds nothing, leaving the top group with only service and
         // binding groups.
         if(portTypes != null) {
             for(int i=0; i < portTypes.length; i++) {
                 Group portType = new Group(context);
                 portType.setName("binding");
                 portType.setCaption("wsdl:portType");
                 outputDescGroup.addWebBean(portType);

                 //qualified name of the wsdl:portType
                 QName qname = new QName(portTypes[i].getNamespace(), portTypes[i].getName());

                 org.ixretia.uddi.client.v3.struct.TModel tModel = portTypes[i].getTModel();
                 WebBeanValue webBeanValue = new WebBeanValue(context);
                 webBeanValue.setName("qname");
                 webBeanValue.setCaption("QName");
                 webBeanValue.setValue(qname!=null?qname.toString():null);
                 portType.addWebBean(webBeanValue);

                 //the tModel published for it
                 UddiStructureBean uddiModelStructureBean = new UddiStructureBean(context);
                 uddiModelStructureBean.setUddiObject(tModel);
                 portType.addWebBean(uddiModelStructureBean);
             }
         }
     } //end initialize_v3

} // End PublishingOutDescBean
