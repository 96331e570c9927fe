/*
 * Turns server preference DOM elements into interface-typed proxy beans through the configured
 * XMLConfigurator, and remembers each bean's source element and metadata in a weakly keyed
 * registry. DOM2Bean fills that registry, directly or through the get…BeanByName helpers.
 * getBeanDOM, getBeanMetadata, setPreferences and setEndpointPreferences read from it, so a bean
 * must first come from DOM2Bean before it can be sent back to the server. copyBean moves property
 * values between two beans by reflection, re-importing proxy-backed values into the destination's
 * own document. findIface resolves interface names first with Class.forName and then through each
 * package's class space loader.
 */
package com.ixretia.wasp.mgmt.preferences;

import com.garnetor.config.xml.ConfiguratorProxyHandler;
import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreferencesHelper {
  private static final Category cat = Category.getCategory("com.ixretia.wasp.mgmt.preferences.PreferencesHelper");

  /**
   * Map whose keys are held weakly and matched by object identity. Each call wraps the key in a
   * fresh WeakKey, while values are held strongly. Entries whose key was collected are purged only
   * on put, remove or clear, not on get or containsKey.
   */
  private static class WeakHelperMap extends AbstractMap implements Map {
     /**
      * Backing store from WeakKey to value.
      */
     private Map hash;

     // We do not intend to provide whole working weak hash map
     // WeakHelperMap should work only for PreferencesHelper in this way:
     //
     //    put(beanproxy, ...) put only
     //    get(beanproxy) get only
     //    remove(beanproxy)  remove only equal already inserted proxy object
     //
     //
     // So some "features" are not implemented:
     //
     //    - entries are not iterable

     private static class WeakKey extends WeakReference {
        /**
         * Nothing assigns this field, so every key hashes to 0. Because the hash does not depend
         * on the referent, a key whose referent has been cleared still lands in the same bucket,
         * and flushKeys can remove it.
         */
        private int hashcode=0;
        public WeakKey (Object o) {
           super(o);
           // FIXME: calculate hashcode very fast if needed
        }
        /**
         * Used only by put, so that stored keys are enqueued after their referent is collected;
         * the temporary keys built for lookups are not registered.
         */
        public WeakKey (Object o, ReferenceQueue q) {
           super(o,q);
           // FIXME: calculate hashcode very fast if needed
        }
        /**
         * Returns null for a null key, so a null key is stored and looked up under the HashMap's
         * null key.
         */
        public static WeakKey create (Object o) {
           if (o==null) return null;
           return new WeakKey (o);
        }
        public static WeakKey create (Object o, ReferenceQueue q) {
           if(o==null) return null;
           return new WeakKey(o,q);
        }

        /**
         * Compares referents with ==, not equals(), so two distinct beans that are equal in value
         * occupy separate entries. A cleared key's get() is null, so it equals any other cleared
         * key. That is harmless in flushKeys, since both keys are stale, and a lookup key built
         * from a live object can never match one.
         */
        public boolean equals(Object o) {
            if (this==o) return true;
            // the map only ever compares WeakKey instances with each other
            if (!(o instanceof WeakKey)) return false;
            //we suppose that o& current instance of WeakKey was already
            //created by WeakKey.create() and contain live references
            return (get()==((WeakKey)o).get());
        }
        public int hashCode() { return hashcode; }
     };

     /**
      * Receives stored WeakKeys once their bean has been garbage collected.
      */
     private ReferenceQueue refqueue= new ReferenceQueue();

     /**
      * Drains every queued key and removes its entry. Removal finds the entry through the constant
      * hash and the this==o shortcut in equals.
      */
     private void flushKeys() {
         WeakKey wk;
         while ((wk = (WeakKey)refqueue.poll()) != null)
             hash.remove(wk);
     }

     public WeakHelperMap() {
         hash = new HashMap();
     }

     /**
      * Does not flush, so a stale entry may linger until the next mutating call; it cannot match,
      * because the lookup key's referent is live.
      */
     public boolean containsKey(Object key) {
         return hash.containsKey(WeakKey.create(key));
     }

     public Object get (Object key) {
         return hash.get(WeakKey.create(key));
     }

     /**
      * Purges stale entries first, then stores the key registered with refqueue.
      */
     public Object put (Object key, Object value) {
         flushKeys ();
         return hash.put (WeakKey.create(key,refqueue), value);
     }

     public Object remove (Object key) {
         flushKeys ();
         return hash.remove (WeakKey.create(key));
     }
     public void clear () {
         flushKeys();
         hash.clear();
     }
     /**
      * AbstractMap builds size, isEmpty, iteration, equals and toString on entrySet, so all of
      * these throw too; only the overridden methods are usable.
      */
     public Set     entrySet() {
         throw new RuntimeException ("WeakHelperMap doest not support entrySet()");
     }

  }

  /**
   * Registry from bean proxy to Object[]{Element, PrefsMetadata}. The synchronized wrapper
   * serialises every call on the non-thread-safe map.
   */
  private static Map beans = Collections.synchronizedMap (new WeakHelperMap());

  /**
   * Resolves the interface named in the metadata. A lookup failure, including a class that is not
   * an interface, is logged and rethrown as an AdminServiceException.
   */
  public static Object DOM2Bean (Element dom, PrefsMetadata meta) throws AdminServiceException{
    Class iface;
    try {
      iface = findIface (meta.configurationIface);
    } catch (ClassNotFoundException e) {
      AdminServiceException ase =  new AdminServiceException ("Server Preference "+meta.name+" has unknown iface " + meta.configurationIface,e);
      cat.error(ase);
      throw ase;
    }

    return DOM2Bean (dom,meta,iface);
  }

  /**
   * Accepts an explicit interface, so the isInterface check is repeated here for callers that skip
   * findIface.
   */
  public static Object DOM2Bean (Element dom, PrefsMetadata meta,Class iface) throws AdminServiceException{
      cat.debug ("DOM2Bean Pref name:"+meta.name);
      cat.debug (DOMWriter.serialize (dom,true));

      // The global configurator must be an XMLConfigurator, because the XMLConfigurable built
      // below needs one.
      Object conf = Context.getInstance ("org.garnetor.config.IConfigurator");
      // we must have XMLConfigurator for conversion from DOM to interface
      if (! (conf instanceof XMLConfigurator)) {
         AdminServiceException ase =  new AdminServiceException ("XMLConfigurator is required to work");
         cat.error(ase);
         throw ase;
      }

      if (! iface.isInterface() ) {
         AdminServiceException ase =  new AdminServiceException ("Server Preference "+meta.name+" has not iface of interface type " + meta.configurationIface);
         cat.error(ase);
         throw ase;
      }

      // Builds a configurable over the given element, named meta.type + ":" + meta.typeSpecific
      // (for example type "a" and typeSpecific "b" give "a:b"), and narrows it to a proxy
      // implementing iface.
      Object bean = new   XMLConfigurable (
                                dom,
                                meta.type+":"+meta.typeSpecific,
                                (XMLConfigurator)conf,
                                false, ""
                   ).narrow (iface);

      if (bean==null) {
         AdminServiceException ase =  new AdminServiceException ("Server Preference "+meta.name+" cannot be converted into bean " + meta.configurationIface);
         cat.error(ase);
         throw ase;
      }

      // Registration is what later lets getBeanDOM and getBeanMetadata find this bean. The key is
      // weak, so the entry disappears once the caller drops the bean.
      beans.put(bean,new Object[] { dom, meta });

      return bean;
  }

  /**
   *  Make a copy of src bean information to dst element.
   *  If destination element is not exactly same as source,
   *  warnings array is populated with text indicating
   *  problem which occured during copy.
   */
  public static String[]  copyBean (Object src, Object dst) throws AdminServiceException {
     // Delegates with the strict property-count check switched on.
     return copyBean(src,dst,true);
  }

   /**
   *  Make a copy of src bean information to dst element.
   *  If destination element is not exactly same as source,
   *  warnings array is populated with text indicating
   *  problem which occured during copy.
   */
  public static String[]  copyBean (Object src, Object dst, boolean strictCompatibilityCheck) throws AdminServiceException {
  // The Introspector's descriptors include the "class" property from getClass. In strict mode the
  // two beans must report the same number of properties, or the whole copy fails; otherwise a
  // mismatch only produces warnings.
  try {
     PropertyDescriptor[] psrc = Introspector.getBeanInfo(src.getClass()).getPropertyDescriptors();
     PropertyDescriptor[] pdst = Introspector.getBeanInfo(dst.getClass()).getPropertyDescriptors();

     LinkedList warn=new LinkedList();
     if(strictCompatibilityCheck) {
        if (psrc==null || pdst==null || psrc.length!=pdst.length) {
           throw new IntrospectionException ("BeanCopy: uncompatible beans");
        }
     }

     // For each source property index, holds the matching destination index, or -1 to skip it. For
     // example, with source properties [class, name, port] and a destination with name at index 1
     // and no port, the array is [-1, 1, -1] and one warning is recorded for port.
     int okProp[] = new int[psrc.length];
     for (int i=0; i<psrc.length; i++) {
       okProp[i]=-1;
       if (psrc[i].getName().compareTo("class")==0) continue;
       int j=0;
       // Matches by exact property name with a linear scan; j equal to pdst.length means no match.
       for (;j<pdst.length;j++) {
         if (psrc[i].getName().compareTo(pdst[j].getName())==0) break;
       }
       if (j==pdst.length) {
         warn.add ("BeanCopy: cannot find property "+psrc[i].getName()+" on the destination bean");
         continue;
       }
       Method mtdsrcget =psrc[i].getReadMethod();
       Method mtddstset = pdst[j].getWriteMethod();
       // Types must match exactly or be a primitive/wrapper pair accepted by isCompatible.
       if(!isCompatible(psrc[i].getPropertyType(), pdst[j].getPropertyType())) {
         warn.add ("BeanCopy: property type of "+psrc[i].getName()+" differ in destination bean ("+psrc[i].getPropertyType()+"!="+pdst[j].getPropertyType()+")");
         continue;
       }
       if (mtdsrcget==null ) {
         warn.add ("BeanCopy: property " + psrc[i].getName()+ " has no get method");
         continue;
       }
       if (mtddstset==null ) {
         warn.add ("BeanCopy: property " + psrc[i].getName()+ " has no set method on destination");
         continue;
       }

       okProp[i]=j;
     }

     // Only a proxy destination has a backing document. Its handler is cast to
     // ConfiguratorProxyHandler, and this cast lies outside the per-property try, so a
     // ClassCastException here ends the whole copy.
     Document dstdoc=null;
     if (Proxy.isProxyClass(dst.getClass())) {
         dstdoc=((ConfiguratorProxyHandler)Proxy.getInvocationHandler(dst)).getXMLConfigurable().getConfigElement().getOwnerDocument();
     }

     Object conf = Context.getInstance ("org.garnetor.config.IConfigurator");

     // Second pass: copies each property that passed the checks. Failures here are per property
     // and become warnings.
     for (int i=0; i<psrc.length; i++) {
       if (okProp[i]==-1) continue;
       Method mtdsrcget =psrc[i].getReadMethod();
       Method mtddstset = pdst[ okProp[i] ].getWriteMethod();
       try {
          Object srcval = mtdsrcget.invoke(src);
          // A null source value is written as null.
          if(srcval==null) {
             mtddstset.invoke(dst,srcval);
          }else if (srcval.getClass().isArray()) {
              int len = Array.getLength(srcval);
              Class ctype = srcval.getClass().getComponentType();
              Object arr = Array.newInstance(ctype, len);
              for (int j=0; j<len; j++) {
                 Object obj = Array.get(srcval,j);
                 if (obj!=null && Proxy.isProxyClass(obj.getClass()) && dstdoc!=null) {
                      XMLConfigurable argConfigurable = ((ConfiguratorProxyHandler)Proxy.getInvocationHandler(obj)).getXMLConfigurable();
                      Element argElement=(Element)dstdoc.importNode(  argConfigurable.getConfigElement(),true  );
                      XMLConfigurable xcable = new XMLConfigurable( argElement, "", (XMLConfigurator)conf, false, null);
                      Array.set(arr, j, xcable.narrow(ctype));
                 } else {
                     Array.set(arr, j, obj);
                 }
              }

              mtddstset.invoke(dst, new Object[] { arr  });
          } else if (srcval.getClass().isPrimitive() || !Proxy.isProxyClass(srcval.getClass()) || dstdoc==null) {
              mtddstset.invoke(dst,srcval);
          } else {

              // A proxy-backed value: its configuration element is deep-imported into the
              // destination's document and wrapped as a new proxy of the handler's interface
              // class.
              ConfiguratorProxyHandler p=(ConfiguratorProxyHandler)Proxy.getInvocationHandler(srcval);


              XMLConfigurable argConfigurable = p.getXMLConfigurable();
              Element argElement=(Element)dstdoc.importNode(  argConfigurable.getConfigElement(),true  );

              XMLConfigurable xcable = new XMLConfigurable( argElement, "", (XMLConfigurator)conf, false, null);

              mtddstset.invoke(dst, xcable.narrow( p.getInterfaceClass() ) );
          }
       } catch (Exception e) {
         // Record a warning and continue with the next property
         warn.add("BeanCopy: unexpected exception on property "+psrc[i].getName()+": "+e.getMessage());
       }
     }
     // An empty array means every property was copied without complaint.
     return (String[])warn.toArray(new String[0]);
  } catch (IntrospectionException e) {
     AdminServiceException ase = new AdminServiceException ("BeanCopy failed",e);
     cat.error(ase);
     throw ase;
  }
  }

  /**
   * A null type, such as an indexed-only property, matches only null. Otherwise the classes must
   * be equal or form a primitive/wrapper pair for short, int, long or boolean: Integer with int is
   * accepted, int with long is not.
   */
  private static boolean isCompatible(Class type1, Class type2) {
    if(type1==null) {
      return type1==type2;
    }
    if((type1.equals(type2))) return true;
    if( (type1.equals(Short.class)||type1.equals(short.class)) &&
        (type2.equals(Short.class)||type2.equals(short.class))
     )
     return true;

    if( (type1.equals(Integer.class)||type1.equals(int.class)) &&
        (type2.equals(Integer.class)||type2.equals(int.class))
     )
     return true;

    if( (type1.equals(Long.class)||type1.equals(long.class)) &&
        (type2.equals(Long.class)||type2.equals(long.class))
     )
     return true;

    if( (type1.equals(Boolean.class)||type1.equals(boolean.class)) &&
        (type2.equals(Boolean.class)||type2.equals(boolean.class))
     )
     return true;
    return false;
  }

  /**
   *  Set bean information to server.
   *  If not all server values are exactly set to new values,
   *  warnings array is populated with text indicating
   *  problem which occured during set.
   */
  public static String[]  setPreferences (AdminService adminService, Object bean) throws AdminServiceException {
      // The bean must have come from DOM2Bean, or getBeanMetadata throws a RuntimeException. What
      // is sent is the element registered for the bean.
      return adminService.setPreferences (getBeanMetadata (bean), getBeanDOM (bean));
  }

  public static String[] setEndpointPreferences(AdminService adminService, Object bean, ServiceEndpoint endpoint) throws AdminServiceException {
      return adminService.setEndpointPreferences(getBeanMetadata(bean), getBeanDOM(bean), endpoint);
  }

  /**
   * Returns slot 0 of the registered pair, the element the bean was built from.
   */
  public static Element getBeanDOM  (Object bean) {
     Object value[] = (Object[]) beans.get(bean);
     if (value==null)
        throw new RuntimeException ("ServerPreferences client side does not know queried bean instance");
     return (Element)value[0];
  }

  /**
   * Returns slot 1 of the registered pair.
   */
  public static PrefsMetadata getBeanMetadata (Object bean) {
     Object value[] = (Object[]) beans.get(bean);
     if (value==null)
        throw new RuntimeException ("ServerPreferences client side does not know queried bean instance");
     return (PrefsMetadata)value[1];
  }

  /**
   * Fetches all metadata from the server and returns the first entry whose name matches exactly;
   * if none matches, an AdminServiceException is thrown.
   */
  public static PrefsMetadata getPreferenceMetadataByName (AdminService adminService, String name) throws AdminServiceException{
     PrefsMetadata pmd[] = adminService.getPrefsMetadata();
     for (int i=0;i<pmd.length;i++) {
        if ( pmd[i].name.compareTo ( name ) == 0 ) return pmd[i];
     }
     throw new AdminServiceException ( "Preference named "+name+" not found");
  }

  public static PrefsMetadata getEndpointPreferenceMetadataByName(AdminService adminService, String name) throws AdminServiceException {
      PrefsMetadata pmd[] = adminService.getEndpointPrefsMetadata();
     for (int i=0;i<pmd.length;i++) {
        if ( pmd[i].name.compareTo ( name ) == 0 ) return pmd[i];
     }
     throw new AdminServiceException ( "Preference named "+name+" not found");
  }
  /**
   * Returns the raw element, which is not registered as a bean.
   */
  public static Element getPreferenceByName (AdminService adminService, String name) throws AdminServiceException{
     PrefsMetadata pmd = getPreferenceMetadataByName(adminService,name);
     return (adminService.getPreferences (pmd));
  }

  public static Element getEndpointPreferenceByName(AdminService adminService, String name, ServiceEndpoint endpoint) throws AdminServiceException {
      PrefsMetadata pmd = getEndpointPreferenceMetadataByName(adminService, name);
      return adminService.getEndpointPreferences(pmd, endpoint);
  }
  /**
   * Fetches the element and registers it as a bean, so the result can be passed to setPreferences.
   */
  public static Object getPreferenceBeanByName (AdminService adminService, String name) throws AdminServiceException{
     PrefsMetadata pmd = getPreferenceMetadataByName(adminService,name);
     return (DOM2Bean (adminService.getPreferences (pmd),pmd));
  }

  public static Object getEndpointPreferenceBeanByName(AdminService adminService, String name, ServiceEndpoint endpoint) throws AdminServiceException {
      PrefsMetadata pmd = getEndpointPreferenceMetadataByName(adminService, name);

      return DOM2Bean(adminService.getEndpointPreferences(pmd, endpoint), pmd);
  }


  /**
   * Creates an array one longer with the runtime component type of the input and appends newItem
   * at the end. For example, a String[2] plus x gives a String[3] whose last slot is x.
   */
  public static Object[] addItem2array(Object[] array, Object newItem) {
    Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(),array.length+1);
    System.arraycopy(array,0,newArray,0,array.length);
    newArray[newArray.length-1]=newItem;
    return newArray;
  }


  /**
   * Class.forName resolves through this class's loader. If that fails, every package's class space
   * loader is tried in repository order, and the first one that loads the class wins.
   */
  public static Class findIface(String ifaceName) throws ClassNotFoundException {
    Class iface =null;
    /* Try to load the class using standard mechanism                 */
    /* If the class is in the same classloader as the runner, that    */
    /* will work                                                      */
    try {
      iface = Class.forName(ifaceName);
    } catch (ClassNotFoundException e) {
      /* Try to load the class using the class spaces' class loaders     */
      /* There is no reason why a class published into ClassSpace        */
      /* should be used only by classes stored in jars in the ClassSpace */
      /* -> we search all classspaces for the interface                  */

      PackageRepository packageRepository =
        (PackageRepository) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
      PackageInfo[] pis = packageRepository.getAllPackages();
      int j=0;
      while (j<pis.length) {
        String classSpaceName=pis[j].classLoader; /* Get loader name    */
        ClassSpace cs=ClassSpaceHelper.getClassSpace(classSpaceName);  /* Get ClassSpace     */
        ClassLoader cl=cs.getClassLoader();                            /* Get its classloader*/
        try {
          iface = cl.loadClass(ifaceName);     /* And use it to load class     */
          break;                               /* Run away from the while loop */
        } catch (ClassNotFoundException ee) {
          j++;                                 /* Try next classloader         */
        }
      }                                        /* end while                    */
    }
    // Reached with null only when no class space loader found the name.
    if (iface==null)
      throw new ClassNotFoundException ("Interface "+ifaceName+" not found");
    // A class that exists but is not an interface is also reported as ClassNotFoundException.
    if (!iface.isInterface())
      throw new ClassNotFoundException ("Interface "+ifaceName+" class found, but it is not an interace");
    return iface;
  }


}
