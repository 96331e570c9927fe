/*
 * Builds and drives the server preferences page of the management console. On a first visit, or
 * after the current server changes, it reads preference metadata from the server's AdminService
 * and builds a tabbed box: an introduction, a nested Transport box, a nested Security box, and one
 * tab for each remaining preference. The box, a map from preference name to its
 * SPReflectionWebBean, and the last active tab name are kept in the HTTP session, so later
 * requests reuse them instead of rebuilding. On those requests processPage finds the active tab
 * and calls preInitialize, which syncs form input, runs refresh or bean actions, and may hand off
 * to the password change task. Preferences without a known interface are shown as escaped XML
 * through XML2HTML and escapeHtml.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.TabbedBox;
import com.ixretia.web.webbean.WebBeanValue;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ServerPreferencesMainTask extends SecureDomainConsoleTask {

  public static String ID = "serverpreferences.ServerPreferencesMainTask";

  protected static Category cat =
    Category.getCategory("com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask");

  /**
   * Tabbed box containing all prefrence beans.</br > <b>Key:<b> SP_BEANS <br><b>Type:</b> Tabbed box</br>
   */
  static final String SP_BEANS = "SP_BEANS";
  /**
   * Transport tabbed box in SP_BEANS</br > <b>Key:<b> TRANSPORT <br><b>Type:</b> Tabbed box</br>
   */
  static final String TRANSPORT = "TRANSPORT";
  /**
   * Security tabbed box in SP_BEANS</br > <b>Key:<b> SECURITY <br><b>Type:</b> Tabbed box</br>
   */
  static final String SECURITY = "SECURITY";
  /**
   * Dictionary containing all prefrence beans from SP_BEANS tabbed box.</br > <b>Key:<b> SP_PREFSMAP <br><b>Type:</b> Hash map</br>
   */
  static final String SP_PREFSMAP = "SP_PREFSMAP";

  /**
   * Session key for the tab name shown on the previous request; preInitialize syncs the bean
   * stored under that name.
   */
  static final String SP_OLDACTIVETAB = "SP_OLDACTIVETAB";

  /**
   * Session key whose presence marks the first request after the password dialog; processPage
   * removes it so the saved tab is restored only once.
   */
  static final String SP_FIRSTAFTERPASSCHANGE = "SP_FIRSTAFTERPASSCHANGE";

  /**
   * Session key for the server shown on the previous request; a different server name forces the
   * page to be rebuilt.
   */
  static final String SP_LASTSERVER = "SP_LASTSERVER";

  /**
   * Preference name to SPReflectionWebBean, shared with preInitialize; only preferences with a
   * registered interface are entered here.
   */
  private Map prefsmap;

  /**
   * Tab name restored from the session; it is null right after a fresh build.
   */
  private String oldActiveTab;

  /**
   * Route to main page - preferences page and typical action page for preferences. If the page is allocated from
   * session, Check for Change password action is done. (if needed)
   */
  public void processPage() throws WebException {
    try {
      AdminService adminService = getAdminService(context);
      // The last server is read before the current one overwrites it, so the comparison below sees
      // the previous request's value.
      Server lastServer = (Server)httpSession.getValue(SP_LASTSERVER);
      Server currentServer = DomainManager.getInstance(context).getCurrentServer();
      this.httpSession.putValue(SP_LASTSERVER, currentServer);

      // load page from session
      SPTabbedBox spbeans = (SPTabbedBox)httpSession.getAttribute(SP_BEANS);
      String currentActiveTab;
      // Reuse the session tree only if it exists and the server is unchanged; a missing lastServer
      // counts as unchanged.
      if (spbeans != null && (lastServer == null || lastServer.getServerName().equals(currentServer.getServerName()))) {
        prefsmap = (Map)httpSession.getAttribute(SP_PREFSMAP);
        oldActiveTab = (String)httpSession.getAttribute(SP_OLDACTIVETAB);
        container.getMainGroup().addWebBean(spbeans);

        String action = context.getParams().getParameter("action");

        // Refresh actions skip form parsing, so values on screen are not taken as edits before the
        // bean reloads.
        if (!"ACT_REFRESH".equals(action) && !"ACTION_REFRESH_PAGE".equals(action)) {
          form.parse(context);
          form.initialize(context, null);
        }

        // User coming for Change Password dialog, update active tab with
        // change password response
        if (httpSession.getAttribute(SP_FIRSTAFTERPASSCHANGE) != null) {
          httpSession.removeAttribute(SP_FIRSTAFTERPASSCHANGE);
          currentActiveTab = oldActiveTab;

          // tb starts as the outer box; a saved name beginning with Transport or Security first
          // selects that nested box, so that setActiveTab below targets the box that actually
          // holds the tab.
          TabbedBox tb = spbeans;
          if (currentActiveTab.startsWith("Transport")) {
            List tbl = spbeans.getTabWebBeanList();
            for (Iterator it = tbl.iterator(); it.hasNext();) {
              TabbedBox.TabbedBoxItem item = (TabbedBox.TabbedBoxItem)it.next();
              if (item.getWebbean().getName().equals("TRANSPORT")) {
                tb = (TabbedBox)item.getWebbean();
                spbeans.setActiveTab("TRANSPORT");
                break;
              }
            }
          } else if (currentActiveTab.startsWith("Security")) {
            List tbl = spbeans.getTabWebBeanList();
            for (Iterator it = tbl.iterator(); it.hasNext();) {
              TabbedBox.TabbedBoxItem item = (TabbedBox.TabbedBoxItem)it.next();
              if (item.getWebbean().getName().equals("SECURITY")) {
                tb = (TabbedBox)item.getWebbean();
                spbeans.setActiveTab("SECURITY");
                break;
              }
            }
          }
          tb.setActiveTab(currentActiveTab);
        } else {
          // When the outer tab is TRANSPORT or SECURITY, the preference tab is the nested box's
          // active tab, and that name is the key used in prefsmap.
          currentActiveTab = spbeans.getActiveTab();
          if (currentActiveTab.equals("TRANSPORT") || currentActiveTab.equals("SECURITY")) {
            currentActiveTab = ((TabbedBox)spbeans.getContentGroup()).getActiveTab();
          }
        }

        // now do preinitialize on active webbean
        preInitialize(currentActiveTab);

        // update Transport webbean caption
        boolean transportDirty = false;
        // Any dirty bean whose name starts with Transport marks the Transport tab, e.g. an edited
        // TransportHttp turns the caption into "*Transport"; the caption loses its star once every
        // such bean is clean again.
        for (Iterator it = prefsmap.values().iterator(); it.hasNext();) {
          SPReflectionWebBean wb = (SPReflectionWebBean)it.next();
          if (wb.getName().startsWith("Transport")) {
            transportDirty |= wb.isDirty();
          }
        }
        for (Iterator it1 = spbeans.getTabWebBeanList().iterator(); it1.hasNext();) {
          TabbedBox.TabbedBoxItem item = (TabbedBox.TabbedBoxItem)it1.next();
          if (item.getWebbean().getName().compareTo("TRANSPORT") == 0) {
            if (transportDirty) {
              item.getWebbean().setCaption("*Transport");
            } else {
              item.getWebbean().setCaption("Transport");
            }
          }
        }

        // update Security webbean caption
        boolean securityDirty = false;
        // Same marking for the Security tab, based on beans whose names start with Security.
        for (Iterator it2 = prefsmap.values().iterator(); it2.hasNext();) {
          SPReflectionWebBean wb = (SPReflectionWebBean)it2.next();
          if (wb.getName().startsWith("Security")) {
            securityDirty |= wb.isDirty();
          }
        }
        for (Iterator it3 = spbeans.getTabWebBeanList().iterator(); it3.hasNext();) {
          TabbedBox.TabbedBoxItem item = (TabbedBox.TabbedBoxItem)it3.next();
          if (item.getWebbean().getName().compareTo("SECURITY") == 0) {
            if (securityDirty) {
              item.getWebbean().setCaption("*Security");
            } else {
              item.getWebbean().setCaption("Security");
            }
          }
        }

        // call own init phase
        form.initialize(context, null);

      } else {
        // List preferences
        PrefsMetadata[] pmd = adminService.getPrefsMetadata();

        // Sorting ignores case, so tab order follows names like "securityA" and "SecurityB"
        // alphabetically, not by ASCII case.
        Arrays.sort(pmd, new Comparator() {
          public int compare(Object o1, Object o2) {
            PrefsMetadata p1 = (PrefsMetadata)o1;
            PrefsMetadata p2 = (PrefsMetadata)o2;
            return p1.name.compareToIgnoreCase(p2.name);
          }
        });
        // maps from key to SPReflectionWebBean
        prefsmap = Collections.synchronizedMap(new HashMap());

        // Tabs are added in order: Introduction, Transports, Security, then the remaining
        // preferences in sorted order.
        SPTabbedBox tb = new SPTabbedBox(context);
        tb.setParserType("sptabbedboxparser");
        tb.setName("sptabs");

        Group intro = new Group(context);
        intro.setName("intro");
        intro.setCaption("Introduction");
        tb.addTab(intro);

        WebBeanValue wbvintro = new WebBeanValue(context);
        wbvintro.setName("Introduction._desc");
        wbvintro.setValue(wbvintro.getResource("Introduction._desc", "_TEXT"));
        intro.addWebBean(wbvintro);

        Group securityGroup = new Group(context);
        securityGroup.setName("securitySettings");
        securityGroup.setCaption("Security Settings");
        intro.addWebBean(securityGroup);

        WebBeanValue securityIntro = new WebBeanValue(context);
        securityIntro.setName("SecuritySettings._desc");
        securityIntro.setValue(securityIntro.getResource("SecuritySettings._desc", "_TEXT"));
        securityGroup.addWebBean(securityIntro);

        Group transportGroup = new Group(context);
        transportGroup.setName("transportSettings");
        transportGroup.setCaption("Transport Settings");
        intro.addWebBean(transportGroup);

        WebBeanValue transportIntro = new WebBeanValue(context);
        transportIntro.setName("TransportSettings._desc");
        transportIntro.setValue(transportIntro.getResource("TransportSettings._desc", "_TEXT"));
        transportGroup.addWebBean(transportIntro);

        SPTabbedBox trtab = new SPTabbedBox(context);
        trtab.setParserType("sptabbedboxparser");
        trtab.setName(TRANSPORT);
        trtab.setCaption("Transports");
        tb.addTab(trtab);

        SPTabbedBox sectab = new SPTabbedBox(context);
        sectab.setParserType("sptabbedboxparser");
        sectab.setName(SECURITY);
        sectab.setCaption("Security");
        tb.addTab(sectab);

        // SecurityPreferences is dropped by exact name only; other names starting with Security
        // still go to the Security box.
        for (int i = 0; i < pmd.length; i = i + 1) {
          if (pmd[i].name.equals("SecurityPreferences")) {
            // skip securitypreferences
          } else {
            Group grp = null;
            // A preference with a registered interface gets an editable bean, pre-initialized and
            // recorded in prefsmap. Without one it becomes a read-only Group that never enters
            // prefsmap, so dirty checks and preInitialize do not see it.
            Class iface = getPreferenceIface(pmd[i]);
            if (iface != null) {
              SPReflectionWebBean rwb = new SPReflectionWebBean(context, pmd[i], true);
              rwb.preInitialize();
              prefsmap.put(pmd[i].name, rwb);
              grp = rwb;
            } else {
              Element prefDOM = getAdminService(context).getPreferences(pmd[i]);
              grp = new Group(context);
              grp.setName(pmd[i].name);
              // The prefix is stripped because the nested box already names the category, e.g.
              // "TransportHttp" gets the caption "Http".
              if (pmd[i].name.startsWith("Transport")) {
                grp.setCaption(pmd[i].name.substring("Transport".length()));
              } else if (pmd[i].name.startsWith("Security")) {
                grp.setCaption(pmd[i].name.substring("Security".length()));
              } else {
                grp.setCaption(pmd[i].name);
              }
              WebBeanValue val = new WebBeanValue(context);
              val.setName("_desc");
              grp.addWebBean(val);
              val
                .setValue(new StringBuffer()
                  .append(
                    "<center><b>Preference has unknown interface - it is display as plain XML only</b></center><br><pre>")
                  .append(XML2HTML(prefDOM, 0)).append("</pre>").toString());
            }

            // The same prefix test as the caption decides the container, so a stripped caption
            // always appears inside the matching nested box.
            if (pmd[i].name.startsWith("Transport")) {
              trtab.addTab(grp);
            } else if (pmd[i].name.startsWith("Security")) {
              sectab.addTab(grp);
            } else {
              tb.addTab(grp);
            }
          }
        }

        spbeans = tb;
        container.getMainGroup().addWebBean(spbeans);

        form.initialize(context, null);

        // A fresh build has no previous tab, so no stale bean from another server is synced.
        oldActiveTab = null;
        currentActiveTab = tb.getActiveTab();
      }

      // Stored on every successful request so the next request takes the reuse branch.
      httpSession.setAttribute(SP_BEANS, spbeans);
      httpSession.setAttribute(SP_PREFSMAP, prefsmap);

      // A null tab name leaves the earlier SP_OLDACTIVETAB in place rather than clearing it.
      if (currentActiveTab != null) {
        httpSession.setAttribute(SP_OLDACTIVETAB, currentActiveTab);
      }

    } catch (Exception e) {
      // Any failure shows an ErrorBean instead of the page; the session attributes set above are
      // skipped, so the stored tree stays as it was.
      ErrorBean error = new ErrorBean(context);
      error.setErrorMessage(e.getMessage());
      error.setException(e);
      container.getMainGroup().addWebBean(error);
      form.initialize(context, null);
    }
  }

  /**
   * Do sync on the previously active SP bean. Do sync on current SPbean. Do action on target SPbean in request
   * parameter otherwise (if not own action). Init the current on screen SP bean.
   *
   * @param currentActiveTab name of the tab currently shown
   */

  protected void preInitialize(String currentActiveTab) throws AdminServiceException, WebException,
    IntrospectionException, InitializationException {
    // oldActiveTab holds the tab shown when the submitted form was rendered, so syncing it
    // captures the values the user just posted.
    SPReflectionWebBean oldbean = (SPReflectionWebBean)prefsmap.get(oldActiveTab);
    SPReflectionWebBean currentbean = (SPReflectionWebBean)prefsmap.get(currentActiveTab);

    String action = context.getParams().getParameter("action");
    // The bean named by the "target" parameter receives the action; an unknown or missing name
    // leaves rwb null, and no bean action runs.
    SPReflectionWebBean rwb = (SPReflectionWebBean)prefsmap.get(request.getParameter("target"));
    String targetname = request.getParameter("targetname");

    // refresh current page
    if ("ACTION_REFRESH_PAGE".equals(action)) {
      rwb = currentbean;
    }

    // Refresh actions only reload the bean and do not sync, matching the skipped form parse in
    // processPage.
    if ("ACT_REFRESH".equals(action) || "ACTION_REFRESH_PAGE".equals(action)) {
      if (("ACT_REFRESH".equals(action) || "ACTION_REFRESH_PAGE".equals(action)) && rwb != null) {
        // Only refresh target bean
        rwb.do_refresh();
      }
    } else {
      // do sync

      if (oldbean != null) {
        oldbean.doSync(); // ReflectionWebBean sync form
      }
      // The identity check avoids a second sync when the user stays on the same tab.
      if (currentbean != null && oldbean != currentbean) {
        currentbean.doSync();
      }

      if (rwb != null) {
        // SPReflectionWebBean own action
        rwb.processAction(action, targetname);
      }

      // The password dialog runs as a new task with the target bean and password field names
      // passed through; the action itself is passed so the task opens its form.
      if ("ActionChangePassword".equals(action)) {
        Map params = new HashMap();
        // the called task opens its password form on this action
        params.put("action", action);
        params.put("targetSPBean", request.getParameter("targetSPBean"));
        params.put("targetPassword", request.getParameter("targetPassword"));
        context.getTaskDispatcher().callNewTask(SPPasswordChangeTask.ID, context, context.getPage(), params);
      }
    }

    // Runs on every path, refresh included, so the visible bean is prepared after any sync or
    // action.
    if (currentbean != null) {
      // SPReflectionWebBean in use
      currentbean.preInitialize();
    }
  }

  /**
   * Converts the server's preference DOM into a bean using the interface found by
   * getPreferenceIface.
   */
  public static Object getPreference(AdminService adminService, PrefsMetadata prefsmetadata)
    throws AdminServiceException {
    return PreferencesHelper.DOM2Bean(adminService.getPreferences(prefsmetadata), prefsmetadata,
      getPreferenceIface(prefsmetadata));

  }

  /**
   * Returns null instead of throwing when no interface is registered; processPage then falls back
   * to the XML view.
   */
  public static Class getPreferenceIface(PrefsMetadata prefsmetadata) {
    Class iface = null;

    try {
      iface = PreferencesHelper.findIface(prefsmetadata.configurationIface);
    } catch (ClassNotFoundException ex) {
      iface = null;
      // no registered iface for this preferences
    }
    return iface;
  }

  /**
   * Lazily filled cache of the AdminService Class, so the class lookup by name runs only once.
   */
  static Class adminServiceClass;

  /**
   * Fetches the AdminService API from the domain's current server, so it follows any server
   * switch.
   */
  public static AdminService getAdminService(Context c) throws ConfigurationException {
    Server s = DomainManager.getInstance(c).getCurrentServer();

    return (AdminService)s.getApi(adminServiceClass == null
      ? (adminServiceClass = classForName("org.ixretia.wasp.mgmt.AdminService")) : adminServiceClass);
  }

  /**
   * Convert preference document to html string
   */
  public static StringBuffer XML2HTML(Node node, int depth) {
    // Text nodes are returned escaped with no indentation, so text stays inline with its element.
    if (node.getNodeType() == Node.TEXT_NODE) {
      return new StringBuffer(escapeHtml(node.getNodeValue()));
    } else {
      StringBuffer sb = new StringBuffer();

      // Each depth level adds two spaces after a newline, e.g. depth 2 gives a newline plus four
      // spaces.
      StringBuffer indent = new StringBuffer("\n");
      int i = 0;
      while (i < depth) {
        indent.append("  ");
        i++;
      }

      // print tag
      sb.append(indent).append("&lt;").append(node.getLocalName());

      // print attributes
      NamedNodeMap attrs = node.getAttributes();
      if (attrs != null) {
        // Extra attributes line up under the first: for localName "prefs" that is 5 + 2 = 7
        // spaces, the on-screen width of "<prefs ".
        StringBuffer attrindent = new StringBuffer(indent.toString());

        for (int j = 0; j < node.getLocalName().length() + 2; j++) {
          attrindent.append(" ");
        }

        boolean isfirst = true;
        for (int i1 = 0; i1 < attrs.getLength(); i1++) {
          Attr attr = (Attr)attrs.item(i1);
          // Only prefixed xmlns: declarations are skipped; a plain xmlns attribute is still
          // printed.
          if (!attr.getName().startsWith("xmlns:")) { // Skip namespaces
            sb.append(isfirst ? " " : attrindent.toString()).append(attr.getName()).append("=\"")
              .append(escapeHtml(attr.getValue())).append("\"");
            isfirst = false;
          }
        }
      }
      // Elements without children are written in self-closing form.
      if (!node.hasChildNodes()) {
        sb.append("/&gt;");
      } else {
        sb.append("&gt;");

        // An element holding only text closes on the same line, e.g. &lt;name&gt;abc&lt;/name&gt;;
        // otherwise the closing tag gets its own indented line.
        boolean onlytextnode = true;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          sb.append(XML2HTML(child, depth + 1));
          if (child.getNodeType() != Node.TEXT_NODE) {
            onlytextnode = false;
          }
        }

        sb.append((onlytextnode ? new StringBuffer("") : indent)).append("&lt;/").append(node.getLocalName()).append(
          "&gt;");
      }
      return sb;
    }
  }

  // escapes markup characters so preference values are shown as text
  private static String escapeHtml(String s) {
    // Null passes through as null; otherwise "a<b" becomes "a&lt;b", and &, >, and double quotes
    // are replaced the same way.
    if (s == null) {
      return null;
    }
    StringBuffer out = new StringBuffer(s.length());
    for (int k = 0; k < s.length(); k++) {
      char ch = s.charAt(k);
      switch (ch) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(ch);
      }
    }
    return out.toString();
  }

  /**
   * Turns a checked ClassNotFoundException into a NoClassDefFoundError so callers need no catch
   * block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }

  }

}
