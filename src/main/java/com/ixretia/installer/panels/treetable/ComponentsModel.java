/*
 * Presents a tree of ComponentNode objects as a three-column tree table. Column 0 shows the node
 * itself, column 1 its server flag and column 2 its client flag. Edits to the two checkbox columns
 * go to the node's setters, which then update the parent group flags.
 */
package com.ixretia.installer.panels.treetable;

public class ComponentsModel extends AbstractTreeTableModel {
    static protected String[] columnNames = {
                "Component",
                "Server",
                "Client"
        };

    static protected Class[] columnTypes = {
            TreeTableModel.class,
            Boolean.class,
            Boolean.class
        };

    static protected boolean[] canEdit = {true, true, true};

    public ComponentsModel() {
        this(null);
    }

    public ComponentsModel(Object root) {
        super(root);
    }

    /**
     * @see javax.swing.tree.TreeModel#getChild(Object parent, int index)
     */
    public Object getChild(Object parent, int index) {
        // Indexes straight into the node's children array, so an index outside it throws
        // ArrayIndexOutOfBoundsException.
        return getChildren(parent)[ index ];
    }

    public Object[] getChildren(Object parent) {
        return ((ComponentNode) parent).getChildren();
    }

    /**
     * @see javax.swing.tree.TreeModel#getChildCount(Object parent)
     */
    public int getChildCount(Object parent) {
        return getChildren(parent).length;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(Object node, int column) {
        ComponentNode cn = (ComponentNode) node;
        // Every column other than 0 and 1 falls to the default branch and reports the client flag.
        switch(column) {
            case 0:
                return cn;
            case 1:
                return new Boolean(cn.isServerSelected());
            default:
                return new Boolean(cn.isClientSelected());
        }
    }

    public boolean isLeaf(Object node) {
        return ((ComponentNode) node).isLeaf();
    }

    public Class getColumnClass(int columnIndex) {return columnTypes[columnIndex];}

    public boolean isCellEditable(Object node, int columnIndex) {
        ComponentNode cNode = (ComponentNode) node;
        // A leaf's client cell is editable only when the leaf is client-enabled. Every other cell
        // uses canEdit, which is true for all three columns.
        if (columnIndex == 2 && cNode.isLeaf()) {
            return cNode.isClientEnabled();
        }
        return canEdit[columnIndex];
    }

    public void setValueAt(Object value, Object node, int columnIndex) {
		super.setValueAt(value,node,columnIndex);
		ComponentNode cn = (ComponentNode)node;
		boolean val = ((Boolean)value).booleanValue();

		// Column 1 goes through setServerSelected, so a server edit also overwrites the client
		// flag. Column 2 changes only the client flag.
		if(columnIndex == 1){
			cn.setServerSelected(val);
		} else if (columnIndex == 2){
				cn.setClientSelected(val);
		}
	}
}
