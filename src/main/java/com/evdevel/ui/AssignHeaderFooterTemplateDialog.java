/*
 * Shows a modal dialog that lists a project's report templates, each with a tick box and the name
 * of its header and footer, and assigns the given header and footer to the ticked templates.
 * Ticking and unticking change only the row objects held by the table model; nothing reaches the
 * templates until the Assign button runs assignTemplate. That method updates the affected
 * templates, passes them to application storage, and saves the sort order and column widths. A
 * single RowComparator is shared by the model's sorting, the header renderer, the header click
 * listener and the stored settings.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AssignHeaderFooterTemplateDialog 
{
	private final static ResourceBundle bundle = AbstractApplication.getResourceBundle();
	
	private JDialog dialog;
	private JTable templatesTable;
	/**
	 * Created in buildTable after the table model, and read by TemplatesTableModel.Sort,
	 * HeaderRenderer and HeaderMouseListener; restoreSettings and saveSettings copy its column and
	 * direction to and from storage.
	 */
	private RowComparator comparator;
	private JButton multipleSelectionButton;
	private JPopupMenu selectionMenu;
	private JButton assignButton;
	private JButton cancelButton;
	/**
	 * Never null, because the constructor and setTemplate both reject null; its id picks out rows
	 * already assigned to it, and its name is shown in the second column of ticked rows.
	 */
	protected ReportSettings template;
	private AbstractProject project;
	private JLabel templateLabel;
	
	/**
	 * Each column gets its own width key, made by adding the column index to this prefix, for
	 * example kColumnWidth0 and kColumnWidth1 for the two columns.
	 */
	private final static String columnWidthKeyPrefix = 
		"AssignHeaderFooterTemplateDialog.kColumnWidth";
	private final static String comparatorCriteriaKey = 
		"AssignHeaderFooterTemplateDialog.kComparatorCriteria";
	private final static int defaultCriteria = 0;
	private final static String comparatorOrderKey = 
		"AssignHeaderFooterTemplateDialog.kComparatorOrder";
	private final static boolean defaultAscending = true;
	
	public AssignHeaderFooterTemplateDialog(Dialog owner, 
											ReportSettings template, AbstractProject project) 
	{
		// The check has to come first because buildContent reads template.getName() through
		// updateTemplateLabel.
		if (template == null)
		{
			throw new IllegalArgumentException("Header and footer template cannot be null");
		}
		this.project = project;
		
		
		String title = Message.Arg(bundle, "assign.headerfooter.dialog.title");
		// Closing the window reloads sort order and column widths from
		// storage, so sort and width changes persist only through saveSettings, which only
		// assignTemplate calls.
		dialog = new JDialog(owner, title, true)
		{
			protected void processWindowEvent(WindowEvent e)
			{
				if (e.getID() == WindowEvent.WINDOW_CLOSING)
				{
					restoreSettings();
				}
				super.processWindowEvent(e);
			}
		};
		
		// The template must be set before buildContent, which builds the label from it;
		// restoreSettings must run after buildContent, because it needs the comparator and the
		// table that buildContent creates.
		this.template = template;
		buildContent();
		restoreSettings();
	}
	
	/**
	 * The fixed 400 by 300 size replaces the packed size. The dialog is modal, so setVisible(true)
	 * blocks the caller until hide makes it invisible.
	 */
	public void show()
	{
		dialog.pack();
		dialog.setSize(new Dimension(400, 300));
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}
	
	/**
	 * Changes the header and footer that is being assigned
	 * @param template the new header and footer
	 */
	public void setTemplate(ReportSettings template)
	{
		if (template == null)
		{
			throw new IllegalArgumentException("Header and footer template cannot be null");
		}
		this.template = template;
		updateTemplateLabel();
		
		// The rows are rebuilt rather than reused, because each row's ticked state was computed
		// against the old template's id in toRow; SetRows also re-sorts them with the current
		// comparator.
		TemplatesTableModel model = (TemplatesTableModel)templatesTable.getModel();
		ArrayList rowCollection = buildRows();
		model.SetRows(rowCollection);
		model.fireTableDataChanged();
	}
	
	public ReportSettings getTemplate()
	{
		return template;
	}
	
	public void hide()
	{
		dialog.setVisible(false);
	}
	
	/**
	 * subclass can override this method to change the template collection
	 * @param project the project associated with the templates
	 * @return a {@link java.util.Collection} of {@link com.evdevel.reporttemplate.AbstractReportTemplate}
	 */
	protected Collection collectTemplates(AbstractProject project)
	{
		// Returning null gives an empty table, because buildRows passes null through and SetRows
		// treats null as no rows.
		if (project == null)
		{
			return null;
		}
		return project.getReportTemplates();
	}
	
	protected TemplateRow toRow(AbstractReportTemplate template)
	{
		// A row starts ticked only when the template's current header and footer has this
		// template's id; a template with no header and footer starts unticked and shows no name.
		// The row's global flag takes isLocalOnly(), which only affects the display name suffix.
		ReportSettings content = template.getHeaderFooter();
		String assignedTo = null;
		boolean selected = false;
		if (content != null)
		{
			assignedTo = content.getName();
			selected = (content.getId() == this.template.getId());
		}
		return new TemplateRow(
						template, 
						assignedTo, 
						selected, 
						false/*trigger*/, 
						template.isLocalOnly());
	}
	
	/**
	 * A width with no stored value falls back to the column's current width. Only the comparator
	 * fields change here, so rows already in the model keep their order until the next SetRows or
	 * header click.
	 */
	private void restoreSettings()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		int criteria = storage.getInt(comparatorCriteriaKey, defaultCriteria);
		boolean order = storage.getBoolean(comparatorOrderKey, defaultAscending);
		comparator.setSortColumn(criteria);
		comparator.setAscending(order);				
		
		JTableHeader header = templatesTable.getTableHeader();
		int count = header.getColumnModel().getColumnCount();
		for (int i = 0; i < count; i++)
		{
			String key = columnWidthKeyPrefix + i;
			TableColumn column = header.getColumnModel().getColumn(i);
			column.setPreferredWidth(storage.getInt(key, column.getWidth()));
		}
	}
	
	/**
	 * Stores the on-screen width of each column, not its preferred width, so a width the user
	 * dragged is what restoreSettings later reads back.
	 */
	private void saveSettings()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		storage.setInt(comparatorCriteriaKey, comparator.getSortColumn());
		storage.setBoolean(comparatorOrderKey, comparator.isAscending());
		
		JTableHeader header = templatesTable.getTableHeader();
		int count = header.getColumnModel().getColumnCount();
		for (int i = 0; i < count; i++)
		{
			String key = columnWidthKeyPrefix + i;
			TableColumn column = header.getColumnModel().getColumn(i);
			storage.setInt(key, column.getWidth());
		}
	}
	
	/**
	 * The label is created on the first call, from buildHeaderPanel; later calls, from
	 * setTemplate, only change its text.
	 */
	private JLabel updateTemplateLabel()
	{
		if (templateLabel == null)
		{
			templateLabel = new JLabel(
					Message.Arg(bundle, "assign.headerfooter.template.template.to", 
					template.getName()));
		}
		else
		{
			templateLabel.setText(Message.Arg(bundle, "assign.headerfooter.template.template.to", 
					template.getName()));
		}
		return templateLabel;
	}
	
	private void buildContent()
	{
		JPanel dlgPanel = (JPanel)dialog.getContentPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(buildHeaderPanel(), BorderLayout.NORTH);
		dlgPanel.add(buildTable(), BorderLayout.CENTER);
		dlgPanel.add(buildBottomPanel(), BorderLayout.SOUTH);
	}
	
	private Component buildHeaderPanel()
	{
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 0));
		
		templateLabel = updateTemplateLabel();
		headerPanel.add(templateLabel);
		return headerPanel;		
	}
	
	private Component buildBottomPanel()
	{
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(buildSelectionPanel(), BorderLayout.WEST);
		bottomPanel.add(buildActionButtons(), BorderLayout.EAST);
		return bottomPanel;
	}
	
	private Component buildActionButtons()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
		assignButton = new JButton(Message.Arg(bundle, "assign.headerfooter.template"));
		assignButton.addActionListener(new ActionListener()
										{
											public void actionPerformed(ActionEvent ev)
											{
												assignTemplate();
											}
										});
		cancelButton = new JButton(Message.Arg(bundle, "button.cancel"));
		cancelButton.addActionListener(new ActionListener()
										{
											public void actionPerformed(ActionEvent ev)
											{
												restoreSettings();
												hide();
											}
										});
		panel.add(assignButton);
		panel.add(cancelButton);
		return panel;
	}
	
	private Component buildSelectionPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		multipleSelectionButton = new JButton(Message.Arg(bundle, "multiple.selection"));
		multipleSelectionButton.addActionListener(new ActionListener()
											{
												public void actionPerformed(ActionEvent ev)
												{
													if (selectionMenu == null)
													{
														selectionMenu = new JPopupMenu();
														selectionMenu.add(new SelectAllAction());
														selectionMenu.add(new DeselectAllAction());
														selectionMenu.add(new InvertSelectionAction());
													}
													JComponent comp = (JComponent)ev.getSource();
													selectionMenu.show(
														comp, comp.getX(), comp.getY());
												}
											});
		panel.add(multipleSelectionButton);
		return panel;
	}	
	
	/**
	 * Returns null, not an empty list, when there is no collection or the collection is empty; the
	 * list is only allocated once the first template is found.
	 */
	private ArrayList buildRows()
	{
		ArrayList rowCollection = null;
		Collection reportsCollection = collectTemplates(project);
		if (reportsCollection != null)
		{
			for (Iterator i = reportsCollection.iterator(); i.hasNext();)
			{
				if (rowCollection == null)
				{
					rowCollection = new ArrayList();
				}				
				rowCollection.add(toRow((AbstractReportTemplate)i.next()));
			}
		}
		return rowCollection;
	}
	
	private Component buildTable()
	{
		// The model is built with no rows while the comparator is still null, so its first SetRows
		// skips sorting. Rows come in later through setTemplate.
		templatesTable = new JTable(new TemplatesTableModel(null));
		templatesTable.addMouseListener(new TableMouseListener());
		templatesTable.setDefaultRenderer(TemplateRow.rowClass, new RowCellRenderer());
		JTableHeader header = templatesTable.getTableHeader();
		
		comparator = new RowComparator();
		header.setDefaultRenderer(new HeaderRenderer());
		header.addMouseListener(new HeaderMouseListener());
		return new CustomScrollPane(templatesTable);
	}
	
	/**
	 * Does the same as a click on each row. For example, a ticked row showing this name becomes
	 * unticked and goes back to its stored header and footer name. It shows no name if it has
	 * none, or if the stored one is this template.
	 */
	private void invertSelection()
	{
		TemplatesTableModel tableModel = (TemplatesTableModel)templatesTable.getModel();
		for (Iterator i = tableModel.getRows().iterator(); i.hasNext();)
		{
			TemplateRow templateRow = (TemplateRow)i.next();
			templateRow.setSelected(!templateRow.isSelected());
			if (templateRow.isSelected())
			{
				templateRow.setAssignedTo(template.getName());
			}
			else if (template.getName().equals(templateRow.getAssignedTo()))
			{
				ReportSettings headerFooter = 
					templateRow.getTemplate().getHeaderFooter();
				if (headerFooter != null)
				{
					if (headerFooter.getId() == template.getId())
					{
						templateRow.setAssignedTo(null);
					}
					else
					{
						templateRow.setAssignedTo(headerFooter.getName());
					}
				}
				else
				{
					templateRow.setAssignedTo(null);
				}
			}
		}
		tableModel.fireTableDataChanged();
	}
	
	/**
	 * Marks every row and shows this name on each; on deselect, rows that showed this name fall
	 * back to the stored header and footer name, or none if there is none or it is this template.
	 */
	private void setAllSelected(boolean select)
	{
		TemplatesTableModel tableModel = (TemplatesTableModel)templatesTable.getModel();
		for (Iterator i = tableModel.getRows().iterator(); i.hasNext();)
		{
			TemplateRow templateRow = (TemplateRow)i.next();
			templateRow.setSelected(select);
			if (select)
			{
				templateRow.setAssignedTo(template.getName());
			}
			else if (template.getName().equals(templateRow.getAssignedTo()))
			{
				ReportSettings headerFooter = 
					templateRow.getTemplate().getHeaderFooter();
				if (headerFooter == null || headerFooter.getId() == template.getId())
				{
					templateRow.setAssignedTo(null);
				}
				else
				{
					templateRow.setAssignedTo(headerFooter.getName());
				}
			}
		}
		tableModel.fireTableDataChanged();		
	}
	
	/**
	 * Only rows whose state would change are collected. For example, take rows A ticked with
	 * another header and footer, B ticked and already on this one, C unticked but stored on this
	 * one, and D unticked with none. B and D are skipped. A gets this id and local-only true; C
	 * gets the same id again and local-only false. Storage then receives [A, C].
	 */
	private void assignTemplate()
	{
		TemplatesTableModel tableModel = (TemplatesTableModel)templatesTable.getModel();
		ArrayList affectedTemplates = null;
		Collection rows = tableModel.getRows();
		int key = template.getId();
		for (Iterator i = rows.iterator(); i.hasNext();)
		{
			TemplateRow templateRow = (TemplateRow)i.next();
			boolean globalTemplate = false;
			if (templateRow.isSelected() == false)
			{
				ReportSettings headerFooter = templateRow.getTemplate().getHeaderFooter();
				// An unticked row is only touched when its stored header and footer is this one;
				// every other unticked row is left as it is.
				if (headerFooter == null || headerFooter.getId() != key)
				{
					// we leave this template intact
					// since it is neither selected nor assigned to this header and footer
					continue;
				}
				else
				{
					globalTemplate = true;
				}
			}
			else
			{
				ReportSettings headerFooter = templateRow.getTemplate().getHeaderFooter();
				// A ticked row that already stores this id needs no change, so it is not sent to
				// storage again.
				if (headerFooter != null && headerFooter.getId() == key)
				{
					// selected, and already assigned to this header and footer
					continue;					
				}
			}
			
			AbstractReportTemplate report = templateRow.getTemplate();
			// The id and the local-only flag are set on the live template objects before any of
			// them are saved, so the new values already hold even when no storage call follows.
			report.setHeaderFooterIdNoDb(key);
			if (globalTemplate)
			{
				report.setLocalOnly(false);
			}
			else
			{
				report.setLocalOnly(true);
			}
			if (affectedTemplates == null)
			{
				affectedTemplates = new ArrayList();
			}
			affectedTemplates.add(report);
		}
		
		// Storage is called only when at least one template changed. The project's id is read
		// here, so this path expects a project.
		if (affectedTemplates != null)
		{
			ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
			storage.saveTemplateAssignments(project.getProjectId(), affectedTemplates);
		}
		
		// Saving the sort and width settings happens only on this path; Cancel and closing the
		// window restore them from storage instead.
		saveSettings();
		hide();
	}
	
	public static class TemplateRow
	{
		/**
		 * Built from a throwaway row, whose null source makes its display name empty. The class
		 * object is the key that links getColumnClass to the RowCellRenderer registered in
		 * buildTable.
		 */
		public final static Class rowClass = 
			new TemplateRow(null, null, false, false, false).getClass();
		
		private AbstractReportTemplate source;
		private String assignedTo;
		
		private boolean selected;
		private boolean trigger;
		private boolean global;
		
		private String displayName;
		
		public TemplateRow(AbstractReportTemplate source, String assignedTo, 
							boolean selected,  boolean trigger, boolean global)
		{
			this.source = source;
			this.assignedTo = assignedTo;
			this.selected = selected;
			this.global = global;
			this.trigger = trigger;
			// Fills the cache from the flags set just above; the field is still null here, so
			// getDisplayName builds the name.
			displayName = getDisplayName();
		}
		
		public void setSelected(boolean selected)
		{
			this.selected = selected; 
		}
		
		public boolean isSelected() 
		{
			return selected; 
		}		
		
		/**
		 * sets the trigger state of the template; a change resets the cached display name
		 * @param trigger if true, the template is shown as a trigger template
		 */
		public void setTrigger(boolean trigger)
		{
			// Clearing the cache only on a real change makes the next getDisplayName rebuild the
			// suffix; repeating the same value keeps the cached name.
			if (trigger != this.trigger)
			{
				displayName = null;
			}
			this.trigger = trigger;
		}
		public boolean isTrigger() { return trigger; }
		
		/**
		 * sets this template as a global template or not
		 */
		public void setGlobal(boolean global)
		{
			if (global != this.global)
			{
				displayName = null;
			}
			this.global = global;
		}
		public boolean isGlobal() { return global; }
		
		/**
		 * build a display name for report basing on type (global or trigger)
		 * of the report template
		 */
		public String getDisplayName() 
		{	
			// The suffix parts share one pair of brackets. For example, a template named Sales
			// that is both global and trigger gives "Sales ( G T )", where G and T are the two
			// bundle texts; a global-only template gives "Sales ( G )"; with neither flag the name
			// is left bare.
			if (displayName == null)
			{
				StringBuffer displayName = new StringBuffer(source != null ? source.getName() : "");
				
				boolean processType = false;
				if (isGlobal())
				{
					displayName.append(" ( ");
					displayName.append(Message.Arg(bundle, "global.template"));
					processType = true;
				}
				
				if (isTrigger())
				{
					if (processType)
					{
						displayName.append(" ");
					}
					else
					{
						displayName.append(" ( ");
						processType = true;
					}
					displayName.append(Message.Arg(bundle, "trigger.template"));
				}
				
				if (processType)
				{
					displayName.append(" )");
				}
				this.displayName = displayName.toString();
			}
			return displayName;
		}
		public AbstractReportTemplate getTemplate() 
		{ 
			return source; 
		}
		
		public void setAssignedTo(String assignedTo) 
		{
			this.assignedTo = assignedTo;
		}
		public String getAssignedTo() 
		{ 
			return assignedTo; 
		}
	}
	
	/**
	 * Every cell in a row holds the same TemplateRow object, and RowCellRenderer decides from the
	 * column index what to draw from it. Cells are not editable, so ticking goes through
	 * TableMouseListener.
	 */
	private class TemplatesTableModel extends AbstractTableModel
	{
		private ArrayList mData;
		private String[] mColumns;
				
		public TemplatesTableModel(Collection rowCollection)
		{		
			// During construction from buildTable the outer comparator is still null, so this
			// SetRows leaves the rows unsorted.
			SetRows(rowCollection);
			mColumns = new String[] {
					Message.Arg(bundle, "manager.templates"),
					Message.Arg(bundle, "assigned.header.footer")
				};
		}
		
		public void SetRows(Collection rowCollection)
		{
			// The same list object is kept and cleared, so the collection returned earlier by
			// getRows sees the new rows.
			if (mData == null)
			{
				mData = new ArrayList();
			}
			else
			{
				mData.clear();
			}
			if (rowCollection != null)
			{
				mData.addAll(rowCollection);
			}
			// Every row replacement is sorted by the current comparator, which keeps the table in
			// the order the header shows.
			Sort(comparator);
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
				
		public void Sort(Comparator comparator)
		{
			if (comparator == null)
				return;
			
			Collections.sort(mData, comparator);
		}
		
		public Collection getRows()
		{
			return mData;
		}
		
		/**
		 * Both columns report the same class so that JTable uses RowCellRenderer for every cell.
		 */
		public Class getColumnClass(int col)
		{
			return TemplateRow.rowClass;
		}
		
		public String getColumnName(int col)
		{
			return mColumns[col];
		}
		
		public int getColumnCount()
		{
			return mColumns.length;
		}
		
		public int getRowCount()
		{
			return mData.size();
		}
		
		/**
		 * The column argument is ignored: both cells of a row return the row object itself.
		 */
		public Object getValueAt(int row, int col)
		{
			return mData.get(row);
		}
	}
	
	/**
	 * The label and the check box are created once and handed back for every cell, so each render
	 * call has to reset the text, tooltip, tick state and colours.
	 */
	private static class RowCellRenderer implements TableCellRenderer
	{
		private JLabel label;
		private JCheckBox checkBox;
		private final static String notApplicableText = 
			Message.Arg(bundle, "n.a");
		
		public RowCellRenderer()
		{
			label = new JLabel();
			label.setOpaque(true);
			label.setBorder(BorderFactory.createEmptyBorder());
			
			checkBox = new JCheckBox();
		}
		
		public Component getTableCellRendererComponent(
								JTable table,
								Object value,
								boolean isSelected,
								boolean hasFocus,
								int row,
								int column)
		{
			TemplateRow tpl = (TemplateRow)value;
			// A null value gives a fresh empty label, so the shared components are not changed.
			if (tpl == null)
			{
				return new JLabel();
			}
			
			if (column == 1)
			{
				// Column 1 shows the assigned name; any other index draws the tick box with the
				// template's display name.
				return renderLabel(table, tpl, isSelected, hasFocus, row);
			}
			else
			{
				return renderCheckBox(table, tpl, isSelected, hasFocus, row);
			}
		}
		
		private JCheckBox renderCheckBox(JTable table, TemplateRow templateRow, 
			boolean isSelected, boolean hasFocus, int row)
		{
			AbstractReportTemplate report = templateRow.getTemplate();
			String displayName = templateRow.getDisplayName();
			checkBox.setText(displayName);
			String prefix = report.getPrefix();
			// The tooltip is cleared when there is no prefix, because the shared check box would
			// otherwise keep the previous row's tooltip.
			if (prefix != null && prefix.length() > 0)
			{
				checkBox.setToolTipText(prefix);
			}
			else
			{
				checkBox.setToolTipText(null);	
			}
			
			checkBox.setSelected(templateRow.isSelected());
			
			if (isSelected)
			{
				checkBox.setForeground(table.getSelectionForeground());
				checkBox.setBackground(table.getSelectionBackground());
			}
			else
			{
				checkBox.setForeground(table.getForeground());
				checkBox.setBackground(table.getBackground());
			}			
			return checkBox;
		}
		
		private JLabel renderLabel(JTable table, TemplateRow templateRow, 
								boolean isSelected, boolean hasFocus, int row)
		{
			String labelText = templateRow.getAssignedTo();
			if (labelText != null)
			{
				label.setText(labelText);
			}
			else
			{
				// A null name means no header and footer is assigned, so the bundle's n.a text is
				// shown instead.
				label.setText(notApplicableText);
			}

			if (isSelected)
			{
				label.setForeground(table.getSelectionForeground());
				label.setBackground(table.getSelectionBackground());
			}
			else
			{
				label.setForeground(table.getForeground());
				label.setBackground(table.getBackground());
			}
			return label;
		}
	}
	
	private static class RowComparator implements Comparator
	{
		/**
		 * column to sort by: 0 - template name, 1 - assigned to
		 */
		private int sortColumn = 0;
		private boolean ascending = true;
		
		public RowComparator()
		{
		}
		
		public void setSortColumn(int sortColumn)
		{
			this.sortColumn = sortColumn;
		}
		public int getSortColumn() 
		{ 
			return sortColumn; 
		}
		
		public void setAscending(boolean ascending)
		{
			this.ascending = ascending;
		}
		public boolean isAscending() 
		{ 
			return ascending; 
		}		
		
		public int compare(Object a, Object b)
		{
			TemplateRow ra = (TemplateRow)a;
			TemplateRow rb = (TemplateRow)b;
			
			// The sign is applied to the finished result, so in descending order the rows with no
			// assigned name move from first to last.
			int direction = ascending ? 1 : -1;
			int result = 0;
	
			if (sortColumn == 0)
			{
				result = ra.getDisplayName().compareToIgnoreCase(rb.getDisplayName());
			}
			else
			{
				// assigned templates
				String aName = ra.getAssignedTo();
				String bName = rb.getAssignedTo();
				// Rows with no assigned name sort before named ones in ascending order; names are
				// then compared ignoring case.
				if (aName == null && bName != null)
				{
					result = -1;
				}
				else if (aName != null && bName == null)
				{
					result = 1;
				}
				else if (aName == null && bName == null)
				{
					result = 0; // equal
				}
				else if (aName.equals(bName))
				{
					result = 0; // equal
				}
				else
				{
					result = aName.compareToIgnoreCase(bName);	
				}
				
				// equal assigned templates, differentiate by name
				if (result == 0 && aName != bName)
				{
					result = ra.getDisplayName().compareToIgnoreCase(rb.getDisplayName());
				}
			}			
			return result * direction;
		}
	}
	
	private class TableMouseListener extends MouseAdapter
	{
		public TableMouseListener()
		{			
		}
		
		/**
		 * A click toggles the row under the table's current selection, but only in the first
		 * column and only when a row is selected.
		 */
		public void mouseClicked(MouseEvent ev)
		{
			int column = templatesTable.getSelectedColumn();
			if (column != 0)
			{
				return;
			}
			
			int row = templatesTable.getSelectedRow();
			if (row == -1)
			{
				return;
			}
			
			TemplatesTableModel tableModel = (TemplatesTableModel)templatesTable.getModel();
			TemplateRow templateRow = (TemplateRow)tableModel.getValueAt(row, 0);
			if (templateRow == null)
			{
				return;				
			}
			
			// The toggle rule matches invertSelection. A newly ticked row shows this template's
			// name; an unticked row that showed it goes back to its stored header and footer name,
			// or to none.
			templateRow.setSelected(!templateRow.isSelected());	
			if (templateRow.isSelected())
			{
				// check and assign
				templateRow.setAssignedTo(template.getName());
			}
			else if (template.getName().equals(templateRow.getAssignedTo()))
			{
				// assigned and unchecked, was implicitly assigned to this template
				ReportSettings headerFooter = 
					templateRow.getTemplate().getHeaderFooter();
				if (headerFooter != null)
				{
					if (headerFooter.getId() == template.getId())
					{
						templateRow.setAssignedTo(null);
					}
					else
					{
						templateRow.setAssignedTo(headerFooter.getName());
					}
				}
				else
				{
					templateRow.setAssignedTo(null);
				}				
			}
			// Firing a full data change repaints both columns, since the tick and the assigned
			// name can change together.
			tableModel.fireTableDataChanged();
		}
	}	
	
	private class HeaderRenderer extends DefaultTableCellRenderer 
	{
		public HeaderRenderer()
		{
			super();
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}
		
		public Component getTableCellRendererComponent(
					JTable table, Object columnid, boolean isSelected, 
					boolean hasFocus, int row, int column)
		{
			// Invalid indexes, including any that make JTable throw, come back as -1, and the
			// header is drawn without text or icon changes.
			int idx = ConvertColumnIndexToModel(table, column);
			if (idx == -1)
			{
				return this;
			}			
			
			setText(columnid.toString());
			setFont(table.getTableHeader().getFont());
			
			// Only the sorted column gets an icon: the delete icon for ascending order and the
			// close icon for descending order.
			if (idx == comparator.getSortColumn())
			{
				if (comparator.isAscending())
				{
					setIcon(AbstractUserInterface.getDeleteIcon());
				}
				else
				{
					setIcon(AbstractUserInterface.getCloseIcon());
				}	
			}
			else
			{
				setIcon(null);
			}
			return this;
		}
		
		private int ConvertColumnIndexToModel(JTable table, int columnIndex)
		{
			if (table == null || columnIndex < 0)
			{
				return -1;
			}			
			
			try
			{
				return table.convertColumnIndexToModel(columnIndex);
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				return -1;
			}
		}
	}
	
	private class HeaderMouseListener extends MouseAdapter
	{
		public HeaderMouseListener()
		{
		}
		
		public void mouseClicked(MouseEvent ev)
		{
			// A click outside every column gives index -1, which convertColumnIndexToModel returns
			// unchanged, so the check below stops there.
			int index = 
				templatesTable.getColumnModel().getColumnIndexAtX(ev.getX());
			int column = templatesTable.convertColumnIndexToModel(index);
				
			if (ev.getClickCount() < 1 || column == -1)
			{
				return;
			}
			
			// A click on a new column sorts it ascending; a click on the current sort column flips
			// the direction. For example, with column 0 ascending, a click on column 1 gives
			// column 1 ascending, and a second click gives column 1 descending.
			if (column != comparator.getSortColumn())
			{
				comparator.setSortColumn(column);
				comparator.setAscending(true);
			}
			else
			{
				comparator.setAscending(!comparator.isAscending());
			}
				
			TemplatesTableModel tableModel = (TemplatesTableModel)templatesTable.getModel();
			// The rows are re-sorted in place, then the table and header repaint, so the new sort
			// icon appears. The new order is stored only if the user later presses Assign.
			tableModel.Sort(comparator);
			tableModel.fireTableDataChanged();
			templatesTable.getTableHeader().repaint();
		}
	}
	
	
	/**
	 * All three menu actions change only the row objects and repaint; nothing is saved until
	 * Assign.
	 */
	private class SelectAllAction extends AbstractAction
	{
		public SelectAllAction()
		{
			putValue(Action.NAME, Message.Arg(bundle, "sel.all"));
		}
		
		public void actionPerformed(ActionEvent ev)
		{
			setAllSelected(true);
		}
	}
	
	private class DeselectAllAction extends AbstractAction
	{
		public DeselectAllAction()
		{
			putValue(Action.NAME, Message.Arg(bundle, "reports.custom.deselect"));
		}
		
		public void actionPerformed(ActionEvent ev)
		{
			setAllSelected(false);
		}
	}
	
	private class InvertSelectionAction extends AbstractAction
	{
		public InvertSelectionAction()
		{
			putValue(Action.NAME, Message.Arg(bundle, "sel.invert"));
		}
		
		public void actionPerformed(ActionEvent ev)
		{
			invertSelection();
		}
	}
}
