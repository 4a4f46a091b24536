package com.evdevel.ui;

import java.awt.Color;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * A node of an input tree (websites and their pages, folders ...): its content, drawn by its
 * toString or as an IRenderTreeNode, its colour and its children. A content is in a parent only
 * once.
 */
public class InputTreeNode implements TreeNode, IRenderTreeNode
{
    private final Vector<InputTreeNode> children = new Vector<InputTreeNode>();
    private final boolean allowsChildren;
    private final Object content;
    private boolean checked;
    private InputTreeNode parent;
    private boolean visible;
    private Color color;

    /**
     * @param childContents contents of the children to make, or null
     * @param allowsChildren whether the node may have children
     * @param content the object the node shows
     * @param checked whether the node starts checked
     * @param parent the parent node, null for the root
     * @param visible whether the node is shown
     */
    public InputTreeNode(Vector childContents, boolean allowsChildren, Object content, boolean checked,
                         InputTreeNode parent, boolean visible)
    {
        this.allowsChildren = allowsChildren;
        this.content = content;
        this.checked = checked;
        this.parent = parent;
        this.visible = visible;
        if (childContents != null)
            for (Object o : childContents)
                children.add(new InputTreeNode(null, false, o, false, this, true));
    }

    public Object GetContent()
    {
        return content;
    }

    /** The id of the content when it is a number, else -1. */
    public int GetId()
    {
        return content instanceof Number ? ((Number) content).intValue() : -1;
    }

    public void SetColor(Color color)
    {
        this.color = color;
    }

    public Color GetColor()
    {
        return color;
    }

    public boolean IsChecked()
    {
        return checked;
    }

    public void SetChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean IsVisible()
    {
        return visible;
    }

    /**
     * Adds child under this node.
     * @throws Exception when a child with the same content is here already
     */
    public synchronized void AddChild(InputTreeNode child) throws Exception
    {
        if (GetChildByName(String.valueOf(child.GetContent())) != null)
            throw new Exception("Node already in tree: " + child.GetContent());
        child.parent = this;
        children.add(child);
    }

    public synchronized void clearChildren()
    {
        children.clear();
    }

    /** The child whose content reads name, or null. */
    public synchronized InputTreeNode GetChildByName(String name)
    {
        for (InputTreeNode c : children)
            if (String.valueOf(c.GetContent()).equals(name))
                return c;
        return null;
    }

    public synchronized Vector getChildsAsVector()
    {
        return new Vector<InputTreeNode>(children);
    }

    /** The nodes from the root down to this one. */
    public InputTreeNode[] getPathNodes()
    {
        Vector<InputTreeNode> path = new Vector<InputTreeNode>();
        for (InputTreeNode n = this; n != null; n = n.parent)
            path.add(0, n);
        return path.toArray(new InputTreeNode[path.size()]);
    }

    public TreeNode getChildAt(int childIndex)
    {
        return children.get(childIndex);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public TreeNode getParent()
    {
        return parent;
    }

    public int getIndex(TreeNode node)
    {
        return children.indexOf(node);
    }

    public boolean getAllowsChildren()
    {
        return allowsChildren;
    }

    public boolean isLeaf()
    {
        return children.isEmpty();
    }

    public Enumeration children()
    {
        return Collections.enumeration(new Vector<InputTreeNode>(children));
    }

    public String GetDisplayString()
    {
        return content instanceof IRenderTreeNode ? ((IRenderTreeNode) content).GetDisplayString() : toString();
    }

    public Color GetForegroundColor()
    {
        if (color != null)
            return color;
        return content instanceof IRenderTreeNode ? ((IRenderTreeNode) content).GetForegroundColor() : null;
    }

    public String toString()
    {
        return content == null ? "" : content.toString();
    }
}
