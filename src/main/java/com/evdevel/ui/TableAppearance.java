package com.evdevel.ui;

import javax.swing.JTable;

/** Gives a table the program's look. */
public class TableAppearance
{
    public static void apply(JTable table)
    {
        ColorChooser.styleTable(table);
    }
}
