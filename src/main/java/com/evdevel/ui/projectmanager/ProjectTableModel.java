package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.ui.treetable.BaseTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.Message;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The model of the project manager's tree table: a hidden root, one CategoryNode per project
 * category and one ProjectNode per project. Column 0 is the tree (project name), then creation
 * date, last backup, last update and size. A category row gives its ProjectCategory as the value
 * of every column, a project row its ProjectNode; the input component's renderers draw them.
 */
public class ProjectTableModel extends BaseTreeTableModel
{
    private static final ResourceBundle messages = AbstractApplication.getResourceBundle();
    static final String[] columnKeys =
        { "project.name", "creation.date", "lastbackup", "last.update", "project.size" };

    private ArrayList<CategoryNode> categoryNodes = new ArrayList<CategoryNode>();

    public ProjectTableModel()
    {
        super(new DefaultMutableTreeNode());
    }

    public ArrayList<CategoryNode> getCategoryNodes()
    {
        return categoryNodes;
    }

    public void setCategoryNodes(ArrayList<CategoryNode> nodes)
    {
        categoryNodes = nodes != null ? nodes : new ArrayList<CategoryNode>();
        // Rows set off the event thread reach the tree through the table's refresh on it.
        if (EventQueue.isDispatchThread())
            reload();
    }

    /** The category nodes of the table; null empties it. */
    public void setRows(ArrayList rows)
    {
        setCategoryNodes((ArrayList<CategoryNode>) rows);
    }

    /**
     * Called on every refresh tick: marks each project whose update is running, so its row says
     * so.
     */
    public void setUi(ProjectManagerUI ui)
    {
        if (ui == null)
            return;
        for (CategoryNode category : new ArrayList<CategoryNode>(categoryNodes))
            for (ProjectNode node : category.getChildren())
                node.setUpdating(ui.isUpdateRunning(node.getProject().GetProjectName()));
    }

    public int getColumnCount()
    {
        return columnKeys.length;
    }

    public String getColumnName(int column)
    {
        return Message.Arg(messages, columnKeys[column]);
    }

    public Class getColumnClass(int column)
    {
        return column == 0 ? TreeTableModel.class : Integer.class;
    }

    public Object getValueAt(Object node, int column)
    {
        if (node instanceof CategoryNode)
            return ((CategoryNode) node).getCategory();
        return node;
    }

    public Object getChild(Object parent, int index)
    {
        if (parent == root)
            return categoryNodes.get(index);
        if (parent instanceof CategoryNode)
            return ((CategoryNode) parent).getChildren().get(index);
        return null;
    }

    public int getChildCount(Object parent)
    {
        if (parent == root)
            return categoryNodes.size();
        if (parent instanceof CategoryNode)
            return ((CategoryNode) parent).getChildren().size();
        return 0;
    }

    /** Only projects are leaves; an empty category is still drawn as a category. */
    public boolean isLeaf(Object node)
    {
        return node instanceof ProjectNode;
    }

    /**
     * A category row with the project rows under it.
     */
    public static class CategoryNode
    {
        private ProjectCategory category;
        private ArrayList<ProjectNode> children;

        public CategoryNode(ProjectCategory category, ArrayList children)
        {
            this.category = category;
            this.children = children != null ? children : new ArrayList<ProjectNode>();
        }

        public ProjectCategory getCategory()
        {
            return category;
        }

        public ArrayList<ProjectNode> getChildren()
        {
            return children;
        }

        public String toString()
        {
            return category != null ? category.GetName() : "";
        }
    }
}
