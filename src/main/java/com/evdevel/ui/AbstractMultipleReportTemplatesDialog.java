/*
 * Lets the user tick templates of a project in a two-column table and, on OK, makes the report of
 * each ticked template in list order through createTemplate with report type 0, asking canProceed
 * before each one. The table model reads the templates list and the ticked set directly, so
 * setTemplates has to fire a data change once the model exists. The dialog is non-modal and is
 * built by the first display, then reused.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Generates the reports of several templates of a project at once: the templates ticked are made
 * one after the other, each by createTemplate, while canProceed allows it.
 */
public abstract class AbstractMultipleReportTemplatesDialog
{
	protected final ResourceBundle bundle = AbstractApplication.getBundle();
	protected AbstractProject project;
	/**
	 * Row order of the table; elements are cast to ReportUITemplate when their names are read.
	 */
	private final ArrayList templates = new ArrayList();
	/**
	 * Holds the ticked template objects themselves, so ticks follow equals and hashCode: two equal
	 * templates tick and untick together.
	 */
	private final HashSet ticked = new HashSet();
	private JDialog dialog;
	private AbstractTableModel model;

	public AbstractMultipleReportTemplatesDialog(Collection templates, AbstractProject project)
	{
		this.project = project;
		// Runs before build, so model is still null here and no event is fired.
		setTemplates(templates);
	}

	/** Makes the report of the template (ReportUITemplate) as the report type says; the template run, or null. */
	protected abstract AbstractReportTemplate createTemplate(ReportUITemplate template, int reportType);

	/** The reports may be made now. */
	protected abstract boolean canProceed();

	public void setTemplates(Collection list)
	{
		templates.clear();
		// Ticks are cleared with the list, so none carry over to a new set of templates.
		ticked.clear();
		if (list != null)
			templates.addAll(list);
		// Null until the first display builds the table.
		if (model != null)
			model.fireTableDataChanged();
	}

	/** Shows the dialog (built on first use). */
	public void display()
	{
		if (dialog == null)
			build();
		dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
		dialog.setVisible(true);
	}

	private void build()
	{
		// The false makes the dialog non-modal, so display returns at once.
		dialog = new JDialog(AbstractUserInterface.GetFrame(), Message.Arg(bundle, "generate.multiple.templates"), false);
		model = new AbstractTableModel()
		{
			public int getRowCount()
			{
				return templates.size();
			}

			public int getColumnCount()
			{
				return 2;
			}

			public Class getColumnClass(int column)
			{
				// A Boolean column is drawn and edited as a check box by JTable's default renderer
				// and editor.
				return column == 0 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column)
			{
				return column == 0;
			}

			public Object getValueAt(int row, int column)
			{
				Object template = templates.get(row);
				return column == 0 ? Boolean.valueOf(ticked.contains(template)) : ((ReportUITemplate) template).GetName();
			}

			public void setValueAt(Object value, int row, int column)
			{
				// Anything but TRUE, null included, unticks the row.
				if (Boolean.TRUE.equals(value))
					ticked.add(templates.get(row));
				else
					ticked.remove(templates.get(row));
				fireTableCellUpdated(row, column);
			}
		};
		JTable table = new JTable(model);
		// No header row is shown.
		table.setTableHeader(null);
		table.getColumnModel().getColumn(0).setMaxWidth(30);

		JButton generate = new JButton(Message.Arg(bundle, "button.ok"));
		generate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Example: rows 0 and 2 ticked and canProceed gives true and then false; the
				// report of row 0 is made, row 2 is skipped, and the dialog stays open.
				for (int i = 0; i < templates.size(); i++)
				{
					if (!ticked.contains(templates.get(i)))
						continue;
					if (!canProceed())
						return;
					// The returned template is not used here.
					createTemplate((ReportUITemplate) templates.get(i), 0);
				}
				// Reached only when every ticked template was passed to createTemplate.
				dialog.setVisible(false);
			}
		});
		JButton cancel = new JButton(Message.Arg(bundle, "button.cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(generate);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.setSize(400, 360);
	}
}
