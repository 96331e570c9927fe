package com.ixretia.installer.panels.treetable;

import javax.swing.tree.TreeModel;

/**
 * Tree model whose every node also yields one value per column, so it can back a tree with table
 * columns.
 */
public interface TreeTableModel extends TreeModel {
    /**
     * Returns the number of available columns.
     */
    public int getColumnCount();

    /**
     * Returns the name for a particular column.
     */
    public String getColumnName(int column);

    /**
     * Returns the type for a particular column.
     */
    public Class getColumnClass(int column);

    /**
     * Returns the value to be displayed for node <code>node</code>,
     * at column number <code>column</code>.
     */
    public Object getValueAt(Object node, int column);

	/**
	 * Editing is decided per node and column, so rows at the same column can differ.
	 */
	public boolean isCellEditable(Object node, int columnIndex);

	public void setValueAt(Object value,Object node, int columnIndex);
}
