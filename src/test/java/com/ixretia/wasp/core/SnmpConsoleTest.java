/*
 * Drives the admin console's SNMP task pages over HTTP the way a browser would, then checks the
 * result in the agent's saved XML files or by asking the agent with an SNMP GET. The class setup
 * installs a default cookie manager so that requests share cookies, opens a manager-side SNMP
 * socket for SnmpAgentTest's helpers, prepares a home directory and starts the server on a free
 * port. open loads a task page into the shared page field. press posts that page's form back with
 * some fields changed and stores the reply in page. Each press therefore acts on whatever page the
 * call before it returned, so a test must open a task before pressing on it.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.admin.snmp.config.agent.SnmpConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The console's SNMP pages, used as a browser posts them, editing the settings of the running SNMP agent. */
class SnmpConsoleTest {
    /**
     * The directory from snmpHome; the tests read its conf/snmp/snmpAgent.xml and conf/snmp.xml to
     * see what the console wrote.
     */
    static Path home;
    static String console;
    /**
     * The HTML received last. open and press both overwrite it, and press and row parse it, so it
     * carries state from one step to the next.
     */
    static String page;

    @BeforeAll
    static void start() throws Exception {
        // A JVM-wide CookieManager keeps cookies between URL-connection requests; the v3 test
        // later swaps in a fresh one to act as a second, separate console session.
        CookieHandler.setDefault(new CookieManager());
        SnmpAgentTest.manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        SnmpAgentTest.manager.listen();
        home = SnmpAgentTest.snmpHome(false, 9);
        // Port 0 lets the server choose a free port, so the console URL is read back from Wasp
        // afterwards rather than built by hand.
        ServerStart.start("http://localhost:0");
        console = Wasp.getAbsolutePath("http", "/admin/console");
    }

    @AfterAll
    static void stop() throws Exception {
        ServerStart.stop();
        SnmpAgentTest.manager.close();
        // Clearing the default handler keeps this class's cookies out of later test classes in the
        // same JVM.
        CookieHandler.setDefault(null);
    }

    static String open(String task) throws Exception {
        // Element 1 of Http.call's result is the reply body; the assignment also makes this page
        // the one the next press works from.
        return page = Http.call(console + "?task=" + task + "&depth=1", null)[1];
    }

    /** Presses the button of the label, posting the page's fields as shown, with those named (bean name, value) changed. */
    static String press(String label, String... changes) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        // The button is found by its visible label, and its value attribute is posted as
        // "control", which tells the server which button was pressed. When several buttons share a
        // label, such as "Delete" in a list, find takes the first one in the page.
        Matcher button = Pattern.compile("value=\"([^\"]*)\" id=\"[^\"]*\"[^>]*>" + Pattern.quote(label) + "</button>").matcher(page);
        assertTrue(button.find(), label + " in " + page);
        form.put("control", button.group(1));
        // Every input is collected as a browser would submit it: any non-checkbox by its value,
        // but a checkbox only when the rest of its tag contains "checked". A later input with the
        // same name overwrites an earlier one in the map.
        Matcher in = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]+)\"[^>]*?value=\"([^\"]*)\"([^>]*)>").matcher(page);
        while (in.find()) if (!in.group(1).equals("checkbox") || in.group(4).contains("checked")) form.put(in.group(2), in.group(3));
        // Without DOTALL the lazy body cannot cross a line break, so a select is only matched when
        // its options sit on the same line as its tags.
        Matcher select = Pattern.compile("<select name=\"([^\"]+)\">(.*?)</select>").matcher(page);
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(select.group(2));
            // A select posts its option marked " selected", or else its first option. first is
            // true only on the first pass, so that value is put provisionally and a later selected
            // option replaces it.
            for (boolean first = true; option.find(); first = false) if (first || option.group(2) != null) form.put(select.group(1), option.group(1));
        }
        // changes come in pairs of (bean name, value), so an odd count would read past the end of
        // the array.
        for (int i = 0; i < changes.length; i += 2) {
            // The bean name appears as an element id, followed by the input or select, optionally
            // after a caption span. The change is posted under that element's generated name; for
            // example, "snmpAgentMainEnable" maps to whatever name the page gives that field. With
            // no match the string is used as a literal field name, which is how row()'s results
            // pass through.
            Matcher field = Pattern.compile("id=\"" + Pattern.quote(changes[i]) + "\">(?:<span class=\"caption\">[^<]*</span>)?<(?:input type=\"\\w+\"|select) name=\"([^\"]+)\"").matcher(page);
            String name = field.find() ? field.group(1) : changes[i];
            // A null value drops the field from the post, the way an unticked checkbox is left out
            // by a browser.
            if (changes[i + 1] == null) form.remove(name);
            else form.put(name, changes[i + 1]);
        }
        // Builds a URL-encoded form body in the map's insertion order, with "control" first. The
        // body is passed as Http.call's second argument, where open passes null.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        return page = Http.call(console, body.toString())[1];
    }

    /** The name of the input of a list's row. */
    static String row(int row, String bean) {
        // Row inputs are named wb<digits>.<row>.<bean>. Because the digits are not fixed, the full
        // name is read from the page; for instance, a name of the form wb12.0.ipAddress matches
        // row(0, "ipAddress"). The name is then handed to press as a literal field.
        Matcher m = Pattern.compile("name=\"(wb\\d+\\." + row + "\\." + bean + ")\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    static SnmpConfig saved() throws Exception {
        // A new config object is built and reloaded on each call, so every assertion sees what is
        // on disk at that moment.
        SnmpConfig config = new SnmpConfig(home.resolve("conf/snmp/snmpAgent.xml").toString());
        config.reloadConfig();
        return config;
    }

    static PDU get(String community) throws Exception {
        // Sends an SNMP v2c GET for GROUP + ".1.0" with the given community; the tests read a null
        // reply as the agent not answering.
        return SnmpAgentTest.ask(PDU.GET, community, SnmpConstants.version2c, SnmpAgentTest.GROUP + ".1.0");
    }

    @Test
    void mainPageTurnsTheAgentOnAndOff() throws Exception {
        open("snmp.MainTask");
        // Besides setting the enable field, this unticks the coldstart trap checkbox. The agent
        // keeps answering, and conf/snmp.xml records sendColdStart as false.
        press("Apply changes", "snmpAgentMainEnable", "false", "snmpAgentMainEnableColdstartTrap", null);
        assertNotNull(get("public"));
        assertTrue(Files.readString(home.resolve("conf/snmp.xml")).contains("<sendColdStart>false</sendColdStart>"));
        press("Apply changes", "snmpAgentMainEnable", null);
        assertNull(get("public"));
        press("Apply changes", "snmpAgentMainEnable", "false");
        assertNotNull(get("public"));
    }

    @Test
    void propertiesAreSavedAndABadPortOrOidIsRefused() throws Exception {
        open("snmp.PropertiesTask");
        // Two valid values are saved first. The next two presses each put one bad value in front
        // of the server, so the later assertions can check that the refused port and OID left the
        // saved ones alone.
        press("Apply changes", "snmpAgentPropertySysObjectID", "1.3.6.1.4.1.39241.7", "snmpAgentPropertyMaxPacketSize", "2048");
        assertEquals("1.3.6.1.4.1.39241.7", saved().getSysObjectID().toString());
        assertEquals(2048, saved().getMaxPacketSize());
        assertTrue(press("Apply changes", "snmpAgentPropertyPort", "70000").contains("SNMP port must be an integer value in the range 1-65535"), page);
        assertTrue(press("Apply changes", "snmpAgentPropertySysObjectID", "1.3.six").contains("must be valid SNMP object identifier"), page);
        assertEquals(SnmpAgentTest.agentPort, saved().getPort());
        assertEquals("1.3.6.1.4.1.39241.7", saved().getSysObjectID().toString());
        // a refused later field leaves no earlier one behind for the next page's save
        press("Apply changes", "snmpAgentPropertyPort", "1161", "snmpAgentPropertyMaxPacketSize", "big");
        // The previous press had a valid port but a refused packet size. Applying on another task
        // page must not carry the accepted 1161 into the save.
        open("snmp.SNMPv1v2CommunitiesTask");
        press("Apply changes");
        assertEquals(SnmpAgentTest.agentPort, saved().getPort());
    }

    @Test
    void v1v2CommunitiesManagersAndTrapSinks() throws Exception {
        open("snmp.SNMPv1v2CommunitiesTask");
        // Read communities are entered comma-separated and saved as an array, so "monitor" is the
        // second entry.
        press("Apply changes", "readCommunity", "public,monitor", "writeCommunity", "admin");
        assertEquals("monitor", saved().getReadCommunities()[1]);

        open("snmp.AccessControlTask");
        press("Add manager");
        press("Save settings", row(0, "ipAddress"), "10.0.0.1");
        press("Add manager");
        press("Save settings", row(0, "ipAddress"), "10.0.0.2");
        assertEquals(2, saved().getManagerIpAddresses().length);
        press("Delete");
        assertEquals("10.0.0.2", String.join(",", saved().getManagerIpAddresses()));

        open("snmp.SNMPv1v2TrapSinkTask");
        press("Add trap sink");
        press("Apply changes", "ipAddress", "10.1.1.1", "port", "1162", "community", "traps", "version", "1");
        press("Edit");
        press("Apply changes", "port", "1163", "isInform", "false");
        String sinks = Files.readString(home.resolve("conf/snmp/snmpAgent.xml"));
        // The saved sink is checked as one string, so the attribute order in the file matters to
        // this assertion.
        assertTrue(sinks.contains("community=\"traps\" hostname=\"10.1.1.1\" isInform=\"yes\" port=\"1163\" version=\"1\""), sinks);
        press("Delete");
        assertTrue(!Files.readString(home.resolve("conf/snmp/snmpAgent.xml")).contains("10.1.1.1"));
    }

    @Test
    void v3UsersGroupsViewsAndTrapSinksWithTheirDependencies() throws Exception {
        // A user needs a group and a group needs a view, so each Add is answered with a message
        // instead of a form. The group refusal page itself offers "Add view", which the next press
        // uses.
        open("snmp.SNMPv3UsersTask");
        assertTrue(press("Add user").contains("create a group first"), page);
        assertTrue(press("Add group").contains("create a view first"), page);
        press("Add view");
        press("Apply changes", "name", "all", "subtree", "1.3.6.1");
        open("snmp.SNMPv3GroupsTask");
        press("Add group");
        press("Apply changes", "name", "admins", "match", "exact");
        open("snmp.SNMPv3UsersTask");
        press("Add user");
        // The privacy password confirmation differs (p1 against p2), so the save is refused.
        assertTrue(press("Apply changes", "name", "joe", "authPwd", "a1", "authPwdConfirm", "a1", "privPwd", "p1", "privPwdConfirm", "p2")
                .contains("Password not confirmed."), page);
        press("Apply changes", "name", "joe", "authPwd", "a1", "authPwdConfirm", "a1", "privPwd", "p1", "privPwdConfirm", "p1");
        // The group was never set explicitly. press posts a select's first option when none is
        // selected, and "admins" is the only group.
        assertEquals("admins", saved().getUsers()[0].get("group"));

        open("snmp.SNMPv3GroupsTask");
        press("Edit");
        press("Apply changes", "securityLevel", "authNoPriv");
        assertEquals("authNoPriv", saved().getGroups()[0].get("securityLevel"));
        assertEquals(1, saved().getUsers().length);

        open("snmp.SNMPv3TrapSinkTask");
        press("Add trap sink");
        press("Apply changes", "ipAddress", "10.2.2.2", "username", "joe", "authPwd", "a1", "authPwdConfirm", "a1");
        press("Edit");
        press("Apply changes", "port", "1164", "authPwd", "a1", "authPwdConfirm", "a1");
        assertTrue(Files.readString(home.resolve("conf/snmp/snmpAgent.xml")).contains("hostname=\"10.2.2.2\" isInform=\"no\" port=\"1164\""));
        press("Delete");
        assertTrue(!Files.readString(home.resolve("conf/snmp/snmpAgent.xml")).contains("10.2.2.2"));

        open("snmp.SNMPv3UsersTask");
        // The edit page is kept before switching sessions, so it can be posted later, after
        // another session has changed the data.
        String edit = press("Edit");
        CookieHandler admin = CookieHandler.getDefault();
        // A fresh cookie manager acts as a second console session. Deleting its only view also
        // leaves no groups and no users, as the next line checks.
        CookieHandler.setDefault(new CookieManager());
        open("snmp.SNMPv3ViewsTask");
        press("Delete");
        assertEquals(0, saved().getViews().length + saved().getGroups().length + saved().getUsers().length);
        // another admin's delete took the groups away while this user was being edited
        CookieHandler.setDefault(admin);
        // Restores the stale edit form as the page, so the next press posts it just as the first
        // session's browser would.
        page = edit;
        assertTrue(press("Apply changes").contains("create a group first"), page);
    }

    @Test
    void proxiesTrapForwarderAndAgentX() throws Exception {
        open("snmp.ProxyTask");
        press("Add proxy");
        // Adds one proxy. The following Edit sets an empty subtree, which is refused and leaves
        // the proxy count at 1; a valid edit then replaces it in place.
        press("Apply changes", "ipAddress", "10.4.4.4", "port", "161", "subtree", "1.3.6.1.4.1.9", "timeout", "3000");
        press("Edit");
        assertTrue(press("Apply changes", "subtree", "").contains("Subtree must not be empty"), page);
        assertEquals(1, saved().getProxies().size());
        press("Apply changes", "subtree", "1.3.6.1.4.1.9", "type", "excluded");
        assertEquals(1, saved().getProxies().size());
        press("Delete");
        assertEquals(0, saved().getProxies().size());

        open("snmp.TrapForwarderTask");
        press("Apply changes", "port", "1620");
        assertEquals(1620, saved().getTrapForwarderPort());
        // An empty port clears the trap forwarder, which is saved as -1.
        press("Apply changes", "port", "");
        assertEquals(-1, saved().getTrapForwarderPort());

        open("snmp.XExtensionsTask");
        // The agent type is set to subagent first; the master and subagent settings pages are then
        // edited in turn.
        press("Apply changes", "agentType", "subagent");
        open("snmp.XMasterSettingsTask");
        press("Add subagent");
        // The master port and the new subagent row are posted in one press.
        press("Save settings", "masterAgentPort", "7050", row(0, "ipAddress"), "10.5.5.5");
        assertEquals(7050, saved().getMasterAgentPort());
        assertEquals("10.5.5.5", saved().getSubagentIpAddresses()[0]);
        open("snmp.XSubagentSettingsTask");
        press("Apply changes", "remoteMasterAgentAddress", "10.6.6.6", "remoteMasterAgentPort", "7051", "forwardTrapsToMaster", "false");
        assertEquals(7051, saved().getRemoteMasterAgentPort());
        String module = Files.readString(home.resolve("conf/snmp.xml"));
        assertTrue(module.contains("<agentX>subagent</agentX>") && module.contains("<sendTrapsToMasterAgents>true</sendTrapsToMasterAgents>"), module);
    }
}
