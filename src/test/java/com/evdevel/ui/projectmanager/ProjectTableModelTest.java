package com.evdevel.ui.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * The project manager's list: projects under their categories, sorted by the column clicked as
 * ProjectManagerInputComponent and BackupDialog sort them.
 */
public class ProjectTableModelTest
{
    private static ProjectNode node(int id, String name, int backupDay, long size)
    {
        return new ProjectNode(new ProjectInformation(id, name, "", 2450000, backupDay, 2450000, size), false);
    }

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
        ProjectCategory category = new ProjectCategory(4, "Clients", "", new ArrayList());
        ProjectCategory empty = new ProjectCategory(5, "Empty", "", new ArrayList());

        ProjectTableModel model = new ProjectTableModel();
        ArrayList rows = new ArrayList();
        rows.add(new ProjectTableModel.CategoryNode(category, projects));
        rows.add(new ProjectTableModel.CategoryNode(empty, null));
        model.setRows(rows);

        Object root = model.getRoot();
        assertEquals(2, model.getChildCount(root));
        Object categoryRow = model.getChild(root, 0);
        // the renderers draw category rows from the category itself
        assertSame(category, model.getValueAt(categoryRow, 4));
        assertFalse(model.isLeaf(model.getChild(root, 1)));
        assertTrue(model.isLeaf(model.getChild(categoryRow, 0)));

        ProjectsComparator sortState = new ProjectsComparator();
        assertEquals("[Alpha, beta, gamma]", sort(projects, sortState).toString());

        // last backup, newest first; a project never backed up comes last
        sortState.setCriteria(ProjectsComparator.BY_BACKUP_DATE);
        sortState.setAscending(false);
        assertEquals("[beta, gamma, Alpha]", sort(projects, sortState).toString());

        // a second click on the same column reverses the order
        sortState.setCriteria(ProjectsComparator.BY_BACKUP_DATE);
        assertEquals(sortState.getCriteria(), sortState.getSortColumn());
        sortState.setCriteria(ProjectsComparator.BY_SIZE);
        assertTrue(sortState.getCriteria() != sortState.getSortColumn());
        sortState.setAscending(true);
        assertEquals("[Alpha, gamma, beta]", sort(projects, sortState).toString());
    }

    private static ArrayList sort(ArrayList projects, ProjectsComparator comparator)
    {
        Collections.sort(projects, comparator);
        return names(projects);
    }
}
