/*
 * Builds the HTML invocation form for one operation described by a WSDL and writes it as the HTTP
 * response. process resolves the operation, builds the page skeleton with hidden context fields,
 * and then renders one form row per input part through processPart. processConstruct recurses
 * through the schema, calling processAttributes for attribute rows and itself for child
 * constructs. Along the way it fills four pieces of instance state: the type labels used, the
 * types being expanded, the prefix-to-namespace map and the onload script body. All four are reset
 * or replaced at the start of process, so they belong to a single page build, and process must run
 * before the rendering helpers.
 */
package com.ixretia.web.invocation;

import com.garnetor.Namespaces;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.management.console.web.util.wsdl.WsdlHelper;
import com.ixretia.web.invocation.dom.Document;
import com.ixretia.web.invocation.dom.Element;
import com.ixretia.web.invocation.dom.Text;
import com.ixretia.web.invocation.utils.DoubleMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;
import org.ixretia.logging.Category;

/**
 * Creates HTML page with WebForm for web service invocation.
 */

class InputPage {
    private static final Category cat = Category.getCategory(InputPage.class.getName());

    /**
     * Type labels met while rendering; after all parts are done, they are passed to TypeHelper to
     * emit the type-specific script.
     */
    private Set usedTypes;

    /**
     * Types whose subconstructs are being rendered on the current recursion path; a type found
     * here again is not expanded a second time, which stops recursive schemas from looping
     * forever.
     */
    private Set expandingTypes;

    /**
     * Passed to DoubleMap when building the map and when iterating prefixes, whereas lookups by
     * namespace pass NAME_SPACE_PREFIX.
     */
    private static final boolean PREFIX_NAME_SPACE = true;

    private static final boolean NAME_SPACE_PREFIX = false;

    /**
     * Maps prefixes to namespace URIs for this page; seeded from the WSDL definition, grown by
     * addNewPrefix, and finally emitted as "x." hidden inputs.
     */
    DoubleMap prefixNameSpace;

    /**
     * Returns the well-known prefix for the namespace if one exists and is still free; otherwise
     * it tries "ns0", "ns1", and so on until it finds one not yet used. For example, if "ns0" is
     * already taken, the namespace gets "ns1". The chosen pair is stored in the map before
     * returning, so the next call sees the prefix as taken.
     */
    private static String addNewPrefix(DoubleMap prefixNameSpace, String nameSpace) {
        String prefix = (String) Namespaces.wellKnownNS.get(nameSpace);
        // However, in case there are more name spaces whose prefix is e.g. "wsdl", then something
        // new must be introduced
        if (prefix == null || prefixNameSpace.containsX(prefix)) {
            // The counter restarts at zero on every call, so the search always picks the lowest
            // free "ns" number.
            int count = 0;
            do {
                prefix = "ns" + count++;
            } while (prefixNameSpace.containsX(prefix));
        }
        prefixNameSpace.put(prefix, nameSpace);
        return prefix;
    }

    /**
     * Renders the invocation form for the requested operation.
     * 
     */
    void process(Connection connection) throws IOException {
        URI inputURI = connection.getURI();
        OutputMessage responseMessage = connection.getOutputMessage();

        // Get WSDL Helper
        WsdlHelper wsdlHelper = null;
        WsdlHelper.OperationInfo opInfo = null;
        SOAPMethodInfo sInfo = null;

        Element head = null;
        Element body = null;
        Document doc = null;
        Element mainForm = null;
        Element contentTable = null;
        Element script;

        // Link to wsdl document
        String wsdlLink = inputURI.getParameter("p.wsdlUrl");
        // Without a WSDL URL there is no operation to render, so the service list is shown
        // instead.
        if (wsdlLink == null) {
            OperationsPage.listServices(responseMessage, inputURI);
            return;
        }

        // Specifies my name in actual service
        String name = ConsoleRawService.getServicePath(inputURI);
        try {
            // An IllegalArgumentException from either call means the operation was not resolved,
            // and the operation list is shown. Any other exception produces an error page. Either
            // way, rendering stops.
            wsdlHelper = new WsdlHelper(wsdlLink, name);
            opInfo = wsdlHelper.getOperationInfo(inputURI);
        } catch (IllegalArgumentException ex) {
            // the operation could not be resolved, so list the available operations instead
            OperationsPage.listOperations(responseMessage, wsdlLink, wsdlHelper);
            return;
        } catch (Exception e) {
            // the WSDL could not be used, display an ErrorPage
            ErrorPage.create(responseMessage, e);
            return;
        }

        // Specifies servicelink to connect to
        String serviceLink = ConsoleRawService.getParameterValue(inputURI, "p.serviceUrl");

        // The map is rebuilt on every request, so prefixes added for one page never leak into the
        // next.
        prefixNameSpace = new DoubleMap(wsdlHelper.getDefinition().getNamespaces(), PREFIX_NAME_SPACE);

        // The page can only be built once the operation has resolved to method info.
        if (opInfo == null) {
            ErrorPage.create(responseMessage, "Specified operation not found!");
            return;
        }
        sInfo = opInfo.getMethodInfo();

        // Both sets are reset here, because processConstruct reads and fills them and depends on
        // starting empty.
        usedTypes = new HashSet();
        expandingTypes = new HashSet();
        // The head carries the external application script plus an empty inline script element,
        // which is filled only after every part has been processed.
        head = ConsoleRawService
                .getHeadElement("HTTP Ixretia Server Invocation Console - " + ConsoleRawService.getNiceMethodName(sInfo))
                .add(new Element("script").addAttribute("language", "JavaScript").addAttribute("type", "text/javascript")
                        .addAttribute("src", "admin/console/invocation/application.js").add(new Text("")))
                .add(script = new Element("script").addAttribute("type", "text/javascript").addAttribute("language", "JavaScript"));
        // The hidden p.* inputs below carry the WSDL, service, port, operation and SOAP action
        // back with the submission. Parameter rows are later appended into contentTable, which
        // sits between these inputs and the submit button.
        doc = ConsoleRawService.getDocument(head);

        // Document body
        doc.getRoot().add(
                ConsoleRawService.setLogoStart(body = new Element("body")).addAttribute("onload", "validateOnLoad()").add(
                        new Element("div").addAttribute("class", "title").add(new Text("Service URL:")))
                        .add(new Text(serviceLink)).add(new Element("div").addAttribute("class", "title").add(new Text("Operation:")))
                        .add(
                                new Element("table").addAttribute("cellspacing", "0").addAttribute("cellpadding", "0")
                                        .addAttribute("class", "listTable").add(
                                                new Element("tr").addAttribute("class", "groupListHeader").add(
                                                        new Element("th").addAttribute("class", "listHeadCell2").add(new Text(
                                                                "Service"))).add(
                                                        new Element("th").addAttribute("class", "listHeadCell2").add(new Text(
                                                                "Port"))).add(
                                                        new Element("th").addAttribute("class", "listHeadCell2").add(new Text(
                                                                "Operation"))).add(
                                                        new Element("th").addAttribute("class", "listHeadCell2").add(new Text(
                                                                "Style"))).add(
                                                        new Element("th").addAttribute("class", "listHeadCell2").add(new Text(
                                                                "Encoding")))).add(
                                                new Element("tr").addAttribute("class", "listEven").add(
                                                        new Element("td").addAttribute("class", "listCell").add(new Text(opInfo
                                                                .getServiceName()))).add(
                                                        new Element("td").addAttribute("class", "listCell").add(new Text(opInfo
                                                                .getPortName()))).add(
                                                        new Element("td").addAttribute("class", "listCell").add(new Text(ConsoleRawService
                                                                .getNiceMethodName(sInfo)))).add(
                                                        new Element("td").addAttribute("class", "listCell").add(new Text(ConsoleRawService
                                                                .getMethodStyleText(sInfo)))).add(
                                                        new Element("td").addAttribute("class", "listCell").add(new Text(ConsoleRawService
                                                                .getMethodEncodingText(sInfo)))))).add(
                            mainForm = new Element("form").addAttribute("method", "post").addAttribute("action", name).add(
                                    new Element("input").addAttribute("name", "p.encoding").addAttribute("type", "hidden")
                                            .addAttribute("value", "doclit")
                            ).add(
                                    new Element("input").addAttribute("name", "p.serviceUrl").addAttribute("type", "hidden")
                                            .addAttribute("value", serviceLink)
                            ).add(
                                    new Element("input").addAttribute("name", "p.wsdlUrl").addAttribute("type", "hidden")
                                            .addAttribute("value", wsdlLink)
                            ).add(
                                    new Element("input").addAttribute("name", "p.serviceName").addAttribute("type", "hidden")
                                            .addAttribute("value", opInfo.getServiceName())
                            ).add(
                                    new Element("input").addAttribute("name", "p.portName").addAttribute("type", "hidden").addAttribute("value", opInfo.getPortName())
                            ).add(
                                    new Element("input").addAttribute("name", "p.operationName").addAttribute("type", "hidden")
                                            .addAttribute("value", opInfo.getMethodName())
                            ).add(
                                    new Element("input").addAttribute("name", "p.soapAction").addAttribute("type", "hidden")
                                            .addAttribute("value", opInfo.getNormalizedSoapAction())
                            ).add(
                                    contentTable = new Element("table").add(new Text("")).addAttribute("cellspacing", "0").addAttribute("cellpadding", "0").addAttribute("class", "formTable")
                            ).add(
                                    new Element("div").addAttribute("class", "submit").add(
                                            new Element("input").addAttribute("tabindex", "1")
                                            .addAttribute("type", "submit")
                                            .addAttribute("value", "Perform call")
                                            .addAttribute("class", "submit")
                                    )
                            )
                        )
        );
        // <script>
        onLoadBody = new StringBuffer("\n" +
                "var oldValue;\n" +
                "function onFocus (input) {\n" +
                "  oldValue = input.value;\n" +
                "}\n" +
                "\n" +
                "function onBlur (input) {\n" +
                "  if (oldValue != input.value)\n" +
                "    selectParentFilters(input);\n" +
                "}\n" +
                "\n" +
                "function validateOnLoad(){");

        // Only parts whose partType has its lowest bit set get a row. paramOrder counts just those
        // parts, so the first rendered part is order 0 even if earlier parts were skipped.
        SOAPMethodInfo.PartInfo[] parts = sInfo.parts;
        int paramOrder = 0;
        for (int i = 0; i < parts.length; i++) {
            SOAPMethodInfo.PartInfo part = parts[i];
            if ((part.partType & 1) > 0) 
                contentTable.add(processPart(part, paramOrder++));
        }
        // processConstruct appends validator calls into validateOnLoad while the parts are
        // rendered, so the function can only be closed after the loop.
        onLoadBody.append("\n}\n");

        // This runs after all parts are processed, so the list includes the prefixes that
        // addNewPrefix created during rendering. Each prefix becomes a hidden "x.<prefix>" field
        // whose value is its namespace URI.
        for (Iterator it = prefixNameSpace.iterator(PREFIX_NAME_SPACE); it.hasNext();) {
            String prefix = (String) it.next();
            String uri = (String) prefixNameSpace.getXy(prefix);
            mainForm.add(
                    new Element("input")
                            .addAttribute("name", "x." + prefix)
                            .addAttribute("type", "hidden")
                            .addAttribute("value", uri)
            );
        }

        // The script for the used types comes before the onload body, which holds the accumulated
        // handler functions. The body text is marked unescaped so the script is emitted as
        // written.
        script
                .add(TypeHelper.getUsedTypesScript(usedTypes))
                .add(new Text(onLoadBody.toString()).setUnEscaped(true));

        // Send response
        ConsoleRawService.setLogoEnd(body);
        // The whole page is serialized and written in a single write, after status and content
        // type are set.
        responseMessage.setStatusCode(HttpURLConnection.HTTP_OK);
        responseMessage.setContentType("text/html");
        responseMessage.write(doc.serialize().getBytes());
    }

    /**
     * Replaced with a new buffer at the start of each process call; processConstruct appends to
     * whichever buffer is current.
     */
    private StringBuffer onLoadBody = new StringBuffer();

    /**
     * A part is described either by a schema element or by a schema type, and the element wins
     * when both are present. Top-level parts have an empty parent id and start at occurrence 0.
     */
    private Element processPart(SOAPMethodInfo.PartInfo part, int paramOrder) {
        SchemaConstruct c = (SchemaConstruct) (part.inSchemaElement != null ? part.inSchemaElement : part.inSchemaType);
        return processConstruct(c, "", paramOrder, 0, defaultProperties);
    }

    /**
     * Occurrence bounds and choice flag that a parent passes to each child row; they decide
     * whether the row's selector is a radio or a checkbox and whether it is mandatory.
     */
    private static class SubConstructProperties {
        int minOccurs = 1;

        int maxOccurs = 1;

        boolean isChoice = false;
    }

    /**
     * Shared defaults for top-level parts: exactly one occurrence, not a choice, so every part row
     * starts checked as mandatory.
     */
    private static final SubConstructProperties defaultProperties = new SubConstructProperties();

    /**
     * Builds one table row: a caption, a selector input, and a value cell whose content depends on
     * the type kind. The row's id combines the parent id, namespace prefix, local name, order and
     * occurrence index, which keeps repeated and nested rows distinct. Complex kinds recurse into
     * child rows.
     */
    private Element processConstruct(SchemaConstruct c, String parentId, int paramOrder, int occurIndex, SubConstructProperties properties) {
        // References are resolved first, so the name and type below come from the construct
        // actually referred to.
        c = XMLSchemaUtil.dereferenceConstruct(c);

        QName qName = c.getName();
        Type type = null;
        String paramPrefix = null;
        // Types and members both produce "e." field names, while attributes produce "a." names;
        // the server side tells elements from attributes by this prefix.
        if (c instanceof Type) {
            type = (Type) c;
            paramPrefix = "e.";
        } else if (c instanceof Member) {
            Member member = null;
            member = (Member) c;
            type = member.getType();
            paramPrefix = "e.";
        } else if (c instanceof Attribute) {
            Attribute attr = null;
            attr = (Attribute) c;
            type = attr.getType();
            paramPrefix = "a.";
        }
        int code = type.getKind();

        String prefix = null;
        String local = null;

        // resolve the namespace prefix of the name
        if (qName != null) {
            String nameSpace = null;
            local = qName.getLocalPart();
            nameSpace = qName.getNamespaceURI();
            prefix = (String) prefixNameSpace.get(nameSpace, NAME_SPACE_PREFIX);
            if (prefix == null) {
                prefix = addNewPrefix(prefixNameSpace, nameSpace);
            }
        }
        String myId = Element.Cypher.code(parentId, prefix, local, paramOrder, occurIndex);

        String typeLabel = null;
        // An anonymous type has no name, so the construct's local name is used as its label.
        if (type.getName() == null)
            typeLabel = local;
        else
            typeLabel = type.getName().getLocalPart();
        usedTypes.add(typeLabel);
        String shortHint = TypeHelper.getShortHint(typeLabel);
        if (shortHint == null)
            shortHint = typeLabel;

        String longHint = TypeHelper.getLongHint(typeLabel);
        Element caption;
        // When TypeHelper has a long hint for the label, the type name in the caption becomes a
        // link that opens the type information; otherwise it is plain text.
        if (longHint != null) {
            caption = new Element("td").addAttribute("class", "caption").add(new Text(local + ": "))
                    .add(
                            new Element("a").addAttribute("href", "javascript:void(0)")
                                    .addAttribute("onclick", "openTypeInfo('" + typeLabel + "')")
                                    .add(new Text(typeLabel))
                    );
        } else {
            caption = new Element("td").addAttribute("class", "caption").add(new Text(local + ": " + typeLabel));
        }
        Element chOrRadio;
        Element cell;
        // The row id is "o." plus myId and the selector id is "c." plus myId. The value cell
        // created here can be replaced by processAttributes.
        Element row = new Element("tr")
                .addAttribute("id", "o." + myId)
                .add(caption)
                .add(
                        new Element("td").addAttribute("class", "action").add(
                                chOrRadio = new Element("input").addAttribute("tabindex", "0")
                                .addAttribute("id", "c." + myId)
                        )
                ).add(cell = new Element("td"));
        PushedElement pushed;
        // When there are attributes, their rows fill the cell and a fresh inner cell is returned
        // for the construct's own value. shiftedOrder then starts child numbering after the
        // attributes, so ids stay distinct: with two attributes, the first child element gets
        // order 2.
        pushed = processAttributes(cell, type.getAttributes(), myId);
        int shiftedOrder = pushed.size;
        cell = pushed.newElement;

        // create proper radio-scheme (according to whether it is, or isn't a "choice")
        if (properties.isChoice) {
            chOrRadio.addAttribute("name", "h." + parentId.substring(0, parentId.length()))
                    .addAttribute("type", "radio")
                    .addAttribute("class", "radio")
                    .addAttribute("value", "e." + myId)
                    .addAttribute("title", "Select one");
            if (paramOrder == 0)
                chOrRadio.addAttribute("checked", "checked");
        } else {
            chOrRadio.addAttribute("name", "c." + myId)
                    .addAttribute("type", "checkbox")
                    .addAttribute("class", "checkbox")
            ;
            // Occurrences below minOccurs are checked and marked mandatory. For example, with
            // minOccurs 1 only occurrence 0 is mandatory, and occurrences 1 and up are optional.
            // With minOccurs 0, no occurrence is mandatory.
            if (occurIndex < properties.minOccurs) {
                chOrRadio.addAttribute("checked", "checked")
                        .addAttribute("onclick", "readonlyRadio(this)")
                        .addAttribute("title", "Mandatory parameter");
            } else
                chOrRadio.addAttribute("title", "Optional parameter");
        }

        // The kind codes are grouped by which control they get: a text input, a nested table of
        // children, a select list, or a textarea. Any other kind only prints its code.
        switch (code) {
            case 16:
            case 19:

                // A type with a validator is checked once when the page loads, through
                // validateOnLoad, and again on every key release in its input.
                String validator = TypeHelper.getValidator(typeLabel);
                if (validator != null) {
                    onLoadBody.append("\n  validate_").append(typeLabel).append("(document.getElementById('").append(paramPrefix).append(myId).append("'));");
                }

                // Simple element
                Element text;
                cell.addAttribute("class", "value")
                        .add(
                                text = new Element("input")
                                        .addAttribute("id", paramPrefix + myId)
                                        .addAttribute("name", paramPrefix + myId)
                                        .addAttribute("type", "text")
                                        .addAttribute("class", "text")
                                        .addAttribute("tabindex", "1")
                                        .addAttribute("onfocus", "onFocus(this)")
                                        .addAttribute("onblur", "onBlur(this)")
                                        .addAttribute("title", shortHint)
                        );
                if (validator != null)
                    text.addAttribute("onkeyup", "validate_" + typeLabel + "(this)");
                break; // End of simple type

            case 18:
            case 35:
            case 37:
            case 38:

                // Complex element
                SchemaConstruct[] subconstructs = type.getSubconstructs();
                // The expansion goes ahead only if the type is not already on the expansion path,
                // since add returns false for a duplicate. The type is removed again afterwards,
                // so the same type can still be expanded in a sibling branch.
                if (subconstructs != null && expandingTypes.add(type)) {
                    Element tbody = null;

                    // The child table is only created when there is at least one subconstruct;
                    // with none, the loop below does not run and tbody is never used.
                    if (subconstructs.length > 0)
                        cell.addAttribute("class", "form").add(
                                new Element("table").addAttribute("cellspacing", "0").addAttribute("cellpadding", "0").addAttribute("class", "formTable").add(tbody = new Element("tbody"))
                        );

                    for (int i = 0; i < subconstructs.length; i++) {
                        SchemaConstruct cSub = null;
                        cSub = subconstructs[i];
                        SubConstructProperties subProperties = new SubConstructProperties();

                        // A child that is not repeatable cannot supply occurrence bounds, so the
                        // row stops at a message. The type is removed from expandingTypes before
                        // the early return, so it is not blocked elsewhere.
                        if (!(cSub instanceof RepeatableSchemaConstruct)) {
                            cell.add(new Text("Subconstruct not an instance Member: " + cSub));
                            expandingTypes.remove(type);
                            return row;
                        }
                        RepeatableSchemaConstruct sub = (RepeatableSchemaConstruct) cSub;
                        subProperties.minOccurs = sub.getMinOccurs();
                        subProperties.maxOccurs = sub.getMaxOccurs();
                        // Children of kinds 38 and 18 are rendered as choice alternatives
                        // (radios); all others get checkboxes.
                        subProperties.isChoice = (code == 38 || code == 18);

                        // maxOccurs of -1 means unbounded
                        if (subProperties.maxOccurs == -1) {
                            // An unbounded child renders max(minOccurs, 1) rows followed by an
                            // "Add a line" button that records the last rendered index. For
                            // example, minOccurs 2 renders occurrences 0 and 1, and the button's
                            // index is "1"; minOccurs 0 renders one optional row, and the index is
                            // "0".
                            int minOccurs = subProperties.minOccurs == 0 ? 1 : subProperties.minOccurs;
                            int index;
                            for (index = 0; index < minOccurs; index++) {
                                Element subelement = processConstruct(sub, myId, i + shiftedOrder, index, subProperties);
                                tbody.add(subelement);
                            }
                            tbody.add(
                                    new Element("tr").add(
                                            new Element("td").addAttribute("class", "control").add(
                                                    new Element("input").addAttribute("tabindex", "1")
                                                    .addAttribute("type", "button")
                                                    .addAttribute("class", "button")
                                                    .addAttribute("value", "Add a line")
                                                    .addAttribute("title", "Adds one line to the bottom")
                                                    .addAttribute("index", String.valueOf(index - 1))
                                                    .addAttribute("onclick", "addLine(this)")
                                            )
                                    )
                            );
                        } else {
                            // A bounded child renders one row per allowed occurrence, so maxOccurs
                            // 3 gives occurrences 0, 1 and 2; maxOccurs 0 renders none.
                            for (int index = 0; index < subProperties.maxOccurs; index++) {
                                Element subelement = processConstruct(sub, myId, i + shiftedOrder, index, subProperties);
                                tbody.add(subelement);
                            }
                        }
                    }
                    expandingTypes.remove(type);
                }

                break; // End of non-simple type

            case 20:
                // The enumeration becomes a select list only when its base type has kind 16 and
                // the XML Schema name string. Otherwise the row shows a message and is returned
                // without a control.
                if (type.getBaseType().getKind() != 16) {
                    cell.add(new Text("Non-primitive enumeration: " + code));
                    return row;
                }
                if (!type.getBaseType().getName().equals(new QName("http://www.w3.org/2001/XMLSchema", "string")))
                {
                    cell.add(new Text("Non-string enumeration: " + type.getBaseType().getName()));
                    return row;
                }

                Element select;
                cell.addAttribute("class", "value")
                        .add(select =
                                new Element("select").addAttribute("class", "select")
                                        .addAttribute("id", paramPrefix + myId)
                                        .addAttribute("name", paramPrefix + myId)
                                        .addAttribute("tabindex", "1")
                                        .addAttribute("onfocus", "onFocus(this)")
                                        .addAttribute("onblur", "onBlur(this)")
                                        .addAttribute("title", shortHint)
                        );
                // encode enumeration
                for (Iterator i = ((SimpleTypeFacetsExtension) (type.getExtension("SimpleTypeFacetsExtension"))).getFacets("enumeration").iterator(); i.hasNext();) {
                    Facet.Enumeration enumItem = (Facet.Enumeration) i.next();
                    select.add(new Element("option").add(new Text(enumItem.getValue())));
                }
                break; //end of enumeration
            case 39:
                // This kind gets a textarea named with the "n." prefix, prefilled with an empty
                // anything element as a starting template.
                cell.addAttribute("class", "value")
                        .add(new Element("textarea").addAttribute("class", "textarea")
                                .addAttribute("id", "n." + myId)
                                .addAttribute("name", "n." + myId)
                                .addAttribute("tabindex", "1")
                                .addAttribute("onfocus", "onFocus(this)")
                                .addAttribute("onblur", "onBlur(this)")
                                .addAttribute("title", shortHint)
                                .add(new Text("<anything>\n\n</anything>"))
                        );
                break; // End of any type.
            default:
                cell.add(new Text("Unknown: " + code));
        }
        return row;
    }

    /**
     * Renders each attribute as a child row nested in the given cell, then appends a row whose
     * third cell becomes the new value cell. That cell lines up with the value column of the
     * attribute rows. The attribute count is returned too, so that element children can continue
     * numbering after the attributes.
     */
    private PushedElement processAttributes(Element cell, Attribute[] attributes, String myId) {
        if (attributes != null && attributes.length > 0) {
            Element tbody;
            cell.addAttribute("class", "form").add(
                    new Element("table").addAttribute("cellspacing", "0").addAttribute("cellpadding", "0").addAttribute("class", "formTable").add(tbody = new Element("tbody"))
            );

            for (int i = 0; i < attributes.length; i++) {
                // Each attribute is dereferenced, and its occurrence bounds are taken from its
                // type. Its index i becomes its order under the parent id.
                Attribute a = XMLSchemaUtil.dereferenceAttribute(attributes[i]);
                SubConstructProperties subProperties = new SubConstructProperties();
                subProperties.minOccurs = a.getType().getMinOccurs();
                subProperties.maxOccurs = a.getType().getMaxOccurs();

                Element subelement = processConstruct(a, myId, i, 0, subProperties);
                tbody.add(subelement);
            }
            Element newCell;
            tbody.add(
                    new Element("tr")
                            .add(new Element("td"))
                            .add(new Element("td"))
                            .add(newCell = new Element("td"))
            );
            return new PushedElement(attributes.length, newCell);
        } else
            return new PushedElement(0, cell);
    }

    /**
     * Pairs the number of attribute rows rendered with the cell that should receive the
     * construct's own content.
     */
    private class PushedElement {
        private int size;

        private Element newElement;

        public PushedElement(int size, Element newElement) {
            this.size = size;
            this.newElement = newElement;
        }

    }
}
