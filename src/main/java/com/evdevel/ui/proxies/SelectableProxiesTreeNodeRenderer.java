package com.evdevel.ui.proxies;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Renders a ProxiesTreeModel with a check box before each category and proxy, ticked when it is
 * selected; a partly selected category shows a ticked but dimmed box. The check box is 15 pixels
 * wide, the area ProjectProxyPanel takes clicks on.
 */
public class SelectableProxiesTreeNodeRenderer extends AbstractProxiesTreeNodeRenderer
{
    private JPanel panel = new JPanel(new BorderLayout());
    private JCheckBox checkBox = new JCheckBox();

    public SelectableProxiesTreeNodeRenderer()
    {
        checkBox.setOpaque(false);
        checkBox.setBorder(null);
        panel.setOpaque(false);
        panel.add(checkBox, BorderLayout.WEST);
    }

    protected String getNodeText(Object node)
    {
        if (node instanceof ProxiesTreeModel.CategoryNode)
            return ((ProxiesTreeModel.CategoryNode) node).getCategory().getName();
        if (node instanceof ProxiesTreeModel.ProxyNode)
            return ((ProxiesTreeModel.ProxyNode) node).getProxy().getServer();
        return node == null ? "" : node.toString();
    }

    protected boolean isCategory(Object node)
    {
        return node instanceof ProxiesTreeModel.CategoryNode;
    }

    protected Component decorate(JLabel label, Object node, boolean selected)
    {
        boolean checked = false;
        boolean partial = false;
        if (node instanceof ProxiesTreeModel.CategoryNode)
        {
            ProxiesTreeModel.CategoryNode category = (ProxiesTreeModel.CategoryNode) node;
            checked = category.isSelected();
            partial = !checked && category.isPartiallySelected();
        }
        else if (node instanceof ProxiesTreeModel.ProxyNode)
            checked = ((ProxiesTreeModel.ProxyNode) node).isSelected();
        checkBox.setSelected(checked || partial);
        checkBox.setEnabled(!partial);
        if (panel.getComponentCount() > 1)
            panel.remove(1);
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }
}
