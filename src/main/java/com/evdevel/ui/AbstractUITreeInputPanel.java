package com.evdevel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.evdevel.data.InputData;
import com.evdevel.util.JulianDay;

/**
 * An input panel that shows its choices as a JTree of InputTreeNodes under a hidden root (for
 * example the target domains and their pages). A change of the selection tells the panel
 * (onSelectionChanged), then refreshes the outputs.
 */
public abstract class AbstractUITreeInputPanel extends TreePanel
{
    private TreeModel treeModel;
    private JTree tree;
    private boolean eventsEnabled = true;
    private boolean inputChanged = true;

    public AbstractUITreeInputPanel(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }

    public AbstractUITreeInputPanel(ToolPanelBase toolPanel, int selectionMode)
    {
        super(toolPanel, selectionMode);
    }

    protected void initTree()
    {
        treeModel = new TreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                if (isSelectable() && eventsEnabled)
                {
                    inputChanged = true;
                    onInputChanged(getInputData());
                    onSelectionChanged(tree.getSelectionCount() == 0);
                    refreshDependents();
                }
            }
        });
        tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (!isSelectable())
                    tree.clearSelection();
            }
        });
    }

    protected TreeModel getTreeModel()
    {
        return treeModel;
    }

    public JTree getTree()
    {
        return tree;
    }

    public JComponent getTreeComponent()
    {
        return tree;
    }

    protected void setCellRenderer(TreeCellRenderer renderer)
    {
        tree.setCellRenderer(renderer);
    }

    protected void onPanelBuilt()
    {
    }

    /**
     * Shows the tree; its first load hands on to what follows it (see addDependent), which waited
     * for it: a linked input or output is loaded, a view's model (its date panel) is told.
     */
    @Override
    public synchronized void loadTree()
    {
        boolean first = !isDone();
        super.loadTree();
        if (first && isDone())
            for (DelegatingDatabase d : new java.util.ArrayList<DelegatingDatabase>(getDependents()))
                if (d instanceof PanelModel)
                    ((PanelModel) d).inputTreeLoaded();
                else
                    getToolPanel().addAction(d);
    }

    /** Shows the nodes added since the last call. */
    public void updateContent()
    {
        loadTree();
    }

    /**
     * Called when the selection changes, before the outputs that follow the tree are refreshed;
     * noSelection is true when nothing is selected. Nothing by default.
     */
    public void onSelectionChanged(boolean noSelection)
    {
    }

    /** Selects in the tree what data names. */
    public void applyData(InputData data)
    {
    }

    /** Opens every top-level node. */
    public void expandAll()
    {
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
    }

    /** Closes every top-level node. */
    public void collapseAll()
    {
        for (int row = tree.getRowCount() - 1; row >= 0; row--)
            tree.collapseRow(row);
    }

    /** The contents of the selected nodes' paths, first the top-level node. */
    public TreePath[] getSelectionPaths()
    {
        return tree.getSelectionPaths();
    }

    /** Tells the panel of a selection change that the program made. */
    public void fireSelectionChanged()
    {
        inputChanged = true;
        onInputChanged(getInputData());
        onSelectionChanged(tree.getSelectionCount() == 0);
        refreshDependents();
    }

    // While the program fills or selects in the tree, selection events are not passed on.

    public void setEventsEnabled(boolean enabled)
    {
        eventsEnabled = enabled;
    }

    public boolean isEventsEnabled()
    {
        return eventsEnabled;
    }

    public void setSelectionEventsEnabled(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setSelectionEnabled(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setListenersEnabled(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setNotificationsEnabled(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setListening(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setUpdating(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setBusy(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    public void setLoading(boolean enabled)
    {
        setEventsEnabled(enabled);
    }

    /** Whether selection events are held back. */
    public boolean isUpdating()
    {
        return !eventsEnabled;
    }

    public void finishLoading()
    {
        setEventsEnabled(true);
        // a tree filled by its nodes alone counts as loaded too (its first load hands on the view)
        if (!isDone())
            loadTree();
    }

    // Tells the panel that the selection changed, as a user's change would.

    public void fireChanged()
    {
        fireSelectionChanged();
    }

    public void notifySelectionChanged()
    {
        fireSelectionChanged();
    }

    /** The outputs have loaded the results of the current selection (see markResultsLoaded). */
    public void notifyUpdated()
    {
        markResultsLoaded();
    }

    public void notifyLoaded()
    {
        markResultsLoaded();
    }

    // Whether the selection changed since the outputs last took it.

    public boolean isInputUnchanged()
    {
        return !inputChanged;
    }

    public boolean isSelectionUnchanged()
    {
        return !inputChanged;
    }

    public boolean isInputApplied()
    {
        return !inputChanged;
    }

    public void markInputApplied()
    {
        inputChanged = false;
    }

    public void markSelectionHandled()
    {
        inputChanged = false;
    }

    public void markResultsLoaded()
    {
        inputChanged = false;
    }

    public void resetInputChanged()
    {
        inputChanged = false;
    }

    /** The tree's data is new: its next load hands on to what follows it, as its first load did. */
    public void resetInputData()
    {
        inputChanged = true;
        loaded = false;
    }

    public void rebuildInput()
    {
        inputChanged = true;
        loadTree();
    }

    public void expandTree()
    {
        expandAll();
    }

    /** The tree's selection as it stands (see collectSelection). */
    public InputData getInputData()
    {
        return collectSelection();
    }

    // Called with the new selection when it changes, before the outputs are refreshed. A panel
    // overrides one of these names; by default the selection is handed on to applySelection.

    public void onInputChanged(InputData data)
    {
        applyInput(data);
    }

    public void applyInput(InputData data)
    {
        applyNow(data);
    }

    public void applyNow(InputData data)
    {
        updateSelection(data);
    }

    public void updateSelection(InputData data)
    {
        onFilterChanged(data);
    }

    public void onFilterChanged(InputData data)
    {
        onDataChanged(data);
    }

    public void onDataChanged(InputData data)
    {
        inputSelected(data);
    }

    public void inputSelected(InputData data)
    {
        applySelection(data);
    }

    // Stores the selection where the panel's outputs read it (the project's targets ...); does
    // nothing by default.

    public void applySelection(InputData data)
    {
        storeSelection(data);
    }

    public void storeSelection(InputData data)
    {
        synchronizeSelection(data);
    }

    public void synchronizeSelection(InputData data)
    {
    }

    /** The first and last day the panel's data covers. */
    public JulianDay getRangeStart()
    {
        return getStartDay();
    }

    public JulianDay getRangeEnd()
    {
        return getEndDay();
    }

    /** Loads the panel's choices (the project's targets) again. */
    public void loadTargets()
    {
        rebuildInput();
    }

    /** What the panel loads when its report refreshes it: its choices. */
    @Override
    public void refresh()
    {
        loadTargets();
    }

    /** Removes every node under the root (see clearTree). */
    public void removeAllNodes()
    {
        clearTree();
    }

    /** Tells the listeners about the current selection (see notifySelectionChanged). */
    public void notifySelection()
    {
        notifySelectionChanged();
    }

    /** Told when an input is added to the panel; nothing by default. */
    public void onInputAdded(InputData data)
    {
    }

    /** Told when an input is removed from the panel; nothing by default. */
    public void onInputRemoved(InputData data)
    {
    }
}
