/*
 * Feeds the info panel with every link under the node selected in a site-grouped backlinks tree,
 * plus a label for that node. A referrer category is gathered through its sites and their domains,
 * a site through its domains, a domain adds its links, and a single link array adds itself. Labels
 * come from the node's toString, except for a link array, which gives its domain. The optional
 * view can stop updates while refresh is off, and its output sort is reset before each update.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinkDomain;
import com.evdevel.linkmanager.db.LinkSite;
import com.evdevel.linkmanager.db.ReferrerCategory2;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public class BacklinksTreeSelectionListener2 extends AbstractInfoSelectionListener {

    private BacklinksView view;

    public BacklinksTreeSelectionListener2() {
        this(null);
    }

    public BacklinksTreeSelectionListener2(BacklinksView view) {
        this.view = view;
    }

    /**
     * Each level is read with an unchecked cast, so a category's items, a site's domains and a
     * domain's links must hold the element types cast here.
     */
    public void valueChanged(TreeSelectionEvent e) {

        if (view != null && !view.isRefreshEnabled())
            return;

        TreePath selected = e.getPath();
        if (selected == null)
            return;

        Object selectNode = selected.getLastPathComponent();
        if (selectNode == null)
            return;

        // Unmatched node types, such as the root, send a null label and an empty list to the
        // panel.
        String info = null;
        Vector vLinkSite;
        Vector vLinkDomain;
        ArrayList linkInfo = new ArrayList();

        if (selectNode instanceof ReferrerCategory2) {

            vLinkSite = ((ReferrerCategory2) selectNode).getItems();

            for (int i = 0; i < vLinkSite.size(); i++) {

                vLinkDomain = ((LinkSite) vLinkSite.get(i)).getDomains();

                for (int j = 0; j < vLinkDomain.size(); j++) {

                    linkInfo.addAll(((LinkDomain) vLinkDomain.get(j)).getLinks());
                }
            }
            info = selectNode.toString();
        } else if (selectNode instanceof LinkSite) {

            vLinkDomain = ((LinkSite) selectNode).getDomains();

            for (int i = 0; i < vLinkDomain.size(); i++) {

                linkInfo.addAll(((LinkDomain) vLinkDomain.get(i)).getLinks());
            }

            info = selectNode.toString();

        } else if (selectNode instanceof LinkDomain) {

            linkInfo.addAll(((LinkDomain) selectNode).getLinks());
            info = selectNode.toString();
        } else if (selectNode instanceof LinkArray) {

            linkInfo.add(selectNode);
            info = ((LinkArray) selectNode).GetDomain();
        }

        if (view != null)
            view.resetOutputSort();

        infoPanel.SetAditionalInfo(info);
        infoPanel.SetLinks(linkInfo);
    }
}
