package com.ixretia.installer.panels;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that carries an optional tooltip text besides its display name. The tooltip stays null
 * unless one is given.
 */
public class TooltipTreeNode extends DefaultMutableTreeNode {

    private String tooltip;

    /**
     * Creates a tree node that has no parent and no children, but which
     * allows children.
     */
    public TooltipTreeNode(String name) {
        super(name);
    }

    /**
     * Creates a tree node that has no parent and no children, but which
     * allows children, and a tooltip.
     */
    public TooltipTreeNode(String name, String tooltip) {
        super(name);
        this.tooltip = tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getTooltip() {
        return tooltip;
    }
}
