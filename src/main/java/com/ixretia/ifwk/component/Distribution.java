/*
 * Parses a distribution descriptor XML, taken from a file or from an entry in a jar, into groups,
 * components, product-level actions and scenarios that callers read through the getters. The
 * constructors only parse; loadDistribution must then be called, or the maps stay empty, the
 * action getters return empty lists and scenario lookups return null. It reads the root element's
 * sections in a fixed order, because components look up group descriptions already stored in
 * componentGroups. Once every component is in the map, dependency lists are expanded to include
 * indirect dependencies, using the checkList field as scratch state shared by two methods.
 */
package com.ixretia.ifwk.component;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads informations from xml file
 * describing software distribution
 */
public class Distribution {

  /**
   * Element and attribute names looked up in the descriptor; the groups below belong to the same
   * XML sections.
   */
  private static String DISTRIBUTION_PREFIX = "dist-prefix";
  private static String DOCUMENTATION = "documentation";
  private static String ANT_SCRIPTS_DIR = "build-file-dir";
  private static String LICENSE = "license";
  private static String PATH = "path";
  private static String INDEX = "index";

  private static String GROUPS = "groups";
  private static String GROUP = "group";
  private static String NAME = "name";
  private static String DESCRIPTION = "description";

  private static String COMPONENTS = "components";
  private static String COMPONENT = "component";
  private static String TITLE = "title";
  private static String DEPENDENCY = "depend";

  private static String SERVER = "server";
  private static String CLIENT = "client";
  private static String PRESENT = "present";

  private static String CREATE = "create";
  private static String UPGRADE = "upgrade";
  private static String MODIFY = "modify";
  private static String COPY = "copy";
  private static String DELETE = "delete";
  private static String SRC = "src";
  private static String DEST = "dest";

  private static String ACTION = "action";
  private static String BUILDFILE = "buildfile";
  private static String TARGET = "target";
  private static String CONDITION = "condition";
  private static String NOTICE = "notice";

  private static String PREUPGRADE = "pre-upgrade";
  private static String POSTUPGRADE = "post-upgrade";
  private static String POSTMODIFY = "post-modify";


  private static String SCENARIOS = "scenarios";
  private static String SCENARIO = "scenario";
  private static String MODE = "mode";

  private static String CLASS = "class";

  private static String INCLUDEDFILES = "included-files";
  private static String FILE = "file";
  private static String VALIDATE = "validate";

  /**
   * Parsed DOM set by either constructor and read again by every read method that loadDistribution
   * calls.
   */
  private Document distributionDocument;
  private String distributionPrefix = null;
  private String antScriptsDir = null;
  private String licenseFilePath = null;
  private String documentationPath = null;
  private String documentationIndex = null;

  /**
   * Maps a group name attribute to the text of that group's description subelement.
   */
  private HashMap componentGroups = new HashMap();

  /**
   * Maps component name to its Component; a later component element with the same name replaces
   * the earlier one.
   */
  private HashMap components = new HashMap();
  /**
   * These three stay null unless readProductComponents finds the matching element, which is why
   * their getters test for null.
   */
  private List preUpgradeActions = null;
  private List postUpgradeActions = null;
  private List postModifyActions = null;

  private HashMap includedFiles = new HashMap();

  /**
   * Scratch list of names collected for one component; it is non-null only while
   * expandComponentsDependencies processes that component.
   */
  private ArrayList checkList = null;

  private Scenario scenario = new Scenario();


  /**
   * Parsing happens here, so any IfwkException raised while reading or parsing the descriptor
   * reaches the caller of the constructor.
   */
  public Distribution (File source) throws IfwkException {
    distributionDocument = XMLUtils.parseFile(source);
  }

  public Distribution(JarFile source, String path) throws IfwkException {
    distributionDocument = XMLUtils.parseFile(source, path);
  }

  /**
   * Groups must be read before components, since readComponents copies each component's group
   * description out of componentGroups; reversing these two calls would leave every group
   * description null.
   */
  public void loadDistribution() {
    readGlobalDefinitions(distributionDocument.getDocumentElement());
    readComponentGroups(distributionDocument.getDocumentElement());
    readComponents(distributionDocument.getDocumentElement());
    readProductComponents(distributionDocument.getDocumentElement());
    readScenarios(distributionDocument.getDocumentElement());
  }

  /**
   * Returns software distribution prefix
   * @return prefix of the distribution
   */
  public String getDistributionPrefix() {
    return distributionPrefix;
  }

  /**
  * Returns location of ant scripts within distribution
  * @return location of ant scripts
  */
  public String getAntScriptsDir() {
    return antScriptsDir;
  }

  /**
  * Returns location of product license file
  * @return location of product license file
  */
  public String getLicenseFilePath() {
    return licenseFilePath;
  }

  /**
  * Returns location of product documentation files
  * @return location of product documentation files
  */
  public String getDocumentationPath() {
    return documentationPath;
  }

  /**
  * Returns documentation index file path
  * @return documentation index file path
  */
  public String getDocumentationIndex() {
    return documentationIndex;
  }

  /**
  * Returns hash table of component groups
  * @return hash map of component groups
  */
  public Map getMapOfComponentGroups() {
    return componentGroups;
  }

  /**
   * Returns hash table of components
   * @return hash map
   */
  public Map getMapOfComponents() {
    return components;
  }

  /**
   * Returns map of components for given scenario
   * @return Map of components
   */
  public Map getMapOfScenarioComponents (String scenario) {
    // Returns null for a scenario name that was never defined, and for any name before
    // loadDistribution has run.
    return this.scenario.getScenario(scenario);
  }

  /**
   * Returns list of actions to perform pre upgrade
   * @return list of actions
   */
  public List getListOfPreUpgradeActions() {
    // When no pre-upgrade block exists a new empty list is returned on each call, so anything
    // added to it is not kept; otherwise the stored list itself is returned.
    if (preUpgradeActions == null) return new ArrayList();
    return preUpgradeActions;
  }

  /**
   * Returns list of actions to perform post upgrade
   * @return list of actions
   */
  public List getListOfPostUpgradeActions() {
    if (postUpgradeActions == null) return new ArrayList();
    return postUpgradeActions;
  }

  /**
   * Returns list of actions to perform post modify
   * @return list of actions
   */
  public List getListOfPostModifyActions() {
    if (postModifyActions == null) return new ArrayList();
    return postModifyActions;
  }

  /**
   * The documentation element is looked up twice, once for its path attribute and once for its
   * index attribute.
   */
  private void readGlobalDefinitions (Element rootElement) {
    distributionPrefix = XMLUtils.getSubelementText(rootElement, DISTRIBUTION_PREFIX);
    antScriptsDir = XMLUtils.getSubelementText(rootElement, ANT_SCRIPTS_DIR);
    licenseFilePath = XMLUtils.getSubelement(rootElement, LICENSE).getAttribute(PATH);
    documentationPath = XMLUtils.getSubelement(rootElement, DOCUMENTATION).getAttribute(PATH);
    documentationIndex = XMLUtils.getSubelement(rootElement, DOCUMENTATION).getAttribute(INDEX);
  }

  /**
   * The groups section is optional; without it the map stays empty and components get a null group
   * description.
   */
  private void readComponentGroups (Element rootElement) {
    if (XMLUtils.getSubelement(rootElement, GROUPS) == null) return;

    List l = XMLUtils.getSubelements(
      XMLUtils.getSubelement(rootElement, GROUPS), GROUP);

    if (l == null) return;

    Iterator i = l.iterator();
    while (i.hasNext()) {
      Element eg = (Element)i.next();
      componentGroups.put(eg.getAttribute(NAME), XMLUtils.getSubelementText(eg, DESCRIPTION));
    }
  }

    /**
     * Dependencies are expanded only after the loop, because a depend entry may name a component
     * defined later in the document.
     */
    private void readComponents (Element rootElement) {
    List l = XMLUtils.getSubelements(
      XMLUtils.getSubelement(rootElement, COMPONENTS), COMPONENT);

    Iterator i = l.iterator();
    while (i.hasNext()) {
      Element ec = (Element)i.next();

      Component c = new Component(ec.getAttribute(NAME));

      c.setTitle(ec.getAttribute(TITLE))   ;

      if (ec.getAttribute(GROUP) != null) {
        c.setGroupName(ec.getAttribute(GROUP))   ;
        c.setGroupDescription((String)componentGroups.get(ec.getAttribute(GROUP)));
      }

      c.setDescription(XMLUtils.getSubelementText(ec, DESCRIPTION));

      c = readDependencies(ec, c);
      c = readActions(ec, c);
      components.put(c.getComponentName(), c);
    }
    expandComponentsDependencies();
  }




  /**
   * Adds the name attribute of each depend subelement in document order, keeping duplicates.
   */
  private Component readDependencies (Element componentElement, Component component) {
    List l = XMLUtils.getSubelements(componentElement, DEPENDENCY);
    if (l != null) {
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element d = (Element) i.next();
        component.addDependency(d.getAttribute(NAME));
      }
    }
    return component;
  }

  /**
   * builds recursively list of dependencies and links them to
   * all components which depend directly and indirectly on those.
   */
  private void expandComponentsDependencies() {
    // For each component, getOtherDependencies collects indirect dependencies into checkList,
    // which are then appended to its list. Example: A depends on B, B on C, C on D; checkList
    // becomes [C, D] and A's list becomes [B, C, D]. Lists are changed in place, so a component
    // handled later can reach names already appended to one handled earlier.
    Iterator i = components.keySet().iterator();
    while (i.hasNext()) {
      checkList = new ArrayList();
      String n = (String) i.next();
      Component c = (Component) components.get(n);
      /*check component dependencies recursively*/
      getOtherDependencies(c.getDependencyList());
      /*recursive dependencies are added to this componentn dependencies*/
      Iterator j = checkList.iterator();
      while (j.hasNext()) {
        String d = (String) j.next();
        c.addDependency(d);
      }
      // Putting under an existing key replaces the value without a structural change, so the key
      // set iterator stays valid.
      components.put(n, c);
      checkList = null;
    }
  }

  /**
   * Check dependencies of component dependencies recursively
   */
  private void getOtherDependencies(List dl) {
    // removeAll drops names already collected, so a dependency cycle ends. Example for A with A
    // depends on B and B on A: visiting B adds A; visiting A adds B; visiting B again finds
    // nothing new. A's list becomes [B, A, B], including itself.
    Iterator i = dl.iterator();
    while (i.hasNext()) {
      String n = (String)i.next();
      Component c = (Component)components.get(n);
      if (c.getDependencyList().size() > 0) {
        List nl = new ArrayList(c.getDependencyList());
        nl.removeAll(checkList);
        checkList.addAll(nl);
        getOtherDependencies(nl);
      }
    }
  }

  /**
   * Slots are type + part * 3, so server upgrade (part 1, type 1) uses slot 4 and client create
   * uses slot 0. Server blocks are read first; the method returns early when there is no client
   * element.
   */
  private Component readActions (Element componentElement, Component component) {
    /* create server actions */
    Element server = XMLUtils.getSubelement(componentElement, SERVER);
    Element create = XMLUtils.getSubelement(server, CREATE);
    component = readCopyPaths(create, component, Component.SERVER, Component.CREATE);
    component = readAntActions(create, component, Component.SERVER, Component.CREATE);
    /* upgrade server actions */
    Element upgrade = XMLUtils.getSubelement(server, UPGRADE);
    component = readCopyPaths(upgrade, component, Component.SERVER, Component.UPGRADE);
    component = readAntActions(upgrade, component, Component.SERVER, Component.UPGRADE);
    /* modify server actions */
    Element modify = XMLUtils.getSubelement(server, MODIFY);
    component = readCopyPaths(modify, component, Component.SERVER, Component.MODIFY);
    component = readAntActions(modify, component, Component.SERVER, Component.MODIFY);
    /* create client actions */
    Element client = XMLUtils.getSubelement(componentElement, CLIENT);
    // Without a client element the three client slots stay empty lists; clientExists is not
    // changed here.
    if (client == null) return component;
    create = XMLUtils.getSubelement(client, CREATE);
    component = readCopyPaths(create, component, Component.CLIENT, Component.CREATE);
    component = readAntActions(create, component, Component.CLIENT, Component.CREATE);
    /* upgrade client actions */
    upgrade = XMLUtils.getSubelement(client, UPGRADE);
    component = readCopyPaths(upgrade, component, Component.CLIENT, Component.UPGRADE);
    component = readAntActions(upgrade, component, Component.CLIENT, Component.UPGRADE);
    /* modify client actions */
    modify = XMLUtils.getSubelement(client, MODIFY);
    component = readCopyPaths(modify, component, Component.CLIENT, Component.MODIFY);
    component = readAntActions(modify, component, Component.CLIENT, Component.MODIFY);
    return component;
  }

  /**
   * A copy element with a path attribute gives a directory entry whose source and destination are
   * both that path; one with src gives a file entry from src to dest. An element carrying both
   * attributes adds two entries.
   */
  private Component readCopyPaths(Element actionElement, Component component, int part, int type) {
    List l = XMLUtils.getSubelements(actionElement, COPY);

    if (l != null) {
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element p = (Element) i.next();

        if (p.getAttribute(PATH) != null &&
           !p.getAttribute(PATH).equals("")) {
          CopyPath pt = new CopyPath(CopyPath.DIR, p.getAttribute(PATH), p.getAttribute(PATH));
          component.addCopyPath(pt, part, type);
        }

        if (p.getAttribute(SRC) != null &&
           !p.getAttribute(SRC).equals("")) {
          CopyPath pt = new CopyPath(CopyPath.FILE, p.getAttribute(SRC), p.getAttribute(DEST));
          component.addCopyPath(pt, part, type);
        }
      }
    }

    // Delete entries are built as directory entries from the dest attribute alone, used as both
    // source and destination.
    l = XMLUtils.getSubelements(actionElement, DELETE);

    if (l != null) {
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element p = (Element) i.next();
        CopyPath pt = new CopyPath(CopyPath.DIR, p.getAttribute(DEST), p.getAttribute(DEST));
        component.addDeletePath(pt, part, type);
      }
    }
    return component;
  }

  /**
   * A non-empty class attribute makes a class action with no build file or target; otherwise an
   * ant action is built from buildfile and target, even if those are empty.
   */
  private Component readAntActions(Element actionElement, Component component, int part, int type) {
    List l = XMLUtils.getSubelements(actionElement, ACTION);
    if (l != null) {
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element a = (Element) i.next();
        if (a.getAttribute(CLASS) != null &&
            !a.getAttribute(CLASS).equals("")) {
          Action ac = new Action(a.getAttribute(CLASS),
                                 a.getAttribute(CONDITION),
                                 a.getAttribute(NOTICE));
          component.addAction(ac, part, type);
        } else {
          Action ac = new Action(a.getAttribute(BUILDFILE),
                                 a.getAttribute(TARGET),
                                 a.getAttribute(CONDITION),
                                 a.getAttribute(NOTICE));
          component.addAction(ac, part, type);
        }
      }
    }
    return component;
  }

  /**
   * Reads part of the product, which contains pre/post actions.
   *
   * @param rootElement XML element (document)
   */
  private void readProductComponents(Element rootElement) {

    // Each of the three product-level blocks is optional; an absent block leaves its field null.
    Element pac = XMLUtils.getSubelement(rootElement, PREUPGRADE);
    if (pac != null) {preUpgradeActions = readProductAntActions(pac);}
    pac = XMLUtils.getSubelement(rootElement, POSTUPGRADE);
    if (pac != null) {postUpgradeActions = readProductAntActions(pac);}
    pac = XMLUtils.getSubelement(rootElement, POSTMODIFY);
    if (pac != null) {postModifyActions = readProductAntActions(pac);}
  }

  /**
  * Reads ant actions - pre/post
  *
  * @param componentElement XML element
  */
  private List readProductAntActions(Element componentElement) {
    // Uses the same class-or-ant choice as readAntActions, but the actions go into a new list
    // instead of a component slot.
    ArrayList listOfActions = new ArrayList();
    List l = XMLUtils.getSubelements(componentElement, ACTION);

    Iterator i = l.iterator();
    while (i.hasNext()) {
      Element a = (Element) i.next();
      if (a.getAttribute(CLASS) != null &&
          !a.getAttribute(CLASS).equals("")) {
        Action ac = new Action(a.getAttribute(CLASS),
                               a.getAttribute(CONDITION),
                               a.getAttribute(NOTICE));
        listOfActions.add(ac);
      } else {
        Action ac = new Action(a.getAttribute(BUILDFILE),
                               a.getAttribute(TARGET),
                               a.getAttribute(CONDITION),
                               a.getAttribute(NOTICE));
        listOfActions.add(ac);
      }
    }
    return listOfActions;
  }

  /**
  * Reads scenarios definitions
  *
  * @param rootElement XML element
  */
  private void readScenarios(Element rootElement) {
    // Each scenario is registered before its components, because Scenario.addComponent looks up
    // the map that addScenario creates. A repeated scenario name starts over with a new empty map,
    // and a repeated component name within one scenario keeps the last mode.
    if (XMLUtils.getSubelement(rootElement, SCENARIOS) == null) return;

    List l = XMLUtils.getSubelements(
              XMLUtils.getSubelement(rootElement, SCENARIOS), SCENARIO);

    Iterator i = l.iterator();

    while (i.hasNext()) {
      Element sc = (Element) i.next();
      String name = sc.getAttribute(NAME);
      scenario.addScenario(name);
      List lc = XMLUtils.getSubelements(sc, COMPONENT);
      Iterator j = lc.iterator();

      while (j.hasNext()) {
        Element cm = (Element)j.next();
        scenario.addComponent(name, cm.getAttribute(NAME), cm.getAttribute(MODE));
      }
    }
  }

  /**
  * Reads included files definitions
  *
  * @param rootElement XML element
  */
  private void readIncludedFiles(Element rootElement) {
    // Files are keyed by their name attribute, so a later file element with the same name replaces
    // the earlier one.
    Element e = XMLUtils.getSubelement(rootElement, INCLUDEDFILES);
    if (e != null) {
      List l = XMLUtils.getSubelements(e, FILE);
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element fe = (Element) i.next();
        IncludedFile f = new IncludedFile (fe.getAttribute(NAME),
                                           fe.getAttribute(PATH),
                                           fe.getAttribute(VALIDATE));
        if (fe.getAttribute(DESCRIPTION) != null) {
          f.setDescription(fe.getAttribute(DESCRIPTION));
        }
        includedFiles.put(fe.getAttribute(NAME), f);
      }
    }
  }
}
