/*
 * Opens a Swing window that crawls a website level by level from a start URL, lists each fetched
 * page with its gathered data in an upper table, and lets the user copy rows into a lower
 * selection table. A CrawlThread hands each level's URLs to an AdditionalInfoGatherer, which calls
 * IncrementProgress for every page and FinishAdditional when the level is done. Links found on a
 * page are queued as the next level, and finishCrawl moves the accumulated rows into the upper
 * table. The found rows can be exported as an XML sitemap or a text list; the selection can be
 * exported as CSV or added to the project as targets or referrers. The static instance allows one
 * visible window, and settings are read from application storage on open and written back on
 * close.
 */
package com.evdevel.linkmanager.ui.sitecrawler;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * The site crawler itself
 */
public class SiteCrawler {

	/**
	 * Project that the gatherer works against and that receives the selection as targets or
	 * referrers.
	 */
	private Project project;
	private JPanel contentPane;
	private JPanel selectedPanel;
	private JFrame frame;
	private JTextField urlField;
	/**
	 * Created lazily by the first crawl and reused afterwards, so it is null until a crawl has
	 * started; every caller checks for null first.
	 */
	private ProgressPanel progressPanel;
	private JSpinner levelSpinner;
	private JCheckBox entireSiteCheckBox;
	private JCheckBox pageRankCheckBox;
	private JButton crawlButton;
	private JButton helpButton;

	private JTable crawledTable;
	/**
	 * Sort state for the found table; its column and direction are restored in loadSettings and
	 * saved in saveSettings.
	 */
	private CrawledComparator crawledComparator;

	private JTable selectedTable;
	private CrawledComparator selectedComparator;

	private JButton addCrawledButton;
	private JButton exportYahooButton;
	private JButton exportGoogleButton;
	private JButton addAsTargetsButton;
	private JButton addAsReferrersButton;
	private JButton exportEmailButton;
	/**
	 * Rows collected during a crawl: CrawlThread callbacks add to it, and finishCrawl copies it
	 * into the found table's model and then clears it. The CrawlThread constructor also clears it.
	 */
	private ArrayList crawledList = new ArrayList();
	/**
	 * The most recently started crawl; stopCrawl cancels only this one.
	 */
	private CrawlThread crawlThread;

	//settings
	private static final String crawlLastColKey = "SiteCrawler.Crawl.LastCol";
	private static final String crawlLastOrdKey = "SiteCrawler.Crawl.LastOrd";
	private static final String selectedLastColKey = "SiteCrawler.Selected.LastCol";
	private static final String selectedLastOrdKey = "SiteCrawler.Selected.LastOrd";
	private static final String lastUrlKey = "SiteCrawler.LastURL";
	private static final String lastLevelKey = "SiteCrawler.LastLevel";
	private static final String entireSiteKey = "SiteCrawler.EntireSite";
	private static final String rankKey = "SiteCrawler.Rank";

	/**
	 * Window geometry keys; the extended state is read and written only on Windows.
	 */
	private static final String posXKey = "SiteCrawler.PosX";
	private static final String posYKey = "SiteCrawler.PosY";
	private static final String extendedStateKey = "SiteCrawler.ExtendeState";
	private static final String widthKey = "SiteCrawler.Width";
	private static final String heightKey = "SiteCrawler.Height";

	/**
	 * Set at the end of a full construction and cleared by the Cancel, add-as-targets and
	 * add-as-referrers actions. Closing from the title bar leaves it set, but IsRunning also
	 * requires the frame to be visible.
	 */
	private static SiteCrawler instance = null;

	/**
	 * When a window is already visible, this only focuses that window and returns, so this new
	 * object keeps null fields and must not be used. loadSettings has to run after buildLayout
	 * because it writes into the widgets and comparators created there.
	 */
	public SiteCrawler(Project prj) {
		if (IsRunning()) {
			instance.frame.requestFocus();
			return;
		}
		project = prj;
		frame = new JFrame(UserInterface.getMessage("site.crawler"));
		frame.setIconImage(UserInterface.GetFrame().getIconImage());
		contentPane = (JPanel) frame.getContentPane();
		buildLayout();
		loadSettings();
		// A JFrame hides itself on close by default, so after this handler IsRunning returns false
		// even though instance is still set.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (progressPanel != null) {
					progressPanel.StopCrawling();
				}
				saveSettings();
			}
		});
		frame.setVisible(true);
		instance = this;
	}

	/**
	 * Builds a two-row grid: the top row holds the URL bar, the found table and its export
	 * buttons; the bottom row holds the selection table and the project actions. The comparators
	 * are created first because the header renderers and sort listeners keep references to them.
	 */
	private void buildLayout() {
		crawledComparator = new CrawledComparator();
		selectedComparator = new CrawledComparator();
		JPanel cd;
		contentPane.setLayout(new GridLayout(2, 1, 3, 3));
		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		JPanel pane = new JPanel(new BorderLayout(3, 3));
		JPanel northPane = new JPanel(new BorderLayout());
		cd = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cd.add(new JLabel(UserInterface.getMessage("cr.url") + ":"));
		cd.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		northPane.add(cd, BorderLayout.WEST);
		urlField = new JTextField();
		// Pressing Enter in the URL field starts a crawl, the same as the crawl button.
		urlField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startCrawl();
			}
		});
		cd = new JPanel(new BorderLayout());
		JPanel innerPane = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		innerPane.add(urlField, c);
		cd.add(innerPane, BorderLayout.CENTER);
		northPane.add(cd, BorderLayout.CENTER);
		cd = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cd.add(new JLabel(UserInterface.getMessage("levels")));
		// The range is 1 to 10 with a starting value of 3, but loadSettings replaces that value
		// with the stored level, or with 2 when none is stored.
		levelSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 10, 1));
		cd.add(levelSpinner);
		entireSiteCheckBox = new JCheckBox(UserInterface.getMessage("crawl.entire.website"));
		// When the whole site is crawled, startCrawl ignores the level, so the spinner is
		// disabled.
		entireSiteCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				levelSpinner.setEnabled(!entireSiteCheckBox.isSelected());
			}
		});
		cd.add(entireSiteCheckBox);
		// The checkbox is read when each level's gatherer is created and again when each
		// CrawledUrl is built, so changing it during a crawl can affect later pages.
		pageRankCheckBox = new JCheckBox(UserInterface.getMessage("crawler.pagerank"));
		cd.add(pageRankCheckBox);
		crawlButton = new JButton(UserInterface.getMessage("crawl.website"));
		crawlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startCrawl();
			}
		});
		cd.add(crawlButton);

		northPane.add(cd, BorderLayout.EAST);
		pane.add(northPane, BorderLayout.NORTH);

		JPanel crawledPanel = new JPanel(new BorderLayout());
		crawledPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("import.url.found")));
		// Each table has its own model instance with its own row list; rows are shared between
		// them only as object references.
		crawledTable = new JTable(new CrawlerTableModel());
		UserInterface.configureTable(crawledTable);
		crawledTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(crawledComparator));

		crawledPanel.add(new CustomScrollPane(crawledTable), BorderLayout.CENTER);
		pane.add(crawledPanel, BorderLayout.CENTER);

		cd = new JPanel(new FlowLayout());
		addCrawledButton = new JButton(UserInterface.getMessage("add.crawled"));
		addCrawledButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/extract-keywords.png"));
		styleButton(addCrawledButton);
		addCrawledButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addSelectedUrls();
			}
		});
		cd.add(addCrawledButton);
		exportGoogleButton = new JButton(UserInterface.getMessage("export.google"));
		exportGoogleButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/google.png"));
		styleButton(exportGoogleButton);
		// Both export buttons in this row write the whole found table, not the selection.
		exportGoogleButton.addActionListener(new XmlSitemapExportListener());
		cd.add(exportGoogleButton);
		exportYahooButton = new JButton(UserInterface.getMessage("export.yahoo"));
		exportYahooButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/yahoo.png"));
		styleButton(exportYahooButton);
		exportYahooButton.addActionListener(new TextExportListener());
		cd.add(exportYahooButton);

		pane.add(cd, BorderLayout.SOUTH);
		contentPane.add(pane);

		selectedPanel = new JPanel(new BorderLayout(3, 3));
		JPanel pcd = new JPanel(new BorderLayout());
		pcd.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("sel.urls")));
		selectedTable = new JTable(new CrawlerTableModel());
		// Only the selection table gets the right-click menu, which removes rows.
		selectedTable.addMouseListener(new TableMouseListener());
		UserInterface.configureTable(selectedTable);
		selectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(selectedComparator));
		pcd.add(new CustomScrollPane(selectedTable), BorderLayout.CENTER);
		selectedPanel.add(pcd, BorderLayout.CENTER);

		helpButton = new JButton(UserInterface.HELP_TEXT);
		helpButton.setIcon(IconSet.HELP_ICON);
		styleButton(helpButton);
		setHelpId();

		JPanel panel = new JPanel();
		addAsTargetsButton = new JButton(UserInterface.getMessage("add.as.targets"));
		styleButton(addAsTargetsButton);
		addAsTargetsButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-prj.png"));
		addAsTargetsButton.addActionListener(new AddAsTargetsListener());
		addAsReferrersButton = new JButton(UserInterface.getMessage("add.as.referrers"));
		styleButton(addAsReferrersButton);
		addAsReferrersButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-as-referrer.png"));
		addAsReferrersButton.addActionListener(new AddAsReferrersListener());
		exportEmailButton = new JButton(UserInterface.getMessage("export.email"));
		styleButton(exportEmailButton);
		exportEmailButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/export.png"));
		exportEmailButton.addActionListener(new SelectedExportListener());
		// Cancel stops any crawl, saves settings, hides the window and clears instance so a new
		// window can be opened.
		JButton btClose = new JButton(UserInterface.CANCEL_TEXT);
		styleButton(btClose);
		btClose.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/abort.png"));
		btClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (progressPanel != null) {
					progressPanel.StopCrawling();
				}
				saveSettings();
				frame.setVisible(false);
				instance = null;
			}
		});

		panel.add(helpButton);
		panel.add(addAsTargetsButton);
		panel.add(addAsReferrersButton);
		panel.add(exportEmailButton);
		panel.add(Box.createHorizontalStrut(100));
		panel.add(btClose);
		selectedPanel.add(panel, "South");
		contentPane.add(selectedPanel);

		// JTable chooses these renderers by the column classes that
		// CrawlerTableModel.getColumnClass reports.
		crawledTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
		selectedTable.setDefaultRenderer(Integer.class, new IntegerRenderer());

		crawledTable.setDefaultRenderer(Byte.class, new ByteRenderer());
		selectedTable.setDefaultRenderer(Byte.class, new ByteRenderer());

		crawledTable.setDefaultRenderer(Long.class, new LongRenderer());
		selectedTable.setDefaultRenderer(Long.class, new LongRenderer());

		crawledTable.setDefaultRenderer(String.class, new StringRenderer());
		selectedTable.setDefaultRenderer(String.class, new StringRenderer());

		crawledTable.setDefaultRenderer(Boolean.class, new BooleanRenderer());
		selectedTable.setDefaultRenderer(Boolean.class, new BooleanRenderer());

		// Clicking a header re-sorts that table by the clicked column.
		crawledTable.getTableHeader().addMouseListener(new HeaderSortListener(crawledTable, crawledComparator));
		selectedTable.getTableHeader().addMouseListener(new HeaderSortListener(selectedTable, selectedComparator));

	}

	/**
	 * A level of -1 means no depth limit. Each call creates and starts a fresh CrawlThread; the
	 * controls are disabled only when that thread's run reaches progressPanel.Show.
	 */
	private void startCrawl() {
		int level = ((Number) levelSpinner.getValue()).intValue();
		if (entireSiteCheckBox.isSelected()) {
			level = -1;
		}
		crawlThread = new CrawlThread(level);
		crawlThread.start();
	}

	/**
	 * Sorts with the found table's current order, then copies the rows into the model. Clearing
	 * crawledList afterwards is safe because SetData copies the elements into its own list.
	 * StopCrawling then cancels the thread, hides the progress panel and re-enables the controls
	 * before the table is told to redraw.
	 */
	private void finishCrawl() {
		CrawlerTableModel model = (CrawlerTableModel) crawledTable.getModel();
		Collections.sort(crawledList, crawledComparator);
		model.SetData(crawledList);
		crawledList.clear();
		progressPanel.StopCrawling();
		model.fireTableDataChanged();
	}

	/**
	 * crawlThread is non-null whenever this is reached through the progress panel, because that
	 * panel is created only inside a CrawlThread's run.
	 */
	private void stopCrawl() {
		crawlThread.cancel();
	}

	/**
	 * Defaults: empty URL, level 2, both checkboxes off, a 1024x768 window at 100,100, and both
	 * tables sorted ascending on column 0.
	 */
	private void loadSettings() {

		urlField.setText(Application.GetStorage().getString(lastUrlKey, ""));
		levelSpinner.setValue(Application.GetStorage().getInt(lastLevelKey, 2));
		entireSiteCheckBox.setSelected(Application.GetStorage().getBoolean(entireSiteKey, false));
		pageRankCheckBox.setSelected(Application.GetStorage().getBoolean(rankKey, false));

		frame.setSize(Application.GetStorage().getInt(widthKey, 1024), Application.GetStorage()
				.getInt(heightKey, 768));
		frame
				.setLocation(Application.GetStorage().getInt(posXKey, 100), Application.GetStorage()
						.getInt(posYKey, 100));
		// A stored value of -1 means no state was saved, so the frame keeps its normal state.
		if (SystemInfo.isWindows()
				&& Application.GetStorage().getInt(extendedStateKey, -1) != -1) {
			frame.setExtendedState(Application.GetStorage().getInt(extendedStateKey, -1));
		}
		crawledComparator.setColumn(Application.GetStorage().getInt(crawlLastColKey, 0));
		crawledComparator.setAscending(Application.GetStorage().getBoolean(crawlLastOrdKey, true));
		selectedComparator.setColumn(Application.GetStorage().getInt(selectedLastColKey, 0));
		selectedComparator.setAscending(Application.GetStorage().getBoolean(selectedLastOrdKey, true));

		crawledTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		crawledTable.getColumnModel().getColumn(0).setWidth(200);
		selectedTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		selectedTable.getColumnModel().getColumn(0).setWidth(200);
	}

	private void saveSettings() {
		Application.GetStorage().setString(lastUrlKey, urlField.getText());
		// The spinner model holds Integer values, so the cast unboxes directly.
		Application.GetStorage().setInt(lastLevelKey, ((Integer) levelSpinner.getValue()));
		Application.GetStorage().setBoolean(entireSiteKey, entireSiteCheckBox.isSelected());
		Application.GetStorage().setBoolean(rankKey, pageRankCheckBox.isSelected());
		Application.GetStorage().setInt(posXKey, frame.getX());
		Application.GetStorage().setInt(posYKey, frame.getY());
		Application.GetStorage().setInt(widthKey, frame.getWidth());
		Application.GetStorage().setInt(heightKey, frame.getHeight());
		if (SystemInfo.isWindows()) {
			Application.GetStorage().setInt(extendedStateKey, frame.getExtendedState());
		}
		Application.GetStorage().setInt(crawlLastColKey, crawledComparator.getColumn());
		Application.GetStorage().setBoolean(crawlLastOrdKey, crawledComparator.isAscending());
		Application.GetStorage().setInt(selectedLastColKey, selectedComparator.getColumn());
		Application.GetStorage().setBoolean(selectedLastOrdKey, selectedComparator.isAscending());
	}

	/**
	 * Called with false while a crawl runs so that tables cannot be sorted, edited or exported
	 * while the crawl list is changing. The help button and Cancel stay enabled.
	 */
	private void setControlsEnabled(boolean en) {
		crawlButton.setEnabled(en);
		addAsReferrersButton.setEnabled(en);
		addAsTargetsButton.setEnabled(en);
		urlField.setEnabled(en);
		exportEmailButton.setEnabled(en);
		addCrawledButton.setEnabled(en);
		crawledTable.setEnabled(en);
		selectedTable.setEnabled(en);
		exportGoogleButton.setEnabled(en);
		exportYahooButton.setEnabled(en);
	}

	/**
	 * Merges the rows selected in the found table into the selection table. An item is skipped
	 * when the selection already contains it; CrawledUrl does not override equals, so this means
	 * the same object. Example: the selection holds A and B and the user picks A and C, so toAdd
	 * becomes [C], then [C, A, B], and is then sorted with the selection comparator.
	 */
	private void addSelectedUrls() {
		int[] rows = crawledTable.getSelectedRows();
		if (rows == null || rows.length == 0) {
			JOptionPane.showMessageDialog(frame, UserInterface.getMessage("sel.at.least.one"),
					UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		CrawlerTableModel ctm = (CrawlerTableModel) crawledTable.getModel();
		CrawlerTableModel stm = (CrawlerTableModel) selectedTable.getModel();
		ArrayList toAdd = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			Object addItem = ctm.GetData().get(rows[i]);
			if (!stm.GetData().contains(addItem)) {
				toAdd.add(addItem);
			}
		}
		toAdd.addAll(stm.GetData());
		Collections.sort(toAdd, selectedComparator);
		stm.SetData(toAdd);
		stm.fireTableDataChanged();
	}

	/**
	 * Removes by object from a copy of the list, so the selected indexes still point into the
	 * unchanged original while rows are removed.
	 */
	private void removeSelectedUrls() {
		int[] rows = selectedTable.getSelectedRows();
		if (rows == null || rows.length == 0) {
			return;
		}
		CrawlerTableModel stm = (CrawlerTableModel) selectedTable.getModel();
		ArrayList newModel = new ArrayList(stm.GetData());
		for (int i = 0; i < rows.length; i++) {
			newModel.remove(stm.GetData().get(rows[i]));
		}
		stm.SetData(newModel);
		stm.fireTableDataChanged();
	}

	/**
	 * Bold 12-point text on every platform; the wider margins are skipped on Mac.
	 */
	private void styleButton(JButton button) {
		button.setFont(button.getFont().deriveFont(Font.BOLD).deriveFont(12f));
		if (!SystemInfo.isMac()) {
			button.setMargin(new Insets(5, 10, 5, 10));
		}
	}

	/**
	 * A missing help entry is only logged, so the window still opens without it.
	 */
	private void setHelpId() {
		try {
			UserInterface.getHelpDialog().registerHelp("websitecrawler", helpButton);
		} catch (Exception e) {
			Application.log(Level.INFO, "Could not find help ID", e);
		}
	}

	/**
	 * Escapes the characters that may not appear literally in XML text.
	 */
	private static String escapeXml(String text) {
		// A null input returns null rather than throwing. Example: "a?x=1&y=2" becomes
		// "a?x=1&amp;y=2", which is how URLs are written into the sitemap loc elements.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(ch);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * True only while a SiteCrawler exists and its frame is showing.
	 */
	public static boolean IsRunning() {
		return (instance != null && instance.frame != null && instance.frame.isVisible());
	}

	/**
	 * Adapts a list of CrawledUrl objects to 12 columns. columnNames holds message keys that
	 * getColumnName translates, columnClasses decides which renderer draws each column, and the
	 * switch in getValueAt must follow the same column order as both arrays.
	 */
	class CrawlerTableModel extends AbstractTableModel {
		
		private final String[] columnNames = { "kw.analysis.url",
				"pagerank", "http.response", "kw.tab.title", "report.backlinks.outbound",
				"onsite", "email.size", "kw.analysis.mdesc", "kw.analysis.mrobots",
				"kw.analysis.mkeywords", "kw.analysis.mauthor", "robo.nofollow" };

		private final Class[] columnClasses = { String.class, Byte.class,
				Integer.class, String.class, Integer.class, Integer.class, Long.class,
				String.class, String.class, String.class, String.class, Boolean.class };

		private ArrayList rows = new ArrayList();

		/**
		 * Returns the live list rather than a copy; callers that change it must call
		 * fireTableDataChanged.
		 */
		public ArrayList GetData() {
			return rows;
		}

		public int getColumnCount() {
			return columnClasses.length;
		}

		public String getColumnName(int column) {
			return UserInterface.getMessage(columnNames[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		/**
		 * Clears before copying, so the argument must not be this model's own list, or it would be
		 * emptied before the copy.
		 */
		public void SetData(ArrayList table) {
			rows.clear();
			rows.addAll(table);
		}

		public int getRowCount() {
			return rows.size();
		}

		/**
		 * Primitive fields are boxed to the types listed in columnClasses; a null meta string is
		 * shown as " N/A".
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			CrawledUrl info = (CrawledUrl) rows.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return info.url;
				case 1:
					return info.pageRank;
				case 2:
					return info.httpResponse;
				case 3:
					return info.title;
				case 4:
					return info.outboundLinks;
				case 5:
					return info.onSite;
				case 6:
					return info.emailSize;
				case 7:
					return (info.metaDescription == null) ? " N/A" : info.metaDescription;
				case 8:
					return (info.metaRobots == null) ? " N/A" : info.metaRobots;
				case 9:
					return (info.metaKeywords == null) ? " N/A" : info.metaKeywords;
				case 10:
					return (info.metaAuthor == null) ? " N/A" : info.metaAuthor;
				case 11:
					return info.noFollow ? Boolean.TRUE : Boolean.FALSE;
			}
			return null;
		}
	}

	/**
	 * Runs one crawl and also acts as the gatherer's progress listener. crawlLevel starts a
	 * gatherer for one level; the gatherer reports each page to IncrementProgress, which records
	 * the page and queues unseen links in pendingUrls; FinishAdditional then crawls those links as
	 * the next level. seenHashes stores String.hashCode values, so two different URLs with the
	 * same hash count as one and the later one is never queued.
	 */
	class CrawlThread extends BackgroundTask implements GatherProgressListener {
		AdditionalInfoGatherer gatherer;
		/**
		 * Cleared by cancel; every callback checks it first, so a cancelled crawl schedules no
		 * further levels and records no more pages.
		 */
		private boolean running = true;
		/**
		 * Null until the first page of a level is reported, and reset to null after the list is
		 * handed to crawlLevel, so each level collects its own links.
		 */
		private ArrayList pendingUrls;
		private IntHashSet seenHashes = new IntHashSet();
		/**
		 * Incremented as each level starts, so the entry page is crawled as level 1.
		 */
		private int currentLevel = 0;
		private int maxLevel;

		public CrawlThread(int maxLevel) {
			super();
			this.maxLevel = maxLevel;
			crawledList.clear();
		}

		@Override
		public void run() {
			ArrayList initUrl = new ArrayList();
			try {
				String url = urlField.getText();
				if (url.indexOf("://") == -1) {
					url = "http://" + url;
				}
				String result = WebUtils.GetURL(new DomainParser(url));

				seenHashes.add(result.hashCode());

				initUrl.add(result);
			} catch (MalformedURLException e) {
				JOptionPane.showMessageDialog(frame, UserInterface
						.getMessage("invalid.initial.url"), UserInterface.getMessage("error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (progressPanel == null) {
				progressPanel = new ProgressPanel();
				selectedPanel.add(progressPanel, BorderLayout.NORTH);
			}
			progressPanel.SetMessage(UserInterface.getMessage("crawling.init"),
					UserInterface.getMessage("crawler.entrylevel"));
			// Show disables the main controls; it runs after crawlLevel returns.
			crawlLevel(initUrl);
			progressPanel.Show();
		}

		public void crawlFinished() {
			finishCrawl();
		}

		public void crawlLevel(ArrayList urlsToCrawl) {
			if (!running) {
				return;
			}
			// Stops on an empty level or once the depth is exceeded. With maxLevel 2 the checks
			// see currentLevel 0, 1 and 2 and let each pass, then see 3 and finish, so the entry
			// page and two levels of links are fetched. A maxLevel of -1 ends only when a level
			// finds no new URLs.
			if (urlsToCrawl == null || urlsToCrawl.size() == 0
					|| (maxLevel != -1 && currentLevel > maxLevel)) {
				crawlFinished();
				return;
			}
			ArrayList dgUrls = new ArrayList();
			for (int i = 0; i < urlsToCrawl.size(); i++) {
				try {
					GatheredProspectURL gpu = new GatheredProspectURL((String) urlsToCrawl
							.get(i));
					dgUrls.add(gpu);
					// Adding an already present hash has no effect, so the entry URL added in run
					// is not counted twice; malformed URLs are dropped from the level without a
					// message.
					seenHashes.add(gpu.GetURLInfo().getUrl().hashCode());
				} catch (MalformedURLException e) {
					// skip malformed URLs
				}
			}
			currentLevel++;
			// The gatherer receives this object as its listener, which is how IncrementProgress
			// and FinishAdditional get called.
			gatherer = new AdditionalInfoGatherer(dgUrls, project, this, false, pageRankCheckBox.isSelected());
		}

		public void FinishAdditional() {
			if (!running) {
				return;
			}
			// A null list means no page reported back in this level; crawlLevel treats it as empty
			// and finishes the crawl. A non-empty list starts the next level, and an empty one
			// finishes directly.
			if (pendingUrls == null || pendingUrls.size() > 0) {
				crawlLevel(pendingUrls);
				pendingUrls = null;
			} else {
				crawlFinished();
			}
		}

		public void IncrementProgress(GatherItem item) {
			if (!running) {
				return;
			}
			// The second line reads "crawling site" with no depth limit, the exit-level message
			// once currentLevel has passed maxLevel, and otherwise the current and maximum level.
			progressPanel.SetMessage(Message.Arg(AbstractApplication.getMessages(), "crawling.url",
					item.getKey()), (maxLevel == -1) ? UserInterface
					.getMessage("crawling.site") : (currentLevel > maxLevel) ? UserInterface
					.getMessage("crawler.exit.level") : Message.Arg(Application.getMessages(),
					"current.level", new Integer(currentLevel), new Integer(maxLevel)));
			if (pendingUrls == null) {
				pendingUrls = new ArrayList();
			}
			crawledList.add(new CrawledUrl(item));
			ArrayList itemUrls = item.getUrls();
			if (itemUrls == null || itemUrls.size() == 0) {
				return;
			}
			for (int i = 0; i < itemUrls.size(); i++) {
				String nextUrlStr = (String) itemUrls.get(i);
				DomainParser nextUrl = null;
				if (nextUrlStr.matches("\\w+://.*")) {
					try {
						nextUrl = new DomainParser(nextUrlStr);
					} catch (MalformedURLException e) {
						continue;
					}
				} else {
					try {
						nextUrl = new DomainParser(WebUtils.CombineURLandDomain(nextUrlStr,
								item.getKey(), false));
					} catch (MalformedURLException e) {
						continue;
					}
				}
				String parsedURL = WebUtils.GetURL(nextUrl);
				// seenHashes.add runs first, so a URL rejected for its extension is still marked
				// as seen and is not checked again. Links found on the last allowed level are
				// queued too, but crawlLevel then refuses them.
				if (seenHashes.add(parsedURL.hashCode())
						&& !WebUtils.HasIllegalExtension(parsedURL)) {
					pendingUrls.add(parsedURL);
				}
			}
		}

		/**
		 * The found table is filled only by finishCrawl, so this callback does nothing.
		 */
		public void RefreshTable() {
		}

		public void cancel() {
			running = false;
		}
	}

	/**
	 * Copies one GatherItem into the fields the crawler tables show, mapping the item's general
	 * getters to columns: getIndex to the HTTP response, getCount to outbound links,
	 * getUniqueCount to on-site links, getPosition to the size column and getKind to page rank.
	 * Missing strings become " N/A", so the string comparisons in CrawledComparator never see null
	 * in those fields.
	 */
	class CrawledUrl {
		String url;
		int httpResponse;
		String title;
		int outboundLinks;
		int onSite;
		/**
		 * Shown by LongRenderer as whole kilobytes.
		 */
		long emailSize;
		/**
		 * Set to -1 when page rank was not requested; ByteRenderer shows any negative value as
		 * "N/A".
		 */
		byte pageRank;
		String metaKeywords;
		String metaRobots;
		String metaDescription;
		String metaAuthor;
		boolean noFollow;

		public CrawledUrl(GatherItem item) {
			url = item.getKey();
			httpResponse = item.getIndex();
			title = (item.getLabel() != null) ? item.getLabel() : " N/A";
			outboundLinks = item.getCount();
			onSite = item.getUniqueCount();
			emailSize = item.getPosition();
			pageRank = pageRankCheckBox.isSelected() ? item.getKind() : -1;
			metaKeywords = (item.getHeading() != null) ? item.getHeading() : " N/A";
			metaRobots = (item.getSource() != null) ? item.getSource() : " N/A";
			metaDescription = (item.getMessage() != null) ? item.getMessage() : " N/A";
			metaAuthor = (item.getTarget() != null) ? item.getTarget() : " N/A";
			noFollow = item.isHidden();
		}

	}

	/**
	 * Sorts CrawledUrl rows by model column. Text columns compare ignoring case; page rank,
	 * outbound, on-site and size subtract p2 minus p1, so the ascending flag puts larger values
	 * first for those, while the HTTP response subtracts p1 minus p2. Example: column 1 with ranks
	 * 5 and 3, ascending, gives 3 - 5 = -2, so the rank-5 row comes first. An unknown column
	 * compares as equal.
	 */
	class CrawledComparator extends ColumnDescriptor {

		@Override
		protected int compareColumn(Object o1, Object o2, int column, boolean orderMultiplier) {
			CrawledUrl p1 = (CrawledUrl) o1;
			CrawledUrl p2 = (CrawledUrl) o2;
			int returnIndex = 0;
			switch (column) {
				case 0:
					returnIndex = p1.url.compareToIgnoreCase(p2.url);
					break;
				case 1:
					returnIndex = p2.pageRank - p1.pageRank;
					break;
				case 2:
					returnIndex = p1.httpResponse - p2.httpResponse;
					break;
				case 3:
					returnIndex = p1.title.compareToIgnoreCase(p2.title);
					break;
				case 4:
					returnIndex = p2.outboundLinks - p1.outboundLinks;
					break;
				case 5:
					returnIndex = p2.onSite - p1.onSite;
					break;
				case 6:
					returnIndex = (int) (p2.emailSize - p1.emailSize);
					break;
				case 7:
					returnIndex = p1.metaDescription.compareToIgnoreCase(p2.metaDescription);
					break;
				case 8:
					returnIndex = p1.metaRobots.compareToIgnoreCase(p2.metaRobots);
					break;
				case 9:
					returnIndex = p1.metaKeywords.compareToIgnoreCase(p2.metaKeywords);
					break;
				case 10:
					returnIndex = p1.metaAuthor.compareToIgnoreCase(p2.metaAuthor);
					break;
				case 11:
					// In the ascending direction, rows with noFollow false come before rows with
					// true.
					returnIndex = p1.noFollow == p2.noFollow ? 0 : p1.noFollow ? 1 : -1;
					break;
			}
			return (orderMultiplier) ? returnIndex : -returnIndex;
		}
	}

	/**
	 * Ignores clicks while the progress panel is visible. The view column is converted to a model
	 * column before it goes to the comparator. The rows are sorted as a copy because SetData
	 * clears the model's list before it copies, and the header is repainted so HeaderRenderer
	 * moves the sort icon.
	 */
	class HeaderSortListener extends MouseAdapter {
		
		private JTable table;
		private ColumnDescriptor comparator;

		public HeaderSortListener(JTable table, ColumnDescriptor decrip) {
			this.table = table;
			this.comparator = decrip;
		}

		public void mouseClicked(MouseEvent e) {
			if (progressPanel != null && progressPanel.isVisible()) {
				return;
			}
			JTableHeader h = (JTableHeader) e.getSource();
			int vCol = h.columnAtPoint(e.getPoint());
			int mCol = table.convertColumnIndexToModel(vCol);
			comparator.setColumn(mCol);
			CrawlerTableModel model = (CrawlerTableModel) table.getModel();
			ArrayList tblInfo = new ArrayList(model.GetData());
			Collections.sort(tblInfo, comparator);
			model.SetData(tblInfo);
			model.fireTableDataChanged();
			h.repaint();
		}
	}

	/**
	 * Shown above the selection table during a crawl. It starts hidden; Show disables the main
	 * controls, and StopCrawling cancels the crawl, hides the panel and enables the controls
	 * again.
	 */
	class ProgressPanel extends JPanel {
		
		private JProgressBar mProgressBar;
		private JLabel mLevel;
		private JLabel mInfo;
		private JButton mCancel;

		public ProgressPanel() {
			super(new BorderLayout());
			this.setVisible(false);
			BuildPanel();
		}

		/**
		 * Private, yet the enclosing class calls it, which Java allows between a class and its
		 * inner classes. finishCrawl, Cancel and window closing all end a crawl through this
		 * method.
		 */
		private void StopCrawling() {
			SiteCrawler.this.stopCrawl();
			setVisible(false);
			setControlsEnabled(true);
		}

		private void BuildPanel() {
			JPanel infoPane = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 0, 3, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			mLevel = new JLabel();
			mInfo = new JLabel();
			mProgressBar = new JProgressBar();
			// The bar is indeterminate because no total page count is tracked.
			mProgressBar.setIndeterminate(true);
			infoPane.add(mInfo, c);
			c.gridy++;
			infoPane.add(mProgressBar, c);
			c.gridy++;
			infoPane.add(mLevel, c);
			add(infoPane, BorderLayout.CENTER);
			mCancel = new JButton(UserInterface.getMessage("stop.crawl"));
			JPanel bp = new JPanel(new FlowLayout());
			bp.add(mCancel);
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					StopCrawling();
				}
			});
			add(bp, BorderLayout.SOUTH);
			setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("crawling")));
		}

		public void Show() {
			setControlsEnabled(false);
			this.setVisible(true);
		}

		public void SetMessage(String stepMsg, String lvlMsg) {
			mLevel.setText(lvlMsg);
			mInfo.setText(stepMsg);
		}

	}

	/**
	 * Draws header cells in the header's own colors and puts an ascending or descending icon on
	 * the cell whose view index matches the comparator's model column. The tooltip repeats the
	 * text so narrow headers can still be read.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {
		private ColumnDescriptor mComparator;

		public HeaderRenderer(ColumnDescriptor descr) {
			this.mComparator = descr;
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component l = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			JTableHeader header = table.getTableHeader();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			if (column == table.convertColumnIndexToView(mComparator.getColumn())) {
				if (mComparator.isAscending()) {
					setIcon(IconSet.SORT_ASCENDING_ICON);
				} else {
					setIcon(IconSet.SORT_DESCENDING_ICON);
				}
			} else {
				setIcon(null);
			}
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setToolTipText(this.getText());
			return l;
		}
	}

	/**
	 * Draws -1 as "0" in the integer columns (HTTP response, outbound and on-site counts); other
	 * values use the default text.
	 */
	class IntegerRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object valObj,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component l = super.getTableCellRendererComponent(table, valObj, isSelected,
					hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			int val = ((Integer) valObj).intValue();
			if (val == -1) {
				setText("0");
			}
			return l;
		}
	}

	/**
	 * Draws a negative page rank, set to -1 when page rank was not requested, as "N/A".
	 */
	class ByteRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object valObj,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component l = super.getTableCellRendererComponent(table, valObj, isSelected,
					hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			byte val = ((Byte) valObj).byteValue();
			if (val < 0) {
				setText("N/A");
			}
			return l;
		}
	}

	/**
	 * Shows translated yes or no, colored positive or negative only when the row is not selected,
	 * so selected rows keep the selection foreground.
	 */
	class BooleanRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object valObj,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component l = super.getTableCellRendererComponent(table, valObj, isSelected,
					hasFocus, row, column);
			boolean val = ((Boolean) valObj).booleanValue();
			setHorizontalAlignment(SwingConstants.CENTER);
			if (val) {
				setText(UserInterface.getMessage("yes"));
			} else {
				setText(UserInterface.getMessage("no"));
			}
			if (!isSelected) {
				if (val) {
					setForeground(ColorScheme.POSITIVE_COLOR);
				} else {
					setForeground(ColorScheme.NEGATIVE_COLOR);
				}
			}
			return l;
		}
	}

	/**
	 * Uses integer division by 1024: 1500 is shown as "1 KB" and 900 as "0 KB".
	 */
	class LongRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object valObj,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component l = super.getTableCellRendererComponent(table, valObj, isSelected,
					hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			Long longVal = (Long) valObj;
			setText(longVal.longValue() / 1024 + " KB");
			return l;
		}
	}

	/**
	 * Keeps the cell text unchanged and sets an HTML tooltip with the column name in bold above
	 * the value, wrapped at 30 characters.
	 */
	class StringRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component cr = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			if (value != null) {
				String header = table.getColumnName(column);
				String str = value.toString();
				str = AbstractUserInterface.wrapLongText(str, 30);

				final String toolTip = "<html><b>" + header + "</b><br>" + str + "</html>";
				this.setToolTipText(toolTip);
			}
			return cr;
		}
	}

	/**
	 * All three mouse events are checked because platforms raise the popup trigger on different
	 * events, some on press and some on release. The menu is suppressed while a crawl is showing
	 * its progress panel.
	 */
	class TableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent evt) {
			showPopupMenu(evt);
		}

		public void mousePressed(MouseEvent evt) {
			showPopupMenu(evt);
		}

		public void mouseReleased(MouseEvent evt) {
			showPopupMenu(evt);
		}

		public void showPopupMenu(MouseEvent evt) {
			if (!evt.isPopupTrigger()) {
				return;
			}
			if (progressPanel != null && progressPanel.isVisible()) {
				return;
			}
			JPopupMenu pm = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem(UserInterface.getMessage("delete.selected"));
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeSelectedUrls();
				}
			});
			pm.add(menuItem);
			pm.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	/**
	 * Writes the selection table to a CSV file through ColorChooser.exportTable using the
	 * configured separator. An empty selection only shows a warning. The last directory is
	 * remembered under the same storage key that the other two exports use.
	 */
	class SelectedExportListener implements ActionListener {

		public void actionPerformed(ActionEvent arg0) {

			CrawlerTableModel tm = (CrawlerTableModel) selectedTable.getModel();
			if (tm.GetData().size() == 0) {
				JOptionPane.showMessageDialog(frame, UserInterface
						.getMessage("export.sel.warning"), UserInterface
						.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			String tpath = Application.GetStorage().getString("SCLastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser chooser = new JFileChooser(tpath);

			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			if (file == null) {
				return;
			}
			if (file.isDirectory()) {
				return;
			}
			// The extension is added only when the name has no dot at all, so "report.v2" is saved
			// as it was typed.
			if (file.getName().indexOf('.') == -1) {
				file = new File(file.getAbsolutePath() + "." + ReportRenderer.getCsvExtension());
			}
			if (file.exists()) {
				if (JOptionPane.showConfirmDialog(frame, Message.Arg(AbstractApplication.getMessages(),
						"file.overwrite"), Message.Arg(AbstractApplication.getMessages(), "warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			// The directory is remembered only after the user has confirmed any overwrite.
			String fullPath = file.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("SCLastTargetTmportPath", fullPath);
			ColorChooser.exportTable(selectedTable, file, ReportRenderer.getCsvSeparator());

		}
	}

	/**
	 * Writes every URL of the found table, not the selection, one per line, with ".txt" added when
	 * the name has no dot. FileWriter uses the platform's default encoding, and a failure is
	 * logged and shown in a dialog.
	 */
	class TextExportListener implements ActionListener {

		public void actionPerformed(ActionEvent arg0) {

			CrawlerTableModel tm = (CrawlerTableModel) crawledTable.getModel();
			if (tm.GetData().size() == 0) {
				JOptionPane.showMessageDialog(frame, UserInterface
						.getMessage("export.crawl.warning"), UserInterface
						.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			String tpath = Application.GetStorage().getString("SCLastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser chooser = new JFileChooser(tpath);

			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			if (file == null) {
				return;
			}
			if (file.isDirectory()) {
				return;
			}
			if (file.getName().indexOf('.') == -1) {
				file = new File(file.getAbsolutePath() + ".txt");
			}
			if (file.exists()) {
				if (JOptionPane.showConfirmDialog(frame, Message.Arg(AbstractApplication.getMessages(),
						"file.overwrite"), Message.Arg(AbstractApplication.getMessages(), "warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			String dirName = file.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("SCLastTargetTmportPath", dirName);

			FileWriter out = null;
			try {
				out = new FileWriter(file);
				ArrayList data = tm.GetData();
				for (int i = 0; i < data.size(); i++) {
					CrawledUrl cui = (CrawledUrl) data.get(i);
					out.write(cui.url);
					out.write(ReportRenderer.LINE_SEPARATOR);
				}
				out.flush();

			} catch (Exception e) {
				Application.log(Level.INFO, "Could not export selected URLs to Yahoo sitemap",
						e);
				JOptionPane.showMessageDialog(frame, e.toString(), UserInterface.getMessage("error"),
						JOptionPane.ERROR_MESSAGE);
			} finally {
				// Errors while closing are ignored, so they cannot hide the original error or its
				// dialog.
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Writes every URL of the found table as a sitemaps.org urlset in UTF-8, with ".xml" added
	 * when the name has no dot. Each URL passes through escapeXml, so an ampersand in a query
	 * string is written as &amp;.
	 */
	class XmlSitemapExportListener implements ActionListener {

		public void actionPerformed(ActionEvent arg0) {

			CrawlerTableModel tm = (CrawlerTableModel) crawledTable.getModel();
			if (tm.GetData().size() == 0) {
				JOptionPane.showMessageDialog(frame, UserInterface
						.getMessage("export.crawl.warning"), UserInterface
						.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			String tpath = Application.GetStorage().getString("SCLastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser chooser = new JFileChooser(tpath);

			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			if (file == null) {
				return;
			}
			if (file.isDirectory()) {
				return;
			}
			if (file.getName().indexOf('.') == -1) {
				file = new File(file.getAbsolutePath() + ".xml");
			}
			if (file.exists()) {
				if (JOptionPane.showConfirmDialog(frame, Message.Arg(AbstractApplication.getMessages(),
						"file.overwrite"), Message.Arg(AbstractApplication.getMessages(), "warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			String dirName = file.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("SCLastTargetTmportPath", dirName);

			Writer out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.write(ReportRenderer.LINE_SEPARATOR);
				out
						.write("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sitemaps.org/schemas/sitemap/0.9 http://www.sitemaps.org/schemas/sitemap/0.9/sitemap.xsd\">");
				out.write(ReportRenderer.LINE_SEPARATOR);
				ArrayList data = tm.GetData();
				for (int i = 0; i < data.size(); i++) {
					CrawledUrl cui = (CrawledUrl) data.get(i);
					out.write("<url><loc>");
					out.write(escapeXml(cui.url));
					out.write("</loc></url>");
					out.write(ReportRenderer.LINE_SEPARATOR);
				}
				out.write("</urlset>");
				out.flush();

			} catch (Exception e) {
				Application.log(Level.INFO, "Could not export selected URLs", e);
				JOptionPane.showMessageDialog(frame, e.toString(), UserInterface.getMessage("error"),
						JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Sends the selection's URLs to the project as targets, closing the window only when
	 * saveTargetUrls returns true; an empty selection passes an empty Vector.
	 */
	class AddAsTargetsListener implements ActionListener {

		public void actionPerformed(ActionEvent ae) {

			CrawlerTableModel tm = (CrawlerTableModel) selectedTable.getModel();
			ArrayList data = tm.GetData();
			Vector toAdd = new Vector();
			for (int i = 0; i < data.size(); i++) {
				CrawledUrl cui = (CrawledUrl) data.get(i);
				toAdd.add(cui.url);
			}
			ProjectStorage storage = project.getProjectStorage();
			if (storage.saveTargetUrls(toAdd)) {
				frame.setVisible(false);
				instance = null;
			}
		}
	}

	/**
	 * Fetches or creates a referrer category with the exact name written here, tags every selected
	 * URL with it and reloads them into the project. URLs that fail to parse are left out without
	 * a message, and the window is hidden before reloadLinks runs.
	 */
	class AddAsReferrersListener implements ActionListener {

		public void actionPerformed(ActionEvent ae) {

			ProjectStorage storage = project.getProjectStorage();
			ReferrerCategory cat = storage.getOrCreateReferrerCategory("Website Cawler", storage
					.getReferrerCategories());
			CrawlerTableModel tm = (CrawlerTableModel) selectedTable.getModel();
			ArrayList data = tm.GetData();
			Vector toAdd = new Vector();
			for (int i = 0; i < data.size(); i++) {
				CrawledUrl cui = (CrawledUrl) data.get(i);
				try {
					GatheredProspectURL gpu = new GatheredProspectURL(cui.url);
					gpu.SetReferrerCategory(cat);
					toAdd.add(gpu);
				} catch (MalformedURLException e) {
				}
			}
			frame.setVisible(false);
			instance = null;
			project.reloadLinks(toAdd);
		}
	}
}
