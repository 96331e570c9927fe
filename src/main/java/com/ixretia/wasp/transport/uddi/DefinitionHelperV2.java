/*
 * Builds a javax.wsdl Definition for a service registered in a UDDI version 2 registry, starting
 * from either a business service key or a binding template key. Both paths fetch registry records
 * through the Inquire API, gather the tModels that a binding template references, and download
 * each overview document classified as a WSDL binding. A downloaded document that already declares
 * the service's QName is cut down to the one port the template names. Otherwise the documents are
 * imported into an empty definition, and a service with a single SOAP port is synthesized from the
 * tModel categories. Port addresses come from the template's access point or, failing that, from
 * one hosting-redirector hop, and registry and parsing failures reach callers as IOException.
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
import org.ixretia.uddi.client.v2.Inquire;
import org.ixretia.uddi.client.v2.UDDIException;
import org.ixretia.uddi.client.v2.UDDIInquiryStub;
import org.ixretia.uddi.client.v2.struct.AccessPoint;
import org.ixretia.uddi.client.v2.struct.BindingDetail;
import org.ixretia.uddi.client.v2.struct.BindingTemplate;
import org.ixretia.uddi.client.v2.struct.BindingTemplateArrayList;
import org.ixretia.uddi.client.v2.struct.BindingTemplateArrayListIterator;
import org.ixretia.uddi.client.v2.struct.BusinessService;
import org.ixretia.uddi.client.v2.struct.BusinessServiceArrayList;
import org.ixretia.uddi.client.v2.struct.BusinessServiceArrayListIterator;
import org.ixretia.uddi.client.v2.struct.CategoryBag;
import org.ixretia.uddi.client.v2.struct.Get_bindingDetail;
import org.ixretia.uddi.client.v2.struct.Get_serviceDetail;
import org.ixretia.uddi.client.v2.struct.Get_tModelDetail;
import org.ixretia.uddi.client.v2.struct.HostingRedirector;
import org.ixretia.uddi.client.v2.struct.InstanceDetails;
import org.ixretia.uddi.client.v2.struct.KeyedReference;
import org.ixretia.uddi.client.v2.struct.KeyedReferenceArrayList;
import org.ixretia.uddi.client.v2.struct.KeyedReferenceArrayListIterator;
import org.ixretia.uddi.client.v2.struct.ServiceDetail;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.ixretia.uddi.client.v2.struct.TModelArrayList;
import org.ixretia.uddi.client.v2.struct.TModelArrayListIterator;
import org.ixretia.uddi.client.v2.struct.TModelDetail;
import org.ixretia.uddi.client.v2.struct.TModelInstanceInfo;
import org.ixretia.uddi.client.v2.struct.TModelInstanceInfoArrayList;
import org.ixretia.uddi.client.v2.struct.TModelInstanceInfoArrayListIterator;

/**
 * Has no instance state; every method is static and works only on the objects passed in or fetched
 * from the registry.
 */
public class DefinitionHelperV2 {

	// lazily resolved class references
	static Class definitionHelperV2Class;
	/**
	 * Set the first time modifyDefinition synthesizes a port; it is handed to the extension
	 * registry as the parent element type when the SOAP address element is created.
	 */
	static Class portClass;

	/**
	 * Resolves the class by name through classForName on first use and caches it in
	 * definitionHelperV2Class, so the logger category is this class's fully qualified name.
	 */
	private static Category ctg = Category.getCategory((definitionHelperV2Class == null ? (definitionHelperV2Class = classForName("com.ixretia.wasp.transport.uddi.DefinitionHelperV2")) : definitionHelperV2Class).getName());

    /**
     * Registry tModel keys that the keyed-reference loops compare against getTModelKey() ignoring
     * case; a reference under this key whose value equals WSDL_TYPES_BINDING marks a tModel as
     * describing a WSDL binding.
     */
    public static final String  WSDL_TYPES_TMODEL_KEY = "uuid:6e090afa-33e5-36eb-81b7-1ca18373f457";
    /**
     * Keyed references under this key supply the local part of the service QName in
     * createServiceQNameFromBusinessService.
     */
    public static final String  XML_LOCALNAME_TMODEL_KEY = "uuid:2ec65201-9109-3919-9bec-c9dbefcaccf6";
    /**
     * Keyed references under this key supply a namespace, both for the service QName and for the
     * binding QNames built in getBindingsNames.
     */
    public static final String  XML_NAMESPACE_TMODEL_KEY = "uuid:d01987d1-ab2e-3013-9be2-2a66eb99d824";
    /**
     * Compared ignoring case, so "Binding" or "BINDING" also qualifies.
     */
    public static final String  WSDL_TYPES_BINDING = "binding";

	/**
	 * Public entry point: opens an inquiry stub for the given URL and delegates. UDDI and SOAP
	 * failures are logged with their cause and rethrown as IOException carrying only the message,
	 * so the original stack trace survives only in the log. serviceKey wins when both keys are
	 * set.
	 */
	public static Definition getDefinition(String serviceKey, String bindingKey, String inquiryUrl ) throws IOException{
		try {
			Inquire inquiryApi = UDDIInquiryStub.getInstance(inquiryUrl);
			
			return getDefinition(serviceKey, bindingKey, inquiryApi);
			
		} catch (UDDIException e){
			ctg.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		} catch (SOAPException e){
			ctg.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Chooses the lookup path by key and turns a null lookup result into an IOException naming the
	 * key, so a caller that passes a key never gets null. InvalidParameterException and
	 * WSDLException become IOException here, while UDDIException passes through to the public
	 * overload.
	 */
	private static Definition getDefinition( String serviceKey, String bindingKey, Inquire inquiryApi) throws IOException, UDDIException{
		Definition def = null;
		try {
			// from service key
			if ( serviceKey != null){
				def = getWsdlFromService( inquiryApi, serviceKey );
				if ( def == null ){
					throw new IOException("The business service ("+serviceKey+")"+
						" does not contains lookup information.");
				}
			// from binding key
			} else if ( bindingKey != null){
				def = getWsdlFrombinding( inquiryApi, bindingKey );
				if ( def == null){
					throw new IOException("The binding template("+bindingKey+")"+
						" does not contains lookup information.");
				}
			}
			// Still null here only when both keys were null, since each branch throws on a null
			// result.
			return def;
			
		} catch (InvalidParameterException e){
			throw new IOException( e.getMessage());
		} catch (WSDLException e){
			throw new IOException( e.getMessage());
		}
	}

	/**
	* 
	* Look for service description for binding uddi element.
	* 
	*/

	protected static Definition getWsdlFrombinding(Inquire inquiryApi, String bindingKey) throws InvalidParameterException, UDDIException, WSDLException{
		// 1. get binding detail
		Get_bindingDetail get_bindingDetail = new Get_bindingDetail();
		get_bindingDetail.addBindingKey(bindingKey);
		BindingDetail bindingDetail = inquiryApi.get_bindingDetail( get_bindingDetail );
		BindingTemplateArrayList bindingTemplateArrayList = bindingDetail.getBindingTemplateArrayList();
		// A null or empty template list means the registry returned no such binding; returning
		// null lets the caller raise the IOException naming the key.
		if ( bindingTemplateArrayList == null || bindingTemplateArrayList.size() == 0){
			return( null );
		}
		
		// 2. get service detail for binding
		Get_serviceDetail getServiceDetail = new Get_serviceDetail();
		// The first template's service key selects the owning business service, whose category bag
		// later supplies the service QName.
		getServiceDetail.addServiceKey(bindingTemplateArrayList.get(0).getServiceKey());
		ServiceDetail serviceDetail = inquiryApi.get_serviceDetail( getServiceDetail );

		BusinessServiceArrayList businessServiceArrayList = serviceDetail.getBusinessServiceArrayList();
		// An empty service list yields null; otherwise only the first business service is used. It
		// is paired with the templates fetched for the binding key rather than with the service's
		// own template list, so only the requested binding can become a port.
		if ( businessServiceArrayList == null || businessServiceArrayList.size() == 0 ){
			return( null );
		}
		// 3. get wsdl binding
		return( getDefinition( bindingTemplateArrayList, 
							   businessServiceArrayList.get(0), // take first business service
							   inquiryApi ));
	}

	/**
	* 
	* Look for service description for service uddi element.
	* 
	*/

	protected static Definition getWsdlFromService(Inquire inquiryApi, String serviceKey) throws UDDIException, InvalidParameterException, WSDLException{
		// 1. get service detail
		Get_serviceDetail getServiceDetail = new Get_serviceDetail();
		getServiceDetail.addServiceKey( serviceKey );
		ServiceDetail serviceDetail = inquiryApi.get_serviceDetail( getServiceDetail );
		
		BusinessServiceArrayList businessServiceArrayList = serviceDetail.getBusinessServiceArrayList();

		// Only the first business service in the reply is used, together with every binding
		// template it embeds; a reply without services yields null.
		if (businessServiceArrayList != null){
			BusinessServiceArrayListIterator businessServiceArrayListIterator = businessServiceArrayList.businessServiceArrayListIterator();	
			if ( businessServiceArrayListIterator.hasNext()){
				BusinessService businessService = businessServiceArrayListIterator.next();
				// 2. get binding templates
				BindingTemplateArrayList bindingTemplateArrayList = businessService.getBindingTemplateArrayList();
				// 3. get wsdl
				return( getDefinition( bindingTemplateArrayList, 
											   businessService,
											   inquiryApi ));
			}
		}
		return( null );
	}

	/**
	 * 
	 * Look for wsdl for service from binding templates.
	 * 
	 * @return First successfully created WSDL definition.
	 */
	private static Definition getDefinition(BindingTemplateArrayList bindingTemplateArrayList, BusinessService businessService,  Inquire inquiryApi) throws UDDIException, InvalidParameterException, WSDLException {
		// 1. iterate over all binding templates
		QName serviceQName = createServiceQNameFromBusinessService( businessService );
		// Declared outside the template loop, so keys from one template remain when the next is
		// processed. The loop returns at the first template that gets a tModel list back, so later
		// templates are reached only when earlier ones referenced no tModels or got no list.
		StringArrayList tModelKeys = new StringArrayList();
		
		if ( bindingTemplateArrayList != null){
			BindingTemplateArrayListIterator bindingTemplateArrayListIterator = bindingTemplateArrayList.bindingTemplateArrayListIterator();
			while ( bindingTemplateArrayListIterator.hasNext()){
				BindingTemplate bindingTemplate = bindingTemplateArrayListIterator.next();
				
				// 2. create tModel key list for binding
				TModelInstanceInfoArrayList tModelInstanceInfoArrayList = bindingTemplate.getTModelInstanceInfoArrayList();
				if ( tModelInstanceInfoArrayList != null){
					TModelInstanceInfoArrayListIterator tModelInstanceInfoArrayListIterator = tModelInstanceInfoArrayList.tModelInstanceInfoArrayListIterator();
					while ( tModelInstanceInfoArrayListIterator.hasNext()){
						TModelInstanceInfo tModelInstanceInfo = tModelInstanceInfoArrayListIterator.next();
						tModelKeys.add( tModelInstanceInfo.getTModelKey() );
					}
				}
				// 3. get tModel detail
				if ( tModelKeys.size() != 0 ){
					// All collected keys go in a single get_tModelDetail request with the generic
					// version string "2.0".
					TModelDetail tModelDetail = inquiryApi.get_tModelDetail( new Get_tModelDetail( tModelKeys, "2.0" ) );
					
					// 4. iterate over binding tModels
					TModelArrayList tModelArrayList = tModelDetail.getTModelArrayList();
					if ( tModelArrayList != null){
						TModelArrayListIterator tModelArrayListIterator = tModelArrayList.tModelArrayListIterator();
						
						// 5. iterate over all tModels, and try to download wsdl from
						// all wsdl types
						Definition tempDefinition	= WSDLFactory.newInstance().newDefinition();
						
						// Walks the tModels in reply order. The first document that yields a
						// trimmed definition is returned at once; otherwise control falls through
						// to the synthesis step, whose result, null included, ends the search
						// without trying further binding templates.
						while ( tModelArrayListIterator.hasNext()){
							TModel tModel = tModelArrayListIterator.next();
							
							// try to download wsdl only for ubrt:wsdlTypes tModel types
							if ( isWsdlTModel( tModel ) && tModel.getOverviewDoc() != null && tModel.getOverviewDoc().getOverviewURL() != null){
								String overviewURL = tModel.getOverviewDoc().getOverviewURL();
								// 6. download and get wsdl definition
								try {
									// A WSDLException from an unreadable or invalid document is
									// swallowed by the empty catch below, and the next tModel is
									// tried.
									Definition definition = WSDLFactory.newInstance().newWSDLReader().readWSDL( overviewURL );
									// check if definition contains required service qname
                                    Map services = WSDLUtil.flatGetServices( definition );
									// Presence of the business service's QName decides the path: a
									// match means the document already describes this service and
									// only its port needs adjusting.
									if ( !services.containsKey( serviceQName ) ) {
                                        // add definition to import
                                        Import defImport = tempDefinition.createImport();
                                        // The import carries the parsed definition itself together
                                        // with its base URI and target namespace, so its bindings
                                        // can be found later without another read.
                                        defImport.setDefinition( definition );
                                        defImport.setLocationURI( definition.getDocumentBaseURI() );
                                        defImport.setNamespaceURI( definition.getTargetNamespace() );
                                        tempDefinition.addImport( defImport );
                                        // the new service and port are written with the imported document's prefixes
                                        tempDefinition.getNamespaces().putAll( definition.getNamespaces() );
										continue;
									} else { 
                                        // Narrows the found service to the single port the
                                        // template names. A null result, for example when no port
                                        // has that name or no access point resolves, moves on to
                                        // the next tModel without importing this document.
                                        definition = modifyDefinition( definition, ( Service ) services.get( serviceQName ), bindingTemplate, inquiryApi );
                                        if ( definition == null ) {
                                            continue;
                                        }
										return definition;
                                    }
								} catch (WSDLException e){
								}
							}
						}
						// modify temp definition by finding bindings with names
						// specified by ubr tModels like xml:namespace, xml:localname
						// and wsdl:types tModel type
						return( modifyDefinition( tempDefinition, serviceQName, bindingTemplate, tModelArrayList, inquiryApi ) );
					}
				}
			}
		}
		// we are not able to create definition
		return( null );
	}

	/**
	 * Reduces an existing service to one port: the port whose name equals the template's first
	 * non-empty instanceParms value, with its address elements rewritten by
	 * modifyPortByBindingTemplate. Null comes back when the service is null, no port has that
	 * name, or the port cannot be rewritten; in those cases neither the service nor the definition
	 * is changed here.
	 */
	private static Definition modifyDefinition(Definition definition, Service service, BindingTemplate bindingTemplate, Inquire inquiryApi) throws UDDIException, InvalidParameterException{
		if ( service != null ) {
			javax.wsdl.Port port = service.getPort( getPortName( bindingTemplate ) );
			if ( port != null ) {
				port = modifyPortByBindingTemplate( port, bindingTemplate, inquiryApi );
			}
			if ( port != null ) {
				// remove all ports and set up one found
				service.getPorts().clear();
				service.addPort( port );
				// add modified service in new definition
				definition.addService( service );
				return( definition );
			}
		}
		return( null );
	}
	/**
	 * Create new service from BusinessService, BindingTemplates, tModels.
	 * 
	 * @param definition Definition to append service.
	 * @param serviceName Service QName to create.
	 * @param bindingTemplate Template to get infromation for port from
	 * @param tModelArrayList List of binding tModels.
	 * 
	 * @return Definition with added service.
	 */
	private static Definition modifyDefinition( Definition definition, QName serviceName,
												BindingTemplate bindingTemplate,
												TModelArrayList tModelArrayList,
												Inquire inquiryApi) throws UDDIException, InvalidParameterException, WSDLException{
		// 1. create wsdl service
		Service service = definition.createService();
		service.setQName( serviceName );
		// Added before the binding and access-point checks below, so it stays in the definition
		// even when the method returns null.
		definition.addService( service );

		// create port
		javax.wsdl.Port port = definition.createPort();
		// set up port name
		port.setName( getPortName( bindingTemplate ) );
		// 2. find binding on which the port binds
		Set bindingsNames = getBindingsNames( tModelArrayList );
		// Looked up through WSDLUtil.flatGetBindings on the passed definition, whose only content,
		// when called from the loop above, is the imports the caller added.
		Map bindings = WSDLUtil.flatGetBindings( definition );
		// bindingsNames is a HashSet, so when several names match a binding, the one chosen
		// depends on hash order rather than on tModel order.
		for ( Iterator it = bindingsNames.iterator(); it.hasNext(); ){
			QName qName = ( QName ) it.next();
			Binding binding = ( Binding ) bindings.get( qName );
			if ( binding != null ){
				port.setBinding( binding );
				break;
			}
		}
		// 3. verify for correct binding
		if ( port.getBinding() == null){
			return( null );
		}

		// 4. create extensibility element for port
		SOAPAddress soapAddress = ( SOAPAddress ) definition.getExtensionRegistry().createExtension( portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
																							 new QName("http://schemas.xmlsoap.org/wsdl/soap/","address"));
		// Resolved only after a binding was found, so a redirect lookup happens only then; a null
		// access point also makes the method return null.
		String accessPoint = getAccessPoint( bindingTemplate, inquiryApi );
		if ( accessPoint == null ){
			return( null );
		}
		soapAddress.setLocationURI( accessPoint );
		port.addExtensibilityElement( soapAddress );

		// 5. add port to service
		service.addPort( port );
		return( definition );
	}

	/**
	 * Return set of binding names (QName), wsdl.bindings,
	 * described by tModel meta data (xml:namespace, wsdl:types binding).
	 */
    private static Set getBindingsNames(TModelArrayList tModelArrayList) {
		Set bindingsNames = new HashSet();
		TModelArrayListIterator tModelArrayListIterator = tModelArrayList.tModelArrayListIterator();
		while ( tModelArrayListIterator.hasNext()){
			TModel tModel = tModelArrayListIterator.next();

			CategoryBag categoryBag = tModel.getCategoryBag();
			String namespace = null;
			String name = null;
			if ( categoryBag != null){
				KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
				if ( keyedReferenceArrayList != null){
					KeyedReferenceArrayListIterator keyedReferenceArrayListIterator = keyedReferenceArrayList.keyedReferenceArrayListIterator();
					while ( keyedReferenceArrayListIterator.hasNext()){
						KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
						
						// When a bag holds several namespace references, the last one read wins.
						if ( XML_NAMESPACE_TMODEL_KEY.equalsIgnoreCase( keyedReference.getTModelKey() )){
							namespace = keyedReference.getKeyValue();
						} else if ( WSDL_TYPES_TMODEL_KEY. equalsIgnoreCase( keyedReference.getTModelKey()) && WSDL_TYPES_BINDING.equalsIgnoreCase( keyedReference.getKeyValue() )){
							name = tModel.getName().getValue();
						}
					}
				}
				if ( name != null){
					bindingsNames.add( new QName( namespace, tModel.getName().getValue() ));
				}
			}
		}					
		return( bindingsNames );
	}

	/**
	 * Modify wsdl port elements by overriding values by the value of the
	 * binding template.
	 */
	private static javax.wsdl.Port modifyPortByBindingTemplate(javax.wsdl.Port port,
															   BindingTemplate bindingTemplate,
															   Inquire inquiryApi) throws UDDIException, InvalidParameterException {
		// get access point; getAccessPoint follows the hosting redirector when no non-blank access
		// point value is given
		String accessPoint = getAccessPoint( bindingTemplate, inquiryApi );

		// Without a resolvable access point the port is rejected, which makes modifyDefinition
		// return null for this document.
		if ( accessPoint != null ){

			List extensibilityElements = port.getExtensibilityElements();
			if ( extensibilityElements != null){
				// modifyExtensibilityElement returns the element it received, so each set() writes
				// back the same object after its location has been updated.
				for ( int i = 0; i < extensibilityElements.size(); i++){
					// get extensibility element
					ExtensibilityElement extensibilityElement1 = ( ExtensibilityElement ) extensibilityElements.get( i );
					// modify extensibility element with access point from binding template
					ExtensibilityElement extensibilityElement2 = modifyExtensibilityElement( extensibilityElement1, accessPoint );
					// replace old extensibility element with the modified one
					extensibilityElements.set( i, extensibilityElement2 );
				}
			} else {
				// A port whose extensibility list is null is treated as unusable, even though an
				// access point was found.
				return( null );
			}
			return port;
		}
		return( null );
	}

    // modifies extensibility element only for soap and http bindings
	private static ExtensibilityElement modifyExtensibilityElement(ExtensibilityElement extensibilityElement, String definitionURI) {
		SOAPAddress soapAddress = null;
		HTTPAddress httpAddress = null;
		if ( extensibilityElement instanceof SOAPAddress ){
			soapAddress = ( SOAPAddress ) extensibilityElement;
			// set new definition URI
			soapAddress.setLocationURI( definitionURI );
		} else if ( extensibilityElement instanceof HTTPAddress ){
			httpAddress = ( HTTPAddress ) extensibilityElement;
			// set new definition URI
			httpAddress.setLocationURI( definitionURI );
		}
		return( extensibilityElement );
	}
	/**
	 * Return access point URL for binding template.
	 */
	private static String getAccessPoint(BindingTemplate bindingTemplate,	Inquire inquiryApi) throws UDDIException, InvalidParameterException {
		AccessPoint accessPoint = bindingTemplate.getAccessPoint();
		// 1. verify if there is acess point accessible
		if ( accessPoint != null && 
				accessPoint.getValue() != null && !accessPoint.getValue().trim().equals(""))
		{
			// accessible return access point url
			return accessPoint.getValue();
		}
		HostingRedirector hostingRedirector = bindingTemplate.getHostingRedirector();
		if ( hostingRedirector != null && hostingRedirector.getBindingKey() != null){
			// get redirect binding key
			String redirectBindingKey = hostingRedirector.getBindingKey();
			// 2. get redirect binding
			Get_bindingDetail get_bindingDetail = new Get_bindingDetail();
			get_bindingDetail.addBindingKey( redirectBindingKey );
			BindingDetail bindingDetail = inquiryApi.get_bindingDetail( get_bindingDetail );
			BindingTemplateArrayList bindingTemplateArrayList = bindingDetail.getBindingTemplateArrayList();
			if ( bindingTemplateArrayList != null && bindingTemplateArrayList.size() != 0){
				// get first binding template from list
				BindingTemplate redirectBindingTemplate = bindingTemplateArrayList.get( 0 );
				AccessPoint redirectAccessPoint = redirectBindingTemplate.getAccessPoint();
				if ( redirectAccessPoint != null &&
						redirectAccessPoint.getValue() != null && ! redirectAccessPoint.getValue().trim().equals("")){
					return redirectBindingTemplate.getAccessPoint().getValue();
				}
			}
		}
		return( null );
	}
	/**
	 * Return first non-empty value of instanceParms from tModel instance infos
	 * belonging to binding template.
	 * 
	 * @param bindingTemplate Binding template to get tModel, instanceParms from.
	 * 
	 * @return port name or null.
	 */
	private static String getPortName(BindingTemplate bindingTemplate) {
		TModelInstanceInfoArrayList tModelInstanceInfoArrayList = bindingTemplate.getTModelInstanceInfoArrayList();
		if ( tModelInstanceInfoArrayList != null){
			TModelInstanceInfoArrayListIterator tModelInstanceInfoArrayListIterator = tModelInstanceInfoArrayList.tModelInstanceInfoArrayListIterator();
			while (tModelInstanceInfoArrayListIterator.hasNext()) {
				TModelInstanceInfo tModelInstanceInfo = tModelInstanceInfoArrayListIterator.next();
				InstanceDetails instanceDetails = tModelInstanceInfo.getInstanceDetails();

				if ( instanceDetails != null){
					String instanceParms = instanceDetails.getInstanceParms();
					if ( instanceParms != null && instanceParms.length() != 0 ){
						return( instanceParms );
					}
				}
			}
		}
		return( null );
	}

	/**
	 * Create servie qname based on service KeyedReference from CategoryBag.
	 */
	private static QName createServiceQNameFromBusinessService(BusinessService businessService) {
		String localname = null;
		String namespace = null;
		CategoryBag categoryBag = businessService.getCategoryBag();
		if ( categoryBag != null)
		{
			KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
			if ( keyedReferenceArrayList != null )
			{
				KeyedReferenceArrayListIterator keyedReferenceArrayListIterator = keyedReferenceArrayList.keyedReferenceArrayListIterator(); 
								
				while ( keyedReferenceArrayListIterator.hasNext())
				{
					KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
					if ( XML_LOCALNAME_TMODEL_KEY.equalsIgnoreCase( keyedReference.getTModelKey()))
					{
						localname = keyedReference.getKeyValue();
					}
					else if ( XML_NAMESPACE_TMODEL_KEY.equalsIgnoreCase( keyedReference.getTModelKey()))
					{
						namespace = keyedReference.getKeyValue();
					}
					if ( localname != null &&
						 namespace != null )
					{
						return new QName( namespace, localname );
					}
				}
			}
		}
		return( null );
	}
	/**
	 * Verify if single tModel describe wsdl.
	 * 
	 * @param tmodel The tModel to verify.
	 * 
	 * @return true -> for wsdl types tModels in other case false.
	 */
	private static boolean isWsdlTModel( TModel tmodel ){
		if ( tmodel != null){
			CategoryBag categoryBag = tmodel.getCategoryBag();
			if ( categoryBag != null){
				KeyedReferenceArrayList keyedReferenceArrayList = categoryBag.getKeyedReferenceArrayList();
				if ( keyedReferenceArrayList != null){
					KeyedReferenceArrayListIterator keyedReferenceArrayListIterator = keyedReferenceArrayList.keyedReferenceArrayListIterator();
					while ( keyedReferenceArrayListIterator.hasNext()){
						KeyedReference keyedReference = keyedReferenceArrayListIterator.next();
						if (WSDL_TYPES_TMODEL_KEY. equalsIgnoreCase( keyedReference.getTModelKey()) && WSDL_TYPES_BINDING.equalsIgnoreCase( keyedReference.getKeyValue() )){
							return( true );
						}
					}
				}
			}
		}
		return( false );
	}

	/**
	 * Manual check against one inquiry endpoint: two lookups by service key and two by binding
	 * key, each printing the serialized definition; a failed lookup ends the run with its
	 * exception.
	 */
	public static void main(String[] args) throws Exception {
		Definition definition = getDefinition(
								"54525cf0-afcd-11d8-bdba-c9ae85c0bdba",
								null,
								UDDIInquiryStub.getInstance("http://uddi-host.example:8080/uddi/inquiry")
						 );
		System.out.println(WSDLUtil.writeWSDL( definition ));

		definition = getDefinition(
								null,
								"545431b0-afcd-11d8-bdba-c9ae85c0bdba",
								UDDIInquiryStub.getInstance("http://uddi-host.example:8080/uddi/inquiry")
						 );
		System.out.println(WSDLUtil.writeWSDL( definition ));
		definition = getDefinition(
								"4cad4550-afcd-11d8-bdba-c9ae85c0bdba",
								null,
								UDDIInquiryStub.getInstance("http://uddi-host.example:8080/uddi/inquiry")
						 );
		System.out.println(WSDLUtil.writeWSDL( definition ));
		definition = getDefinition(
								null,
								"4cf76db0-afcd-11d8-bdba-c9ae85c0bdba",
								UDDIInquiryStub.getInstance("http://uddi-host.example:8080/uddi/inquiry")
						 );
		System.out.println(WSDLUtil.writeWSDL( definition ));
	}

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * lookup can sit inside field initializers and expressions; only the message is kept.
     */
    static Class classForName(String className) {
    	try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
