/*
 * Builds a web bean tree that shows the outcome of an unpublish call from a DispositionReport. The
 * tree has one group holding a boolean success value and a sorted list whose pattern beans read
 * errInfo, errno and keyType. The report must be set through setReport before initializeBean runs,
 * because initialization reads it directly. The caller's value argument is replaced by the
 * report's result array before the superclass initialization is called.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

import org.ixretia.uddi.client.v2.struct.DispositionReport;

public class DispositionReportBean extends WebBeanImpl {
    /**
     * Source of everything displayed; initializeBean reads it without checking it, so it must hold
     * a non-null report before initialization.
     */
    DispositionReport report;

    /**
     * Returns the report.
     * @return DispositionReport
     */
    public DispositionReport getReport() {
        return report;
    }

    /**
     * Sets the report.
     * @param report The report to set
     */
    public void setReport(DispositionReport report) {
        this.report = report;
    }

    /**
     * Creates a new instance of this class.
     */
    public DispositionReportBean(Context context) {
        super(context);
    } // End DispositionReportBean


    /**
     * Children are built top-down: the result group is attached to this bean first, then the
     * success value and the result list go inside it, so both appear under that one group.
     */
    protected void initializeBean(Context context, Object value) throws InitializationException {
        Group unpublishResultGroup = new Group(context);
        unpublishResultGroup.setName("unpublishResultGroup");
        unpublishResultGroup.setCaption("Unpublish result");
        addWebBean(unpublishResultGroup);

        WebBeanValue webBeanValue = new WebBeanValue(context);
        webBeanValue.setName("uddiDispositionReport");
        webBeanValue.setCaption("Unpublish succesfull");
        // The primitive success flag is boxed and turned into its web form by TypeBoolean before
        // it is stored as the displayed value.
        webBeanValue.setValue(new TypeBoolean().objectToWeb(new Boolean(report.isSuccess())));
        unpublishResultGroup.addWebBean(webBeanValue);


        SortedGroupList resultsList = new SortedGroupList(context);
        resultsList.setName("unpublishResultsList");
        unpublishResultGroup.addWebBean(resultsList);

        WebBeanValue errInfo = new WebBeanValue(context);
        errInfo.setName("errInfo");
        errInfo.setCaption("Error Info");
        errInfo.setPropertyName("errInfo.value");
        // Added as a pattern of the list rather than as a direct child, with a property path to
        // the value of errInfo; errno and keyType below are registered the same way.
        resultsList.addPaternWebBean(errInfo);

        WebBeanValue errno = new WebBeanValue(context);
        errno.setName("errno");
        errno.setCaption("Error Code");
        errno.setPropertyName("errno.value");
        resultsList.addPaternWebBean(errno);

        WebBeanValue keyType = new WebBeanValue(context);
        keyType.setName("keyType");
        keyType.setCaption("Key Type");
        keyType.setPropertyName("keyType.value");
        resultsList.addPaternWebBean(keyType);

        // Whatever value the caller passed is discarded here: the report's result array is what
        // reaches the superclass initialization.
        value = report.getResultArrayList().toArray();
        super.initializeBean(context, value);
    } // End initializeBean


} // End DispositionReportBean
