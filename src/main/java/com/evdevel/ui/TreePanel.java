package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputData;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputListener;
import com.evdevel.ui.util.CleanTreeCellRenderer;
import com.evdevel.util.DomainParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Base class that contains basic code for panels that contain trees. By default, TreePanels are considered
 * selectable.
 */

public abstract class TreePanel extends AbstractInputPanel
{
    /**
     * Set on the first loadTree call that finds a model root; cleared when the tree's data is new
     * (AbstractUITreeInputPanel.resetInputData).
     */
    boolean loaded;

    /** background image used for this tree panel */
    protected Image backgroundImage;

    /** string that separates base node name form the children node's name */
    protected final String pathSeparator = "/";

    /**
     * Aliases of the Swing selection-mode constants, so callers need not import
     * TreeSelectionModel.
     */
    public static final int SINGLE_SELECTION = TreeSelectionModel.SINGLE_TREE_SELECTION;

    public static final int DISCONTIGUOUS_SELECTION = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;

    /**
     * The default allows several separate nodes to be selected at once.
     */
    private static final int DEFAULT_SELECTION_MODE = DISCONTIGUOUS_SELECTION;

    private int selectionMode = DEFAULT_SELECTION_MODE;

    /**
     * Shown as the only node, with the tree disabled, while the root has no children.
     */
    private Object placeholder;

    /** The selection of the tree as its outputs read it. */
    private InputData selection;

    /** the root node of the tree */
    protected InputTreeNode rootNode;

    /** the property of this tree panel indicating whether it is selectable or not */
    protected boolean selectable = true;

    /** the scroll pane that contains the tree */
    private CustomScrollPane scrollPane;

    /** the panel that contains the tree */
    private JPanel panel;

    /** Constructor, creates the root node and initializes the tree */
    /** The date range the tree's panels show (set by the date panel on each refresh). */
    private com.evdevel.data.DataRangeFilter dateFilter;

    public void setDateFilter(com.evdevel.data.DataRangeFilter dateFilter)
    {
        this.dateFilter = dateFilter;
    }

    public com.evdevel.data.DataRangeFilter getDateFilter()
    {
        return dateFilter;
    }

    public TreePanel(ToolPanelBase toolPanel)
    {
        this(toolPanel, DEFAULT_SELECTION_MODE);
    }

    /** Constructor, creates the root node, initializes the tree and sets its selection mode */
    public TreePanel(ToolPanelBase toolPanel, int selectionMode)
    {
        super(toolPanel);

        // The selection mode and rootNode are set before initTree, so the subclass can use them
        // there.
        this.selectionMode = selectionMode;
        rootNode = new InputTreeNode(null, true, "*", false, null, true);
        initTree();

        // Needs the tree that initTree built.
        getTree().getSelectionModel().setSelectionMode(selectionMode);
    }

    public boolean isDone()
    {
        return loaded;
    }

    /** The font a header over the tree takes: the tree's own. */
    public java.awt.Font getHeaderStyle()
    {
        return getTree().getFont();
    }

    /**
     * Creates a panel that contains this tree
     * 
     * @return the constructed panel
     */
    public JPanel createPanelWithBackground(Image background)
    {
        // This only takes effect if the panel has not been built yet; afterwards use
        // setBackgroundImage.
        backgroundImage = background;
        return getPanel(new CleanTreeCellRenderer());
    }

    /**
     * @return The panel that contains the tree built with the default CleanTreeCellRenderer.
     */
    public JPanel createPanel()
    {
        return getPanel(new CleanTreeCellRenderer());
    }

    public JPanel createPanelWithRenderer(TreeCellRenderer renderer, Image background)
    {
        backgroundImage = background;

        return getPanel(renderer);
    }

    /**
     * The panel is built once and cached; later calls return it and ignore their renderer
     * argument. A null renderer falls back to CleanTreeCellRenderer.
     */
    public JPanel getPanel(TreeCellRenderer renderer)
    {
        if (panel == null)
        {
            buildPanel(renderer != null ? renderer : new CleanTreeCellRenderer());
        }

        return panel;
    }

    protected abstract TreeModel getTreeModel();

    public TreeNode getRootNode()
    {
        return (TreeNode) getTreeModel().getRoot();
    }

    private void buildPanel(TreeCellRenderer renderer)
    {
        panel = new JPanel(new BorderLayout());

        setCellRenderer(renderer);
        JComponent treeComponent = getTreeComponent();
        // Non-opaque, so the scroll pane's background image shows through the tree.
        treeComponent.setOpaque(false);

        scrollPane = new CustomScrollPane(treeComponent, backgroundImage);

        panel.add(scrollPane, BorderLayout.CENTER);

        onPanelBuilt();
    }

    /**
     * After the build, the image goes straight to the scroll pane and the field is left unchanged.
     * Before the build, it is stored for buildPanel.
     */
    protected void setBackgroundImage(Image image)
    {
        if (scrollPane != null)
        {
            scrollPane.SetBackgroundImage(image);
        }
        else
        {
            backgroundImage = image;
        }
    }

    /**
     * Called after the panel has been built.
     */
    protected abstract void onPanelBuilt();

    protected abstract void initTree();

    public abstract JTree getTree();

    /** @return the component that is placed in the scroll pane of the panel */
    public abstract JComponent getTreeComponent();

    /**
     * Sets CellRenderer for the JTree
     * 
     * @param renderer renderer to set for the JTree
     */
    protected abstract void setCellRenderer(TreeCellRenderer renderer);

    /**
     * Abstract method that updates the content of the panel.
     */
    public abstract void updateContent();

    /**
     * sets the selectable property of the tree panel.
     * 
     * @param selectable true you want to make the panel selectable, false otherwise
     */
    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Synchronized on the panel, like the add methods, so clearing and adding do not interleave.
     */
    protected synchronized void clearTree()
    {
        InputTreeNode root = (InputTreeNode) getTreeModel().getRoot();
        if (root != null)
        {
            root.clearChildren();
            (getTree()).treeDidChange();
        }
    }

    protected synchronized void addNode(Object parent, Object newNode)
    {
        addColoredNode(parent, newNode, null);
    }

    protected synchronized void addColoredNode(Object parent, Object newNode, Color c)
    {
        // A null parent is ignored, as in addColoredNodes.
        if (parent == null)
        {
            return;
        }

        Collection<Object> object = new ArrayList<Object>();
        object.add(newNode);
        addColoredNodes(parent, object, c);
    }

    protected synchronized void addNodes(Object parent, Collection<Object> childs)
    {
        addColoredNodes(parent, childs, null);
    }

    protected synchronized void addEntry(TreeEntry entry)
    {
        if (entry == null)
        {
            return;
        }
        addColoredNodes(entry.getParent(), entry.getChildren(), entry.getColor());
    }

    /**
     * Adds the parent under the root if it is missing, then adds the children under the parent.
     */
    protected synchronized void addColoredNodes(Object parent, Collection<Object> childs, Color c)
    {
        // A null parent adds nothing. A null childs still adds the parent.
        if (parent == null)
        {
            return;
        }
        Vector<Object> vChild = null;
        if (childs != null)
        {
            vChild = new Vector<Object>(childs);
        }

        InputTreeNode root = null;

        // verify if the parent is under the root of the tree
        root = (getTreeModel()).findNode(parent.toString());

        // if parent is not in the tree, let's add it
        if (root == null)
        {
            root = new InputTreeNode(vChild, true, parent, false, (InputTreeNode) getTreeModel().getRoot(), true);
            root.SetColor(c);
            InputTreeNode treeRoot = (InputTreeNode) getTreeModel().getRoot();
            try
            {
                treeRoot.AddChild(root);
            } catch (Exception e)
            {
                AbstractApplication.log(Level.FINEST, "Node allready in tree " + parent);
            }
        }

        if (childs == null)
        {
            // Reached with an empty collection, the method still creates a childless parent; this
            // is how the placeholder is added.
            return;
        }

        InputTreeNode child = null;
        for (Object obj : childs)
        {
            child = new InputTreeNode(null, false, obj, false, root, true);
            child.SetColor(c);
            try
            {
                // AddChild throws for a node already in the tree; that child is logged and the
                // loop goes on with the next one.
                root.AddChild(child);
            } catch (Exception eAllReadyInTree)
            {
                AbstractApplication.log(Level.FINEST, "Node allready in tree " + obj);
            }
        }
    }

    /** The names of the selected first-level nodes (the domains), each once, in selection order. */
    public Collection<String> getSelectedNames()
    {
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<String>();
        TreePath[] paths = getTree().getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            if (paths[i].getPathCount() > 1)
                names.add(paths[i].getPathComponent(1).toString());
        }
        return names;
    }

    public final void clearSelection3()
    {
        getTree().getSelectionModel().clearSelection();
    }

    /**
     * Compares as sets: order and duplicates do not matter. A selected parent/child path becomes
     * parent + child with no separator, and a parent alone becomes parent + "/". When newSelection
     * is null or empty, the result is true only if something is selected now.
     */
    public final boolean isSelectionDifferent(String[] newSelection)
    {

        TreePath[] currentSelection = getTree().getSelectionPaths();

        if (newSelection == null || newSelection.length == 0)
        {
            return currentSelection != null;
        }

        if (currentSelection == null && newSelection != null && newSelection.length > 0)
        {
            return true;
        }

        ArrayList<String> selectedProcesses = new ArrayList<String>();

        for (int i = 0; currentSelection != null && i < currentSelection.length; i++)
        {
            TreePath pathElement = currentSelection[i];
            // Paths holding only the root are left out.
            if (pathElement.getPathCount() > 1)
            {
                selectedProcesses.add(pathElement.getPathComponent(1).toString() + (pathElement.getPathCount() > 2 ? pathElement.getPathComponent(2).toString() : pathSeparator));

            }
        }

        List<String> newProcesses = null;
        if (newSelection != null)
        {
            newProcesses = Arrays.asList(newSelection);
        }
        else
        {
            newProcesses = new ArrayList<String>();
        }

        return !selectedProcesses.containsAll(newProcesses) || !newProcesses.containsAll(selectedProcesses);
    }

    /**
     * Same as isSelectionDifferent, except the URL string puts "/" between parent and child, and
     * the comparison uses DomainParser equality.
     */
    public final boolean isSelectionDifferentUrls(DomainParser[] newSelection)
    {

        TreePath[] currentSelection = getTree().getSelectionPaths();
        if (newSelection == null || newSelection.length == 0)
        {
            return currentSelection != null;
        }

        if (currentSelection == null && newSelection != null && newSelection.length > 0)
        {
            return true;
        }

        ArrayList<DomainParser> selectedUrls = new ArrayList<DomainParser>();

        for (int i = 0; currentSelection != null && i < currentSelection.length; i++)
        {
            TreePath pathElement = currentSelection[i];
            if (pathElement.getPathCount() > 1)
            {
                String urlString = pathElement.getPathComponent(1).toString() + (pathElement.getPathCount() > 2 ? pathSeparator + pathElement.getPathComponent(2).toString() : "");
                try
                {
                    selectedUrls.add(new DomainParser(urlString, true));
                } catch (MalformedURLException e)
                {
                    // A path that cannot be parsed is left out, so it counts as not selected.
                    AbstractApplication.log(Level.INFO, "Failed to parse URL: " + urlString + " when checking for selection changes", e);
                }
            }
        }

        List<DomainParser> newUrls = null;
        if (newSelection != null)
        {
            newUrls = Arrays.asList(newSelection);
        }
        else
        {
            newUrls = new ArrayList<DomainParser>();
        }

        return !selectedUrls.containsAll(newUrls) || !newUrls.containsAll(selectedUrls);
    }

    /**
     * Replaces the whole selection. Null entries and entries with an empty address are skipped,
     * and a domain-only URL selects just the parent node.
     */
    public void selectUrls(DomainParser[] urls)
    {
        clearSelection3();

        Vector<TreePath> pathNodes = new Vector<TreePath>();
        for (int i = 0; urls != null && i < urls.length; i++)
        {
            if (urls[i] != null && urls[i].getAddress().compareTo("") != 0)
            {
                selectPathCollecting(urls[i].getDomain(), urls[i].isDomainOnly() ? null : urls[i].getPath(), pathNodes);
            }
        }
        TreePath[] paths = new TreePath[pathNodes.size()];
        int i = 0;
        for (TreePath treePath : pathNodes)
        {
            paths[i++] = treePath;
        }
        // All paths are added in one call rather than one per URL.
        getTree().addSelectionPaths(paths);
    }

    public final boolean selectPath(String parent, String child)
    {
        return selectPathCollecting(parent, child, null);
    }

    /**
     * With paths null the node is selected at once; otherwise its path is only appended to paths.
     * A null or empty parent always returns false.
     */
    public final boolean selectPathCollecting(String parent, String child, Vector<TreePath> paths)
    {
        if (parent == null || parent.length() == 0)
        {
            getTreeModel().findNode(parent);
            if (getTree().getRowCount() > 0)
            {
                findAndSelect(parent, child, paths);
            }
            return false;
        }

        if (AbstractApplication.GetApplicationType() == 1 && (child == null || child.length() == 0))
        {
            return findAndSelect(parent, null, paths);
        }
        return findAndSelect(parent, child, paths);
    }

    private void addPathToSelection(InputTreeNode node, JTree tree, Vector<TreePath> paths)
    {
        InputTreeNode[] pathNodes = node.getPathNodes();
        TreePath path = new TreePath(pathNodes);
        if (paths != null)
        {
            paths.add(path);
        }
        else
        {
            tree.addSelectionPath(path);
        }
    }

    /**
     * Searches only the children of the root, matching the parent's content string exactly. If the
     * child is missing under one matching parent, later parents with the same name are still
     * tried. Stops at the first hit.
     */
    private boolean findAndSelect(String parentName, String childName, Vector<TreePath> paths)
    {
        InputTreeNode root = (InputTreeNode) getTreeModel().getRoot();

        JTree tree = getTree();

        Vector allChildren = root.getChildsAsVector();
        if (allChildren != null)
        {
            Iterator iterator = allChildren.iterator();

            while (iterator.hasNext())
            {
                InputTreeNode child = (InputTreeNode) iterator.next();

                if (child == null)
                {
                    continue;
                }

                if (!child.GetContent().toString().equals(parentName))
                {
                    continue;
                }

                if (childName == null || childName.length() == 0)
                {
                    addPathToSelection(child, getTree(), paths);
                    return true;
                }

                InputTreeNode grandChild = child.GetChildByName(childName);
                if (grandChild != null)
                {
                    addPathToSelection(grandChild, tree, paths);
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void loadTree()
    {
        // Without a model root nothing happens, and loaded stays false.
        if (getTreeModel() == null || getTreeModel().getRoot() == null)
        {
            return;
        }
        if (!loaded)
        {
            loaded = true;
        }
        // Tree updates must run on the event thread, so they are posted there when called from
        // elsewhere.
        if (EventQueue.isDispatchThread())
        {
            updateTreeView();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTreeView();
                }
            });
        }
    }

    private void updateTreeView()
    {
        InputTreeNode root = (InputTreeNode) getTreeModel().getRoot();
        // The placeholder is added as a childless top-level node, and the tree is disabled so it
        // cannot be used.
        if (root.getChildCount() == 0 && placeholder != null)
        {
            addNodes(placeholder, new ArrayList<Object>());
            getTree().setEnabled(false);
        }
        else
        {
            getTree().setEnabled(true);
        }
        // Reports the root as changed so the view picks up the new children. The view drops the
        // selection on that reload; it is put back on the nodes of the same names, unannounced.
        TreePath[] selection = getTree().getSelectionPaths();
        boolean wasSelectable = selectable;
        selectable = false;
        getTreeModel().valueForPathChanged(new TreePath(root), root);
        for (int i = 0; selection != null && i < selection.length; i++)
        {
            InputTreeNode node = selection[i].getPathCount() > 1 ? getTreeModel().findNode(selection[i].getPathComponent(1).toString()) : null;
            if (node != null && selection[i].getPathCount() > 2)
                node = node.GetChildByName(selection[i].getPathComponent(2).toString());
            if (node != null)
                getTree().addSelectionPath(new TreePath(node.getPathNodes()));
        }
        selectable = wasSelectable;

        getTree().invalidate();
        getTree().revalidate();
        getTree().repaint();
    }

    /*
     * set the visibility of the handles
     */
    public void updateRootHandles()
    {
        getTree().setShowsRootHandles(hasChildNodes(getTree()));
        getTree().revalidate();
        getTree().repaint();
    }

    /*
     * Utility method to check if a root has childs. This is important to toggle the apparition of the handle for the
     * root node.
     */
    private boolean hasChildNodes(JTree tree)
    {
        Vector children = ((InputTreeNode) tree.getModel().getRoot()).getChildsAsVector();
        if (children != null)
        {
            Iterator iterator = children.iterator();
            while (iterator.hasNext())
            {
                InputTreeNode node = (InputTreeNode) iterator.next();
                if (node.getChildCount() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets an object that will be displayed even in absense of inputs.
     * 
     * @param ph
     */
    public void setPlaceholder(Object ph)
    {
        placeholder = ph;
    }

    public abstract void applyData(InputData inputData);


    // The outputs that follow this tree's selection. They are handed to the tool panel, which
    // refreshes them, when the selection changes.

    private final List<DelegatingDatabase> dependents = new ArrayList<DelegatingDatabase>();

    public void addDependent(DelegatingDatabase output)
    {
        if (output != null && !dependents.contains(output))
            dependents.add(output);
    }

    public List<DelegatingDatabase> getDependents()
    {
        return dependents;
    }

    /**
     * Asks the tool panel to refresh the outputs that follow this tree, all in one request: a later
     * request of the tool panel takes the place of one still waiting. An InputListener is told of
     * the new input instead, and loads it itself.
     */
    protected void refreshDependents()
    {
        Vector outputs = new Vector();
        for (DelegatingDatabase output : dependents)
            if (output instanceof InputListener)
                ((InputListener) output).inputChanged(new InputChangedEvent(this, getInputData()));
            else
                outputs.add(output);
        getToolPanel().addActions(outputs);
    }

    public void addChart(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void addAction(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void addModel(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void addInputChangeListener(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void setDependentPanel(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void setOutputPanel(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void setOutputComponent(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void setLinkedInput(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void addPanelModel(DelegatingDatabase output)
    {
        addDependent(output);
    }

    public void addPanel(DelegatingDatabase output)
    {
        addDependent(output);
    }

    /** Selects in the tree what data names. */
    public void setInputData(InputData data)
    {
        applyData(data);
    }

    public void updateComponent(DelegatingDatabase output)
    {
        addDependent(output);
    }

    // The panel of the tree, under the names the tool panels ask for it by.

    private static Image imageOf(javax.swing.ImageIcon icon)
    {
        return icon == null ? null : icon.getImage();
    }

    public JPanel createPanel(javax.swing.ImageIcon background)
    {
        return createPanelWithBackground(imageOf(background));
    }

    public JPanel createTreePanel(javax.swing.ImageIcon background)
    {
        return createPanel(background);
    }

    public JPanel createScrollPane(javax.swing.ImageIcon background)
    {
        return createPanel(background);
    }

    public JPanel createScrollPanel(javax.swing.ImageIcon background)
    {
        return createPanel(background);
    }

    public JPanel createTreeComponent(javax.swing.ImageIcon background)
    {
        return createPanel(background);
    }

    public JPanel createTreePanel(TreeCellRenderer renderer)
    {
        return getPanel(renderer);
    }

    public JPanel createTreePanel(TreeCellRenderer renderer, javax.swing.ImageIcon background)
    {
        return createPanelWithRenderer(renderer, imageOf(background));
    }

    public JPanel createRenderedTreePanel(TreeCellRenderer renderer, javax.swing.ImageIcon background)
    {
        return createTreePanel(renderer, background);
    }

    public JPanel createRenderedTreeComponent(TreeCellRenderer renderer, javax.swing.ImageIcon background)
    {
        return createTreePanel(renderer, background);
    }

    public JPanel createCustomTreePanel(TreeCellRenderer renderer, javax.swing.ImageIcon background)
    {
        return createTreePanel(renderer, background);
    }

    public JPanel getTreePanel()
    {
        return createPanel();
    }

    public void setTreeIcon(javax.swing.ImageIcon icon)
    {
        setBackgroundImage(imageOf(icon));
    }

    // The tree operations above, under the names the tool panels call them by.

    public void setEmptyText(String text)
    {
        setPlaceholder(text);
    }

    public void setEmptyMessage(String text)
    {
        setPlaceholder(text);
    }

    protected void clearNodes()
    {
        clearTree();
    }

    protected void clearModel()
    {
        clearTree();
    }

    public void updateTree()
    {
        loadTree();
    }

    public void reloadModel()
    {
        loadTree();
    }

    public void rebuildNodes()
    {
        loadTree();
    }

    public void finishNodes()
    {
        loadTree();
    }

    public void refreshPanel()
    {
        loadTree();
    }

    public void removeAllItems()
    {
        clearTree();
    }

    public void removeAllEntries()
    {
        clearTree();
    }

    public void reloadTree()
    {
        loadTree();
    }

    public void refreshTree()
    {
        loadTree();
    }

    /** Told when an input was added to the panel's data. */
    public void onItemAdded(com.evdevel.data.InputData input)
    {
    }

    /** Told when an input was removed from the panel's data. */
    public void onItemRemoved(com.evdevel.data.InputData input)
    {
    }

    protected void addNode(Object parent, Collection children, Color color)
    {
        addColoredNodes(parent, children, color);
    }

    public void finishTree()
    {
        loadTree();
    }

    public void rebuildTree()
    {
        loadTree();
    }

    public void initializeTree()
    {
        loadTree();
    }

    /** Shows the tree as it stands (a filter of the outputs was applied); its data is not loaded here. */
    public void showStatus()
    {
        getTree().repaint();
    }

    /** Shows the handles of the nodes that have children. */
    public void updateControls()
    {
        updateRootHandles();
    }

    public InputData getSelection()
    {
        return getInputData();
    }

    /** The selection as the outputs read it (setSelection); null while nothing is selected. */
    public InputData getInputData()
    {
        return selection;
    }

    public void setSelection(InputData data)
    {
        selection = data;
    }


    public InputData getInput()
    {
        return getInputData();
    }

    /**
     * Builds the selection from the tree: path component 1 is the top-level node and component 2
     * its child. A top-level node selected alone stands for all its children. Null when nothing
     * is selected.
     */
    public InputData collectSelection()
    {
        TreePath[] paths = getTree().getSelectionPaths();
        if (paths == null || paths.length == 0)
            return null;
        InputData data = new InputData();
        for (int i = 0; i < paths.length; i++)
        {
            if (paths[i].getPathCount() < 2)
                continue;
            String key = paths[i].getPathComponent(1).toString();
            if (paths[i].getPathCount() > 2)
            {
                String child = paths[i].getPathComponent(2).toString();
                data.getUrlList(key, true).add(child.equals(pathSeparator) ? "" : child);
            }
            else
            {
                java.util.ArrayList urls = data.getUrlList(key, false);
                InputTreeNode node = getTreeModel().findNode(key);
                for (int c = 0; node != null && c < node.getChildCount(); c++)
                {
                    String child = ((InputTreeNode) node.getChildAt(c)).GetContent().toString();
                    urls.add(child.equals(pathSeparator) ? "" : child);
                }
            }
        }
        return data;
    }


    public JPanel createIconPanel(javax.swing.ImageIcon background)
    {
        return createTreePanel(background);
    }

    public void addItem(Object item, Collection children, Color color)
    {
        addColoredNodes(item, children, color);
    }

    public void addWebsite(Object website, Collection urls, Color color)
    {
        addColoredNodes(website, urls, color);
    }

    protected void addTreeEntry(TreeEntry entry)
    {
        addEntry(entry);
    }

    protected void addDomainNode(Object parent, Collection children, Color color)
    {
        addColoredNodes(parent, children, color);
    }

    protected void addGroup(Object parent, Collection children, Color color)
    {
        addColoredNodes(parent, children, color);
    }

    public boolean hasChanged(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean needsUpdate(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean needsSelectionUpdate(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean selectionDiffers(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean isTargetSelectionDifferent(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean canSelect(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean canSelectTargets(DomainParser[] urls)
    {
        return isSelectionDifferentUrls(urls);
    }

    public boolean canSelectNames(String[] names)
    {
        return isSelectionDifferent(names);
    }

    public void loadDomains(DomainParser[] urls)
    {
        selectUrls(urls);
    }

    public void updateTargets(DomainParser[] urls)
    {
        selectUrls(urls);
    }

    public void applyUrlSelection(DomainParser[] urls)
    {
        selectUrls(urls);
    }

    public void applyDomainParsers(DomainParser[] urls)
    {
        selectUrls(urls);
    }

    public void selectTargets(DomainParser[] urls)
    {
        selectUrls(urls);
    }

    public void clearSelection()
    {
        clearSelection3();
    }

    public void clearTreeSelection()
    {
        clearSelection3();
    }

    public void deselectAll()
    {
        clearSelection3();
    }

    public boolean selectNode(String parent, String child)
    {
        return selectPath(parent, child);
    }

    public boolean selectItem(String parent, String child)
    {
        return selectPath(parent, child);
    }

    protected boolean collectPaths(String parent, String child, Vector<TreePath> paths)
    {
        return selectPathCollecting(parent, child, paths);
    }

    public JTree getSelectionTree()
    {
        return getTree();
    }

    public boolean isInitialized()
    {
        return isDone();
    }

    public boolean isLoaded()
    {
        return isDone();
    }

    /** Whether the tree shows no node. */
    public boolean isNoData()
    {
        TreeNode root = getRootNode();
        return root == null || root.getChildCount() == 0;
    }

    /** Whether every row of the tree is selected. */
    public boolean isAllSelected()
    {
        return getTree().getRowCount() > 0 && getTree().getSelectionCount() == getTree().getRowCount();
    }

    /** The project of the tool panel. */
    public Object getContainer()
    {
        return getToolPanel().getProject();
    }
}
