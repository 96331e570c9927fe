/*
 * Builds the domain and server chooser of the console's login area and carries out its connect and
 * login actions. initializeBean first rebuilds the children from the shared DomainManager: a
 * domain select, an initially empty server select, and connect, login or logout, and refresh
 * controls. It then runs the base initialization and acts on the request's "action" parameter.
 * Last, it emits the JavaScript that fills the server list from the chosen domain. A LOGIN to a
 * secure server redirects to the DomainLogin task, as does a CONNECT to a logged-out domain when
 * securePage is set.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.LogoutTask;
import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.web.Context;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Script;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;

public class DomainLoginWebBean extends WebBeanImpl implements WebBean {

    private static Category cat = Category.getCategory(DomainLoginWebBean.class.getName());

    /**
     * Request value of the "action" parameter that switches the current domain and server; also
     * the connect control's action name.
     */
    private static String CHANGE_SERVER = "CONNECT";

    private static String LOGIN = "LOGIN";

    public static final String FROM_LOGIN = "fromLogin";

    public static final String ACTION_REFRESH_PAGE = "ACTION_REFRESH_PAGE";

    public DomainLoginWebBean(Context context) {
        super(context);
    }

	/**
	 * When true, switching to a domain that is not logged in redirects to the login task instead
	 * of only changing the selection.
	 */
	private boolean securePage = false; // page should be secured

    protected void initializeBean(Context context, Object arg) throws InitializationException {

        // Cleared first so that each call rebuilds all children from the current DomainManager
        // state.
        childList.clear();
        DomainManager dm = null;
        dm = DomainManager.getInstance(context);
        //Domains
        Group domainLoginGroup = new Group(context);
        domainLoginGroup.setName("domainLogin");
        addWebBean(domainLoginGroup);

        SelectOne domains = new SelectOne(context);
        domains.setName("selectDomain");
        domains.setCaption("domains_C");
        domains.setDescription("domains_D");
        String[] domainNames = new String[0];
        domainNames = dm.getDomainNames();
        domains.setValues(domainNames);
        // Labels run parallel to the values: a logged-in domain "corp" with user "admin" is
        // labelled "corp (logged as admin)", any other just by its name.
        String[] labels = new String[domainNames.length];
        for (int i = 0; i < domainNames.length; i++) {
            String domainName = domainNames[i];
            SecurityDomain secDomain = dm.getDomain(domainName);
            if (secDomain.isLogged()) {
                labels[i] = new StringBuffer().append(domainName).append(" (logged as ")
                        .append(secDomain.getUsername()).append(")").toString();
            } else {
                labels[i] = domainName;
            }
        }
        domains.setLabels(labels);
        // The page's onLoad calls init(), defined in the script built at the end; changing the
        // domain repopulates the server list in the browser.
        context.getPage().addEvent("onLoad", "init()");
        domains.addEvent("onChange", "listServers.populate()");
        if (dm.getCurrentDomain() != null) {
            domains.setDefaultValue(dm.getCurrentDomain().getName());
        }
        domainLoginGroup.addWebBean(domains);

        //Servers
        SelectOne servers = new SelectOne(context);
        servers.setName("selectServer");
        servers.setCaption("selectServer_C");
        servers.setDescription("selectServer_D");
        // The server select starts with no options; the generated listServers script fills them,
        // through the printOptions call nested inside the select.
        String[] serverNames = new String[0];
        servers.setValues(serverNames);
        servers.setLabels(serverNames);
        domainLoginGroup.addWebBean(servers);


        Script printOptions = new Script(context);
        printOptions.setContent("listServers.printOptions()");
        servers.addWebBean(printOptions);

        //Buttons
        if (dm.getServers() != null && dm.getServers().length > 1) {
            Control control = new Control(context);
            control.setName("connect");
            control.setLabel("connect_L");
            control.setHint("connect_H");
            control.setActionName(CHANGE_SERVER);
            domainLoginGroup.addWebBean(control);
        }
        // Login is offered when there is no current domain or it is not logged in; otherwise
        // logout, which targets LogoutTask instead of naming an action.
        if (dm.getCurrentDomain() == null || !dm.getCurrentDomain().isLogged()) {
            Control login = new Control(context);
            login.setName("login");
            login.setLabel("login_L");
            login.setHint("login_H");
            login.setActionName(LOGIN);
            domainLoginGroup.addWebBean(login);
        } else {
            Control logout = new Control(context);
            logout.setName("logout");
            logout.setLabel("logout_L");
            logout.setHint("logout_H");
            logout.setTargetTaskId(LogoutTask.ID);
            domainLoginGroup.addWebBean(logout);
        }
        Control refresh = new Control(context);
        refresh.setLabel("Refresh Page");
        refresh.setName("refreshControl");
        refresh.setActionName(ACTION_REFRESH_PAGE);
        domainLoginGroup.addWebBean(refresh);
        // Base initialization runs before the action is handled, so the defaults set on the
        // selects further down come after it.
        super.initializeBean(context, arg);


        String action = context.getParams().getParameter("action");
        //some action pressed
        if (LOGIN.equals(action)) {
			Context.Params request = context.getParams();
            String domainName = request.getParameter(domains.getId());
            String serverName = request.getParameter(servers.getId());
            SecurityDomain domain = dm.getDomain(domainName);
            // Logging in goes ahead only for a known, secure server; otherwise the request is
            // handled as a plain CONNECT below, with a warning.
            if (domain.getServer(serverName) == null || !domain.getServer(serverName).isSecure()) {
                String js = (String) context.getPage().getEvents().get("onLoad");
                // The warning is skipped when there is no onLoad handler, when the handler already
                // contains an alert, or when no server name was sent.
                if (js == null || js.indexOf("alert(") >= 0 || serverName == null) {
                } else {
                    // The message is passed through escapeJs because it is placed inside a
                    // single-quoted JavaScript string.
                    context.getPage().addEvent("onLoad", "alert('" + escapeJs(context.getResourceBundle().getString
                            ("WARNING_Login_to_unsecure_WASP", dm.getCurrentServer().getServerName())) + "')");
                }
                action = CHANGE_SERVER;
            } else {
                // Removing the parameter means the request no longer carries LOGIN when the
                // DomainLogin task runs.
                context.getParams().getParameterMap().remove("action");

                String backTaskId = (String) context.getLocalSession().getValue("backTaskId");

				context.putValue("FROM_LOGIN", "FROM_LOGIN");
                //Change current domain
                if (domain != null && domain.getServer(serverName) != null) {
                    dm.setCurrentDomain(domainName);
                    domain.setCurrentServer(serverName);
                }
                // The return target is stored only if none is saved yet, so repeated redirects
                // keep the first task the user came from.
                if (backTaskId == null) context.getLocalSession().putValue("backTaskId",
                        TaskDispatcher.getCurrentTask(context));
                try {
                    context.getTaskDispatcher().redirectToTask(DomainLogin.ID, context, context.getPage());
                } catch (WebException e) {
                    cat.error(e);
                    throw new InitializationException(e.toString());
                }
            }
        }

        // Also reached from a LOGIN to a non-secure server, because action was reassigned above.
        if (CHANGE_SERVER.equals(action)) {
			Context.Params request = context.getParams();
            String domainName = request.getParameter(domains.getId());
            String serverName = request.getParameter(servers.getId());

            // Both selections must be posted and must name an existing domain and server;
            // otherwise nothing is switched and the defaults set earlier stay.
            if (domainName != null && serverName != null) {
                String backTaskId = (String) context.getLocalSession().getValue("backTaskId");
                SecurityDomain domain = dm.getDomain(domainName);
                if (domain != null && domain.getServer(serverName) != null) {
                    dm.setCurrentDomain(domainName);
                    domain.setCurrentServer(serverName);
                    // With securePage set, choosing a logged-out domain redirects to the login
                    // task and returns before the option script is generated.
                    if (!domain.isLogged() && securePage) {
                        //redirect to Login Page
                        try {
                            context.getParams().getParameterMap().remove("action");
                            if (backTaskId == null) context.getLocalSession().putValue("backTaskId",
                                    TaskDispatcher.getCurrentTask(context));
                            context.getTaskDispatcher().redirectToTask(DomainLogin.ID, context, context.getPage());
                        } catch (WebException e) {
                            cat.error(e);
                            throw new InitializationException(e.toString());
                        }
                        cat.info("Perform redirect to domain login page.");
                        return;
                    } else {
                        //select default values for selection
                        domains.setDefaultValue(domainName);
                        servers.setDefaultValue(serverName);
                    }
                }
            }

        }


        //list of selects;
        Script script = new Script(context);
        script.setType("javascript");
        script.setName("selectServers");
        domainLoginGroup.addWebBean(script);
        StringBuffer js  = new StringBuffer();
        // listServers ties the server select to the domain select by their ids; init() later calls
        // its init on the page's first form.
        js.append(new StringBuffer().append("\nvar listServers = new DynamicOptionList('").append(servers.getId()).append("','").append(domains.getId()).append("');\n").toString());
        SecurityDomain[] doms = dm.getDomains();
        for (int i = 0; i < doms.length; i++) {
            SecurityDomain domain = doms[i];
            js.append("  listServers.addOptions('").append(escapeJs(domain.getName())).append("'");
            Server[] serverList = domain.getServers();
            // Each server adds its name twice: for domain A with servers s1 and s2 the line is
            // listServers.addOptions('A','s1','s1','s2','s2');
            for (int j = 0; j < serverList.length; j++) {
                Server server = serverList[j];
                js.append(",").append("'").append(escapeJs(server.getServerName())).append("'");
                js.append(",").append("'").append(escapeJs(server.getServerName())).append("'");
            }
            js.append(");\n");
            // A domain with a current server also gets that server as its default option.
            if (domain.getCurrentServer() != null) {
                js.append(new StringBuffer().append("listServers.setDefaultOption('").append(escapeJs(domain.getName())).
                        append("','").append(escapeJs(domain.getCurrentServer().getServerName())).append("'); \n").toString());
            }
        }

        js.append("\nfunction init() { listServers.init(document.forms[0]) }");
        script.setContent(js.toString());


    }


    /**
     * Flag which equals true if whole page is secure.
     */
    public boolean isSecurePage() {
        return securePage;
    }

    /**
     * Flag which equals true if whole page is secure.
     */
    public void setSecurePage(boolean securePage) {
        this.securePage = securePage;
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside HTML: backslash, quotes, angle
     * brackets, ampersand, control characters and the separators U+2028 and U+2029 become unicode
     * escapes, and null stays null.
     */
    private static String escapeJs(String value) {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) sb.append('0');
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
