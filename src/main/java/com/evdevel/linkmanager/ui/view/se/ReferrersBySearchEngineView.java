package com.evdevel.linkmanager.ui.view.se;

import com.evdevel.AbstractApplication;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.SearchEngineChart;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The referrers view of the search engine tool panel: the referrer URLs that the selected search
 * engines reported, with how many of them reported each one and when they last did. In full URL
 * mode (the OR operation) a referrer reported by any selected engine is listed; otherwise (the
 * intersection) only the referrers that every selected engine reported.
 */
public class ReferrersBySearchEngineView extends AbstractSectionPanel
{
	private final SearchEngineChart chart;
	private final UIOutputViewManager viewManager;
	private final AbstractUITreeInputPanel searchEnginePanel;
	private final ReferrersOutputPanel outputPanel;
	private final ReferrersTableModel tableModel = new ReferrersTableModel();
	private JTable table;
	private JPanel mainPanel;
	private boolean showFullUrl = true;
	private boolean dataChanged = true;

	public ReferrersBySearchEngineView(SearchEngineChart chart, UIOutputViewManager viewManager,
			AbstractUITreeInputPanel searchEnginePanel)
	{
		super(chart);
		this.chart = chart;
		this.viewManager = viewManager;
		this.searchEnginePanel = searchEnginePanel;
		outputPanel = new ReferrersOutputPanel(chart);
	}

	/** The icon of the view, as for the other views. */
	public String getTitle()
	{
		return "com/evdevel/ui/images/table.png";
	}

	public String getLabel()
	{
		return UserInterface.getMessage("referrers");
	}

	public JComponent getMainComponent()
	{
		if (mainPanel == null)
		{
			table = new JTable(tableModel);
			table.setAutoCreateRowSorter(true);
			mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		}
		return mainPanel;
	}

	public ChartBase getController()
	{
		return outputPanel;
	}

	/** The view has no tools of its own beside the tool panel's: an empty side (tool) panel. */
	public JPanel createSidePanel()
	{
		return new JPanel();
	}

	/** and an empty footer, which the view manager lays out beside the view selector */
	public JPanel createFooterPanel()
	{
		return new JPanel();
	}

	/** Puts the view in the project's output area, as the other views of the tool panel do. */
	public void refresh3()
	{
		((Project) chart.getProject()).setReportOutputView(chart, viewManager);
	}

	/** Any change the tool panel passes on makes the next refresh read the referrers again. */
	public void handleEvent(DataListener handler)
	{
		dataChanged = true;
	}

	public boolean isDataChanged()
	{
		return dataChanged;
	}

	/** true: referrers reported by any selected engine; false: by every selected engine. */
	public void setShowFullUrl(boolean full)
	{
		showFullUrl = full;
		dataChanged = true;
	}

	public boolean isShowFullUrl()
	{
		return showFullUrl;
	}

	/** Shows which of the selected search engines reported the selected referrer. */
	public void showReferencesDialog()
	{
		int row = table == null ? -1 : table.getSelectedRow();
		if (row < 0)
		{
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("no.sel.ref"),
					UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		ReferrerRow referrer = tableModel.getRow(table.convertRowIndexToModel(row));
		Vector names = new Vector();
		for (int i = 0; i < referrer.engineIds.size(); i++)
		{
			String name = Application.GetSearchEngineManager().getSearchEngineName((String) referrer.engineIds.get(i));
			names.add(name == null ? referrer.engineIds.get(i) : name);
		}
		JOptionPane.showMessageDialog(UserInterface.GetFrame(), new JScrollPane(new JList(names)), referrer.url,
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** The ids of the search engines selected in the tool panel's search engine list. */
	Vector getSelectedEngineIds()
	{
		Project project = (Project) chart.getProject();
		Hashtable idsByName = project.getSearchEngineIdsByName();
		String[] names = project.getSearchEngines();
		Vector ids = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			Object id = names[i] == null ? null : idsByName.get(names[i]);
			if (id != null)
				ids.add(id);
		}
		return ids;
	}

	static class ReferrerRow
	{
		String url;
		ArrayList engineIds = new ArrayList();
		int lastUpdate;
	}

	/**
	 * Rows of (URL id, path, domain, search engine id, last update date), one per referrer URL and
	 * engine, ordered by URL id; the rows of engines not selected are skipped.
	 */
	static class ReferrerResultSet extends AbstractResultSet
	{
		private final Vector rows = new Vector();
		private String lastId;
		private Vector engineIds = new Vector();

		void setEngineIds(Vector engineIds)
		{
			this.engineIds = engineIds;
		}

		protected boolean AddNewRow(String[] values)
		{
			if (!engineIds.contains(values[3]))
				return false;
			ReferrerRow row = rows.isEmpty() ? null : (ReferrerRow) rows.lastElement();
			if (row == null || !values[0].equals(lastId))
			{
				row = new ReferrerRow();
				row.url = toUrl(values[1], values[2]);
				rows.add(row);
				lastId = values[0];
			}
			row.engineIds.add(values[3]);
			row.lastUpdate = Math.max(row.lastUpdate, values[4] == null ? 0 : Integer.parseInt(values[4]));
			return false;
		}

		public void CleanupAll()
		{
			super.CleanupAll();
			rows.clear();
			lastId = null;
		}

		Vector getRows()
		{
			return rows;
		}

		private static String toUrl(String path, String domain)
		{
			try
			{
				return new DomainParser(path, domain).getUrl();
			}
			catch (Exception e)
			{
				return domain + path;
			}
		}
	}

	class ReferrersOutputPanel extends ChartBase
	{
		private final ReferrerResultSet results = new ReferrerResultSet();

		ReferrersOutputPanel(SearchEngineChart chart)
		{
			super(chart);
		}

		public AbstractResultSet getResultSet()
		{
			return results;
		}

		public int getCount()
		{
			return results.getRows().size();
		}

		public JulianDay getEndDay()
		{
			return null;
		}

		public int getStatus()
		{
			return STATUS_IDLE;
		}

		public void reset()
		{
			results.CleanupAll();
		}

		/** Reads the referrers of the selected engines and shows them in the table. */
		public void refresh()
		{
			Vector engineIds = getSelectedEngineIds();
			results.CleanupAll();
			results.setEngineIds(engineIds);
			if (!engineIds.isEmpty())
			{
				// Ignored referrers (status bit 2) are left out, as in the referrers by search
				// engine report.
				String sql = "select u.ID, u.URL, d.Domain, s.SearchEngineID, s.LastUpdateDate "
						+ "from GatheredReferrerToSE s, GatheredReferrerURL u, GatheredReferrerDomain d "
						+ "where s.URLID = u.ID and u.DomainID = d.ID and (u.status & 2) != 2 order by u.ID";
				try
				{
					query(sql, results);
				}
				catch (SQLite.Exception e)
				{
					AbstractApplication.log(Level.INFO, "Could not read the referrers by search engine", e);
				}
			}
			dataChanged = false;
			// the intersection keeps the referrers that every selected engine reported
			final Vector rows = new Vector();
			for (int i = 0; i < results.getRows().size(); i++)
			{
				ReferrerRow row = (ReferrerRow) results.getRows().get(i);
				if (showFullUrl || row.engineIds.size() == engineIds.size())
					rows.add(row);
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					tableModel.setRows(rows);
				}
			});
		}
	}

	class ReferrersTableModel extends AbstractTableModel
	{
		private Vector rows = new Vector();

		void setRows(Vector rows)
		{
			this.rows = rows;
			fireTableDataChanged();
		}

		ReferrerRow getRow(int index)
		{
			return (ReferrerRow) rows.get(index);
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return 3;
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return UserInterface.getMessage("referrer");
				case 1:
					return UserInterface.getMessage("engine");
				default:
					return UserInterface.getMessage("last.update");
			}
		}

		public Class getColumnClass(int column)
		{
			return column == 1 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column)
		{
			ReferrerRow r = getRow(row);
			switch (column)
			{
				case 0:
					return r.url;
				case 1:
					return Integer.valueOf(r.engineIds.size());
				default:
					return r.lastUpdate <= 0 ? "-" : Application.GetDateFormatter().format(new JulianDay(r.lastUpdate));
			}
		}
	}
}
