/*
 * Reads, writes, creates and deletes values inside a tree of beans, where a value is addressed by
 * a dotted path such as ".endpoint.0.name" whose tokens are bean property names or array indexes.
 * Paths are resolved one token at a time through getNamed using java.beans introspection, and the
 * setters walk the same path to find the object that owns the last token. Values of type byte[]
 * and Byte[] are read out as Base64 strings and decoded again on write. New objects come from
 * no-argument "new" factory methods on the parent object, which are found after the property name
 * is remapped through XML mapping files. getAllNames flattens a whole bean tree into NamedItem
 * descriptors whose read-only, hidden, list and create/remove flags are combined from web bean
 * resources.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.web.webbean.WebBean;

import java.lang.reflect.Method;

import org.garnetor.wasp.Context;

/**
 * Accesses bean properties addressed by dotted names using introspection.
 */
public class SPReflectionHelper
{
  protected static Category cat = Category.getCategory("com.ixretia.wasp.management.console.web.task.serverpreferences.SPReflectionHelper");
  
  /**
   * Walks the path token by token. StringTokenizer skips empty tokens, so a leading dot is
   * ignored: ".a.b" reads property a of bean and then property b of that value. An empty path
   * returns bean itself. A null value partway along yields null and does not throw, because
   * getNamed passes null through.
   */
  public static Object get(Object bean, String name) throws java.beans.IntrospectionException {
    java.util.StringTokenizer st = new java.util.StringTokenizer(name, ".");
    Object current = bean;
    while (st.hasMoreTokens()) {
      current = getNamed(current, st.nextToken());
    }
    
    return current;
  }
  
  /**
   * The type is read from the property descriptor of the parent object, not from the current
   * value, so the answer does not depend on the value being non-null. For example, ".timeout"
   * where the value is null still yields the declared type of timeout.
   */
  public static Class getType(Object bean, String name) 
    throws java.beans.IntrospectionException
  {
    java.util.StringTokenizer st = new java.util.StringTokenizer(name, ".");
    Object current = bean;
    Object parent = null;
    while (st.hasMoreTokens()) {
      parent = current;
      current = getNamed(current, st.nextToken());
    }
    
    // parent stays null only when the path has no tokens, for example "" or ".", and then the path
    // names the bean itself.
    if (parent == null) {
      return bean.getClass();
    }
    
    // For an indexed token such as ".list.3", the parent is the array, so the element type comes
    // from the array class.
    if (parent.getClass().isArray()) {
      return parent.getClass().getComponentType();
    }
    
    java.beans.PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(parent.getClass()).getPropertyDescriptors();
    name = getLocalName(name);
    for (int i = 0; i < pds.length; i++) {
      if (pds[i].getName().compareTo(name) != 0) continue;
      Class type = pds[i].getPropertyType();
      // byte[] and Byte[] are reported as String because getNamed hands these values out as Base64
      // text, and callers must build matching String values for set.
      if (type.equals(byteObjectArrayClass == null ?
          (byteObjectArrayClass = classForName("[Ljava.lang.Byte;")) : byteObjectArrayClass) ||
          type.equals(byteArrayClass == null ?
          (byteArrayClass = classForName("[B")) : byteArrayClass)) {
        // just treat byte[] and Byte[] as String - used base64 encoding
        return stringClass == null ?
          (stringClass = classForName("java.lang.String")) : stringClass;
      }
      return type;
    }

    // Reached when the parent has no bean property with the last token's name.
    throw new java.beans.IntrospectionException("cannot get type - wrong name " + name);

  }
     
  /**
   * Resolves the parent of the last token and writes into it. The value of the last token is read
   * too, and a failing read there can throw before anything is written. If no property on the
   * parent matches, the method returns without writing.
   */
  public static void set(Object bean, String name, Object val) 
    throws java.beans.IntrospectionException
  {
    java.util.StringTokenizer st = new java.util.StringTokenizer(name, ".");
    Object current = bean;
    Object parent = null;
    while (st.hasMoreTokens()) {
      parent = current;
      current = getNamed(current, st.nextToken());
    }
    
    // A path with no tokens has no owner to write into.
    if (parent == null) {
      throw new java.beans.IntrospectionException("cannot set - null bean");
    }
    
    String lname = getLocalName(name);
    
    // When the owner is an array, the element is stored in place. The array is then passed back
    // through set under its own path, so the write method of the property that holds the array
    // also receives it. For example, ".list.2" stores element 2 and then calls set(bean, ".list",
    // array).
    if (parent.getClass().isArray()) {
      try {
        int idx = Integer.parseInt(lname);
        if ((idx < 0) || (idx >= java.lang.reflect.Array.getLength(parent))) {
          throw new java.beans.IntrospectionException("bad array index " + idx);
        }
        java.lang.reflect.Array.set(parent, idx, val);
      } catch (NumberFormatException e) {
        // A non-numeric index under an array is reported as an unchecked exception here, unlike
        // the IntrospectionException thrown by getNamed.
        throw new RuntimeException(e.toString());
      }
      set(bean, getParentName(name), parent);
      return;
    }
    
    java.beans.PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(parent.getClass()).getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      if (pds[i].getName().compareTo(lname) != 0)
        continue;
      
      // Special for b64 handling
      if ((pds[i].getPropertyType().equals(byteArrayClass == null ?
            (byteArrayClass = classForName("[B")) : byteArrayClass)
       || (pds[i].getPropertyType().equals(byteObjectArrayClass == null ?
            (byteObjectArrayClass = classForName("[Ljava.lang.Byte;")) : byteObjectArrayClass)))
           && (val instanceof String)) {
        // A String bound for a byte[] or Byte[] property is decoded from Base64, which mirrors the
        // encoding done in getNamed. The decoded bytes are boxed one by one when the property
        // takes Byte[].
        val = org.garnetor.util.Base64.decode((String)val);
        if (pds[i].getPropertyType().equals(byteObjectArrayClass == null ?
            (byteObjectArrayClass = classForName("[Ljava.lang.Byte;")) : byteObjectArrayClass)) {
          Byte[] bytes = new Byte[((byte[])val).length];
          for (int j = 0; j < bytes.length; j++) {
            bytes[j] = new Byte(((byte[])val)[j]);
          }
          val = bytes;
        }
      }
      
      // Initialize null references within new value - array case
      if (val instanceof Object[]) {
        // Null slots of an incoming object array are filled with fresh elements before the write.
        // The elements come from createInstanceInArrayOfType for the same path, so this needs name
        // to point at an array-typed property.
        Object[] aval = (Object[])val;
        for (int j = 0; j < aval.length; j++) {
          if (aval[j] == null) {
            aval[j] = createInstanceInArrayOfType(bean, name);
          }
        }
      }
      java.lang.reflect.Method writeMethod = pds[i].getWriteMethod();
      try {
        // Any failure here, including a property without a write method, is reported as an
        // IntrospectionException.
        writeMethod.invoke(parent, new Object[] { val });
      } catch (Exception e) {
        throw new java.beans.IntrospectionException(e.toString());
      }
      
      return;
    }
  }
  
  /**
   * The value is created with the parent's factory method, which is invoked on the object found at
   * the parent path. The result is then stored through set. Any failure after the checks,
   * including a failure inside set, is reported as an IntrospectionException carrying the original
   * message.
   */
  public static void createInstance(Object bean, String name) throws java.beans.IntrospectionException {
    Class type = getType(bean, name);
    // Simple values such as int, the wrappers and String have no factory to create them, so they
    // are refused.
    if (isPrimitive(type)) {
      throw new java.beans.IntrospectionException("name " + name + " does not points to non primitive type");
    }
    java.lang.reflect.Method newMtd = getNewMethod(bean, name);
    if (newMtd == null) {
      throw new java.beans.IntrospectionException("cannot create new instance of " + name);
    }
    
    try {
      Object parent = get(bean, getParentName(name));
      Object newInstance = newMtd.invoke(parent, new Object[0]);
      set(bean, name, newInstance);
    } catch (Exception e) {
      throw new java.beans.IntrospectionException(e.toString());
    }
  }
  
  /**
   * Clears a bean-valued property by writing null. The type check refuses simple values, whose
   * null state would have no meaning in the tree.
   */
  public static void removeInstance(Object bean, String name) throws java.beans.IntrospectionException {
    Class type = getType(bean, name);
    if (isPrimitive(type)) {
      throw new java.beans.IntrospectionException("name " + name + " does not points to non primitive type");
    }
    set(bean, name, null);
  }
  
  /**
   * Builds one new element for the array at name and passes the current array and the element to
   * PreferencesHelper.addItem2array. The array that helper returns is written back through set.
   */
  public static void addItem(Object bean, String name) throws java.beans.IntrospectionException {
    Class type = getType(bean, name);
    if (!type.isArray()) {
      throw new java.beans.IntrospectionException("name " + name + " does not points to an array");
    }
    Object newitem = createInstanceInArrayOfType(bean, name);
    Object array = PreferencesHelper.addItem2array((Object[])get(bean, name), newitem);
    set(bean, name, array);
  }
  
  /**
   * Produces a default element for the array property at name. This is used by addItem and by set,
   * where set fills null array slots.
   */
  protected static Object createInstanceInArrayOfType(Object bean, String name) throws java.beans.IntrospectionException {
    // i need array item class
    Class type = getType(bean, name);
    if (!type.isArray()) {
       throw new java.beans.IntrospectionException("name " + name + " is not an array");
    }
    Class ctype = type.getComponentType();
    Object newitem = null;
    // String items are created with their no-argument constructor, wrapper items hold the default
    // value of their primitive type; bean items come from the parent's factory.
    if (isPrimitive(ctype)) {
      try {
        // For a wrapper class, its static TYPE field gives the primitive class. A one-element
        // primitive array of that class is created, and its slot 0 is read back boxed, which gives
        // the default value. For example, Integer leads to int, new int[1], and element 0, so the
        // result is Integer 0; Boolean gives false. String is created empty with its no-argument
        // constructor.
        newitem = ctype.equals(String.class) ? ctype.newInstance()
          : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance((Class)ctype.getField("TYPE").get(null), 1), 0);
      } catch (Exception e) {
        throw new java.beans.IntrospectionException(e.toString());
      }
    } else {
      // For bean elements, getNewMethod checks the array's component type against the factory's
      // return type.
      Method newMtd = getNewMethod(bean, name);
      if (newMtd == null) {
        throw new java.beans.IntrospectionException("cannot create new item");
      }
      
      Object parent = get(bean, getParentName(name));
      try {
        newitem = newMtd.invoke(parent, new Object[0]);
      } catch (Exception e) {
        throw new java.beans.IntrospectionException(e.toString());
      }
    }
    return newitem;
  }
  
  /**
   * name must point at an element, for example ".list.1". The parent path ".list" has to be an
   * array type, and the local name is the index.
   */
  public static void delItem(Object bean, String name) throws java.beans.IntrospectionException {
    String pname = getParentName(name);
    Class ptype = getType(bean, pname);
    if (!ptype.isArray()) {
      throw new java.beans.IntrospectionException("name " + name + " is not array item");
    }
    int idx = Integer.parseInt(getLocalName(name));
    Object[] array = (Object[])get(bean, pname);
    if (array == null || idx < 0 || idx >= array.length) {
      throw new java.beans.IntrospectionException("array " + name + ", index " + idx + " out of range");
    }
    // Copies every element except the one at idx into an array one shorter. For example, with
    // length 4 and idx 1, the new slots 0, 1 and 2 take old elements 0, 2 and 3. The shorter array
    // is then written through set on the parent path.
    Object[] newarray = (Object[])java.lang.reflect.Array.newInstance(ptype.getComponentType(), array.length - 1);
    for (int i = 0; i < newarray.length; i++) {
      newarray[i] = array[i + (i < idx ? 0 : 1)];
    }
    set(bean, pname, newarray);
  }
  
  /**
   * Returns everything before the last dot. ".a.b" gives ".a", ".a" gives "", and a name without
   * any dot gives null. get and getType treat "" as the root bean.
   */
  public static String getParentName(String name) {
    int i = name.lastIndexOf(".");
    if (i == -1) {
      return null;
    }
    return name.substring(0, i);
  }
  
  /**
   * Returns the text after the last dot, or the whole name when there is no dot, because
   * lastIndexOf then returns -1 and substring starts at 0.
   */
  public static String getLocalName(String name) {
    int i = name.lastIndexOf(".");
    return name.substring(i + 1);
  }

  /**
   * Counts non-empty tokens, so "a.b.c" and ".a.b.c" both give 3, and "" gives 0.
   */
  public static int getNameDepth(String name) {
    java.util.StringTokenizer st = new java.util.StringTokenizer(name, ".");
    return st.countTokens();
  }

  /**
   * Describes one path for the console, with its resource key, whether it may be edited or is
   * hidden, which create/remove actions are offered, and an optional list of allowed values with
   * labels.
   */
  public static class NamedItem {
    String name;
    String resName;
    boolean rw;
    boolean hidden;
    boolean allowedCreateInstance;
    boolean allowedRemoveInstance;
    String type;
    Object[] list;
    String[] listLabels;

    public NamedItem(String name, SPReflectionWebBean webbean, String resName, boolean rw, boolean hidden,
        Object[] list, boolean allowCreate, boolean allowRemove) {
      this.name = name;
      this.resName = resName;
      this.rw = rw;
      this.hidden = hidden;
      this.list = list;
      allowedCreateInstance = allowCreate;
      allowedRemoveInstance = allowRemove;
      if (webbean != null) {
        // The _TYPE resource is looked up under the item's own resource name first and then under
        // the main task's resources.
        type = getResourceWithDefault(webbean, ServerPreferencesMainTask.ID, this.resName, "_TYPE");
      }
      // string lists serve as their own labels
      if (list != null && list.getClass().isAssignableFrom(stringArrayClass == null ?
          (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass)) {
        // Labels are set only when the list is a String[]. Lists of any other type leave
        // listLabels null.
        listLabels = (String[])list;
      }
    }
  }
  
  /**
   * Starts the recursive walk at the root with an empty path and the hidden flag off. The entries
   * come back in walk order: parents before children, and properties sorted case-insensitively
   * within each bean.
   */
  public static NamedItem[] getAllNames(Object bean, boolean rw, SPReflectionWebBean webbean, String resPrefix)
    throws java.beans.IntrospectionException
  {
    java.util.ArrayList al = new java.util.ArrayList();
    getAllNames(bean, "", webbean, resPrefix, al, rw, false);
    return (NamedItem[])al.toArray(new NamedItem[0]);
  }
    
  /**
   * pname is the dotted path built so far, and resName is the resource key built so far. The rw
   * and hidden values come from the ancestor and can only be narrowed further down the tree.
   */
  private static void getAllNames(Object bean, String pname, SPReflectionWebBean webbean, String resName, 
      java.util.ArrayList al, boolean rw, boolean hidden) throws java.beans.IntrospectionException {
      
    // A null value produces no children. The property that holds it was already added by the
    // caller.
    if (bean == null) return;
    Class btype = bean.getClass();
    
    if (btype.isArray()) {
      for (int i = 0; i < java.lang.reflect.Array.getLength(bean); i++) {
        // Each array element gets its own entry, always read-only as to create/remove and without
        // a list, and then its contents are walked under a path such as ".list.0". All elements
        // share one resource key because the caller appended "._item".
        al.add(new NamedItem(pname + "." + i, webbean, resName, rw, hidden, null, false, false));
        Object itemVal = java.lang.reflect.Array.get(bean, i);
        getAllNames(itemVal, pname + "." + i, webbean, resName, al, rw, hidden);
      }
    } else if (isPrimitive(btype))
      return;
    else {
      java.beans.PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();

      // Sorting by name, ignoring case, gives a stable order for display.
      java.util.Arrays.sort(pds,  new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          java.beans.PropertyDescriptor d1 = (java.beans.PropertyDescriptor)o1;
          java.beans.PropertyDescriptor d2 = (java.beans.PropertyDescriptor)o2;
          return d1.getName().compareToIgnoreCase(d2.getName());
        }
      });
      
      for (int i = 0; i < pds.length; i++) {
        if (pds[i].getName().compareTo("class") == 0) continue;
        
        String propName = pds[i].getName();
        Class propType = pds[i].getPropertyType();
        
        // The leading dot makes the parent path "", which get and getType resolve to this bean
        // itself. The factory lookup therefore runs against the current bean.
        java.lang.reflect.Method newMtd = getNewMethod(bean, "." + propName);
        // A property counts as creatable if it has a factory, or if its type (or its element type,
        // for arrays) is a simple value that needs no factory.
        boolean isNewMethod = 
          (newMtd != null) ||
          isPrimitive(propType.isArray() ? propType.getComponentType() : propType);
        
        String _propname = pname + "." + propName;
        String _resname = resName + "." + propName;
        
        // A property is editable only if its ancestor is editable, it has a write method, it is
        // creatable, and its _RO resource is not "true". A missing resource yields false through
        // Boolean.valueOf(null), so it does not make the property read-only.
        boolean newrw = rw && (pds[i].getWriteMethod() != null) 
          && isNewMethod 
          && !java.lang.Boolean.valueOf(
             getResourceWithDefault(
               webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname, "_RO")
             ).booleanValue();
        Object[] list = null;
        
        String listvalue = 
          getResourceWithDefault(webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname, "_LIST");
        
        if (listvalue != null && listvalue.length() > 0) {
          // The _LIST resource is split on semicolons and whitespace control characters other than
          // space. For example, "low;medium;high" becomes three choices.
          java.util.StringTokenizer stlist = new java.util.StringTokenizer(listvalue, ";\t\n\r\f");
          int clist = stlist.countTokens();
          list = new String[clist];
          for (int ilist = 0; ilist < clist; ilist++) {
            list[ilist] = stlist.nextToken();
          }
        }

        // checking the list methods for this property
        if (propType.equals(stringClass == null ?
            (stringClass = classForName("java.lang.String")) : stringClass)) {
          // A String property named foo can also take its choices from a public method such as
          // listFoo() that returns String[]. The text after "list" is decapitalised to match the
          // property name, and this source replaces any _LIST resource. If the invocation fails,
          // the loop stops and the resource list is kept.
          java.lang.reflect.Method[] mtds = bean.getClass().getMethods();
          for (int j = 0; j < mtds.length ;j++) {
            if (mtds[j].getName().startsWith("list")
                && mtds[j].getReturnType().isArray()
                && mtds[j].getReturnType().getComponentType().equals(propType)) {
              String propname = java.beans.Introspector.decapitalize(mtds[j].getName().substring(4));
              if (propname.equals(propName)) {
                try {
                  list = (Object[])mtds[j].invoke(bean);
                  break;
                } catch (Exception e) {
                  break;
                }
              }
            }
          }
        }
              
        boolean newhidden = hidden ||
          java.lang.Boolean.valueOf(getResourceWithDefault(webbean, 
          com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname, "_HIDDEN")).booleanValue();
        
        Object propVal = get(bean, propName);
        boolean createHidden = java.lang.Boolean.valueOf(
            getResourceWithDefault(
              webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname + "._createinstance", "_HIDDEN")
            ).booleanValue();
        // Creating is offered only while the value is null and a factory exists. Removing is
        // offered only while a value is present. Both need the property to be editable, and each
        // can be hidden by its own "._createinstance" or "._removeinstance" resource.
        boolean allowCreate = (propVal == null) && newMtd != null && newrw && !createHidden;
        boolean removeHidden = java.lang.Boolean.valueOf(
            getResourceWithDefault(
              webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname + "._removeinstance", "_HIDDEN")
            ).booleanValue();
        boolean allowRemove = (propVal != null) && newrw && !removeHidden;
        al.add(new NamedItem(_propname, webbean, _resname, newrw, newhidden, list, allowCreate, allowRemove));
        
        // Children inherit the narrowed rw and hidden flags. For array properties the resource key
        // gains "._item", so every element is looked up under one key.
        getAllNames(propVal, _propname, webbean, _resname + (propType.isArray() ? "._item" : ""), al, newrw, newhidden);
      }
    }
  }
  
  /**
   * Lists the names an element of the given array would expose, using the array's component type,
   * without reading any element. Returns null when bean is not an array. Every entry is read-only.
   */
  public static NamedItem[] getArrayItemNames(Object bean, String arrayName, SPReflectionWebBean webbean, String resName) {
    java.util.ArrayList al = new java.util.ArrayList();
    Class itemType = bean.getClass().getComponentType();
    if (itemType == null) return null;
    if (isPrimitive(itemType)) {
      // A simple element type produces a single entry labelled with the class's simple name. For
      // example, java.lang.Integer gives "Integer", and the path becomes arrayName + ".Integer".
      String label = itemType.getName().substring(itemType.getName().lastIndexOf(".") + 1);

      // still check hidden
      boolean hidden = 
        (new java.lang.Boolean(
          getResourceWithDefault(webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, resName, "_HIDDEN")
         )).booleanValue();

      al.add(new NamedItem(arrayName + "." +  label, webbean, 
        resName + "._item." + label,  false,  hidden, null, false, false));
    }
    else {
      // Element types are often interfaces, and introspecting an interface does not include
      // properties declared in its super-interfaces. Collecting over the whole interface tree
      // makes inherited properties appear.
      java.util.ArrayList arrayList = getAllProperties(itemType, null, null);

      java.beans.PropertyDescriptor[] pds =
        (java.beans.PropertyDescriptor[])arrayList.toArray(new java.beans.PropertyDescriptor[0]);

      java.util.Arrays.sort(pds,  new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          java.beans.PropertyDescriptor d1 = (java.beans.PropertyDescriptor)o1;
          java.beans.PropertyDescriptor d2 = (java.beans.PropertyDescriptor)o2;
          return d1.getName().compareToIgnoreCase(d2.getName());
        }
      });

      for (int i = 0; i < pds.length; i++) {
        if (pds[i].getName().equals("class")) continue;
        String _propname = arrayName + "." + pds[i].getName();
        String _resname =  resName + "._item" + "." + pds[i].getName();

        // still check hidden
        boolean hidden =
          (new java.lang.Boolean(
            getResourceWithDefault(webbean, com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask.ID, _resname, "_HIDDEN")
           )).booleanValue();

        al.add(new NamedItem(_propname, webbean, _resname, false, hidden, null, false, false));
      }
    }
    return (NamedItem[])al.toArray(new NamedItem[0]);
  }

  /**
   * Adds the property descriptors of iface and then recurses into each super-interface.
   * knownIfaces holds the types already visited, so an interface reached by two routes is read
   * only once. The list and the set are created on the first call and shared by the recursion.
   */
  protected static java.util.ArrayList getAllProperties(Class iface, java.util.ArrayList list, java.util.Set knownIfaces) {
    if (list == null) list = new java.util.ArrayList();
    if (knownIfaces == null) knownIfaces = new java.util.HashSet();
    if (knownIfaces.contains(iface)) return list;
    knownIfaces.add(iface);
    try {
      java.beans.PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(iface).getPropertyDescriptors();
      for (int i = 0; i < pds.length; i++) {
        list.add(pds[i]);
      }
    } catch (java.beans.IntrospectionException e) {
      // skip types that cannot be introspected
    }
    Class[] ifaces = iface.getInterfaces();
    for (int i = 0; i < ifaces.length; i++) {
      getAllProperties(ifaces[i], list, knownIfaces);
    }
    return list;
  }
  
  /**
   * Resolves one path token against o. First it tries a bean property with that exact name, and
   * only if none matches does it treat the token as an array index.
   */
  private static Object getNamed(Object o, String name) throws java.beans.IntrospectionException {
    if (name.compareTo("") == 0) {
      return o;
    }
    
    // A null intermediate value ends the path quietly, so get returns null for anything below it.
    if (o == null) {
      return null;
    }
    
    // Simple values such as wrappers and String have no addressable children.
    if (isPrimitive(o.getClass())) {
      throw new java.beans.IntrospectionException("bad name " + name + " - used on primitive or String");
    }
    
    java.beans.PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      if (pds[i].getName().compareTo(name) != 0)
        continue;
      
      java.lang.reflect.Method rm = pds[i].getReadMethod();
      try {
        // Any exception while the read method runs makes the token resolve to null instead of
        // failing.
        Object val = rm.invoke(o, new Object[0]);
        
        // Special for b64 handling
        if (val instanceof byte[])
          val = org.garnetor.util.Base64.encodeToString((byte[])val);
        else if (val instanceof Byte[]) {
          // Byte[] is unboxed element by element into byte[] so that both array kinds produce the
          // same Base64 text.
          byte[] bytes = new byte[((Byte[])val).length];
          for (int j = 0; j < bytes.length; j++) {
            bytes[j] = ((Byte[])val)[j].byteValue();
          }
          val = org.garnetor.util.Base64.encodeToString(bytes);
        }
        return val;
      } catch (Exception e) {
        return null;
      }
    }
    
    try {
      // Array classes expose no matching bean property, so numeric tokens reach this point. An
      // unknown name on a non-array object is reported as an unchecked exception.
      if (!o.getClass().isArray()) {
        throw new RuntimeException("bad name " + name + " - unknown on object");
      }
      int idx = Integer.parseInt(name);
      if ((idx < 0) || (idx >= java.lang.reflect.Array.getLength(o))) {
        throw new java.beans.IntrospectionException("bad array index " + idx);
      }
      return java.lang.reflect.Array.get(o, idx);
    } catch (NumberFormatException e) {
      throw new java.beans.IntrospectionException(e.toString());
    }
  }

  /**
   * Finds a public no-argument method "new<Name>" on the parent's type whose return type equals
   * the property type, or the element type for arrays. Returns null for simple types, when the
   * parent object does not implement exactly one interface, and when no such method exists.
   */
  public static java.lang.reflect.Method getNewMethod(Object bean, String propertyName)
    throws java.beans.IntrospectionException {
    //check type
    Class btype = getType(bean, propertyName);
    if (btype.isArray()) btype = btype.getComponentType();
    if (isPrimitive(btype)) {
      return null;
    }

    String name = getLocalName(propertyName);

    // find interfaces
    Class[] ifaces = get(bean, getParentName(propertyName)).getClass().getInterfaces();
    if(ifaces.length != 1) {
      // remapping needs exactly one interface
      return null;
    }

    // find property name in interface
    String mappedName = remapProperty(ifaces[0], name, null, null);

    // try to find new
    try {
      // use mapped name
      char c = Character.toUpperCase(mappedName.charAt(0));
      mappedName = c + (mappedName.length() > 1 ? mappedName.substring(1): "");

      // get parent interface
      Class ptype = getType(bean, getParentName(propertyName));

      if(ptype == null) {
        return null;
      }

      // The lookup runs on the parent's declared type from getType. The interface check above used
      // the class of the parent's current value.
      java.lang.reflect.Method newMethod = ptype.getMethod("new" + mappedName);

      if(newMethod.getReturnType().equals(btype))
        return newMethod;
    } catch(NoSuchMethodException e) {
      // no factory method available
    } catch(SecurityException e) {
      // no factory method available
    }

    return null;
  }

  /**
   * Remap given property name to actual stored name in XML configuration file
   * using recursive search.
   */
  private static String remapProperty(Class iface, String name,
                                     XMLConfigurator configurator, java.util.Set mappedIfaces) {
    // The configurator is taken from the context registry on the first call and passed down
    // through the recursion.
    if (configurator == null) {
      configurator = (XMLConfigurator)Context.getInstance("org.garnetor.config.IConfigurator");
    }

    if (mappedIfaces == null) {
      mappedIfaces = new java.util.HashSet();
    }

    if (!mappedIfaces.contains(iface)) {
      mappedIfaces.add(iface);

      // Add mapping
      String mappingFile = iface.getName().replace('.', '/').replace('$', '.') + ".mapping";
      configurator.addMapping(mappingFile, iface.getClassLoader());

      // Mappings of the super-interfaces are registered too, each only once thanks to
      // mappedIfaces, before the name is converted against the starting interface.
      Class[] ifaces = iface.getInterfaces();

      for (int i = 0; i < ifaces.length; i++) {
        remapProperty(ifaces[i], name, configurator, mappedIfaces);
      }
    }

    // Remap name using given mapping file
    return configurator.toStored(iface, name);
  }

  /**
   * Treats Java primitives, String and the eight wrapper classes as simple leaf values. For
   * example, int and java.lang.Integer give true, while java.lang.Object and any array give false,
   * and null gives false.
   */
  public static boolean isPrimitive(Class btype) {
    if (btype == null) return false;
    if (btype.isPrimitive()) return true;
    String name = btype.getName();
    if (!name.startsWith("java.lang.")) {
      return false;
    }
    name = name.substring("java.lang.".length());
    if (! (
        "String".equals(name)
        || "Boolean".equals(name)
        || "Character".equals(name)
        || "Byte".equals(name)
        || "Short".equals(name)
        || "Integer".equals(name)
        || "Long".equals(name)
        || "Float".equals(name)
        || "Double".equals(name)
        )) return false;
    return true;
  }
  
  /**
   * Helper method to provide access to webBean resources with default values
   */
  public static String getResourceWithDefault(WebBean webBean, String defaultTaskName, String resName, String suffix) {
    if(resName == null || suffix == null)
      return null;

    String val = webBean.getResource(resName, suffix);

    if (val != null) return val;
    
    if (defaultTaskName == null) return null;
    
    return webBean.getResource(defaultTaskName, resName, suffix);
  }

  /**
   * Loads a class by name.
   * @param className
   * @return a Class object
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is turned into an unchecked error, so the lazy class fields can be filled
      // inside expressions without a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  // lazily loaded class literals
  static Class byteObjectArrayClass;
  static Class byteArrayClass;
  static Class stringClass;
  static Class stringArrayClass;
}
