package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.InterceptorChainConfig;
import com.garnetor.wasp.interceptor.IPFilterInterceptor;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptor;
import com.ixretia.wasp.admin.interceptor.StoreInterceptorChainHelper;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.webservice.InterceptorsImpl;

import java.util.Iterator;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.Interceptor;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.webservice.IPersistentConfiguration;
import org.ixretia.wasp.webservice.Interceptors;

/**
 *  Implemantion of interceptor operations. Start service via getInstance() method.
 */
public class InterceptorControl extends MgmtService {
    /**
     *  Debug category
     */
    private Category cat = Category.getCategory(InterceptorControl.class.getName());

    /**
     *  Singleton instance
     */
    private static InterceptorControl instance = null;

    private static final String MSG_SIZE_INTERCEPTOR_NAME = "msgSizeCheckerInterceptor";

    /**
     *  Constructs the object.
     */
    private InterceptorControl() {}

    /**
     *  Gets instance of the InterceptorControl.
     *
     *@return    instance of InterceptorControl
     */
    public static InterceptorControl getInstance() {
        // The check and creation share one lock, so concurrent first calls create a single
        // instance.
        synchronized (InterceptorControl.class) {
            if (instance == null) {
                instance = new InterceptorControl();
            }
        }

        return instance;
    }

    /**
     *  Executes IP filter interceptor control operations.
     *
     *@param  serviceEndpoint     endpoint / transport method pair.
     *@param  controlOperation    interceptor operation.
     *@param  allowedByDefault    default acl operation.
     *@param  ipFilterRules       IP filter interceptor rules.
     *@return                     information about IP filter interceptor on this
     *      endpoint
     *@exception  AdminServiceException     when error occurs
     */
    public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException {
        // get runtime service endpoint:
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        if(serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }
        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        IPFilterInterceptor ipFilterInterceptor = null;
        // The repository key is built per path and method, e.g. path "/x" with bit 4 set in
        // transportMethod gives "ipFilterInterceptor{/x}GET". Any other value gives "POST", so
        // each pair gets its own filter instance.
        String interceptorName =  "ipFilterInterceptor{" + serviceEndpoint.path + "}" +
                                  ((serviceEndpoint.transportMethod & 4 /* WATransportDirectorState.TRANSPORT_METHOD_GET */) != 0 ? "GET" : "POST");

        // Codes: 32 info, 128 start, 1024 stop, 131072 remove rule, 65536 add rule. There is no
        // default, so an unknown code returns null without effect.
        switch (controlOperation) {
            // getInterceptorInfo
            case 32:

                try {

                    // filter interceptor must be registered here as "interceptorName"
                    if (detectInterceptor(endpoint, interceptorName)) {

                        ipFilterInterceptor = (IPFilterInterceptor) interceptorRepository.getInterceptor(interceptorName);
                        if (ipFilterInterceptor == null) {
                            return null;
                        }

                        IPFilterInterceptor.Rule[] rules = ipFilterInterceptor.getRules();

                        // put rules to ipFilterRules:
                        IpFilterRule[] result = new IpFilterRule[rules.length];
                        for (int i = 0; i < rules.length; i++) {
                            result[i] = new IpFilterRule(rules[i].address, rules[i].netmask, rules[i].allow);
                        }
                        return new IpFilterInfo(ipFilterInterceptor.getAllowedByDefault(), result);

                    } else {
                        // interceptor not detected...
                        return null;
                    }

                } catch (Exception e) {
                    throw new AdminServiceException("Unable to get IP filter interceptor info!", e);
                }

            // startIpFilterInterceptor
            case 128:
                // If the filter is already in the chain, nothing changes; allowedByDefault and
                // ipFilterRules are then ignored.
                try {

                    if (detectInterceptor(endpoint, interceptorName)) {
                        // do nothing -> interceptor is already in chain
                    } else {
                        // check if interceptor has been created yet
                        ipFilterInterceptor = (IPFilterInterceptor) interceptorRepository.getInterceptor(interceptorName);
                        IPFilterInterceptor.Rule[] rules = null;
                        // A new filter is built with null rules when ipFilterRules is null.
                        if(ipFilterInterceptor == null) {
                            if(ipFilterRules != null) {
                                rules  = new IPFilterInterceptor.Rule[ipFilterRules.length];
                                // put ipFilterRules to rules:
                                for (int i = 0; i < ipFilterRules.length; i++) {
                                    rules[i] = new IPFilterInterceptor.Rule(ipFilterRules[i].address, ipFilterRules[i].netmask, ipFilterRules[i].allow);
                                }
                            }
                            // create interceptor
                            ipFilterInterceptor = new IPFilterInterceptor(allowedByDefault, rules);
                            // add created interceptor into repository:
                            interceptorRepository.addInterceptor(interceptorName, ipFilterInterceptor);
                        } else {
                            // interceptor exists in repository
                            ipFilterInterceptor.setAllowedByDefault(allowedByDefault);
                            // For an existing filter, allowedByDefault is always overwritten, but
                            // the rules are replaced only when ipFilterRules is non-null; null
                            // keeps the old rules.
                            if (ipFilterRules != null) {
                                rules = new IPFilterInterceptor.Rule[ipFilterRules.length];
                                // put ipFilterRules to rules:
                                for (int i = 0; i < ipFilterRules.length; i++) {
                                    rules[i] = new IPFilterInterceptor.Rule(ipFilterRules[i].address, ipFilterRules[i].netmask, ipFilterRules[i].allow);
                                }
                                ipFilterInterceptor.setRules(rules);
                            }
                        }

                        // add interceptor to the end of the ws chain:
                        InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
                        interceptorsImpl.addInterceptor(interceptorName, 1);

                        // Filter settings are stored before the chain. A RuntimeException from
                        // storing the chain is swallowed so the start still takes effect. An
                        // AdminServiceException from it reaches the outer catch instead.
                        storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                        try {
                            storeInterceptorChain(serviceEndpoint);
                        } catch (RuntimeException e) {
                            // cant store - no interceptors or ...
                        }
                    }

                } catch (Exception e) {
                    // Every failure in the start path, including casts and storing, ends here with
                    // this message and without the cause.
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
                return null;

            // stopIpFilterInterceptor (removes the interceptor from the chain and from the repository)
            case 1024:
                // The chain entry is removed by the repository instance, then the repository entry
                // itself is removed, so a later start builds a fresh filter from its arguments.
                try {

                    endpoint.getInterceptors().remove(
                    interceptorRepository.getInterceptor(interceptorName));
                    // remove from the repository as well
                    interceptorRepository.removeInterceptor(interceptorName);

                    try {
                        storeInterceptorChain(serviceEndpoint);
                    } catch (Exception e) {
                        // can't store - no interceptors or ...
                    }

                } catch (Exception e) {
                    throw new AdminServiceException("Unable to remove interceptor.", e);
                }
                break;

            // updateIpFilterInterceptor (removeRule)
            case 131072:
                // check if interceptor has been created yet
                ipFilterInterceptor = (IPFilterInterceptor) interceptorRepository.getInterceptor(interceptorName);

                // Only the repository is consulted here; whether the filter is actually in the
                // endpoint chain is not checked.
                if(ipFilterInterceptor == null) {
                    throw new AdminServiceException("IP filter interceptor is not in chain for this binding.");

                } else {

                    // Exactly one non-null rule is required; an empty, longer or null array is
                    // rejected. Rule changes are persisted through storeIpFilterInterceptor; the
                    // chain config is left untouched.
                    if (ipFilterRules != null && ipFilterRules.length == 1 && ipFilterRules[0] != null) {
                        // do not allow multiple rules
                        try {
                            ipFilterInterceptor.removeRule(ipFilterRules[0].address, ipFilterRules[0].netmask);
                            storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                        } catch (Exception e) {
                            // Any failure, including one while storing, is reported as an invalid
                            // rule.
                            throw new AdminServiceException("Unable to remove the rule - it is not valid!");
                        }
                    } else {
                        throw new AdminServiceException("Array of rules must contain right one valid rule!");
                    }
                }

                break;

            // updateIpFilterInterceptor (addRule)
            case 65536:

                // check if interceptor has been created yet
                ipFilterInterceptor = (IPFilterInterceptor) interceptorRepository.getInterceptor(interceptorName);

                if(ipFilterInterceptor == null) {
                    throw new AdminServiceException("IP filter interceptor is not in chain for this binding.");
                } else {
                    // Same single-rule precondition as for removal.
                    if (ipFilterRules != null && ipFilterRules.length == 1 && ipFilterRules[0] != null) {
                        try {
                            // do not allow multiple rules
                            ipFilterInterceptor.addRule(ipFilterRules[0].address, ipFilterRules[0].netmask, ipFilterRules[0].allow);
                            storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                        } catch (Exception e) {
                            throw new AdminServiceException("Unable to add the rule - it is not valid!");
                        }
                    } else {
                        throw new AdminServiceException("Array of rules must contain right one valid rule!");
                    }
                }

                break;
        }

        return null;
    }

    /**
     *  Implementation of generic interceptor operations.
     *
     *@param  serviceEndpoint        endpoint definition
     *@param  controlOperation       operation to execute
     *@param  interceptorInfo        interceptor to add or remove
     *@return                        interceptor infos for the chain or the
     *      available interceptors, in other case null
     *@exception  AdminServiceException     when error occurs
     */
    public InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, InterceptorInfo interceptorInfo) throws AdminServiceException {

        // Only the list of available interceptors (64) works without an endpoint, because it reads
        // just the repository.
        if ((serviceEndpoint == null) && (controlOperation != 64)) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        org.ixretia.wasp.webservice.ServiceEndpoint endpointRT = null;

        if(serviceEndpoint != null) {
            // get runtime service endpoint:
            endpointRT = getRTServiceEndpoint(serviceEndpoint);
        }

        InterceptorInfo[] interceptorInfos = null;

        switch (controlOperation) {
            // modifyInterceptorChain (gets info about it)
            case 32:
                return getInterceptorChainInterceptors(serviceEndpoint);

            // available interceptors
            case 64:
                // Lists every repository name, whether or not it is in any chain; direction and
                // position stay at their defaults.
                String[] interceptorNames = (String[]) interceptorRepository.getInterceptorNames().toArray(new String[0]);

                // make interceptorInfo array
                if(interceptorNames != null) {
                    interceptorInfos = new InterceptorInfo[interceptorNames.length];
                    for(int i = 0; i < interceptorNames.length; i++) {
                        interceptorInfos[i] = new InterceptorInfo();
                        interceptorInfos[i].name = interceptorNames[i];
                        // we do not know directinon & position...
                    }
                }

                return interceptorInfos;

            // modifyInterceptorChain (add the interceptor)
            case 128:

                cat.debug(" ADD operation...");

                // Lookup is by name first, then by class name; see findInterceptor.
                Interceptor interceptor = findInterceptor(interceptorInfo);

                if (interceptor == null) {
                    throw new AdminServiceException("Unknown interceptor: " + interceptorInfo.name);
                }

                if(detectInterceptor(endpointRT, interceptor)) {
                    throw new AdminServiceException(
                        "Interceptor " + interceptor.getClass().getName() + " is already registered to endpoint " +
                                endpointRT.getPath());
                }

                // An interceptor found by class name is also registered under
                // interceptorInfo.name, because the chain entry below is added by that name.
                try {

                    // check whether interceptor doesn't exist in repository
                    // if does not exist, add it there
                    if (interceptorRepository.getInterceptor(interceptorInfo.name) == null) {
                        // add interceptor to interceptor's repository
                        interceptorRepository.addInterceptor(interceptorInfo.name, interceptor);
                    }

                    // add interceptor to the ws chain at the given position:
                    InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpointRT.getInterceptors();
                    // Direction and position are taken from the caller as given.
                    interceptorsImpl.addInterceptor(interceptorInfo.name, interceptorInfo.direction, interceptorInfo.position);

                } catch (Exception e) {
                    throw new AdminServiceException("Interceptor " + interceptorInfo.name + " can not be inserted to endpoint" + endpointRT.getPath(), e);
                }

                break;

            // modifyInterceptorChain (remove the interceptor)
            case 1024:

                try {
                    // Removal is by position only; interceptorInfo.name is not used. A null
                    // interceptorInfo is reported through the catch below.
                    endpointRT.getInterceptors().remove(interceptorInfo.position);
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to remove interceptor " + serviceEndpoint, e);
                }

                break;

            // remove all interceptors from the chain
            case 2048:
                // Changes made by 128, 1024 and 2048 are in memory only; 16384 writes the chain to
                // config.
                Interceptors interceptors = endpointRT.getInterceptors();
                if (interceptors == null) {
                    // nothing to delete...
                    break;
                }

                // Index 0 is removed until the chain is empty, so the loop does not depend on how
                // positions shift after each removal.
                while (interceptors.size() > 0) {
                    interceptors.remove(0);
                }

                break;

            // store interceptors to config:
            case 16384:
                try {
                    storeInterceptorChain(serviceEndpoint);
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to store the chain.", e);
                }

                break;

            default:
                throw new AdminServiceException("Unknown control operation.");
        }

        return null;
    }

    /**
     *  Attempts to find a suitable interceptor to add to chain.
     *Following order is used:
     *      1) interceptor with specified name
     *      2) first interceptor with specified class
     *
     *@param  interceptorInfo   interceptor descriptor
     *@return                   found interceptor or null
     */
    private Interceptor findInterceptor(InterceptorInfo interceptorInfo) {
        // An exact repository name wins over a class-name match.
        Interceptor interceptor = interceptorRepository.getInterceptor(interceptorInfo.name);

        if (interceptor != null) {
            return interceptor;
        }

        // The class-name fallback returns the first match in the set's iteration order, which
        // decides the result when several entries share a class.
        Set names = interceptorRepository.getInterceptorNames();

        Iterator iterator = names.iterator();

        while (iterator.hasNext()) {
            String name = (String) iterator.next();

            Interceptor interceptorTmp = interceptorRepository.getInterceptor(name);

            if ((interceptorTmp != null) && interceptorTmp.getClass().getName().equals(interceptorInfo.name)) {
                return interceptorTmp;
            }
        }

        // Null when neither the name nor any class name matches; the callers turn this into an
        // error.
        return null;
    }


// PRIVATE METHODS:

    /**
     *  gets all interceptors in chain for given endpoint.
     *
     *@param  serviceEndpoint   endpoint / transport pair
     *@return                   interceptor infos of the chain
     *@throws AdminServiceException if any error occurs
     */
    private InterceptorInfo[] getInterceptorChainInterceptors(ServiceEndpoint serviceEndpoint)
         throws AdminServiceException {

        if(serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        // get rt service endpoint:
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        Interceptors interceptors = endpoint.getInterceptors();

        // An empty chain yields an empty array, not null.
        InterceptorInfo[] interceptorInfos = new InterceptorInfo[interceptors.size()]; // if no interceptors, empty array

        IPersistentConfiguration iPersistentConfiguration = (IPersistentConfiguration) Context.getInstance(IPersistentConfiguration.class.getName());

        for (int i = 0; i < interceptors.size(); i++) {
            // The name comes from the stored configuration for that position when there is one,
            // otherwise from the interceptor's class name.
            Configurable configurable = iPersistentConfiguration.getInterceptorConfiguration(i, endpoint);

            String interceptorName = null;
            if (configurable != null) {
                interceptorName = configurable.getName();
            } else {
                interceptorName = interceptors.get(i).getClass().getName();
            }
            // The position reported equals the current index in the chain.
            interceptorInfos[i] = new InterceptorInfo(interceptorName, interceptors.getDirection(i), i);
        }

        return interceptorInfos;
    }




    /**
     *  Stores interceptor chain of given endpoint to config file
     *  Interceptors have to be feeded ONLY to this endpoint...
     *  Interceptors not used by this endpoint have to be removed here...
     *
     *@param  serviceEndpoint   endpoint / transport pair
     *@exception  AdminServiceException     thrown on error
     */
    private void storeInterceptorChain(ServiceEndpoint serviceEndpoint)
         throws AdminServiceException {

        Configurable configurable = null;
        StoreInterceptorChainHelper helper = null;
        String chainName = null;

        // ask target service endpoint for the interceptor chain
        InterceptorInfo[] interceptorInfos = getInterceptorChainInterceptors(serviceEndpoint);

        // Interceptors whose names also appear in the default serverTransportInterceptors chain
        // are dropped, so the per-endpoint chain lists only the extras. For example, chain [a, b,
        // c] with defaults a and c gives removed = 2, newLength = 1 and the stored list [b].
        if(interceptorInfos != null && interceptorInfos.length != 0) {
            // interceptors common to this service and the default chain
            // are deleted from the list

            chainName = "serverTransportInterceptors";

            // get default configuration to know what the common interceptors are:
            // open config for configurable: InterceptorChain, instance: serverTransportInterceptors
            configurable = InterceptorControl.configurator.getConfigurable("InterceptorChain", chainName);
            InterceptorChainConfig defaultChain = (InterceptorChainConfig) configurable.narrow(InterceptorChainConfig.class);

            if(defaultChain != null){
                InterceptorChainConfig.InterceptorConfig[] defaultInterceptors = defaultChain.getInterceptors();

                if(defaultInterceptors != null && defaultInterceptors.length > 0) {
                    int removed = 0;
                    for(int i = 0; i < defaultInterceptors.length; i++){
                        if(defaultInterceptors[i].getInstanceName() != null){
                            for(int j = 0; j < interceptorInfos.length; j++) {
                                // The null check keeps a slot from being counted twice when a name
                                // occurs twice in the defaults, so newLength below stays exact.
                                if(interceptorInfos[j] != null && defaultInterceptors[i].getInstanceName().equals(interceptorInfos[j].name)) {
                                    removed++;
                                    interceptorInfos[j] = null;
                                }
                            }
                        }
                    }

                    int newLength = interceptorInfos.length - removed;
                    int newI = 0;

                    if(newLength > 0) {
                        InterceptorInfo[] interceptorInfosAux = new InterceptorInfo[newLength];
                        for(int i = 0; i < interceptorInfos.length; i++) {
                            if(interceptorInfos[i] != null) {
                                interceptorInfosAux[newI++] = interceptorInfos[i];
                            }
                        }
                        interceptorInfos = interceptorInfosAux;
                    } else {
                        // If every interceptor is common with the default chain, null sends
                        // control into the branch that clears the binding's chain reference.
                        interceptorInfos = null;
                    }
                }
            }
        }

        // For an empty remainder no package chain is written; the binding's transport interceptor
        // reference is set to "" and the config is flushed.
        if (interceptorInfos == null || interceptorInfos.length == 0) {
            // remove reference to the interceptor chain
            Object rtInfo = null;
            // GET is chosen here only when transportMethod equals 4 exactly, unlike the bit test
            // that builds the IP filter name, so a value with bit 4 plus other bits is stored as
            // POST.
            if (serviceEndpoint.transportMethod == 4 /* WATransportDirectorState.TRANSPORT_METHOD_GET */) {
                rtInfo = getGetServiceEndpointConfig(serviceEndpoint);
            } else {
                rtInfo = getPostServiceEndpointConfig(serviceEndpoint);
            }

            // When no POST binding config exists, the GET one is used instead.
            if (rtInfo == null) {
                rtInfo = getGetServiceEndpointConfig(serviceEndpoint);
            }

            if(rtInfo != null) {
                ((ServiceBindingConfig) rtInfo).setTransportInterceptors("");
            }
            InterceptorControl.configurator.flush();
            return;
        }

        // ok, chain has interceptors:

        // get package name for given endpoint
        org.ixretia.wasp.admin.Package ddPackage = SecureAdminServiceImpl.getApiInstance().
                getPackage(serviceEndpoint.serviceInstance);

        String packageName;
        if (ddPackage == null || (ddPackage.targetNamespace == null
                && ddPackage.name == null)) {
            packageName = "main";
        } else {
            packageName = DescriptorConverter.encodeName(ddPackage.context, ddPackage.targetNamespace,
                    ddPackage.name);
        }

        // open config for configurable: config, instance: <packageName>
        configurable = InterceptorControl.configurator.getConfigurable("config", packageName);

        // Returns without flushing when there is no package config or helper, so nothing is
        // persisted in that case.
        if (configurable == null) {
            // nothing to store into...
            return;
        }

        // now try to get helper ...
        helper = (StoreInterceptorChainHelper) configurable.narrow(StoreInterceptorChainHelper.class);

        if (helper == null) {
            // cant get helper
            return;
        }

        // find maching chain with name wacInterceptorChain[<path>]
        boolean wacChainPresent = false;
        // The chain is keyed by path only, e.g. path "/x" gives "wacInterceptorChain[/x]", so GET
        // and POST bindings of one path share this chain.
        chainName = "wacInterceptorChain[" + serviceEndpoint.path + "]";

        InterceptorChainConfig newChain = helper.newInterceptorChain();
        InterceptorChainConfig[] newChains = null;
        InterceptorChainConfig[] chains = helper.getInterceptorChain();

        if (chains != null) {
            cat.debug("Chains != null...");

            // One extra slot is reserved so a new chain can be appended when no chain with this
            // name exists.
            InterceptorChainConfig[] helperChains = new InterceptorChainConfig[chains.length + 1];

            // find whether chain with given name is in chains
            // and replace it with the new chain
            cat.debug("Detect whether " + chainName + " is already there...");
            // A chain with the same name is replaced in place. helperChains receives copies only
            // up to the match, and it is used only when there is no match, in which case it holds
            // every chain plus a free last slot.
            for (int i = 0; i < chains.length; i++) {
                if ((chains[i].getName() != null) && chains[i].getName().equals(chainName)) {
                    // chain with given name is present:
                    chains[i].setName(null);

                    wacChainPresent = true;
                    chains[i] = newChain;

                    break;
                }

                helperChains[i] = chains[i];
            }

            if(wacChainPresent) {
                cat.debug(" Detected (" + chainName + ")!");
                newChains = chains;
            }
            else {
                cat.debug(" Not found (" + chainName + ")!");
                // add new chain
                helperChains[chains.length] = newChain;
                newChains = helperChains;
            }
        } else {
            cat.debug("Chains == null...");
            newChains = new InterceptorChainConfig[1];
            newChains[0] = newChain;
        }

        // The name is set after the array is built; newChains holds the same object, so the name
        // ends up in the stored config.
        newChain.setName(chainName);
        newChain.setClassName("com.garnetor.wasp.interceptor.TransportInterceptorChainImpl");

        // place interceptors to the chain
        InterceptorChainConfig.InterceptorConfig[] interceptors = new InterceptorChainConfig.InterceptorConfig[interceptorInfos.length];
        for(int i = 0; i < interceptorInfos.length; i++) {
            interceptors[i] = newChain.newInterceptor();
            // place the interceptorInfo to the configurable:
            interceptors[i].setInstanceName(interceptorInfos[i].name);
            // Direction bit 1 maps to inbound and bit 2 to outbound; direction 3 sets both.
            interceptors[i].setIn((interceptorInfos[i].direction & 1) != 0);
            interceptors[i].setOut((interceptorInfos[i].direction & 2) != 0);
        }

        // place interceptors to the new chain:
        newChain.setInterceptors(interceptors);

        // set it in helper
        helper.setInterceptorChain(newChains);

        Object rtInfo = null;

        // use reference to this interceptor chain in the ServiceBindingConfig related to this ws path:
        if (serviceEndpoint.transportMethod == 4 /* WATransportDirectorState.TRANSPORT_METHOD_GET */ ) {
            rtInfo = getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            rtInfo = getPostServiceEndpointConfig(serviceEndpoint);
        }

        // The binding refers to the stored chain by name, which links this endpoint to the chain
        // written above.
        if(rtInfo != null) {
            ((ServiceBindingConfig) rtInfo).setTransportInterceptors(chainName);
        }

        InterceptorControl.configurator.flush();
    }

    /**
     *  Executes message size interceptor control operations.
     *
     *@param  serviceEndpoint        endpoint / transport method pair.
     *@param  controlOperation       interceptor operation.
     *@param  maxMessageLength       maximum message lenght for this endpoint.
     *@return                        current maximum message lenght for this
     *      endpoint.
     *@exception  AdminServiceException     when error occurs
     */
    public int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength)
         throws AdminServiceException {
        cat.debug("Entering messageSizeInterceptorControl...");

        if(serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }
        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        // retrieve endpoint from service administration
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        // check endpoint existence
        if(endpoint == null) {
            throw new AdminServiceException("Service endpoint " +
                serviceEndpoint.path + " was not found.");
        }

        switch(controlOperation) {
            case 32:
                break; // gets size and returns info up

            case 128:

                // A negative limit returns -1 and changes nothing.
                if (maxMessageLength < 0) {
                    return -1;
                }
                // check if interceptor is in place
                // if yes, just return the current limit
                // if no, set the limit, create instance of interceptor if needed & add it to endpoint

                try {
                    // If the checker is already in the chain, the current limit is returned and
                    // maxMessageLength is ignored.
                    if(detectInterceptor(endpoint, MSG_SIZE_INTERCEPTOR_NAME)){
                        // already in chain - return current limit
                        return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
                    } else {
                        // no size checker interceptor - feed interceptor to chain

                        MsgSizeCheckerInterceptor sizeChecker = (MsgSizeCheckerInterceptor) interceptorRepository.getInterceptor(MSG_SIZE_INTERCEPTOR_NAME);

                        // Limits are kept per path on the class itself, and one shared interceptor
                        // instance serves every endpoint. The limit is set before the interceptor
                        // joins this chain.
                        MsgSizeCheckerInterceptor.setLimit(serviceEndpoint.path, maxMessageLength);

                        // create interceptor if was not created yet:
                        synchronized (InterceptorControl.class) {
                            if(sizeChecker == null) {
                                // create it then
                                sizeChecker = new MsgSizeCheckerInterceptor();
                                // add interceptor into repository
                                interceptorRepository.addInterceptor(MSG_SIZE_INTERCEPTOR_NAME, sizeChecker);
                            }
                        }

                        // add interceptor to this endpoint, unless storing the limit put it there
                        InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
                        if (!detectInterceptor(endpoint, MSG_SIZE_INTERCEPTOR_NAME)) interceptorsImpl.addInterceptor(MSG_SIZE_INTERCEPTOR_NAME, 1);
                    }
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to register " + MSG_SIZE_INTERCEPTOR_NAME + " for '" +
                        serviceEndpoint.path + "'.", e);
                }

                break;

            case 1024:

                // The path's limit is dropped before the chain removal is attempted, so it is gone
                // even when that removal fails.
                MsgSizeCheckerInterceptor.removeLimit(serviceEndpoint.path);

                try {
                    // retrieve instance of interceptor
                    Interceptor msgSizeCheckerInterceptor = interceptorRepository.getInterceptor(MSG_SIZE_INTERCEPTOR_NAME);
                    if(msgSizeCheckerInterceptor == null) {
                        throw new IllegalArgumentException(MSG_SIZE_INTERCEPTOR_NAME + "  isn't registered on service endpoint " +
                            endpoint.getPath());
                    }

                    // The shared instance stays in the repository because other endpoints may
                    // still use it.
                    endpoint.getInterceptors().remove(msgSizeCheckerInterceptor);
                    // do not remove from repository

                } catch (Exception e) {
                    // The cause is not attached; the missing-registration message thrown above is
                    // lost.
                    throw new AdminServiceException("Unable to remove interceptor.");
                }

                break;

            default:
                throw new AdminServiceException("Unknown control operation.");
        }
        // The limit for the path is reported after every operation, including after 1024 removed
        // it.
        return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
    }

    /**
     * Stores given IPFilterInterceptor to ipFilterInterceptor element of package
     * containing this ServiceEndpoint.
     */
    private void storeIpFilterInterceptor(ServiceEndpoint serviceEndpoint, IPFilterInterceptor ipFilterInterceptor, String interceptorName) throws AdminServiceException {
        org.ixretia.wasp.admin.Package ddPackage = ServiceAdministrationImpl.getInstance()
                .getPackage(serviceEndpoint.serviceInstance);

        String packageName;
        // Falls back to package "main" when there is no package, or when both its namespace and
        // its name are null; this matches storeInterceptorChain.
        if(ddPackage != null &&
           (ddPackage.targetNamespace != null || ddPackage.name != null)) {
            packageName = DescriptorConverter.encodeName(ddPackage.context, ddPackage.targetNamespace, ddPackage.name);
        } else {
            packageName = "main";
        }

        Configurable configurable = InterceptorControl.configurator.getConfigurable("config", packageName);

        if (configurable != null) {
            // The class space is "root" when no helper exists or when reading it hits a
            // NullPointerException.
            String packageClassSpace = "root";

            StoreInterceptorChainHelper helper = (StoreInterceptorChainHelper) configurable.
                    narrow(StoreInterceptorChainHelper.class);

            if (helper != null) {

                // get the class space:
                try {
                    packageClassSpace = helper.getClassSpace().getName();
                } catch (NullPointerException e) {
                    cat.error("Unable to get class space when storing interceptor chain.", e);
                }
            }

            // store IP filter interceptor:
            try {
                // A WaspInternalException while storing is ignored, and the config is flushed
                // anyway.
                ipFilterInterceptor.store(configurable, interceptorName, packageClassSpace);
            } catch (WaspInternalException e) {
                // interceptor was not stored - ignored
            }

            InterceptorControl.configurator.flush();
        }
    }
}
