/*
 * Turns one UDDI record held in the uddiObject field into a tree of display beans: nested Group
 * beans whose children are WebBeanValue and StaticLink rows of captions and values. Both the v2
 * and v3 structure types are handled, through paired private initialize overloads with the same
 * layout. initializeBean is the single entry point; it dispatches on the record's runtime type,
 * and the chosen overload may recurse down the hierarchy. For example, a business entity leads to
 * its services, and each service leads to its binding templates. The shared helper
 * addNameDescBeans adds the name and description rows for entities, services, binding templates
 * and tModels.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import javax.xml.namespace.QName;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.BindingTemplate;
import org.ixretia.uddi.client.v2.struct.BusinessEntity;
import org.ixretia.uddi.client.v2.struct.BusinessService;
import org.ixretia.uddi.client.v2.struct.Description;
import org.ixretia.uddi.client.v2.struct.DescriptionArrayList;
import org.ixretia.uddi.client.v2.struct.Name;
import org.ixretia.uddi.client.v2.struct.NameArrayList;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Binding;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.PortInfo;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.PortType;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Service;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlMapping;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlServiceInfo;

/**
 * A web bean whose children are built from the record passed in through setUddiObject. The context
 * used by the private builders is the inherited field, not a parameter.
 */
public class UddiStructureBean extends WebBeanImpl
{
   /**
    * The record to render. It must be set before initializeBean runs; if it is still null at that
    * point, a placeholder row is shown instead of a structure.
    */
   private UDDIObject uddiObject;

   public UddiStructureBean(Context context)
   {
      super(context);
   }

   public UDDIObject getUddiObject()
   {
      return uddiObject;
   }

   /**
    * Stores the record that initializeBean will read. Setting it after initialization has no
    * effect on beans that were already built.
    */
   public void setUddiObject(UDDIObject uddiObject)
   {
      this.uddiObject = uddiObject;
   }

   /**
    * Builds all child beans from uddiObject and then delegates to the superclass. The object
    * argument is passed on to the superclass unchanged and is not used to choose the layout.
    */
   protected void initializeBean(Context context, Object object) throws InitializationException
   {
      if (uddiObject != null)
      {
         // Each branch casts to one concrete v2 or v3 type and calls the overload for it. The
         // first matching instanceof wins, so if one of these types ever extends another, moving a
         // branch would change which layout is shown.
         if (uddiObject instanceof TModel)
         {
            initialize((TModel)uddiObject, this);
         }
         else if (uddiObject instanceof BindingTemplate)
         {
            initialize((BindingTemplate)uddiObject, this);
         }
         else if (uddiObject instanceof BusinessService)
         {
            initialize((BusinessService)uddiObject, this);
         }
         else if (uddiObject instanceof BusinessEntity)
         {
            initialize((BusinessEntity)uddiObject, this);
         }
         else if (uddiObject instanceof WsdlDetail)
         {
            initialize((WsdlDetail)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.TModel)
         {
            initialize((org.ixretia.uddi.client.v3.struct.TModel)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BindingTemplate)
         {
            initialize((org.ixretia.uddi.client.v3.struct.BindingTemplate)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BusinessService)
         {
            initialize((org.ixretia.uddi.client.v3.struct.BusinessService)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BusinessEntity)
         {
            initialize((org.ixretia.uddi.client.v3.struct.BusinessEntity)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail)
         {
            initialize((org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail)uddiObject, this);
         }
         else if (uddiObject instanceof WsdlServiceInfo)
         {
            initialize((WsdlServiceInfo)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfo)
         {
            initialize((org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfo)uddiObject, this);
         }
         else if (uddiObject instanceof PortInfo)
         {
            initialize((PortInfo)uddiObject, this);
         }
         else if (uddiObject instanceof org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortInfo)
         {
            initialize((org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortInfo)uddiObject, this);
         }
         else
         {
            // A record of any other type falls through to the generic overload. That overload
            // shows only the class name and an empty uuid row.
            initialize(uddiObject, this);
         }
      }
      else
      {
         // With no record, a single row named "empty" is added so that the page still has
         // something to show.
         WebBeanValue webBeanValue = new WebBeanValue(context);
         webBeanValue.setCaption("empty");
         webBeanValue.setName("empty");
         webBeanValue.setValue("record is empty.");
         addWebBean(webBeanValue);
      }
      // The children are added before the superclass initialization runs, so they already exist
      // when it does.
      super.initializeBean(context, object);
   }

   /**
    * Renders a v2 WSDL mapping. If the mapping carries a full business entity, it gets the
    * complete entity layout. Otherwise flat groups are built for the business key, services,
    * bindings and port types, but only for the lists that are present.
    */
   private void initialize(WsdlDetail wsdlDetail, WebBean parentGroup)
   {
      // The mapping is used without a null check, so the detail passed in must carry one.
      WsdlMapping wsdlMapping = wsdlDetail.getWsdlMapping();

      // When an entity is present, its groups are attached to this bean itself, not to
      // parentGroup; the two are the same object on the only call path shown.
      if (wsdlMapping.getBusinessEntity() != null) //if we have  Business Entity, we will generate webbeans from it.
      {
         initialize(wsdlMapping.getBusinessEntity(), this);
      }
      else
      {
         Group businessEntityInfoGroup = new Group(context);
         businessEntityInfoGroup.setName("businessEntityInfoGroup");
         businessEntityInfoGroup.setCaption("Business Entity");
         parentGroup.addWebBean(businessEntityInfoGroup);

         WebBeanValue uuidBean = new WebBeanValue(context);
         uuidBean.setCaption("Business Key");
         uuidBean.setName("businessKey");
         // The business key row is always added, even when the key is null, so the entity group
         // never comes out empty.
         uuidBean.setValue(wsdlMapping.getBusinessKey() != null ? wsdlMapping.getBusinessKey() : null);
         businessEntityInfoGroup.addWebBean(uuidBean);

         if (wsdlMapping.getServices() != null)
         {
            // The services group is created only when the services container exists. An empty list
            // still produces the group, with no rows in it.
            Service[] services = wsdlMapping.getServices().getServiceArrayList().toArray();

            Group businessServiceInfoGroup = new Group(context);
            businessServiceInfoGroup.setName("businessServiceInfoGroup");
            businessServiceInfoGroup.setCaption("BusinessServiceInfo");
            parentGroup.addWebBean(businessServiceInfoGroup);

            // Each service adds two rows, whose names carry the loop index so they stay distinct.
            // With two services the rows are serviceName0, serviceKey0, serviceName1, serviceKey1.
            for (int i = 0; i < services.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("Service name");
               webBeanValue.setName("serviceName" + i);
               // QName.toString gives the name in the form "{namespace}localName". A service named
               // "Quote" in namespace "urn:ex" shows as "{urn:ex}Quote". QName rejects a null
               // local name, so every service needs a name.
               QName serviceQName = new QName(services[i].getNamespace(), services[i].getName());
               webBeanValue.setValue(serviceQName != null ? serviceQName.toString() : null);
               businessServiceInfoGroup.addWebBean(webBeanValue);

               WebBeanValue serviceUuidBean = new WebBeanValue(context);
               serviceUuidBean.setCaption("Service Key");
               serviceUuidBean.setName("serviceKey" + i);
               serviceUuidBean.setValue((services[i].getServiceKey() != null) ? services[i].getServiceKey()
                  : null);
               businessServiceInfoGroup.addWebBean(serviceUuidBean);
            }
         }

         if (wsdlMapping.getBindings() != null)
         {

            // Built the same way as the services block, with rows indexed as bindingName0,
            // bindingKey0, and so on.
            Binding[] bindings = wsdlMapping.getBindings().getBindingArrayList().toArray();

            Group bindingTemplateInfosGroup = new Group(context);
            bindingTemplateInfosGroup.setName("bindingTemplateInfosGroup");
            bindingTemplateInfosGroup.setCaption("Binding Template");

            parentGroup.addWebBean(bindingTemplateInfosGroup);
            for (int i = 0; i < bindings.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("Binding name");
               webBeanValue.setName("bindingName" + i);
               QName bindingQName = new QName(bindings[i].getNamespace(), bindings[i].getName());
               webBeanValue.setValue(bindingQName != null ? bindingQName.toString() : null);
               bindingTemplateInfosGroup.addWebBean(webBeanValue);

               WebBeanValue webBeanUuidValue = new WebBeanValue(context);
               webBeanUuidValue.setCaption("bindingKey");
               webBeanUuidValue.setName("bindingKey" + i);
               // The value of the key row is the binding's tModel key, read from the WSDL binding
               // entry.
               webBeanUuidValue.setValue((bindings[i].getTModelKey() != null) ? bindings[i].getTModelKey() : null);
               bindingTemplateInfosGroup.addWebBean(webBeanUuidValue);
            }
         }

         if (wsdlMapping.getPortTypes() != null)
         {
            // Port types follow the same pattern. Each one contributes a qualified-name row and a
            // tModel key row, indexed portTypeName0, portTypeKey0, and so on.
            PortType[] portTypes = wsdlMapping.getPortTypes().getPortTypeArrayList().toArray();

            Group portTypesGroup = new Group(context);
            portTypesGroup.setName("portTypesGroup");
            portTypesGroup.setCaption("Port Type");

            parentGroup.addWebBean(portTypesGroup);
            for (int i = 0; i < portTypes.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("PortType name");
               webBeanValue.setName("portTypeName" + i);
               QName portTypeQName = new QName(portTypes[i].getNamespace(), portTypes[i].getName());
               webBeanValue.setValue(portTypeQName != null ? portTypeQName.toString() : null);
               portTypesGroup.addWebBean(webBeanValue);

               WebBeanValue webBeanUuidValue = new WebBeanValue(context);
               webBeanUuidValue.setCaption("PortType Key");
               webBeanUuidValue.setName("portTypeKey" + i);
               webBeanUuidValue.setValue((portTypes[i].getTModelKey() != null) ? portTypes[i].getTModelKey() : null);
               portTypesGroup.addWebBean(webBeanUuidValue);
            }
         }
      }
   }

   /**
    * The v3 counterpart of the WsdlDetail overload, with the same layout and the same rule: show
    * the full entity if present, otherwise flat groups. Only the struct package differs, so a
    * change to one of the two should be mirrored in the other.
    */
   private void initialize(org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail wsdlDetail, WebBean parentGroup)
   {
      org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlMapping wsdlMapping = wsdlDetail.getWsdlMapping();

      // Here too the entity groups go under this bean rather than under parentGroup.
      if (wsdlMapping.getBusinessEntity() != null) //if we have  Business Entity, we will generate webbeans from it.
      {
         initialize(wsdlMapping.getBusinessEntity(), this);
      }
      else
      {
         Group businessEntityInfoGroup = new Group(context);
         businessEntityInfoGroup.setName("businessEntityInfoGroup");
         businessEntityInfoGroup.setCaption("Business Entity");
         parentGroup.addWebBean(businessEntityInfoGroup);

         WebBeanValue uuidBean = new WebBeanValue(context);
         uuidBean.setCaption("Business Key");
         uuidBean.setName("businessKey");
         uuidBean.setValue(wsdlMapping.getBusinessKey() != null ? wsdlMapping.getBusinessKey() : null);
         businessEntityInfoGroup.addWebBean(uuidBean);

         if (wsdlMapping.getServices() != null)
         {
            // Services, bindings and port types below are rendered exactly as in the v2 version,
            // with indexed row names and QName-formatted values.
            org.ixretia.uddi.client.wsdl2uddi.v3.struct.Service[] services = wsdlMapping.getServices().getServiceArrayList().toArray();

            Group businessServiceInfoGroup = new Group(context);
            businessServiceInfoGroup.setName("businessServiceInfoGroup");
            businessServiceInfoGroup.setCaption("BusinessServiceInfo");
            parentGroup.addWebBean(businessServiceInfoGroup);

            for (int i = 0; i < services.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("Service name");
               webBeanValue.setName("serviceName" + i);
               QName serviceQName = new QName(services[i].getNamespace(), services[i].getName());
               webBeanValue.setValue(serviceQName != null ? serviceQName.toString() : null);
               businessServiceInfoGroup.addWebBean(webBeanValue);

               WebBeanValue serviceUuidBean = new WebBeanValue(context);
               serviceUuidBean.setCaption("Service Key");
               serviceUuidBean.setName("serviceKey" + i);
               serviceUuidBean.setValue((services[i].getServiceKey() != null) ? services[i].getServiceKey()
                  : null);
               businessServiceInfoGroup.addWebBean(serviceUuidBean);
            }
         }

         if (wsdlMapping.getBindings() != null)
         {

            // Binding rows again show each binding's tModel key under the caption "bindingKey".
            org.ixretia.uddi.client.wsdl2uddi.v3.struct.Binding[] bindings =
               wsdlMapping.getBindings().getBindingArrayList().toArray();

            Group bindingTemplateInfosGroup = new Group(context);
            bindingTemplateInfosGroup.setName("bindingTemplateInfosGroup");
            bindingTemplateInfosGroup.setCaption("Binding Template");
            parentGroup.addWebBean(bindingTemplateInfosGroup);

            for (int i = 0; i < bindings.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("Binding name");
               webBeanValue.setName("bindingName" + i);
               QName bindingQName = new QName(bindings[i].getNamespace(), bindings[i].getName());
               webBeanValue.setValue(bindingQName != null ? bindingQName.toString() : null);
               bindingTemplateInfosGroup.addWebBean(webBeanValue);

               WebBeanValue webBeanUuidValue = new WebBeanValue(context);
               webBeanUuidValue.setCaption("bindingKey");
               webBeanUuidValue.setName("bindingKey" + i);
               webBeanUuidValue.setValue((bindings[i].getTModelKey() != null) ? bindings[i].getTModelKey() : null);
               bindingTemplateInfosGroup.addWebBean(webBeanUuidValue);
            }
         }

         if (wsdlMapping.getPortTypes() != null)
         {
            org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortType[] portTypes =
               wsdlMapping.getPortTypes().getPortTypeArrayList().toArray();

            Group portTypesGroup = new Group(context);
            portTypesGroup.setName("portTypesGroup");
            portTypesGroup.setCaption("Port Type");

            parentGroup.addWebBean(portTypesGroup);
            for (int i = 0; i < portTypes.length; i++)
            {
               WebBeanValue webBeanValue = new WebBeanValue(context);
               webBeanValue.setCaption("PortType name");
               webBeanValue.setName("portTypeName" + i);
               QName portTypeQName = new QName(portTypes[i].getNamespace(), portTypes[i].getName());
               webBeanValue.setValue(portTypeQName != null ? portTypeQName.toString() : null);
               portTypesGroup.addWebBean(webBeanValue);

               WebBeanValue webBeanUuidValue = new WebBeanValue(context);
               webBeanUuidValue.setCaption("PortType Key");
               webBeanUuidValue.setName("portTypeKey" + i);
               webBeanUuidValue.setValue((portTypes[i].getTModelKey() != null) ? portTypes[i].getTModelKey() : null);
               portTypesGroup.addWebBean(webBeanUuidValue);
            }
         }
      }
   }

   /**
    * Fallback layout for record types with no dedicated overload. It shows the fully qualified
    * class name and a uuid row whose value is always null.
    */
   private void initialize(UDDIObject uddiObject, WebBean parentGroup)
   {
      Group uddiStructure = new Group(context);
      uddiStructure.setName("uddiObjectGroup");
      uddiStructure.setCaption("UDDI Object");
      parentGroup.addWebBean(uddiStructure);

      WebBeanValue nameBean = new WebBeanValue(context);
      nameBean.setCaption("name");
      nameBean.setName("name");
      // The runtime class name is the only identifying detail available for an unrecognised
      // record.
      nameBean.setValue(uddiObject.getClass().getName());
      uddiStructure.addWebBean(nameBean);

      WebBeanValue uuidBean = new WebBeanValue(context);
      uuidBean.setCaption("uuid");
      uuidBean.setName("uuid");
      // No key is read from a generic record, so this row is always blank.
      uuidBean.setValue(null);
      uddiStructure.addWebBean(uuidBean);
   }

   /**
    * Builds an entity group that holds the business key, the name and description rows, and then
    * one nested service group per business service. Through the service overload, each service in
    * turn nests its binding templates, so the entity group ends up three levels deep.
    */
   private void initialize(BusinessEntity businessEntity, WebBean parentGroup)
   {
      Group businessEntityInfoGroup = new Group(context);
      businessEntityInfoGroup.setName("businessEntityInfoGroup");
      businessEntityInfoGroup.setCaption("Business Entity");
      parentGroup.addWebBean(businessEntityInfoGroup);

      WebBeanValue uuidBean = new WebBeanValue(context);
      uuidBean.setCaption("businessKey");
      uuidBean.setName("businessKey");
      uuidBean.setValue((businessEntity.getBusinessKey() != null) ? businessEntity.getBusinessKey() : null);
      businessEntityInfoGroup.addWebBean(uuidBean);

      // Name and description rows are added before the service groups, so they appear first inside
      // the entity group.
      addNameDescBeans(businessEntityInfoGroup, businessEntity);

      // The array comes from the list's toArray. The null check guards the loop, but the list
      // itself is dereferenced without one.
      BusinessService[] businessServices =
         businessEntity.getBusinessServiceArrayList().toArray();
      if (businessServices != null)
      {
         // Each service is attached to the entity group, not to parentGroup. This is what makes
         // services children of their entity.
         for (int i = 0; i < businessServices.length; i++)
         {
            initialize(businessServices[i], businessEntityInfoGroup);
         }
      }
   }

   /**
    * The v3 twin of the v2 entity overload. It has the same ordering: key row, then names and
    * descriptions, then one nested group per service.
    */
   private void initialize(org.ixretia.uddi.client.v3.struct.BusinessEntity businessEntity, WebBean parentGroup)
   {
      Group businessEntityInfoGroup = new Group(context);
      businessEntityInfoGroup.setName("businessEntityInfoGroup");
      businessEntityInfoGroup.setCaption("Business Entity");
      parentGroup.addWebBean(businessEntityInfoGroup);

      WebBeanValue uuidBean = new WebBeanValue(context);
      uuidBean.setCaption("businessKey");
      uuidBean.setName("businessKey");
      uuidBean.setValue((businessEntity.getBusinessKey() != null) ? businessEntity.getBusinessKey() : null);
      businessEntityInfoGroup.addWebBean(uuidBean);

      addNameDescBeans(businessEntityInfoGroup, businessEntity);

      org.ixretia.uddi.client.v3.struct.BusinessService[] businessServices =
         businessEntity.getBusinessServiceArrayList().toArray();
      // If toArray returns null, the entity is shown without service groups.
      if (businessServices != null)
      {
         for (int i = 0; i < businessServices.length; i++)
         {
            initialize(businessServices[i], businessEntityInfoGroup);
         }
      }
   }

   /**
    * Adds name rows and then description rows to rootGroup for any entity, service, binding
    * template or tModel, in either v2 or v3 form. Any other record type adds nothing. The type
    * checks are independent ifs rather than else-ifs, and v2 and v3 results go into separate
    * variables, so the later checks cannot overwrite a match from an earlier one.
    */
   private void addNameDescBeans(Group rootGroup, UDDIObject uddiObject)
   {
      DescriptionArrayList descriptions = null;
      NameArrayList names = null;
      org.ixretia.uddi.client.v3.struct.DescriptionArrayList descriptions_v3 = null;
      org.ixretia.uddi.client.v3.struct.NameArrayList names_v3 = null;

      // Entities and services provide both name and description lists.
      if (uddiObject instanceof BusinessEntity)
      {
         descriptions = ((BusinessEntity)uddiObject).getDescriptionArrayList();
         names = ((BusinessEntity)uddiObject).getNameArrayList();
      }
      if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BusinessEntity)
      {
         descriptions_v3 = ((org.ixretia.uddi.client.v3.struct.BusinessEntity)uddiObject).getDescriptionArrayList();
         names_v3 = ((org.ixretia.uddi.client.v3.struct.BusinessEntity)uddiObject).getNameArrayList();
      }
      // A tModel has a single name, so it is wrapped in a new list to reuse the loop below. A
      // tModel with one description produces one name row followed by one description row.
      if (uddiObject instanceof TModel)
      {
         descriptions = ((TModel)uddiObject).getDescriptionArrayList();
         names = new NameArrayList(((TModel)uddiObject).getName());
      }
      if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.TModel)
      {
         descriptions_v3 = ((org.ixretia.uddi.client.v3.struct.TModel)uddiObject).getDescriptionArrayList();
         names_v3 = new org.ixretia.uddi.client.v3.struct.NameArrayList(
            ((org.ixretia.uddi.client.v3.struct.TModel)uddiObject).getName());
      }
      // Binding templates provide descriptions only, so no name rows are added for them.
      if (uddiObject instanceof BindingTemplate)
      {
         descriptions = ((BindingTemplate)uddiObject).getDescriptionArrayList();
      }
      if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BindingTemplate)
      {
         descriptions_v3 =
            ((org.ixretia.uddi.client.v3.struct.BindingTemplate)uddiObject).getDescriptionArrayList();
      }
      if (uddiObject instanceof BusinessService)
      {
         descriptions = ((BusinessService)uddiObject).getDescriptionArrayList();
         names = ((BusinessService)uddiObject).getNameArrayList();
      }
      if (uddiObject instanceof org.ixretia.uddi.client.v3.struct.BusinessService)
      {
         descriptions_v3 = ((org.ixretia.uddi.client.v3.struct.BusinessService)uddiObject).getDescriptionArrayList();
         names_v3 = ((org.ixretia.uddi.client.v3.struct.BusinessService)uddiObject).getNameArrayList();
      }

      // Names are emitted before descriptions. An entity with two names and one description adds
      // three rows, in the order name, name, description.
      if (names != null && names.size() > 0)
      {
         Name[] namesArray = names.toArray();
         for (int i = 0; i < namesArray.length; i++)
         {
            Name name = namesArray[i];

            WebBeanValue descBean = new WebBeanValue(context);
            descBean.setCaption("name");
            // Every name row shares the bean name "name", and every description row shares
            // "descBean". Rows are therefore told apart only by their order inside the group.
            descBean.setName("name");
            descBean.setValue(name.getValue());
            rootGroup.addWebBean(descBean);
         }
      }

      if (names_v3 != null && names_v3.size() > 0)
      {
         org.ixretia.uddi.client.v3.struct.Name[] namesArray = names_v3.toArray();
         for (int i = 0; i < namesArray.length; i++)
         {
            org.ixretia.uddi.client.v3.struct.Name name = namesArray[i];

            WebBeanValue descBean = new WebBeanValue(context);
            descBean.setCaption("name");
            descBean.setName("name");
            descBean.setValue(name.getValue());
            rootGroup.addWebBean(descBean);
         }
      }

      // A null or empty description list adds no rows; the size check skips the toArray call.
      if (descriptions != null && descriptions.size() > 0)
      {
         Description[] desc = descriptions.toArray();
         for (int i = 0; i < desc.length; i++)
         {
            Description description = desc[i];

            WebBeanValue descBean = new WebBeanValue(context);
            descBean.setCaption("description");
            descBean.setName("descBean");
            descBean.setValue(description.getValue());
            rootGroup.addWebBean(descBean);
         }
      }

      // The v3 descriptions go through the same loop shape as v2. Only one of the two lists is
      // non-null for a given record.
      if (descriptions_v3 != null && descriptions_v3.size() > 0)
      {
         org.ixretia.uddi.client.v3.struct.Description[] desc = descriptions_v3.toArray();
         for (int i = 0; i < desc.length; i++)
         {
            org.ixretia.uddi.client.v3.struct.Description description = desc[i];

            WebBeanValue descBean = new WebBeanValue(context);
            descBean.setCaption("description");
            descBean.setName("descBean");
            descBean.setValue(description.getValue());
            rootGroup.addWebBean(descBean);
         }
      }
   }

   /**
    * Builds a service group under parentGroup, holding the key row, the name and description rows,
    * and one nested group per binding template.
    */
   private void initialize(BusinessService businessService, WebBean parentGroup)
   {
      Group businessServiceInfoGroup = new Group(context);
      businessServiceInfoGroup.setName("businessServiceInfoGroup");
      businessServiceInfoGroup.setCaption("BusinessServiceInfo");
      parentGroup.addWebBean(businessServiceInfoGroup);

      WebBeanValue serviceUuidBean = new WebBeanValue(context);
      serviceUuidBean.setCaption("businessKey");
      serviceUuidBean.setName("businessKey");
      serviceUuidBean.setValue((businessService.getBusinessKey() != null) ? businessService.getBusinessKey()
         : null);
      businessServiceInfoGroup.addWebBean(serviceUuidBean);

      // This must run before the binding template loop, so that names and descriptions come first
      // in the service group.
      addNameDescBeans(businessServiceInfoGroup, businessService);

      // Unlike the entity overloads, this has no null check on the array. The loop relies on
      // toArray returning an array, possibly empty.
      BindingTemplate[] bindingTemplates =
              businessService.getBindingTemplateArrayList().toArray();
      for (int i = 0; i < bindingTemplates.length; i++)
      {
         initialize(bindingTemplates[i], businessServiceInfoGroup);
      }
   }

   /**
    * The v3 service twin. It nests v3 binding template groups under the service group in the same
    * order as the v2 version.
    */
   private void initialize(org.ixretia.uddi.client.v3.struct.BusinessService businessService, WebBean parentGroup)
   {
      Group businessServiceInfoGroup = new Group(context);
      businessServiceInfoGroup.setName("businessServiceInfoGroup");
      businessServiceInfoGroup.setCaption("BusinessServiceInfo");
      parentGroup.addWebBean(businessServiceInfoGroup);

      WebBeanValue serviceUuidBean = new WebBeanValue(context);
      serviceUuidBean.setCaption("businessKey");
      serviceUuidBean.setName("businessKey");
      serviceUuidBean.setValue((businessService.getBusinessKey() != null) ? businessService.getBusinessKey()
         : null);
      businessServiceInfoGroup.addWebBean(serviceUuidBean);

      addNameDescBeans(businessServiceInfoGroup, businessService);

      org.ixretia.uddi.client.v3.struct.BindingTemplate[] bindingTemplates =
         businessService.getBindingTemplateArrayList().toArray();
      // Each binding template is attached to this service's group, which keeps templates grouped
      // under the service they belong to.
      for (int i = 0; i < bindingTemplates.length; i++)
      {
         initialize(bindingTemplates[i], businessServiceInfoGroup);
      }
   }

   /**
    * Renders a v3 WSDL service info as one group holding a single service key row. A null key
    * leaves the row's value null, but the row is still added.
    */
   private void initialize(org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfo wsdlServiceInfo,
                           WebBean parentGroup)
   {
      Group businessServiceInfoGroup = new Group(context);
      businessServiceInfoGroup.setName("wsdlServiceInfoGroup");
      businessServiceInfoGroup.setCaption("Wsdl Service Info");
      parentGroup.addWebBean(businessServiceInfoGroup);

      WebBeanValue serviceUuidBean = new WebBeanValue(context);
      serviceUuidBean.setCaption("Service Key");
      serviceUuidBean.setName("serviceKey");
      serviceUuidBean.setValue((wsdlServiceInfo.getServiceKey() != null) ? wsdlServiceInfo.getServiceKey() : null);
      businessServiceInfoGroup.addWebBean(serviceUuidBean);
   }

   /**
    * The v2 version of the service info layout, identical in group name, caption and row.
    */
   private void initialize(WsdlServiceInfo wsdlServiceInfo, WebBean parentGroup)
   {
      Group businessServiceInfoGroup = new Group(context);
      businessServiceInfoGroup.setName("wsdlServiceInfoGroup");
      businessServiceInfoGroup.setCaption("Wsdl Service Info");
      parentGroup.addWebBean(businessServiceInfoGroup);

      WebBeanValue serviceUuidBean = new WebBeanValue(context);
      serviceUuidBean.setCaption("Service Key");
      serviceUuidBean.setName("serviceKey");
      serviceUuidBean.setValue((wsdlServiceInfo.getServiceKey() != null) ? wsdlServiceInfo.getServiceKey() : null);
      businessServiceInfoGroup.addWebBean(serviceUuidBean);
   }

   /**
    * Renders a v3 port info as one group with two rows: the port name and its binding key.
    */
   private void initialize(org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortInfo portInfo, WebBean parentGroup)
   {
      Group portInfoGroup = new Group(context);
      portInfoGroup.setName("portInfoGroup");
      portInfoGroup.setCaption("Port Info");
      parentGroup.addWebBean(portInfoGroup);

      WebBeanValue portNameBean = new WebBeanValue(context);
      portNameBean.setCaption("Binding name");
      portNameBean.setName("portName");
      // The row is captioned "Binding name", but its value comes from the port's own name.
      portNameBean.setValue((portInfo.getName() != null) ? portInfo.getName() : null);
      portInfoGroup.addWebBean(portNameBean);

      WebBeanValue portUuidBean = new WebBeanValue(context);
      portUuidBean.setCaption("Binding Key");
      portUuidBean.setName("portKey");
      portUuidBean.setValue((portInfo.getBindingKey() != null) ? portInfo.getBindingKey() : null);
      portInfoGroup.addWebBean(portUuidBean);
   }


   /**
    * The v2 twin of the port info layout, with the same two rows and the same captions.
    */
   private void initialize(PortInfo portInfo, WebBean parentGroup)
   {
      Group portInfoGroup = new Group(context);
      portInfoGroup.setName("portInfoGroup");
      portInfoGroup.setCaption("Port Info");
      parentGroup.addWebBean(portInfoGroup);

      WebBeanValue portNameBean = new WebBeanValue(context);
      portNameBean.setCaption("Binding name");
      portNameBean.setName("portName");
      portNameBean.setValue((portInfo.getName() != null) ? portInfo.getName() : null);
      portInfoGroup.addWebBean(portNameBean);

      WebBeanValue portUuidBean = new WebBeanValue(context);
      portUuidBean.setCaption("Binding Key");
      portUuidBean.setName("portKey");
      portUuidBean.setValue((portInfo.getBindingKey() != null) ? portInfo.getBindingKey() : null);
      portInfoGroup.addWebBean(portUuidBean);
   }

   /**
    * Builds a binding template group: a key row, any description rows, and finally a link row for
    * the access point.
    */
   private void initialize(BindingTemplate bindingTemplate, WebBean parentGroup)
   {
      Group bindingTemplateInfosGroup = new Group(context);
      bindingTemplateInfosGroup.setName("bindingTemplateInfosGroup");
      bindingTemplateInfosGroup.setCaption("Binding Template");
      parentGroup.addWebBean(bindingTemplateInfosGroup);

      WebBeanValue bindingUuidBean = new WebBeanValue(context);
      bindingUuidBean.setCaption("bindingKey");
      bindingUuidBean.setName("bindingKey");
      bindingUuidBean.setValue((bindingTemplate.getBindingKey() != null) ? bindingTemplate.getBindingKey() : null);
      bindingTemplateInfosGroup.addWebBean(bindingUuidBean);

      // Binding templates contribute only descriptions here, because addNameDescBeans reads no
      // names for this type.
      addNameDescBeans(bindingTemplateInfosGroup, bindingTemplate);

      // The access point URL is used as both the link's name and its value. If there is no access
      // point, both are null.
      StaticLink accessDescriptorBean = new StaticLink(context);
      accessDescriptorBean.setCaption("Access Point");
      accessDescriptorBean.setName((bindingTemplate.getAccessPoint() != null) ? bindingTemplate.getAccessPoint().getValue() : null);
      accessDescriptorBean.setValue((bindingTemplate.getAccessPoint() != null) ? bindingTemplate.getAccessPoint().getValue() : null);
      bindingTemplateInfosGroup.addWebBean(accessDescriptorBean);
   }

   /**
    * The v3 binding template twin, with the same row order: key, descriptions, access point link.
    */
   private void initialize(org.ixretia.uddi.client.v3.struct.BindingTemplate bindingTemplate, WebBean parentGroup)
   {
      Group bindingTemplateInfosGroup = new Group(context);
      bindingTemplateInfosGroup.setName("bindingTemplateInfosGroup");
      bindingTemplateInfosGroup.setCaption("Binding Template");
      parentGroup.addWebBean(bindingTemplateInfosGroup);

      WebBeanValue bindingUuidBean = new WebBeanValue(context);
      bindingUuidBean.setCaption("bindingKey");
      bindingUuidBean.setName("bindingKey");
      bindingUuidBean.setValue((bindingTemplate.getBindingKey() != null) ? bindingTemplate.getBindingKey() : null);
      bindingTemplateInfosGroup.addWebBean(bindingUuidBean);

      addNameDescBeans(bindingTemplateInfosGroup, bindingTemplate);

      StaticLink accessDescriptorBean = new StaticLink(context);
      accessDescriptorBean.setCaption("Access Point");
      accessDescriptorBean.setName((bindingTemplate.getAccessPoint() != null) ? bindingTemplate.getAccessPoint().getValue() : null);
      accessDescriptorBean.setValue((bindingTemplate.getAccessPoint() != null) ? bindingTemplate.getAccessPoint().getValue() : null);
      bindingTemplateInfosGroup.addWebBean(accessDescriptorBean);
   }

   /**
    * Builds a tModel group holding the tModel key row, followed by one name row and any
    * description rows.
    */
   private void initialize(TModel tModel, WebBean parentGroup)
   {
      Group tModelInfosGroup = new Group(context);
      tModelInfosGroup.setName("tModelInfosGroup");
      tModelInfosGroup.setCaption("TModel");
      parentGroup.addWebBean(tModelInfosGroup);

      WebBeanValue tModelUuidBean = new WebBeanValue(context);
      tModelUuidBean.setCaption("tModelKey");
      tModelUuidBean.setName("tModelKey");
      tModelUuidBean.setValue((tModel.getTModelKey() != null) ? tModel.getTModelKey() : null);
      tModelInfosGroup.addWebBean(tModelUuidBean);

      // The tModel's single name is wrapped into a list inside addNameDescBeans, so exactly one
      // name row is added whenever a name list results.
      addNameDescBeans(tModelInfosGroup, tModel);
   }

   /**
    * The v3 tModel twin, laid out identically to the v2 version under the same group name and
    * caption.
    */
   private void initialize(org.ixretia.uddi.client.v3.struct.TModel tModel, WebBean parentGroup)
   {
      Group tModelInfosGroup = new Group(context);
      tModelInfosGroup.setName("tModelInfosGroup");
      tModelInfosGroup.setCaption("TModel");
      parentGroup.addWebBean(tModelInfosGroup);

      WebBeanValue tModelUuidBean = new WebBeanValue(context);
      tModelUuidBean.setCaption("tModelKey");
      tModelUuidBean.setName("tModelKey");
      tModelUuidBean.setValue((tModel.getTModelKey() != null) ? tModel.getTModelKey() : null);
      tModelInfosGroup.addWebBean(tModelUuidBean);

      addNameDescBeans(tModelInfosGroup, tModel);
   }

}
