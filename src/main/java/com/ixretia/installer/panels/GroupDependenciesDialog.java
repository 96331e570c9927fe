package com.ixretia.installer.panels;

import com.ixretia.installer.panels.treetable.ComponentNode;

import java.awt.Frame;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The dependencies dialog for a group: Yes ticks (action 20) every component of the group and the
 * components they need, or unticks (action 21) every component of the group and the components
 * that need them; No undoes the tick of the group.
 */
public class GroupDependenciesDialog extends DependenciesDialog {

    public GroupDependenciesDialog(Frame parent, boolean modal, CustomInstallationPanel panel, int action,
                                   int column, ComponentNode node) {
        super(parent, modal, panel, action, column, node);
    }

    protected String messageKey() {
        return action == ADD ? "LBL_GroupDependenciesDialog.Add" : "LBL_GroupDependenciesDialog.Remove";
    }

    /** The components of the group, then their direct dependencies or reverse dependencies. */
    protected ComponentNode[] affected() {
        Set nodes = new LinkedHashSet();
        ComponentNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) nodes.add(children[i]);
        for (int i = 0; i < children.length; i++) {
            ComponentNode[] deps = action == ADD ? children[i].getDependencies()
                                                 : children[i].getReverseDependencies();
            for (int j = 0; j < deps.length; j++) nodes.add(deps[j]);
        }
        return (ComponentNode[]) nodes.toArray(new ComponentNode[nodes.size()]);
    }

    protected void apply() {
        select(node, action == ADD);
        super.apply();
    }
}
