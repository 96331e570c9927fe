/*
 * Runs the installer's custom-installation wizard step: a two-level tree table of components,
 * grouped by component group, where each component can be ticked for server and for client
 * installation. preinit builds the table once from the Ifwk component map and ticks every server
 * box. tableChanged then handles each tick by adding dependencies or dropping dependents, either
 * at once or through a dialog as the two checkboxes choose, and keeps the wizard's next button in
 * step. postinit writes the final choice into Ifwk properties, and next adds or removes the
 * domain, security-checking and WSM host panels in the wizard iterator to match.
 */
package com.ixretia.installer.panels;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IComponent;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.installer.panels.treetable.ComponentNode;
import com.ixretia.installer.panels.treetable.ComponentsModel;
import com.ixretia.installer.panels.treetable.JTreeTable;
import com.ixretia.wizard.IteratorItem;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.WizardIterator;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

// ------------------------------------------------------------------------------------
public class CustomInstallationPanel extends AbstractPanel implements TableModelListener {
	// adding constans
	public static final int SHOW_DIALOG = 1;
	/**
	 * PERFORM_ACTION applies dependency changes at once, while SHOW_DIALOG opens a dependencies
	 * dialog so the user decides; nextAddingAction and nextRemovingAction each hold one of these
	 * two values.
	 */
	public static final int PERFORM_ACTION = 2;

	// stores information about actions needed when adding components
	private int nextAddingAction = SHOW_DIALOG;

	// stores information about actions needed when removing components
	private int nextRemovingAction = SHOW_DIALOG;

	// parent wizard
	private Wizard parent;

	// component tree table
	private JTreeTable treeTable;

	// mapping according to component names and corresponding tree nodes
	private Hashtable componentToNodeMapping;

	// mapping according to tree nodes and corresponding component names
	private Hashtable nodeToComponentMapping;

	// mapping of server components and their reverse dependencies
	private Hashtable reverseDependencies = new Hashtable();

	// root node of tree table structure
	private ComponentNode rootNode;

	// state of 'next' button of parent wizard
	private boolean nextEnabled = true;

	// Ifwk object
	private Ifwk ifwk;

	// resource bundle for internationalization
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com/ixretia/installer/resources/Bundle");

	private javax.swing.JCheckBox addingCheckBox;

	private javax.swing.JPanel buttonPanel;

	private javax.swing.JScrollPane componentTableScrollPane;

	private javax.swing.JLabel configLabel;

	private javax.swing.JPanel configPanel;

	/**
	 * A non-editable, word-wrapping JTextArea is used instead of a JLabel so the long introductory
	 * text breaks across lines at the panel's width.
	 */
	private javax.swing.JTextArea instTypeLabel;

	private javax.swing.JCheckBox removingCheckBox;

	private javax.swing.JButton selectAllButton;

	private javax.swing.JButton selectClientsButton;

	private javax.swing.JButton selectNoneButton;

	private javax.swing.JPanel selectionButtonsPanel;

	// -----------------------------------------------------------------------------
	/**
	 * Creates new form CustomInstallationPanel
	 */
	public CustomInstallationPanel(Wizard parentWizard) {
		// parent must be assigned before initComponents runs, because initComponents reads colors
		// through getParentWizard().
		parent = parentWizard;
		initComponents();
		// The wizard's settings object is cast to Ifwk; postinit, next and the property helpers
		// all read and write installer state through this field.
		ifwk = (Ifwk) ( getParentWizard().getSettingsObject());	
	}

	// -----------------------------------------------------------------------------
	/**
	 * Preinit method of component table panel.
	 */
	public void preinit() {
		// The component table is built only on the first visit (treeTable is still null), so the
		// tree nodes, mappings and reverse dependencies stay the same objects for the life of the
		// panel.
		Ifwk ifwk = (Ifwk) ( getParentWizard().getSettingsObject());		
		// setting components table if it is not set yet...
		if (treeTable == null) {
			List components = new ArrayList(ifwk.getMapOfAllComponents()
					.values());
			initComponentsTable(components);
		}

		// selecting components and enabling the wizard next button
		selectAllComponents();
		enableNext();
	}

	/**
	 * The order matters: every .client and .server property is cleared first, so a component that
	 * was ticked on an earlier pass and later unticked does not keep a stale "true". For example,
	 * if "x" was installed as server and then unticked, clearProperties removes x.server and
	 * setServerComponents does not set it again.
	 */
	public void postinit() {
		//set components in ifwk
		clearProperties();
		setClientComponents();
		setServerComponents();	
	}

	private void setServerComponents(){
		// Sets "<name>.server" to "true" for each component ticked in the server column; a failing
		// setProperty is printed and the loop goes on with the next name.
		Iterator j = getSelectedServerComponents().iterator();
		while (j.hasNext()) {
			String cname = (String) j.next();

			try {
				ifwk.setProperty(cname + ".server", "true");
			} catch (IfwkException e) {
				e.printStackTrace();
			}

		}	
	}
	
	private void setClientComponents(){
		// Same as setServerComponents, but for the client column and the "<name>.client" property.
		Iterator i = getSelectedClientComponents().iterator();
		while (i.hasNext()) {
			String cname = (String) i.next();

			try {
				ifwk.setProperty(cname + ".client", "true");
			} catch (IfwkException e) {
				e.printStackTrace();
			}

		}	}
	
	private void clearProperties(){
		// Iterates over every known component name, not just the selected ones, so no flag from a
		// previous pass survives.
		Iterator i = ifwk.getMapOfAllComponents().keySet().iterator();
		while (i.hasNext()) {
			String cname = (String) i.next();

			try {
				ifwk.clearProperty(cname + ".client");
				ifwk.clearProperty(cname + ".server");
			} catch (IfwkException e) {
				e.printStackTrace();
			}

		}		
	}
	
	/**
	 * addWsmConfig runs first, so it places the WSM panel using the domain panel's position as it
	 * stands before addSecurityChecking adds or removes that panel.
	 */
	public void next() {
		addWsmConfig();
		addSecurityChecking();
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Adds/removes Security checking panel to/from wizard iterator according to selected components.
	 */
	private void addSecurityChecking() {
		// Security is installed when "security-core" is ticked in either the client or the server
		// column; the server list is only scanned if the client list did not already match.
		boolean instSecurity = false;
		List clients = getSelectedClientComponents();
		Iterator i = clients.iterator();
		while (i.hasNext()) {
			String cname = (String) i.next();
			if (cname.equals("security-core")) {
				instSecurity = true;
			}
		}

		if (!instSecurity) {
			List servers = getSelectedServerComponents();
			Iterator j = servers.iterator();
			while (j.hasNext()) {
				String cname = (String) j.next();
				if (cname.equals("security-core")) {
					instSecurity = true;
				}
			}
		}

		try {
			if (instSecurity) {
				ifwk.setProperty("install.security", "true");
			}
			else {
				ifwk.clearProperty("install.security");
			}
			// A missing migrate.services property becomes "" so the equals check below cannot
			// dereference null; preference migration is requested only when security is installed
			// and migration is "true".
			String migration=ifwk.getProperty("migrate.services");
			if (migration == null) migration = "";
			if (instSecurity && migration.equals("true"))
				ifwk.setProperty("migrate.security.preferences", "true");
			else
				ifwk.clearProperty("migrate.security.preferences");
		} catch (IfwkException e) {
			e.printStackTrace();
		}
		
		// A static flag on AbstractPanel, so later panels in the same run can read the security
		// choice.
		AbstractPanel.securityInstalled = instSecurity;
		WizardIterator iterator = getParentWizard().getWizardIterator();
		String securityCheckingPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_SecurityCheckingPanel.Name");
		String domainPanelTitle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle").getString("TTL_DomainPanel.Name");
		
		// The domain panel depends only on whether security is installed, and it is added or
		// removed only when its presence changes, so repeated next calls do not insert duplicates.
		if (instSecurity) {
			if (!iterator.containsItemByTitle(domainPanelTitle)) {
				iterator.addItemAsNext(new DomainPanel(getParentWizard()), domainPanelTitle, false);
	            getParentWizard().updateContentList();
			}		
		} else {
			if (iterator.containsItemByTitle(domainPanelTitle)) {
				iterator.removeItemByTitle(domainPanelTitle);
				getParentWizard().updateContentList();
			}		
		}
		
		// The security-checking panel is also needed only when InstallationTypePanel.securityOK, a
		// static flag set elsewhere, is false. Otherwise it is removed if present.
		if (instSecurity && !InstallationTypePanel.securityOK) {
			if (!iterator.containsItemByTitle(securityCheckingPanelTitle)) {
				iterator.addItemAsNext(new SecurityCheckingPanel(getParentWizard()), securityCheckingPanelTitle, false);
	            getParentWizard().updateContentList();
			}
		} else {
			if (iterator.containsItemByTitle(securityCheckingPanelTitle)) {
				iterator.removeItemByTitle(securityCheckingPanelTitle);
				getParentWizard().updateContentList();
			}		
		}
	}


	// -----------------------------------------------------------------------------
	/**
	 * Adds/removes WSM panel to/from wizard iterator according to selected components.
	 */
	private void addWsmConfig() {
		// The WSM host panel is tied to the "governor" component being ticked in the server
		// column; client ticks are not considered here.
		boolean governorInst = false;
		List servers = getSelectedServerComponents();
		Iterator j = servers.iterator();
		while (j.hasNext()) {
			String cname = (String) j.next();
			if (cname.equals("governor")) {
				governorInst = true;
			}
		}

		WizardIterator iterator = getParentWizard().getWizardIterator();
		String wsmConfigPanelTitle = bundle
				.getString("TTL_WSMHostPanel.Name");
		// counting postion for WSM panel
		int domainPanelIndex = iterator.getIndexOfItemByTitle(bundle
				.getString("TTL_DomainPanel.Name"));
		// A fresh WSMHostPanel is built on every call, but it is only used when the panel is not
		// yet in the iterator.
		IteratorItem wsmPanel = new IteratorItem(new WSMHostPanel(
				getParentWizard()), wsmConfigPanelTitle, false);
		if (governorInst) {
			// If governor is one of server components, WSM panel is added to
			// wizard iterator.
			if (!iterator.containsItemByTitle(wsmConfigPanelTitle)) {

				iterator.addItemOnPosition(wsmPanel,domainPanelIndex + 1);

				getParentWizard().updateContentList();
			}
		} else {
			// If governor is not one of server components, WSM panel is removed
			// from wizard iterator if it is in there.
			if (iterator.containsItemByTitle(wsmConfigPanelTitle)) {
				iterator.removeItemByTitle(wsmConfigPanelTitle);
				getParentWizard().updateContentList();
			}
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		instTypeLabel = new javax.swing.JTextArea();
		componentTableScrollPane = new javax.swing.JScrollPane();
		configPanel = new javax.swing.JPanel();
		configLabel = new javax.swing.JLabel();
		addingCheckBox = new javax.swing.JCheckBox();
		removingCheckBox = new javax.swing.JCheckBox();
		buttonPanel = new javax.swing.JPanel();
		selectionButtonsPanel = new javax.swing.JPanel();
		selectAllButton = new javax.swing.JButton();
		selectClientsButton = new javax.swing.JButton();
		selectNoneButton = new javax.swing.JButton();

		// Main grid rows: 0 is the intro text, 1 is the scrolling component table, 2 holds the two
		// configuration checkboxes and 3 holds the selection buttons.
		setLayout(new java.awt.GridBagLayout());

		setBackground(getParentWizard().getColor("CLR_Content.Background"));
		instTypeLabel.setBackground(getBackground());
		instTypeLabel.setEditable(false);
		instTypeLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
		instTypeLabel.setForeground(getParentWizard().getColor(
				"CLR_Label.Foreground"));
		instTypeLabel.setLineWrap(true);
		instTypeLabel
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString("LBL_CustomInstallationPanel"));
		instTypeLabel.setWrapStyleWord(true);
		java.awt.GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 1.0;
		add(instTypeLabel, gridBagConstraints1);

		componentTableScrollPane.setBackground(new java.awt.Color(255, 255, 255));
		java.awt.GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints2.weightx = 1.0;
		// Only the table row has weighty 1.0, so all extra vertical space goes to the component
		// table.
		gridBagConstraints2.weighty = 1.0;
		gridBagConstraints2.insets = new java.awt.Insets(11, 0, 0, 0);
		add(componentTableScrollPane, gridBagConstraints2);

		configPanel.setLayout(new java.awt.GridBagLayout());

		configPanel.setBackground(getBackground());
		configLabel.setForeground(getParentWizard().getColor(
				"CLR_Label.Foreground"));
		configLabel
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString("LBL_CustomInstallationPanel.Config.Label"));
		java.awt.GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.gridwidth = 2;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		configPanel.add(configLabel, gridBagConstraints3);

		addingCheckBox.setBackground(configPanel.getBackground());
		addingCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		// Both checkboxes start ticked, which matches the SHOW_DIALOG starting values of
		// nextAddingAction and nextRemovingAction.
		addingCheckBox.setSelected(true);
		addingCheckBox
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString("CPT_CustomInstallationPanel.Config.Adding"));
		addingCheckBox.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addingCheckBoxActionPerformed(evt);
			}
		});

		java.awt.GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 1;
		gridBagConstraints4.insets = new java.awt.Insets(0, 16, 0, 0);
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		configPanel.add(addingCheckBox, gridBagConstraints4);

		removingCheckBox.setBackground(configPanel.getBackground());
		removingCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		removingCheckBox.setSelected(true);
		removingCheckBox
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString(
								"CPT_CustomInstallationPanel.Config.Removing"));
		removingCheckBox.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removingCheckBoxActionPerformed(evt);
			}
		});

		java.awt.GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.insets = new java.awt.Insets(0, 16, 0, 0);
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints5.weightx = 1.0;
		configPanel.add(removingCheckBox, gridBagConstraints5);

		java.awt.GridBagConstraints gridBagConstraints6;
		gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints6.insets = new java.awt.Insets(5, 8, 5, 8);
		add(configPanel, gridBagConstraints6);

		buttonPanel.setLayout(new java.awt.BorderLayout());

		buttonPanel.setBackground(new java.awt.Color(255, 255, 255));
		// One row with three cells and a 5-pixel horizontal gap.
		selectionButtonsPanel.setLayout(new java.awt.GridLayout(1, 3, 5, 0));

		selectionButtonsPanel.setBackground(new java.awt.Color(255, 255, 255));
		selectAllButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
		// The mnemonic is the first character of the localized bundle string, so that string must
		// not be empty.
		selectAllButton
				.setMnemonic(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString(
								"CPT_CustomInstallationPanel.SelectAllButton.Mnemonics")
						.charAt(0));
		selectAllButton
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString("CPT_CustomInstallationPanel.SelectAllButton"));
		selectAllButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectAllButtonActionPerformed(evt);
			}
		});

		selectionButtonsPanel.add(selectAllButton);

		selectNoneButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
		selectNoneButton
				.setText(ResourceBundle
						.getBundle("com/ixretia/installer/resources/Bundle")
						.getString("CPT_CustomInstallationPanel.SelectNoneButton"));
		selectNoneButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectNoneButtonActionPerformed(evt);
			}
		});

		selectionButtonsPanel.add(selectNoneButton);

		buttonPanel.add(selectionButtonsPanel, java.awt.BorderLayout.WEST);

		java.awt.GridBagConstraints gridBagConstraints7;
		gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 3;
		gridBagConstraints7.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new java.awt.Insets(11, 0, 0, 0);
		add(buttonPanel, gridBagConstraints7);

	}

	// -----------------------------------------------------------------------------
	private void removingCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		// A ticked "removing" box means ask before unticking dependents (SHOW_DIALOG); an unticked
		// box means untick them at once (PERFORM_ACTION).
		if (removingCheckBox.isSelected()) {
			setNextRemovingAction(SHOW_DIALOG);
		} else {
			setNextRemovingAction(PERFORM_ACTION);
		}
	}

	// -----------------------------------------------------------------------------
	private void addingCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		// Same mapping for adding: ticked asks through a dialog, unticked selects the dependencies
		// at once.
		if (addingCheckBox.isSelected()) {
			setNextAddingAction(SHOW_DIALOG);
		} else {
			setNextAddingAction(PERFORM_ACTION);
		}
	}

	// -----------------------------------------------------------------------------
  private void selectNoneButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // Only server ticks are cleared, so the next button stays enabled if any client tick remains,
    // because disableNext checks both columns.
    selectNoComponents();
    disableNext();
  }

	// -----------------------------------------------------------------------------
	private void selectClientsButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		selectClientComponents();
		enableNext();
	}

	// -----------------------------------------------------------------------------
	private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
		selectAllComponents();
		enableNext();
	}

	// -----------------------------------------------------------------------------
	private int getSelectedAddingAction() {
		if (addingCheckBox.isSelected()) {
			return SHOW_DIALOG;
		} 
    else {
			return PERFORM_ACTION;
		}
	}

	// -----------------------------------------------------------------------------
	private int getSelectedRemovingAction() {
		// The result is taken from addingCheckBox, so it always equals getSelectedAddingAction.
		if (addingCheckBox.isSelected()) {
			return SHOW_DIALOG;
		} 
    else {
			return PERFORM_ACTION;
		}
	}

	// -----------------------------------------------------------------------------
	private void setNextAddingAction(int action) {
		nextAddingAction = action;
	}

	// -----------------------------------------------------------------------------
	private void setNextRemovingAction(int action) {
		nextRemovingAction = action;
	}

	// -----------------------------------------------------------------------------
	public Wizard getParentWizard() {
		return parent;
	}

	// -----------------------------------------------------------------------------
	public void setResourceBundle(String path) {

	}

	// -----------------------------------------------------------------------------
	/**
	 * Selects all server components in components table.
	 */
	private void selectAllComponents() {
		// The loops assume the tree is exactly root, then groups, then components. Group nodes and
		// their children are ticked alike, and nothing happens before preinit has built the tree.
		if (rootNode != null) {
			ComponentNode[] groups = rootNode.getChildren();
			for (int i = 0; i < groups.length; i++) {
				groups[i].setServerSelected(true);
				ComponentNode[] children = groups[i].getChildren();
				for (int j = 0; j < children.length; j++) {
					children[j].setServerSelected(true);
				}
			}
			treeTable.repaint();
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Selects all clients components in components table.
	 */
	private void selectClientComponents() {
		// Same two-level walk as selectAllComponents, but for the client column.
		if (rootNode != null) {
			ComponentNode[] groups = rootNode.getChildren();
			for (int i = 0; i < groups.length; i++) {
				groups[i].setClientSelected(true);
				ComponentNode[] children = groups[i].getChildren();
				for (int j = 0; j < children.length; j++) {
					children[j].setClientSelected(true);
				}
			}
			treeTable.repaint();
		}
  }

	// -----------------------------------------------------------------------------
	/**
	 * Unselects all server components in components table.
	 */
	private void selectNoComponents() {
		// Same two-level walk, unticking the server column of every group and component; client
		// ticks are left alone.
		if (rootNode != null) {
			ComponentNode[] groups = rootNode.getChildren();
			for (int i = 0; i < groups.length; i++) {
				groups[i].setServerSelected(false);
				ComponentNode[] children = groups[i].getChildren();
				for (int j = 0; j < children.length; j++) {
					children[j].setServerSelected(false);
				}
			}
			treeTable.repaint();
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Creates a JTreeTable component according to specified component list.
	 */
	private void initComponentsTable(List componentList) {
		// UIManager entries are global look-and-feel defaults, so they are set before the
		// JTreeTable is created for its tree renderer to pick them up. They also apply to any
		// Swing component created later in the program.
		UIManager.put("Tree.leafIcon", "");
		UIManager.put("Tree.openIcon", new ImageIcon(getClass().getResource(
				"/com/ixretia/wizard/resources/icon.gif")));
		UIManager.put("Tree.closedIcon", new ImageIcon(getClass().getResource(
				"/com/ixretia/wizard/resources/icon.gif")));
		UIManager.put("Table.selectionBackground", new ColorUIResource(
				Color.white));
		UIManager.put("ToolTip.background", new ColorUIResource(255, 255, 255));
		UIManager.put("ToolTip.foreground", new ColorUIResource(22, 46, 71));

		// converting ifwk component list to traditional component tree model
		// for JTreeTable
		rootNode = convertComponentsToTreeModel(componentList);

		// setting model to JTreeTable component
		ComponentsModel model = new ComponentsModel(rootNode);
		treeTable = new JTreeTable(model);
		treeTable.setToolTipText("");
		treeTable.getTree().setShowsRootHandles(true);
		treeTable.getTree().setRootVisible(false);
		treeTable.setIntercellSpacing(new java.awt.Dimension(1, 1));
		treeTable.setShowGrid(true);

		// The panel listens on the table's own model so every checkbox edit comes back through
		// tableChanged.
		TableModel tableModel = treeTable.getModel();
		tableModel.addTableModelListener(this);

		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Expanding right after creation shows every component without the user opening each
		// group.
		expandWholeTree();

		// setting special column width
		treeTable.getColumnModel().getColumn(1).setPreferredWidth(80);
		treeTable.getColumnModel().getColumn(1).setMaxWidth(80);
		treeTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		treeTable.getColumnModel().getColumn(2).setMaxWidth(80);
		componentTableScrollPane.setViewportView(treeTable);
	}

	// -----------------------------------------------------------------------------
	/**
	 * Creates mappings according to specified component list. componentToNode
	 * mapping allows to get a ComponentNode according to component name.
	 * nodeToComponent mapping allows to get a component name according to
	 * ComponentNode.
	 */
	private void createMappings(List list) {
		// One ComponentNode is created per IComponent, and both tables are filled together, so a
		// node can be turned back into its component name when the selection is read out. If two
		// components share a name, the later node replaces the earlier one in
		// componentToNodeMapping.
		componentToNodeMapping = new Hashtable();
		nodeToComponentMapping = new Hashtable();
		Object[] components = list.toArray();
		ComponentNode node;
		for (int i = 0; i < components.length; i++) {
			IComponent wrapper = (IComponent) components[i];
			String name = wrapper.getComponentName();
			// The node's second argument is the component's getClientExists flag; hasDependencies
			// later looks at a node's client-enabled state before judging its client tick.
			node = new ComponentNode(wrapper.getTitle(), wrapper
					.getClientExists());
      node.setDescription(wrapper.getDescription());
			componentToNodeMapping.put(name, node);
			nodeToComponentMapping.put(node, name);
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Converts specified component list to ComponentNodes tree model.
	 */
	private ComponentNode convertComponentsToTreeModel(List list) {
		// The root's name is "", and the tree hides it with setRootVisible(false), so groups show
		// as the top level.
		ComponentNode root = new ComponentNode("");
		Object[] components = list.toArray();
		Hashtable groupTable = new Hashtable();
		// The mappings must exist before the loops below, which look up each component's node by
		// name.
		createMappings(list);
		// First pass: gather the IComponents of each component group into a list keyed by group
		// name.
		for (int i = 0; i < components.length; i++) {
			IComponent wrapper = (IComponent) components[i];
			String group = wrapper.getComponentGroup();
			if (groupTable.containsKey(group)) {
				ArrayList itemsArray = (ArrayList) groupTable.get(group);
				itemsArray.add(wrapper);
			} else {
				ArrayList itemsList = new ArrayList();
				itemsList.add(wrapper);
				groupTable.put(wrapper.getComponentGroup(), itemsList);
			}
		}

		ComponentNode[] groups = new ComponentNode[groupTable.size()];
		int index = 0;
		String groupName;
		ArrayList groupItems;
		// Second pass: one group node per group, whose children are the nodes created by
		// createMappings. Hashtable key order is not tied to insertion order, so groups need not
		// appear in input order.
		Enumeration e = groupTable.keys();
		while (e.hasMoreElements()) {
			groupName = (String) e.nextElement();
			groupItems = (ArrayList) groupTable.get(groupName);
			ComponentNode[] children = new ComponentNode[groupItems.size()];

			for (int i = 0; i < groupItems.size(); i++) {
				IComponent componentWrapper = (IComponent) groupItems.get(i);
				children[i] = (ComponentNode) componentToNodeMapping
						.get(componentWrapper.getComponentName());
				children[i].setGroupName(groupName);
				// Dependency names are turned into nodes through componentToNodeMapping. Each
				// dependency also records the dependent in reverseDependencies: if A depends on B,
				// A's dependencies array gets B and B's reverse list gets A.
				Object[] dependencies = componentWrapper.getDependencyList()
						.toArray();
				ComponentNode[] dependentItems = new ComponentNode[dependencies.length];
				for (int j = 0; j < dependencies.length; j++) {
					dependentItems[j] = (ComponentNode) componentToNodeMapping
							.get(dependencies[j]);

					if (reverseDependencies.containsKey(dependentItems[j])) {
						ArrayList dep = (ArrayList) reverseDependencies
								.get(dependentItems[j]);
						dep.add(children[i]);
					} else {
						ArrayList dep = new ArrayList();
						dep.add(children[i]);
						reverseDependencies.put(dependentItems[j], dep);
					}

				}
				children[i].addDependencies(dependentItems);
			}
			ComponentNode groupNode = new ComponentNode(groupName, children);
      groupNode.setDescription(groupName);
			groups[index] = groupNode;
			index++;
		}

		// Third pass: reverse-dependency lists can only be complete once every group has been
		// visited, so they are converted to arrays and attached only after the loops above.
		Enumeration e1 = reverseDependencies.keys();
		ComponentNode comp;
		ArrayList dep1;
		ComponentNode[] reverseDeps;
		while (e1.hasMoreElements()) {
			comp = (ComponentNode) e1.nextElement();
			dep1 = (ArrayList) reverseDependencies.get(comp);
			reverseDeps = new ComponentNode[dep1.size()];
			for (int i = 0; i < dep1.size(); i++) {
				reverseDeps[i] = (ComponentNode) dep1.get(i);
			}
			comp.addReverseDependencies(reverseDeps);
		}

		root.addChildren(groups);
		return root;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Checks if anything is selected
	 */
	private boolean isSelectionEmpty() {
		// Only component nodes count, not group nodes, and either column being ticked makes the
		// selection non-empty. rootNode must already be built by preinit.
		ComponentNode[] groups = rootNode.getChildren();
		for (int i = 0; i < groups.length; i++) {
			ComponentNode[] children = groups[i].getChildren();
			for (int j = 0; j < children.length; j++) {
				if (children[j].isServerSelected()
						|| children[j].isClientSelected()) {
					return false;
				}

			}

		}

		return true;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Returns list of selected server components names.
	 */
	public List getSelectedServerComponents() {
		// Names come back in tree order, group by group, through nodeToComponentMapping; an empty
		// list means no server ticks.
		ArrayList selectedComponents = new ArrayList();
		ComponentNode[] groups = rootNode.getChildren();
		for (int i = 0; i < groups.length; i++) {
			ComponentNode[] children = groups[i].getChildren();
			for (int j = 0; j < children.length; j++) {
				if (children[j].isServerSelected()) {
					selectedComponents.add(nodeToComponentMapping
							.get(children[j]));
				}
			}

		}
		return selectedComponents;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Returns list of selected client components names.
	 */
	public List getSelectedClientComponents() {
		ArrayList selectedComponents = new ArrayList();
		ComponentNode[] groups = rootNode.getChildren();
		for (int i = 0; i < groups.length; i++) {
			ComponentNode[] children = groups[i].getChildren();
			for (int j = 0; j < children.length; j++) {
				if (children[j].isClientSelected()) {
					selectedComponents.add(nodeToComponentMapping
							.get(children[j]));
				}
			}

		}
		return selectedComponents;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Expands the whole tree in tree table.
	 */
	private void expandWholeTree() {
		JTree tree = treeTable.getTree();
		// Rows are expanded from the bottom up, because expanding a row inserts rows below it and
		// would shift the indices of rows not yet visited. Starting at getRowCount, one past the
		// last row, falls on no node.
		for (int i = tree.getRowCount(); i >= 0; i--) {
			tree.expandRow(i);
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Called whenever the value of the table is changed. Repaints tree table and
	 * calls method for processing dependencies of changed component node.
	 */
	public void tableChanged(TableModelEvent e) {
		// The event comes after the model has stored the new tick, so the node's isServerSelected
		// or isClientSelected already holds the new value. Column 1 is the server column and
		// column 2 the client column; other columns only cause a repaint.
		int column = e.getColumn();
		int row = e.getFirstRow();
		// The changed row number is turned into a tree node through the tree's current row layout,
		// which matches the table rows.
		TreePath treePath = treeTable.getTree().getPathForRow(row);

		ComponentNode cNode;
		cNode = (ComponentNode) treePath.getLastPathComponent();
		if (column == 1) {
			processDependencies(cNode, true, cNode.isServerSelected());
		} else {
			if (column == 2) {
				processDependencies(cNode, false, cNode.isClientSelected());
			}
		}
		treeTable.repaint();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Checks if selected node has any dependencies for adding or removing
	 * component.
	 */
	private boolean hasDependencies(ComponentNode node, boolean server,
			boolean add) {
		ComponentNode[] deps;
		// When adding, the node counts as needing attention if any direct dependency is still
		// unticked. For clients, only dependencies that have a client (isClientEnabled) are
		// checked.
		if (add) {
			deps = node.getDependencies();
			if (deps == null || deps.length == 0)
				return false;
			for (int i = 0; i < deps.length; i++) {
				if (server) {
					if (!deps[i].isServerSelected()) {
						return true;
					}
				} else {
					if (deps[i].isClientEnabled()) {
						if (!deps[i].isClientSelected()) {
							return true;
						}
					}
				}
			}
		} else {
			// When removing, the node needs attention if any component that depends on it is still
			// ticked in the same column, again skipping client-less dependents for the client
			// column.
			deps = node.getReverseDependencies();
			if (deps == null || deps.length == 0)
				return false;
			for (int i = 0; i < deps.length; i++) {
				if (server) {
					if (deps[i].isServerSelected()) {
						return true;
					}
				} else {
					if (deps[i].isClientEnabled()) {
						if (deps[i].isClientSelected()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Selects all components in selected group (for adding or removing all
	 * components in group) and theirs dependencies.
	 */
	private void selectGroupWithDeps(ComponentNode gNode, boolean server,
			boolean selected) {
		// Ticking a group ticks the group, each child and each child's direct dependencies, one
		// level only. For example, if A depends on B and B depends on C, ticking A's group ticks B
		// but not C.
		if (server) {
			if (selected) {
				gNode.setServerSelected(true);
				ComponentNode[] children = gNode.getChildren();
				for (int i = 0; i < children.length; i++) {
					children[i].setServerSelected(true);
					ComponentNode[] deps = children[i].getDependencies();
					for (int j = 0; j < deps.length; j++) {
						deps[j].setServerSelected(true);
					}

				}
			} else {
				// Unticking a group unticks each child and the components that directly depend on
				// it. Dependents of those dependents are not touched.
				gNode.setServerSelected(false);
				ComponentNode[] children = gNode.getChildren();
				for (int i = 0; i < children.length; i++) {
					children[i].setServerSelected(false);
					ComponentNode[] deps = children[i].getReverseDependencies();
					for (int j = 0; j < deps.length; j++) {
						deps[j].setServerSelected(false);
					}
				}
			}
		} else {
			if (selected) {
				gNode.setClientSelected(true);
				ComponentNode[] children = gNode.getChildren();
				for (int i = 0; i < children.length; i++) {
					children[i].setClientSelected(true);
					ComponentNode[] deps = children[i].getDependencies();
					for (int j = 0; j < deps.length; j++) {
						deps[j].setClientSelected(true);
					}

				}
			} else {
				gNode.setClientSelected(false);
				ComponentNode[] children = gNode.getChildren();
				for (int i = 0; i < children.length; i++) {
					children[i].setClientSelected(false);
					ComponentNode[] deps = children[i].getReverseDependencies();
					for (int j = 0; j < deps.length; j++) {
						deps[j].setClientSelected(false);
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Method for processing dependencies of changed component node.
	 */
	private void processDependencies(ComponentNode cNode, boolean server,
			boolean selected) {
		// The choice depends on column (server or client), direction (tick or untick), node kind
		// (group or component) and the current adding or removing action. When a dialog is shown,
		// the next button is not changed here; the dialog receives this panel and the node to act
		// on.
		if (server) {
			if (selected) {
				// if selected node is a group selecting whole group with their
				// dependencies
				if (!cNode.isLeaf()) {
					// A group tick with SHOW_DIALOG opens a group dialog without ticking anything
					// itself; with PERFORM_ACTION the whole group and its dependencies are ticked
					// at once.
					if (nextAddingAction == SHOW_DIALOG) {
						GroupDependenciesDialog dd = new GroupDependenciesDialog(
								null, true, this, DependenciesDialog.ADD, DependenciesDialog.SERVER, cNode);
						dd.show();
					} else {
						if (nextAddingAction == PERFORM_ACTION) {
							selectGroupWithDeps(cNode, true, true);
							enableNext();
						}
					}
				} else {
					// if node is a server component, check its dependencies and
					// show dialog or perform action according to user selection.
					if (cNode.getDependencies().length != 0) {
						// With SHOW_DIALOG the dialog appears only if at least one dependency is
						// still unticked; if all are already ticked there is nothing to ask, and
						// only the next button is updated.
						boolean notSelected = false;
						if (nextAddingAction == SHOW_DIALOG) {
							ComponentNode[] deps = cNode.getDependencies();
							for (int i = 0; i < deps.length; i++) {
								if (!deps[i].isServerSelected()) {
									notSelected = true;
									break;
								}
							}
							if (notSelected) {
								DependenciesDialog dd = new DependenciesDialog(
										null, true, this, DependenciesDialog.ADD, DependenciesDialog.SERVER, cNode);
								dd.show();
							} else {
								enableNext();
							}

						} else {
							// PERFORM_ACTION ticks every direct dependency in the server column
							// without asking.
							if (nextAddingAction == PERFORM_ACTION) {
								ComponentNode[] deps = cNode.getDependencies();
								for (int i = 0; i < deps.length; i++) {
									deps[i].setServerSelected(true);
								}
								enableNext();
							}
						}
					} else {
						enableNext();
					}
				}
			} else {
				// if selected node is a group unselecting whole group with
				// their reverse dependencies
				if (!cNode.isLeaf()) {
					if (nextRemovingAction == SHOW_DIALOG) {
						GroupDependenciesDialog dd = new GroupDependenciesDialog(
								null, true, this, DependenciesDialog.REMOVE, DependenciesDialog.SERVER, cNode);
						dd.show();
					} else {
						if (nextRemovingAction == PERFORM_ACTION) {
							selectGroupWithDeps(cNode, true, false);
							disableNext();
						}
					}
				} else {
					// if node is a server component, check its reverse
					// dependencies and show dialog or perform action according
					// to user selection.
					if (cNode.getReverseDependencies().length != 0) {
						// When unticking, a dialog is needed only while some dependent is still
						// ticked; otherwise disableNext runs and turns the button off only if
						// nothing is left ticked.
						boolean isSelected = false;
						if (nextRemovingAction == SHOW_DIALOG) {
							ComponentNode[] deps = cNode
									.getReverseDependencies();
							for (int i = 0; i < deps.length; i++) {
								if (deps[i].isServerSelected()) {
									isSelected = true;
									break;
								}
							}
							if (isSelected) {
								DependenciesDialog dd = new DependenciesDialog(
										null, true, this, DependenciesDialog.REMOVE, DependenciesDialog.SERVER, cNode);
								dd.show();
							} else {
								disableNext();
							}
						} else {
							if (nextRemovingAction == PERFORM_ACTION) {
								ComponentNode[] deps = cNode
										.getReverseDependencies();
								for (int i = 0; i < deps.length; i++) {
									// PERFORM_ACTION unticks every direct dependent in the server
									// column without asking.
									deps[i].setServerSelected(false);
								}
								disableNext();
							}
						}
					} else {
						disableNext();
					}
				}
			}
		} else {
			// The client branch mirrors the server branch above, using the client ticks and the
			// CLIENT dialog mode.
			if (selected) {
				// if selected node is a group selecting whole group with their
				// dependencies
				if (!cNode.isLeaf()) {
					if (nextAddingAction == SHOW_DIALOG) {
						GroupDependenciesDialog dialog = new GroupDependenciesDialog(
								null, true, this, DependenciesDialog.ADD, DependenciesDialog.CLIENT, cNode);
						dialog.show();
					} else {
						if (nextAddingAction == PERFORM_ACTION) {
							selectGroupWithDeps(cNode, false, true);
							enableNext();
						}
					}
				} else {
					// if node is a client component, check its dependencies and
					// show dialog or perform action according to user selection.
					if (cNode.getDependencies().length != 0) {
						// Client dependencies are checked without regard to isClientEnabled here,
						// unlike in hasDependencies.
						boolean notSelected = false;
						if (nextAddingAction == SHOW_DIALOG) {
							ComponentNode[] deps = cNode.getDependencies();
							for (int i = 0; i < deps.length; i++) {
								if (!deps[i].isClientSelected()) {
									notSelected = true;
									break;
								}
							}
							if (notSelected) {
								DependenciesDialog dialog = new DependenciesDialog(
										null, true, this, DependenciesDialog.ADD, DependenciesDialog.CLIENT, cNode);
								dialog.show();
							} else {
								enableNext();
							}
						} else {
							if (nextAddingAction == PERFORM_ACTION) {
								ComponentNode[] deps = cNode.getDependencies();
								for (int i = 0; i < deps.length; i++) {
									deps[i].setClientSelected(true);
								}
								enableNext();
							}
						}
					} else {
						enableNext();
					}
				}
			} else {
				// if selected node is a group unselecting whole group with
				// their reverse dependencies
				if (!cNode.isLeaf()) {
					if (nextRemovingAction == SHOW_DIALOG) {
						GroupDependenciesDialog dialog = new GroupDependenciesDialog(
								null, true, this, DependenciesDialog.REMOVE, DependenciesDialog.CLIENT, cNode);
						dialog.show();
					} else {
						if (nextRemovingAction == PERFORM_ACTION) {
							selectGroupWithDeps(cNode, false, false);
							disableNext();
						}
					}
				} else {
					// if node is a client component, check its reverse
					// dependencies and show dialog or perform action according
					// to user selection.
					if (cNode.getReverseDependencies().length != 0) {
						// Same rule as the server case: a dialog only while a dependent is still
						// ticked in the client column.
						boolean isSelected = false;
						if (nextRemovingAction == SHOW_DIALOG) {
							ComponentNode[] deps = cNode
									.getReverseDependencies();
							for (int i = 0; i < deps.length; i++) {
								if (deps[i].isClientSelected()) {
									isSelected = true;
									break;
								}
							}
							if (isSelected) {
								DependenciesDialog dialog = new DependenciesDialog(
										null, true,
										this, DependenciesDialog.REMOVE,
										DependenciesDialog.CLIENT,
										cNode);
								dialog.show();
							} else {
								disableNext();
							}
						} else {
							if (nextRemovingAction == PERFORM_ACTION) {
								ComponentNode[] deps = cNode
										.getReverseDependencies();
								for (int i = 0; i < deps.length; i++) {
									deps[i].setClientSelected(false);
								}
								disableNext();
							}
						}
					} else {
						disableNext();
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Enables wizard 'next' button.
	 */
	public void enableNext() {
		// nextEnabled caches the button state, so the wizard is only called when the button is
		// actually off. The field starts true, which assumes the wizard shows the button enabled
		// at first.
		if (!nextEnabled) {
			parent.setNextEnabled(true);
			nextEnabled = true;
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Disables wizard 'next' button if selection in tree table is empty.
	 */
	public void disableNext() {
		// The button is disabled only when no component is ticked in either column; otherwise an
		// untick leaves it as it is. For example, unticking one of two ticked components keeps it
		// enabled.
		if (isSelectionEmpty()) {
			parent.setNextEnabled(false);
			nextEnabled = false;
		}
	}
}
