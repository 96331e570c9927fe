package com.ixretia.installer.panels.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose first column (the column of type TreeTableModel) shows a tree. The rows are the
 * visible rows of the tree; the other columns show the values of the TreeTableModel for the node
 * of the row. Setting a value through the table goes to the model and is announced as an update
 * of that cell, so a TableModelListener gets the row and the column.
 */
public class JTreeTable extends JTable {

    private TreeRenderer tree;

    public JTreeTable(TreeTableModel model) {
        tree = new TreeRenderer(model);
        setModel(new Adapter(model, tree));
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeEditor());
        // tree and table rows must have the same fixed height
        setRowHeight(20);
        tree.setRowHeight(20);
        setShowGrid(false);
    }

    public JTree getTree() {
        return tree;
    }

    /** The description of the node under the mouse, when the node has one. */
    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        TreePath path = row < 0 ? null : tree.getPathForRow(row);
        if (path != null && path.getLastPathComponent() instanceof ComponentNode) {
            return ((ComponentNode) path.getLastPathComponent()).getDescription();
        }
        return null;
    }

    /** The tree, painted one row at a time in the cells of the tree column. */
    class TreeRenderer extends JTree implements TableCellRenderer {
        private int visibleRow;

        TreeRenderer(TreeTableModel model) {
            super(model);
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    /** Hands clicks in the tree column to the tree (to open and close groups); never edits. */
    class TreeEditor extends AbstractCellEditor implements TableCellEditor {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                     int row, int column) {
            return tree;
        }

        public Object getCellEditorValue() {
            return null;
        }

        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) e;
                int column = columnAtPoint(me.getPoint());
                int x = me.getX() - getCellRect(0, column, true).x;
                tree.dispatchEvent(new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(),
                        x, me.getY(), me.getClickCount(), me.isPopupTrigger()));
            }
            return false;
        }
    }

    /** The table view of the tree model: one row per visible tree row. */
    static class Adapter extends AbstractTableModel {
        private TreeTableModel model;
        private JTree tree;

        Adapter(TreeTableModel model, JTree tree) {
            this.model = model;
            this.tree = tree;
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent e) {
                    fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent e) {
                    fireTableDataChanged();
                }
            });
        }

        private Object nodeForRow(int row) {
            return tree.getPathForRow(row).getLastPathComponent();
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        public int getColumnCount() {
            return model.getColumnCount();
        }

        public String getColumnName(int column) {
            return model.getColumnName(column);
        }

        public Class getColumnClass(int column) {
            return model.getColumnClass(column);
        }

        public Object getValueAt(int row, int column) {
            return model.getValueAt(nodeForRow(row), column);
        }

        public boolean isCellEditable(int row, int column) {
            return model.isCellEditable(nodeForRow(row), column);
        }

        public void setValueAt(Object value, int row, int column) {
            model.setValueAt(value, nodeForRow(row), column);
            fireTableCellUpdated(row, column);
        }
    }
}
