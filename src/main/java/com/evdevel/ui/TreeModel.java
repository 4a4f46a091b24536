package com.evdevel.ui;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** The model of an input tree of InputTreeNodes, which finds the top-level node of a name. */
public class TreeModel extends DefaultTreeModel
{
    public TreeModel(InputTreeNode root)
    {
        super(root);
    }

    /** The child of the root whose content reads name, or null. */
    public InputTreeNode findNode(String name)
    {
        InputTreeNode root = (InputTreeNode) getRoot();
        if (root == null || name == null)
            return null;
        return root.GetChildByName(name);
    }

    /** A change of the root's path reloads the whole tree. */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        if (path != null && path.getPathCount() == 1)
            reload();
        else if (path != null)
            nodeChanged((javax.swing.tree.TreeNode) path.getLastPathComponent());
    }

    public Vector getTopNodes()
    {
        InputTreeNode root = (InputTreeNode) getRoot();
        return root == null ? new Vector() : root.getChildsAsVector();
    }
}
