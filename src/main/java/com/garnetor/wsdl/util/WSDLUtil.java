/*
 * Reads and writes WSDL definitions through one lazily created WSDLFactory, and gathers content
 * from a definition together with every definition it imports. flatGetDefinitions does the import
 * walk, and each other flatGet* method merges one kind of element from its result. checkWSDLSyntax
 * validates maps of WSDL objects collected elsewhere. The rest of the code works out whether an
 * operation uses a wrapper element: it picks a candidate part, checks its schema type with
 * canBeWrapper, lists the wrapper's members, and merges input and output members into
 * SOAPMethodInfo.PartInfo entries. The merge also trims an ordering list built by getOrdering.
 */
package com.garnetor.wsdl.util;

import com.garnetor.debug.Category;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Set of useful utility methods for WSDL handling.
 */
public class WSDLUtil
{
   ////////////////////////////////////////////////////////////////////////////
   // Static Data Members
   ////////////////////////////////////////////////////////////////////////////
   
   private static final Category cat = Category.getCategory("com.garnetor.wsdl.util.WSDLUtil");

   /**
    * Shared by every method through getFactory; it stays null when the static initializer could
    * not create it.
    */
   private static WSDLFactory wsdlFactory = null;

   /**
    * The eager attempt lets most calls skip creation; a failure here is swallowed so that class
    * loading still succeeds.
    */
   static
   {
      try
      {
         wsdlFactory = WSDLFactory.newInstance();
      }
      catch (WSDLException e)
      {
         // Creation is retried on first use, where the error is reported to the caller.
      }
   }

   /**
    * Synchronized so the null check and the retried creation run in one thread at a time. If
    * creation fails again, the WSDLException goes to the caller, and the next call tries once
    * more.
    */
   private static synchronized WSDLFactory getFactory() throws WSDLException
   {
      if (wsdlFactory == null)
         wsdlFactory = WSDLFactory.newInstance();
      return wsdlFactory;
   }

   ////////////////////////////////////////////////////////////////////////////
   // Public Methods
   ////////////////////////////////////////////////////////////////////////////

   public static String writeWSDL(Definition definition) throws WSDLException
   {
      // A new writer is taken for each call, so calls share no writer state; the whole document is
      // collected in memory and returned as one string.
      WSDLWriter wsdlWriter = getFactory().newWSDLWriter();
      StringWriter stringWriter = new StringWriter();
      wsdlWriter.writeWSDL(definition, stringWriter);
      return stringWriter.toString();
   }

   public static void writeWSDL(Definition definition, Writer writer)
      throws WSDLException
   {
      // The output goes to the caller's writer, which the caller keeps and must close.
      WSDLWriter wsdlWriter = getFactory().newWSDLWriter();
      wsdlWriter.writeWSDL(definition, writer);
      return;
   }

   /**
    * Reads from a URL, resolved against the given context URI; the reader is fresh for each call.
    */
   public static Definition readWSDL(String context, String wsdlURL)
      throws WSDLException
   {
      WSDLReader wsdlReader = getFactory().newWSDLReader();
      // The standard WSDL4J verbose feature is turned off so the reader prints no progress
      // messages.
      wsdlReader.setFeature("javax.wsdl.verbose", false);
      return wsdlReader.readWSDL(context, wsdlURL);
   }

   public static Definition readWSDL(Element element, String wsdlURL)
      throws WSDLException
   {
      // The document comes from an already parsed DOM element, and wsdlURL serves only as its
      // document base URI. Note that the reader takes the two arguments in the opposite order to
      // this method.
      WSDLReader wsdlReader = getFactory().newWSDLReader();
      wsdlReader.setFeature("javax.wsdl.verbose", false);
      return wsdlReader.readWSDL(wsdlURL, element);
   }

   public static Definition newDefinition()
   {
      // The checked WSDLException is turned into an IllegalStateException that keeps it as its
      // cause, so callers need no throws clause while a factory failure still surfaces.
      try
      {
         return getFactory().newDefinition();
      }
      catch (WSDLException e)
      {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   public static Map flatGetDefinitions(Definition def)
   {
      // Walks the import graph depth first with an explicit stack and returns a map from document
      // base URI to definition. A definition is pushed only when its URI is not yet in the map, so
      // cycles end: if A imports B and B imports A, A is stored first and B is pushed; when B is
      // popped, A's URI is already present. Imports whose definition was not loaded are skipped.
      // Two definitions with the same base URI, null included, collapse into one entry, and the
      // one popped last wins.
      Map flatMap = new HashMap(7);
      Stack defStack = new Stack();
      defStack.push(def);
      Definition localDef;
      while (!defStack.empty())
      {
         localDef = (Definition)defStack.pop();
         flatMap.put(localDef.getDocumentBaseURI(), localDef);
         Iterator importIter = localDef.getImports().values().iterator();
         while (importIter.hasNext())
         {
            List list = (List)importIter.next();
            Iterator listIter = list.iterator();
            while (listIter.hasNext())
            {
               Import localImport = (Import)listIter.next();
               if (localImport.getDefinition() != null &&
                   (!flatMap.containsKey
                    (localImport.getDefinition().getDocumentBaseURI())))
               {
                  // The check runs at push time, so a definition reached twice before it is popped
                  // can be pushed twice. The second pop only stores it again under the same key
                  // and pushes nothing new that was not already pushed.
                  defStack.push(localImport.getDefinition());
               }
            }
         }
      }
      return flatMap;
   }

   public static Map flatGetBindings(Definition def)
   {
      // Bindings from all definitions are merged by QName. When two definitions declare the same
      // QName, which one survives depends on the iteration order of a HashMap and is not fixed.
      Map flatMap = new HashMap(30);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.putAll(localDef.getBindings());
      }
      return flatMap;
   }

   public static Map flatGetImports(Definition def)
   {
      // Not merged: each definition's own import map, grouped by namespace, is stored under that
      // definition's base URI.
      Map flatMap = new HashMap(30);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.put(localDef.getDocumentBaseURI(), localDef.getImports());
      }
      return flatMap;
   }

   public static Map flatGetMessages(Definition def)
   {
      // Merged by message QName; clashing names across definitions overwrite one another in an
      // unspecified order.
      Map flatMap = new HashMap(30);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.putAll(localDef.getMessages());
      }
      return flatMap;
   }

   public static Map flatGetPortTypes(Definition def)
   {
      // Merged by port type QName, with the same overwrite behaviour as the other merged maps.
      Map flatMap = new HashMap(30);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.putAll(localDef.getPortTypes());
      }
      return flatMap;
   }

   public static Map flatGetServices(Definition def)
   {
      // Merged by service QName, with the same overwrite behaviour as the other merged maps.
      Map flatMap = new HashMap(31);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.putAll(localDef.getServices());
      }
      return flatMap;
   }

   public static Map flatGetTypes(Definition def)
   {
      // Keyed by document base URI. The value is null for a definition that has no types section.
      Map flatMap = new HashMap(30);
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();
         flatMap.put(localDef.getDocumentBaseURI(), localDef.getTypes());
      }
      return flatMap;
   }

   public static List flatGetSchemas(Definition def)
      throws MalformedURLException
   {
      // The result is a flat list of pairs, read two entries at a time. An inline schema gives
      // (base URI of its definition, schema Element). An import that could not be loaded gives
      // (external form of its location, null). For example, a definition with one inline schema
      // and one unloaded XSD import gives four entries: [baseURI, element, location, null].
      List schemaDefinitions = new ArrayList();
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();

         Types types = localDef.getTypes();
         if (types != null)
         {  
            List extElems = types.getExtensibilityElements();
            Iterator eeIter = extElems.iterator();
            while (eeIter.hasNext())
            {
               ExtensibilityElement ext = (ExtensibilityElement)eeIter.next();
               // Only unparsed extension elements are inspected; other extension types in the
               // types section are ignored.
               if (ext instanceof UnknownExtensibilityElement)
               {
                  Element possibleSchema =
                     ((UnknownExtensibilityElement)ext).getElement();
                  // Only the local name is matched, so an element named schema in any namespace is
                  // taken.
                  if (possibleSchema.getLocalName().equals("schema"))
                  {
                     schemaDefinitions.add(localDef.getDocumentBaseURI());
                     schemaDefinitions.add(possibleSchema);
                  }
               }
            }
         }

         Map imports = localDef.getImports();
         if (imports != null)
         {
            Iterator importIter = imports.values().iterator();
            while (importIter.hasNext())
            {
               List importList = (List)importIter.next();
               Iterator oneImportIter = importList.iterator();
               while (oneImportIter.hasNext())
               {
                  Import oneImport = (Import)oneImportIter.next();
                  // An import without a loaded definition but with a location is treated as an
                  // external schema document. Its location and the importing document's base URI
                  // are passed to XmlUtil.createEndpoint to get the address that is recorded.
                  if (oneImport.getDefinition() == null && oneImport.getLocationURI() != null)
                  {
                     Endpoint endp = XmlUtil.createEndpoint
                           (localDef.getDocumentBaseURI(), oneImport.getLocationURI());
                     schemaDefinitions.add(endp.toExternalForm());
                     // Null keeps the list in pairs and marks that no parsed element exists for
                     // this entry.
                     schemaDefinitions.add(null);
                  }
               }
            }
         }
      }
      
      return schemaDefinitions;
   }

   public static List flatGetRequiredUnknownExtElems (Definition def)
   {
      // Collects the unparsed extension elements flagged as required. It looks at the definition,
      // its types, each binding, binding operation, binding input, output and fault, each service
      // and each port. Messages and port types are not searched.
      List unknownList = new ArrayList();
      Iterator defIter = flatGetDefinitions(def).values().iterator();
      while (defIter.hasNext())
      {
         Definition localDef = (Definition)defIter.next();

         localGetRequiredUnknownExtElems (unknownList, localDef.getExtensibilityElements());
         if (localDef.getTypes() != null)
            localGetRequiredUnknownExtElems (unknownList, localDef.getTypes().getExtensibilityElements());

         // The bindings are copied to an array so they can be walked by index.
         Object[] bindings = localDef.getBindings().values().toArray();
         for (int i = 0; i < bindings.length; i++)
         {
            Binding binding = (Binding)bindings[i];

            localGetRequiredUnknownExtElems (unknownList, binding.getExtensibilityElements());
            
            Object[] operations = binding.getBindingOperations().toArray();
            for (int j = 0; j < operations.length; j++)
            {
               BindingOperation operation = (BindingOperation)operations[j];

               localGetRequiredUnknownExtElems (unknownList, operation.getExtensibilityElements());
               if (operation.getBindingInput() != null)
                  localGetRequiredUnknownExtElems (unknownList, operation.getBindingInput().getExtensibilityElements());
               if (operation.getBindingOutput() != null)
                  localGetRequiredUnknownExtElems (unknownList, operation.getBindingOutput().getExtensibilityElements());
               
               Object[] faults = operation.getBindingFaults().values().toArray();
               for (int k = 0; k < faults.length; k++)
               {
                  BindingFault fault = (BindingFault) faults[k];
                  localGetRequiredUnknownExtElems (unknownList, fault.getExtensibilityElements());                    
               }
            }
         }
         Object[] services = localDef.getServices().values().toArray();
         for (int i = 0; i < services.length; i++)
         {
            Service service = (Service)services[i];

            localGetRequiredUnknownExtElems (unknownList, service.getExtensibilityElements());               
            
            Object[] ports = service.getPorts().values().toArray();
            for (int j = 0; j < ports.length; j++)
            {
               localGetRequiredUnknownExtElems (unknownList, ((Port)ports[j]).getExtensibilityElements());                    
            }
         }
      }
      return unknownList;
   }

   /**
    * Appends an element to unknownList only when it is an UnknownExtensibilityElement whose
    * required flag is Boolean.TRUE. A null flag counts as not required.
    */
   private static final void localGetRequiredUnknownExtElems (List unknownList,
                                                       List extElems)
   {
      Iterator extIter = extElems.iterator();
      while (extIter.hasNext())
      {
         ExtensibilityElement extEl = (ExtensibilityElement)extIter.next();
         if (extEl instanceof UnknownExtensibilityElement &&
             extEl.getRequired() != null && extEl.getRequired().booleanValue())
         {
            unknownList.add(extEl);
         }
      }
   }

   /**
    * Check WSDL Syntax.
    * @param globalMap A Map containing maps of WSDL objects.
    * @exception Exception if check is not valid.
    */
   public static void checkWSDLSyntax(Map globalMap)
      throws Exception
   {
      // The four keys must map to non-null maps. The message, portType and binding maps are read
      // as holding only references that were never resolved, so any entry left in them is an
      // error.
      Map definitions = (Map)globalMap.get("definitions");
      Map messages = (Map)globalMap.get("message");
      Map portTypes = (Map)globalMap.get("portType");
      Map bindings = (Map)globalMap.get("binding");

      // Only the first leftover in iteration order is reported; the others are not listed.
      if (!messages.isEmpty())
      {
         Message message = (Message)messages.values().iterator().next();
         throw new WSDLException("INVALID_WSDL",
            "Referenced message not found: '" + message.getQName() + "'");
      }

      if (!portTypes.isEmpty())
      {
         PortType portType = (PortType)portTypes.values().iterator().next();
         throw new WSDLException("INVALID_WSDL",
            "Referenced portType not found: '" + portType.getQName() + "'");
      }

      if (!bindings.isEmpty())
      {
         Binding binding = (Binding)bindings.values().iterator().next();
         throw new WSDLException("INVALID_WSDL",
            "Referenced binding not found: '" + binding.getQName() + "'");
      }

      // Second phase: within each port type, the effective input names must be unique, and so must
      // the effective output names.
      Iterator defIter = definitions.values().iterator();
      while (defIter.hasNext())
      {
         Definition def = (Definition)defIter.next();

         Iterator pTypeIter = def.getPortTypes().values().iterator();
         while (pTypeIter.hasNext())
         {
            PortType portType = (PortType)pTypeIter.next();

            // Fresh maps for each port type, so the same names may appear again in another port
            // type.
            Map inputMap = new HashMap();
            Map outputMap = new HashMap();

            Iterator opIter = portType.getOperations().iterator();
            while (opIter.hasNext())
            {
               Operation operation = (Operation)opIter.next();

               // An undefined operation is one that is referenced but never declared in the port
               // type.
               if (operation.isUndefined())
               {
                  throw new WSDLException("INVALID_WSDL",
                     "Referenced operation not found: '" + operation.getName() +
                     "' in PortType: '" + portType.getQName() + "'");
               }
               OperationType operationType = operation.getStyle();
               Input input = operation.getInput();
               Output output = operation.getOutput();
               if (input != null)
               {
                  String inputName = input.getName();
                  // Unnamed inputs get the default name for their operation style. For example,
                  // request-response operation "getQuote" gets "getQuoteRequest", solicit-response
                  // gets "getQuoteResponse", and any other style gets the bare name. Two
                  // overloaded "getQuote" request-response operations with unnamed inputs both map
                  // to "getQuoteRequest" and fail below.
                  if ((inputName == null) || (inputName.length() == 0))
                  {
                     if (operationType.equals
                         (OperationType.REQUEST_RESPONSE))
                     {
                        inputName = operation.getName() + "Request";
                     }
                     else if (operationType.equals
                              (OperationType.SOLICIT_RESPONSE))
                     {
                        inputName = operation.getName() + "Response";
                     }
                     else
                     {
                        inputName = operation.getName();
                     }
                  }
                  // put returns the previous value for the key, so a non-null result means the
                  // name was already taken.
                  if (inputMap.put(inputName, input) != null)
                  {
                     throw new WSDLException("INVALID_WSDL",
                        "Duplicated input: '" + inputName + "' in operation: '" +
                        operation.getName() + "' in portType: '" +
                        portType.getQName() + "'");
                  }
               }
               if (output != null)
               {
                  String outputName = output.getName();
                  // Unnamed outputs get the matching default: "Response" for request-response,
                  // "Solicit" for solicit-response, or the bare operation name otherwise.
                  if ((outputName == null) || (outputName.length() == 0))
                  {
                     if (operationType.equals
                         (OperationType.REQUEST_RESPONSE))
                     {
                        outputName = operation.getName() + "Response";
                     }
                     else if (operationType.equals
                              (OperationType.SOLICIT_RESPONSE))
                     {
                        outputName = operation.getName() + "Solicit";
                     }
                     else
                     {
                        outputName = operation.getName();
                     }
                  }
                  if (outputMap.put(outputName, output) != null)
                  {
                     throw new WSDLException("INVALID_WSDL",
                        "Duplicated output: '" + outputName + "' in operation: '" +
                        operation.getName() + "' in portType: '" + portType.getQName() + "'");
                  }
               }
            }
         }
      }
   }

   /**
    * Get AddressLocationURI for Port.
    */
   public static String getAddressLocationURI(Port port)
   {
      // Returns the location of the first SOAP or HTTP address element among the port's
      // extensions. Other extensions are skipped, and null is returned when neither address is
      // present.
      String ret = null;

      Iterator extEL = port.getExtensibilityElements().iterator();

      while (extEL.hasNext())
      {
         ExtensibilityElement extE = (ExtensibilityElement)extEL.next();
         if ((extE instanceof SOAPAddress) == true)
         {
            SOAPAddress soapAddr = (SOAPAddress)extE;
            ret = soapAddr.getLocationURI();
            break;
         }
         else if ((extE instanceof HTTPAddress) == true)
         {
            HTTPAddress httpAddr = (HTTPAddress)extE;
            ret = httpAddr.getLocationURI();
            break;
         }
      }

      return ret;
   }

   /**
    * Compute and add parameter ordering for input and output messages.
    * @param inputMessage The message associated with the request part
    *       of the operation, <code>null</code> if input is absent.
    * @param outputMessage The message associated with the response part of
    *       the operation, <code>null</code> if output is absent.
    * @param ordering a <code>List</code> to populate with the parameter ordering
    *       for the operation. Names already contained in it are not added
    *       again.
    */
   public static void getOrdering(Message inputMessage, Message outputMessage,
      List ordering)
   {
      // A null message counts as having no parts. With a null order argument, getOrderedParts
      // returns the parts in the order the message defines.
      List inputParts = inputMessage == null ? Collections.EMPTY_LIST :
         inputMessage.getOrderedParts(null);
      List outputParts = outputMessage == null ? Collections.EMPTY_LIST :
         outputMessage.getOrderedParts(null);

         // Seeded from the caller's list so names already there are never added again. For
         // example, input parts [a, b] and output parts [result, b, c] added to an empty list give
         // [a, b, c].
         final HashSet processedNames = new HashSet(ordering);
         for (java.util.Iterator i = inputParts.iterator(); i.hasNext();)
         {
            final Part curPart = (Part)i.next();
            final String partName = curPart.getName();
            if (!processedNames.contains(partName))
            {
               ordering.add(partName);
               processedNames.add(partName);
            }
         }
         // The first output part is dropped even if it also appears among the inputs.
         java.util.Iterator outIter = outputParts.iterator();
         // the first output part is not part of the ordering
         if (outIter.hasNext())
            outIter.next();
         for (java.util.Iterator i = outIter; i.hasNext();)
         {
            final Part curPart = (Part)i.next();
            final String partName = curPart.getName();
            if (!processedNames.contains(partName))
            {
               ordering.add(partName);
               processedNames.add(partName);
            }
         }
   }

   /**
    * Returns true if the input and output definitions describe the same
    * type, so that a single in/out part can be made out of the two parts.
    * @param inElementName An input element name
    * @param inputTypeName  An input type name
    * @param outElementName An output element name
    * @param outputTypeName  An output type name
    * @param schema The schema used to look up the elements.
    * @return <code>true</code> if input and output have the same type.
    */
   public static boolean isPartInOut(QName inElementName, QName inputTypeName,
                                     QName outElementName, QName outputTypeName,
                                     Schema schema)
                                     throws SchemaException
   {
      // Three cases are checked in order: equal non-null type names; then, when there is an input
      // element, equal element names or equal names of the two elements' schema types; then, when
      // only input is type based, the input type name against the output element's type name. A
      // type with a null name, such as an anonymous type, never makes the part in/out. All-null
      // input names give false.
      boolean inout = false;

      if (inputTypeName != null && inputTypeName.equals(outputTypeName))
      {
         inout = true;
      }
      else if (inElementName != null)
      {
         if (inElementName.equals(outElementName))
         {
            inout = true;
         }
         else if (outElementName != null)
         {
            // Both elements are looked up in the given schema, and their results are used without
            // a null check.
            Member inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, inElementName);
            Member outSchemaElement =  XMLSchemaUtil.getSchemaElement(schema, outElementName);
            Type inSchemaType = inSchemaElement.getType();
            Type outSchemaType = outSchemaElement.getType();

            if (inSchemaType != null &&
                outSchemaType != null &&
                inSchemaType.getName() != null &&
                inSchemaType.getName().equals(outSchemaType.getName())
               )
            {
               inout = true;
            }
         }
      }
      else if (inputTypeName != null && outElementName != null)
      {
        
         Member outSchemaElement =  XMLSchemaUtil.getSchemaElement(schema, outElementName);
         Type outSchemaType = outSchemaElement.getType();

            if (outSchemaType != null &&
               inputTypeName.equals(outSchemaType.getName())
            )
            {
               inout = true;
            }
        
      }
      return inout;
   }

   public static Part getInputWrappedPart(Operation oper, Schema schema)
      throws SchemaException
   {
      // Returns null when the operation has no input; otherwise the input message goes through the
      // name-based check.
      if (oper.getInput() != null)
         return getWrappedPart(oper, oper.getInput().getMessage(), schema, true);
      else
         return null;
   }

   public static Part getInputWrappedPart(BindingOperation bindingOperation,
      Schema schema) throws SchemaException
   {
      // Uses the first soap:body of the binding input to decide which part to check. More than one
      // listed part falls back to the operation-only check. Exactly one listed part restricts the
      // check to that part, with no fallback if it fails. No soap:body, or an empty or null parts
      // list, falls through to the operation-only check.
      Operation operation = bindingOperation.getOperation();

      BindingInput bi = bindingOperation.getBindingInput();
      if (null != bi)
      {
         List biEE = bi.getExtensibilityElements();
         SOAPBody soapBodyEE = null;
         if ((null != biEE) && (0 != biEE.size()))
         {
            for (int i = 0; i < biEE.size(); i++)
            {
               Object extElement = biEE.get(i);
               if ((null != extElement) && (extElement instanceof SOAPBody))
               {
                  soapBodyEE = (SOAPBody)extElement;
                  break;
               }
            }
         }
         if (null != soapBodyEE)
         {
            List parts = soapBodyEE.getParts();
            if ((null != parts) && (parts.size() > 1))
            {
               return getInputWrappedPart(operation, schema);
            }

            Input input = operation.getInput();
            String part = (null != parts) && (parts.size() == 1)
               ? (String)parts.get(0) : null;
            if (null != part)
            {
               // The message may be null when the operation has no input, in which case the
               // named-part check returns null.
               return getWrappedPart(operation,
                  (null == input) ? null : input.getMessage(), schema,
                     true/*isInput*/, part);
            }
         }
      }

      // An operation of null gives null instead of a lookup.
      if (null != operation)
         return getInputWrappedPart(operation, schema);
      else
         return null;
   }

   public static Part getOutputWrappedPart(Operation oper, Schema schema)
      throws SchemaException
   {
      // Output counterpart of the input check. No operation-name prefix is required here, because
      // isInput is false.
      if (oper.getOutput() != null)
         return getWrappedPart(oper, oper.getOutput().getMessage(), schema,
            false);
      else
         return null;
   }

   /**
    * Decides whether the message follows wrapped style. A parameterOrder on the operation rules it
    * out. The part taken is "parameters", then "body", then the only part. The part must reference
    * an element. For input, the element's local name must start with the operation name, so
    * "getQuoteRequest" passes for "getQuote" but "quote" does not. Finally, the element's type
    * must pass canBeWrapper.
    */
   private static Part getWrappedPart(Operation oper, Message message,
      Schema schema, boolean isInput)
      throws SchemaException
   {
      // If parameter order is described, then no wrapper.
      if (oper.getParameterOrdering() != null) return null;
      // If no message of operation description, no wrapper.
      if (message == null) return null;

      // Part named "parameters" or "body" or the only part in message.
      Part parametersPart = message.getPart("parameters");
      if (parametersPart == null)
         parametersPart = message.getPart("body");
      if (parametersPart == null && message.getParts().size() == 1)
         parametersPart =
            (Part) message.getParts().values().iterator().next();
      if (parametersPart == null) return null;

      // <part> must refer to an element.
      final QName elementName = parametersPart.getElementName();
      if (elementName != null) // <part> refers to <element>
      {
         if (isInput &&
            !elementName.getLocalPart().startsWith(oper.getName()))
            return null;

         // <element> must be of a type that can be a wrapper.
         final Member schemaElement = XMLSchemaUtil.getSchemaElement(
            schema, elementName);
         Type schemaType = schemaElement.getType();
            
         if (schemaType != null && canBeWrapper(schemaType))
            return parametersPart;
      }

      return null;
   }

   /**
    * Same element and type checks as the other overload, but only for the named part, and without
    * the parameterOrder check or the fallback part names.
    */
   private static Part getWrappedPart(Operation oper, Message message,
      Schema schema, boolean isInput, String part) throws SchemaException
   {
      if ((null == message) || (null == part))
         return null;

      // Part with the given name.
      Part parametersPart = message.getPart(part);
      if (null == parametersPart)
         return null;

      // <part> must refer to an element.
      final QName elementName = parametersPart.getElementName();
      if (elementName != null) // <part> refers to <element>
      {
         if (isInput &&
            !elementName.getLocalPart().startsWith(oper.getName()))
            return null;

         // <element> must be of a type that can be a wrapper.
         final Member schemaElement = XMLSchemaUtil.getSchemaElement(
            schema, elementName);
         Type schemaType = schemaElement.getType();
            
         if (schemaType != null && canBeWrapper(schemaType))
            return parametersPart;
      }

      return null;
   }

   public static List fetchWrapperMembers(Type t)
   {
      // Returns a new list each time. It is empty when the type cannot be a wrapper or has no
      // subconstructs. Only MEMBER subconstructs are kept, in schema order, each passed through
      // XMLSchemaUtil.dereferenceMember.
      final ArrayList ret = new ArrayList();
      if (canBeWrapper (t))
      {
         final SchemaConstruct[] members = t.getSubconstructs();
         if (members != null)
         {
            for (int i = 0; i < members.length; i++)
            {
               if (members [i].getConstructType() ==
                   SchemaConstruct.ConstructType.MEMBER)
               {   
                  final Member m =
                     XMLSchemaUtil.dereferenceMember((Member)members[i]);
                  ret.add(m);
               }
            }
            return ret;
         }
      }
      return ret;
   }

   /**
    * Type can be wrapper if it is of kind SEQUENCE or ALL
    * and does not have attributes.
    * @return <code>true</code> if wrapper.
    */
   private static boolean canBeWrapper(Type t)
   {
      // A null attribute array counts as no attributes. A sequence with one attribute therefore
      // fails, as does any type that is not a sequence or all.
      if ((t.getKind() != Type.SEQUENCE) && 
          (t.getKind() != Type.ALL))
         return false;
      else if (t.getAttributes() == null || t.getAttributes().length == 0)
         return true;
      else
         return false;
   }

   /**
    * Builds PartInfo entries from wrapper members: 1 for input only, 2 for output only, 3 for
    * in/out. Input members come first, and duplicate local names are dropped. An output member
    * named like an input either upgrades that entry to 3 or adds a separate "name_out" entry.
    * Among outputs with new names, the first is skipped and only recorded. For example, inputs [a,
    * b] and outputs [ret, b, c] with the same type for b give a(1), b(3), c(2), and ret is left
    * out.
    */
   public static SOAPMethodInfo.PartInfo[] mergePartInfos(List inWrapperMembers,
                                             List outWrapperMembers,
                                             Schema schema,
                                             List ordering,
                                             Map mimeAttachmentsPart)
   throws SchemaException
   {
      final Set processedNames = new HashSet();

      final List newPartInfos = new ArrayList();

      for (final Iterator it = inWrapperMembers.iterator(); it.hasNext();)
      {
         final Member m = (Member)it.next();
         final String memberName = m.getName().getLocalPart();
         if (!processedNames.contains(memberName))
         {
            SOAPMethodInfo.PartInfo newPartInfo =
               new SOAPMethodInfo.PartInfo();
            newPartInfo.partName = memberName;
            newPartInfo.partType = 1;
            newPartInfo.inSchemaElement = m;
            newPartInfo.inSchemaType = m.getType();

            // Members listed in mimeAttachmentsPart are marked as attachments and given the mapped
            // MIME type.
            if (mimeAttachmentsPart.containsKey(memberName))
            {
               newPartInfo.isAttachment = true;
               newPartInfo.mimeType =
                  (String)mimeAttachmentsPart.get(memberName);
            }

            newPartInfos.add(newPartInfo);
            processedNames.add(memberName);
         }
      }

      // The skipped member is the first output whose name is not an input name, not necessarily
      // the first output member.
      boolean returnPartSkipped = false;
      for (final Iterator it = outWrapperMembers.iterator(); it.hasNext();)
      {
         final Member m = (Member)it.next();
         final String memberName = m.getName().getLocalPart();
         if (processedNames.contains(memberName))
         {
            SOAPMethodInfo.PartInfo desired = null;
            // Searches by partName; a later match replaces an earlier one.
            for (final Iterator newPartInfosIt = newPartInfos.iterator();
                 newPartInfosIt.hasNext();)
            {
               SOAPMethodInfo.PartInfo current = 
                  (SOAPMethodInfo.PartInfo)newPartInfosIt.next();
               
               if (memberName.equals(current.partName))
                  desired = current;
            }
            if (desired != null)
            {
               desired.outSchemaElement = m;
               desired.outSchemaType = m.getType();

               // Only element names are passed, so the check uses equal element QNames or equal
               // named schema types. Equal local names with different namespaces still need
               // matching types.
               final boolean inout = isPartInOut(desired.inSchemaElement.getName(),
                                                 null,
                                                 desired.outSchemaElement.getName(),
                                                 null,
                                                 schema);
               if (inout)
               {
                  desired.partType = 3;
               }
               else
               {
                  SOAPMethodInfo.PartInfo newPartInfo = new SOAPMethodInfo.PartInfo();
            
                  // The suffix keeps the output-only entry distinct from the input entry that has
                  // the same name but a different type.
                  newPartInfo.partName = memberName + "_out";
                  newPartInfo.outSchemaElement = m;
                  newPartInfo.outSchemaType = m.getType();
                  newPartInfo.partType = 2;

                  if (mimeAttachmentsPart.containsKey(memberName))
                  {
                     newPartInfo.isAttachment = true;
                     newPartInfo.mimeType =
                        (String)mimeAttachmentsPart.get(memberName);
                  }
                  newPartInfos.add(newPartInfo);
               }
            }
         }
         else
         {
            if (!returnPartSkipped)
            {
               // The name is recorded so that the attachment pass below can still remove it from
               // the ordering.
               processedNames.add(memberName);
               returnPartSkipped = true;
               continue;
            }
            SOAPMethodInfo.PartInfo newPartInfo = new SOAPMethodInfo.PartInfo();
            
            newPartInfo.partName = memberName;
            newPartInfo.outSchemaElement = m;
            newPartInfo.outSchemaType = m.getType();
            newPartInfo.partType = 2;

            if (mimeAttachmentsPart.containsKey(memberName))
            {
               newPartInfo.isAttachment = true;
               newPartInfo.mimeType =
                  (String)mimeAttachmentsPart.get(memberName);
            }
            newPartInfos.add(newPartInfo);
         }
         processedNames.add(memberName);
      }

      // Every name seen here, the skipped output included, is removed from the caller's ordering
      // when it is an attachment. This changes the caller's list in place.
      for (final Iterator processedNamesIt = processedNames.iterator();
          processedNamesIt.hasNext();)
      {
         final String name = (String)processedNamesIt.next();
         if (mimeAttachmentsPart.containsKey(name))
         {
            if (ordering.contains(name))
               ordering.remove(name);
         }
      }
      
      return (SOAPMethodInfo.PartInfo[])newPartInfos.toArray(EMPTY_PARTINFOS);
   }

   /**
    * Shared zero-length array that only gives toArray its element type; a non-empty list still
    * yields a correctly sized new array.
    */
   private static final SOAPMethodInfo.PartInfo[] EMPTY_PARTINFOS =
      new SOAPMethodInfo.PartInfo[0];

   /**
    * XML Schema's base64Binary and hexBinary type names, compared against schema type names by
    * isBase64.
    */
   public static final QName BASE64_BINARY_TYPE =
      new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
   public static final QName HEX_BINARY_TYPE =
      new QName("http://www.w3.org/2001/XMLSchema", "hexBinary");


   /**
    * Follows the base-type chain until getBaseType returns null. Returns true when the type or any
    * ancestor is named base64Binary or hexBinary, so hex-encoded types count too. A null type
    * gives false.
    */
   public static boolean isBase64(Type type)
   {
      while (type != null)
      {
         if (BASE64_BINARY_TYPE.equals(type.getName()) || HEX_BINARY_TYPE.equals(type.getName()))
         {
            return true;
         }
         else
         {
            type = type.getBaseType();
         }
      }
      return false;
   }
}
