/*
 * Builds the display tree for one Processing element. It creates a "processingGroup" group that
 * holds the element's name, documentation and ignorePushed flag, a nested group of child
 * processings, and sub-beans for interceptors, type mappings, fault serializations,
 * serializations, header processors and schemas. Each child processing gets its own
 * ProcessingBean, so the layout repeats for every level of nesting in the data. The collection
 * sub-beans receive the raw collections and decide for themselves what to show. setProcessing must
 * be called before initialization, because initializeBean reads the field.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.dd.Processing;

public class ProcessingBean extends WebBeanImpl {
    /** Processing */
    private Processing processing;

    /**
     * Constructor
     *
     * @param context Current context
     */
    public ProcessingBean(Context context) {
      super(context);
    }

    /**
     * @return Returns the processing.
     */
    public Processing getProcessing() {
      return processing;
    }

    /**
     * @param processing The processing to set.
     */
    public void setProcessing(Processing processing) {
      this.processing = processing;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     */
    protected void initializeBean(Context context, Object userData) throws InitializationException {
      // With no processing set, the whole tree is skipped and only the base initialization below
      // runs.
      if (processing != null) {
          Group group = new Group(context);
          group.setName("processingGroup");
          group.setCaption("Processing");
          addWebBean(group);

          // The name is optional. Its row is left out when the name is null, so toString is never
          // called on null.
          if (processing.getName() != null) {
              WebBeanValue name = new WebBeanValue(context);
              name.setCaption("name");
              name.setName("name");
              name.setValue(processing.getName().toString());
              group.addWebBean(name);
          }

          // The documentation bean is added even when there is no documentation. It receives
          // whatever getDocumentation returns.
          DocumentationBean doc = new DocumentationBean(context);
          doc.setName("documentation");
          doc.setDocumentation(processing.getDocumentation());
          group.addWebBean(doc);

          WebBeanValue ignorePushed = new WebBeanValue(context);
          ignorePushed.setCaption("ignorePushed");
          ignorePushed.setName("ignorePushed");
          // String.valueOf turns the boolean into the text "true" or "false" for display.
          ignorePushed.setValue(String.valueOf(processing.isIgnorePushed()));
          group.addWebBean(ignorePushed);

          // size() is called without a null check, so getProcessings must return a list (possibly
          // empty) for initialization to succeed.
          List processings = processing.getProcessings();
          // The nested "Processings" group is created only when there is at least one child, so an
          // empty list adds no empty heading.
          if (processings.size() > 0) {
              Group processingsGroup = new Group(context);
              processingsGroup.setName("processingsGroup");
              processingsGroup.setCaption("Processings");
              group.addWebBean(processingsGroup);
              Iterator iter = processings.iterator();
              while (iter.hasNext()) {
                // This local variable hides the field of the same name: inside the loop it is the
                // child element. The child's own ProcessingBean repeats this whole layout for that
                // child's children.
                Processing processing = (Processing) iter.next();
                ProcessingBean processingBean = new ProcessingBean(context);
                processingBean.setName("processing");
                processingBean.setProcessing(processing);
                processingsGroup.addWebBean(processingBean);
              }
          }

          // The six collection beans from here on are always added. Each one gets its collection
          // unchanged and handles null or empty itself; SchemasBean, for example, adds nothing in
          // those cases.
          InterceptorsBean interceptorsBean = new InterceptorsBean(context);
          interceptorsBean.setName("interceptors");
          interceptorsBean.setInterceptors(processing.getInterceptors());
          group.addWebBean(interceptorsBean);

          TypeMappingsBean typeMappingsBean = new TypeMappingsBean(context);
          typeMappingsBean.setName("typeMappings");
          typeMappingsBean.setTypeMappings(processing.getTypeMappings());
          group.addWebBean(typeMappingsBean);

          FaultSerializationsBean faultSerializationsBean = new FaultSerializationsBean(context);
          faultSerializationsBean.setName("faultSerializations");
          faultSerializationsBean.setFaultSerializations(processing.getFaultSerializations());
          group.addWebBean(faultSerializationsBean);

          SerializationsBean serializationsBean = new SerializationsBean(context);
          serializationsBean.setName("serializations");
          serializationsBean.setSerializations(processing.getSerializations());
          group.addWebBean(serializationsBean);

          HeaderProcessorsBean headerProcessorsBean = new HeaderProcessorsBean(context);
          headerProcessorsBean.setName("headerProcessors");
          headerProcessorsBean.setHeaderProcessors(processing.getHeaderProcessors());
          group.addWebBean(headerProcessorsBean);

          SchemasBean schemasBean = new SchemasBean(context);
          schemasBean.setName("schemas");
          schemasBean.setSchemas(processing.getSchemas());
          group.addWebBean(schemasBean);
      }
      // The base initialization runs in both branches, after all children above have been added.
      super.initializeBean(context, userData);
    }
}
