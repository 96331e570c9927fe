/*
 * Resolves a UDDI v3 business service key or binding template key into a wsdl4j Definition. The
 * public entry point obtains an inquiry stub for the given URL. The service is fetched directly,
 * or for a binding key the binding's owning service is fetched, and its category bag gives the
 * target service QName. The tModels referenced by a binding template are then fetched to find WSDL
 * documents classified as bindings. A WSDL that already declares the target service is trimmed to
 * one port whose addresses are rewritten to the template's access point; otherwise the WSDLs are
 * imported into a new definition and a service with a single soap:address port is built. All
 * methods are static and share only the logger.
 */
package com.ixretia.wasp.transport.uddi;

import com.garnetor.debug.Category;
import com.garnetor.wsdl.util.WSDLUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.base.StringArrayList;
import org.ixretia.uddi.client.v3.UDDIException;
import org.ixretia.uddi.client.v3.UDDIInquiryStub;
import org.ixretia.uddi.client.v3.UDDI_Inquiry_PortType;
import org.ixretia.uddi.client.v3.struct.AccessPoint;
import org.ixretia.uddi.client.v3.struct.BindingDetail;
import org.ixretia.uddi.client.v3.struct.BindingTemplate;
import org.ixretia.uddi.client.v3.struct.BindingTemplateArrayList;
import org.ixretia.uddi.client.v3.struct.BindingTemplateArrayListIterator;
import org.ixretia.uddi.client.v3.struct.BusinessService;
import org.ixretia.uddi.client.v3.struct.BusinessServiceArrayList;
import org.ixretia.uddi.client.v3.struct.BusinessServiceArrayListIterator;
import org.ixretia.uddi.client.v3.struct.CategoryBag;
import org.ixretia.uddi.client.v3.struct.Get_bindingDetail;
import org.ixretia.uddi.client.v3.struct.Get_serviceDetail;
import org.ixretia.uddi.client.v3.struct.Get_tModelDetail;
import org.ixretia.uddi.client.v3.struct.HostingRedirector;
import org.ixretia.uddi.client.v3.struct.InstanceDetails;
import org.ixretia.uddi.client.v3.struct.KeyedReference;
import org.ixretia.uddi.client.v3.struct.KeyedReferenceArrayList;
import org.ixretia.uddi.client.v3.struct.KeyedReferenceArrayListIterator;
import org.ixretia.uddi.client.v3.struct.OverviewDoc;
import org.ixretia.uddi.client.v3.struct.OverviewDocArrayList;
import org.ixretia.uddi.client.v3.struct.OverviewDocArrayListIterator;
import org.ixretia.uddi.client.v3.struct.OverviewURL;
import org.ixretia.uddi.client.v3.struct.ServiceDetail;
import org.ixretia.uddi.client.v3.struct.TModel;
import org.ixretia.uddi.client.v3.struct.TModelArrayList;
import org.ixretia.uddi.client.v3.struct.TModelArrayListIterator;
import org.ixretia.uddi.client.v3.struct.TModelDetail;
import org.ixretia.uddi.client.v3.struct.TModelInstanceInfo;
import org.ixretia.uddi.client.v3.struct.TModelInstanceInfoArrayList;
import org.ixretia.uddi.client.v3.struct.TModelInstanceInfoArrayListIterator;

public class DefinitionHelperV3 {

    /**
     * Used only by the public getDefinition, which logs the full exception before rethrowing it as
     * an IOException that carries just the message.
     */
    private static Category ctg = Category.getCategory(DefinitionHelperV3.class.getName());

    /**
     * Category tModel keys compared case-insensitively against keyed references: the types key
     * marks a WSDL binding tModel, and the localName and namespace keys supply the parts of a
     * service or binding QName.
     */
    public static final String WSDL_TYPES_TMODEL_KEY = "uddi:uddi.org:wsdl:types";
    public static final String XML_LOCALNAME_TMODEL_KEY = "uddi:uddi.org:xml:localName";
    public static final String XML_NAMESPACE_TMODEL_KEY = "uddi:uddi.org:xml:namespace";

    /**
     * Key value that, paired with WSDL_TYPES_TMODEL_KEY, marks a tModel as describing a WSDL
     * binding.
     */
    public static final String WSDL_TYPES_BINDING = "binding";
    /**
     * Overview URL use type that wins outright in getOverviewUrl, compared case-insensitively.
     */
    public static final String WSDL_USE_TYPE = "wsdlInterface";


    /**
     * @param serviceKey the business service key
     * @param bindingKey the binding template key
     * @param inquiryUrl the url of inquiry api
     * @return the wsdl4j definition
     * @see javax.wsdl.Definition
     */
    public static Definition getDefinition(String serviceKey, String bindingKey, String inquiryUrl) throws IOException {
        // UDDI and SOAP failures, whether from obtaining the stub or from any inquiry below, are
        // logged and turned into IOException so callers handle a single checked type.
        try {
            UDDI_Inquiry_PortType inquiryApi = UDDIInquiryStub.getInstance(inquiryUrl);
            return getDefinition(serviceKey, bindingKey, inquiryApi);
        } catch (UDDIException e) {
            ctg.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        } catch (SOAPException e) {
            ctg.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A non-null service key takes precedence and the binding key is then ignored; with both null
     * no inquiry is made and null is returned. A null result from either lookup means no WSDL
     * could be assembled and becomes an IOException naming the key.
     */
    private static Definition getDefinition(String serviceKey, String bindingKey, UDDI_Inquiry_PortType inquiryApi)
            throws IOException, UDDIException {
        Definition def = null;
        try {
            if (serviceKey != null) {
                def = getWsdlFromService(inquiryApi, serviceKey);
                if (def == null) {
                    throw new IOException("The business service (" + serviceKey + ")" + " does not contains lookup information.");
                }
            } else if (bindingKey != null) {
                def = getWsdlFrombinding(inquiryApi, bindingKey);
                if (def == null) {
                    throw new IOException("The binding template(" + bindingKey + ")" + " does not contains lookup information.");
                }
            }
            return def;
        } catch (InvalidParameterException e) {
            throw new IOException(e.getMessage());
        } catch (WSDLException e) {
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Looks up the binding template, then the business service named by the first returned
     * template's service key, and builds the definition from the returned templates and the first
     * service found. Returns null when either lookup comes back empty.
     */
    protected static Definition getWsdlFrombinding(
            UDDI_Inquiry_PortType inquiryApi,
            String bindingKey) throws InvalidParameterException, UDDIException, WSDLException {
        Get_bindingDetail get_bindingDetail = new Get_bindingDetail();
        get_bindingDetail.addBindingKey(bindingKey);
        BindingDetail bindingDetail = inquiryApi.get_bindingDetail(get_bindingDetail);
        BindingTemplateArrayList bindingTemplateArrayList = bindingDetail.getBindingTemplateArrayList();
        if ((bindingTemplateArrayList != null) && (bindingTemplateArrayList.size() != 0)) {
            Get_serviceDetail getServiceDetail = new Get_serviceDetail();
            getServiceDetail.addServiceKey(bindingTemplateArrayList.get(0).getServiceKey());
            ServiceDetail serviceDetail = inquiryApi.get_serviceDetail(getServiceDetail);
            BusinessServiceArrayList businessServiceArrayList = serviceDetail.getBusinessServiceArrayList();
            if ((businessServiceArrayList != null) && (businessServiceArrayList.size() != 0)) {
                // The templates passed on are those returned for the binding key, not every
                // template the service owns.
                return getDefinition(bindingTemplateArrayList, businessServiceArrayList.get(0), inquiryApi);
            }
        }
        return null;
    }

    /**
     * Fetches the service detail and uses only the first business service returned, together with
     * its own binding templates; null when no service comes back.
     */
    protected static Definition getWsdlFromService(UDDI_Inquiry_PortType inquiryApi, String serviceKey)
            throws UDDIException, InvalidParameterException, WSDLException {
        Get_serviceDetail getServiceDetail = new Get_serviceDetail();
        getServiceDetail.addServiceKey(serviceKey);
        ServiceDetail serviceDetail = inquiryApi.get_serviceDetail(getServiceDetail);
        BusinessServiceArrayList businessServiceArrayList = serviceDetail.getBusinessServiceArrayList();
        if (businessServiceArrayList != null) {
            BusinessServiceArrayListIterator businessServiceArrayListIterator = businessServiceArrayList.businessServiceArrayListIterator();
            if (businessServiceArrayListIterator.hasNext()) {
                BusinessService businessService = businessServiceArrayListIterator.next();
                BindingTemplateArrayList bindingTemplateArrayList = businessService.getBindingTemplateArrayList();
                return getDefinition(bindingTemplateArrayList, businessService, inquiryApi);
            }
        }
        return null;
    }

    /**
     * The target service QName comes from the service's category bag, then binding templates are
     * walked in order collecting tModel keys. The first template at which keys exist and the
     * tModel lookup returns a list decides the result: a trimmed WSDL, a synthesized one, or null.
     */
    private static Definition getDefinition(
            BindingTemplateArrayList bindingTemplateArrayList,
            BusinessService businessService,
            UDDI_Inquiry_PortType inquiryApi) throws UDDIException, InvalidParameterException, WSDLException {

        QName serviceQName = createServiceQNameFromBusinessService(businessService);
        if (bindingTemplateArrayList != null) {
            BindingTemplateArrayListIterator bindingTemplateArrayListIterator = bindingTemplateArrayList.bindingTemplateArrayListIterator();
            // Keys accumulate across templates because the list is created outside the loop; a
            // template without tModel instances adds nothing and processing moves on with the keys
            // gathered so far.
            StringArrayList tModelKeys = new StringArrayList();
            while (bindingTemplateArrayListIterator.hasNext()) {
                BindingTemplate bindingTemplate = bindingTemplateArrayListIterator.next();
                TModelInstanceInfoArrayList tModelInstanceInfoArrayList = bindingTemplate.getTModelInstanceInfoArrayList();

                if (tModelInstanceInfoArrayList != null) {
                    TModelInstanceInfoArrayListIterator tModelInstanceInfoArrayListIterator = tModelInstanceInfoArrayList.tModelInstanceInfoArrayListIterator();
                    while (tModelInstanceInfoArrayListIterator.hasNext()) {
                        TModelInstanceInfo tModelInstanceInfo = tModelInstanceInfoArrayListIterator.next();
                        tModelKeys.add(tModelInstanceInfo.getTModelKey());
                    }
                }

                if (tModelKeys.size() != 0) {
                    // One inquiry fetches every collected key, so the detail can include tModels
                    // of earlier templates whose lookup returned no tModel list.
                    TModelDetail tModelDetail = inquiryApi.get_tModelDetail(new Get_tModelDetail(tModelKeys));
                    TModelArrayList tModelArrayList = tModelDetail.getTModelArrayList();
                    if (tModelArrayList != null) {
                        TModelArrayListIterator tModelArrayListIterator = tModelArrayList.tModelArrayListIterator();
                        // Empty definition that collects imports of WSDL documents lacking the
                        // target service; it becomes the result if no document yields a trimmed
                        // definition.
                        Definition tempDefinition = WSDLFactory.newInstance().newDefinition();
                        while (tModelArrayListIterator.hasNext()) {
                            TModel tModel = tModelArrayListIterator.next();
                            // Only tModels categorized as WSDL bindings and having an overview URL
                            // are read; each WSDL is fetched and parsed from that URL.
                            if (isWsdlTModel(tModel)) {
                                String overviewURL = getOverviewUrl(tModel);
                                if (overviewURL != null) {
                                    try {
                                        // A document that fails to parse throws WSDLException,
                                        // which the catch below swallows so the remaining tModels
                                        // are still tried.
                                        Definition definition = WSDLFactory.newInstance().newWSDLReader().readWSDL(overviewURL);

                                        Map<QName, Service> services = WSDLUtil.flatGetServices(definition);
                                        // A document without the target service is kept whole as
                                        // an import, with its base URI and target namespace
                                        // recorded on the import.
                                        if (!services.containsKey(serviceQName)) {
                                            //Whole wsdl will be imported to the definition
                                            Import defImport = tempDefinition.createImport();
                                            defImport.setDefinition(definition);
                                            defImport.setLocationURI(definition.getDocumentBaseURI());
                                            defImport.setNamespaceURI(definition.getTargetNamespace());
                                            tempDefinition.addImport(defImport);
                                            // the new service and port are written with the imported document's prefixes
                                            tempDefinition.getNamespaces().putAll(definition.getNamespaces());
                                        } else {
                                            //Definition will contain target service only
                                            definition = modifyDefinition(definition, services.get(serviceQName),
                                                    bindingTemplate, inquiryApi);
                                            // A null here, meaning no port matched or no access
                                            // point resolved, falls through to the next tModel
                                            // instead of ending the search.
                                            if (definition != null) {
                                                return definition;
                                            }
                                        }
                                    } catch (WSDLException e) {
                                        //it is not good wsdl - don't process it now.
                                    }
                                }
                            }
                        }
                        //modify tempDefinition
                        tempDefinition = modifyDefinition(tempDefinition, serviceQName, bindingTemplate, tModelArrayList,
                                inquiryApi);

                        // May be null when no binding name matched a binding or no access point
                        // resolved; the remaining binding templates are then not tried.
                        return tempDefinition;
                    }
                }
            }
        }
        // Reached when there are no templates, no template has tModel keys, or the tModel lookup
        // never returns a list.
        return null;
    }

    /**
     * The first overview URL whose use type is wsdlInterface is returned at once; otherwise the
     * first non-null value is kept and replaced by any later value ending in "wsdl". For example,
     * documents a.html, b.wsdl, c.wsdl with no wsdlInterface use type give a.html, then b.wsdl,
     * then c.wsdl, so c.wsdl is returned.
     */
    private static String getOverviewUrl(TModel tModel) {
        OverviewDocArrayList overviewDocArrayList = tModel.getOverviewDocArrayList();
        String tempOverviewUrl = null;
        if (overviewDocArrayList != null) {
            OverviewDocArrayListIterator overviewDocArrayListIterator =
                    overviewDocArrayList.overviewDocArrayListIterator();
            while (overviewDocArrayListIterator.hasNext()) {
                OverviewDoc overviewDoc = overviewDocArrayListIterator.next();
                if ((overviewDoc != null) && (overviewDoc.getOverviewURL() != null)) {
                    OverviewURL overviewURL = overviewDoc.getOverviewURL();
                    if (WSDL_USE_TYPE.equalsIgnoreCase(overviewURL.getUseType())) {
                        return overviewURL.getValue();
                    } else if (tempOverviewUrl == null) {
                        tempOverviewUrl = overviewURL.getValue();
                    } else if ((overviewURL.getValue() != null) && (overviewURL.getValue().endsWith("wsdl"))) {
                        tempOverviewUrl = overviewURL.getValue();
                    }
                }
            }
        }
        return tempOverviewUrl;
    }

    /**
     * Keeps only the port named by the template's instance parameters in a service the WSDL
     * already declares, rewriting its addresses to the access point. Returns null when the service
     * is null, no port has that name, or the port cannot be rewritten.
     */
    private static Definition modifyDefinition(Definition definition, Service service,
            BindingTemplate bindingTemplate, UDDI_Inquiry_PortType inquiryApi) throws UDDIException, InvalidParameterException {
        if (service != null) {
            String portName = getPortName(bindingTemplate);
            Port port = service.getPort(portName);
            if (port != null) {
                port = modifyPortByBindingTemplate(port, bindingTemplate, inquiryApi);
            }
            if (port != null) {
                // Other ports are removed so the result exposes only the endpoint chosen by this
                // binding template.
                service.getPorts().clear();
                service.addPort(port);
                // Adding the service places it in this definition's own service map under its
                // QName, replacing any entry with that name.
                definition.addService(service);
                return definition;
            }
        }
        return null;
    }

    /**
     * Builds the target service inside the temporary definition that imports the fetched WSDLs.
     * Its single port is named by the template's instance parameters, bound to the first binding
     * whose QName matches a binding tModel, and given a soap:address at the resolved access point.
     * Returns null when no binding matches or no access point resolves.
     */
    private static Definition modifyDefinition(Definition definition, QName serviceName,
            BindingTemplate bindingTemplate, TModelArrayList tModelArrayList,
            UDDI_Inquiry_PortType inquiryApi) throws UDDIException, InvalidParameterException, WSDLException {
        Service service = definition.createService();
        service.setQName(serviceName);
        // The service is added before the binding and address checks, so on a null return the
        // definition already holds an empty service; the caller then returns null and the
        // definition is dropped.
        definition.addService(service);
        //create port
        Port port = definition.createPort();
        port.setName(getPortName(bindingTemplate));

        //get bindings names
        Set bindingNames = getBindingsNames(tModelArrayList);
        //get all bindings from wsdl
        Map bindings = WSDLUtil.flatGetBindings(definition);
        //set first appropriate binding
        for (Iterator iterator = bindingNames.iterator(); iterator.hasNext();) {
            // Binding names come from a HashSet, so when several tModels name bindings present in
            // the document, insertion order does not decide which one is picked.
            QName qName = (QName) iterator.next();
            Binding binding = (Binding) bindings.get(qName);
            if (binding != null) {
                port.setBinding(binding);
                break;
            }
        }
        // Without a binding the port is unusable, so nothing is returned.
        if (port.getBinding() == null) {
            return null;
        }
        // create soap:address element
        SOAPAddress soapAddress = (SOAPAddress) definition.getExtensionRegistry().createExtension(Port.class, new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address"));
        String accessPoint = getAccessPoint(bindingTemplate, inquiryApi);
        if (accessPoint == null) {
            return null;
        }
        soapAddress.setLocationURI(accessPoint);
        port.addExtensibilityElement(soapAddress);
        // The port is added only after both checks pass, so a returned definition has exactly one
        // port on the new service.
        service.addPort(port);
        return definition;
    }

    /**
     * A tModel counts as a binding when a keyed reference marks it so; its name value is paired
     * with its namespace keyed reference. For example, a tModel named StockQuoteBinding with
     * namespace reference urn:quotes becomes {urn:quotes}StockQuoteBinding, and a tModel without
     * an category bag is skipped.
     */
    private static Set getBindingsNames(TModelArrayList tModelArrayList) {
        Set bindingsNames = new HashSet();
        TModelArrayListIterator tModelArrayListIterator = tModelArrayList.tModelArrayListIterator();
        while (tModelArrayListIterator.hasNext()) {
            // Reset per tModel so a namespace from one tModel never carries over to the next.
            String namespace = null;
            String name = null;
            TModel tModel = tModelArrayListIterator.next();
            CategoryBag categoryBag = tModel.getCategoryBag();
            if (categoryBag != null) {
                KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
                if (keyedReferenceArrayList != null) {
                    KeyedReferenceArrayListIterator keyedReferenceArrayListIterator =
                            keyedReferenceArrayList.keyedReferenceArrayListIterator();
                    while (keyedReferenceArrayListIterator.hasNext()) {
                        KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
                        if (XML_NAMESPACE_TMODEL_KEY.equalsIgnoreCase(keyedReference.getTModelKey())) {
                            namespace = keyedReference.getKeyValue();
                        } else if (WSDL_TYPES_TMODEL_KEY.equalsIgnoreCase(keyedReference.getTModelKey()) &&
                                WSDL_TYPES_BINDING.equalsIgnoreCase(keyedReference.getKeyValue())) {
                            name = tModel.getName().getValue();
                        }
                    }
                }
                if (name != null) {
                    // Equal QNames from different tModels collapse into one set entry.
                    bindingsNames.add(new QName(namespace, tModel.getName().getValue()));
                }
            }
        }
        return bindingsNames;
    }

    /**
     * Rewrites the location of every soap:address and http:address on the port to the resolved
     * access point; other extensibility elements are left as they are. A missing or blank access
     * point falls back to the hosting redirector; with neither, the result is null.
     */
    private static Port modifyPortByBindingTemplate(Port port,
            BindingTemplate bindingTemplate,
            UDDI_Inquiry_PortType inquiryApi) throws UDDIException, InvalidParameterException {

        String accessPoint = getAccessPoint(bindingTemplate, inquiryApi);
        if (accessPoint != null) {
            List extensibilityElements = port.getExtensibilityElements();
            // With no extensibility list the port is treated as unusable and null is returned even
            // when an access point exists.
            if (extensibilityElements != null) {
                for (int i = 0; i < extensibilityElements.size(); i++) {
                    ExtensibilityElement extensibilityElement =
                            (ExtensibilityElement) extensibilityElements.get(i);
                    ExtensibilityElement newExtensibilityElement =
                            modifyExtensibilityElement(extensibilityElement, accessPoint);
                    // The element is changed in place and set back at the same index, so the order
                    // and count of the port's elements stay the same.
                    extensibilityElements.set(i, newExtensibilityElement);
                }
                return port;
            }
        }
        return null;
    }

    /**
     * Sets the location URI on SOAP and HTTP address elements and returns the same instance; any
     * other element is returned untouched.
     */
    private static ExtensibilityElement modifyExtensibilityElement(
            ExtensibilityElement extensibilityElement, String definitionURI) {
        SOAPAddress soapAddress = null;
        HTTPAddress httpAddress = null;
        if (extensibilityElement instanceof SOAPAddress) {
            soapAddress = (SOAPAddress) extensibilityElement;
            soapAddress.setLocationURI(definitionURI);
        } else if (extensibilityElement instanceof HTTPAddress) {
            httpAddress = (HTTPAddress) extensibilityElement;
            httpAddress.setLocationURI(definitionURI);
        }
        return extensibilityElement;
    }

    /**
     * Returns the template's own access point when non-blank; otherwise follows the hosting
     * redirector's binding key once and uses the first returned template's access point if that is
     * non-blank. A redirected template's own redirector is not followed, and a blank result at
     * either step gives null.
     */
    private static String getAccessPoint(BindingTemplate bindingTemplate, UDDI_Inquiry_PortType inquiryApi)
            throws UDDIException, InvalidParameterException {
        AccessPoint accessPoint = bindingTemplate.getAccessPoint();
        // Blank means null or only whitespace after trim; the value returned is the untrimmed
        // original.
        if ((accessPoint == null) || (accessPoint.getValue() == null) || (accessPoint.getValue().trim().equals(""))) {
            HostingRedirector hostingRedirector = bindingTemplate.getHostingRedirector();
            if ((hostingRedirector != null) && (hostingRedirector.getBindingKey() != null)) {
                String redirectBindingKey = hostingRedirector.getBindingKey();
                Get_bindingDetail get_bindingDetail = new Get_bindingDetail();
                get_bindingDetail.addBindingKey(redirectBindingKey);
                BindingDetail bindingDetail = inquiryApi.get_bindingDetail(get_bindingDetail);
                BindingTemplateArrayList bindingTemplateArrayList = bindingDetail.getBindingTemplateArrayList();
                if ((bindingTemplateArrayList != null) && (bindingTemplateArrayList.size() != 0)) {
                    BindingTemplate redirectBindingTemplate = bindingTemplateArrayList.get(0);
                    AccessPoint redirectAccessPoint = redirectBindingTemplate.getAccessPoint();
                    if ((redirectAccessPoint == null) || (redirectAccessPoint.getValue() == null) ||
                            (redirectAccessPoint.getValue().trim().equals(""))) {
                        return null;
                    }
                    return redirectBindingTemplate.getAccessPoint().getValue();
                }
            }
            return null;
        }
        return accessPoint.getValue();
    }

    /**
     * Port name is the first non-empty instanceParms among the template's tModel instance infos,
     * or null when none has one.
     */
    private static String getPortName(BindingTemplate bindingTemplate) {
        TModelInstanceInfoArrayList tModelInstanceInfoArrayList = bindingTemplate.getTModelInstanceInfoArrayList();
        if (tModelInstanceInfoArrayList != null) {
            TModelInstanceInfoArrayListIterator tModelInstanceInfoArrayListIterator =
                    tModelInstanceInfoArrayList.tModelInstanceInfoArrayListIterator();
            while (tModelInstanceInfoArrayListIterator.hasNext()) {
                TModelInstanceInfo tModelInstanceInfo = tModelInstanceInfoArrayListIterator.next();
                InstanceDetails instanceDetails = tModelInstanceInfo.getInstanceDetails();
                if (instanceDetails != null) {
                    String instanceParms = instanceDetails.getInstanceParms();
                    if ((instanceParms != null) && !(instanceParms.length() == 0)) {
                        return instanceParms;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns as soon as both a localName and a namespace reference have been seen, so a later
     * reference of the same kind is ignored while an earlier one is overwritten. Null when either
     * is missing or the category bag is absent.
     */
    private static QName createServiceQNameFromBusinessService(BusinessService businessService) {
        String localname = null;
        String namespace = null;
        CategoryBag categoryBag = businessService.getCategoryBag();
        if (categoryBag != null) {
            KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
            if (keyedReferenceArrayList != null) {
                KeyedReferenceArrayListIterator keyedReferenceArrayListIterator =
                        keyedReferenceArrayList.keyedReferenceArrayListIterator();
                while (keyedReferenceArrayListIterator.hasNext()) {
                    KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
                    if (XML_LOCALNAME_TMODEL_KEY.equalsIgnoreCase(keyedReference.getTModelKey())) {
                        localname = keyedReference.getKeyValue();
                    } else if (XML_NAMESPACE_TMODEL_KEY.equalsIgnoreCase(keyedReference.getTModelKey())) {
                        namespace = keyedReference.getKeyValue();
                    }

                    if ((localname != null) && (namespace != null)) {
                        return (new QName(namespace, localname));
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any keyed reference pairs the WSDL types key with the binding value, both compared
     * case-insensitively; a null tModel or missing bag gives false.
     */
    private static boolean isWsdlTModel(TModel tModel) {
        if (tModel != null) {
            CategoryBag categoryBag = tModel.getCategoryBag();
            if (categoryBag != null) {
                KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
                if (keyedReferenceArrayList != null) {
                    KeyedReferenceArrayListIterator keyedReferenceArrayListIterator =
                            keyedReferenceArrayList.keyedReferenceArrayListIterator();
                    while (keyedReferenceArrayListIterator.hasNext()) {
                        KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
                        if (WSDL_TYPES_TMODEL_KEY.equalsIgnoreCase(keyedReference.getTModelKey()) &&
                                WSDL_TYPES_BINDING.equalsIgnoreCase(keyedReference.getKeyValue())) {

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    } /* for testing purposes */


    /**
     * Runs two service-key and two binding-key lookups against a fixed inquiry endpoint and prints
     * each resulting WSDL.
     */
    public static void main(String[] args) throws Exception {
        Definition definition;
        definition = getDefinition("uddi:ixretia.com:uddi:service:v2_inquiry", null, UDDIInquiryStub.getInstance("http://uddi.example:8080/uddi/inquiry"));
        System.out.println(WSDLUtil.writeWSDL(definition));
        definition = getDefinition(null, "udDI:545431b0-afcd-11d8-bdba-c9ae85c0bdba", UDDIInquiryStub.getInstance("http://uddi.example:8080/uddi/inquiry"));
        System.out.println(WSDLUtil.writeWSDL(definition));
        definition = getDefinition("uddi:ixretia.com:uddi:service:account", null, UDDIInquiryStub.getInstance("http://uddi.example:8080/uddi/inquiry"));
        System.out.println(WSDLUtil.writeWSDL(definition));
        definition = getDefinition(null, "uddi:4cf76db0-afcd-11d8-bdba-c9ae85c0bdba", UDDIInquiryStub.getInstance("http://uddi.example:8080/uddi/inquiry"));
        System.out.println(WSDLUtil.writeWSDL(definition));
    }
}
