/*
 * Builds a Swing panel where the user enters a URL and a keyword, fetches the result URLs for that
 * keyword through a subclass, builds a KeywordEntry for each downloaded page in a background
 * thread, and shows category and item scores side by side in a tree table. The text fields and the
 * Analyze button feed GetAndSetData, whose worker thread collects entries and hands them to
 * AddToTable. AddToTable rebuilds the shared OverviewTableModel, and RefreshTable then redisplays
 * it on the event thread. The last URL, keyword, highlighted row and site list are kept in the
 * project database, so the next construction replays the previous table from entries the analysis
 * window already holds, without any download. Fixed column widths and the score or value display
 * mode are kept in application storage.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.AnalysisHistoryEntry;
import com.evdevel.keywordanalyzer.ChooseString;
import com.evdevel.keywordanalyzer.PageDownloader;
import com.evdevel.keywordanalyzer.WebsiteAnalysisWindow;
import com.evdevel.keywordanalyzer.overview.progress.ProgressDialog;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FixedColumnsTreeTable;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModelAdapter;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.AnalysisCategory;
import com.evdevel.util.keywordanalyzer.AnalysisItem;
import com.evdevel.util.keywordanalyzer.KeywordEntry;
import com.evdevel.util.keywordanalyzer.KeywordHeading;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * General overview, the panel on which optimization page overview tab is built
 */
public abstract class AbstractKeywordOptimizationOverview extends JPanel {
	/**
	 * Analysis window that supplies stored keyword entries for the replay path; it is asked to
	 * reload them after a network run.
	 */
	private WebsiteAnalysisWindow mKeyOptimization;	
	/**
	 * Wrapper around mTreeTable, the model and the adapter, built with the argument 2; its columns
	 * 0 and 1 are the widths SavePrefs persists, and it receives the empty model when the table is
	 * cleared.
	 */
	public FixedColumnsTreeTable mFixedTreeTable;
	public JTreeTable mTreeTable;
	
	/**
	 * Adapter for the real model; RefreshTheTable puts it back after a clear has swapped in an
	 * empty one.
	 */
	private TreeTableModelAdapter mTableModelAdapter;
	
	/**
	 * Single model shared by every run: AddToTable overwrites its headers, rows and root cells,
	 * and the score mode and highlighted row are set on it directly.
	 */
	private OverviewTableModel mTableModel;
	private JButton mOverviewAnalyze;
	private JTextField mOverviewURL, mOverviewKeyword;
	private JButton mOverviewURLSelectButton, mOverviewKeywordSelectButton;
	private JPanel mOverviewNorthPanel = null;
	private JPanel mOverviewBottomPanel = null;
	/**
	 * Raw lists of String; element 0 of each fills its text field when no previous value is
	 * stored, and the choose buttons offer the lists.
	 */
	private ArrayList mProjectURLs, mProjectKeywords;
	
	/**
	 * Key prefixes for the project database; kLastURL and kLastKeyword are suffixed with the
	 * application type, while the site position and top sites keys are not.
	 */
	private String kLastURL = "WebsiteAnalysis.Overview.LastURL";
	private String kLastKeyword = "WebsiteAnalysis.Overview.LastKeyword";
	private String kLastSitePos = "WebsiteAnalysis.Overview.LastSitePosition";
	private String kLastTopSites = "WebsiteAnalysis.Overview.LastTopSites";
	/**
	 * Localized text put in every cell that has no value, such as a bad column or a column before
	 * a row first appeared.
	 */
	public static final String kNotAvailable = Message.Arg(AbstractApplication.ds(), "n.a");

	private ResizeMenu mResizeMenu;
	private ScoreValueSwitchMenu mSwitchScoreValueMenu;
	
	/**
	 * Prefix for application storage keys; 0 and 1 are appended for the two saved column widths.
	 */
	private final String kFixedColSizesString = "KeywordOptimizationOverviewFixedColSize";
	
	/**
	 * The top panel must be built first, because building the bottom panel replays the last run,
	 * and that reads the keyword field. GetSESelectionPanel is abstract and is called during this
	 * constructor, so a subclass implementation runs before the subclass's own field initializers.
	 */
	public AbstractKeywordOptimizationOverview(ArrayList projectURLs, ArrayList projectKeywords, Window w, WebsiteAnalysisWindow keyOptimization) {
		mKeyOptimization = keyOptimization;
		mProjectURLs = projectURLs;
		mProjectKeywords = projectKeywords;		
		BuildOverviewTopPanel();
		BuildOverviewBottomPanel();
		
		// Column widths are written back when the given window closes, not when this panel is
		// removed.
		w.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				SavePrefs();
			}
		});
	}
	
	private void BuildOverviewTopPanel() {
		setLayout(new BorderLayout());
		
		// Empty strings are the defaults when the project lists are null or empty.
		String firstProjectURL = "", firstProjectKeyword = "";
		if (mProjectURLs != null && mProjectURLs.size() > 0)
			firstProjectURL = (String) mProjectURLs.get(0);
		if (mProjectKeywords != null && mProjectKeywords.size() > 0)
			firstProjectKeyword = (String) mProjectKeywords.get(0);
		
		// The key is kLastURL followed by the application type number, so each type keeps its own
		// last URL; when nothing is stored, the first project URL is shown.
		String url = AbstractApplication.GetCurrentProject().getDatabase().getString(kLastURL+AbstractApplication.GetApplicationType(), firstProjectURL);
		String keyword = AbstractApplication.GetCurrentProject().getDatabase().getString(kLastKeyword+AbstractApplication.GetApplicationType(), firstProjectKeyword);
		
		mOverviewURL = new JTextField(url);
		mOverviewKeyword = new JTextField(keyword);
		
		// Pressing Enter in either field starts a run directly, without the blank field check the
		// Analyze button makes.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GetAndSetData();
			}
		};
		mOverviewURL.addActionListener(l);
		mOverviewKeyword.addActionListener(l);
		
		mOverviewAnalyze = new JButton(Message.Arg(AbstractApplication.ds(), "analyze"));
		mOverviewAnalyze.setFocusable(false);
		mOverviewAnalyze.setIcon(IconSet.R);
		mOverviewAnalyze.setFont(mOverviewAnalyze.getFont().deriveFont(15.0f).deriveFont(Font.BOLD));
		
		mOverviewAnalyze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// The button starts a run only when both fields are non-empty after trimming;
				// otherwise it shows a warning dialog.
				String urlToShow = mOverviewKeyword.getText().trim();
				String keywordToShow = mOverviewURL.getText().trim();
				if (urlToShow.equals("") || keywordToShow.equals(""))
					JOptionPane.showMessageDialog(AbstractKeywordOptimizationOverview.this, AbstractUserInterface.getMessage("wa.single.warn"));
				else
					GetAndSetData();
			}
		});
		
		// Both choose buttons share this caption; each opens a ChooseString over the matching
		// project list and text field.
		String bCaption = GetChooseString();		
		mOverviewURLSelectButton = new JButton(bCaption);
		mOverviewURLSelectButton.setFocusable(false);
		mOverviewURLSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ChooseString(mProjectURLs, mOverviewURL, 
						AbstractKeywordOptimizationOverview.this, true);
			}
		});
		mOverviewKeywordSelectButton = new JButton(bCaption);
		mOverviewKeywordSelectButton.setFocusable(false);
		mOverviewKeywordSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ChooseString(mProjectKeywords, mOverviewKeyword, 
						AbstractKeywordOptimizationOverview.this, true);
			}
		});
		
		// Built only once; the null check stops a second call from adding another set of rows.
		if (mOverviewNorthPanel == null) {
			mOverviewNorthPanel = new JPanel(new GridBagLayout());
			mOverviewNorthPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			JPanel innerPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			// Row 0 holds the label, the URL field and its choose button; only the text field gets
			// weightx 1.0, so it takes all the extra width.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(2, 2, 2, 2);
			gbc.anchor = GridBagConstraints.WEST;
			innerPanel.add(new JLabel(Message.Arg(AbstractApplication.ds(), "wa.url")), gbc);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx++;
			gbc.weightx = 1.0D;
			innerPanel.add(mOverviewURL, gbc);
			gbc.weightx = 0.0D;
			gbc.gridx++;
			innerPanel.add(mOverviewURLSelectButton, gbc);
			
			gbc.gridy++;
			gbc.gridx = 0;			
			innerPanel.add(new JLabel(Message.Arg(AbstractApplication.ds(), "wa.keyword")), gbc);			
			gbc.gridx++;
			gbc.weightx = 1.0D;
			innerPanel.add(mOverviewKeyword, gbc);
			gbc.weightx = 0.0D;
			gbc.gridx++;		
			innerPanel.add(mOverviewKeywordSelectButton, gbc);
			
			// The panel returned by GetSESelectionPanel goes under the two input rows, and the
			// Analyze button sits alone on the east side.
			JPanel pnlInnerNorth = new JPanel(new BorderLayout(5, 3));
			pnlInnerNorth.add(innerPanel, BorderLayout.NORTH);
			pnlInnerNorth.add(GetSESelectionPanel(), BorderLayout.CENTER);
			
			mOverviewNorthPanel.setLayout(new BorderLayout(5, 5));
			mOverviewNorthPanel.add(pnlInnerNorth, BorderLayout.CENTER);
			JPanel pnlButtons = new JPanel(new BorderLayout(0, 10));
			pnlButtons.add(mOverviewAnalyze, BorderLayout.CENTER);
			mOverviewNorthPanel.add(pnlButtons, BorderLayout.EAST);
		}		
		
		
		add(mOverviewNorthPanel, BorderLayout.NORTH);
	}
	
	private void BuildOverviewBottomPanel() {
		// Guard so the table, its listeners and the replay of the last run are set up only once.
		if (mOverviewBottomPanel != null) return;
		
		mOverviewBottomPanel = new JPanel(new BorderLayout());
		// ovw tree
		mTableModel = new OverviewTableModel();
		// Tooltips appear only over column 0 and come from the row's OverviewNode; other columns,
		// and rows that are not nodes, show none.
		mTreeTable = new JTreeTable(mTableModel, null) {
			public String getToolTipText(MouseEvent evt) {
				TreeTableModelAdapter ttm = (TreeTableModelAdapter) getModel();
				int colAtPoint = columnAtPoint(evt.getPoint());
				if (colAtPoint != 0) return null;
				
				Object test = ttm.nodeForRow(rowAtPoint(evt.getPoint()));
				if (test instanceof OverviewNode) {
					OverviewNode an = (OverviewNode) test;
					return an.getTooltip();
				}
				
				return null;
			}
		};
		
		mTreeTable.getTree().setCellRenderer(new OverviewTreeRenderer(mTreeTable));
		mTableModelAdapter = new TreeTableModelAdapter(mTableModel, mTreeTable.getTree());
		// The model and adapter go to the wrapper together and are swapped together by
		// RefreshTheTable, so they must stay paired.
		mFixedTreeTable = new FixedColumnsTreeTable(mTreeTable, mTableModel, mTableModelAdapter, 2);
		mTreeTable.getTree().setRootVisible(true);

		// Both tables get an OverviewTableRenderer for String, each its own instance built on the
		// shared model, tree and adapter.
		mTreeTable.setDefaultRenderer(String.class, new OverviewTableRenderer(mTableModel, mTreeTable.getTree(), mTableModelAdapter));
		mFixedTreeTable.setDefaultRenderer(String.class, new OverviewTableRenderer(mTableModel, mTreeTable.getTree(), mTableModelAdapter));
		mFixedTreeTable.SetHeaderRenderer(new OverviewHeaderRenderer());

		mFixedTreeTable.setIntercellSpacing(new Dimension(0, 0));
		mFixedTreeTable.setShowGrid(false);
		// Single selection keeps one selected row, which the expand and collapse actions restore
		// by index.
		mFixedTreeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// One listener instance serves both tables, so they share one popup menu that is built on
		// first use.
		TableContextMenuListener tableContextListener = new TableContextMenuListener();
		mFixedTreeTable.addMouseListener(tableContextListener);
		mTreeTable.addMouseListener(tableContextListener);

		mFixedTreeTable.setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);

		// On this header, only a double left click over column index 1 opens a page: the model's
		// column URL at index 0, URL encoded, in the browser.
		mTreeTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1) return;
				TableColumnModel colModel = mTreeTable.getColumnModel();
				int colIndexAtX = colModel.getColumnIndexAtX(e.getX());
				if (colIndexAtX == -1 || colIndexAtX != 1) return;
				AbstractApplication.GetBrowserOpener().openUrl(WebUtils.EncodeURL(mTableModel.getColumnUrl(0)));
			}
		});

		// On this header, the model URL index is the clicked header index plus one, so header 0
		// opens column URL 1.
		mFixedTreeTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {				
				if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1) return;
				TableColumnModel colModel = mFixedTreeTable.getColumnModel();
				int colIndexAtX = colModel.getColumnIndexAtX(e.getX());
				if (colIndexAtX == -1) return;
				AbstractApplication.GetBrowserOpener().openUrl(WebUtils.EncodeURL(mTableModel.getColumnUrl(colIndexAtX + 1)));
			}
		});
		mOverviewBottomPanel.add(mFixedTreeTable.GetDisplayComponent(), BorderLayout.CENTER);
		
		add(mOverviewBottomPanel, BorderLayout.CENTER);
		
		// Order matters: RefreshTheTable calls mResizeMenu.refreshColumns, and constructing
		// ScoreValueSwitchMenu already triggers a refresh, so the resize menu must exist first.
		mResizeMenu = new ResizeMenu(mFixedTreeTable);
		mSwitchScoreValueMenu = new ScoreValueSwitchMenu();
		
		// Widths are applied before the replay, so the first display already uses the stored
		// widths or the defaults 300 and 180.
		LoadPrefs();
		GetAndSetDataForFirstTime();
		
		mOverviewBottomPanel.revalidate();
	}
	
	public OverviewTableModel GetOverviewTreeTableModel() { return mTableModel; }
	
	/**
	 * Opens the shared context menu on a right click; a button 3 press with one click and any
	 * button 3 release both call showPopupMenu.
	 */
	private class TableContextMenuListener extends MouseAdapter {
		private JPopupMenu popupMenu;
		private ExpandAllAction expandAllAction = null;
		private CollapseAllAction collapseAllAction = null;
		
		public void mousePressed(final MouseEvent e) {			
			if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) showPopupMenu(e);
		}
		
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) showPopupMenu(e);
		}
		
		/**
		 * The row under the pointer is read from mTreeTable; when there is no tree path for it, as
		 * when rowAtPoint returns -1 off the rows, no menu is shown. The menu is built once and
		 * reused, and the clicked row is then selected.
		 */
		private void showPopupMenu(final MouseEvent e) {
			final int selectedRow = mTreeTable.rowAtPoint(e.getPoint());
			if (mTreeTable.getTree().getPathForRow(selectedRow) == null) return;			
			
			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
				popupMenu.add(mSwitchScoreValueMenu);
				popupMenu.addSeparator();
				addExpandCollapseActions(popupMenu);				
				popupMenu.addSeparator();
				popupMenu.add(mResizeMenu.getMenu());
			}
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			mTreeTable.changeSelection(selectedRow, 0, false, false);
		}
		
		private void addExpandCollapseActions(JPopupMenu menu) {
			if (expandAllAction == null) expandAllAction = new ExpandAllAction();
			menu.add(expandAllAction);
			if (collapseAllAction == null) collapseAllAction = new CollapseAllAction();
			menu.add(collapseAllAction);
		}
	}
	
	/**
	 * Callable from worker threads: off the event dispatch thread the refresh is queued with
	 * invokeLater, and on it the refresh runs at once. With clearAll true the display is emptied;
	 * with false the shared model is shown again.
	 */
	public void RefreshTable(final boolean clearAll) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					RefreshTheTable(clearAll);
				}
			});
		} else {
			RefreshTheTable(clearAll);
		}				
	}
	
	/**
	 * clearAll shows a new empty model and adapter without touching mTableModel, so the real data
	 * outlives a clear; false reattaches mTableModel and mTableModelAdapter. Either way every node
	 * is expanded and the resize menu's column list is rebuilt.
	 */
	private synchronized void RefreshTheTable(boolean clearAll) {
		OverviewTableModel model = clearAll ? OverviewTableModel.createEmptyModel() : mTableModel;
		TreeTableModelAdapter adapter = clearAll ?
				TreeTableModelAdapter.GetEmptyModelFor(model) :
				mTableModelAdapter; 
		mFixedTreeTable.SetModel(model, adapter);
		mTreeTable.expandAllNodes();
		
		mResizeMenu.refreshColumns();
	}
	
	/**
	 * Expands every node, then reselects the row of the previously selected path, since row
	 * indices shift when nodes expand.
	 */
	private class ExpandAllAction extends AbstractAction {
		public ExpandAllAction() {
			putValue(Action.NAME, Message.Arg(AbstractApplication.ds(), "expand"));   
		}
		
		public void actionPerformed(ActionEvent evt) {
			if (mTreeTable == null) return;
			mTreeTable.expandAllNodes();
			TreePath path = mTreeTable.getTree().getSelectionPath();
			mTreeTable.expandAllNodes();
			int row = mTreeTable.getTree().getRowForPath(path);
			mTreeTable.getSelectionModel().setSelectionInterval(row, row);
			mTreeTable.repaint();
		}
	}   
	
	/**
	 * Collapses the selected node, or the parent of a selected leaf, and every row below it, then
	 * reselects that node; nothing happens without a selection.
	 */
	private class CollapseAllAction extends AbstractAction {
		public CollapseAllAction() {
			putValue(Action.NAME, Message.Arg(AbstractApplication.ds(), "collapse"));
		}
		
		public void actionPerformed(ActionEvent evt) {
			if (mTreeTable == null) return;
			JTree tree = mTreeTable.getTree();
			if (tree == null) return;
			TreePath path = tree.getSelectionPath();
			if(path == null) return;
			if (mTableModel.isLeaf(path.getLastPathComponent()) == true) { path = path.getParentPath(); }
			int row = tree.getRowForPath(path);
			if (row == -1) return;
			int rowsToRemove = tree.getRowCount();
			// Collapsing a row only shifts the rows after it, so walking from the last row upward
			// keeps every index still to be visited valid; rows above the target row are left as
			// they are.
			for (int i = rowsToRemove - 1; i >= row; i--) { tree.collapseRow(i); }
			tree.setSelectionPath(path);
			mTreeTable.getSelectionModel().setSelectionInterval(row, row);
			mTreeTable.repaint();
		}
	}

	/**
	 * Two check items used as exclusive choices between score and value display; the choice is
	 * kept in application storage, so it applies to every project.
	 */
	private class ScoreValueSwitchMenu extends JMenu {
		private JCheckBoxMenuItem score = new JCheckBoxMenuItem(Message.Arg(AbstractApplication.ds(), "score"));
		private JCheckBoxMenuItem value = new JCheckBoxMenuItem(Message.Arg(AbstractApplication.ds(), "value"));
		
		private String KScoreValueSwitchString = "KeyOptimizOvervScoreValueSwitchMode";
		
		/**
		 * The stored mode is read with false, meaning value mode, as the default, and is applied
		 * through SaveValue, which writes the same value back and refreshes the table.
		 */
		public ScoreValueSwitchMenu() {
			super(Message.Arg(AbstractApplication.ds(), "view.menu"));
			BuildUI();
			boolean currentModeIsScore = 
				AbstractApplication.GetApplicationStorage().getBoolean(KScoreValueSwitchString, false);
			SaveValue(currentModeIsScore);
			
		}
		
		/**
		 * Selects exactly one of the two checks, passes the mode to the model and redisplays it
		 * without clearing.
		 */
		private void SaveValue(boolean isScore) {
			AbstractApplication.GetApplicationStorage().setBoolean(KScoreValueSwitchString, isScore);
			score.setSelected(isScore);
			value.setSelected(!isScore);
			mTableModel.setScoreMode(isScore);
			RefreshTable(false);
		}
		
		private void BuildUI() {
			AbstractUserInterface.configureMenuMargin(this);
			score.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {					
					SaveValue(true);
				}
			});
			value.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SaveValue(false);
				}
			});
			this.add(score);
			this.add(value);
		}
	}
		
	public String GetCurrentKeyword() { return mOverviewKeyword.getText().trim(); }
	public abstract JPanel GetSESelectionPanel();
	/**
	 * Returns the URL strings for the keyword; a null or empty list ends a run with a no results
	 * message.
	 */
	public abstract ArrayList GetTopURLs(String keyword);
	/**
	 * Logs the localized URL error as a warning, with the throwable when one is given.
	 */
	protected void ShowURLsError(Throwable t) {
		if (t != null)
			AbstractApplication.logMessage(Level.WARNING, 
					Message.Arg(AbstractApplication.ds(), "keyword.optimization.overview.url.error"), t);
		else 
			AbstractApplication.logMessage(Level.WARNING, 
					Message.Arg(AbstractApplication.ds(), "keyword.optimization.overview.url.error"));
	}
	
	/**
	 * Rebuilds the last table without network access, from the stored site list and the keyword
	 * entries the analysis window already holds. -2 is the default that means no run was stored,
	 * and then nothing is shown.
	 */
	public void GetAndSetDataForFirstTime() {
		int lastSitePos = AbstractApplication.GetCurrentProject().getDatabase().getInt(kLastSitePos, -2);		
		if (lastSitePos == -2) return;
		
		final String keyword = mOverviewKeyword.getText().trim();
		final ArrayList topSites = new ArrayList();		
		// The saved string ends each URL with a newline, and split drops trailing empty strings,
		// so "a.com\nb.com\n" gives two sites; an empty stored string still yields one empty site.
		String[] topSitesSet = AbstractApplication.GetCurrentProject().getDatabase().getString(kLastTopSites, "").split("[\\n\\r]");		
		for (String site : topSitesSet) { topSites.add(site); }		
		final int lastSitePosFinal = lastSitePos;
		
		
		Thread r = new Thread() {			
			public void run() {
				// draw saved highlighted row
				GetOverviewTreeTableModel().setHighlightedRow(lastSitePosFinal);
				// Column heads are the localized results label followed by each saved site, in the
				// order in which they were saved.
				ArrayList  columnHeads = new ArrayList();
				columnHeads.add(Message.Arg(AbstractApplication.ds(), "nr.results"));
				for (int i = 0; i < topSites.size(); i ++) columnHeads.add(topSites.get(i));
				
				boolean[] badColumns = new boolean[topSites.size()];
				ArrayList keywords = mKeyOptimization.getKeywordItems();
				// Maps each URL to the index of its first entry with the same keyword; later
				// duplicates are ignored. Example: entries (k,a), (k,a), (j,b) with keyword k give
				// {a=0}.
				HashMap uniqueMatches = new HashMap();
				
				for (int i = 0; i < keywords.size(); i++) {
					String url = ((KeywordEntry) keywords.get(i)).getUrl();					
					if (((KeywordEntry) keywords.get(i)).getKeyword().equals(keyword) && !uniqueMatches.containsKey(url))
						uniqueMatches.put(url, i);
				}
				
				ArrayList items = new ArrayList();
				for (int i = 0; i < topSites.size(); i++) {
					KeywordEntry item = null;
					// A site with no stored entry becomes a bad column holding a placeholder entry
					// with rank 0 and no file; if that constructor throws, null is added, and
					// AddToTable fills the column with n.a cells.
					Integer index = (Integer) uniqueMatches.get(topSites.get(i));
					if (index != null) item = (KeywordEntry) keywords.get(index.intValue());
					if (item == null) {
						badColumns[i] = true;
						try {
							item = new KeywordEntry(keyword, (String) topSites.get(i), 
								AbstractApplication.GetDefaultProxySettings(), 
								(byte) 0, null, AbstractApplication.du(), AbstractApplication.ds());
						} catch (Exception e) {
							AbstractApplication.logMessage(Level.WARNING, "Placeholder entry could not be built for " + topSites.get(i), e);
						}
					}
					
					items.add(item);
				}
				File testF = null;
				AddToTable(items, badColumns, columnHeads);						
			}
		};
		
		// clear table
		RefreshTable(true);
		// The table is cleared just before the worker starts; the worker then fills the shared
		// model and has it redisplayed on the event thread.
		r.start();
	}
	
	// loads data from network
	public void GetAndSetData() {
		// The URL loses its protocol and is written back into the field, and both values are saved
		// under the application type keys before any download.
		final String keyword = mOverviewKeyword.getText().trim();
		final String url = WebUtils.GetURLWithoutProtocol(mOverviewURL.getText().trim());
		mOverviewURL.setText(url);	
		int type = AbstractApplication.GetApplicationType();
		AbstractApplication.GetCurrentProject().getDatabase().setString(kLastURL+type, url);		
		AbstractApplication.GetCurrentProject().getDatabase().setString(kLastKeyword+type, keyword);
				
		// Requires the panel's root to be a Frame, or the cast throws; the dialog starts the
		// worker and shows progress for each site.
		final ProgressDialog progress = new ProgressDialog((Frame) SwingUtilities.getRoot(this));
		final AbstractKeywordOptimizationOverview obj = AbstractKeywordOptimizationOverview.this;
		
		Thread r = new Thread() {			
			public void run() {				
				ArrayList topSites = obj.GetTopURLs(keyword);
				// No results ends the run: the dialog stops and a message is shown, and the table
				// stays cleared.
				if (topSites == null || topSites.size() == 0) {
					progress.Stop();
					JOptionPane.showMessageDialog(obj, Message.Arg(AbstractApplication.ds(), "wa.noresults"));	        
					return;
				}
				// Strips the protocol from every result and removes each one equal to the user's
				// URL, recording its index plus one as the highlighted row; j-- keeps the next
				// element from being skipped after a removal. Example: a.com with results b.com,
				// a.com, c.com sets row 2 and leaves b.com and c.com.
				GetOverviewTreeTableModel().setHighlightedRow(-1);
				if (topSites.size() > 0)
					for (int j = 0; j < topSites.size(); j++) {
						topSites.set(j, WebUtils.GetURLWithoutProtocol((String) topSites.get(j)));
						if (url.equals(topSites.get(j))) {
							GetOverviewTreeTableModel().setHighlightedRow(j + 1);
							topSites.remove(j);
							j--;
						}
					}
				
				// highlighted row
				AbstractApplication.GetCurrentProject().getDatabase().setInt(kLastSitePos, 
					GetOverviewTreeTableModel().getSelectedRow());
				
				// save top sites
				topSites.add(0, url);
				// The row saved just above comes from the model's getSelectedRow and becomes the
				// replay position. The user's URL is then put first and the list is saved one URL
				// per newline, so the example stores a.com, b.com, c.com, which the replay reads
				// back in that order.
				StringBuffer sbtopSites = new StringBuffer();
				for (Iterator i = topSites.iterator(); i.hasNext(); ) {
					sbtopSites.append((String) i.next()).append("\n");
				}
				AbstractApplication.GetCurrentProject().getDatabase().setString(kLastTopSites, sbtopSites.toString());
				
				    		
				// Heads are the results label and then every site, the user's first, so entry i
				// lines up with head i+1.
				final ArrayList  columnHeads = new ArrayList();
				columnHeads.add(Message.Arg(AbstractApplication.ds(), "nr.results"));
						    
				for (int i = 0; i < topSites.size(); i ++)
					columnHeads.add(topSites.get(i));
				// Each IsStopped check lets a cancel end the worker; the table then stays cleared
				// and nothing is added.
				if (progress.IsStopped()) return;
				
				progress.SetURLItems(topSites);				
				ArrayList items = new ArrayList();
				
				for (int i = 0; i < topSites.size(); i++) {
					if (progress.IsStopped()) return;
					String testURL = (String) topSites.get(i);
					try {																
						progress.SetPageStep(i, 0);
						// Each page gets a 20 second timeout; a null file is turned into an
						// exception so it takes the same path as a failed download.
						PageDownloader pd = new PageDownloader(-1, testURL, false);
						pd.downloadWithTimeoutSeconds(20);
							
						File testF = pd.getDownloadFile();
						if (testF == null) {
							throw new NullPointerException("The downloaded file is null for webpage: " + testURL);
						}
						progress.SetPageStep(i, 1);
						if (progress.IsStopped()) return;
							
						// The URL rank is cast to byte, so values outside -128 to 127 wrap.
						KeywordEntry ai = new  KeywordEntry(keyword, testURL,
								AbstractApplication.GetDefaultProxySettings(),
								(byte)pd.getUrlRank(), testF, AbstractApplication.du(), AbstractApplication.ds());
						items.add(ai);
						
						// also save the analysis to the project
						AnalysisHistoryEntry ahe = new AnalysisHistoryEntry();
						ahe.addEntry(ai);

						AbstractProject.readProjectData(
								AbstractApplication.GetCurrentProject().getDatabase().getDatabaseOperation(), ahe);
						
					} catch (Exception exc1) {
						// A failed site is recorded as a bad column and still gets a placeholder
						// entry with rank 0, so later entries keep their column positions; if that
						// also fails, null keeps the slot.
						progress.AddBadColumn(i); // persist on exception
						try { items.add(new KeywordEntry(keyword, testURL, 
								AbstractApplication.GetDefaultProxySettings(), (byte) 0, null, AbstractApplication.du(), AbstractApplication.ds()));
						} catch (Exception e) { items.add(null); }
						
					}
				}
				
				// The table is filled before the dialog stops, and the analysis window then
				// reloads its keyword items.
				AddToTable(items, progress.GetBadColumns(), columnHeads);							
				progress.Stop();
				
				mKeyOptimization.loadKeywordItems();
			}
		};		
		
		// clear table
		RefreshTable(true);
		progress.Start(r);
	}
	
	public String GetChooseString() {
		return Message.Arg(AbstractApplication.ds(), "button.choose") + "...";
	}

	/**
	 * Builds one top level row per category and one child row per non-heading item, keyed by
	 * localized name, and appends one cell per entry in order, so cell i+1 of every row belongs to
	 * items[i]. A row first seen at entry i is padded with i n.a cells. Nothing changes when items
	 * is null or empty.
	 */
	private void AddToTable(ArrayList items, boolean[] badColumns, ArrayList columnHeads) {
		HashMap catMap = new HashMap();
		ArrayList cats = new ArrayList();
		// add totals
		ArrayList totals = new ArrayList();
		totals.add(new OverviewCell(Message.Arg(AbstractApplication.ds(), "totals")));

		if (items != null && items.size() != 0) {
			for (int i = 0; i < items.size(); i++) {
				KeywordEntry item = (KeywordEntry) items.get(i);
				// A null entry adds an n.a cell to every row created so far, categories and items
				// alike, and to the totals.
				if (item == null) {
					for (Iterator j = catMap.values().iterator(); j.hasNext();)
						((OverviewNode) j.next()).addCell(new OverviewCell(kNotAvailable));
					totals.add(new OverviewCell(kNotAvailable));
					continue;
				}
				for (Iterator j = item.getCategories().iterator(); j.hasNext();) {
					AnalysisCategory ac = (AnalysisCategory) j.next();
					String ttl = Message.Arg(AbstractApplication.ds(), ac.getName());
					OverviewNode n = (OverviewNode) catMap.get(ttl);
					if (n == null) {
						n = new OverviewNode();
						n.addCell(new OverviewCell(ttl));
						// Example: a category first seen at the third entry gets its name cell and
						// two n.a cells before its own value.
						for (int p = 0; p < i; p++) n.addCell(new OverviewCell(kNotAvailable));
						cats.add(n);
						catMap.put(ttl, n);
					}

					// For a bad column the category row is still created, but its cell shows n.a
					// instead of the category value.
					if (badColumns[i])
						n.addCell(new OverviewCell(kNotAvailable));
					else
						n.addCell(new OverviewCell(Integer.valueOf(ac.getValue()), null));

					for (Iterator k = ac.getItems().iterator(); k.hasNext();) {
						AnalysisItem ai = (AnalysisItem) k.next();
						// Headings get no row of their own and are skipped.
						if (ai instanceof KeywordHeading) continue;
						String ttl2 = Message.Arg(AbstractApplication.ds(), ai.getName());
						OverviewNode n2 = (OverviewNode) catMap.get(ttl2);
						if (n2 == null) {
							n2 = new OverviewNode();
							n2.addCell(new OverviewCell(ttl2));
							for (int p = 0; p < i; p++) n2.addCell(new OverviewCell(kNotAvailable));
							catMap.put(ttl2, n2);
							n.addChild(n2);
							n2.setType(ai.getType());
						}

						if (badColumns[i])
							n2.addCell(new OverviewCell(kNotAvailable));
						else {
							// The item score is truncated to int, and its description goes into
							// the same cell.
							n2.addCell(new OverviewCell(Integer.valueOf((int)ai.getScore()), ai.getDescription()));
						}
					}
				}

				// The totals row gets the entry's rank, or n.a for a bad column.
				if (badColumns[i])
					totals.add(new OverviewCell(kNotAvailable));
				else
					totals.add(new OverviewCell(Integer.valueOf(item.getRank()), null));
			}

			// Headers, category rows and the totals as the root's cells replace the previous
			// content of the shared model, and the display is then refreshed without clearing.
			GetOverviewTreeTableModel().setColumnHeaders(columnHeads);
			GetOverviewTreeTableModel().setRows(cats);
			((OverviewNode) GetOverviewTreeTableModel().getRoot()).setCells(totals);
			
			RefreshTable(false);
		}
	}
	
	// Preferences support
	/**
	 * saves prefs for: - ovw table fixed column widths  
	 */
	public void SavePrefs() {
		// Only columns 0 and 1 of the fixed table are saved, under the prefix with 0 or 1
		// appended, in application storage rather than in the project.
		AbstractApplication.GetApplicationStorage().setInt(kFixedColSizesString + 0, 
				mFixedTreeTable.GetColumnWidth(0));
		AbstractApplication.GetApplicationStorage().setInt(kFixedColSizesString + 1, 
				mFixedTreeTable.GetColumnWidth(1));
	}
	
	/**
	 * loads prefs for: - ovw table fixed column widths
	 *
	 */
	public void LoadPrefs() {
		// Falls back to 300 and 180 when no width is stored.
		mFixedTreeTable.SetColumnWidth(0, AbstractApplication.GetApplicationStorage().getInt(kFixedColSizesString + 0, 300));
		mFixedTreeTable.SetColumnWidth(1, AbstractApplication.GetApplicationStorage().getInt(kFixedColSizesString + 1, 180));
	}
}
