/*
 * Renders a domain select and a dependent server select and records what the user chose on the
 * submitted request. initializeBean rebuilds the children from DomainManager and runs the base
 * initialization. It then stores the posted domain and server names for getDomainName and
 * getServerName and emits the option script. Its script object and onLoad function are named
 * listServers1 and init1, distinct from the login bean's listServers and init, and init1 is
 * appended to any existing onLoad handler.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Script;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;

public class DomainServerSelectBean extends WebBeanImpl implements WebBean
{

	private static Category cat =
		Category.getCategory(DomainServerSelectBean.class.getName());

	/**
	 * Names given to the two selects; the posted values are read back by the selects' ids.
	 */
	public static final String nSELECT_SERVER = "selectServerBean";

	public static final String nSELECT_DOMAIN = "selectDomainBean";

	public DomainServerSelectBean(Context context) {
	    super(context);
	}
    /**
     * Both stay null until initializeBean has read the request, and are null when the request
     * lacks the parameter.
     */
    private String domainName = null;
    private  String serverName = null;

    public String getDomainName() {
        return domainName;
    }

    public  String getServerName() {
        return serverName;
    }

    protected void initializeBean(Context context, Object arg) throws InitializationException {

        childList.clear();
        DomainManager dm = null;
        dm = DomainManager.getInstance(context);
        //Domains
        Group domainLoginGroup = new Group(context);
        domainLoginGroup.setName("domainLogin");
        addWebBean(domainLoginGroup);

        SelectOne domains = new SelectOne(context);
        domains.setName(nSELECT_DOMAIN);
        domains.setCaption("Security Domains");

        String[] domainNames = new String[0];
        domainNames = dm.getDomainNames();
        domains.setValues(domainNames);
        String[] labels = new String[domainNames.length];
        for (int i = 0; i < domainNames.length; i++) {
            // This local shadows the field, so the loop leaves the stored selection untouched.
            String domainName = domainNames[i];
            SecurityDomain secDomain = dm.getDomain(domainName);
            // Logged-in domains get a " (logged)" suffix, as in "corp (logged)", without the user
            // name.
            if (secDomain.isLogged()) {
                labels[i] = new StringBuffer().append(domainName).append(" (logged)").toString();
            } else {
                labels[i] = domainName;
            }
        }
        domains.setLabels(labels);
        domains.addEvent("onChange", "listServers1.populate()");
        if (dm.getCurrentDomain() != null) {
            domains.setDefaultValue(dm.getCurrentDomain().getName());
        }
        domainLoginGroup.addWebBean(domains);

        //Servers
        SelectOne servers = new SelectOne(context);
        servers.setName(nSELECT_SERVER);
        servers.setCaption("Servers");

        // Options start empty and are written in the browser by listServers1.printOptions(),
        // nested in the server select.
        String[] serverNames = new String[0];
        servers.setValues(serverNames);
        servers.setLabels(serverNames);
        domainLoginGroup.addWebBean(servers);


        Script printOptions = new Script(context);
        printOptions.setContent("listServers1.printOptions()");
        servers.addWebBean(printOptions);

        super.initializeBean(context, arg);

	    // Posted values are looked up by each select's id once the base initialization has run.
	    Context.Params request = context.getParams();
        domainName = request.getParameter(domains.getId());
        serverName = request.getParameter(servers.getId());

        //list of selects;
        Script script = new Script(context);
        script.setType("javascript");
        script.setName("selectServers1");
        domainLoginGroup.addWebBean(script);
        StringBuffer js  = new StringBuffer();
		js.append(new StringBuffer().append("\nvar listServers1 = new DynamicOptionList('").append(servers.getId()).append("','").append(domains.getId()).append("');\n").toString());
        SecurityDomain[] doms = dm.getDomains();
        for (int i = 0; i < doms.length; i++) {
            SecurityDomain domain = doms[i];
            js.append("  listServers1.addOptions('").append(escapeJs(domain.getName())).append("'");
            Server[] serverList = domain.getServers();
            // Each server name appears twice in the addOptions call, as in the login bean.
            for (int j = 0; j < serverList.length; j++) {
                Server server = serverList[j];
                js.append(",").append("'").append(escapeJs(server.getServerName())).append("'");
                js.append(",").append("'").append(escapeJs(server.getServerName())).append("'");
            }
            js.append(");\n");
            // A domain's current server, when there is one, becomes that domain's default option.
            if (domain.getCurrentServer() != null) {
                js.append(new StringBuffer().append("listServers1.setDefaultOption('").append(escapeJs(domain.getName())).
                        append("','").append(escapeJs(domain.getCurrentServer().getServerName())).append("'); \n").toString());
            }
        }

        js.append("\nfunction init1() { listServers1.init(document.forms[0]); }");
        // Chains onto an existing onLoad handler instead of replacing it: "init()" becomes
        // "init(); init1();".
        String prevInitFn = (String) context.getPage().getEvents().get("onLoad");
        if (prevInitFn != null) {
            context.getPage().addEvent("onLoad", new StringBuffer().append(prevInitFn).
                    append("; init1();").toString());
        }  else
            context.getPage().addEvent("onLoad", "init1();");

        script.setContent(js.toString());


    }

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
