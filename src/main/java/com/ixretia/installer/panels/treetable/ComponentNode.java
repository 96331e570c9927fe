/*
 * Represents one entry in a component selection tree: either a group that holds child nodes, or a
 * leaf that may list other nodes it depends on. Each node carries a server flag and a client flag.
 * Changing a leaf's flag recomputes its parent's flag from all the siblings. Server changes are
 * also copied onto the client flag. Dependencies are only pushed when setServerDependencies or
 * setClientDependencies is called.
 */
package com.ixretia.installer.panels.treetable;

public class ComponentNode {
    private String name;
    private String description;
    /**
     * The constructor chosen sets this flag. The name-only and children constructors make groups,
     * and the boolean constructors make leaves. Only leaves pass selection changes up to their
     * parent.
     */
    private boolean isGroup;
    private String groupName;
    private ComponentNode[] children = new ComponentNode[0];
    private ComponentNode[] dependencies = new ComponentNode[0];
    private ComponentNode[] reverseDependencies = new ComponentNode[0];
    private ComponentNode parent = null;
    /**
     * When false, setClientSelected ignores every call. No group constructor changes it, so groups
     * keep it true.
     */
    private boolean clientEnabled = true;

    /**
     * Both flags start true, so a new group and a client-enabled leaf begin fully selected.
     */
    private boolean serverSelected = true;
    private boolean clientSelected = true;

    public ComponentNode(String name) {
        this.name = name;
        isGroup = true;
    }

    /**
     * The array is stored as given. Each child gets this group as its parent so that leaf
     * selection changes can reach it.
     */
    public ComponentNode(String name, ComponentNode[] children) {
        this.name = name;
        this.children = children;
        isGroup = true;

        for (int i = 0; i < children.length; i++) {
            this.children[i].setParent(this);
        }
    }

    public ComponentNode(String name, boolean clientEnabled) {
        this.name = name;
        isGroup = false;
        this.clientEnabled = clientEnabled;
        // The client flag starts equal to clientEnabled. A leaf that is not client-enabled
        // therefore starts unselected, and it stays that way because setClientSelected then does
        // nothing.
        this.clientSelected = clientEnabled;
    }

    public ComponentNode(String name, boolean clientEnabled, ComponentNode[] dependencies) {
        this.name = name;
        isGroup = false;
        this.clientEnabled = clientEnabled;
        this.clientSelected = clientEnabled;
        this.dependencies = dependencies;
    }

    /**
     * Only the parent pointer is set here. This node does not join the parent's children array, so
     * the sibling scan in the setters only sees it if that array includes it.
     */
    public ComponentNode(String name, boolean clientEnabled, ComponentNode parent) {
        this(name, clientEnabled);
        this.parent = parent;
    }

    public ComponentNode(String name, boolean clientEnabled, ComponentNode parent, ComponentNode[] dependencies) {
        this(name, clientEnabled, dependencies);
        this.parent = parent;
    }

    /**
     * Replaces any existing children rather than appending, then points each new child back at
     * this node.
     */
    public void addChildren(ComponentNode[] children) {
        this.children = children;
        for (int i = 0; i < children.length; i++) {
            this.children[i].setParent(this);
        }
    }

    public void addDependencies(ComponentNode[] dependencies) {
        this.dependencies = dependencies;
    }

    public void addReverseDependencies(ComponentNode[] reverseDependencies) {
        this.reverseDependencies = reverseDependencies;
    }

    public void setParent(ComponentNode parent) {
        this.parent = parent;
    }

    public ComponentNode getParent() {
        return parent;
    }

    public ComponentNode[] getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public ComponentNode[] getDependencies() {
        return dependencies;
    }

    public ComponentNode[] getReverseDependencies() {
        return reverseDependencies;
    }

    public String toString() {
        return name;
    }

    public boolean isLeaf() {
        return !isGroup;
    }

    public boolean isClientEnabled() {
        return clientEnabled;
    }

    public boolean isServerSelected() {
        return serverSelected;
    }

    public boolean isClientSelected() {
        return clientSelected;
    }

    /**
     * A leaf must have a parent before this is called. Selecting a leaf forces the parent on.
     * Deselecting scans all siblings, this one already false, and keeps the parent on only if any
     * sibling is still on. Example: a group with A and B both on; turning A off keeps the parent
     * on because B is on; turning B off then finds none, so the parent goes off. Groups do not
     * push their value down to their children.
     */
    public void setServerSelected(boolean value) {
        this.serverSelected = value;
        if (!isGroup) {
            if (!value) {
                ComponentNode[] children = parent.getChildren();
                boolean selected = false;
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isServerSelected()) {
                        selected = true;
                        break;
                    }
                }
                // The parent's setServerSelected also sets the parent's client flag to the same
                // value. The setClientSelected call below then recomputes the parent's client flag
                // from the siblings' client flags, if this leaf is client-enabled.
                parent.setServerSelected(selected);
            } else {
                parent.setServerSelected(true);
            }
        }
        setClientSelected(value);
    }

    /**
     * Works like setServerSelected but for the client flag alone. On a node that is not
     * client-enabled it changes nothing, including the parent.
     */
    public void setClientSelected(boolean value) {
        if (isClientEnabled()) {
            this.clientSelected = value;
            if (!isGroup) {
                if (!value) {
                    ComponentNode[] children = parent.getChildren();
                    boolean selected = false;
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].isClientSelected()) {
                            selected = true;
                            break;
                        }
                    }
                    parent.setClientSelected(selected);
                } else {
                    parent.setClientSelected(true);
                }
            }
        }
    }

    /**
     * Goes one level only. Each direct dependency is set through setServerSelected, which also
     * updates its parent and its client flag, but that dependency's own dependencies are not
     * followed.
     */
    public void setServerDependencies() {
        if (serverSelected) {
            for (int i = 0; i < dependencies.length; i++) {
                dependencies[i].setServerSelected(true);
            }
        }

    }

    /**
     * This is the client counterpart of setServerDependencies. Dependencies that are not
     * client-enabled ignore it.
     */
    public void setClientDependencies() {
        if (clientSelected) {
            for (int i = 0; i < dependencies.length; i++) {
                dependencies[i].setClientSelected(true);
            }
        }
    }
}
