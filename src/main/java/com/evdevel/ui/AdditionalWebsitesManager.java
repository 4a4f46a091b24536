/*
 * Keeps a tree model whose hidden root holds one node per website, each with a child node per
 * page. Adding or deleting a page also edits the website object's own URL list, so the tree and
 * the objects stay in step. Deleted items that already have a stored id are collected in two id
 * sets. OK runs save before setting okPressed and disposing, while Cancel only disposes. The
 * constructor fills the tree from the given array, lays out the window and shows it.
 */
package com.evdevel.ui;

import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The websites the keyword analysis compares besides the project's targets, with their pages:
 * websites and pages are added and deleted here, and OK stores the changes in the project's
 * database (saveWebsites, deleteByIds, deleteRecords). The dialog is modal and shown by the
 * constructor; IsOkPressed tells whether the changes were stored.
 */
public class AdditionalWebsitesManager extends EscapeDialog
{
    private final AbstractProject project;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);
    private final JTextField urlField = new JTextField(30);
    /** Ids of the stored websites and pages deleted in the dialog. */
    private final IntHashSet deletedWebsites = new IntHashSet();
    private final IntHashSet deletedPages = new IntHashSet();
    /**
     * Set only by the OK handler, after save has run, so it stays false whenever the dialog is
     * left another way.
     */
    private boolean okPressed;

    public AdditionalWebsitesManager(Website[] websites, AbstractProject project)
    {
        super(AbstractUserInterface.GetFrame(), AbstractUserInterface.Translate("additional.websites"), true);
        this.project = project;
        // A null array simply gives an empty tree.
        for (int i = 0; websites != null && i < websites.length; i++)
            addWebsiteNode(websites[i]);
        buildLayout();
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    public boolean IsOkPressed()
    {
        return okPressed;
    }

    private DefaultMutableTreeNode addWebsiteNode(Website website)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(website);
        // A website's pages become its child nodes in list order, and a null list adds none.
        // insertNodeInto is used so the JTree is told about the new node.
        ArrayList urls = website.GetURLs();
        for (int i = 0; urls != null && i < urls.size(); i++)
            node.add(new DefaultMutableTreeNode(urls.get(i)));
        model.insertNodeInto(node, root, root.getChildCount());
        return node;
    }

    private void buildLayout()
    {
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // getRowCount is read again on each pass, so rows uncovered by expanding a website are
        // visited too. Pages are leaves, so every website ends up open.
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);

        JButton addWebsite = new JButton(AbstractUserInterface.Translate("add.website"));
        addWebsite.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addWebsite();
            }
        });
        JButton addPage = new JButton(AbstractUserInterface.Translate("add.page"));
        addPage.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addPage();
            }
        });
        JButton delete = new JButton(AbstractUserInterface.Translate("button.delete"));
        delete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteSelected();
            }
        });
        JButton ok = new JButton(AbstractUserInterface.Translate("button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
                okPressed = true;
                dispose();
            }
        });
        JButton cancel = new JButton(AbstractUserInterface.Translate("button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.add(new JLabel(AbstractUserInterface.Translate("url") + ":"), BorderLayout.WEST);
        inputPanel.add(urlField, BorderLayout.CENTER);
        JPanel editButtons = new JPanel(new GridLayout(1, 3, 5, 5));
        editButtons.add(addWebsite);
        editButtons.add(addPage);
        editButtons.add(delete);
        inputPanel.add(editButtons, BorderLayout.SOUTH);

        JPanel dialogButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        dialogButtons.add(ok);
        dialogButtons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(inputPanel, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new java.awt.Dimension(400, 250));
        content.add(scroll, BorderLayout.CENTER);
        content.add(dialogButtons, BorderLayout.SOUTH);
        setContentPane(content);
    }

    /** The text of the field as a website: the domain, without protocol and path. */
    private void addWebsite()
    {
        String domain = urlField.getText().trim().replaceFirst("^[a-zA-Z]+://", "");
        int slash = domain.indexOf('/');
        String page = slash >= 0 ? domain.substring(slash + 1) : "";
        if (slash >= 0)
            domain = domain.substring(0, slash);
        // An empty domain is ignored, and so is a domain already in the tree (compared ignoring
        // case); in both cases the field keeps its text.
        if (domain.length() == 0 || findWebsite(domain) != null)
            return;
        ArrayList urls = new ArrayList();
        // New websites and pages get Integer.MIN_VALUE as their id. deleteSelected records only
        // other ids, so an item that is added and removed before OK leaves no deletion behind.
        urls.add(new WebsiteURL(page, Integer.MIN_VALUE));
        DefaultMutableTreeNode node = addWebsiteNode(new Website(domain, Integer.MIN_VALUE, urls, Color.BLACK, -1));
        tree.expandPath(new TreePath(node.getPath()));
        urlField.setText("");
    }

    /** The text of the field as a page (path) of the selected website. */
    private void addPage()
    {
        DefaultMutableTreeNode node = selectedWebsiteNode();
        String page = urlField.getText().trim();
        if (node == null || page.length() == 0)
            return;
        Website website = (Website) node.getUserObject();
        // Only a leading domain and slash, written exactly as the website's domain, is stripped.
        // For website 'Site', 'Site/about' becomes 'about', while 'site/about' is kept whole as
        // the path.
        if (page.startsWith(website.GetDomain() + "/"))
            page = page.substring(website.GetDomain().length() + 1);
        WebsiteURL url = new WebsiteURL(page, Integer.MIN_VALUE);
        // The page goes into the website's own URL list as well as into the tree, and that list is
        // what save later hands on.
        website.GetURLs().add(url);
        DefaultMutableTreeNode pageNode = new DefaultMutableTreeNode(url);
        model.insertNodeInto(pageNode, node, node.getChildCount());
        tree.expandPath(new TreePath(node.getPath()));
        urlField.setText("");
    }

    private void deleteSelected()
    {
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            // A node with no parent, such as the hidden root, is left alone.
            if (node.getParent() == null)
                continue;
            Object content = node.getUserObject();
            if (content instanceof Website)
            {
                // Removing a website node takes its page nodes with it, but only pages that were
                // themselves selected put their ids into deletedPages.
                if (((Website) content).GetId() != Integer.MIN_VALUE)
                    deletedWebsites.add(((Website) content).GetId());
            }
            else if (content instanceof WebsiteURL)
            {
                WebsiteURL url = (WebsiteURL) content;
                if (url.GetId() != Integer.MIN_VALUE)
                    deletedPages.add(url.GetId());
                // The parent node holds the page's website. Its URL list loses the page, so save
                // does not store the page again.
                Website website = (Website) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                website.GetURLs().remove(url);
            }
            model.removeNodeFromParent(node);
        }
    }

    /** Stores the deletions, then the websites and pages added. */
    private void save()
    {
        // Page deletions are sent first, then website deletions, then the remaining websites. An
        // empty set skips its call.
        if (deletedPages.size() > 0)
            project.deleteRecords(deletedPages);
        if (deletedWebsites.size() > 0)
            project.deleteByIds(deletedWebsites);
        // Every website still under the root is passed, new and old alike, keyed by its exact
        // domain string. A later website with an equal key replaces an earlier one in the table.
        Hashtable websites = new Hashtable();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            Website website = (Website) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
            websites.put(website.GetDomain(), website);
        }
        project.saveWebsites(websites);
    }

    private DefaultMutableTreeNode findWebsite(String domain)
    {
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            if (((Website) node.getUserObject()).GetDomain().equalsIgnoreCase(domain))
                return node;
        }
        return null;
    }

    /** The selected website, or the website of the selected page. */
    private DefaultMutableTreeNode selectedWebsiteNode()
    {
        // Component 0 of a path is the hidden root and component 1 is a website. So a page path
        // [root, website, page] yields its website node, and a path holding only the root yields
        // null.
        TreePath path = tree.getSelectionPath();
        if (path == null || path.getPathCount() < 2)
            return null;
        return (DefaultMutableTreeNode) path.getPathComponent(1);
    }
}
