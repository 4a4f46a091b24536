/*
 * Shows which pages of the project's target sites each selected search engine reports as indexed,
 * one row per page and one check column per engine, with text filtering, header sorting, a row
 * popup menu and CSV export. loadData queries the project database for the selected websites and
 * engines, rewrites each indexed URL onto the target host known to the project, and groups the
 * results by that rewritten URL. populateTable turns each group into a LinkRow holding one flag
 * per engine, and RowTableModel keeps every row plus a filtered, sorted subset for display. The
 * filter pane and header clicks call reloadRows, which re-filters and re-sorts the stored rows
 * without querying again. update and reset persist and restore the sort column, sort order and
 * column widths in the project settings, and export writes the displayed rows on a background
 * task.
 */
package com.evdevel.linkmanager.ui.view.indexedpages;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Section panel whose visible content and data loading all live in the inner IndexedPagesPanel;
 * the outer class wires it into the host view and owns the filter, export and add-to-project
 * actions.
 */
public class IndexedPagesSEOverview extends AbstractSectionPanel {

	/**
	 * Chart controller holding the table; the constructor registers it with hostView, and
	 * getController hands it to the framework.
	 */
	private IndexedPagesPanel linkPanel;
	private IndexedPagesReport report;
	private TreePanel hostView;
	/**
	 * Built and cached by getFirstComponent; getMainComponent builds it on demand if it is still
	 * null.
	 */
	private JComponent centerPanel;
	/**
	 * Built by createSidePanel and returned again by createToolPanel, which builds it first if
	 * needed.
	 */
	private JPanel filterPanel;
	
	private UIOutputViewManager viewManager;
	/**
	 * Text filter read by matchesFilter; its FilterData hook re-filters the already loaded rows.
	 */
	private SimpleFilterPane filterPane;
	
	public static final int		MODE_ALL = 0;
	public static final int		MODE_FOUND = 1;
	public static final int		MODE_MISSING = 2;
	
	/**
	 * Resolved once, when the class loads, from the application resource bundle.
	 */
	public static final String lastChangeDateLabel = Message.Arg(Application.getResourceBundle(), "last.change.date");
	
	private static final String overwriteConfirmKey = "prj.targetOverwriteConfirmation";
	private static final String overwriteTitleKey = "prj.targetOverwriteTitle";
	/**
	 * Stored in application preferences, not in project settings, so the last export location is
	 * shared across projects.
	 */
	private static final String exportPathKey = "indexedPages.export.lastPath";
	private static final String userHome = System.getProperty("user.home");
	
    /**
     * The column index is appended to this prefix, so column 2's width is stored under
     * "IndexedPagesOvr.ColumnWidth2".
     */
    private static final String columnWidthKeyPrefix = "IndexedPagesOvr.ColumnWidth";
    private static final String sortColumnKey = "IndexedPagesOvr.SortCol";
    private static final String sortOrderKey = "IndexedPagesOvr.SortOrder";
	
	private static final ImageIcon upToDateIcon = UserInterface.loadIcon("com/evdevel/ui/images/up-to-date.png");
	private static final ImageIcon notFoundIcon = UserInterface.loadIcon("com/evdevel/ui/images/notfound.png");
	
	/**
	 * Hashtable key used by getFilterState and setFilterState.
	 */
	public static final String filterTextKey = "filter component text";
	
	/**
	 * linkPanel is created before filterPane, and FilterData reads the linkPanel field when it
	 * runs, so a filter change always reaches the current table.
	 */
	public IndexedPagesSEOverview(IndexedPagesReport report, UIOutputViewManager viewManager, TreePanel hostView) {
		super(report);
		this.report = report;
		this.hostView = hostView;
		this.viewManager = viewManager;
		linkPanel = new IndexedPagesPanel(this.report);
		hostView.addChart(linkPanel);
		filterPane = new SimpleFilterPane(AbstractApplication.getResourceBundle()) {
			@Override
			public void FilterData() {
				linkPanel.reloadRows();
			}
		};
	}
	
	/**
	 * No panel model; all data flows through linkPanel.
	 */
	@Override
	public PanelModel getModel() {
		return null;
	}

	@Override
	public JPanel createHeaderPanel() {
		JPanel empty = new JPanel();
		empty.setPreferredSize(new Dimension(0, 0));
		empty.setSize(0, 0);
		return empty;
	}

	@Override
	public JPanel createFooterPanel() {
		return createHeaderPanel();
	}

	@Override
	public ChartBase getController() {
		return linkPanel;
	}

	/**
	 * Builds a new wrapper on each call, but buildPanel returns its cached panel, so the same
	 * table view ends up in whichever wrapper was built last.
	 */
	@Override
	public JComponent getFirstComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(linkPanel.buildPanel(), BorderLayout.CENTER);
		centerPanel = panel;
		return centerPanel;
	}

	/**
	 * Help is attached on every call, not only when the panel is first built.
	 */
	@Override
	public JComponent getMainComponent() {
		if (centerPanel == null) {
			getFirstComponent();
		}
		
		report.attachSeReportHelp(centerPanel, 0);
		return centerPanel;
	}

	/**
	 * Left-aligned flow with no vertical gap; on Windows a 1-pixel empty border is added above and
	 * below the filter.
	 */
	@Override
	public JPanel createSidePanel() {
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		fl.setVgap(0);
		
		JPanel rightPanel = new JPanel(fl);
		rightPanel.add(filterPane);
		if (SystemInfo.isWindows()) {
	        rightPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		}
		
		JPanel container = new JPanel(new BorderLayout());
		container.add(rightPanel, BorderLayout.WEST);
		
		filterPanel = container;
		
		return filterPanel;
	}

	@Override
	public JPanel createToolPanel() {
		if (filterPanel == null) {
			createSidePanel();
		}
		report.attachExtraHelp(filterPanel);
		return filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager() {
		return viewManager;
	}

	/**
	 * Registers this section's output view manager with the project for the owning report.
	 */
	@Override
	public void refresh3() {
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), viewManager);
	}

	/**
	 * Restores sort state and column widths from project settings; update writes them back.
	 */
	@Override
	public void reset() {
		linkPanel.restoreColumnState();
	}

	/**
	 * Column state is put into the settings first, then the settings are saved, so the new widths
	 * reach storage.
	 */
	@Override
	public void update() {
		linkPanel.saveColumnState();
		report.getProject().getSettings().save();
	}

	@Override
	public String getTitle() {
		return "com/evdevel/ui/images/table2-blue.png";
	}

	@Override
	public String getLabel() {
		return Message.Arg(Application.getResourceBundle(), "indexed.pages.ovr");
	}
	
	/**
	 * Registers the output view and queues linkPanel as an action only once the host tree view
	 * reports it is done.
	 */
	public void apply() {
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), viewManager);
		if (hostView.isDone()) {
			getOwner().addAction(this.linkPanel);
		}
	}
	
	/**
	 * Always reports not done.
	 */
	public boolean isDone() {
		return false;
	}
	
	/**
	 * One table row; engineHits[i] belongs to the i-th engine id in the list the row was built
	 * with, which is shown in table column i+1.
	 */
	private class LinkRow {
		private String url;
		private boolean[] engineHits;
		
		public LinkRow(String url, boolean[] engineHits) {
			this.url = url;
			this.engineHits = engineHits;
		}
	}
	 
	/**
	 * Column 0 compares URLs ignoring case; every other column compares the engine flag, and a
	 * true flag sorts first when ascending. For example, with a.engineHits[0]=true and
	 * b.engineHits[0]=false, column 1 gives -1, and the result is flipped to 1 when descending.
	 */
	class LinkRowComparator extends com.evdevel.sorting.ColumnDescriptor {
		@Override
		protected int compareRows(Object obj1, Object obj2, int colIndex, boolean asc) {
			// A negative column, as columnAtPoint returns for a click outside any column, makes
			// every pair equal, so the stable sort keeps the existing order.
			if (colIndex < 0) {
				return 0;
			}
			LinkRow a = (LinkRow) obj1;
			LinkRow b = (LinkRow) obj2;

			int r = 0;

			
			switch (colIndex) {
			case 0:
				r = a.url.compareToIgnoreCase(b.url);
				break;
			default:
				r = (a.engineHits[colIndex-1] == b.engineHits[colIndex-1]) ? 0
					: (a.engineHits[colIndex-1]) ? -1 : 1;
			}
			return (asc ? r : -r);
		}
	}

	/**
	 * mLinks holds every row from the last load, mDisplayLinks holds the subset that passes the
	 * filter in sorted order, and mSearchEngines holds the engine ids that define columns 1 to n.
	 */
	class RowTableModel extends AbstractTableModel {
		
		private ArrayList mLinks;
		private ArrayList mDisplayLinks;
		private ArrayList mSearchEngines;
		
	 	public RowTableModel(ArrayList links, Comparator c, ArrayList engineIds) {
	 		SetData(links, c, engineIds);
	 	}
	 	
		/**
		 * Both lists are cleared in place before links are copied in. This is why reloadRows
		 * passes a copy of mLinks: passing mLinks itself would empty it before addAll.
		 */
		public void SetData(ArrayList links, Comparator c, ArrayList engineIds) {
			mSearchEngines = engineIds;
			if (mLinks == null) {
				mLinks = new ArrayList();
			} else {
				mLinks.clear();
			}
			if (mDisplayLinks == null) {
				mDisplayLinks = new ArrayList();
			} else {
				mDisplayLinks.clear();
			}
			
			// A null list, as the constructor passes, leaves both lists empty, and no filtering
			// runs.
			if (links != null) {
				mLinks.addAll(links);
				FilterLinks(c);
			}
		}
		
		public ArrayList GetAllData() {
			return mLinks;
		}

		public ArrayList GetDisplayData() {
			return mDisplayLinks;
		}
		
		public ArrayList GetSearchEngines() {
			return mSearchEngines;
		}
		
		/**
		 * Rebuilds the display list from all rows using the outer matchesFilter, then sorts it.
		 * Collections.sort is stable, so rows that compare equal keep their insertion order.
		 */
		public void FilterLinks(Comparator c) {
			mDisplayLinks.clear();
			for (int i = 0; i < mLinks.size(); i++) {
				LinkRow link = (LinkRow)mLinks.get(i);
				boolean shouldAdd = matchesFilter(link);
				
				if (shouldAdd) {
					mDisplayLinks.add(link);
				}
			}
			Collections.sort(mDisplayLinks, c);
		}
		
		/**
		 * The index is a position in the filtered, sorted display list, which is also the table's
		 * row index because the table installs no row sorter.
		 */
		public LinkRow GetLinkAt(int index) {
			return (LinkRow)mDisplayLinks.get(index);
		}
		
		public int getRowCount() {
			return mDisplayLinks.size();
		}

		public int getColumnCount() {
			// One URL column plus one column per engine id.
			return mSearchEngines.size() + 1;
		}

		/**
		 * A row index outside the display list returns null instead of throwing. Engine flags are
		 * boxed to Boolean, which matches getColumnClass, so BooleanRenderer draws them.
		 */
		public Object getValueAt(int row, int column) {
			LinkRow link = null;
			try {
				 link = (LinkRow)mDisplayLinks.get(row);
			} catch (Throwable e) {
				return null;
			}
			if (link == null) {
				return null;
			}
			
			switch (column) {
			case 0:
				return link.url;
			default:
				return link.engineHits[column - 1];
			}
	    }
		
		@Override
		public Class getColumnClass(int column) {
			switch (column) {
			case 0:
				return String.class;
			default:
				return Boolean.class;
			}
		}
		
		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.url");
			}
			ISearchEngine engine = Application.GetSearchEngineManager().getEngineById((Integer)mSearchEngines.get(column - 1));
			return engine.GetDisplayName(engine.GetName());
		}
	}
	
	class IndexedPagesPanel extends ChartBase implements InputChangeListener {
		private JPanel panel;
		private CustomScrollPane scrollPane;
		private JTable table;
		private LinkRowComparator comparator;
		/**
		 * Engine ids from the last loadData; reloadRows passes them back to SetData so the columns
		 * do not change on a re-filter.
		 */
		private ArrayList searchEngineIds = new ArrayList();
		/**
		 * Set in populateTable to the number of engines, not rows; it chooses the table's
		 * auto-resize mode.
		 */
		private int rowCount = -1;
		
		/**
		 * Starts sorted by the URL column with an empty model and no engine columns, until
		 * loadData runs.
		 */
		public IndexedPagesPanel(ToolPanelBase model) {
			super(model);
			comparator = new LinkRowComparator();
			comparator.setSortColumn(0);
			table = new JTable(new RowTableModel(null, comparator, new ArrayList()));

			table.addMouseListener(new PopupMouseListener() {
				@Override
				public void showPopup(MouseEvent e) {
					// Clicking a row while at most one row is selected makes that row the
					// selection. With several rows selected the selection is kept, so "add to
					// project" can act on all of them.
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
		    		if (row != -1 && table.getSelectedRowCount() <= 1) {
		    			table.getSelectionModel().clearSelection();
		    			table.getSelectionModel().addSelectionInterval(row, row);
		    		}
					// getSelectedRow returns the first selected row; that row's URL is used by
					// open and copy.
					int selectedRow = table.getSelectedRow();			
					if (selectedRow == -1) {
						return;
					}
					// event happened on selected row, display the popupmenu
					RowTableModel model = (RowTableModel)table.getModel();
					final LinkRow link = model.GetLinkAt(selectedRow);
					
					JPopupMenu popup = new JPopupMenu();
					
					JMenuItem openLink = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "open.in.browser"));
					openLink.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openInBrowser(link);
						}
					});
					popup.add(openLink);
					
					JMenuItem copyLink = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "copy.link"));
					copyLink.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							ClipboardUtil.copy(link.url);
						}
					});
					
					popup.add(copyLink);
					
					JMenuItem addToProj = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "add.pages.to.prj"));
					addToProj.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							// Adds every selected row, then notifies the project once after the
							// loop instead of once per page.
							int[] rows = table.getSelectedRows();
							for (int i = 0; i < rows.length; i++) {
								LinkRow addLink = model.GetLinkAt(rows[i]);
								addLinkToProject(addLink.url);
							}
							((Project) report.getProject()).notifyNewDataChanged();
						}
					});
					popup.add(addToProj);
					
					popup.add(createExportMenuItem());

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			});

			AbstractUserInterface.configureTable(table);
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowGrid(false);
			
			// Renderers are chosen by column class: Boolean for engine columns, String for the URL
			// column.
			table.setDefaultRenderer(Boolean.class, new BooleanRenderer());
			table.setDefaultRenderer(String.class, new StringRenderer());
			// Header renderer and header listener share the table's comparator, so the arrow icon
			// follows the current sort column and direction.
			table.getTableHeader().setDefaultRenderer(new HeaderRenderer(comparator));
			table.getTableHeader().addMouseListener(new HeaderSortListener(comparator));
			scrollPane = new CustomScrollPane(table, Color.white);
		}
		
		public void reloadRows() {
			RowTableModel model = ((RowTableModel)table.getModel());
			// Re-filters and re-sorts the stored rows against the current filter text and
			// comparator without querying the database.
			model.SetData(new ArrayList(model.mLinks), comparator, searchEngineIds);
			model.fireTableDataChanged();
		}

		public void repaintTable() {
			table.repaint();
		}

		/**
		 * With nothing saved, sorting is by column 0 ascending. Widths default to 500, except
		 * column 3, which defaults to 100; column 2, for example, gets 500.
		 */
		public void restoreColumnState() {
			if (comparator != null) {
				comparator.setSortColumn(report.getProject().getSettings().getInt(sortColumnKey, 0));
				comparator.setAscending(report.getProject().getSettings().getBoolean(sortOrderKey, true));
			}

			TableColumnModel colModel = table.getColumnModel();
			for (int c = 0; c < colModel.getColumnCount(); c++) {
				TableColumn col = colModel.getColumn(c);
				int defaultWidth = 500;
				if (c == 0) {
					defaultWidth = 500;
				} else if (c == 3) {
					defaultWidth = 100;
				} 
				int x = report.getProject().getSettings().getInt(columnWidthKeyPrefix + c, defaultWidth);
				col.setWidth(x);
				col.setPreferredWidth(x);
			}
		}

		/**
		 * Writes the sort column, sort order and each column's current width under its indexed
		 * key; update then saves the settings.
		 */
		public void saveColumnState() {
			if (comparator != null) {
				report.getProject().getSettings().putInt(sortColumnKey, comparator.getSortColumn());
				report.getProject().getSettings().putBoolean(sortOrderKey, comparator.isAscending());
			}

			TableColumnModel colModel = table.getColumnModel();
			for (int c = 0; c < colModel.getColumnCount(); c++) {
				TableColumn col = colModel.getColumn(c);
				report.getProject().getSettings().putInt(columnWidthKeyPrefix + c, col.getWidth());
			}
		}

		/**
		 * Built once and cached; filterPane is placed above the scrolling table.
		 */
		public JPanel buildPanel() {
			if (panel != null) {
				return panel;
			}
			panel = new JPanel(new java.awt.BorderLayout());
			JPanel upper = new JPanel(new BorderLayout());
			JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

			leftPanel.add(filterPane);
			upper.add(leftPanel, BorderLayout.WEST);
			panel.add(upper, BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);
			return panel;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		/**
		 * Builds rows keyed by target URL, each recording which engines found it. The selected
		 * entries are parsed as integer engine ids through toString. The database query runs with
		 * that list even when it is empty; only afterwards does an empty list fall back to all
		 * engine values of the report, for iteration and for the columns.
		 */
		@Override
		public void loadData() {
			Hashtable domains = new Hashtable();
			
			Project project = (Project)report.getProject();
			
			ArrayList selectedDates = report.getSelectedSes();
			ArrayList selectedEngines = new ArrayList();
			
			if (selectedDates != null) {
				for (Iterator i = selectedDates.iterator(); i.hasNext();) {
					Integer currentId = Integer.valueOf(i.next().toString());
					selectedEngines.add(currentId);
				}
			}
			
			ArrayList selectedWebsites;
			// The filtered website ids are passed to the query; if they are null, all URL ids of
			// the report are used for the loops below, but the query has already received null.
			IDPkSkObjectResultSet rs = project.getDatabase().loadIndexedPages(this, selectedWebsites = report.getFilteredItems(), selectedEngines);
			if (selectedWebsites==null) {
				selectedWebsites = report.getUrlIds();
			}
			
			// With no result set or no websites, domains stays empty, and the table is still
			// repopulated, with columns for the selected engines and no rows.
			if (rs != null && selectedEngines != null && selectedWebsites != null && selectedWebsites.size() > 0) {

				if (selectedEngines.size() == 0) {
					selectedDates = report.getSeValues();
					if (selectedDates != null) {
						for (Iterator i = selectedDates.iterator(); i.hasNext();) {
							Integer currentId = Integer.valueOf(i.next().toString());
							selectedEngines.add(currentId);
						}
					}
				}
				
				// For each website and engine pair, GetValues returns the indexed page URLs, or
				// null when there are none.
				for (Iterator i = selectedWebsites.iterator(); i.hasNext();) {
					Integer indexedWebsiteId = (Integer)i.next();
					for (int j = 0; j < selectedEngines.size(); j++) {
						Integer searchEngineId = (Integer)selectedEngines.get(j);
						Collection indexedPages = rs.GetValues(indexedWebsiteId, searchEngineId);
						if (indexedPages != null) {
							for (Iterator k = indexedPages.iterator(); k.hasNext();) {
								String url = (String)k.next();
								
								// A URL whose host does not map to a target domain of the project
								// yields null and is skipped.
								String domain = buildTargetUrl(url);
								if (domain == null) {
									continue;
								}
								
								// The same rewritten URL reported by several engines, or for
								// several websites, merges into one entry; foundEngines is a set,
								// so repeat hits add nothing.
								DomainEntry domainEntry = (DomainEntry)domains.get(domain);
								if (domainEntry == null) {
									domainEntry = new DomainEntry(domain);
									domains.put(domain, domainEntry);
								}
								domainEntry.foundEngines.add(searchEngineId);
							}
						}
					}
				}
			}
			
			// Stored before populateTable so later reloadRows calls reuse the same engine columns.
			searchEngineIds = selectedEngines;
			populateTable(domains, searchEngineIds);
		}
		
		/**
		 * Replaces the page's host with the host the project knows as a target, keeps the rest of
		 * the URL, and always rebuilds it with the http scheme and a "/" before the path. It
		 * returns null when the host has no alias set or no known target host.
		 */
		private String buildTargetUrl(String indexedPageUrl) {
			String domain = WebUtils.GetDomain(indexedPageUrl);
			
			Project proj = (Project)report.getProject();
			
			HashSet aliases = proj.getAliasManager().getAliasesFor(domain);
			if (aliases == null) {
				return null;
			}
			
			String cookedDomain = findCanonicalHost(proj, aliases, domain);
			if (cookedDomain == null) {
				return null;
			}
			
			String pathWithoutDomain = WebUtils.GetURLWithoutDomain(indexedPageUrl);
			
			return "http://" + cookedDomain + "/" + pathWithoutDomain;
		}
		
		/**
		 * Prefers the host itself when it is a target domain; otherwise it returns the first alias
		 * that is one, in HashSet iteration order, which Java leaves unspecified.
		 */
		private String findCanonicalHost(Project proj, HashSet aliases, String domain) {
			if (proj.getDatabase().getTargetDomainByName(domain) != null) {
				return domain;
			}

			// alias found in database; run through aliases and find first that exists
			for (Iterator j = aliases.iterator(); j.hasNext(); ) {
				String a = (String)j.next();
				if (proj.getDatabase().getTargetDomainByName(a) != null) {
					return a;
				}
			}

			// no actual host found for this target
			return null;
		}
		
		/**
		 * Each entry becomes a row with one flag per engine, in the order of searchEngines. For
		 * example, with engines [3, 7] and an entry found only by 7, engineHits is [false, true].
		 */
		private void populateTable(Hashtable domains, ArrayList searchEngines) {
			RowTableModel model = ((RowTableModel)table.getModel());
			
			ArrayList rowData = new ArrayList();
			
			for (Iterator i = domains.keySet().iterator(); i.hasNext();) {
				String domain = (String)i.next();
				DomainEntry entry = (DomainEntry)domains.get(domain);
				
				boolean[] engineHits = new boolean[searchEngines.size()];
				
				int index = 0;
				for (Iterator se = searchEngines.iterator(); se.hasNext();) {
					Integer searchEngine = (Integer)se.next();
					engineHits[index] = entry.foundEngines.contains(searchEngine);
					index++;
				}
				
				rowData.add(new LinkRow(entry.domain, engineHits));
			}
			
			rowCount = searchEngines.size();
			// SetData filters and sorts at once; the table learns of the change in the deferred
			// block below.
			model.SetData(rowData, comparator, searchEngines);
			// Runs on the event thread. The width of column 0 is read before
			// fireTableStructureChanged, because that call rebuilds the columns, and new widths
			// are applied after it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int width = 0;
					width = table.getColumnModel().getColumn(0).getWidth();
					if (width < 300) {
						width = 300;
					}
					model.fireTableStructureChanged();
					// Six engines or fewer fill the view width. More turn off auto-resize: column
					// 0 keeps its old width, at least 300, and a width above 1000 becomes 500,
					// while every engine column gets 150. For example, 8 engines and an old width
					// of 1200 give 500 + 8 × 150.
					if (rowCount <=6) {
						table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
					} else {
						table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
						if (width > 1000) {
							width = 500;
						}
						for (int col = 0; col < table.getColumnModel().getColumnCount(); col++) {
							if (col== 0) {
								table.getColumnModel().getColumn(col).setWidth(width);
								table.getColumnModel().getColumn(col).setPreferredWidth(width); 
							} else {
								table.getColumnModel().getColumn(col).setWidth(150);
								table.getColumnModel().getColumn(col).setPreferredWidth(150);
								}
						}
					}
					model.fireTableDataChanged();
					table.repaint();
					table.getTableHeader().repaint();
					table.getTableHeader().revalidate();
					table.revalidate();
				}
			});
		}
		
		@Override
		public int getStatus() {
			return -1;
		}
		
		/**
		 * This chart has no date range, so it has no start or end day.
		 */
		@Override
		public JulianDay getStartDay() {
			return null;
		}
		
		@Override
		public JulianDay getEndDay() {
			return null;
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		/**
		 * Asks the report to apply its filter to this panel; a database failure is logged at INFO
		 * level, and the table keeps its current rows.
		 */
		@Override
		public void reset() {
			try {
				report.applyFilter(this);
			} catch (SQLite.Exception e) {
				Application.log(Level.INFO, getName() + " failed to retrieve selected target IDs for the current date",
						e);
			}
		}
		
		/**
		 * Queues this panel as an action on the report, as onInputChanged does.
		 */
		public void requestRefresh() {
			report.addAction(this);
		}
		
		public void onInputChanged(InputChangedEvent ice) {
			report.addAction(this);
		}
		
		/**
		 * Returns the model's own display list, not a copy, so export writes the rows exactly as
		 * they are currently filtered and sorted.
		 */
		public ArrayList getDisplayRows() {
			return ((RowTableModel)table.getModel()).GetDisplayData();
		}
		
		public ArrayList getSearchEngineList() {
			return ((RowTableModel)table.getModel()).GetSearchEngines();
		}
	}
	
	/**
	 * Groups engine hits per rewritten URL; despite the field name, domain holds the full rebuilt
	 * URL.
	 */
	private class DomainEntry {
		private String domain;
		private IntHashSet foundEngines;
		
		public DomainEntry(String domain) {
			this.domain = domain;
			foundEngines = new IntHashSet();
		}
	}
	
	/**
	 * Opens the popup on a double click or on the platform's popup trigger.
	 */
	private abstract class PopupMouseListener extends com.evdevel.ui.util.PopupMouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				showPopup(e);
			}
		}

		@Override
		public void handlePopupEvent(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}
		
		public abstract void showPopup(MouseEvent e);
	}
	
	/**
	 * Writes the export file when the task runs, off the thread that chose the file.
	 */
	public class ExportTask extends BackgroundTask {
			private File file;
			
			public ExportTask(File file) {
				this.file = file;
			}
			@Override
			public void run()
			{
				writeExportFile(file);
			}
	}
	
    class HeaderSortListener extends MouseAdapter {
        private com.evdevel.sorting.ColumnDescriptor sorter;

        public HeaderSortListener(com.evdevel.sorting.ColumnDescriptor sorter) {
            this.sorter = sorter;
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
           // Sets the sort column to the clicked column, repaints the header so the arrow moves,
           // and re-sorts the stored rows through reloadRows.
           JTable table = ((JTableHeader) ev.getSource()).getTable();
           int c = table.columnAtPoint(ev.getPoint());
           sorter.setSortColumn(c);
           table.getTableHeader().repaint();
           
           linkPanel.reloadRows();
        }
    }
	
    class HeaderRenderer extends DefaultTableCellRenderer {
    	
        private com.evdevel.sorting.ColumnDescriptor mComparator;

        public HeaderRenderer(com.evdevel.sorting.ColumnDescriptor c) {
            mComparator = c;
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        /**
         * Shows the ascending or descending icon only on the comparator's current sort column, and
         * copies the header's colours and font. A null value renders as empty text.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    header.setMinimumSize(new Dimension(1, 20));
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());

                    Font font = header.getFont();
                    if (column != mComparator.getSortColumn()) {
                        setIcon(null);
                    } else {
                    	setIcon(mComparator.isAscending() ? AbstractUserInterface.getAscendingIcon() : AbstractUserInterface.getDescendingIcon());
                    }

                    setFont(font);
                }
            }
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }
    
    /**
     * Left-aligned text; unselected rows get the striped background from
     * ReportRenderer.rowBackground.
     */
    class StringRenderer extends DefaultTableCellRenderer {

    	@Override
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            Component label = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
           	
            setHorizontalAlignment(LEFT);
            
            if (!isSelected) {
            	setBackground(ReportRenderer.rowBackground(row, table.getBackground()));
            }
            
            return label;
    	}
    }
    
    /**
     * Draws an icon instead of text: the up-to-date icon for true and the not-found icon for
     * false. A null value returns before any icon is chosen.
     */
    class BooleanRenderer extends DefaultTableCellRenderer {

    	@Override
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            Component label = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
           	
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            setHorizontalAlignment(CENTER);
            setText("");
            
            if (!isSelected) {
            	setBackground(ReportRenderer.rowBackground(row, table.getBackground()));
            }
            
        	Boolean b = (Boolean)value;
        	if (b == null) {
                return label;
            }
			if (b.booleanValue()) {
				setIcon(upToDateIcon);
			} else {
				setIcon(notFoundIcon);
			}
            
            return label;
    	}
    }
    
	
	/**
	 * Clears the selection in the host view's tree.
	 */
	class SelectAllAction extends AbstractAction {
		public SelectAllAction() {
			putValue(SMALL_ICON, com.evdevel.ui.util.IconSet.SELECT_ALL);
			putValue(SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "select.all"));
		}
		
		public void actionPerformed(ActionEvent e) {
			hostView.getTree().clearSelection();
		}
	}
	
	private class SearchEngineItem {
		private String url;
		private ImageIcon icon;
	}

	/**
	 * Renders a SearchEngineItem as its URL text with its icon on a striped row; any other value
	 * gets the default rendering.
	 */
	class SEItemRenderer extends DefaultTableCellRenderer {

    	@Override
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
    		if (!(value instanceof SearchEngineItem)) {
    			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    		}
    		SearchEngineItem seItem = (SearchEngineItem)value;
            Component label = super.getTableCellRendererComponent(table, seItem.url, isSelected, hasFocus, row, col);
           	
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            setHorizontalAlignment(LEFT);
            setIcon(seItem.icon);
            
            if (!isSelected) {
            	setBackground(ReportRenderer.rowBackground(row, table.getBackground()));
            }
            
            return label;
    	}
    }
	
	/**
	 * The export item shows a feature-not-available message unless the license level is enterprise
	 * or higher.
	 */
	private JMenuItem createExportMenuItem() {
		JMenuItem exportMenu = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "button.export")); 
		exportMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!LicenseManager.isEnterpriseOrHigher())
				{
					UserInterface.DisplayFeatureNotAvailableMessage();
					return;
				}
				startExport();
			}
		});
		
		return exportMenu;
	}
	
	/**
	 * The file is chosen on the calling thread, and writing runs in an ExportTask; a cancelled
	 * dialog returns null and starts nothing.
	 */
	private void startExport() {
		File file = chooseExportFile();
		if (file == null) {
			return;
		}
		new ExportTask(file).start();
	}
	
	/**
	 * Opens at the last remembered path and allows files only. A name with no dot gets the CSV
	 * extension, so "pages" becomes "pages." plus that extension. For an existing file, the
	 * OK/Cancel dialog's OK matches YES_OPTION because Swing gives both the same value.
	 */
	private File chooseExportFile() {
		JFileChooser chooser = new JFileChooser(getLastExportPath());	
		
		chooser.setFileSelectionMode(0);
		int result = chooser.showSaveDialog(AbstractUserInterface.GetFrame());

		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		File selectedFile = chooser.getSelectedFile();
		if (selectedFile != null)
		{
			String path = selectedFile.getPath();
			/* if the file name has no extension, add the export extension. */
			if (selectedFile.getName().indexOf(".") == -1)
				selectedFile = new File(path + "." + ReportRenderer.csvExtension());
			if (selectedFile.exists())
			{
				if (JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), 
						AbstractApplication.getResourceBundle().getString(overwriteConfirmKey),
						AbstractApplication.getResourceBundle().getString(overwriteTitleKey),
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
					return null;
				}
			}
			rememberExportPath(selectedFile.getAbsolutePath());
		}
		
		return selectedFile;
	}
	

	/**
	 * Saves the full path of the chosen file, not only its directory.
	 */
	public void rememberExportPath(String path) {
		AbstractApplication.getPreferences().put(exportPathKey, path);
	}
	
	/**
	 * Falls back to the user's home directory when no export has been remembered.
	 */
	public String getLastExportPath()
	{
		String defaultValue = userHome;
		return AbstractApplication.getPreferences().get(exportPathKey, defaultValue);
	}
	
	/**
	 * With no displayed rows or no engines, the method returns before the file is opened, so no
	 * file is created. Otherwise it writes a header row with the quoted URL label and the quoted
	 * engine names, then one line per row. For two engines, a row [true, false] becomes "url",
	 * separator, "yes", separator, "no", each value quoted.
	 */
	private void writeExportFile(File file) {
		ArrayList rows = linkPanel.getDisplayRows();
		ArrayList engines = linkPanel.getSearchEngineList();
		
		if (rows.size() == 0 || engines.size() == 0) {
			return;
		}

		FileWriter out = null;

		try {
			out = new FileWriter(file);
			out.write('\"');
			out.write(UserInterface.getMessage("kw.analysis.url"));
			out.write('\"');
			for (int i = 0; i < engines.size(); i++) {
				out.write(ReportRenderer.csvSeparator());
				ISearchEngine engine = Application.GetSearchEngineManager().getEngineById(
						(Integer) engines.get(i));
				out.write('\"');
				out.write(engine.GetDisplayName(engine.GetName()));
				out.write('\"');
			}
			out.write(ReportRenderer.LINE_END);
			
			for (int i = 0; i < rows.size(); i++) {
				LinkRow link = (LinkRow) rows.get(i); 
				out.write('\"');
				out.write(link.url);
				out.write('\"');
				for (int j = 0; j < link.engineHits.length; j++) {
					out.write(ReportRenderer.csvSeparator());
					out.write('\"');
					out.write(link.engineHits[j]? UserInterface.getMessage("yes") : UserInterface.getMessage("no"));
					out.write('\"');
				}
				out.write(ReportRenderer.LINE_END);
			}
		} catch (Throwable e) {
			reportExportError(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch(Throwable e) {
					reportExportError(e);
				}
			}
		}
	}
	
	/**
	 * Logs, then shows the dialog through invokeLater, because the export runs off the event
	 * thread.
	 */
	private void reportExportError(final Throwable e) {
		Application.log(Level.WARNING, "Export failed", e);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), e.toString(), "",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	private void openInBrowser(LinkRow link) {
		AbstractApplication.GetBrowserOpener().openUrl(link.url);
	}
	
	/**
	 * Splits the URL into host and path, builds a target domain with fixed defaults (black colour,
	 * -1 ids, the default automatic-addition setting for that host), and hands both to the
	 * project's getPathIndex. The caller notifies the project once after all selected rows are
	 * added.
	 */
	private void addLinkToProject(String url) {
		String domain = WebUtils.GetDomain(url);
		String link = WebUtils.GetLinkWithoutDomain(url, domain);
		TargetDomain td = new TargetDomain(domain, Color.black, Integer.valueOf(-1), 
				Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), Integer.valueOf(-1), false, 0, null);
		
		
		TargetURLPath t = new TargetURLPath(link);
		Project proj = (Project)report.getProject();
		proj.getPathIndex(td, t);
	}
	
	private boolean matchesFilter(LinkRow link) {
		String text = filterPane.GetFilterText();
        if (text.length() > 0 && 
            link.url.toLowerCase().indexOf(
                text.toLowerCase()) == -1 && link.url.toLowerCase().indexOf(
                text.toLowerCase()) == -1) {
            return false;
        }

		return true;
	}
	
	/**
	 * Captures only the filter text, under filterTextKey.
	 */
	public Hashtable getFilterState() {
		Hashtable t = new Hashtable();
		t.put(filterTextKey, filterPane.GetFilterText());
		return t;
	}
	
	/**
	 * Restores the filter text, then queues a full reload through the report instead of only
	 * re-filtering the stored rows.
	 */
	public void setFilterState(Hashtable table) {
		filterPane.SetFilterText((String)table.get(filterTextKey));
		linkPanel.requestRefresh();
	}
}
