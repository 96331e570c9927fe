/*
 * Builds the management console's detail page for one deployed package. processPage finds the
 * package from the request, the local session or a lookup by namespace, name and context, then
 * reads its PackageInfo and deployment descriptor through the server's DeployService API. It fills
 * the main group with beans for the descriptor's contents, plus controls to undeploy, clone,
 * migrate or download it. The package is kept in the local session under "packageObject" so later
 * requests to this task can reuse it. Most failures add an ErrorBean and initialize the form with
 * no descriptor before returning, while a package the server no longer reports sends the user to
 * the deployment task instead.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ConfigurationBean;
import com.ixretia.wasp.management.console.web.webbean.DependenciesBean;
import com.ixretia.wasp.management.console.web.webbean.DocumentationBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.FaultSerializationsBean;
import com.ixretia.wasp.management.console.web.webbean.HeaderProcessorsBean;
import com.ixretia.wasp.management.console.web.webbean.InterceptorsBean;
import com.ixretia.wasp.management.console.web.webbean.ModulesBean;
import com.ixretia.wasp.management.console.web.webbean.PackageBean;
import com.ixretia.wasp.management.console.web.webbean.PackagerBean;
import com.ixretia.wasp.management.console.web.webbean.ProcessingsBean;
import com.ixretia.wasp.management.console.web.webbean.SerializationsBean;
import com.ixretia.wasp.management.console.web.webbean.ServiceClientsBean;
import com.ixretia.wasp.management.console.web.webbean.ServicesBean;
import com.ixretia.wasp.management.console.web.webbean.TransportsBean;
import com.ixretia.wasp.management.console.web.webbean.TypeMappingsBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.IOException;
import java.io.InputStream;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Console task showing one package and its parsed deployment descriptor; processPage relies on the
 * inherited dm, context, request, localSession, container and form, and on super.processPage
 * having run first.
 */
public class PackageDetailTask extends ApplicationsTask {
    /**
     * Task id other tasks use to reach this page; being a public non-final static, it can be
     * reassigned at runtime.
     */
    public static String ID = "applications.PackageDetailTask";
    /**
     * Serves as the download control's action name, as the value of the "action" parameter that
     * switches processPage into streaming mode, and as the message text when a download failure is
     * logged.
     */
    public static final String DOWNLOAD_PACKAGE_XML = "DOWNLOAD_PACKAGE_XML";
    /**
     * Holds the DeployService Class once resolved by classForName on first use, so later requests
     * skip the reflective lookup.
     */
    static Class deployServiceClass;

    /**
     * Resolves the package, gathers its data from the server, then builds the page; each early
     * return leaves the page with either an error or a redirect, and only the normal path and a
     * failed download reach the final form initialization with the descriptor.
     */
    public void processPage() throws WebException {
        // Clears the current server's cache for this context before the base class or any
        // DeployService call reads through it.
        dm.getCurrentServer().clearCache(context);
        try {
            super.processPage();
        } catch (WebException e) {
            // A failure in the base processing is shown as an error and the form gets no
            // descriptor, so none of the package beans are built.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }


        // A package passed directly in the request takes precedence; the session copy from an
        // earlier request is only the fallback.
        org.ixretia.wasp.admin.Package pckg = (org.ixretia.wasp.admin.Package) request.getParameterAsObject("packageObject");
        if (pckg == null) {
            pckg = (org.ixretia.wasp.admin.Package) localSession.getValue("packageObject");
        }
        DeploymentDescriptor deploymentDescriptor = null;
        Group main = container.getMainGroup();

        DeployService deployService = null;
        PackageInfo packageInfo;
        try {
            Server server = dm.getCurrentServer();
            // The API proxy is requested with the server's secure flag. A missing DeployService
            // class surfaces as NoClassDefFoundError, which is an Error and so passes by the catch
            // below rather than becoming an ErrorBean.
            deployService = (DeployService) server.getApi(deployServiceClass == null ? (deployServiceClass = classForName("org.ixretia.wasp.admin.DeployService")) : deployServiceClass, dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        String action = request.getParameter("action");

        // A lookup by namespace, name and context replaces whatever package came from the request
        // or session.
        if ("FIND_DEPLOYMENT_DESCRIPTOR".equals(action)) { // findPackage
            try {
                packageInfo = deployService.findPackage(request.getParameter("DEPLOYMENT_DESCRIPTOR_NAMESPACE"), request.getParameter("DEPLOYMENT_DESCRIPTOR_NAME"), request.getParameter("CONTEXT_NAME"));
                // A null PackageInfo means no package matched the three parameters; the error text
                // echoes them and a Back control is offered.
                if (packageInfo == null) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setErrorMessage("Can't find package. (" + request.getParameter("DEPLOYMENT_DESCRIPTOR_NAMESPACE") + ":" + request.getParameter("DEPLOYMENT_DESCRIPTOR_NAME") + ", context:" + request.getParameter("CONTEXT_NAME") + ")");
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                    Control back = new Control(context);
                    // Back targets the session stack level just below the current one, for example
                    // depth 3 returns to depth 2.
                    back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
                    back.setLabel("GL_Back");
                    container.getMainGroup().addWebBean(back);
                    form.initialize(context, null);
                    return;
                }
                // From here the package taken from the found PackageInfo is the one shown and
                // stored.
                pckg = packageInfo.pckg;
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }
        }


        // Stored so that the Download action, posted back to this task without the packageObject
        // parameter, can still find the package.
        localSession.putValue("packageObject", pckg);

        packageInfo = null;
        try {
            try {
                // A null result means the server no longer knows the package, so the stale session
                // entry is dropped and the user is sent to the deployment task.
                packageInfo = deployService.getPackage(pckg);

                if (packageInfo == null) {
                    localSession.removeValue("packageObject");
                    context.getTaskDispatcher().redirectToTask(DeploymentTask.ID, context, context.getPage());
                    return;
                }

                // The descriptor arrives as XML in a MessageAttachment filled by getPackageDD, is
                // parsed by xml2dd, and then the PackageInfo is read again.
                MessageAttachment messageAttachment = new MessageAttachment();
                deployService.getPackageDD(pckg, messageAttachment, null);
                deploymentDescriptor = xml2dd(messageAttachment.getData());
                packageInfo = deployService.getPackage(pckg);
            } catch (ContextExpiredException e) {
                MessageAttachment messageAttachment = new MessageAttachment();
                deployService.getPackageDD(pckg, messageAttachment, null);
                deploymentDescriptor = xml2dd(messageAttachment.getData());
                packageInfo = deployService.getPackage(pckg);
            }
        } catch (PackageException e) {
            context.getTaskDispatcher().redirectToTask(DeploymentTask.ID, context, context.getPage());
            return;
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // Group holding the package summary and the actions that work on the whole package.
        Group packageGroup = new Group(context);
        packageGroup.setName("packageGroup");
        main.addWebBean(packageGroup);

        PackageBean packageBean = new PackageBean(context);
        packageBean.setName("packageBean");
        packageBean.setPackage(pckg);
        packageGroup.addWebBean(packageBean);

        // The ACL control only appears when the security_web plugin is present, and it stays
        // disabled on a server that is not secure.
        if (context.getWebConfigurator().hasPlugin("security_web")) {
            Control packageSetAclControl = new Control(context);
            packageSetAclControl.setName("setPackageACL");
            packageSetAclControl.setLabel("Set package ACL");
            packageSetAclControl.setHint("Set package ACL");
            packageSetAclControl.addParameter("Object", pckg);
            packageSetAclControl.setTargetTaskId("applications.ACLPermissions");
            packageSetAclControl.setDisabled(!dm.getCurrentServer().isSecure());
            packageGroup.addWebBean(packageSetAclControl);
        }

        // The Undeploy control carries the PackageInfo and ends up targeting UndeployPackageTask,
        // the last target set on it.
        Control undeploy = new Control(context);
        undeploy.setName("undeploy");
        undeploy.setLabel("Undeploy");
        undeploy.setHint("Undeploy package");
        undeploy.setActionName("UNDEPLOY_TASK");
        undeploy.setTargetTaskId(DeploymentTask.ID);
        undeploy.addParameter("PACKAGE_INFO_OBJECT", packageInfo);
        undeploy.setTargetTaskId(UndeployPackageTask.ID);
        packageGroup.addWebBean(undeploy);

        // Clone and Migrate pass the same PackageInfo to their own tasks.
        Control clonePackage = new Control(context);
        clonePackage.setName("clonePackage");
        clonePackage.setLabel("Clone");
        clonePackage.setHint("Clone package");
        clonePackage.setTargetTaskId(ClonePackageTask.ID);
        clonePackage.addParameter("PACKAGE_INFO_OBJECT", packageInfo);
        packageGroup.addWebBean(clonePackage);

        Control migratePackage = new Control(context);
        migratePackage.setName("migratePackage");
        migratePackage.setLabel("Migrate");
        migratePackage.setHint("Migrate package");
        migratePackage.setTargetTaskId(MigratePackageTask.ID);
        migratePackage.addParameter("PACKAGE_INFO_OBJECT", packageInfo);
        packageGroup.addWebBean(migratePackage);

        // Summary group for the descriptor's header fields; the deploymentDescriptor used below is
        // non-null on every path that reaches here.
        Group deploymentDescriptorInfoGroup = new Group(context);
        deploymentDescriptorInfoGroup.setName("deploymentDescriptorInfoGroup");
        deploymentDescriptorInfoGroup.setCaption("Deployment descriptor");

        main.addWebBean(deploymentDescriptorInfoGroup);

        WebBeanValue ddNameBean = new WebBeanValue(context);
        ddNameBean.setCaption("Name");
        ddNameBean.setName("ddName");
        ddNameBean.setValue(deploymentDescriptor.getName());
        deploymentDescriptorInfoGroup.addWebBean(ddNameBean);

        WebBeanValue targetNamespaceBean = new WebBeanValue(context);
        targetNamespaceBean.setCaption("Target namespace");
        targetNamespaceBean.setName("targetNamespace");
        targetNamespaceBean.setValue(deploymentDescriptor.getTargetNamespace());
        deploymentDescriptorInfoGroup.addWebBean(targetNamespaceBean);

        WebBeanValue versionBean = new WebBeanValue(context);
        versionBean.setCaption("Version");
        versionBean.setName("version");
        // Shows the version through getVersionString, so the descriptor is expected to always
        // carry a version object.
        versionBean.setValue(deploymentDescriptor.getVersion().getVersionString());
        deploymentDescriptorInfoGroup.addWebBean(versionBean);

        WebBeanValue isLibraryBean = new WebBeanValue(context);
        isLibraryBean.setCaption("Is library");
        isLibraryBean.setName("isLibrary");
        // Boolean flags are shown as the strings "true" or "false".
        isLibraryBean.setValue(String.valueOf(deploymentDescriptor.isLibrary()));
        deploymentDescriptorInfoGroup.addWebBean(isLibraryBean);

        WebBeanValue hasClientpackageBean = new WebBeanValue(context);
        hasClientpackageBean.setCaption("Client package");
        hasClientpackageBean.setName("hasClientpackage");
        hasClientpackageBean.setValue(String.valueOf(deploymentDescriptor.isClientPackage()));
        deploymentDescriptorInfoGroup.addWebBean(hasClientpackageBean);

        // The license link is only added when the descriptor names one, and the external form of
        // its URL is used as both the link's name and its value.
        if (deploymentDescriptor.getLicense() != null) {
            StaticLink licenseLink = new StaticLink(context);
            licenseLink.setCaption("License");
            licenseLink.setName(deploymentDescriptor.getLicense().toExternalForm());
            licenseLink.setValue(deploymentDescriptor.getLicense().toExternalForm());
            deploymentDescriptorInfoGroup.addWebBean(licenseLink);
        }

        // documentation
        DocumentationBean documentationBean = new DocumentationBean(context);
        // Each section below hands one part of the descriptor to its own bean and adds it straight
        // to the main group, so the beans appear in the order they are added.
        documentationBean.setCaption("Documentation");
        documentationBean.setName("documentation");
        documentationBean.setDocumentation(deploymentDescriptor.getDocumentation());
        main.addWebBean(documentationBean);

        // packager
        PackagerBean packagerBean = new PackagerBean(context);
        packagerBean.setCaption("Packager");
        packagerBean.setName("packager");
        packagerBean.setPackager(deploymentDescriptor.getPackager());
        main.addWebBean(packagerBean);

        // dependencies
        DependenciesBean dependenciesBean = new DependenciesBean(context);
        dependenciesBean.setCaption("Dependencies");
        dependenciesBean.setName("dependencies");
        dependenciesBean.setDependencies(deploymentDescriptor.getDependencies());
        // Dependencies and services are also given the package's context name.
        dependenciesBean.setContextName(pckg.context);
        main.addWebBean(dependenciesBean);

        // services
        ServicesBean servicesBean = new ServicesBean(context);
        servicesBean.setCaption("Web services");
        servicesBean.setName("services");
        // Service endpoints, modules, interceptors and the other keyed sections come from maps, so
        // only their values are passed on.
        servicesBean.setServices(deploymentDescriptor.getServiceEndpoints().values());
        servicesBean.setContextName(pckg.context);
        main.addWebBean(servicesBean);

        // service clients
        ServiceClientsBean serviceClientsBean = new ServiceClientsBean(context);
        serviceClientsBean.setName("serviceClients");
        // Service clients are passed as returned, without taking map values.
        serviceClientsBean.setServiceClients(deploymentDescriptor.getServiceClients());
        main.addWebBean(serviceClientsBean);

        // modules
        ModulesBean modulesBean = new ModulesBean(context);
        modulesBean.setName("modules");
        modulesBean.setModules(deploymentDescriptor.getModules().values());
        main.addWebBean(modulesBean);

        // interceptors
        InterceptorsBean interceptorsBean = new InterceptorsBean(context);
        interceptorsBean.setName("interceptors");
        interceptorsBean.setInterceptors(deploymentDescriptor.getInterceptors().values());
        main.addWebBean(interceptorsBean);

        // processings
        ProcessingsBean processingsBean = new ProcessingsBean(context);
        processingsBean.setName("processings");
        processingsBean.setProcessings(deploymentDescriptor.getProcessings().values());
        main.addWebBean(processingsBean);

        // serializations
        SerializationsBean serializationsBean = new SerializationsBean(context);
        serializationsBean.setName("serializations");
        serializationsBean.setSerializations(deploymentDescriptor.getSerializations().values());
        main.addWebBean(serializationsBean);

        // fault serializations
        FaultSerializationsBean faultSerializationsBean = new FaultSerializationsBean(context);
        faultSerializationsBean.setName("faultSerializations");
        faultSerializationsBean.setFaultSerializations(deploymentDescriptor.getFaultSerializations().values());
        main.addWebBean(faultSerializationsBean);

        // header processors
        HeaderProcessorsBean headerProcessorsBean = new HeaderProcessorsBean(context);
        headerProcessorsBean.setName("headerProcessors");
        headerProcessorsBean.setHeaderProcessors(deploymentDescriptor.getHeaderProcessors().values());
        main.addWebBean(headerProcessorsBean);

        // transports
        TransportsBean transportsBean = new TransportsBean(context);
        transportsBean.setName("transports");
        transportsBean.setTransports(deploymentDescriptor.getTransports().values());
        main.addWebBean(transportsBean);

        // type mappings
        TypeMappingsBean typeMappingsBean = new TypeMappingsBean(context);
        typeMappingsBean.setName("typeMappings");
        typeMappingsBean.setTypeMappings(deploymentDescriptor.getTypeMappings().values());
        main.addWebBean(typeMappingsBean);

        // configurations
        ConfigurationBean configurationBean = new ConfigurationBean(context);
        configurationBean.setCaption("Configuration");
        configurationBean.setName("configurationBean");
        configurationBean.setConfiguration(deploymentDescriptor.getConfiguration());
        main.addWebBean(configurationBean);


        // The Download control posts back to this task with action DOWNLOAD_PACKAGE_XML; the whole
        // page is still built on that request before the branch below replaces it.
        Control downloadPackageXML = new Control(context);
        downloadPackageXML.setActionName(DOWNLOAD_PACKAGE_XML);
        downloadPackageXML.setName("download");
        downloadPackageXML.setLabel("Download");
        downloadPackageXML.setHint("Download deployment descriptor");
        main.addWebBean(downloadPackageXML);

        Control back = new Control(context);
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        back.setLabel("GL_Back");
        main.addWebBean(back);

        // In download mode the look-and-feel is switched to 1 and the page is emptied down to a
        // single Download bean, and the method returns without initializing the form.
        if (DOWNLOAD_PACKAGE_XML.equals(action)) {
            context.setLAF(1);
            try {
                Page outputPage = context.getPage();
                outputPage.clear();
                Download download = new Download(context);
                outputPage.addWebBean(download);
                MessageAttachment messageAttachment = new MessageAttachment();
                if (DOWNLOAD_PACKAGE_XML.equals(action)) {
                    download.setFileName("package.xml");
                    // The descriptor is fetched again as raw XML rather than written out from the
                    // parsed copy, and it is offered under the fixed file name package.xml.
                    deployService.getPackageDD(pckg, messageAttachment, null);
                }
                InputStream packageXML = messageAttachment.getData();
                download.initialize(context, packageXML);
                return;
            } catch (PackageException e) {
                // Download failures are logged; the cleared page gets its form back with the error.
                cat.error(DOWNLOAD_PACKAGE_XML, e);
                showDownloadError(e);
            } catch (IOException e) {
                // IOException and InitializationException are handled like PackageException:
                // logged, then the form is restored with the error.
                cat.error(DOWNLOAD_PACKAGE_XML, e);
                showDownloadError(e);
            } catch (InitializationException e) {
                cat.error(DOWNLOAD_PACKAGE_XML, e);
                showDownloadError(e);
            }
        }


        // Reached both on a plain view and after a failed download, so the form always gets the
        // parsed descriptor here.
        form.initialize(context, deploymentDescriptor);

    }

    /**
     * Switches to look-and-feel 2, empties the page, which may already have been cleared for the
     * download, and puts the form back. The error is then added to the main group, which still
     * holds the package beans built earlier.
     */
    private void showDownloadError(Exception e) {
        context.setLAF(2);
        Page outputPage = context.getPage();
        outputPage.getChildList().clear();
        outputPage.addWebBean(form);
        ErrorBean errorBean = new ErrorBean(context);
        errorBean.setException(e);
        container.getMainGroup().addWebBean(errorBean);
    }

    /**
     * Parses descriptor XML with a builder from BuilderImpl's factory, using resolving mode 0 and
     * "nothing:nothing" as the first argument to read. A DeploymentException goes to the caller,
     * where it becomes an ErrorBean.
     */
    private DeploymentDescriptor xml2dd(InputStream inputStream) throws DeploymentException {
        try {
            BuilderImpl.BuilderFactoryImpl bf = new BuilderImpl.BuilderFactoryImpl();
            Builder builder = bf.createBuilder();
            builder.setResolvingMode(0);
            return builder.read("nothing:nothing", inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }

        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, keeping its message, so
     * the caller's ternary can use this as a plain expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
