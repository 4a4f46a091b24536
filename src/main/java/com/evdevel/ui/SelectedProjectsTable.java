package com.evdevel.ui;

/** The table of the projects in a project list. */
public class SelectedProjectsTable extends ProjectsTable
{
    public SelectedProjectsTable(AbstractProjectsTableModel model)
    {
        super(model);
    }
}
