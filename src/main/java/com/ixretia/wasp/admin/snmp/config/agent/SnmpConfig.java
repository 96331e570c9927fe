/*
 * Reads and edits the agent's settings as a DOM tree rooted at the agent field. Scalar properties
 * go through getInt and set on the root's attributes. List entries go through children, entries,
 * add and remove on the root's direct child elements. Removals cascade: removeView drops the
 * groups that use the view, and removeGroup then drops those groups' users. Only
 * setTrapForwarderPort, and addProxy or removeProxy called with save set to true, write the file
 * themselves.
 */
package com.ixretia.wasp.admin.snmp.config.agent;

import com.ireasoning.protocol.snmp.ProxyEntry;
import com.ireasoning.protocol.snmp.SnmpOID;
import com.ireasoning.protocol.snmp.SnmpV3TrapSink;
import com.ireasoning.protocol.snmp.TrapSink;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixretia.wasp.Wasp;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The SNMP agent's settings, kept in an XML file under the server home (the one Configuration.getSnmpAgent names).
 * The attributes of its root element are the agent's properties; its child elements are the entries of the lists
 * (manager, subagent, trapSink, user, group, view, proxy), each entry's values its attributes. Changes stay in
 * memory until save().
 */
public class SnmpConfig {
    /**
     * A relative name is resolved against the server home on every file() call; an absolute name
     * is used as given.
     */
    private final String fileName;
    /**
     * Null until reloadConfig runs, so every getter and setter needs reloadConfig to be called
     * first.
     */
    private Element agent;

    public SnmpConfig(String fileName) {
        this.fileName = fileName;
    }

    /** Reads the settings file again; changes not saved are lost. */
    public void reloadConfig() throws IOException {
        try {
            agent = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file()).getDocumentElement();
        } catch (IOException e) {
            // Passed through unchanged so that the broader catch below does not wrap it a second
            // time; parser and XML errors are wrapped there.
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read SNMP agent settings " + file() + ": " + e, e);
        }
    }

    public void save() throws IOException {
        // Drops whitespace-only text directly under the root so the written layout comes only from
        // INDENT. next is read before removeChild because a removed node has no sibling link.
        for (Node n = agent.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) agent.removeChild(n);
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Writes the whole owner document over the file. Entries added since loading appear at
            // the end of the root, in the order they were added.
            t.transform(new DOMSource(agent.getOwnerDocument()), new StreamResult(file()));
        } catch (Exception e) {
            throw new IOException("Cannot write SNMP agent settings " + file() + ": " + e, e);
        }
    }

    private File file() {
        File f = new File(fileName);
        // new File(URI) accepts only an absolute file: URI, so any other form of server location
        // throws IllegalArgumentException. For example, "conf/snmp.xml" resolves to that directory
        // plus conf/snmp.xml.
        return f.isAbsolute() ? f : new File(new File(URI.create(Wasp.getWaspLocation())), fileName);
    }

    public int getVersion() { return getInt("version"); }

    public void setVersion(int version) { set("version", version); }

    public int getPort() { return getInt("port"); }

    public void setPort(int port) { set("port", port); }

    public SnmpOID getSysObjectID() { return new SnmpOID(agent.getAttribute("sysObjectID")); }

    public void setSysObjectID(SnmpOID sysObjectID) { set("sysObjectID", sysObjectID); }

    /** The address the agent listens on; empty: all addresses. */
    public String getIpAddress() { return agent.getAttribute("ipAddress"); }

    public void setIpAddress(String ipAddress) { set("ipAddress", ipAddress); }

    /**
     * getBytes uses the platform default charset, so the bytes of a non-ASCII engineID depend on
     * that charset.
     */
    public byte[] getEngineID() { return agent.getAttribute("engineID").getBytes(); }

    public void setEngineID(String engineID) { set("engineID", engineID); }

    public int getMaxPacketSize() { return getInt("maxPacketSize"); }

    public void setMaxPacketSize(int maxPacketSize) { set("maxPacketSize", maxPacketSize); }

    /** Milliseconds to wait for a manager to confirm an inform. */
    public int getInformTimeout() { return getInt("informTimeout"); }

    public void setInformTimeout(int informTimeout) { set("informTimeout", informTimeout); }

    public int getInformRetries() { return getInt("informRetries"); }

    public void setInformRetries(int informRetries) { set("informRetries", informRetries); }

    /**
     * There is no matching setter in this class, so engineBoots changes only when the file itself
     * is edited.
     */
    public int getEngineBoots() { return getInt("engineBoots"); }

    /**
     * Boolean.valueOf is true only for "true" in any case, so a missing or misspelled attribute
     * reads as false.
     */
    public boolean isUseThreadPool() { return Boolean.valueOf(agent.getAttribute("useThreadPool")).booleanValue(); }

    public void setUseThreadPool(boolean useThreadPool) { set("useThreadPool", Boolean.valueOf(useThreadPool)); }

    public String[] getReadCommunities() { return communities("readCommunities"); }

    /** The communities separated by commas, e.g. "public,monitor". */
    public void setReadCommunities(String communities) { set("readCommunities", communities); }

    public String[] getWriteCommunities() { return communities("writeCommunities"); }

    public void setWriteCommunities(String communities) { set("writeCommunities", communities); }

    public int getMasterAgentPort() { return getInt("masterAgentPort"); }

    public void setMasterAgentPort(int port) { set("masterAgentPort", port); }

    public String getRemoteMasterAgentIpAddress() { return agent.getAttribute("remoteMasterAgentIpAddress"); }

    public void setRemoteMasterAgentIpAddress(String ipAddress) { set("remoteMasterAgentIpAddress", ipAddress); }

    public int getRemoteMasterAgentPort() { return getInt("remoteMasterAgentPort"); }

    public void setRemoteMasterAgentPort(int port) { set("remoteMasterAgentPort", port); }

    /** The trap forwarder's port; -1: no trap forwarder. */
    public int getTrapForwarderPort() { return getInt("trapForwarderPort"); }

    /** Sets the trap forwarder's port (-1: none) and writes the settings at once. */
    public void setTrapForwarderPort(int port) throws IOException {
        set("trapForwarderPort", port);
        // Unlike the other setters, a write failure surfaces here as the checked IOException.
        save();
    }

    public String[] getManagerIpAddresses() { return addresses("manager"); }

    public void setManagerIpAddresses(String[] ipAddresses) { setAddresses("manager", ipAddresses); }

    public String[] getSubagentIpAddresses() { return addresses("subagent"); }

    public void setSubagentIpAddresses(String[] ipAddresses) { setAddresses("subagent", ipAddresses); }

    /** The v1, v2 and v3 trap sinks; those of version 3 are SnmpV3TrapSinks. */
    public TrapSink[] getTrapSinks() {
        // A missing or non-numeric port or version throws NumberFormatException; the version only
        // needs to parse when it is not "3".
        Map[] entries = entries("trapSink");
        TrapSink[] sinks = new TrapSink[entries.length];
        for (int i = 0; i < entries.length; i++) {
            Map e = entries[i];
            String host = (String) e.get("hostname");
            int port = Integer.parseInt((String) e.get("port"));
            boolean inform = "yes".equals(e.get("isInform"));
            // priv becomes 1 only for exactly "AES" and 0 for anything else, including "DES" or no
            // value. isInform is true only for exactly "yes".
            sinks[i] = "3".equals(e.get("version"))
                    ? new SnmpV3TrapSink(host, port, (String) e.get("userName"), (String) e.get("auth"),
                            (String) e.get("authPassword"), "AES".equals(e.get("priv")) ? 1 : 0, (String) e.get("privPassword"), inform)
                    : new TrapSink(host, port, (String) e.get("community"), Integer.parseInt((String) e.get("version")), inform);
        }
        return sinks;
    }

    /** Adds a v1 or v2 trap sink. */
    public void addTrapSink(TrapSink sink) {
        // These attributes are the ones getTrapSinks reads back. A null community is skipped by
        // add, so it reads back as null.
        Map e = new HashMap();
        e.put("hostname", sink.getHostName());
        e.put("port", Integer.toString(sink.getPort()));
        e.put("community", sink.getCommunity());
        e.put("version", Integer.toString(sink.getVersion()));
        e.put("isInform", sink.isInform() ? "yes" : "no");
        add("trapSink", e);
    }

    /**
     * Adds a v3 trap sink: hostname, port, userName, auth, authPassword, priv ("DES" or "AES"), privPassword,
     * engineID and isInform ("yes" or "no").
     */
    public void addTrapSink(Map sink) {
        Map e = new HashMap(sink);
        // version is set to "3" after copying, which overrides any version in the caller's map;
        // the caller's map itself is not changed.
        e.put("version", "3");
        add("trapSink", e);
    }

    public void removeTrapSink(String hostName, int port, int version) {
        // All three keys must match, so a v2 and a v3 sink on the same host and port are told
        // apart. Every match is removed, duplicates included.
        for (Iterator it = children("trapSink").iterator(); it.hasNext(); ) {
            Element e = (Element) it.next();
            if (e.getAttribute("hostname").equals(hostName) && e.getAttribute("port").equals(Integer.toString(port))
                    && e.getAttribute("version").equals(Integer.toString(version))) {
                agent.removeChild(e);
            }
        }
    }

    /** The v3 users: name, group, auth, authPassword, priv, privPassword. */
    public Map[] getUsers() { return entries("user"); }

    /**
     * Duplicate names are not checked, and removeUser later deletes every user with that name.
     */
    public void addUser(Map user) { add("user", user); }

    public void removeUser(String name) { remove("user", name); }

    /** The v3 groups: name, securityLevel, match, contextPrefix, readView, writeView, notifyView. */
    public Map[] getGroups() { return entries("group"); }

    public void addGroup(Map group) { add("group", group); }

    /** Removes the group and the users of the group. */
    public void removeGroup(String name) {
        // Users are matched by their group attribute alone, so users naming a group that was never
        // added are removed as well.
        remove("group", name);
        for (Iterator it = children("user").iterator(); it.hasNext(); ) {
            Element user = (Element) it.next();
            if (user.getAttribute("group").equals(name)) agent.removeChild(user);
        }
    }

    /** The v3 views: name, type ("included" or "excluded"), subTree, mask. */
    public Map[] getViews() { return entries("view"); }

    public void addView(Map view) { add("view", view); }

    /** Removes the view and the groups that read, write or notify through it (with their users). */
    public void removeView(String name) {
        // For example, removing view "all" that group "ro" reads through also removes "ro" and
        // every user of "ro". The snapshot list from children stays valid while groups are
        // removed.
        remove("view", name);
        for (Iterator it = children("group").iterator(); it.hasNext(); ) {
            Element group = (Element) it.next();
            if (group.getAttribute("readView").equals(name) || group.getAttribute("writeView").equals(name)
                    || group.getAttribute("notifyView").equals(name)) {
                removeGroup(group.getAttribute("name"));
            }
        }
    }

    /** The proxy entries (ProxyEntry). */
    public Vector getProxies() {
        Vector proxies = new Vector();
        Map[] entries = entries("proxy");
        for (int i = 0; i < entries.length; i++) {
            Map e = entries[i];
            // port and timeout must be numeric or NumberFormatException is thrown. type "included"
            // gives true and anything else false. The communities come only from the stored
            // attributes, which addProxy copies from proxy.getAttributes().
            proxies.add(new ProxyEntry((String) e.get("ipAddress"), Integer.parseInt((String) e.get("port")),
                    (String) e.get("subtree"), Integer.parseInt((String) e.get("timeout")), (String) e.get("readCommunity"),
                    (String) e.get("writeCommunity"), "included".equals(e.get("type"))));
        }
        return proxies;
    }

    /** Adds a proxy entry; with save, writes the settings at once. */
    public void addProxy(ProxyEntry proxy, boolean save) {
        // Starts from the proxy's own attributes, then the named fields below overwrite any keys
        // of the same name.
        Map e = new HashMap(proxy.getAttributes());
        e.put("ipAddress", proxy.getIpAddress());
        e.put("port", Integer.toString(proxy.getPort()));
        e.put("subtree", proxy.getSubtree());
        e.put("timeout", Integer.toString(proxy.getTimeout()));
        e.put("type", proxy.isIncluded() ? "included" : "excluded");
        add("proxy", e);
        // A write failure becomes an UncheckedIOException, since the method declares no checked
        // exception.
        if (save) saveUnchecked();
    }

    /** Removes the proxy entries of the address, port, subtree and type; with save, writes the settings at once. */
    public void removeProxy(ProxyEntry proxy, boolean save) {
        for (Iterator it = children("proxy").iterator(); it.hasNext(); ) {
            Element e = (Element) it.next();
            // Timeout and communities are not compared, so every entry that differs only in those
            // is removed.
            if (e.getAttribute("ipAddress").equals(proxy.getIpAddress()) && e.getAttribute("port").equals(Integer.toString(proxy.getPort()))
                    && e.getAttribute("subtree").equals(proxy.getSubtree())
                    && e.getAttribute("type").equals(proxy.isIncluded() ? "included" : "excluded")) {
                agent.removeChild(e);
            }
        }
        if (save) saveUnchecked();
    }

    private void saveUnchecked() {
        try {
            save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int getInt(String name) {
        String value = agent.getAttribute(name);
        // A missing or empty attribute reads as 0; a non-numeric value throws
        // NumberFormatException.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    private void set(String name, Object value) {
        // null stores an empty attribute rather than removing it, so getInt then reads 0.
        agent.setAttribute(name, value == null ? "" : value.toString());
    }

    private String[] communities(String name) {
        List communities = new ArrayList();
        // Example: " public, ,monitor" splits into three parts; they are trimmed and the blank one
        // is dropped, giving {"public", "monitor"}. A missing attribute gives an empty array.
        String[] parts = agent.getAttribute(name).split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) communities.add(parts[i].trim());
        }
        return (String[]) communities.toArray(new String[communities.size()]);
    }

    private String[] addresses(String tag) {
        Map[] entries = entries(tag);
        String[] addresses = new String[entries.length];
        // An entry with no ipAddress attribute puts null in the array.
        for (int i = 0; i < entries.length; i++) addresses[i] = (String) entries[i].get("ipAddress");
        return addresses;
    }

    private void setAddresses(String tag, String[] addresses) {
        // Replaces the whole list: every old entry of the tag goes first, so an empty array clears
        // the list, and attributes other than ipAddress are not kept.
        for (Iterator it = children(tag).iterator(); it.hasNext(); ) agent.removeChild((Element) it.next());
        for (int i = 0; i < addresses.length; i++) {
            Map e = new HashMap();
            e.put("ipAddress", addresses[i]);
            add(tag, e);
        }
    }

    private List children(String tag) {
        List children = new ArrayList();
        // Only the root's direct children count. The returned list is a snapshot, so callers can
        // remove its elements from agent while iterating it.
        for (Node n = agent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) children.add(n);
        }
        return children;
    }

    /** The entries of a list, each its attributes by name. */
    private Map[] entries(String tag) {
        // Each map is a fresh copy, so editing it leaves the DOM unchanged; an attribute that is
        // absent reads as null from get.
        List children = children(tag);
        Map[] entries = new Map[children.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new HashMap();
            NamedNodeMap attributes = ((Element) children.get(i)).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                entries[i].put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
        }
        return entries;
    }

    private void add(String tag, Map values) {
        // New entries are appended after all existing children, so the file keeps insertion order.
        Element e = agent.getOwnerDocument().createElement(tag);
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Null values are skipped, which leaves the attribute absent. Keys must be Strings or
            // the cast fails.
            if (entry.getValue() != null) e.setAttribute((String) entry.getKey(), entry.getValue().toString());
        }
        agent.appendChild(e);
    }

    private void remove(String tag, String name) {
        for (Iterator it = children(tag).iterator(); it.hasNext(); ) {
            Element e = (Element) it.next();
            // Every entry with that name is removed, not just the first.
            if (e.getAttribute("name").equals(name)) agent.removeChild(e);
        }
    }
}
