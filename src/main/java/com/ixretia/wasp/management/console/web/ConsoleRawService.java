/*
 * Loads the console configuration when the service starts, then prepares shared per-instance state
 * on each request before handing it to the base web service. initApp builds a WebConfigurator and
 * stores it in the instance context data under "configurator", and process reads it back from
 * there, so initApp has to run before any request is processed. process also reads
 * "resourceBundle" and "xsltTransformer" from the same context data. After the base handling, it
 * can archive the request when a system property is set.
 */
package com.ixretia.wasp.management.console.web;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.config.ConsoleConfigReference;
import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.web.WebRawService;
import com.ixretia.web.XSLTTransformer;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.WebResourceBundle;

import java.lang.reflect.Method;
import java.net.URL;

import org.garnetor.transport.Connection;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

public class ConsoleRawService extends WebRawService {

    /**
     * Logs under the base WebRawService class name, so its output shares that category.
     */
    static Category cat = Category.getCategory(WebRawService.class.getName());


    public void initApp(ServiceInstance webServiceContext) {
        try {

            WebConfigurator serviceConfigurator = WebConfigurator.getInstance(webServiceContext.getConfigurable().getParent(), ConsoleConfigReference.class);
            ConsoleConfigReference ref = (ConsoleConfigReference) serviceConfigurator.getConfiguration();
            String consoleConfigFileName = ref.getConsoleConfigFile();
            // The context root path is the file part of the URL of the "/" resource.
            String contextRootPath = new URL(webServiceContext.getResource("/")).getFile();
            // The console file is read once here only to learn the plugins directory, which
            // becomes the include directory when the same file is loaded again on the next line.
            String includeXMLDir = ((ConsoleConfiguration) WebConfigurator.getInstance(contextRootPath, consoleConfigFileName, "config", "console", ConsoleConfiguration.class).getConfiguration()).getWebFramework().getPluginsConfigDirectory();
            WebConfigurator consoleConfigurator = WebConfigurator.getInstance(contextRootPath, consoleConfigFileName, includeXMLDir, "config", "console", ConsoleConfiguration.class);
            // Store the configurator in the service instance context data
            webServiceContext.getContext().getContextData().put("configurator", consoleConfigurator);

            consoleConfigurator.initializeWebBeanConfigurator();
        } catch (Exception e) {
            // Any failure in the steps above, including a malformed resource URL, is rethrown
            // unchecked, so startup fails.
            throw new RuntimeWrappedException("ConsoleRawService initialization failed.", e);
        }

    }

    public void process(Connection connection) {
        ServiceInstanceContext ctx = Current.getServiceInstanceContext();

        // Set the bean names ignored by the bundle property generator
        WebResourceBundle bundle = (WebResourceBundle) ctx.getContextData().get("resourceBundle");
        // Defaults are set only when no ignore list exists yet, so a list set earlier is kept.
        if (bundle != null && bundle.getBundlePropertyGenerator().getIgnoreBeanNames() == null) {
            String[] ignoreBeanNames = {"domainLogin", "TABS"};
            bundle.getBundlePropertyGenerator().setIgnoreBeanNames(ignoreBeanNames);
        }

        ConsoleConfiguration config = null;

        WebConfigurator configurator = (WebConfigurator) ctx.getContextData().get("configurator");

        config = (ConsoleConfiguration) configurator.getConfiguration();

        // When this init flag is on, the stylesheet cache is cleared before every request.
        if (config.getWebFramework().getInit().isClearStylesheetCache()) {
            XSLTTransformer xsltTransformer = (XSLTTransformer) ctx.getContextData().get("xsltTransformer");
            if (xsltTransformer != null) {
                xsltTransformer.clearCache();
            }
        }

        super.process(connection);

        // The property value is passed to the archiver; any failure to find or call it is only
        // printed and does not stop the request.
        if (System.getProperty("admin.console.webtesting") != null) {
            // Archive the request for web testing
            try {
                Class rarch = Class.forName("com.ixretia.web.test.RequestArchiver");
                Method m = rarch.getMethod("archiveRequest",
                        new Class[]{String.class, Connection.class});
                m.invoke(null, new Object[]{System.getProperty("admin.console.webtesting"), connection});

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
