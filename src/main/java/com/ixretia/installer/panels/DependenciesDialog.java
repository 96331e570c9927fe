package com.ixretia.installer.panels;

import com.ixretia.installer.panels.treetable.ComponentNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks whether the components that a newly ticked component needs are to be ticked too (action
 * 20), or whether the components that need an unticked component are to be unticked too (action
 * 21), in the server (column 10) or the client (column 11) column of the custom installation
 * panel. Yes does it; No undoes the tick that opened the dialog.
 */
public class DependenciesDialog extends javax.swing.JDialog {

    public static final int ADD = 20;
    public static final int REMOVE = 21;
    public static final int SERVER = 10;
    public static final int CLIENT = 11;

    protected static ResourceBundle bundle = ResourceBundle.getBundle("com/ixretia/installer/resources/Bundle");

    protected CustomInstallationPanel panel;
    protected int action;
    protected int column;
    protected ComponentNode node;

    public DependenciesDialog(Frame parent, boolean modal, CustomInstallationPanel panel, int action, int column,
                              ComponentNode node) {
        super(parent, modal);
        this.panel = panel;
        this.action = action;
        this.column = column;
        this.node = node;
        initComponents();
    }

    /** The key of the question; the group dialog has its own. */
    protected String messageKey() {
        return action == ADD ? "LBL_DependenciesDialog.Add" : "LBL_DependenciesDialog.Remove";
    }

    /** The components that Yes ticks or unticks. */
    protected ComponentNode[] affected() {
        return action == ADD ? node.getDependencies() : node.getReverseDependencies();
    }

    /** Yes: ticks the dependencies or unticks the reverse dependencies. */
    protected void apply() {
        ComponentNode[] nodes = affected();
        for (int i = 0; i < nodes.length; i++) select(nodes[i], action == ADD);
    }

    /** No: the node gets back the state it had before the click. */
    protected void undo() {
        select(node, action != ADD);
    }

    protected void select(ComponentNode n, boolean value) {
        if (column == SERVER) n.setServerSelected(value);
        else n.setClientSelected(value);
    }

    private void initComponents() {
        setTitle(bundle.getString("TTL_DependenciesDialog"));
        getContentPane().setLayout(new BorderLayout(0, 8));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JTextArea message = new JTextArea(MessageFormat.format(bundle.getString(messageKey()), node.getName()));
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setColumns(30);
        message.setBackground(getContentPane().getBackground());
        getContentPane().add(message, BorderLayout.NORTH);

        JScrollPane list = new JScrollPane(new JList(affected()));
        list.setPreferredSize(new java.awt.Dimension(300, 120));
        getContentPane().add(list, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton yes = new JButton(bundle.getString("CPT_DependenciesDialog.Yes"));
        yes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
        JButton no = new JButton(bundle.getString("CPT_DependenciesDialog.No"));
        no.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        buttons.add(yes);
        buttons.add(no);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    final void close(boolean yes) {
        if (yes) apply();
        else undo();
        // a removal may leave nothing selected, an addition always leaves something
        if (yes == (action == ADD)) panel.enableNext();
        else panel.disableNext();
        setVisible(false);
        dispose();
    }
}
