package com.ixretia.wasp.server.adaptor;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.soap.BadArgumentsException;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.util.Base64;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.Pool;
import com.garnetor.wasp.CachedEncodingTokenizer;
import com.garnetor.wasp.classloader.ContextClassLoaderHelper;
import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.serialization.attachments.AttachmentReference;
import com.garnetor.wasp.server.adaptor.AsyncReturnImpl;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl;
import com.garnetor.wasp.server.adaptor.InstanceSelector;
import com.garnetor.wasp.server.adaptor.JavaAdaptorException;
import com.garnetor.wasp.server.adaptor.JavaServiceException;
import com.garnetor.wasp.server.adaptor.RPCInstanceSelector;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachmentBC;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.garnetor.wasp.tools.wsdl2java.java.XMapMapping;
import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.TokenPool;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;
import com.ixretia.wasp.util.AttachmentIdHelper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.ResponseMessageAttachment;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.PostDeserializationHandler;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.types.AsyncReturn;
import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.wasp.types.OutHolder;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPMethodInfo.PartInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JavaInvoker {

   private final static String className = JavaInvoker.class.getName();
   private final static Category dbg = Category.getCategory(className);

   final static String JAVA_INVOKER_SCHEMA = "javaInvoker.Schema";

   //wsdl2java --------------------------------------------------------------
   private Token token = new Token();

   private ServiceEndpointImpl serviceEndpoint;
   private SOAPMessageContext messageContext;
   private boolean oneWay;
   private Object service;
   private boolean unwrapped = false;
   private WSRegistry registry;
   private InstanceSelector selector;
   private Map callContext;
   private Map serviceData;
   private Object[] args = null;
   private boolean async = false;
   private AsyncReturnImpl asyncReturn = null;
   private Method method = null;
   private Class methodReturnType = null;
   private SOAPMethodInfo methodInfo = null;
   private PartInfo[] parts = null;
   private String encodingURI;
   private String encodingId;
   private String serviceSerializationID;
   private boolean doMultirefs;
   private String firstBodyElementName = null;
   private String firstBodyElementNamespaceURI = null;

   private Class[] parameterTypes = null;
   private SOAPServiceInfo serviceInfo;
   private List mediators = null;
   private String instanceID;
   private SOAPPortInfo portInfo;

   private SOAPMessage soapMessage;
   private String soapAction;
   private boolean useConfigEncoding;
   private Tokenizer tokenizer;
   private EncodingTokenizer encTokenizer;
   private SerializationRepository serializationRepository = (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
   private EncodingRepository encodingRepository = (EncodingRepository)Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");

   private DeserializationContext deserContext;
   private Object returnValue;
   private IPolicyManager policyManager = (IPolicyManager)Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
   private CurrentImpl.ThreadLocals threadLocals;

   private final static String RETURN_VALUE_POINTER_NAME = "result";
   private final static String RETURN_VALUE_POINTER_NAMESPACE = Namespaces.SOAP12_RPC_NS;
   private final static QName RETURN_VALUE_POINTER_QNAME = new QName(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);
   private final static String WSCONTEXT_SERVICE_MAPPING = "WSDL_JAVA_SERVICE_MAPPING";
   private final static String WSCONTEXT_SERVICE_OPERATION_MAPPING = "WSDL_JAVA_SERVICE_OPERATION_MAPPING";

   private final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

   private static SOAPFactory soapFactory;
   static {
      try {
         soapFactory = SOAPFactory.newInstance();
      } catch (SOAPException ex) {
         //ignore
      }
   }

   /**
    * @return true if request message contains one-way request
    */
   public boolean beginInvoke(final CurrentImpl.ThreadLocals threadLocals,
                              final SOAPMessageContext messageContext,
                              final ServiceEndpointImpl serviceEndpoint,
                              Tokenizer tokenizer) throws JavaAdaptorException {

      this.threadLocals = threadLocals;
      this.serviceEndpoint = serviceEndpoint;
      this.messageContext = messageContext;

      service = null;

      selector = new RPCInstanceSelector();

      callContext = threadLocals.callContext.getContextData();
      serviceData = threadLocals.serviceEndpointContext.getContextData();
      encodingURI = this.serviceEndpoint.getEncodingURI();
      encodingId = this.serviceEndpoint.getEncodingID();
      serviceSerializationID = this.serviceEndpoint.getSerializationID();
      doMultirefs = this.serviceEndpoint.isMultirefs();
      instanceID = (String)callContext.get("wasp.service.instance.id");
      registry = (WSRegistry)serviceData.get("core.ws_registry");
      args = null;
      async = false;
      asyncReturn = null;
      method = null;
      methodReturnType = null;
      this.methodInfo = null;
      this.portInfo = null;
      this.serviceInfo = null;
      firstBodyElementName = null;
      firstBodyElementNamespaceURI = null;
      parameterTypes = null;
      mediators = null;

      Element mapping = null;

      soapMessage = messageContext.getMessage();
      ((WaspInternalSOAPMessage)soapMessage).setAutoClose(true, null);
      soapAction = ((WaspSOAPMessage)soapMessage).getSOAPAction();
      if (soapAction != null) {
         if ("".equals(soapAction)) {
            soapAction = null;
         } else if ("\"\"".equals(soapAction)) {
            soapAction = null;
         } else {
            if (soapAction.charAt(0) == '"') {
               soapAction = soapAction.substring(1);
            }
            int len = soapAction.length();
            if (len > 0 && soapAction.charAt(len-1) == '"') {
               soapAction = soapAction.substring(0, len-1);
            }
         }
      }

      useConfigEncoding = true;
      try {
         if (encodingURI == null) {
            useConfigEncoding = false;
            this.tokenizer = tokenizer;
         } else {
            encTokenizer = encodingRepository.getEncodingTokenizer(encodingId, encodingURI);
            encTokenizer.setInput(tokenizer, null);
         }

         unwrapped = ((RPCInstanceSelector)selector).isUnwrapped(serviceEndpoint, instanceID, registry, threadLocals.callContext);

         service = selector.getService();

         if (service != null) {
            ((RPCInstanceSelector)selector).setService(null);
            mapping = getMapping(service.getClass());
         }

         OperationMapping[] operationMappings = null;
         if (mapping != null) {
            XMapMapping xmapMapping = readOperationMapping(mapping, service.getClass());
            if (xmapMapping != null) {
               operationMappings = xmapMapping.getOperationMapping();
               unwrapped = xmapMapping.isUnwrapped();
            }
         }

         final Boolean unwrappedOverride = (Boolean)Current.getCallContext().getContextData().get("client.proxy.unwrapped");
         if (unwrappedOverride != null) {
            unwrapped = unwrappedOverride.booleanValue();
         }

         ((RPCInstanceSelector)selector).setOperationMapping(operationMappings, unwrapped);

         selector.init(registry, instanceID, null, serviceEndpoint);
         String xmlProtocol = ((WaspInternalSOAPMessage)soapMessage).getXMLProtocol();
         if (!selector.selectMethodBySOAPAction(soapAction, xmlProtocol)) {
            try {
               readFirstBodyElementName();
            } catch (Exception ex) {
               dbg.error(ex);
               startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
               throw ex;
            }
            selector.selectMethodByFirstElement(firstBodyElementNamespaceURI, firstBodyElementName, xmlProtocol);
            handleAutoinstantiation();
            if (service == null) {
               startFault(messageContext, null, null);

               final SoapFaultException ex = new SoapFaultException();
               ex.setFaultCode(Constants.CLIENT_FAULT_CODE);
               ex.setFaultReason("no such service");
               throw new JavaAdaptorException("Service not found.", ex);
            }
         } else {
            handleAutoinstantiation();
            if (service == null) {
               startFault(messageContext, null, null);

               startFault(messageContext, null, null);
               final SoapFaultException ex = new SoapFaultException();
               ex.setFaultCode(Constants.CLIENT_FAULT_CODE);
               ex.setFaultReason("no such service");
               throw new JavaAdaptorException("Service not found.", ex);
            }
            if (!selector.isDocumentStyle()) {
               try {
                  readFirstBodyElementName();
               } catch (Exception ex) {
                  dbg.error(ex);
                  startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
                  throw ex;
               }
            }
         }

         this.methodInfo = selector.getMethodInfo();
         this.portInfo = selector.getPortInfo();
         this.serviceInfo = selector.getServiceInfo();
         this.method = selector.getMethod();

         reorderPartInfo();

         final EndpointReference er = new EndpointReference((String)callContext.get("endpoint.reference.address"),
               portInfo.getPortTypeQName(),
               serviceInfo.getServiceQName(),
               portInfo.getPortName());
         final EffectivePolicy inputPolicy = policyManager.getEffectivePolicy(er, (EffectivePolicy)callContext.get("policy.input"));
         callContext.put("policy.input", inputPolicy);

         if (!useConfigEncoding) {
            encodingURI = methodInfo.requestMessageEncodingURI;
         }

         callContext.put("wasp.encodingID", encodingId);
         callContext.put("wasp.encodingURI", encodingURI);
         callContext.put("wasp.polymorphism", new Boolean(serviceEndpoint.isPolymorphismEnabled()));
         callContext.put("java.signature", method);

         deserContext = serializationRepository.createDeserializationContext(serviceSerializationID, encodingURI);

         Schema finalSchema = null;
         synchronized (portInfo) {
            if (portInfo.getCorrectSchema() == null) {
               if (mapping != null) {
                  finalSchema = getSchemaFromMappingFile(mapping, serviceSerializationID, encodingURI, portInfo.getEndpointURI());
               }
               if (finalSchema == null) {
                  portInfo.prepareSchema(serviceSerializationID, methodInfo.requestMessageEncodingURI);
                  finalSchema = portInfo.getSchema(serviceSerializationID, methodInfo.requestMessageEncodingURI);
               }
               portInfo.setCorrectSchema(finalSchema);
            }

            if (!methodInfo.isSchemaCorrect()) {
               methodInfo.setCorrectSchema(portInfo.getCorrectSchema());
            }

            finalSchema = portInfo.getCorrectSchema();
         }

         deserContext.setSchema(finalSchema, true);

         messageContext.setProperty(JAVA_INVOKER_SCHEMA, finalSchema);

         if (finalSchema.getNamespaces().contains("http://www.w3.org/1999/XMLSchema")) {
            callContext.put("wasp.encodingID", "1999Enc");
         }

         if (useConfigEncoding) {
            fillCallParamsEnc(messageContext);
         } else {
            MtomXopHelper.setMtomAttachmentRegistryToCallContext(soapMessage);
            try {
               fillCallParamsXml(messageContext);
            } finally {
               MtomXopHelper.cleanMtomAttachmentRegistryFromCallContext();
            }
         }

         if (async) {
            // find setResult
            Class asyncClass = method.getParameterTypes()[0];
            Method[] asyncMethods = asyncClass.getDeclaredMethods();
            int i;
            for (i = 0; i < asyncMethods.length; i++) {
               if (asyncMethods[i].getName().equals("setResult")) {
                  break;
               }
            }
            if (i != asyncMethods.length) {
               Class[] paramTypes = asyncMethods[i].getParameterTypes();
               if (paramTypes != null && paramTypes.length == 1) {
                  methodReturnType = paramTypes[0];
               } else {
                  dbg.warn("AsyncReturn implements setResult other than with one parameter!");
               }
            }
         } else {
            methodReturnType = method.getReturnType();
         }

         if (!selector.isDocumentStyle()) {
            try {
               rpcReadServiceEnd();
            } catch (Exception ex) {
               dbg.error(ex);
               startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
               throw ex;
            }
         }

         readAttachments();

         replaceReferences();

         final Iterator handlers = deserContext.getPostDeserializationHandlers();
         while (handlers.hasNext()) {
            ((PostDeserializationHandler)handlers.next()).deserializationFinished(deserContext);
         }
         serializationRepository.releaseDeserializationContext(deserContext);
         deserContext = null;

         // operation type 1 is a one-way operation
         oneWay = methodInfo.operationType == 1;
         return oneWay;
      } catch (final JavaAdaptorException ex) {
         throw ex;
      } catch (final Throwable ex) {
         throw new JavaAdaptorException(ex);
      }
   }

   public void endInvoke(final CurrentImpl.ThreadLocals threadLocals, final SOAPMessageContext messageContext, final Pool javaInvokerPool) throws JavaAdaptorException {

      boolean faultOnInvoke = true;
      try {
         MtomXopHelper.clearCallContext(true);

         invokeService();

         if (oneWay) {
            releaseJavaInvoker(javaInvokerPool);
            return;
         }

         this.threadLocals = threadLocals;

         final Schema finalSchema = (Schema)messageContext.getProperty(JAVA_INVOKER_SCHEMA);

         final WaspInternalSOAPMessage response = (WaspInternalSOAPMessage)messageContext.getMessage();
         setupEffectiveOutputPolicy();
         final OutputMtomAttachmentRegistry outputMtomRegistry = setAttachmentTypeAndDoAttachmentChecks(response);

         final SOAPEnvelope env = response.getSOAPPart().getEnvelope();

         final boolean uddiEncoding = "UDDIClientEncoding".equals(encodingURI) ? true : false;
         setEnvelopePrefixes(serviceEndpoint, response, finalSchema, uddiEncoding);

         final SOAPBody respBody = env.getBody();

         if (!response.getXMLProtocol().equals("soap12") && encodingURI != null && !uddiEncoding) {
            respBody.addAttribute(soapFactory.createName("encodingStyle", null, "http://schemas.xmlsoap.org/soap/envelope/"), encodingURI);
         }

         final LazySerializationHelper serialHelper = new LazySerializationHelper(finalSchema, response, javaInvokerPool, outputMtomRegistry);
         final LazyFillingTokenizer fillingTokenizer = new LazyFillingTokenizer(serialHelper, respBody);
         response.setLazyFillingTokenizer(fillingTokenizer);

         final ElementFinalizingTokenizerWrapper t = new ElementFinalizingTokenizerWrapper(new ElementFinalizingTokenizerWrapper(fillingTokenizer, respBody), env);
         ((SOAPElementContent)respBody).setContent(t);
         response.startProcessing();
         faultOnInvoke = false;
      } catch (final SOAPException ex) {
         throw new JavaAdaptorException(ex);
      } catch (final IOException ex) {
         throw new JavaAdaptorException(ex);
      } finally {
         if (faultOnInvoke) {
            if ("always-including-faults".equals(MtomXopHelper.useMtom())) {
               Current.getCallContext().getContextData().put("MtomXopHelper.doing.mtom", Boolean.TRUE);
            }
         }
      }
   }

   private void setupEffectiveOutputPolicy() {
      final String replyAddress = (String)callContext.get("endpoint.reference.address");

      final EndpointReference er2 = new EndpointReference(replyAddress,
            portInfo.getPortTypeQName(),
            serviceInfo.getServiceQName(),
            portInfo.getPortName());
      final EffectivePolicy policy = policyManager.getEffectivePolicy(er2);
      callContext.put("policy.output", policy);
   }

   private OutputMtomAttachmentRegistry setAttachmentTypeAndDoAttachmentChecks(final WaspInternalSOAPMessage response) throws JavaAdaptorException {
      OutputMtomAttachmentRegistry outputMtomRegistry = null;
      boolean doAttachments = false;

      if (methodInfo.containsResponseAttachment) {
         response.setAttachmentType(methodInfo.useDime ? "application/dime" : "multipart/related");
         doAttachments = true;

      } else if (willDoMtom()) {
         Current.getCallContext().getContextData().put("MtomXopHelper.doing.mtom", Boolean.TRUE);
         response.setAttachmentType("multipart/related");
         doAttachments = true;

         outputMtomRegistry = new OutputMtomAttachmentRegistry();
         response.setOutputMtomAttachmentRegistry(outputMtomRegistry);
      } else {
         response.setAttachmentType(null);
      }

      if (doAttachments) {
         checkReturnAttachment();

         if (shouldCacheInputMessage()) {
            ((WaspInternalSOAPMessage)soapMessage).cache();
         }
      }

      return outputMtomRegistry;
   }

   private boolean willDoMtom() {
      final String mode = MtomXopHelper.useMtom();
      return
         "always".equals(mode)
         ||
         "always-including-faults".equals(mode)
         ||
         ("auto".equals(mode) && methodInfo.responseContainsBase64Element && MtomXopHelper.containsMtom(methodReturnType));
   }

   private void checkReturnAttachment() throws JavaAdaptorException {
      // WS-I AP 1.0 R2926
      if (methodInfo.useDime || methodInfo.useHrefInBody) {
         return;
      }
      if(methodInfo.returnValuePart != null && methodInfo.returnValuePart.isAttachment && returnValue == null) {
         final String msg = "Service method " + methodInfo.javaMethodName + " returned null as return attachment. " +
            "This is not allowed, because it would violate WS-I AP 1.0 R2926";
         final IWasp wasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
         if (wasp.isWsiCompliant()) {
            final JAXRPCException ex = new JAXRPCException(msg);
            dbg.error(ex);
            throw new JavaAdaptorException(ex);
         } else {
            dbg.warn(msg);
         }
      }
   }

   private boolean shouldCacheInputMessage() {

      final Boolean sendResponseBeforeRequestReadComplete = getContextSendResponseBeforeRequestReadComplete();
      final AddressingHeaders outHeaders = (AddressingHeaders)callContext.get("addressing.output");
      final boolean hasReplyTo = outHeaders != null ? !outHeaders.to.isAnonymous() : false;
      final boolean scbrrrc = sendResponseBeforeRequestReadComplete != null ? !sendResponseBeforeRequestReadComplete.booleanValue() : false;
      return
         scbrrrc
         ||
         (
            sendResponseBeforeRequestReadComplete == null
            && methodInfo.containsRequestAttachment
            && methodInfo.containsResponseAttachment
            && !hasReplyTo
         );

   }

   private Boolean getContextSendResponseBeforeRequestReadComplete() {
      final Boolean sendResponseBeforeRequestReadComplete =
               (Boolean)Current.getCallContext().getContextData().get("send.response.before.request.read.complete");
      return sendResponseBeforeRequestReadComplete;
   }

   private void releaseJavaInvoker(final Pool javaInvokerPool) {
      args = null;
      returnValue = null;
      javaInvokerPool.release(this);
   }

   private void readAttachments() {
      readReferencedAttachments();

      readUnreferencedAttachments();
   }

   private void readReferencedAttachments() {
      final Iterator it = deserContext.getRemoteReferences();
      while (it.hasNext()) {
         final Map.Entry entry = (Map.Entry)it.next();
         final String id = (String)entry.getKey();
         final Holder h = (Holder)entry.getValue();
         final MessageAttachment att = createServerAttachment(h.getValueClass(), soapMessage, id, null);

         if (AttachmentReference.class.isAssignableFrom(h.getClass())) {
            final MessageAttachment attRef = (MessageAttachment)h.getObjectValue();
            attRef.setAttachment(att);
         } else {
            if (att != null) {
               h.setObjectValue(att);
            }
         }
      }
   }

   private void readUnreferencedAttachments() {
      if (parameterTypes != null) {
         for (int i=0; i<parameterTypes.length; i++) {
            if (args[i]==null &&
                  MessageAttachment.class.isAssignableFrom(parameterTypes[i]) &&
                  !MtomMessageAttachment.class.isAssignableFrom(parameterTypes[i])
               ) {
               final PartInfo part = parts[i];
               String partName = null;
               // part type 2 is an output part
               if (part.partType!=2 && part.isAttachment) {
                  partName = part.partName;
               }

               args[i] = createServerAttachment(parameterTypes[i], partName==null ? null : soapMessage, null, partName);
               // input null att
            }
         }
      }
   }

   private static MessageAttachment createServerAttachmentBC(
         final Class attType,
         final SOAPMessage message,
         final String id,
         final String partName) {

      if (org.garnetor.wasp.RequestMessageAttachment.class.isAssignableFrom(attType)) {
         // backward compatibility
         return new ServerRequestMessageAttachmentBC(message, id, partName);
      }
      if (ResponseMessageAttachment.class.isAssignableFrom(attType)) {
         // backward compatibility
         return new ServerResponseMessageAttachmentBC(message, id, partName);
      }
      if (org.garnetor.wasp.MessageAttachment.class.isAssignableFrom(attType)) {
         // backward compatibility
         return new ServerMessageAttachmentBC(message, id, partName);
      }
      return null;
   }

   private static MessageAttachment createServerAttachment(
         final Class attType,
         final SOAPMessage message,
         final String id,
         final String partName) {

      // backward compatibility
      final MessageAttachment backwardCompatibility = createServerAttachmentBC(attType, message, id, partName);
      if (backwardCompatibility!=null) {
         return backwardCompatibility;
      }

      if (org.garnetor.wasp.types.RequestMessageAttachment.class.isAssignableFrom(attType)) {
         return new ServerRequestMessageAttachment(message, id, partName);
      }
      if (org.garnetor.wasp.types.ResponseMessageAttachment.class.isAssignableFrom(attType)) {
         return new ServerResponseMessageAttachment(message, id, partName);
      }
      if (MessageAttachment.class.isAssignableFrom(attType)) {
         return new ServerMessageAttachment(message, id, partName);
      }
      return null;
   }

   private void readFirstBodyElementName() throws MessageProcessingException, TokenizerException {
      if (useConfigEncoding) {
         encTokenizer.next();
         firstBodyElementName = encTokenizer.getTokenName();
         firstBodyElementNamespaceURI = encTokenizer.getTokenNamespaceURI();
      } else {
         firstBodyElementName = tokenizer.getLocalName();
         firstBodyElementNamespaceURI = tokenizer.getNamespace();
         dbg.debug("method : {" + firstBodyElementNamespaceURI + "} " + firstBodyElementName);
      }
   }

   private void startFault(final SOAPMessageContext messageContext, final String operation, final QName inputQName) {
      messageContext.setProperty("xmlAdaptor.operation", operation);
      messageContext.setProperty("xmlAdaptor.inputQName", inputQName);
   }

   private void handleAutoinstantiation() throws Exception {
      // selector.getService can return null without exception
      service = selector.getService();

      if (instanceID==null) {
         service = handleAutoInstantiation(service, callContext, registry);
      }
   }

   private Object handleAutoInstantiation(Object service, final Map callContext, final WSRegistry registry) throws Exception {
      //handle autoinstantiation
      if (serviceEndpoint.isAutomaticallyInstantiated()) {
         final ServiceInstanceImpl si = (ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance();
         final InstanceNumberLimitorImpl limitor = si.getInstanceNumberLimitor();
         synchronized (limitor.getObjectAccessLock()) {
            if (!limitor.canCreateInstance()) {
               throw new MessageProcessingException("too many instances");
            }
            service = selector.createService();
            instanceID = registry.registerService(service, false);
         }
         dbg.debug("service automatically instantiated");
         callContext.put("wasp.service.instance.id", instanceID);
      }
      return service;
   }

   //wsdl2java --------------------------------------------------------------

   private Element getMapping(Class service) {
      Element ret = null;

      synchronized (serviceData) {
         Map map = (Map)serviceData.get(WSCONTEXT_SERVICE_MAPPING);
         if (map == null) {
            map = new HashMap();
            serviceData.put(WSCONTEXT_SERVICE_MAPPING, map);
         } else {
            ret = (Element)map.get(service);
         }

         if (!map.containsKey(service)) {
            ret = WaspSerializationHelper.getMappingFile(this.service.getClass());
         }

         map.put(service, ret);
      }
      return ret;
   }

   private XMapMapping readOperationMapping(final Element mapping, final Class service) {
      XMapMapping xmapMapping = null;

      synchronized (serviceData) {
         Map map = (Map)serviceData.get(WSCONTEXT_SERVICE_OPERATION_MAPPING);
         if (map == null) {
            map = new HashMap();
            serviceData.put(WSCONTEXT_SERVICE_OPERATION_MAPPING, map);
         } else {
            xmapMapping = (XMapMapping)map.get(service);
         }

         if (xmapMapping == null) {
            xmapMapping = readXMapMapping(mapping);
         }

         map.put(service, xmapMapping);
      }
      return xmapMapping;
   }

   private XMapMapping readXMapMapping(final Element mappingElement) {
      if (mappingElement == null) {
         return null;
      }

      final OperationMapping[] operationMappings = getOperationFromMappingFile(mappingElement);

      Element element = ElementHelper.getChildElementByTagName(mappingElement, null, "operation-mapping");
      String unwrappedStr = ElementHelper.getAttribute(element, "unwrapped");
      boolean unwrapped = (unwrappedStr != null) && unwrappedStr.equals("true");

      // fall back to the first operation's setting
      if ((unwrappedStr == null) && (operationMappings != null) && (operationMappings.length > 0)) {
         unwrapped = operationMappings[0].unwrapped;
      }

      return new XMapMapping(operationMappings, unwrapped);
   }

   private OperationMapping[] getOperationFromMappingFile(final Element mappingElement) {
      if (mappingElement == null) {
         return null;
      }

      Element element = ElementHelper.getChildElementByTagName(mappingElement, null, "operation-mapping");

      if (element == null) {
         dbg.error("No schema mapping in the mapping file");
         return null;
      }

      final Element[] operations = ElementHelper.getChildrenElementsByTagName(element, null, "operation");

      final OperationMapping[] operationMappings = new OperationMapping[operations.length];
      for (int i = 0; i < operations.length; i++) {
         operationMappings[i] = new OperationMapping();
         operationMappings[i].wsdlOperationName = ElementHelper.getAttribute(operations[i], "name");
         operationMappings[i].wsdlInputName = ElementHelper.getAttribute(operations[i], "input");
         operationMappings[i].wsdlOutputName = ElementHelper.getAttribute(operations[i], "output");
         operationMappings[i].javaMethodSignature = ElementHelper.getAttribute(operations[i], "signature");
         try {
            operationMappings[i].javaMethodSignature = new String(Base64.decode(operationMappings[i].javaMethodSignature.getBytes("US-ASCII")), "US-ASCII");
         } catch (Exception ex1) {
            dbg.error("Bad signature in the mapping file");
            return null;
         }
         operationMappings[i].javaMethodName = ElementHelper.getAttribute(operations[i], "method");
         final String unwrappedStr = ElementHelper.getAttribute(operations[i], "unwrapped");
         operationMappings[i].unwrapped = (unwrappedStr != null) && unwrappedStr.equals("true");

         // faults
         final Element[] faults = ElementHelper.getChildrenElementsByTagName(operations[i], null, "fault");

         operationMappings[i].faults = new OperationMapping.FaultMapping[faults.length];

         if (faults != null && faults.length > 0) {
            for (int faultNumber = 0; faultNumber < faults.length; faultNumber++) {
               operationMappings[i].faults[faultNumber] = new OperationMapping.FaultMapping();
               operationMappings[i].faults[faultNumber].name = ElementHelper.getAttribute(faults[faultNumber], "name");
               operationMappings[i].faults[faultNumber].javaType = ElementHelper.getAttribute(faults[faultNumber], "java-type");
            }
         }
      }

      return operationMappings;
   }

   private Schema getSchemaFromMappingFile(final Element mappingElement, final String serializationID, final String encodingURI, final String endpointURI) throws SchemaException, MalformedURLException{
      final SchemaParser schemaParser = ((SchemaFactory)Context.getInstance("org.garnetor.xml.schema.SchemaFactory")).newSchemaParser();
      schemaParser.setNamespaceLocationMap(serializationRepository.getNamespaceLocationMap(serializationID, encodingURI));

      Element element = ElementHelper.getChildElementByTagName(mappingElement, null, "schema-mapping");

      if (element == null) {
         dbg.error("No schema mapping in the mapping file");
         return null;
      }

      final Element[] schemas = ElementHelper.getChildrenElementsByTagName(element, "http://www.w3.org/2001/XMLSchema", "schema");

      for (int i=0; i<schemas.length; i++) {
         schemaParser.parse(schemas[i], new Endpoint(endpointURI));
      }

      schemaParser.resolve();

      dbg.debug("returning schema from the mapping file");

      return schemaParser.getSchema();
   }

   boolean fillCallParamsEnc(final SOAPMessageContext messageContext) throws Exception {
      try {
         parameterTypes = method.getParameterTypes();
         args = new Object[parameterTypes.length];

         int offset = 0;

         if (parameterTypes.length > 0 &&
             AsyncReturn.class.isAssignableFrom(parameterTypes[0])) {
            //async invocation
            offset = 1;
            async = true;
            asyncReturn = new AsyncReturnImpl();
            args[0] = AsyncReturn.class.equals(parameterTypes[0]) ? asyncReturn : Proxy.newProxyInstance(parameterTypes[0].getClassLoader(), new Class[]{AsyncReturn.class, parameterTypes[0]}, asyncReturn);
         }
         for (int i=offset; i < parameterTypes.length; i++) {
            if (JaxRPC.isHolder(parameterTypes[i])) {
               args[i] = parameterTypes[i].newInstance();
            }
         }

         dbg.debug("Service: " + service.getClass());
         ClassLoader cl = service.getClass().getClassLoader();
         dbg.debug("CL: " + cl);
         while (cl != null && (cl = cl.getParent()) != null) {
            dbg.debug("CL: " + cl+ " (PARENT^)");
         }

         deserContext.setClassLoader(service.getClass().getClassLoader());

         int token = -1;
         if (methodInfo.rpcOperation) {
            token = encTokenizer.getCurrentToken();
            if (token == 4) {
               return true;
            }
            if (token != 1) {
               throw new MessageProcessingException("Bad SOAP call - no operation");
            }
            token = encTokenizer.next();
         } else {
            token = encTokenizer.next();
         }

         while (!(methodInfo.rpcOperation && token==2) &&
               !((methodInfo.rpcOperation==false) && token==0)) {
            String name = encTokenizer.getTokenName();

            int j = 0;
            for (; j < parts.length; j++) {
               if (parts[j].inSchemaElement != null) {
                  if (name.equals(parts[j].inSchemaElement.getName().getLocalPart())) {
                     break;
                  }
               } else {
                  if (name.equals(parts[j].partName)) {
                     break;
                  }
               }
            }
            if (j == parts.length) {
               //name was not found. Try the mapped element name.
               name = WaspSerializationHelper.mapElementName(name);
               for (j = 0; j < parts.length; j++) {
                  if (parts[j].inSchemaElement != null) {
                     if (name.equals(parts[j].inSchemaElement.getName().getLocalPart())) {
                        break;
                     }
                  } else {
                     if (name.equals(parts[j].partName)) {
                        break;
                     }
                  }
               }
            }

            if (j == parts.length) {
               throw new BadArgumentsException(
                  "Unmatched in parameter " + name + " in SOAP call. " +
                  "Declared parameters : " + formatParameters(parts));
            }

            final Type partType = parts[j].inSchemaType;
            final Member partElement = parts[j].inSchemaElement;
            Class clazz = parameterTypes[j + offset];
            boolean isHolder = false;
            if (args[j + offset] != null) {
               clazz = JaxRPC.getHolderValueClass(args[j + offset]);
               isHolder = true;
            }

            if (parts[j].partType == 2) {
               throw new BadArgumentsException("Client sent in an output parameter");
            }

            if (isHolder) {
               WaspSerializationHelper.deserializeHolder(encTokenizer, args[j + offset], deserContext, partType, partElement);
            } else {
               args[j + offset] = WaspSerializationHelper.deserialize(encTokenizer, clazz, deserContext, partType, partElement);
            }
            token = encTokenizer.next();
         }
         return true;
      } catch (final Exception ex) {
         dbg.info(ex);
         startFault(messageContext, firstBodyElementName, (methodInfo == null) ? null : methodInfo.requestName);
         throw ex;
      }
   }

   private static String formatParameters(PartInfo[] parts) {
      StringBuffer buffer = new StringBuffer();
      boolean comma = false;
      for (int i=0; i<parts.length; i++) {
         if (parts[i].partType==2) {
            continue;
         }
         if (comma) {
            buffer.append(", ");
         } else {
            comma = true;
         }
         buffer.append(parts[i].partName);
         if (parts[i].inSchemaElement!=null) {
            buffer.append('[');
            buffer.append(parts[i].inSchemaElement.getName());
            buffer.append(']');
         }
      }
      return buffer.toString();
   }

   boolean fillCallParamsXml(final SOAPMessageContext messageContext) throws Exception {
      try {
         parameterTypes = method.getParameterTypes();
         args = new Object[parameterTypes.length];

         int offset = 0;

         if (parameterTypes.length > 0 &&
             AsyncReturn.class.isAssignableFrom(parameterTypes[0])) {
            //async invocation
            offset = 1;
            async = true;
            asyncReturn = new AsyncReturnImpl();
            args[0] = AsyncReturn.class.equals(parameterTypes[0]) ? asyncReturn : Proxy.newProxyInstance(parameterTypes[0].getClassLoader(), new Class[]{AsyncReturn.class, parameterTypes[0]}, asyncReturn);
         }
         for (int i=offset; i < parameterTypes.length; i++) {
            if (JaxRPC.isHolder(parameterTypes[i])) {
               args[i] = parameterTypes[i].newInstance();
            }
         }

         dbg.debug("Service: " + service.getClass());
         ClassLoader cl = service.getClass().getClassLoader();
         dbg.debug("CL: " + cl);
         while ((cl = cl.getParent()) != null) {
            dbg.debug("CL: " + cl + " (PARENT^)");
         }

         final ClassLoader classLoader = service.getClass().getClassLoader();
         deserContext.setClassLoader(classLoader);
         ContextClassLoaderHelper.setContextClassLoader(classLoader);

         byte token = tokenizer.currentState();
         if (methodInfo.rpcOperation) {
            if (token != 2) {
               throw new MessageProcessingException("Bad SOAP call - no operation");
            }
            token = SerializationHelper.nextNonWhitespace(tokenizer);
         }else if (methodInfo.inWrapperQName != null) {
            token = SerializationHelper.nextNonWhitespace(tokenizer);
         }

         SOAPMethodInfo.RequiredElements.Invocation invocation = null;
         if (encodingURI == null && !methodInfo.rpcOperation) {
            invocation = methodInfo.getRequiredInElements().newInvocation();
         }

         while (token != 3) {
            String name = tokenizer.getLocalName();
            String namespace = tokenizer.getNamespace();
            QName qName = new QName(namespace, name);

            if (encodingURI == null && !methodInfo.rpcOperation) {
               tokenizer.readToken(this.token);

               boolean nill = false;
               for (int i = 0; i < this.token.getAttributeCount(); i++) {
                  Attribute attr = this.token.getAttribute(i);
                  if (attr.localName.equals("nil") && attr.value.equals("true")) {
                     nill = true;
                     invocation.nillElement(qName);
                     break;
                  }
               }
               if (!nill) {
                  invocation.notNillElement(qName);
               }
            }

            int j = 0;
            for (; j < parts.length; j++) {
               if (parts[j].inSchemaElement != null) {
                  if (name.equals(parts[j].inSchemaElement.getName().getLocalPart())) {
                     break;
                  }
               } else {
                  if (name.equals(parts[j].partName)) {
                     break;
                  }
               }
            }
            if (j == parts.length) {
               //name was not found. Try the mapped element name.
               name = WaspSerializationHelper.mapElementName(name);
               for (j = 0; j < parts.length; j++) {
                  if (parts[j].inSchemaElement != null) {
                     if (name.equals(parts[j].inSchemaElement.getName().getLocalPart())) {
                        break;
                     }
                  } else {
                     if (name.equals(parts[j].partName)) {
                        break;
                     }
                  }
               }
            }

            if (j == parts.length) {
               throw new BadArgumentsException(
                  "Unmatched in parameter " + name + " in SOAP call. " +
                  "Declared parameters : " + formatParameters(parts));
            }

            final Type partType = parts[j].inSchemaType;
            final Member partElement = parts[j].inSchemaElement;
            Class clazz = parameterTypes[j + offset];
            boolean isHolder = false;
            if (args[j + offset] != null && JaxRPC.isHolder(args[j + offset])) {
               clazz = JaxRPC.getHolderValueClass(args[j + offset]);
               isHolder = true;
            }

            if (parts[j].partType == 2) {
               throw new BadArgumentsException("Client sent in an output parameter");
            }

            if (isHolder) {
               WaspSerializationHelper.deserializeHolder(tokenizer, args[j + offset], deserContext, partType, partElement);
            } else {
               args[j + offset] = WaspSerializationHelper.deserialize(tokenizer, clazz, deserContext, partType, partElement);
            }
            token = SerializationHelper.nextNonWhitespace(tokenizer);
         }

         if (encodingURI == null && !methodInfo.rpcOperation) {
            invocation.endInvocation();
         }

         if (!methodInfo.rpcOperation && methodInfo.inWrapperQName != null) {
            SerializationHelper.nextNonWhitespace(tokenizer);
         }

         return true;
      } catch (final Exception ex) {
         dbg.info(ex.getMessage(), ex);
         startFault(messageContext, firstBodyElementName, (methodInfo == null) ? null : methodInfo.requestName);
         throw ex;
      }
   }

   private void rpcReadServiceEnd() throws MessageProcessingException, TokenizerException, IOException {

      if (useConfigEncoding) {
         int token = encTokenizer.next();
         deserializeReferencesEnc(encTokenizer, deserContext, token);
      } else {
         byte token = SerializationHelper.nextNonWhitespace(tokenizer);
         deserializeReferencesXml(tokenizer, deserContext, token);
      }
      deserContext.resolveLocalReferences();
   }

   private void deserializeReferencesXml(Tokenizer tokenizer, DeserializationContext deserContext, int token) throws MessageProcessingException, TokenizerException, IOException {
      List leftovers = null;
      Token t = TokenPool.getToken();

      while (!(token == 3 || token == 1)) {
         tokenizer.readToken(t);
         String id = SerializationHelper.getId(t);
         if ( id == null) {
            throw new RuntimeException("no id for element {" + tokenizer.getNamespace() + "}" + tokenizer.getLocalName());
         }
         Class dc = deserContext.getReferencedClass(id);
         if (dc == null) {
            CachingTokenizer ct = new CachingTokenizer(tokenizer);
            ct.fillCache();
            if (leftovers == null) {
               leftovers = new LinkedList<Tokenizer>();
            }
            leftovers.add(ct);
            token = SerializationHelper.nextNonWhitespace(tokenizer);
         } else {
            dbg.debug("dc : " + dc);
            deserializeOneReference(deserContext, tokenizer, dc, id);
            token = SerializationHelper.nextNonWhitespace(tokenizer);
         }
      }
      if (leftovers != null) {
         boolean deserialized = true;
         while (leftovers.size() > 0 && deserialized) {
            deserialized = false;
            Iterator it = leftovers.iterator();
            while (it.hasNext()) {
               Tokenizer leftover = (Tokenizer)it.next();
               leftover.readToken(t);
               String id = SerializationHelper.getId(t);
               Class dc = deserContext.getReferencedClass(id);
               if (dc == null) {
                  continue;
               }
               deserializeOneReference(deserContext, leftover, dc, id);
               deserialized = true;
               it.remove();
            }
         }
         if (leftovers.size() > 0) {
            ((Tokenizer)leftovers.get(0)).readToken(t);
            throw new RuntimeException("No reference for id " + SerializationHelper.getId(t));
         }
      }

      TokenPool.releaseToken(t);
   }

   private void deserializeReferencesEnc(EncodingTokenizer tokenizer, DeserializationContext deserContext, int token) throws MessageProcessingException {
      List leftovers = null;

      while (!(token == 2 || token == 0)) {
         String id = tokenizer.getID();
         if ( id == null) {
            throw new RuntimeException("no id for element {" + tokenizer.getTokenNamespaceURI()+ "}" + tokenizer.getTokenName());
         }
         Class dc = deserContext.getReferencedClass(id);
         if (dc == null) {
            CachedEncodingTokenizer ct = new CachedEncodingTokenizer();
            ct.fill(tokenizer);
            if (leftovers == null) {
               leftovers = new LinkedList<EncodingTokenizer>();
            }
            leftovers.add(ct);
            token = tokenizer.getCurrentToken();
         } else {
            dbg.debug("dc : " + dc);
            deserializeOneReference(deserContext, tokenizer, dc, id);
            token = tokenizer.next();
         }
      }

      if (leftovers != null) {
         boolean deserialized = true;
         while (leftovers.size() > 0 && deserialized) {
            deserialized = false;
            Iterator it = leftovers.iterator();
            while (it.hasNext()) {
               EncodingTokenizer left = (EncodingTokenizer)it.next();
               String id = left.getID();
               Class dc = deserContext.getReferencedClass(id);
               if (dc == null) {
                  continue;
               }

               deserializeOneReference(deserContext, left, dc, id);
               deserialized = true;
               it.remove();
            }
         }
         if (leftovers.size() > 0) {
            throw new RuntimeException("No reference for id " + ((EncodingTokenizer)leftovers.get(0)).getID());
         }
      }
   }

   private void deserializeOneReference(DeserializationContext deserContext, Tokenizer tokenizer, Class dc, String id) throws DeserializationException, MessageProcessingException {
      Type type = deserContext.getReferencedSchemaType(id);
      try {
         Member e = new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), type);
         WaspSerializationHelper.deserialize(tokenizer, dc, deserContext, type, e);
      } catch (Exception ex) {
         throw new MessageProcessingException(ex);
      }
   }

   private void deserializeOneReference(DeserializationContext deserContext, EncodingTokenizer tokenizer, Class dc, String id) throws DeserializationException, MessageProcessingException {
      Type type = deserContext.getReferencedSchemaType(id);
      Member e = new Member(new QName(tokenizer.getTokenNamespaceURI(), tokenizer.getTokenName()), type);
      try {
         WaspSerializationHelper.deserialize(tokenizer, dc, deserContext, type, e);
      } catch (Exception ex) {
         throw new MessageProcessingException(ex);
      }
   }

   private void replaceReferences() {
      if (args != null) {
         for (int i=0; i<args.length; i++) {
            if (args[i] instanceof Reference) {
               args[i] = ((Reference)args[i]).getObjectValue();
            }
         }
      }
   }

   boolean invokeService() throws JavaServiceException {
      this.returnValue = null;
      try {
         dbg.debug("Thread: " + Thread.currentThread().getName());
         final ServiceMediator[] localMediators = serviceEndpoint.getMediatorsAsArray();
         mediators = new ArrayList(localMediators.length);
         for (int i = 0; i < localMediators.length; i++) {
            mediators.add(localMediators[i]);
         }
         if (async) {
            new Thread(new Runnable() {
               public void run() {
                  try {
                     if (mediators != null && mediators.size() > 0) {
                        // If the service has mediators then we will invoke it through all mediators from mediator chain.
                        PrivilegedExceptionAction precall = new PrivilegedExceptionAction() {
                           public Object run() throws Exception {
                              try {
                                 method.invoke(service, args);
                              } catch (IllegalAccessException ex) {
                                 final Method m = getAccessibleVariant(method);
                                 if (m == null) {
                                    throw ex;
                                 }
                                 m.invoke(service, args);
                              }
                              return null;
                           }
                        };
                        Iterator i = mediators.iterator();
                        ServiceMediator mediator = (ServiceMediator)i.next();
                        mediator.invoke(precall,
                                        serviceEndpoint.getPath(),
                                        method,
                                        new QName(portInfo.getPortTypeQName().getNamespaceURI(),
                                                  methodInfo.operationName),
                                        i);
                     } else {
                        // If the service has no mediators then we will invoke it directly.
                        dbg.debug("invoking service");
                        try {
                           method.invoke(service, args);
                        } catch (IllegalAccessException ex) {
                           final Method m = getAccessibleVariant(method);
                           if (m == null) {
                              throw ex;
                           }
                           m.invoke(service, args);
                        }
                     }
                  } catch (Exception ex) {
                     if (!asyncReturn.isFinished()) {
                        asyncReturn.throwException(ex);
                     } else {
                        dbg.error("Unreportable exception in async call", ex);
                     }
                  }
               }
            }).start();
            asyncReturn.waitForFinish();
            returnValue = asyncReturn.getReturnValue();
         } else {
            if (mediators != null && mediators.size() > 0) {
               // If the service has mediators then we will invoke it through all mediators from mediator chain.
               PrivilegedExceptionAction precall = new PrivilegedExceptionAction() {
                  public Object run() throws Exception {
                     try {
                        returnValue = method.invoke(service, args);
                     } catch (IllegalAccessException ex) {
                        final Method m = getAccessibleVariant(method);
                        if (m == null) {
                           throw ex;
                        }
                        returnValue = m.invoke(service, args);
                     }
                     return null;
                  }
               };
               Iterator i = mediators.iterator();
               ServiceMediator mediator = (ServiceMediator) i.next();
               mediator.invoke(precall,
                               serviceEndpoint.getPath(),
                               method,
                               new QName(portInfo.getPortTypeQName().getNamespaceURI(),
                                         methodInfo.operationName),
                               i);
            } else {
               // If the service has no mediators then we will invoke it directly.
               try {
                  returnValue = method.invoke(service, args);
               } catch (IllegalAccessException ex) {
                  final Method m = getAccessibleVariant(method);
                  if (m == null) {
                     throw ex;
                  }
                  returnValue = m.invoke(service, args);
               }
            }
         }
         return true;
      } catch (Throwable ex) {
         final Category debugCategory = ((ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance()).getDebugCategory();
         final Throwable cause = (ex instanceof InvocationTargetException) ? ((InvocationTargetException)ex).getTargetException() : ex;
         final String msg = cause.getMessage()==null ? "has thrown an application exception." : cause.getMessage();
         final Object logExceptions = threadLocals.callContext.getContextData().get("log.service.exceptions");
         if (logExceptions == null || Boolean.valueOf((String)logExceptions).booleanValue()) {
            debugCategory.warn(msg, cause);
         }
         startFault(messageContext, firstBodyElementName, methodInfo.requestName);
         throw new JavaServiceException(ex);
      }
   }

   private static Method getAccessibleVariant(final Method method) {
      return getAccessibleVariant(method, method.getDeclaringClass());
   }

   private static Method getAccessibleVariant(final Method method, final Class serviceClass) {
      if (serviceClass == null) {
         return null;
      }
      if (Modifier.isPublic(serviceClass.getModifiers())) {
         try {
            return serviceClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
         } catch (NoSuchMethodException ex) {
            // Ignore this. Lets try super classes
         }
      }
      // try super classes
      {
         Method mt = getAccessibleVariant(method, serviceClass.getSuperclass());
         if (mt != null) {
            return mt;
         }
      }
      // try extended interfaces
      {
         Class[] interfaces = serviceClass.getInterfaces();
         for (int i = 0; i < interfaces.length; i++) {
            Method mt = getAccessibleVariant(method, interfaces[i]);
            if (mt != null) {
               return mt;
            }
         }
      }
      return null;
   }

   public boolean startFault(final CurrentImpl.ThreadLocals threadLocals,
                             final SOAPMessageContext messageContext,
                             final ServiceEndpointImpl serviceEndpoint,
                             final Throwable t,
                             final Pool javaInvokerPool) {
      boolean ret = false;
      try {
         if (methodInfo==null) {
            return false;
         }

         final Schema finalSchema = (Schema)messageContext.getProperty(JAVA_INVOKER_SCHEMA);
         if(finalSchema==null) {
            return false;
         }

         final FaultSerializationHelper helper = new FaultSerializationHelper(serializationRepository,
                                                                 encodingRepository,
                                                                 methodInfo,
                                                                 finalSchema,
                                                                 serviceSerializationID,
                                                                 encodingId,
                                                                 encodingURI,
                                                                 useConfigEncoding,
                                                                 doMultirefs);

         ret = helper.startFault(this, threadLocals, messageContext, serviceEndpoint, t);
      } catch (final Exception ex) {
         dbg.warn("Unable to serialize exception: " + t.getClass() + ":" + t + " according to WSDL. Cause by:", ex);
         ret = false;
      }

      releaseJavaInvoker(javaInvokerPool);
      return ret;
   }


   public void setEnvelopePrefixes(
      final ServiceEndpointImpl serviceEndpoint,
      final WaspInternalSOAPMessage response,
      final Schema finalSchema,
      final boolean uddiEncoding) throws SOAPException, IOException {

      if (!uddiEncoding) {
         if (Boolean.TRUE.equals(serviceEndpoint.getNamespaceOptimization())) {
            boolean addReturnParamNs = !methodInfo.isVoid();
            final Set namespaces = finalSchema.getNamespaces();

            response.writeNamespaces(methodInfo, namespaces, addReturnParamNs);

            EnvelopeOutCache.prepareOutput(response, namespaces, methodInfo, addReturnParamNs);
         }
      } else {
         doMultirefs = false; // UDDI compatibility!

         response.setEnvelopePrefix("");
      }
   }

   private void reorderPartInfo() {
      parts = reorderPartInfoStatic(methodInfo, method.getParameterTypes());
   }

   /**
    * Orders the parts of a wrapped operation by the Java parameters: input parameters take
    * the non-output parts and output holders or response attachments take the output parts,
    * each in declaration order. The original parts are returned when they cannot be matched.
    */
   public static PartInfo[] reorderPartInfoStatic(final SOAPMethodInfo methodInfo, final Class[] parameterTypes) {
      if (methodInfo.inWrapperQName == null) {
         return methodInfo.parts;
      }
      final PartInfo[] parts = methodInfo.parts;
      int inIndex = -1;
      int outIndex = -1;
      final PartInfo[] reordered = new PartInfo[parameterTypes.length];
      if (parameterTypes.length != parts.length) {
         return methodInfo.parts;
      }
      for (int i = 0; i < parameterTypes.length; i++) {
         final Class type = parameterTypes[i];
         if (!OutHolder.class.isAssignableFrom(type)
               && !org.garnetor.wasp.types.ResponseMessageAttachment.class.isAssignableFrom(type)) {
            inIndex++;
            while (inIndex < parts.length && parts[inIndex].partType == 2) {
               inIndex++;
            }
            if (inIndex >= parts.length) {
               return methodInfo.parts;
            }
            reordered[i] = parts[inIndex];
         } else {
            outIndex++;
            while (outIndex < parts.length && parts[outIndex].partType != 2) {
               outIndex++;
            }
            if (outIndex >= parts.length) {
               return methodInfo.parts;
            }
            reordered[i] = parts[outIndex];
         }
      }
      return reordered;
   }

   private class LazySerializationHelper implements LazyFillingTokenizer.Filler {

      private Schema schema;
      private boolean alwaysUseHref = false;
      private boolean neverUseHref = false;
      private WaspSOAPMessage response;
      private Pool javaInvokerPool;
      private OutputMtomAttachmentRegistry mtom;

      public LazySerializationHelper(final Schema finalSchema,
                                     final SOAPMessage res,
                                     final Pool javaInvokerPool,
                                     final OutputMtomAttachmentRegistry mtom) {
         schema = finalSchema;
         this.response = (WaspSOAPMessage)res;
         this.javaInvokerPool = javaInvokerPool;
         this.mtom = mtom;

         setUseHrefFromContext();
      }

      private void setUseHrefFromContext() {
         try {
            final IWasp.UseHrefInBodyValue useHref = (IWasp.UseHrefInBodyValue)Current.getCallContext().getContextData().get("use.href.in.body.for.mime");
            if (useHref == IWasp.UseHrefInBodyValue.ALWAYS) {
               alwaysUseHref = true;
            } else if (useHref == IWasp.UseHrefInBodyValue.NEVER) {
               neverUseHref = true;
            }
         } catch (final InstanceNotFoundException ex) {
            // ignore
         }
      }

      public void fillTokenWriter(TokenWriter tw) throws IOException, TokenizerException {
         SerializationContext serialContext = null;
         try {
            serialContext = setupSerializationContext();

            if (mtom != null) {
               mtom.init(serialContext);
            }

            //detect references
            if (doMultirefs) {
               doMultirefs(serialContext, async);
            }
            if (methodInfo.responseMessageEncodingURI != null) {
               serializeResponseEnc(serialContext, tw);
            } else {
               serializeResponseXml(serialContext, tw);
            }
            notifyPostSerializationHandlers(serialContext);

            addAttachmentParts(serialContext.getAttachmentsWithType());

         } catch (final Exception ex) {
            throw new RuntimeWrappedException(ex);
         } finally {
            if (serialContext != null) {
               if (mtom != null) {
                  mtom.releaseAttachmentContext();
               }
               serializationRepository.releaseSerializationContext(serialContext);
               serialContext = null;
            }
            releaseJavaInvoker(javaInvokerPool);
         }
      }

      private SerializationContext setupSerializationContext() throws SchemaException {
         SerializationContext serialContext;
         serialContext = serializationRepository.createSerializationContext(serviceSerializationID, encodingURI);
         serialContext.clearMultirefs();
         serialContext.setSchema(schema, true);
         return serialContext;
      }

      private void doMultirefs(
         final SerializationContext serialContext,
         final boolean async) throws MessageCreatingException {

         if (methodInfo.returnValuePart != null) {
            try {
               // if not node then grab reference
               if (!((returnValue instanceof org.w3c.dom.Node) && ((org.w3c.dom.Node)returnValue).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)) {
                  WaspSerializationHelper.grabReferences(returnValue,
                                     serialContext,
                                     methodInfo.returnValuePart.outSchemaElement,
                                     methodInfo.returnValuePart.outSchemaType,
                                     new QName(null, methodInfo.returnValuePart.partName));
               }
            } catch (Exception ex) {
               throw new RuntimeWrappedException(new WSDLException(WSDLException.OTHER_ERROR, "Exception in parsing types", ex));
            }
         }

         //detect references
         int argsIndex1 = async ? 1 : 0;
         boolean doRet = method.getReturnType() != void.class && method.getReturnType() != Void.class && methodInfo.returnValuePart == null;
         for (int i = 0; i < parts.length; i++) {
            PartInfo part = parts[i];
            if (part.partType != 1) {
               if (part.partType == 2 && doRet) {
                  doRet = false;
                  //return value
                  if (!((returnValue instanceof Node) && ((Node)returnValue).getNodeType() == Node.ELEMENT_NODE))
                     WaspSerializationHelper.grabReferences(returnValue,
                                        serialContext,
                                        part.outSchemaElement,
                                        part.outSchemaType,
                                        new QName(null, part.partName));
                  continue;
               }
               if (JaxRPC.isHolder(args[argsIndex1].getClass())) {
                  Object holder = JaxRPC.getHolderValue(args[argsIndex1]);
                  if ((holder instanceof Node) && ((Node)holder).getNodeType() == Node.ELEMENT_NODE) {
                     //ignore -- reference
                  } else
                     WaspSerializationHelper.grabReferences(returnValue,
                                        serialContext,
                                        part.outSchemaElement,
                                        part.outSchemaType,
                                        new QName(null, part.partName));
               } else {
                  WaspSerializationHelper.grabReferences(returnValue,
                                     serialContext,
                                     part.outSchemaElement,
                                     part.outSchemaType,
                                     new QName(null, part.partName));
               }
            }
            argsIndex1++;
         }
      }

      private void notifyPostSerializationHandlers(
         final SerializationContext serialContext) throws MessageCreatingException {

         for (Iterator it=serialContext.getPostSerializationHandlers(); it.hasNext();) {
            ((PostSerializationHandler)it.next()).serializationFinished(serialContext);
         }
      }

      private void addAttachmentParts(final List attachments) throws IOException {

         int oi = -2;
         final int psl = parts.length;

         for (Iterator ai=attachments.iterator(); ai.hasNext();) {
            final ReferenceSerializationContext.AttachmentWithType awt = (ReferenceSerializationContext.AttachmentWithType)ai.next();
            final MessageAttachment att = awt.getMessageAttachment();
            final AttachmentType at = awt.getAttachmentType();

            if (at == AttachmentType.MTOM) {
               continue;
            }

            PartInfo part = null;
            if (at == null || at == AttachmentType.MIME_HREF || at == AttachmentType.MIME_UNREFERENCED) {

               if (oi==-2) {
                  PartInfo pi = methodInfo.returnValuePart;
                  if ( pi != null && pi.isAttachment ) {
                     part = pi;
                  }
                  oi++;
               }

               if (part == null) {
                  oi++;
                  for (; oi<psl; oi++) {
                     PartInfo pi = parts[oi];
                     if (pi.partType!=1 && pi.isAttachment) {
                        part = pi;
                        break;
                     }
                  }
               }
            }

            AttachmentPart attPart = null;
            String contentType = att.getContentType();
            if (contentType == null && part != null) {
               contentType = part.mimeType;
            }
            if (contentType == null) {
               contentType = "application/octet-stream";
            }

            InputStream data = att.getData();

            // input null att
            if (att instanceof ServerMessageAttachment) {
               if (!((ServerMessageAttachment)att).useForOutput) {
                  data = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
                  att.setData(data);
               }
            }

            // backward compatibility
            if (att instanceof ServerMessageAttachmentBC) {
               if (!((ServerMessageAttachmentBC)att).att.useForOutput) {
                  data = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
                  att.setData(data);
               }
            }

            if (data == null) {
               if (att instanceof ResponseMessageAttachment ||
                   att instanceof org.garnetor.wasp.types.ResponseMessageAttachment) {
                  throw new IOException("ResponseMessageAttachment should have set data");
               } else {
                  // input null att
                  data = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
                  att.setData(data);
               }
            }

            attPart = response.createAttachmentPart(data, contentType);

            String contentId = null;
            if (at == AttachmentType.MIME_UNREFERENCED) {
               contentId = att.getContentId(false);

               if (contentId == null && part != null) {
                  contentId = AttachmentIdHelper.createContentId(part.partName);
               }
            }

            if (contentId == null) {
               contentId = att.getContentId();
            }

            if (contentId != null) {
               attPart.setContentId(contentId);
            }

            final String contentLocation = att.getContentLocation();
            if (contentLocation != null) {
               attPart.setContentLocation(contentLocation);
            }

            response.addAttachmentPart(attPart);
         }

      }

      private void serializeResponseXml(final SerializationContext serialContext,
                                        TokenWriter tw) throws IOException, MessageCreatingException, WSDLException {

         boolean isSOAP12 = response.getXMLProtocol().equals("soap12");

         if (methodInfo.rpcOperation) {
            tw.enter(methodInfo.responseName.getNamespaceURI(), methodInfo.responseName.getLocalPart());
         } else {
            doMultirefs = false;
            if (methodInfo.outWrapperQName != null) {
               tw.enter(methodInfo.outWrapperQName.getNamespaceURI(), methodInfo.outWrapperQName.getLocalPart());
            }
         }

         if (isSOAP12 && encodingURI != null) {
            tw.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", encodingURI);
         }

         final boolean useXopGlobal =
            (!(methodInfo.useDime || methodInfo.useHrefInBody) || (neverUseHref) )
            &&
            !alwaysUseHref;

         int oi = -2;
         if (methodReturnType != null &&
             methodReturnType != Void.class &&
             methodReturnType != void.class
             ) {
            if (methodInfo.returnValuePart == null) {
               for (int i = 0; i < parts.length; i++) {
                  PartInfo part = parts[i];
                  if (part.partType == 1) {
                     continue;
                  }
                  oi = i;
                  QName name = parts[i].outSchemaType.getName();
                  if (part.isAttachment && useXopGlobal) {
                     if (returnValue instanceof MessageAttachment) {
                        serialContext.registerAttachment((MessageAttachment)returnValue, AttachmentType.MIME_UNREFERENCED);
                     }
                     break;
                  } else if (methodInfo.rpcOperation) {
                     if (returnValue != null) {
                        WaspSerializationHelper.writeParam(tw, returnValue, parts[i], serialContext, name, new QName(null, parts[i].partName), false);
                     }
                  } else {
                     QName elementName = parts[i].outSchemaElement.getName();
                     WaspSerializationHelper.writeParam(tw, returnValue, parts[i], serialContext, name, elementName, false);
                  }
                  break;
               }
            } else {
               PartInfo part = methodInfo.returnValuePart;
               QName name = part.outSchemaType.getName();
               if ( part.isAttachment && useXopGlobal ) {
                  if (returnValue instanceof MessageAttachment) {
                     serialContext.registerAttachment((MessageAttachment) returnValue, AttachmentType.MIME_UNREFERENCED);
                  }
               } else if (methodInfo.rpcOperation) {
                  if (returnValue != null) {
                     QName elementName;
                     if (methodInfo.responseMessageEncodingURI != null) {
                        elementName = new QName(null, part.partName);
                     } else if (part.outSchemaElement != null) {
                        elementName = part.outSchemaElement.getName();
                     } else {
                        elementName = new QName(null, part.partName);
                     }
                     WaspSerializationHelper.writeParam(tw, returnValue, part, serialContext, name,
                                                        elementName, false);
                     if (isSOAP12) {
                        // reference to return value
                        tw.enter(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);
                        {
                           final String namespace = elementName.getNamespaceURI();
                           if (namespace == null || namespace.length() == 0) {
                              tw.writeContent(elementName.getLocalPart());
                           } else {
                              final String prefix_ = tw.getPrefixForNamespace(elementName.getNamespaceURI());
                              final String prefix = prefix_ != null && prefix_.length() != 0 ? (prefix_ + ":") : "";
                              tw.writeContent(prefix + elementName.getLocalPart());
                           }
                        }
                        tw.leave();
                     }
                  }
               } else {
                  if (part.outSchemaElement == null) {
                     throw new MessageCreatingException("In <document> call, you have to specify <element> for each message part. <type> is not supported.");
                  }
                  QName elementName = part.outSchemaElement.getName();
                  WaspSerializationHelper.writeParam(tw, returnValue, part, serialContext, name, elementName, false);
               }
            }
         } else {
            // no return value
         }
         int argsIndex1 = async ? 1 : 0;
         for (int i = 0; i < parts.length; i++) {
            if (i == oi) continue;
            PartInfo part = parts[i];
            if (part.partType == 1) continue;
            QName name = parts[i].outSchemaType.getName();
            int idx = i;
            if (oi >= 0) {
               if (i > oi) {
                  // shift return value
                  idx--;
               }
            }
            if (args[idx + argsIndex1] != null) {
               if (JaxRPC.isHolder(args[idx + argsIndex1].getClass())) {
                 Object holder = JaxRPC.getHolderValue(args[idx + argsIndex1]);
                  //output parameter
                  if (methodInfo.rpcOperation) {
                     if (holder != null) {
                        WaspSerializationHelper.writeParam(tw, holder, part, serialContext, name, new QName(null, part.partName), false);
                     }
                  } else {
                     WaspSerializationHelper.writeParam(tw, holder, part, serialContext, name, parts[i].outSchemaElement.getName(), false);
                  }
               } else {
                  Object o = args[idx + argsIndex1];
                  if (methodInfo.rpcOperation && o == null) {
                     continue;
                  } else if ( part.isAttachment && useXopGlobal ) {
                     if (o instanceof MessageAttachment) {
                        serialContext.registerAttachment((MessageAttachment) o, AttachmentType.MIME_UNREFERENCED);
                     }
                  } else {
                     //input? parameter
                     WaspSerializationHelper.writeParam(tw, o, part, serialContext, name, new QName(null, part.partName), false);
                  }
               }
            }
         }

         if (methodInfo.rpcOperation) {
            tw.leave();
         } else if (methodInfo.outWrapperQName != null) {
            tw.leave();
         }

         if (doMultirefs) {
            Iterator it = ((MultirefHandler)serialContext).getReferencesIterator();
            while (it.hasNext()) {
               serialContext.setSerializingMultirefs(true);
               MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder)it.next();
               if (holder.id != null) {
                  try {
                     SchemaContext.State state = serialContext.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                     SerializationHelper.serialize(tw, holder.value, serialContext);
                     serialContext.leave(state);
                  } catch (Exception ex) {
                     throw new WSDLException(WSDLException.OTHER_ERROR, "Exception in parsing types", ex);
                  }
               }
            }
         }

         tw.flush();
      }

      private void serializeResponseEnc(final SerializationContext serialContext,
                                        final TokenWriter tw) throws IOException, MessageCreatingException, WSDLException, NoSuchEncodingException {
         EncodingTokenWriter tokenWriter = encodingRepository.getEncodingTokenWriter(encodingId, encodingURI);
         tokenWriter.setTokenWriter(tw);

         if (methodInfo.rpcOperation) {
            tokenWriter.writeStructureStart(methodInfo.responseName, null, null, null);
         } else {
            doMultirefs = false;
         }

         final boolean isSOAP12 = response.getXMLProtocol().equals("soap12");

         if(isSOAP12) {
            serialContext.setMultirefsInline(true);
         }

         int oi = -1;
         if (methodReturnType != null &&
             methodReturnType != Void.class &&
             methodReturnType != void.class) {
            if (methodInfo.returnValuePart == null) {
               for (int i = 0; i < parts.length; i++) {
                  if (parts[i].partType == 1) {
                     continue;
                  }
                  oi = i;
                  QName name = parts[i].outSchemaType.getName();
                  if (methodInfo.rpcOperation) {
                     WaspSerializationHelper.writeParam(tokenWriter, returnValue, parts[i], serialContext, name, new QName(null, parts[i].partName), false);
                  } else {
                     QName elementName = parts[i].outSchemaElement.getName();
                     WaspSerializationHelper.writeParam(tokenWriter, returnValue, parts[i], serialContext, name, elementName, false);
                  }
                  break;
               }
            } else {
               QName name = methodInfo.returnValuePart.outSchemaType.getName();
               if (methodInfo.rpcOperation) {
                  QName elementName = new QName(null, methodInfo.returnValuePart.partName);
                  WaspSerializationHelper.writeParam(tokenWriter, returnValue, methodInfo.returnValuePart, serialContext, name, elementName, false);
                  if (isSOAP12) {
                     // reference to return value
                     tokenWriter.writeQName(RETURN_VALUE_POINTER_QNAME, null, elementName, null, null);
                  }
               } else {
                  QName elementName = methodInfo.returnValuePart.outSchemaElement.getName();
                  WaspSerializationHelper.writeParam(tokenWriter, returnValue, methodInfo.returnValuePart, serialContext, name, elementName, false);
               }
            }
         } else {
            // no return value
         }
         int argsIndex1 = async ? 1 : 0;
         for (int i = 0; i < parts.length; i++) {
            if (i == oi) continue;
            PartInfo part = parts[i];
            if (part.partType == 1) continue;
            QName name = parts[i].outSchemaType.getName();
            int idx = i;
            if (oi >= 0) {
               if (i > oi) {
                  // shift return value
                  idx--;
               }
            }
            if (args[idx + argsIndex1] != null) {
               if (JaxRPC.isHolder(args[idx + argsIndex1].getClass())) {
                  Object holder = JaxRPC.getHolderValue(args[idx + argsIndex1]);
                  //output parameter
                  if (methodInfo.rpcOperation) {
                     WaspSerializationHelper.writeParam(tokenWriter, holder, part, serialContext, name, new QName(null, part.partName), false);
                  } else {
                     WaspSerializationHelper.writeParam(tokenWriter, holder, part, serialContext, name, parts[i].outSchemaElement.getName(), false);
                  }
               } else if (methodInfo.rpcOperation) {
                  //input? parameter
                  WaspSerializationHelper.writeParam(tokenWriter, args[idx + argsIndex1], part, serialContext, name, new QName(null, part.partName), false);
               }
            }
         }

         if (methodInfo.rpcOperation) {
            tokenWriter.writeStructureEnd();
         }

         if (doMultirefs && !serialContext.isMultirefsInline()) {
            Iterator it = ((MultirefHandler)serialContext).getReferencesIterator();
            while (it.hasNext()) {
               serialContext.setSerializingMultirefs(true);
               MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder)it.next();
               if (holder.id != null) {
                  try {
                     SchemaContext.State state = serialContext.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                     SerializationHelper.serialize(tokenWriter, holder.value, null, serialContext);
                     serialContext.leave(state);
                  } catch (Exception ex) {
                     throw new WSDLException(WSDLException.OTHER_ERROR, "Exception in parsing types", ex);
                  }
               }
            }
         }

         tokenWriter.flush();
      }
   }
}
