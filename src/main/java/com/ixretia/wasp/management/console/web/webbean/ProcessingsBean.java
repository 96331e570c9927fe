/*
 * Renders a collection of Processing elements as one "processingsGroup" group. The group holds one
 * ProcessingBean per element, which is the same per-element layout ProcessingBean uses for nested
 * processings.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Processing;

public class ProcessingsBean extends WebBeanImpl {
    /** Processings */
    private Collection processings;

    /**
     * Constructor
     *
     * @param context Current context
     */
    public ProcessingsBean(Context context) {
      super(context);
    }

    /**
     * @return Returns the processings.
     */
    public Collection getProcessings() {
      return processings;
    }

    /**
     * @param processings The processings to set.
     */
    public void setProcessings(Collection processings) {
      this.processings = processings;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     */
    protected void initializeBean(Context context, Object userData) throws InitializationException {
      // A null or empty collection adds no group. The base initialization still runs.
      if (processings != null && processings.size() > 0) {
          Group processingesGroup = new Group(context);
          processingesGroup.setName("processingsGroup");
          processingesGroup.setCaption("Processings");
          addWebBean(processingesGroup);

          Iterator iter = processings.iterator();
          while (iter.hasNext()) {
            Processing processing = (Processing) iter.next();
            // Each element gets its own ProcessingBean, which builds that element's full subtree,
            // including any nested processings.
            ProcessingBean processingBean = new ProcessingBean(context);
            processingBean.setName("processing");
            processingBean.setProcessing(processing);
            processingesGroup.addWebBean(processingBean);
          }
      }
      super.initializeBean(context, userData);
    }
}
