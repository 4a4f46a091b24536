package com.evdevel.ui.proxies;

import com.evdevel.util.ProxiesCategory;

/**
 * Names a proxy category of the proxy manager: a new one (null category) is added with the name,
 * an existing one is renamed. The name is asked and checked by the manager's prompt.
 */
public class EditProxiesCategoryDialog
{
    private ProxyManager manager;
    private ProxiesCategory category;

    public EditProxiesCategoryDialog(ProxyManager manager, ProxiesCategory category)
    {
        this.manager = manager;
        this.category = category;
    }

    public void Show()
    {
        String name = manager.GetNewProxiesCategoryName(manager,
                category == null ? null : category.getName());
        if (name == null)
            return;
        if (category == null)
            manager.GetProxiesCategories().add(new ProxiesCategory(ProxyManager.kNewProxiesCategoryId, name));
        else
            category.setName(name);
        manager.SortProxiesCategories();
        manager.RefreshTreeTable();
    }
}
