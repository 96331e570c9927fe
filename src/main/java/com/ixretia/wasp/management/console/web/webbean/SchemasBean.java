/*
 * Renders a collection of Schema elements as a "schemasGroup" group. It holds one "schemaGroup"
 * per schema showing its namespace URI and schema location. ProcessingBean passes its processing's
 * schemas here; a null or empty collection adds nothing beyond the base initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Schema;

public class SchemasBean extends WebBeanImpl {
    /** Schemas */
    private Collection schemas;

    /**
     * Constructor
     *
     * @param context Current context
     */
    public SchemasBean(Context context) {
      super(context);
    }

    /**
     * @return Returns the schemas.
     */
    public Collection getSchemas() {
      return schemas;
    }

    /**
     * @param schemas The schemas to set.
     */
    public void setSchemas(Collection schemas) {
      this.schemas = schemas;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     */
    protected void initializeBean(Context context, Object userData) throws InitializationException {
      // A null or empty collection skips the whole group, so no empty "Schemas" heading appears.
      if (schemas != null && schemas.size() > 0) {
          Group schemasGroup = new Group(context);
          schemasGroup.setName("schemasGroup");
          schemasGroup.setCaption("Schemas");
          addWebBean(schemasGroup);
          Iterator iter = schemas.iterator();
          while (iter.hasNext()) {
            Schema schema = (Schema) iter.next();

            // Each schema gets its own sub-group, keeping its two values together under one
            // "Schema" caption.
            Group schemaGroup = new Group(context);
            schemaGroup.setName("schemaGroup");
            schemaGroup.setCaption("Schema");
            schemasGroup.addWebBean(schemaGroup);

            WebBeanValue namespace = new WebBeanValue(context);
            namespace.setCaption("namespaceURI");
            namespace.setName("namespaceURI");
            namespace.setValue(schema.getNamespaceURI());
            schemaGroup.addWebBean(namespace);

            // Both values are set straight from the getters, without the null checks used for
            // names elsewhere.
            WebBeanValue schemaLocation = new WebBeanValue(context);
            schemaLocation.setCaption("schemaLocation");
            schemaLocation.setName("schemaLocation");
            schemaLocation.setValue(schema.getSchemaLocation());
            schemaGroup.addWebBean(schemaLocation);
          }
      }
      // The base initialization runs whether or not any schemas were shown.
      super.initializeBean(context, userData);
    }
}
