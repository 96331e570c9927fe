// Stand-in for the WSDL-to-Java compiler tool: for each port type of a WSDL definition (document/literal or rpc
// parts) it generates the Java interface, and a class with public fields for each complex type the operations use
// (all complex types of the schemas when asked), compiles them with javax.tools and writes the sources and classes
// through the CompilerIO. XML Schema built-in types map to Java types, "ArrayOf..." types and repeated elements to
// arrays, anyType to Object.
package org.garnetor.wasp.tools.wsdlc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;

public class WSDLCompiler {
    private static final Map BUILT_IN = new HashMap();

    static {
        String[] pairs = {"string", "String", "normalizedString", "String", "token", "String", "anyURI", "String", "QName",
                "javax.xml.namespace.QName", "boolean", "boolean", "byte", "byte", "short", "short", "int", "int", "long", "long",
                "float", "float", "double", "double", "decimal", "java.math.BigDecimal", "integer", "java.math.BigInteger",
                "dateTime", "java.util.Calendar", "date", "java.util.Calendar", "base64Binary", "byte[]", "hexBinary", "byte[]",
                "anyType", "Object"};
        for (int i = 0; i < pairs.length; i += 2) BUILT_IN.put(pairs[i], pairs[i + 1]);
    }

    private Definition definition;
    private Endpoint endpoint;
    private String outputBackends;
    private boolean generatingAllTypes;
    private String ifacesPackage;
    private int typesGeneratingMode;
    private CompilerIO compilerIO;

    private org.garnetor.xml.schema.Schema schema;
    private String packageName;
    /** Generated sources by class name (simple name in the package). */
    private final Map sources = new LinkedHashMap();
    /** The class names given to complex types. */
    private final Map typeClasses = new HashMap();

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setOutputBackends(String outputBackends) {
        this.outputBackends = outputBackends;
    }

    public void setGeneratingAllTypes(boolean generatingAllTypes) {
        this.generatingAllTypes = generatingAllTypes;
    }

    public void setIfacesPackage(String ifacesPackage) {
        this.ifacesPackage = ifacesPackage;
    }

    public void setTypesGeneratingMode(int typesGeneratingMode) {
        this.typesGeneratingMode = typesGeneratingMode;
    }

    public void setCompilerIO(CompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    /** Generates, compiles and writes the interfaces and types of the definition. */
    public void process() throws WSDLCompilerException {
        if (definition == null) throw new WSDLCompilerException("No WSDL definition to compile");
        if (compilerIO == null) throw new WSDLCompilerException("No output for the compiled files");
        try {
            SchemaParser parser = new SchemaParser();
            if (definition.getTypes() != null) {
                for (Iterator i = definition.getTypes().getExtensibilityElements().iterator(); i.hasNext();) {
                    Object e = i.next();
                    if (e instanceof Schema) parser.parse(((Schema) e).getElement());
                }
            }
            schema = parser.getSchema();
            packageName = ifacesPackage != null && ifacesPackage.length() > 0 ? ifacesPackage : packageOf(definition.getTargetNamespace());
            if (definition.getPortTypes().isEmpty()) throw new WSDLCompilerException("The WSDL defines no port type");
            for (Iterator i = definition.getPortTypes().values().iterator(); i.hasNext();) {
                portType((PortType) i.next());
            }
            if (generatingAllTypes) {
                for (Iterator i = schema.getNamespaces().iterator(); i.hasNext();) {
                    // named complex types are generated as they are met; here each type of the schemas is met once
                    String ns = (String) i.next();
                    for (Iterator t = definitionTypeNames(ns).iterator(); t.hasNext();) javaType(schema.getType((QName) t.next()));
                }
            }
            write();
        } catch (WSDLCompilerException e) {
            throw e;
        } catch (Exception e) {
            throw new WSDLCompilerException("Cannot compile the WSDL: " + e, e);
        }
    }

    /** The names of the complex types declared in the schemas of the namespace. */
    private List definitionTypeNames(String ns) {
        List names = new ArrayList();
        for (Iterator i = definition.getTypes().getExtensibilityElements().iterator(); i.hasNext();) {
            Object e = i.next();
            if (!(e instanceof Schema) || !ns.equals(((Schema) e).getElement().getAttribute("targetNamespace"))) continue;
            org.w3c.dom.NodeList types = ((Schema) e).getElement().getElementsByTagNameNS(org.garnetor.xml.schema.Schema.XSD_NS, "complexType");
            for (int j = 0; j < types.getLength(); j++) {
                String name = ((org.w3c.dom.Element) types.item(j)).getAttribute("name");
                if (name.length() > 0) names.add(new QName(ns, name));
            }
        }
        return names;
    }

    private void portType(PortType portType) throws WSDLCompilerException {
        String name = className(portType.getQName().getLocalPart());
        StringBuilder b = new StringBuilder();
        b.append("package ").append(packageName).append(";\n\n/** Port type ").append(portType.getQName())
                .append(endpoint != null ? " of " + endpoint : "").append(". */\npublic interface ").append(name).append(" {\n");
        for (Iterator i = portType.getOperations().iterator(); i.hasNext();) {
            Operation op = (Operation) i.next();
            List params = new ArrayList();
            if (op.getInput() != null) params = parts(op.getInput().getMessage(), true);
            List returns = op.getOutput() == null ? new ArrayList() : parts(op.getOutput().getMessage(), false);
            b.append("    ").append(returns.isEmpty() ? "void" : ((String[]) returns.get(0))[0]).append(' ')
                    .append(identifier(op.getName())).append('(');
            for (int p = 0; p < params.size(); p++) {
                String[] param = (String[]) params.get(p);
                b.append(p > 0 ? ", " : "").append(param[0]).append(' ').append(identifier(param[1]));
            }
            b.append(");\n");
        }
        sources.put(name, b.append("}\n").toString());
    }

    /**
     * The Java type and name of each value of a message: a document/literal part's element gives its type's members
     * (wrapped), a typed part itself.
     */
    private List parts(Message message, boolean input) throws WSDLCompilerException {
        List values = new ArrayList();
        if (message == null) return values;
        for (Iterator i = message.getOrderedParts(null).iterator(); i.hasNext();) {
            Part part = (Part) i.next();
            if (part.getElementName() != null) {
                Member element = schema.getElement(part.getElementName());
                if (element == null) throw new WSDLCompilerException("The WSDL's schema has no element " + part.getElementName());
                Type type = element.getType();
                if (type != null && type.getKind() >= Type.SEQUENCE && type.getKind() != Type.ANY) {
                    SchemaConstruct[] members = type.getSubconstructs();
                    for (int m = 0; m < members.length; m++) {
                        if (members[m] instanceof Member)
                            values.add(new String[] {javaType((Member) members[m]), ((Member) members[m]).getName().getLocalPart()});
                    }
                } else {
                    values.add(new String[] {javaType(element), part.getName()});
                }
            } else {
                values.add(new String[] {part.getTypeName() == null ? "Object" : javaType(schema.getType(part.getTypeName())), part.getName()});
            }
        }
        return values;
    }

    private String javaType(Member member) throws WSDLCompilerException {
        Member m = member.getRef() != null ? schema.getElement(member.getRef()) : member;
        if (m == null) throw new WSDLCompilerException("The WSDL's schema has no element " + member.getRef());
        String type = javaType(m.getType());
        return member.getMaxOccurs() != 1 ? type + "[]" : type;
    }

    private String javaType(Type type) throws WSDLCompilerException {
        if (type == null || type.getKind() == Type.ANY) return "Object";
        if (type.getKind() == Type.SIMPLE) {
            String java = (String) BUILT_IN.get(type.getName().getLocalPart());
            return java != null ? java : "String";
        }
        if (type.getKind() == Type.SIMPLE_RESTRICTION || type.getKind() == Type.ENUMERATION) {
            return type.getBaseType() != null ? javaType(type.getBaseType()) : "String";
        }
        SchemaConstruct[] members = type.getSubconstructs();
        if (type.getName() != null && type.getName().getLocalPart().startsWith("ArrayOf") && members.length == 1 && members[0] instanceof Member) {
            return javaType(((Member) members[0]).getType()) + "[]";
        }
        String name = (String) typeClasses.get(type);
        if (name != null) return name;
        name = className(type.getName() != null ? type.getName().getLocalPart() : "Type" + (typeClasses.size() + 1));
        typeClasses.put(type, name);
        StringBuilder b = new StringBuilder();
        b.append("package ").append(packageName).append(";\n\n/** Schema type ").append(type.getName())
                .append(". */\npublic class ").append(name).append(" {\n");
        for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof Member) {
                Member m = (Member) members[i];
                String field = m.getName() != null ? m.getName().getLocalPart() : m.getRef().getLocalPart();
                b.append("    public ").append(javaType(m)).append(' ').append(identifier(field)).append(";\n");
            }
        }
        sources.put(name, b.append("}\n").toString());
        return name;
    }

    /** Writes the sources and compiles them into classes, both through the CompilerIO. */
    private void write() throws Exception {
        final Map classes = new LinkedHashMap();
        List units = new ArrayList();
        String path = packageName.replace('.', '/') + "/";
        for (Iterator i = sources.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            final String text = (String) e.getValue();
            PrintWriter w = compilerIO.getWriter(path + e.getKey() + ".java");
            w.print(text);
            w.flush();
            units.add(new SimpleJavaFileObject(URI.create("string:///" + path + e.getKey() + ".java"), JavaFileObject.Kind.SOURCE) {
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return text;
                }
            });
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) throw new WSDLCompilerException("No Java compiler in this runtime");
        StandardJavaFileManager standard = javac.getStandardFileManager(null, null, null);
        JavaFileManager files = new ForwardingJavaFileManager(standard) {
            public JavaFileObject getJavaFileForOutput(Location location, final String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(className, out);
                        return out;
                    }
                };
            }
        };
        StringWriter errors = new StringWriter();
        if (!javac.getTask(errors, files, null, null, null, units).call()) {
            throw new WSDLCompilerException("The generated Java does not compile: " + errors);
        }
        for (Iterator i = classes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            OutputStream out = compilerIO.getOutputStream(((String) e.getKey()).replace('.', '/') + ".class");
            out.write(((ByteArrayOutputStream) e.getValue()).toByteArray());
            out.close();
        }
    }

    /** The Java package of a namespace: its name parts after the scheme, lower case. */
    static String packageOf(String namespace) {
        String s = namespace == null ? "" : namespace.replaceFirst("^[a-zA-Z]+:(//)?", "");
        StringBuilder b = new StringBuilder();
        String[] parts = s.split("[^A-Za-z0-9_]+");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) continue;
            b.append(b.length() > 0 ? "." : "").append(identifier(parts[i].toLowerCase()));
        }
        return b.length() > 0 ? b.toString() : "generated";
    }

    private static String className(String name) {
        String id = identifier(name);
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private static String identifier(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            b.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
        }
        String id = b.length() > 0 ? b.toString() : "_";
        return javax.lang.model.SourceVersion.isKeyword(id) ? "_" + id : id;
    }
}
