package com.evdevel.ui.proxies;

import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;

/**
 * Renders the proxy manager's tree: ProxiesCategory rows by name, ProxySettings rows by server.
 */
public class ProxiesTreeNodeRenderer extends AbstractProxiesTreeNodeRenderer
{
    protected String getNodeText(Object node)
    {
        if (node instanceof ProxiesCategory)
            return ((ProxiesCategory) node).getName();
        if (node instanceof ProxySettings)
            return ((ProxySettings) node).getServer();
        return node == null ? "" : node.toString();
    }

    protected boolean isCategory(Object node)
    {
        return node instanceof ProxiesCategory;
    }
}
