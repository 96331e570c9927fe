/*
 * Shows what a wsdl2uddi client reports for publishing a given WSDL into the UDDI registry that
 * SelectRegistryTask chose. The WSDL location comes from the request or this task's local session,
 * and the registry description and any auth token come from the HTTP session. Together they pick
 * either the UDDI v2 or the v3 client stack, whose service and port structures are rendered as
 * nested groups. Without a registry or a WSDL location the page is not built and
 * SelectRegistryTask is called instead.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.ixretia.uddi.wsdl2uddi.v2.Wsdl2uddiApiImplClient;
import com.ixretia.wasp.management.console.util.uddi.Constants;
import com.ixretia.wasp.management.console.util.uddi.UddiRegistry;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.wsdiscovery.webbean.UddiStructureBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import javax.xml.namespace.QName;

import org.ixretia.uddi.client.v2.Inquire;
import org.ixretia.uddi.client.v2.Publish;
import org.ixretia.uddi.client.v2.UDDIInquiryStub;
import org.ixretia.uddi.client.v2.UDDIPublishStub;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v3.UDDI_Inquiry_PortType;
import org.ixretia.uddi.client.v3.UDDI_Publication_PortType;
import org.ixretia.uddi.client.wsdl2uddi.v2.Wsdl2uddiApi;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Get_wsdlServiceInfo;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.PortInfo;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlServiceInfo;

public class PublishingInfoTask extends SecureDomainConsoleTask {

    public static final String ID = "wsdiscovery.PublishingInfoTask";

    /**
     * Auth tokens for the two UDDI client versions; processPage fills the one that matches the
     * registry version before building the request, and a null token means the request is sent
     * without auth info.
     */
    AuthToken authToken_v2 = null;
    org.ixretia.uddi.client.v3.struct.AuthToken authToken_v3 = null;

    public void processPage() throws WebException {
        Group mainGroup = container.getMainGroup();

        // A WSDL_URL request parameter wins and is remembered in the local session; without one,
        // the last remembered value is used, which is null on a first visit.
        String wsdlUrl = request.getParameter("WSDL_URL");
        if (wsdlUrl == null) wsdlUrl = (String) localSession.getValue("WSDL_URL");
        else localSession.putValue("WSDL_URL", wsdlUrl);

        // Put in the HTTP session by SelectRegistryTask when the user asks for publishing info; it
        // supplies the inquiry URL, the publishing URL and the version used below.
        UddiRegistry registrySpecification = (UddiRegistry) httpSession.getValue(SelectRegistryTask.UDDI_REGISTRY_SPECIFICATION_FIND);

        // check if registry specification is set and wsdlUrl is given
        if (registrySpecification != null && wsdlUrl != null) {
            // get authToken
            if (registrySpecification.getVersion() == Constants.VERSION_2) {
                // Only versions equal to VERSION_2 or VERSION_3 read a token here, and under the
                // same AUTH_TOKEN key; the cast follows the version, so the stored object must be
                // of the matching client type.
                authToken_v2 = (AuthToken) httpSession.getValue(SelectRegistryTask.AUTH_TOKEN);
            } else if (registrySpecification.getVersion() == Constants.VERSION_3) {
                authToken_v3 = (org.ixretia.uddi.client.v3.struct.AuthToken) httpSession.getValue(SelectRegistryTask.AUTH_TOKEN);
            }

            // registry Input Group
            Group registryGroup = new Group(context);
            registryGroup.setName("registryGroup");
            registryGroup.setCaption("UDDI Registry");
            mainGroup.addWebBean(registryGroup);

            // inquiryUrl text
            WebBeanValue inquiryURL = new WebBeanValue(context);
            inquiryURL.setName("inquiryURL");
            inquiryURL.setCaption("Inquiry Url");
            inquiryURL.setValue(registrySpecification.getInquiryUrl());
            registryGroup.addWebBean(inquiryURL);

            // wsdl URL text
            WebBeanValue wsdlLocationBean = new WebBeanValue(context);
            wsdlLocationBean.setName("inputWsdlUrl");
            wsdlLocationBean.setCaption("WSDL Url");
            wsdlLocationBean.setValue(wsdlUrl);
            registryGroup.addWebBean(wsdlLocationBean);

            // output group with publishing info
            try {
                // check uddi version
                if(registrySpecification.getVersion() < Constants.VERSION_3) {
                    // Versions below VERSION_3 use the v2 inquiry and publish stubs. Both are
                    // built from the registry's URLs and are wrapped by the v2 wsdl2uddi client
                    // that evaluates the WSDL.
                    Inquire inquire = UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
                    Publish publish = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
                    Wsdl2uddiApi wsdl2uddi = Wsdl2uddiApiImplClient.getInstance(inquire, publish);
                    Wsdl wsdl = new Wsdl(wsdlUrl);
                    Get_wsdlServiceInfo wsdlInfo;
                    // With no v2 token the request carries the WSDL alone; otherwise the token's
                    // auth info goes with it.
                    if (authToken_v2 == null) {
                        wsdlInfo = new Get_wsdlServiceInfo(wsdl);
                    } else {
                        wsdlInfo = new Get_wsdlServiceInfo(wsdl, authToken_v2.getAuthInfo());
                    }
                    // Output is shown only when the result, its service list and at least one
                    // service are all present. A null result, a missing list or an empty list all
                    // fall through to the "no publishing output" caption.
                    if (wsdl2uddi.get_wsdlServiceInfo(wsdlInfo) != null && wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList() != null && wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList().toArray().length >= 1) {
                        WsdlServiceInfo[] serviceInfos = wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList().toArray();

                        Group outputDescGroup = new Group(context);
                        outputDescGroup.setName("outputDescGroup");
                        outputDescGroup.setCaption("Publishing output");
                        mainGroup.addWebBean(outputDescGroup);

                        if (serviceInfos == null)
                            throw new WebException("PublishingDescription is NULL!");


                        // Each WSDL service gets its own group inside the output group, holding
                        // its QName, its service structure and one structure bean per port.
                        for (int i = 0; i < serviceInfos.length; i++) {

                            // businessService group for service
                            Group group = new Group(context);
                            group.setName("businessService");
                            group.setCaption("wsdl:service");
                            outputDescGroup.addWebBean(group);

                            // qname
                            QName qname = new QName(serviceInfos[i].getNamespace(), serviceInfos[i].getName());
                            // The QName is built from the service namespace and name; for example
                            // namespace "urn:x" and name "Svc" display as "{urn:x}Svc". A null
                            // name makes the QName constructor throw IllegalArgumentException,
                            // which the catch below turns into an error bean.
                            WebBeanValue qnameVal = new WebBeanValue(context);
                            qnameVal.setName("qname");
                            qnameVal.setCaption("QName");
                            qnameVal.setValue(qname != null ? qname.toString() : null);
                            group.addWebBean(qnameVal);

                            // service structure
                            UddiStructureBean structureBean = new UddiStructureBean(context);
                            // UddiStructureBean is given the raw service info object to render its
                            // UDDI structure.
                            structureBean.setUddiObject(serviceInfos[i]);
                            group.addWebBean(structureBean);


                            // As in the v3 branch, a service with no port list is shown with its
                            // service structure only.
                            if (serviceInfos[i].getPortInfoArrayList() != null) {
                                PortInfo[] ports = serviceInfos[i].getPortInfoArrayList().toArray();

                                // Port structure beans are added straight to the service group
                                // after the service structure, in the order the client returned
                                // them.
                                for (int j = 0; j < ports.length; j++) {
                                    UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                                    uddiStructureBean.setUddiObject(ports[j]);
                                    group.addWebBean(uddiStructureBean);
                                }
                            }
                        }

                        // wsdl2uddi get empty output for this WSDL
                    } else {
                        // Uses the same group name as the success case, so the page keeps one
                        // output group either way; only the caption tells the user nothing was
                        // returned.
                        Group outputDescGroup = new Group(context);
                        outputDescGroup.setName("outputDescGroup");
                        outputDescGroup.setCaption("Registry return no publishing output for this WSDL.");
                        mainGroup.addWebBean(outputDescGroup);
                    }
                    
                // UDDI V3
                } else {
                    // Any other version, VERSION_3 and above, takes the v3 path. It mirrors the v2
                    // one but uses the v3 inquiry and publication port types, the v3 wsdl2uddi
                    // client and the v3 token.
                    UDDI_Inquiry_PortType inquire = org.ixretia.uddi.client.v3.UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
                    UDDI_Publication_PortType publish = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
                    org.ixretia.uddi.client.wsdl2uddi.v3.Wsdl2uddiApi wsdl2uddi = com.ixretia.uddi.wsdl2uddi.v3.Wsdl2uddiApiImplClient.getInstance(inquire, publish);
                    org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl wsdl = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl(wsdlUrl);
                    org.ixretia.uddi.client.wsdl2uddi.v3.struct.Get_wsdlServiceInfo wsdlInfo;
                    if (authToken_v3 == null) {
                        wsdlInfo = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Get_wsdlServiceInfo(wsdl);
                    } else {
                        wsdlInfo = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Get_wsdlServiceInfo(wsdl, authToken_v3.getAuthInfo());
                    }
                    // Same three checks as the v2 branch: result, service list and at least one
                    // service.
                    if (wsdl2uddi.get_wsdlServiceInfo(wsdlInfo) != null && wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList() != null && wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList().toArray().length >= 1) {
                        org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfo[] serviceInfos = wsdl2uddi.get_wsdlServiceInfo(wsdlInfo).getWsdlServiceInfoArrayList().toArray();

                        Group outputDescGroup = new Group(context);
                        outputDescGroup.setName("outputDescGroup");
                        outputDescGroup.setCaption("Publishing output");
                        mainGroup.addWebBean(outputDescGroup);

                        if (serviceInfos == null)
                            throw new WebException("PublishingDescription is NULL!");


                        for (int i = 0; i < serviceInfos.length; i++) {

                            // businessService group for service
                            Group group = new Group(context);
                            group.setName("businessService");
                            group.setCaption("wsdl:service");
                            outputDescGroup.addWebBean(group);

                            // qname
                            QName qname = new QName(serviceInfos[i].getNamespace(), serviceInfos[i].getName());
                            WebBeanValue qnameVal = new WebBeanValue(context);
                            qnameVal.setName("qname");
                            qnameVal.setCaption("QName");
                            qnameVal.setValue(qname != null ? qname.toString() : null);
                            group.addWebBean(qnameVal);

                            // service structure
                            UddiStructureBean structureBean = new UddiStructureBean(context);
                            structureBean.setUddiObject(serviceInfos[i]);
                            group.addWebBean(structureBean);

                            // A service with no port list shows only its QName and service
                            // structure.
                            if (serviceInfos[i].getPortInfoArrayList() != null) {
                                org.ixretia.uddi.client.wsdl2uddi.v3.struct.PortInfo[] ports = serviceInfos[i].getPortInfoArrayList().toArray();

                                for (int j = 0; j < ports.length; j++) {
                                    UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                                    uddiStructureBean.setUddiObject(ports[j]);
                                    group.addWebBean(uddiStructureBean);
                                }
                            }
                        }

                        // wsdl2uddi get empty output for this WSDL
                    } else {
                        Group outputDescGroup = new Group(context);
                        outputDescGroup.setName("outputDescGroup");
                        outputDescGroup.setCaption("Registry return no publishing output for this WSDL.");
                        mainGroup.addWebBean(outputDescGroup);
                    }
                }

            } catch (Exception e) {
                // Any failure while contacting the registry or building the output, including the
                // WebException above, is shown as an error bean on the main group. Its own back
                // button is disabled because the page adds its own back control after it.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
            }
            // back button
            Control back = new Control(context);
            back.setName("back");
            back.setLabel("GL_Back");
            // Returns one level up the session stack, to the page that called this task.
            back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
            mainGroup.addWebBean(back);

            // Runs after all beans, including any error bean, have been added to the main group.
            form.initialize(context, null);

        } else {
            // Missing registry or WSDL location sends the user to registry selection, and no page
            // is built here.
            context.getTaskDispatcher().callNewTask(SelectRegistryTask.ID, context, context.getPage(), null);
        }

    }
}
