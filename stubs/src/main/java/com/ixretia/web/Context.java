// Stand-in for the web-bean UI framework's (server core) request context: the request parameters, the HTTP
// session, the stack of local sessions (one per task level), the output page, the application's configuration
// and resource bundle, and the ids of the web beans built for the page.
package com.ixretia.web;

import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.WebResourceBundle;
import com.ixretia.web.util.session.ServerSession;
import com.ixretia.web.webbean.Page;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {
    /** The request parameters: texts of the request, and objects a pressed control or a called task hands on. */
    public static class Params {
        private final Map parameters;

        public Params(Map parameters) { this.parameters = parameters; }

        public String getParameter(String name) {
            Object value = parameters.get(name);
            return value instanceof String ? (String) value : null;
        }

        public Object getParameterAsObject(String name) { return parameters.get(name); }

        public Map getParameterMap() { return parameters; }

        public void putParameters(Map more) { if (more != null) parameters.putAll(more); }
    }

    /** A pressed control: what the dispatcher does with the next request. */
    public static class ControlSpec implements java.io.Serializable {
        public final String actionName;
        public final String targetTaskId;
        public final int targetDepth;
        public final Map<String, Object> parameters;

        ControlSpec(String actionName, String targetTaskId, int targetDepth, Map<String, Object> parameters) {
            this.actionName = actionName;
            this.targetTaskId = targetTaskId;
            this.targetDepth = targetDepth;
            this.parameters = parameters;
        }
    }

    static final String STACK = "web.sessionStack";
    static final String CONTROLS = "web.controls";

    private final ServerSession httpSession;
    private final Params params;
    private final WebConfigurator configurator;
    private final WebResourceBundle bundle;
    private final TaskDispatcher dispatcher;
    private final String servicePath;
    private final Map values = new HashMap();
    private final Session globalSession;
    private Page page;
    private boolean parseAllowed;
    private int laf;
    private final com.ixretia.web.util.ReflectionHelper reflectionHelper = new com.ixretia.web.util.ReflectionHelper();
    private int nextId;

    public Context(ServerSession httpSession, Map parameters, WebConfigurator configurator, WebResourceBundle bundle,
                   TaskDispatcher dispatcher, String servicePath) {
        this.httpSession = httpSession;
        this.params = new Params(parameters);
        this.configurator = configurator;
        this.bundle = bundle;
        this.dispatcher = dispatcher;
        this.servicePath = servicePath;
        this.globalSession = new Session() {
            public Object getValue(String name) { return httpSession.getAttribute(name); }

            public void putValue(String name, Object value) { httpSession.setAttribute(name, value); }

            public void removeValue(String name) { httpSession.removeValue(name); }
        };
        if (getSessionStack().getCurrent() == null) getSessionStack().addSession(new LocalSessionImpl());
        this.page = new Page(this);
    }

    public Params getParams() { return params; }

    public ServerSession getHttpSession() { return httpSession; }

    public Session getGlobalSession() { return globalSession; }

    public LocalSession getLocalSession() { return getSessionStack().getCurrent(); }

    /** The stack of this request (kept even when the HTTP session is invalidated meanwhile, e.g. by a logout). */
    private SessionStack stack;

    public SessionStack getSessionStack() {
        if (stack != null) return stack;
        stack = (SessionStack) httpSession.getAttribute(STACK);
        if (stack == null) httpSession.setAttribute(STACK, stack = new SessionStack());
        return stack;
    }

    public TaskDispatcher getTaskDispatcher() { return dispatcher; }

    public WebConfigurator getWebConfigurator() { return configurator; }

    public WebResourceBundle getResourceBundle() { return bundle; }

    public Page getPage() { return page; }

    /** A fresh output page (a redirect to another task builds its page anew: web beans kept among the request's
     *  values belonged to the old page, so they go with it and the new page's ids are those of a fresh request). */
    Page newPage() {
        values.values().removeIf(v -> v instanceof com.ixretia.web.webbean.WebBean);
        resetIdGenerator();
        return page = new Page(this);
    }

    /** Values of this request. */
    public Object getValue(String name) { return values.get(name); }

    public void putValue(String name, Object value) { values.put(name, value); }

    /** The look of the response: 0 the HTML page, 1 the content of the page's download bean alone. */
    public void setLAF(int laf) { this.laf = laf; }

    public int getLAF() { return laf; }

    public com.ixretia.web.util.ReflectionHelper getReflectionHelper() { return reflectionHelper; }

    public boolean isParseAllowed() { return parseAllowed; }

    public void setParseAllowed(Boolean parseAllowed) { this.parseAllowed = parseAllowed != null && parseAllowed.booleanValue(); }

    /** The beans being initialized, each with the number of beans made so far in its initialization. */
    private final java.util.Deque<Object[]> idScopes = new java.util.ArrayDeque<>();

    /** Ids are given in the order the beans are made, so a page built again gives its beans the same ids; a bean
     *  made while another one is initialized is numbered within that one, so initializing it again (as a form is
     *  before and after a post is parsed) gives its new children the ids of the ones they replace. */
    public String nextId() {
        Object[] scope = idScopes.peek();
        if (scope == null) return "wb" + (++nextId);
        scope[1] = (Integer) scope[1] + 1;
        return scope[0] + "." + scope[1];
    }

    /** Beans made until leaveIdScope are numbered within the bean of the id. */
    public void enterIdScope(String id) { idScopes.push(new Object[] {id, 0}); }

    public void leaveIdScope() { idScopes.pop(); }

    public void resetIdGenerator() { nextId = 0; }

    /** The path the application is published at (form actions and links point there). */
    public String getServicePath() { return servicePath; }

    public String getCurrentTaskId() { return getSessionStack().getTask(); }

    /** The task of each level of the stack, from the main task on. */
    public List<String> getTaskPath() { return getSessionStack().getTasks(); }

    /** Remembers a rendered control of the page; the key is what the browser posts back when it is pressed. */
    public String registerControl(String id, String actionName, String targetTaskId, int targetDepth, Map<String, Object> parameters) {
        Map<String, ControlSpec> controls = controls();
        String key = id;
        for (int i = 1; controls.containsKey(key); i++) key = id + "." + i;
        controls.put(key, new ControlSpec(actionName, targetTaskId, targetDepth, parameters));
        return key;
    }

    /** The controls of the page the browser shows (a download response leaves that page in place). */
    Map<String, ControlSpec> previousControls = new LinkedHashMap<>();

    Map<String, ControlSpec> controls() {
        Map<String, ControlSpec> controls = (Map<String, ControlSpec>) httpSession.getAttribute(CONTROLS);
        if (controls == null) httpSession.setAttribute(CONTROLS, controls = new LinkedHashMap<>());
        return controls;
    }
}
