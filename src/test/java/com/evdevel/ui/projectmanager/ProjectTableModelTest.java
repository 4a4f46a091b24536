/*
 * Builds project rows in memory and checks the tree model the project manager's tree table reads,
 * the orders the comparator gives, and the thread on which the tree learns of new rows. The first
 * test works on one list of project nodes: the list goes under a category row and is then sorted
 * in place three times by the sort helper with different comparator settings. The second test sets
 * rows on a background thread, refreshes the table on the event thread, and records any structure
 * change event that arrives on another thread.
 */
package com.evdevel.ui.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.treetable.JTreeTable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

/**
 * The project manager's list: projects under their categories, sorted by the column clicked as
 * ProjectManagerInputComponent and BackupDialog sort them.
 */
public class ProjectTableModelTest
{
    /**
     * Only the id, name, backup day and size vary; the other constructor values are the same for
     * every node, so a sort by backup day or by size depends on these arguments alone.
     */
    private static ProjectNode node(int id, String name, int backupDay, long size)
    {
        return new ProjectNode(new ProjectInformation(id, name, "", 2450000, backupDay, 2450000, size), false);
    }

    /**
     * Maps the nodes to their project names in list order, so a sort result can be compared as a
     * string.
     */
    private static ArrayList names(ArrayList nodes)
    {
        ArrayList names = new ArrayList();
        for (Object n : nodes)
            names.add(((ProjectNode) n).getProject().GetProjectName());
        return names;
    }

    @Test
    public void categoriesHoldTheirProjectsSortedByTheClickedColumn()
    {
        ArrayList projects = new ArrayList();
        projects.add(node(1, "beta", 2450010, 300L));
        projects.add(node(2, "Alpha", -2, 100L));
        projects.add(node(3, "gamma", 2450005, 200L));
        // Both categories start with empty lists; the projects reach the first one through its
        // CategoryNode, and the second gets a null list.
        ProjectCategory category = new ProjectCategory(4, "Clients", "", new ArrayList());
        ProjectCategory empty = new ProjectCategory(5, "Empty", "", new ArrayList());

        ProjectTableModel model = new ProjectTableModel();
        ArrayList rows = new ArrayList();
        rows.add(new ProjectTableModel.CategoryNode(category, projects));
        rows.add(new ProjectTableModel.CategoryNode(empty, null));
        model.setRows(rows);

        Object root = model.getRoot();
        // The root's children are the two category rows, in the order they were set.
        assertEquals(2, model.getChildCount(root));
        Object categoryRow = model.getChild(root, 0);
        // the renderers draw category rows from the category itself
        assertSame(category, model.getValueAt(categoryRow, 4));
        // A category with no projects is still not a leaf, while a project row under a category is
        // one.
        assertFalse(model.isLeaf(model.getChild(root, 1)));
        assertTrue(model.isLeaf(model.getChild(categoryRow, 0)));

        ProjectsComparator sortState = new ProjectsComparator();
        // With the comparator's default settings the names come out as Alpha, beta, gamma.
        assertEquals("[Alpha, beta, gamma]", sort(projects, sortState).toString());

        // last backup, newest first; a project never backed up comes last
        sortState.setCriteria(ProjectsComparator.BY_BACKUP_DATE);
        // Descending by backup day gives beta (2450010), gamma (2450005), then Alpha (-2).
        sortState.setAscending(false);
        assertEquals("[beta, gamma, Alpha]", sort(projects, sortState).toString());

        // a second click on the same column reverses the order
        sortState.setCriteria(ProjectsComparator.BY_BACKUP_DATE);
        // Choosing the column already chosen leaves criteria and sort column equal; choosing
        // another one makes them differ.
        assertEquals(sortState.getCriteria(), sortState.getSortColumn());
        sortState.setCriteria(ProjectsComparator.BY_SIZE);
        assertTrue(sortState.getCriteria() != sortState.getSortColumn());
        // The direction is set explicitly, so the order does not depend on how the earlier choice
        // left it: ascending by size gives Alpha (100), gamma (200), beta (300).
        sortState.setAscending(true);
        assertEquals("[Alpha, gamma, beta]", sort(projects, sortState).toString());
    }

    /**
     * The load task sets the rows on a background thread while the event thread may be replacing
     * the tree's UI; the tree takes them only from the refresh on the event thread.
     */
    @Test(timeout = 30000)
    public void rowsSetByABackgroundLoadReachTheTreeOnTheEventThreadOnly() throws Exception
    {
        // The table is built on the event thread and the listener added afterwards, so it sees
        // only the events that the load and the refresh cause.
        final ProjectTableModel model = new ProjectTableModel();
        final JTreeTable[] table = new JTreeTable[1];
        final ArrayList<String> threads = new ArrayList<String>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                table[0] = new JTreeTable(model, null);
            }
        });
        model.addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                // Records the name of each thread other than the event thread that reports a
                // structure change; the list is read only after join and invokeAndWait have
                // returned.
                if (!EventQueue.isDispatchThread())
                    threads.add(Thread.currentThread().getName());
            }
        });
        final ArrayList rows = new ArrayList();
        rows.add(new ProjectTableModel.CategoryNode(new ProjectCategory(4, "Clients", "", new ArrayList()), null));
        rows.add(new ProjectTableModel.CategoryNode(new ProjectCategory(5, "Empty", "", new ArrayList()), null));
        Thread load = new Thread("load")
        {
            public void run()
            {
                model.setRows(rows);
            }
        };
        load.start();
        // join makes sure the rows are fully set before the refresh runs.
        load.join();
        final int[] shown = new int[1];
        // the refresh, as ProjectManagerInputComponent.updateView begins it
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The row count is read on the event thread right after updateUI and must show the
                // two category rows.
                table[0].updateUI();
                shown[0] = table[0].getRowCount();
            }
        });
        assertEquals("[]", threads.toString());
        assertEquals(2, shown[0]);
    }

    /**
     * Sorts the given list in place, so each call starts from the order the previous one left, and
     * returns the names in the new order.
     */
    private static ArrayList sort(ArrayList projects, ProjectsComparator comparator)
    {
        Collections.sort(projects, comparator);
        return names(projects);
    }
}
