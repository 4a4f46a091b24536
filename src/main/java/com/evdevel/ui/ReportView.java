package com.evdevel.ui;

import javax.swing.JComponent;

/** A report of the main window as the project selects it: the part it shows on the left. */
public interface ReportView
{
    JComponent getLeftComponent();
}
