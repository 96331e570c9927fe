/*
 * Renders a collection of Serialization elements as a "serializationsGroup" group. It holds one
 * "serializationGroup" per entry showing the optional name, documentation, optional serialized
 * type, the serialized, serializer and deserializer class names, and the configuration through a
 * ConfigurationBean. ProcessingBean supplies the collection; a null or empty collection adds only
 * what the base initialization adds.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Serialization;

public class SerializationsBean extends WebBeanValue {
    /** Serializations */
    private Collection serializations;

    /**
     * Constructor
     *
     * @param context Current context
     */
    public SerializationsBean(Context context) {
      super(context);
    }

    /**
     * @return Returns the serializations.
     */
    public Collection getSerializations() {
      return serializations;
    }

    /**
     * @param serializations The serializations to set.
     */
    public void setSerializations(Collection serializations) {
      this.serializations = serializations;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     */
    protected void initializeBean(Context context, Object userData) throws InitializationException {
      // With a null or empty collection no group is created.
      if (serializations != null && serializations.size() > 0) {
          Group serializationsGroup = new Group(context);
          serializationsGroup.setName("serializationsGroup");
          serializationsGroup.setCaption("Serializations");
          addWebBean(serializationsGroup);

          Iterator iter = serializations.iterator();

          while (iter.hasNext()) {
            Serialization serialization = (Serialization) iter.next();
            Group serializationGroup = new Group(context);
            serializationGroup.setName("serializationGroup");
            serializationGroup.setCaption("Serialization");
            serializationsGroup.addWebBean(serializationGroup);

            // The name and the serialized type are objects converted with toString. Each is
            // guarded and its row is left out when it is null.
            if (serialization.getName() != null) {
                WebBeanValue name = new WebBeanValue(context);
                name.setCaption("name");
                name.setName("name");
                name.setValue(serialization.getName().toString());
                serializationGroup.addWebBean(name);
            }

            // This documentation child is named "documentationBean", while ProcessingBean names
            // its own "documentation". Code that looks a child up by name must use the matching
            // name.
            DocumentationBean doc = new DocumentationBean(context);
            doc.setName("documentationBean");
            doc.setDocumentation(serialization.getDocumentation());
            serializationGroup.addWebBean(doc);

            if (serialization.getSerializedType() != null) {
                WebBeanValue serializedType = new WebBeanValue(context);
                serializedType.setCaption("serializedType");
                serializedType.setName("serializedType");
                serializedType.setValue(serialization.getSerializedType().toString());
                serializationGroup.addWebBean(serializedType);
            }

            // The three class names are set directly as strings, without null checks.
            WebBeanValue serializedClass = new WebBeanValue(context);
            serializedClass.setCaption("serializedClass");
            serializedClass.setName("serializedClass");
            serializedClass.setValue(serialization.getSerializedClass());
            serializationGroup.addWebBean(serializedClass);

            WebBeanValue serializerClass = new WebBeanValue(context);
            serializerClass.setCaption("serializerClass");
            serializerClass.setName("serializerClass");
            serializerClass.setValue(serialization.getSerializerClass());
            serializationGroup.addWebBean(serializerClass);

            WebBeanValue deserializerClass = new WebBeanValue(context);
            deserializerClass.setCaption("deserializerClass");
            deserializerClass.setName("deserializerClass");
            deserializerClass.setValue(serialization.getDeserializerClass());
            serializationGroup.addWebBean(deserializerClass);

            // The configuration is handed to ConfigurationBean as returned by the getter; that
            // bean decides how to show it.
            ConfigurationBean configurationBean = new ConfigurationBean(context);
            configurationBean.setName("configurationBean");
            configurationBean.setConfiguration(serialization.getConfiguration());
            serializationGroup.addWebBean(configurationBean);
          }
      }
      // The base initialization runs after all serialization groups are built, or right away when
      // there are none.
      super.initializeBean(context, userData);
    }

}
