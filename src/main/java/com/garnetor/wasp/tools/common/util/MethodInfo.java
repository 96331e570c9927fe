/*
 * Derives, from one reflected Java method, how it maps to a WSDL operation: each parameter's
 * direction, the attachment MIME type of each parameter and of the result, and whether DIME
 * messages are needed. The constructor stores its flags and then runs init eagerly. init drops a
 * leading AsyncReturn parameter, replaces holder parameters with their held types and fills arrays
 * that line up with the remaining parameters. Name, parameter names and exception types are
 * computed on first request and cached. Two recursive walks over arrays, holders and bean
 * properties find attachments, and each keeps a visited set so cyclic types end.
 */
package com.garnetor.wasp.tools.common.util;

import com.garnetor.debug.Category;
import com.garnetor.util.ClassInfo;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.OverloadHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.types.AsyncReturn;
import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.wasp.types.OutHolder;
import org.garnetor.wasp.types.RequestMessageAttachment;
import org.garnetor.wasp.types.ResponseMessageAttachment;

/**
 * Class for encapsulating mapping-related information of a method.
 */
public class MethodInfo {

    /**
     * Shared by the static containsAttachment and the instance MIME walk to report classes whose
     * properties could not be introspected or examined.
     */
    private static final Category log = Category.getCategory("com.garnetor.wasp.tools.java2wsdl.Java2WSDLImpl");

    /** No parameter should be generated in WSDL for this parameter. */
    final public static int PARAM_NONE = 0;

    /** Parameter should appear as input variable in WSDL */
    final public static int PARAM_IN = 1;

    /** Parameter should appear as output variable in WSDL */
    final public static int PARAM_OUT = 2;

    /** Parameter should appear as input and output variable in WSDL */
    final public static int PARAM_INOUT = 3;

    /**
     * A parameter name equal to this gets its index appended in getParameterNames, so "response"
     * at index 2 becomes "response2".
     */
    public static final String RESPONSE_NAME = "response";

    private Method inMethod;
    private ClassInfo classInfo;

    private String name;
    private Class[] paramTypes;
    private Class[] exceptionTypes;
    private String[] paramNames;
    /**
     * One entry per parameter left after init; null means the parameter is not an attachment part,
     * which is what isMultipart tests.
     */
    private String[] attachmentTypes;
    private String responseAttachmentType;
    /**
     * Parallel to attachmentTypes, holding one of the PARAM_* values for each parameter.
     */
    private int[] paramDirection;
    /**
     * Set by init for async methods; otherwise filled from the method's declared return type on
     * the first getReturnValueType call.
     */
    private Class retParamType;
    /**
     * Holds keys of the form declaring class name, ".", method name and signature, followed by
     * "+", "-", "+-" or "-+"; read by getMultipartType.
     */
    private Set multipartMethods;
    private boolean dimeMessageIn = false;
    private boolean dimeMessageOut = false;
    private boolean useDime = false;

    /**
     * Non-null only when the constructor was told wsiCompliant, and it switches on the overload
     * name handling in getName and getRealName.
     */
    private Class wrappingClass = null;

    private boolean useWsiMimeAttachments;
	private boolean alwaysUseWsiSwaRef;

    /**
     * Appended after the method's declared exceptions by getExceptionTypes.
     */
    private final Class[] additionalExceptions;

    private OverloadHelper overloadHelper = null;

    public MethodInfo(Method inMethod, Set multipartMethods, 
                      ClassInfo classInfo, TypeMappingContext typeMappingContext, 
                      boolean inOutAttachment, boolean useDime, boolean wsiCompliant, Class clazz, Class[] additionalExceptions,
                      boolean useWsiMimeAttachments, boolean alwaysUseWsiSwaRef)
    {
        this.inMethod = inMethod;
        this.multipartMethods = multipartMethods;
        this.classInfo = classInfo;
        this.useDime = useDime;
        if (wsiCompliant) {
            this.wrappingClass = clazz;
        }
        this.additionalExceptions = additionalExceptions;
        this.useWsiMimeAttachments = useWsiMimeAttachments;
		this.alwaysUseWsiSwaRef = alwaysUseWsiSwaRef;
        // Must come last: init reads useDime, multipartMethods and both WS-I flags, so they have
        // to be assigned before it runs.
        init(typeMappingContext, inOutAttachment);
    }

    private void init(TypeMappingContext typeMappingContext, boolean inOutAttachment) {
        this.paramTypes = this.inMethod.getParameterTypes();

        // A first parameter of type AsyncReturn carries the result instead of the return value, so
        // (AsyncReturn r, String s) becomes parameters [String] and the return type comes from r's
        // setResult.
        if (paramTypes.length > 0 && AsyncReturn.class.isAssignableFrom(paramTypes[0])) {
            // discover return type
            Class asyncReturn = paramTypes[0];
            Class[] syncParamTypes = new Class[this.paramTypes.length - 1];
            System.arraycopy(this.paramTypes, 1, syncParamTypes, 0, this.paramTypes.length - 1);
            this.paramTypes = syncParamTypes;
            // void stays the result when no public setResult with zero or one parameter exists;
            // the first such method found decides and ends the search.
            this.retParamType = void.class;
            Method[] asyncReturnMethods = asyncReturn.getMethods();
            for (int i = 0; i < asyncReturnMethods.length; i++) {
                if ("setResult".equals(asyncReturnMethods[i].getName())) {
                    Class[] asyncReturnParams = asyncReturnMethods[i].getParameterTypes();
                    if (asyncReturnParams.length == 1) {
                        retParamType = asyncReturnParams[0];
                        break;
                    } else if (asyncReturnParams.length == 0) {
                        retParamType = void.class;
                        break;
                    }
                }
            }
        }

        // Sized after the async parameter is dropped, so index i here and in every accessor means
        // the i-th remaining parameter.
        this.attachmentTypes = new String[this.paramTypes.length];
        this.paramDirection = new int[this.paramTypes.length];

        for (int i=0; i<this.paramTypes.length; i++) {
            this.attachmentTypes[i] = this.getAttachmentMimeType(this.paramTypes[i], typeMappingContext);

            this.paramDirection[i] = PARAM_IN; // Default

            if (this.useDime && this.attachmentTypes[i]!=null) {
                this.dimeMessageIn = true;
            }

            // Non-MTOM attachment parameters take their direction from multipartMethods first;
            // only when no key matches do the request/response marker types, and then the
            // inOutAttachment flag, decide.
            if (((this.attachmentTypes[i]!=null) || this.alwaysUseWsiSwaRef) && MessageAttachment.class.isAssignableFrom(this.paramTypes[i])
                && !MtomMessageAttachment.class.isAssignableFrom(this.paramTypes[i])) {
                this.paramDirection[i] = getMultipartType();
                if (this.paramDirection[i] == PARAM_NONE) {
                    if (ResponseMessageAttachment.class.isAssignableFrom(this.paramTypes[i])) {
                        this.paramDirection[i] = PARAM_OUT;
                    } else if (RequestMessageAttachment.class.isAssignableFrom(this.paramTypes[i])) {
                        this.paramDirection[i] = PARAM_IN;
                    } else {
                        this.paramDirection[i] = inOutAttachment ? PARAM_INOUT : PARAM_IN;
                    }
                }

                if (this.useDime) {
                    this.dimeMessageIn = true;
                    // Any attachment parameter that is not purely IN makes the output message DIME
                    // too.
                    this.dimeMessageOut = this.dimeMessageOut || (this.paramDirection[i] != PARAM_IN);
                }
            } else if (Holder.class.isAssignableFrom(this.paramTypes[i])) {
                // IN/OUT argument
                if (OutHolder.class.isAssignableFrom(this.paramTypes[i])) {
                    this.paramDirection[i] = PARAM_OUT;
                } else {
                    this.paramDirection[i] = PARAM_INOUT;
                }

                // The holder parameter is replaced by its held class, and the attachment type is
                // looked up again for that class. A holder that cannot be instantiated counts as
                // holding Object, while any other failure, such as an inaccessible constructor,
                // stops construction with a RuntimeWrappedException.
                try {
                    Class heldClass = Object.class;
                    try {
                        // Instantiate the holder to find out the type of the held value
                        Holder holder = (Holder)this.paramTypes[i].newInstance();
                        heldClass = holder.getValueClass();
                    }
                    catch (InstantiationException e) {
                        // Object is assumed when the holder cannot be instantiated
                    }
                    this.paramTypes[i] = heldClass;
                    this.attachmentTypes[i] = this.getAttachmentMimeType(heldClass, typeMappingContext);
                    if (this.attachmentTypes[i]!=null && this.useDime) {
                        this.dimeMessageIn = true;
                        this.dimeMessageOut = true;
                    }
                }
                catch (Exception e) {
                    throw new RuntimeWrappedException("Cannot instantiate holder value class", e);
                }
            }
            else if (javax.xml.rpc.holders.Holder.class.isAssignableFrom(this.paramTypes[i])) {
                // IN/OUT argument
                this.paramDirection[i] = PARAM_INOUT;

                try {
                    // For JAX-RPC holders the held type is the type of the public field "value"; a
                    // holder without that field fails construction through the catch below.
                    Class heldClass = this.paramTypes[i].getField("value").getType();

                    this.paramTypes[i] = heldClass;
                    this.attachmentTypes[i] = this.getAttachmentMimeType(heldClass, typeMappingContext);
                    if (this.attachmentTypes[i]!=null && this.useDime) {
                        this.dimeMessageIn = true;
                        this.dimeMessageOut = true;
                    }
                }
                catch (Exception e) {
                    throw new RuntimeWrappedException("Cannot instantiate holder value class", e);
                }
            }

        }

        // Goes through getReturnValueType so an async method's setResult type is used, and this
        // call also fills retParamType for later readers such as containsOutAttachment.
        this.responseAttachmentType = this.getAttachmentMimeType(this.getReturnValueType() , typeMappingContext);
        if (this.useDime && this.responseAttachmentType!=null) {
            this.dimeMessageOut = true;
        }
    }

    private String getAttachmentMimeType(Class clazz, TypeMappingContext typeMappingContext) {
        // Each top-level query starts with an empty visited set, so results do not depend on
        // earlier queries.
        return getAttachmentMimeType0(clazz, typeMappingContext, new HashSet());
    }

    /**
     * Order matters: MTOM types and the combined WS-I plus always-swaRef mode yield null at once,
     * a direct mapping in the TypeMappingContext wins next, and under WS-I MIME attachments only
     * that direct mapping counts. Otherwise the walk recurses into array components, held holder
     * types and serializable properties, and returns the first non-null MIME type it finds.
     */
    private String getAttachmentMimeType0(Class clazz, TypeMappingContext typeMappingContext, Set checked) {
    	if (MtomMessageAttachment.class.isAssignableFrom(clazz)) {
    	    return null;
    	}
        if (useWsiMimeAttachments && alwaysUseWsiSwaRef) {
            return null;
        }
        if (checked.contains(clazz)) {
            return null;
        }
        // Recorded before recursing, so a class with a property of its own type, or two classes
        // referring to each other, end the walk instead of recursing forever.
        checked.add(clazz);
        
        String mimeType = typeMappingContext.getAttachmentMimeType(clazz.getName());
        if (mimeType != null) {
            return mimeType;
        }
        if (useWsiMimeAttachments) {
            return null;
        }
        if (clazz.isPrimitive()) {
            return null;
        }

        if (clazz.isArray()) {
            return getAttachmentMimeType0(clazz.getComponentType(), typeMappingContext, checked);
        }

        if (Holder.class.isAssignableFrom(clazz)) {
            // Any failure to instantiate the holder or read its held class means no attachment for
            // this branch rather than an error.
            try {
                Class heldClass = ((Holder)clazz.newInstance()).getValueClass();
                return getAttachmentMimeType0(heldClass, typeMappingContext, checked);
            } catch (Exception e) {
                return null;
            }
        }

        if ( javax.xml.rpc.holders.Holder.class.isAssignableFrom(clazz)) {
            try {
                Class heldClass = clazz.getField("value").getType();
                return getAttachmentMimeType0(heldClass, typeMappingContext, checked);
            } catch (Exception e) {
                return null;
            }
        }

        Map properties;
        try {
            properties = WaspSerializationHelper.getProperties(clazz);
        } catch (Exception e) {
            // A class that cannot be introspected is treated as carrying no attachment.
            return null;
        }
        for (Iterator propertyIter = properties.values().iterator(); propertyIter.hasNext();) {
            Object attr = propertyIter.next();
            if (attr instanceof Field) {
                Field f = (Field) attr;
                if (isSerializableField(f)) {
                    mimeType = getAttachmentMimeType0(f.getType(), typeMappingContext, checked);
                    if (mimeType != null) {
                        return mimeType;
                    }
                }
            } else if (attr instanceof PropertyDescriptor) {
                PropertyDescriptor desc = (PropertyDescriptor) attr;
                mimeType = getAttachmentMimeType0(desc.getPropertyType(), typeMappingContext, checked);
                if (mimeType != null) {
                    return mimeType;
                }
            } else {
                // Property entries that are neither Field nor PropertyDescriptor are logged and
                // skipped, and the loop goes on with the rest.
                log.error("Failed to examine class property, class: " + clazz + " , property " + attr);
            }
        }
        return null;
    }

    /**
     * Only public instance fields that are neither final nor transient count as serialized content
     * for both attachment walks.
     */
    private static boolean isSerializableField(Field f) {
        int modifiers = f.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !Modifier.isTransient(modifiers) && Modifier.isPublic(modifiers);
    }

    /**
     * Cached after the first call. With a wrapping class the OverloadHelper may supply a
     * substitute name; when it returns null, or no wrapping class is set, the Java method name is
     * used.
     */
    public String getName() {
        if (this.name==null) {
            if (this.wrappingClass!=null) {
                this.name = lazyCreateOverloadHelper().getWorkaroundMethodName(this.inMethod);
            }
            if (this.name==null) {
                this.name = inMethod.getName();
            }
        }
        return this.name;
    }

    /**
     * Created and initialised with the wrapping class once, then shared by getName and
     * getRealName; callers only reach it when wrappingClass is non-null.
     */
    private OverloadHelper lazyCreateOverloadHelper() {
        if (this.overloadHelper==null) {
            this.overloadHelper = OverloadHelper.newInstance();
            this.overloadHelper.init(wrappingClass);
        }
        return this.overloadHelper;
    }

    /**
     * Returns the helper's real method name only for overloaded methods of a wrapping class, and
     * null in every other case, so null means the Java name needs no mapping.
     */
    public String getRealName() {
        if (this.wrappingClass!=null) {
            String retVal = null;
            OverloadHelper overloadHelper = lazyCreateOverloadHelper();
            if (overloadHelper.isOverloaded(this.inMethod)) {
                retVal = overloadHelper.getRealMethodName(this.inMethod);
            } else {
                retVal = null;
            }
            return retVal;
        } else {
            return null;
        }
    }

    /**
     * Returns the internal array, which reflects the async strip and the holder unwrapping done in
     * init.
     */
    public Class[] getParameterTypes() {
        return paramTypes;
    }



    public int getParameterDirection(int paramIndex) {
        return paramDirection[paramIndex];
    }

    public Class getReturnValueType() {
        if (retParamType == null) {
            retParamType = inMethod.getReturnType(); // return type
        }
        return retParamType;
    }

    /**
     * Names come from classInfo when it knows the method; otherwise they are generated as p0, p1
     * and so on. When there are more names than types, because init dropped the async parameter,
     * only the trailing names are kept: with 3 names and 2 types, names 1 and 2 survive.
     */
    public String[] getParameterNames() {
        if (paramNames == null) {
            com.garnetor.util.MethodInfo mInfo = null;
            if (classInfo!=null && (mInfo=classInfo.getMethodInfo(inMethod))!=null) {
                paramNames = mInfo.getParameterNames();
                if (paramNames.length > getParameterTypes().length) {
                    String[] syncParamNames = new String[getParameterTypes().length];
                    System.arraycopy(paramNames, paramNames.length - syncParamNames.length, syncParamNames, 0, syncParamNames.length);
                    paramNames = syncParamNames;
                }
                for (int i=0; i<paramNames.length; i++) {
                    // Renames parameters that would clash with RESPONSE_NAME by appending their
                    // index.
                    if (RESPONSE_NAME.equals(paramNames[i])) {
                        paramNames[i] = paramNames[i]+String.valueOf(i); 
                    }
                }
            } else {
                paramNames = new String[getParameterTypes().length];
                for (int i = 0; i < paramNames.length; i++) {
                    paramNames[i] = "p" + i;
                }
            }
        }
        return paramNames;
    }

    /**
     * Cached on first call. Declared exceptions come first and additional ones follow, so declared
     * [A] with additional [B, C] gives [A, B, C]; a null or empty additional array leaves the
     * declared list as it is.
     */
    public Class[] getExceptionTypes() {
        if (this.exceptionTypes==null) {
            this.exceptionTypes = this.inMethod.getExceptionTypes();
            if (this.additionalExceptions != null && this.additionalExceptions.length != 0) {
                Class[] mergedExceptionTypes = new Class[exceptionTypes.length + additionalExceptions.length];
                System.arraycopy(this.exceptionTypes, 0, mergedExceptionTypes, 0, this.exceptionTypes.length);
                System.arraycopy(this.additionalExceptions, 0, mergedExceptionTypes, this.exceptionTypes.length, additionalExceptions.length);
                this.exceptionTypes = mergedExceptionTypes;
            }
        }

        return this.exceptionTypes;
    }

    public boolean isMultipart(int partIndex) {
        // True exactly when init found an attachment MIME type for this parameter.
        return attachmentTypes[partIndex] != null;
    }

    /**
     * The key is built from the declaring class name, the method name and its signature. "+" is
     * checked first, so a method listed with both a separate "+" key and a "-" key is treated as
     * OUT, and PARAM_NONE means no entry matched.
     */
    private int getMultipartType() {
        String toTest = inMethod.getDeclaringClass().getName()
                + "." + inMethod.getName() + SignatureHelper.getSignature(inMethod);

        if (multipartMethods.contains(toTest + "+")) {
            return PARAM_OUT;
        }
        if (multipartMethods.contains(toTest + "-")) {
            return PARAM_IN;
        }
        if (multipartMethods.contains(toTest + "+-") || multipartMethods.contains(toTest + "-+")) {
            return PARAM_INOUT;
        }

        return PARAM_NONE;
    }


    public String getMimeType(int partIndex) {
        // Part MIME types are not given out while DIME is in use; callers must check the mode
        // first.
        if (useDime) {
            throw new IllegalStateException("MimeType cannot be resolved for part in DIME mode.");
        }
        return attachmentTypes[partIndex];
    }

    public String getResponseMimeType() {
        return responseAttachmentType;
    }

    public boolean isDIMEInputMessage() {
        // Unlike isDIMEOutputMessage, asking this when DIME is off is an error.
        if (!useDime) {
            throw new RuntimeException("Should not ask for DIME input message!");
        }
        return this.dimeMessageIn;
    }

    public boolean isDIMEOutputMessage() {
        return this.dimeMessageOut;
    }

    public boolean containsInAttachment() {
        return parametersContainsAttachment(PARAM_IN);
    }

    public boolean containsOutAttachment() {
        // retParamType is already set here because init resolves it through getReturnValueType.
        if (containsAttachment(retParamType, new HashSet())) {
            return true;
        }
        return parametersContainsAttachment(PARAM_OUT);
    }

    /**
     * INOUT parameters count for both the IN and the OUT query.
     */
    private boolean parametersContainsAttachment(int includeDirection) {
        for (int pos = 0; pos < this.paramTypes.length; pos++) {
            int dir = this.paramDirection[pos];
            if ((dir == includeDirection) || (dir == PARAM_INOUT)) {
                if (containsAttachment(this.paramTypes[pos], new HashSet())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the MIME walk, this asks only whether any reachable type is a non-MTOM
     * MessageAttachment. The attachment test runs before the visited and interface checks, so
     * attachment interfaces still count, while other interfaces, primitives and classes that
     * cannot be introspected give false. Holders that cannot be instantiated, or that lack a
     * "value" field, also give false.
     */
    private static boolean containsAttachment(Class clazz, Set visitedClasses) {
    	if (MtomMessageAttachment.class.isAssignableFrom(clazz)) {
    		return false;
    	}
        if (MessageAttachment.class.isAssignableFrom(clazz)) {
            return true;
        }

        if (visitedClasses.contains(clazz)) {
            return false;
        }

        // Marked visited before recursing into components, holders or properties, so cyclic object
        // graphs stop here.
        visitedClasses.add(clazz);

        if (clazz.isInterface()) {
            return false;
        }

        if (clazz.isPrimitive()) {
            return false;
        }

        if (clazz.isArray()) {
            return containsAttachment(clazz.getComponentType(), visitedClasses);
        }

        if (Holder.class.isAssignableFrom(clazz)) {
            try {
                Class heldClass = ((Holder)clazz.newInstance()).getValueClass();
                return containsAttachment(heldClass, visitedClasses);
            } catch (InstantiationException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            }
        }

        if ( javax.xml.rpc.holders.Holder.class.isAssignableFrom(clazz)) {
            Class heldClass = null;
            try {
                heldClass = clazz.getField("value").getType();
                return containsAttachment(heldClass, visitedClasses);
            } catch (NoSuchFieldException e) {
                return false;
            } catch (SecurityException e) {
                return false;
            }
        }

        Map properties;
        try {
            properties = WaspSerializationHelper.getProperties(clazz);
        } catch (IntrospectionException e) {
            log.debug("Failed to introspect " + clazz, e);
            return false;
        }
        // The first property whose type reaches an attachment ends the search with true; entries
        // of other kinds are ignored silently here.
        for (Iterator propIter = properties.values().iterator(); propIter.hasNext();) {
            Object o = propIter.next();
            if (o instanceof Field) {
                Field f = (Field) o;
                if (isSerializableField(f)) {
                    if (containsAttachment(f.getType(), visitedClasses)) {
                        return true;
                    }
                }
            } else if (o instanceof PropertyDescriptor) {
                PropertyDescriptor propDesc = (PropertyDescriptor) o;
                if (containsAttachment(propDesc.getPropertyType(), visitedClasses)) {
                    return true;
                }
            }
        }
        return false;
    }

}
