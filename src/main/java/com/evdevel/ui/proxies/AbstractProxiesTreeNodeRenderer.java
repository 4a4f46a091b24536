package com.evdevel.ui.proxies;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Base of the renderers of the proxies tree column: category rows bold, proxy rows plain, the
 * selection coloured as the table's. Subclasses give the text and decoration of a node.
 */
public abstract class AbstractProxiesTreeNodeRenderer extends DefaultTreeCellRenderer
{
    protected JTable mTable;

    /** The table the tree is drawn in; ProxiesTreeTable sets it right after creating itself. */
    public void SetTable(JTable table)
    {
        mTable = table;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        label.setIcon(null);
        if (value instanceof DefaultMutableTreeNode)
            return label;
        label.setText(getNodeText(value));
        label.setFont(tree.getFont().deriveFont(isCategory(value) ? Font.BOLD : Font.PLAIN));
        if (mTable != null)
        {
            setBackgroundSelectionColor(mTable.getSelectionBackground());
            label.setForeground(sel ? mTable.getSelectionForeground() : Color.BLACK);
        }
        return decorate(label, value, sel);
    }

    /** The text of a category or proxy row. */
    protected abstract String getNodeText(Object node);

    protected abstract boolean isCategory(Object node);

    /** The component drawn for the row; the label itself by default. */
    protected Component decorate(JLabel label, Object node, boolean selected)
    {
        return label;
    }
}
