/*
 * Reads a WSDL document and builds one OperationInfo for each operation that the service info
 * cache reports for the same URL, walking services, then ports, then methods. Each OperationInfo
 * holds the service, port and operation names, a normalized SOAP action, and a console link that
 * carries those values as query parameters. getOperationInfo later rebuilds a key from such a
 * link's parameters and scans the list for an entry with equal fields. Normalization strips the
 * characters that act as query delimiters in that link.
 */
package com.ixretia.wasp.management.console.web.util.wsdl;

import com.garnetor.wasp.SOAPServiceInfoCache;
import com.ixretia.web.invocation.ConsoleRawService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.garnetor.transport.URI;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;

public class WsdlHelper {

    /**
     * Parsed WSDL model, returned as-is by getDefinition; the operation list below is built from
     * the service info cache, not from this object.
     */
    private Definition definition;
    /**
     * Entries are kept in service, port, method order; lookups scan this list linearly, and the
     * first entry wins if two share all four key fields.
     */
    private List operationInfos = new LinkedList();


    /**
     * Both the WSDL reader and SOAPServiceInfoCache load from wsdlUrl; a failure in either escapes
     * as the declared Exception, so no helper is created.
     */
    public WsdlHelper(String wsdlUrl, String consoleUrl) throws Exception {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        definition = reader.readWSDL(wsdlUrl);

        SOAPServiceInfo serviceInfos[] = SOAPServiceInfoCache.getServiceInfos(wsdlUrl);
        for (int i = 0; i < serviceInfos.length; i++) {
            SOAPServiceInfo serviceInfo = serviceInfos[i];
            String serviceName = serviceInfo.getServiceQName().getLocalPart();
            SOAPPortInfo[] portInfos = serviceInfo.getPortInfos();
            for (int j = 0; j < portInfos.length; j++) {
                SOAPPortInfo portInfo = portInfos[j];
                String portName = portInfo.getPortName();
                SOAPMethodInfo[] methodInfos = portInfo.getMethodInfos(null);
                String serviceUrl = portInfo.getEndpointURI();
                for (int k = 0; k < methodInfos.length; k++) {
                    SOAPMethodInfo methodInfo = methodInfos[k];
                    String methodName = methodInfo.operationName;
                    // A missing SOAP action is stored as the four-letter text "null" rather than a
                    // null reference, so the method URL carries p.soapAction=null and the match is
                    // made on that string.
                    String normalizedSoapAction = (methodInfo.soapAction == null) ? "null"
                            : normalize(methodInfo.soapAction);
                    OperationInfo operationInfo = new OperationInfo(wsdlUrl, serviceUrl, serviceName, portName, methodName,
                            normalizedSoapAction, consoleUrl, methodInfo);
                    operationInfos.add(operationInfo);
                }
            }
        }
    }

    /**
     * Deletes every '#', space, '?', '&' and '='. The index steps back after each deletion so the
     * character shifted into position i is checked too; for example "urn:a#b c" becomes "urn:abc".
     */
    private static String normalize(String input) {
        StringBuffer output = new StringBuffer(input);
        for (int i = 0; i < output.length(); i++) {
            char c = output.charAt(i);
            if ((c == '#') || (c == ' ') || (c == '?') || (c == '&') || (c == '=')) {
                output.deleteCharAt(i);
                i--;
            }
        }
        return output.toString();
    }

    public Iterator getOperationInfos() {
        return operationInfos.iterator();
    }

    /**
     * Builds a key from the URI's query parameters and returns the first OperationInfo whose four
     * fields equal it, or null when none does. This works because equals, inherited from
     * OperationInfoKey, accepts any OperationInfoKey.
     */
    public OperationInfo getOperationInfo(URI uri) {
        OperationInfoKey key = new OperationInfoKey(uri);
        for (Iterator it = operationInfos.iterator(); it.hasNext();) {
            OperationInfo operationInfo = (OperationInfo) it.next();
            if (operationInfo.equals(key)) {
                return operationInfo;
            }
        }
        return null;
    }

    public Definition getDefinition() {
        return definition;
    }



    /**
     * Helps to identify the method information.
     */
    public static class OperationInfoKey {

        private final String serviceName;
        private final String portName;
        private final String methodName;
        private final String normalizedSoapAction;

        public OperationInfoKey(String serviceName, String portName, String methodName, String normalizedSoapAction) {
            this.serviceName = serviceName;
            this.portName = portName;
            this.methodName = methodName;
            this.normalizedSoapAction = normalizedSoapAction;
        }

        /**
         * Each field is whatever ConsoleRawService returns for the matching p.* parameter, so a
         * URI produced by createMethodUrl yields the same four values that were written into it.
         */
        private OperationInfoKey(URI uri) {
            this.serviceName = ConsoleRawService.getParameterValue(uri, Constants.PARAM_SERVICE_NAME);
            this.portName = ConsoleRawService.getParameterValue(uri, Constants.PARAM_PORT_NAME);
            this.methodName = ConsoleRawService.getParameterValue(uri, Constants.PARAM_OPERATION_NAME);
            this.normalizedSoapAction = ConsoleRawService.getParameterValue(uri, Constants.PARAM_SOAP_ACTION);
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getPortName() {
            return portName;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getNormalizedSoapAction() {
            return normalizedSoapAction;
        }

        /**
         * Fields are compared with null-safe equality, and the type check is only instanceof
         * OperationInfoKey. A bare key and an OperationInfo with equal fields are therefore equal
         * in both directions, which getOperationInfo relies on.
         */
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if ((o == null) || (o instanceof OperationInfoKey == false)) {
                return false;
            }

            final OperationInfoKey that = (OperationInfoKey) o;


            if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null)
                return false;
            if (portName != null ? !portName.equals(that.portName) : that.portName != null)
                return false;
            if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null)
                return false;
            if (normalizedSoapAction != null ? !normalizedSoapAction.equals(that.normalizedSoapAction) : that.normalizedSoapAction != null)
                return false;

            return true;
        }

        /**
         * Combines the four field hashes with multiplier 29 in service, port, method, action
         * order, counting null as 0. It uses the same fields as equals, so equal keys hash alike.
         */
        public int hashCode() {
            int result;
            result = (serviceName != null ? serviceName.hashCode() : 0);
            result = 29 * result + (portName != null ? portName.hashCode() : 0);
            result = 29 * result + (methodName != null ? methodName.hashCode() : 0);
            result = 29 * result + (normalizedSoapAction != null ? normalizedSoapAction.hashCode() : 0);
            return result;
        }
    }

    /**
     * Adds the console link and the method descriptor to the key fields. equals and hashCode are
     * inherited, so neither the link nor the descriptor plays any part in matching.
     */
    public static class OperationInfo extends OperationInfoKey {

        private final String methodUrl;
        private final SOAPMethodInfo methodInfo;

        public OperationInfo(String wsdlUrl, String serviceUrl, String serviceName, String portName, String methodName,
                             String normalizedSoapAction, String consoleUrl, SOAPMethodInfo methodInfo) {
            super(serviceName, portName, methodName, normalizedSoapAction);
            this.methodInfo = methodInfo;
            // createMethodUrl reads the key fields through getters, so it has to run after
            // super(...) has set them.
            methodUrl = createMethodUrl(wsdlUrl, serviceUrl, consoleUrl);
        }

        /**
         * Only the SOAP action has had delimiter characters removed; every other value is appended
         * as given. For consoleUrl "/c", wsdlUrl "w", serviceUrl "u", service S, port P, operation
         * op and action a, the result is
         * "/c?p.wsdlUrl=w&p.serviceUrl=u&p.serviceName=S&p.portName=P&p.operationName=op&p.soapAction=a".
         */
        private String createMethodUrl(String wsdlUrl, String serviceUrl, String consoleUrl) {
            return new StringBuffer()
                    .append(consoleUrl)
                    .append("?")
                    .append(Constants.PARAM_WSDL_URL)
                    .append("=")
                    .append(wsdlUrl)
                    .append("&")
                    .append(Constants.PARAM_SERVICE_URL)
                    .append("=")
                    .append(serviceUrl)
                    .append("&")
                    .append(Constants.PARAM_SERVICE_NAME)
                    .append("=")
                    .append(getServiceName())
                    .append("&")
                    .append(Constants.PARAM_PORT_NAME)
                    .append("=")
                    .append(getPortName())
                    .append("&")
                    .append(Constants.PARAM_OPERATION_NAME)
                    .append("=")
                    .append(getMethodName())
                    .append("&")
                    .append(Constants.PARAM_SOAP_ACTION)
                    .append("=")
                    .append(getNormalizedSoapAction()).toString();

        }

        public String getMethodUrl() {
            return methodUrl;
        }

        public SOAPMethodInfo getMethodInfo() {
            return methodInfo;
        }
    }

}
