/*
 * Feeds the info panel with the links under whatever row is selected in the backlinks tree table,
 * plus a one-line label for that row. Selecting a category summary gathers the link arrays of all
 * its page entries, a page contributes its own link arrays, and a single link array contributes
 * just itself. The optional view can stop updates while its refresh is off, and its output sort is
 * reset before each panel update.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.db.CategoryLinkSummary;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.PageRank;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public class BacklinksNodeSelectionListener extends AbstractInfoSelectionListener {

    private BacklinksView view;

    public BacklinksNodeSelectionListener() {
        this(null);
    }

    public BacklinksNodeSelectionListener(BacklinksView view) {
        this.view = view;
    }

    public void valueChanged(TreeSelectionEvent e) {

        if (view != null && !view.isRefreshEnabled())
            return;

        TreePath selected = e.getPath();
        if (selected == null)
            return;

        Object selectNode = selected.getLastPathComponent();
        if (selectNode == null)
            return;

        // Any other node type, such as the root, leaves the label null and the list empty, and the
        // panel is still updated with them.
        String info = null;
        Vector vPageRank;
        ArrayList linkInfo = new ArrayList();

        if (selectNode instanceof CategoryLinkSummary) {

            vPageRank = ((CategoryLinkSummary) selectNode).getEntries();

            for (int i = 0; i < vPageRank.size(); i++) {

                linkInfo.addAll(((PageRank) vPageRank.get(i)).getLinkArrays());
            }

            info = ((CategoryLinkSummary) selectNode).getCategory().GetName();
        } else if (selectNode instanceof PageRank) {

            linkInfo.addAll(((PageRank) selectNode).getLinkArrays());

            info = "" + ((PageRank) selectNode).getId();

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
