/*
 * Provides a Swing window that runs a map-listing query, follows each listing's website results
 * page by page, and collects the found site URLs into an upper crawl table, from which the user
 * copies rows into a lower selected table. Background tasks do the network work: FetchTask fills
 * the shared collectedUrls list and hands it to the crawl table model through finishCrawl.
 * AdditionalInfoTask feeds crawl and selected rows to an AdditionalInfoGatherer and writes each
 * reported result back into the same ProspectRow objects that both tables display. A lazily
 * created ProgressPanel and setControlsEnabled lock the controls while a task runs, and
 * currentTask lets the stop button reach the task started last. Selected rows leave the wizard as
 * target URLs, as referrers in one category, or as a CSV export, and window state, options and
 * both tables' sort settings are restored from application storage at construction and saved on
 * close or Cancel.
 */
package com.evdevel.linkmanager.ui.wizard.gmapimporter;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.IGoogleMapsWebImporter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.io.BufferedReader;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class GoogleMapsWebpagesImportWizard
{
	private Project project;
	private JPanel contentPanel, selectedPanel;
	private JFrame frame;
	private JTextField queryField;
	/**
	 * Pack entries parsed from the query page; each Object[] holds the value passed to
	 * GetWebSitesURL at index 0, a title at index 1 and a website URL at index 2, and the list
	 * stays available for the ten-pack dialog after the crawl.
	 */
	private ArrayList /* <Object[]> */ packResults;
	private IGoogleMapsWebImporter searchEngine;
	private ProgressPanel progressPanel;
	private JCheckBox rankCheckBox;
	private JButton searchButton;
	private JTable crawlTable;
	private ColumnComparator crawlComparator;
	private JTable selectedTable;
	private ColumnComparator selectedComparator;
	private JButton addGatheredButton, gatherInfoButton;
	private JButton show10PackButton;
	private JButton helpButton;
	private JButton addTargetsButton, addReferrersButton, exportButton;
	/**
	 * Rows gathered by the running FetchTask; finishCrawl copies them into the crawl table model
	 * and then clears this list, so it only holds data while a crawl is in progress.
	 */
	private ArrayList /* <ProspectRow> */ collectedUrls = new ArrayList(); 
	private JSpinner searchDepthSpinner;
	/**
	 * The most recently started task, reached through stopCurrentTask when the user stops
	 * gathering, cancels or closes the window; finishCrawl resets it to null.
	 */
	private Stoppable currentTask;
	
	/**
	 * Application storage keys for the persisted window state, query, options and per-table sort
	 * settings; loadSettings and saveSettings must use the same keys for values to carry over to
	 * the next opening.
	 */
	private static final String CRAWL_LAST_COL = "GoogleMapsWebImporterCrawl.LastCol";
    private static final String CRAWL_LAST_ORD = "GoogleMapsWebImporterCrawl.LastOrd";
    private static final String SELECTED_LAST_COL = "GoogleMapsWebImporterSelected.LastCol";
    private static final String SELECTED_LAST_ORD = "GoogleMapsWebImporterSelected.LastOrd";
	private static final String LAST_QUERY = "GoogleMapsWebImporterLastQuery";
	private static final String RANK = "GoogleMapsWebImporterRank";
	private static final String POS_X = "GoogleMapsWebImporterPosX";
	private static final String POS_Y = "GoogleMapsWebImporterPosY";
    private static final String EXTENDED_STATE = "GoogleMapsWebImporterExtendeState";
	private static final String WIDTH = "GoogleMapsWebImporterWidth";
	private static final String HEIGHT = "GoogleMapsWebImporterHeight";
	private static final String SEARCH_DEPTH = "GoogleMapsWebImporter.SearchDepth";

	/**
	 * Static flag read through isRunning; set true by the constructor and cleared by saveSettings
	 * and by both add actions.
	 */
	private static boolean wizardOpen = false;

	/**
	 * Opening the wizard marks it as running, builds the layout, restores saved settings and shows
	 * the frame, so the window is visible when the constructor returns.
	 */
	public GoogleMapsWebpagesImportWizard(Project project)
	{
		GoogleMapsWebpagesImportWizard.wizardOpen = true;
		this.project = project;
		
		this.frame = new JFrame(UserInterface.getMessage("google.map.importer"));
		this.frame.setIconImage(UserInterface.GetFrame().getIconImage());
		this.contentPanel = (JPanel) this.frame.getContentPane();
		
		// createLayout must run before loadSettings, because loadSettings writes into the query
		// field, check box, spinner, comparators and table columns that createLayout builds.
		createLayout();
		loadSettings();
		
		this.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window stops a running task through the progress panel before
				// settings are saved; the panel only exists once a crawl has started.
				if (progressPanel != null)
					progressPanel.StopGathering();
				saveSettings();
			}
		});
		
		// The importer is only used inside the background tasks, which the user can start only
		// after the frame below is shown.
		searchEngine = Application.GetSearchEngineManager().getGoogleMapsWebImporter();
		this.frame.setVisible(true);
	}
	
	private void createLayout()
	{
		// One comparator per table keeps each table's sort column and direction separately; the
		// same object is shared by that table's header renderer, header click listener and the
		// sorts in finishCrawl or addSelectedRows.
		this.crawlComparator = new ColumnComparator();
		this.selectedComparator = new ColumnComparator();
		
		// on top we have the query panel
		this.contentPanel.setLayout(new GridLayout(2,1,3,3)); // split the panel vertically
		this.contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		// we add a new panel for the top side of the wizard => query and crawl table
		JPanel mainPanel = new JPanel(new BorderLayout(3,3));
		
		// we create a new panel for the query
		JPanel queryPanel = new JPanel(new BorderLayout());
		
		JPanel queryLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		queryLabelPanel.add(new JLabel(UserInterface.getMessage("query")));
		queryLabelPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		queryPanel.add(queryLabelPanel, BorderLayout.WEST);
		
		this.queryField = new JTextField();
		// Pressing Enter in the query field starts a crawl just like the search button.
		this.queryField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startCrawl();
			}
		});
		
		JPanel searchMapPanel = new JPanel(new BorderLayout());
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gC = new GridBagConstraints();
		gC.insets = new Insets(0,0,0,0);
		gC.weightx = 1; gC.fill = GridBagConstraints.HORIZONTAL;
		fieldsPanel.add(this.queryField, gC);
		searchMapPanel.add(fieldsPanel, BorderLayout.CENTER);
		
		queryPanel.add(searchMapPanel, BorderLayout.CENTER);
		
		JPanel searchButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Search depth caps how many website URLs are taken per pack entry: default 10, range 5 to
		// 1000, step 5.
		this.searchDepthSpinner = new JSpinner(new SpinnerNumberModel(10,5,1000,5));
		searchButtonsPanel.add(new JLabel(UserInterface.getMessage("ws.sd") + ":"));
		searchButtonsPanel.add(this.searchDepthSpinner);
		
		this.rankCheckBox = new JCheckBox(UserInterface.getMessage("crawler.pagerank"));
		searchButtonsPanel.add(this.rankCheckBox);
		
		this.searchButton = new JButton(UserInterface.getMessage("s.t"));
		this.searchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				startCrawl();
			}
		});
		searchButtonsPanel.add(this.searchButton);
		
		queryPanel.add(searchButtonsPanel, BorderLayout.EAST);
		
		mainPanel.add(queryPanel, BorderLayout.NORTH);
		
		//  under the query we have a URL found table
		JPanel crawlTablePanel = new JPanel(new BorderLayout());
		crawlTablePanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("import.url.found")));
		// Each table has its own DataTableModel, but the models hold the same ProspectRow objects
		// once rows are added to the selection, so additional info written to a row shows in both.
		this.crawlTable = new JTable(new DataTableModel());
		UserInterface.configureTable(this.crawlTable);
		this.crawlTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(this.crawlComparator));
		
		crawlTablePanel.add(new CustomScrollPane(this.crawlTable), BorderLayout.CENTER);
		mainPanel.add(crawlTablePanel, BorderLayout.CENTER);
		
		// under the crawl table we have 3 buttons: "add selected", "gather additional info", "show 10 pack"
		JPanel crawlButtonsPanel = new JPanel(new FlowLayout());
		this.addGatheredButton = new JButton(UserInterface.getMessage("add.gathered"));
		this.addGatheredButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/extract-keywords.png"));
		styleButton(this.addGatheredButton);
		this.addGatheredButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				addSelectedRows();
			}
		});
		crawlButtonsPanel.add(this.addGatheredButton);
		
		this.gatherInfoButton = new JButton(UserInterface.getMessage("gather.additional.info"));
		this.gatherInfoButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/gather-prospect-rferrers.png"));
		styleButton(this.gatherInfoButton);
		this.gatherInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startGatherInfo();
			}
		});
		crawlButtonsPanel.add(this.gatherInfoButton);
		
		this.show10PackButton = new JButton(UserInterface.getMessage("show.10.pack"));
		// Stays disabled until a crawl has parsed pack results; FetchTask enables it and disables
		// it again at the start of the next crawl.
		this.show10PackButton.setEnabled(false);
		this.show10PackButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/google.png"));
		styleButton(this.show10PackButton);
		this.show10PackButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				// FetchTask enables the button right after parsing, so it can be enabled while the
				// pack list is empty.
				if (packResults == null || packResults.size() == 0) {
					return;
				}
				
				new Display10Pack(packResults);
			}
		});
		crawlButtonsPanel.add(this.show10PackButton);
		mainPanel.add(crawlButtonsPanel, BorderLayout.SOUTH);
		
		contentPanel.add(mainPanel);
		
		// on the bottom we create a panel with a table and some buttons
		this.selectedPanel = new JPanel(new BorderLayout(3,3));
		
		// first add the selection table
		JPanel selectedTablePanel = new JPanel(new BorderLayout());
		selectedTablePanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("sel.urls")));
		this.selectedTable = new JTable(new DataTableModel());
		// Only the selected table gets the delete popup; crawl table rows are replaced wholesale
		// by each crawl.
		this.selectedTable.addMouseListener(new PopupListener());
		UserInterface.configureTable(this.selectedTable);
		this.selectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(this.selectedComparator));
		
		selectedTablePanel.add(new CustomScrollPane(this.selectedTable), BorderLayout.CENTER);
		this.selectedPanel.add(selectedTablePanel, BorderLayout.CENTER);
		 
		// then add the buttons panel	
		JPanel selectedButtonsPanel = new JPanel();
		
		this.addTargetsButton = new JButton(UserInterface.getMessage("add.as.targets"));
		styleButton(this.addTargetsButton);
		this.addTargetsButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-prj.png"));
		this.addTargetsButton.addActionListener(new AddTargetsAction());
		
		this.addReferrersButton = new JButton(UserInterface.getMessage("add.as.referrers"));
		styleButton(this.addReferrersButton);
		this.addReferrersButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-as-referrer.png"));
		this.addReferrersButton.addActionListener(new AddReferrersAction());
		
		this.exportButton = new JButton(UserInterface.getMessage("export.email"));
		styleButton(this.exportButton);
		this.exportButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/export.png"));
		this.exportButton.addActionListener(new ExportAction());
		
		JButton cancelButton = new JButton(UserInterface.CANCEL_TEXT);
		styleButton(cancelButton);
		cancelButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/abort.png"));

		// Cancel stops any task and saves settings like closing the window, then hides the frame
		// rather than disposing it.
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				if (progressPanel != null)
					progressPanel.StopGathering();
				saveSettings();
				frame.setVisible(false);
			}
		});
		
		helpButton = new JButton(UserInterface.HELP_TEXT);
		helpButton.setIcon(IconSet.HELP);
		styleButton(helpButton);
		// registerHelp needs helpButton assigned first, which is why it is called only after the
		// button is created.
		registerHelp();

		selectedButtonsPanel.add(helpButton);
		selectedButtonsPanel.add(this.addTargetsButton);
		selectedButtonsPanel.add(this.addReferrersButton);
		selectedButtonsPanel.add(this.exportButton);
		
		selectedButtonsPanel.add(Box.createHorizontalStrut(100));
		
		selectedButtonsPanel.add(cancelButton);
		
		selectedPanel.add(selectedButtonsPanel, BorderLayout.SOUTH);
		
		contentPanel.add(selectedPanel);
		
		// Renderers are keyed by column class, so they apply to the columns DataTableModel
		// declares as Integer, Byte and Long; changing a class in kColumnClasses changes which
		// renderer draws that column.
		this.crawlTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
		this.selectedTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
		this.crawlTable.setDefaultRenderer(Byte.class, new ByteRenderer());
		this.selectedTable.setDefaultRenderer(Byte.class, new ByteRenderer());
		this.crawlTable.setDefaultRenderer(Long.class, new LongRenderer());
		this.selectedTable.setDefaultRenderer(Long.class, new LongRenderer());
		// Each header listener resorts only its own table, using that table's comparator.
		this.crawlTable.getTableHeader().addMouseListener(new HeaderClickListener(crawlTable, this.crawlComparator));
		this.selectedTable.getTableHeader().addMouseListener(new HeaderClickListener(selectedTable, this.selectedComparator));
	}
	
	/**
	 * Creating the task clears collectedUrls and reads the search depth on the calling thread; the
	 * cast requires the task to be a Thread, and run then does the network work on that new
	 * thread.
	 */
	private void startCrawl() {
		currentTask = new FetchTask();
		((Thread) currentTask).start();
	}

	/**
	 * Sorting first puts the crawl table in the order the user last chose. SetData copies the list
	 * into the model, which is why collectedUrls can be cleared right after without emptying the
	 * table.
	 */
	private void finishCrawl() {
		DataTableModel tableModel = (DataTableModel)this.crawlTable.getModel();
		Collections.sort(collectedUrls, this.crawlComparator);
		tableModel.SetData(this.collectedUrls);
		this.collectedUrls.clear();
		
		tableModel.fireTableDataChanged();
		this.currentTask = null;
		this.hideProgress();
	}
	
	/**
	 * Stopping only sets the fetch task's flag or asks the gatherer to finish; the task itself
	 * notices and winds down.
	 */
	private void stopCurrentTask() {
		if (currentTask != null)
			currentTask.stopTask();
	}
	
	/**
	 * Undoes ProgressPanel.Show: hides the panel and re-enables the controls that Show disabled;
	 * the null check covers calls made before the first crawl created the panel.
	 */
	private void hideProgress() {
		if (this.progressPanel != null) {
			this.progressPanel.setVisible(false);
		}
		this.setControlsEnabled(true);
	}
	
	private void loadSettings()
	{
		this.queryField.setText(Application.GetStorage().getString(LAST_QUERY, ""));
		this.rankCheckBox.setSelected(Application.GetStorage().getBoolean(RANK, false));
		// Defaults apply on first use: a 1024 by 768 window at 100,100, both tables sorted by URL
		// ascending, and depth 10.
		this.frame.setSize(Application.GetStorage().getInt(WIDTH, 1024), Application.GetStorage().getInt(HEIGHT, 768));
		this.frame.setLocation(Application.GetStorage().getInt(POS_X, 100), Application.GetStorage().getInt(POS_Y, 100));
        // Extended state, such as maximized, is restored only on Windows and only when a value was
        // saved; -1 marks no saved value.
        if (SystemInfo.isWindows() && Application.GetStorage().getInt(EXTENDED_STATE, -1) != -1)
            this.frame.setExtendedState(Application.GetStorage().getInt(EXTENDED_STATE, -1));
		this.crawlComparator.setColumn(Application.GetStorage().getInt(CRAWL_LAST_COL, 0));
		this.crawlComparator.setAscending(Application.GetStorage().getBoolean(CRAWL_LAST_ORD, true));
        this.selectedComparator.setColumn(Application.GetStorage().getInt(SELECTED_LAST_COL, 0));
        this.selectedComparator.setAscending(Application.GetStorage().getBoolean(SELECTED_LAST_ORD, true));
		this.searchDepthSpinner.setValue(Application.GetStorage().getInt(SEARCH_DEPTH, 10));
		// Widens the URL column to 200 pixels in both tables.
		this.crawlTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		this.crawlTable.getColumnModel().getColumn(0).setWidth(200);
		this.selectedTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		this.selectedTable.getColumnModel().getColumn(0).setWidth(200);
	}
	
	private void saveSettings()
	{
		Application.GetStorage().setString(LAST_QUERY, this.queryField.getText());
		Application.GetStorage().setBoolean(RANK, this.rankCheckBox.isSelected());
		Application.GetStorage().setInt(POS_X, this.frame.getX());
		Application.GetStorage().setInt(POS_Y, this.frame.getY());
		Application.GetStorage().setInt(WIDTH, this.frame.getWidth());
		Application.GetStorage().setInt(HEIGHT, this.frame.getHeight());
		if (SystemInfo.isWindows())
            Application.GetStorage().setInt(EXTENDED_STATE, this.frame.getExtendedState());
		Application.GetStorage().setInt(CRAWL_LAST_COL, crawlComparator.getColumn());
		Application.GetStorage().setBoolean(CRAWL_LAST_ORD, crawlComparator.isAscending());
		Application.GetStorage().setInt(SELECTED_LAST_COL, selectedComparator.getColumn());
		Application.GetStorage().setBoolean(SELECTED_LAST_ORD, selectedComparator.isAscending());
		// The spinner model was built from int arguments, so its value is an Integer and the cast
		// holds.
		Application.GetStorage().setInt(SEARCH_DEPTH, ((Integer)this.searchDepthSpinner.getValue()).intValue());
		
		// Clearing the flag here means both closing the window and Cancel mark the wizard as no
		// longer open.
		wizardOpen = false;
	}
	
	/**
	 * Locks everything that could start a task or change table contents while one runs; the
	 * ten-pack button and Cancel are not included, and the ten-pack button is toggled by FetchTask
	 * instead.
	 */
	private void setControlsEnabled(boolean value) {
		this.searchButton.setEnabled(value);
		this.gatherInfoButton.setEnabled(value);
		this.addReferrersButton.setEnabled(value);
		this.addTargetsButton.setEnabled(value);
		this.queryField.setEnabled(value);
		this.exportButton.setEnabled(value);
		this.addGatheredButton.setEnabled(value);
		this.crawlTable.setEnabled(value);
		this.selectedTable.setEnabled(value);
		this.searchDepthSpinner.setEnabled(value);
	}

	/**
	 * Copies the chosen crawl rows into the selected table, skipping rows already there, then
	 * merges them with the existing rows and sorts with the selected table's comparator. contains
	 * matches by object identity since ProspectRow has no equals method, so a row from an earlier
	 * crawl with the same URL is a different object and is added again.
	 */
	private void addSelectedRows() {
		int[] selected = this.crawlTable.getSelectedRows();
		// With nothing selected a warning is shown instead of silently doing nothing.
		if (selected == null || selected.length == 0) {
			JOptionPane.showMessageDialog(this.frame, UserInterface.getMessage("sel.at.least.one"), UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		DataTableModel crawlModel = (DataTableModel)this.crawlTable.getModel();
		DataTableModel selectedModel = (DataTableModel)this.selectedTable.getModel();
		ArrayList addList = new ArrayList();
		for (int i = 0; i < selected.length; i++) {
			ProspectRow row = (ProspectRow)crawlModel.GetData().get(selected[i]);
			if (!selectedModel.GetData().contains(row))
				addList.add(row);
		}
		
		// Existing rows are appended after the new ones; the sort that follows decides the final
		// order.
		addList.addAll(selectedModel.GetData());
		Collections.sort(addList, this.selectedComparator);
		
		selectedModel.SetData(addList);
		selectedModel.fireTableDataChanged();
	}
	
	private void removeSelectedRows() {
		int[] selected = this.selectedTable.getSelectedRows();
		if (selected == null || selected.length == 0)
			return;
		
		DataTableModel selectedModel = (DataTableModel)this.selectedTable.getModel();
		// Works on a copy so the indices from getSelectedRows keep pointing into the original list
		// while rows are removed from the copy by object.
		ArrayList newList = new ArrayList(selectedModel.GetData());
		for (int i = 0; i < selected.length; i++) {
			newList.remove(selectedModel.GetData().get(selected[i]));
		}
		
		selectedModel.SetData(newList);
		selectedModel.fireTableDataChanged();
	}
	
	/**
	 * Customize the look of the button.
	 */
	private void styleButton(JButton button) {
		// Bold 12 point text for the wizard buttons; the wider margin is skipped on Mac.
		button.setFont(button.getFont().deriveFont(Font.BOLD).deriveFont(12F));
		if (!SystemInfo.isMac())
			button.setMargin(new Insets(5, 10, 5, 10));
	}
	
	/**
	 * Like startCrawl, the cast requires the task to be a Thread; its run returns at once if the
	 * crawl table is empty.
	 */
	private void startGatherInfo() {
		currentTask = new AdditionalInfoTask();
		((Thread) currentTask).start();
	}
	
	/**
	 * Common stop hook so stopCurrentTask can end either task type without knowing which one is
	 * running.
	 */
	interface Stoppable {
		void stopTask();
	}
	
	/**
	 * The task that fetches the URLs from the google maps ten pack
	 *
	 */
	class FetchTask extends BackgroundTask implements Stoppable
	{
		/**
		 * Per-entry cap read once from the spinner when the task is built, so changing the spinner
		 * during a crawl has no effect on it.
		 */
		private int maxDepth;
		private boolean stopped = false;
		/**
		 * Hash codes of URLs already collected during this crawl; a URL found under several pack
		 * entries is added once.
		 */
		private IntHashSet seenHashes;
		
		public FetchTask() {
			seenHashes = new IntHashSet();
			collectedUrls.clear();
			maxDepth = ((Integer)searchDepthSpinner.getValue()).intValue();
		}
		
		public void stopTask() {
			stopped = true;
		}
		
		public void run()
		{
			// The ten-pack button is disabled while the new pack list is being fetched.
			show10PackButton.setEnabled(false);
			// The progress panel is created on the first crawl and placed above the selected
			// table; later tasks reuse it, and AdditionalInfoTask relies on it existing.
			if (progressPanel == null) {
				progressPanel = new ProgressPanel();
				selectedPanel.add(progressPanel, BorderLayout.NORTH);
			}
			
			progressPanel.SetIndeterminate(true);
			progressPanel.SetMessage(UserInterface.getMessage("retrieve.10pack"), UserInterface.getMessage("gathering1"));
			progressPanel.Show();
			
			try
			{
				String searchQuery = queryField.getText().trim();
				// The whole result page is read and joined without line breaks, since readLine
				// drops them, before it is parsed.
				BufferedReader reader = HttpUtils.readPageSimple(
						new URL(searchEngine.GetQueryURL(searchQuery)),
						30000,
						1,
						"utf-8",
						null,
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
				
				String line = null;
				StringBuffer results = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					results.append(line);
				}
				reader.close();
				
				// A stop requested during the download ends the task without calling finishCrawl,
				// so the crawl table keeps its earlier rows.
				if (stopped) {
					hideProgress();
					return;
				}
				
				packResults = searchEngine.GetMapQueryElements(results.toString());
				
				show10PackButton.setEnabled(true);
				progressPanel.SetIndeterminate(false);
				// The total is the entry count plus one, and the value advances by one after each
				// entry is finished.
				progressPanel.SetTotal(packResults.size()+1);
				progressPanel.SetValue(0);
				
				for (int i = 0; i < packResults.size(); ++i) {
					Object[] map = (Object[])packResults.get(i);
					// Index 0 of each entry is turned into the first page URL of its website list;
					// index 1 names the entry in the progress message.
					String webSitesURL = searchEngine.GetWebSitesURL((String)map[0]);
					
					progressPanel.SetMessage(Message.Arg(AbstractApplication.getResources(), "getting.webpages", map[1]), UserInterface.getMessage("gathering1"));
					// Stop is checked before each entry's pages are fetched, again ending the task
					// without updating the crawl table.
					if (stopped) {
						hideProgress();
						return;
					}
			
					int urlsCount = 0;
					// Follows result pages for this entry until no next-page URL is returned or
					// the cap is reached; urlsCount counts every URL seen on the pages, not only
					// the ones kept.
					while (webSitesURL != null && urlsCount < maxDepth) {
						throttle();
						reader = HttpUtils.readPageSimple(
                                new URL(webSitesURL),
                                30000,
								1,
								"utf-8",
								null,
								"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
						
						// Checked after each page request, so a stop takes effect between pages.
						if (stopped) {
							hideProgress();
							return;
						}
						
						line = null;
						results = new StringBuffer();
						while ((line = reader.readLine()) != null)
							results.append(line);
						
						reader.close();
						
						ArrayList urls = searchEngine.GetDetailWebsites(results.toString());
						
						int oldCount = urlsCount;
						urlsCount += urls.size();
						// Only as many URLs as still fit under maxDepth are taken from this page.
						// With maxDepth 10: a first page of 8 gives maxNr 8 and urlsCount 8; a
						// second page of 8 gives maxNr 10 - 8 = 2 and urlsCount 16, which ends the
						// loop.
						int maxNr = maxDepth - oldCount;
						if (maxNr > urls.size()) {
							maxNr = urls.size();
						}
						
						for (int j = 0; j < maxNr; ++j) {
							// Each raw link is rebuilt through DomainParser and WebUtils.GetURL,
							// and the duplicate check is made on the rebuilt URL's hash code.
							DomainParser domainParser = new DomainParser((String)urls.get(j));
							String url = WebUtils.GetURL(domainParser);
							int hc = url.hashCode();
							if (seenHashes.add(hc)) {
								// New rows start with -1 values and a null title, which the
								// renderers show as 0, N/A or 0 KB until additional info is
								// gathered.
								collectedUrls.add(new ProspectRow(url,-1,null,-1,-1,-1L,(byte)-1));
							}
						}
						
						// The next-page URL is taken from the page just read; null ends this
						// entry.
						webSitesURL = searchEngine.GetWebPagesQueryURLNext(results.toString());
					}
					
					progressPanel.SetValue(i+1);
				}
				
				// finishCrawl runs on this background thread and moves collectedUrls into the
				// crawl table.
				finishCrawl();
			}
			catch (Exception e)
			{
				// On any failure the error is logged and shown, and finishCrawl still runs, so
				// URLs collected before the failure reach the table and the controls are
				// re-enabled.
				Application.log(Level.INFO,
						"Exception occured while trying to import web pages from Google",
						e);
				JOptionPane.showMessageDialog(frame,
                        UserInterface.getMessage("error.gwi.se"),
                        UserInterface.getMessage("error"),
                        JOptionPane.ERROR_MESSAGE);
				finishCrawl();
			}
		}
		
		/**
		 * Waits the engine's sleep time before each page request; an interrupt only cuts the wait
		 * short.
		 */
		private void throttle() {
			try {
				Thread.sleep(searchEngine.GetSleepTime());
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * This task gathers additional information for each item in the URL pack
	 *
	 */
	class AdditionalInfoTask extends BackgroundTask implements Stoppable, GatherProgressListener
	{
		/**
		 * Count of items reported through IncrementProgress, used as the progress bar value.
		 */
		int progressCount = 0;
		AdditionalInfoGatherer gatherer;
		/**
		 * Maps each queued URL string to its row so gatherer callbacks can update the row object
		 * that the tables display.
		 */
		Hashtable /* <String, ProspectRow> */ urlMap;
		private boolean stopped = false;
		
		public AdditionalInfoTask() {
			urlMap = new Hashtable();
		}
		
		/**
		 * Asks the gatherer to finish once run has created it; before that there is nothing to
		 * stop.
		 */
		public void stopTask() {
			if (!this.stopped && gatherer != null) {
				this.gatherer.finish();
			}
		}
		
		public void run()
		{
			// An empty crawl table ends the task at once. When the table has rows, a crawl has
			// run, so the progress panel exists, which the calls below depend on.
			if (crawlTable.getModel().getRowCount() == 0)
				return;
			
			progressPanel.SetIndeterminate(false);
			progressPanel.SetMessage(UserInterface.getMessage("starting"), UserInterface.getMessage("gather.additional"));
			
			ArrayList gatherList = new ArrayList();
			ArrayList dataList = ((DataTableModel)crawlTable.getModel()).GetData();
			
			// Crawl rows come first; URLs that GatheredProspectURL rejects as malformed are
			// skipped and never enter urlMap.
			for (int i = 0; i < dataList.size(); ++i) {
				ProspectRow row = (ProspectRow)dataList.get(i);
				try
				{
					GatheredProspectURL gProspectURL = new GatheredProspectURL(row.url);
					gatherList.add(gProspectURL);
					urlMap.put(row.url, row);
				}
				catch (MalformedURLException e) {} 
			}
			
			// Selected rows are queued only when their URL is not already queued from the crawl
			// table, so each URL is gathered once.
			dataList = ((DataTableModel)selectedTable.getModel()).GetData();
			for (int i = 0; i < dataList.size(); ++i) {
				ProspectRow row = (ProspectRow)dataList.get(i);
				if (!urlMap.containsKey(row.url)) {
					try
					{
						GatheredProspectURL gProspectURL = new GatheredProspectURL(row.url);					
						gatherList.add(gProspectURL);
						urlMap.put(row.url, row);
					}
					catch (MalformedURLException e) {} 
				}
			}
			
			progressPanel.SetTotal(gatherList.size());
			progressPanel.SetValue(0);
			progressPanel.Show();
			
			// The gatherer receives this task as its progress listener, so IncrementProgress,
			// RefreshTable and FinishAdditional are where results come back; the page rank check
			// box value is passed along.
			gatherer = new AdditionalInfoGatherer(
					gatherList, project, this, false, rankCheckBox.isSelected());
		}

		/**
		 * Ends the gathering: StopGathering disables the stop button and calls stopCurrentTask,
		 * then the panel is hidden and the controls re-enabled.
		 */
		public void FinishAdditional() {
			progressPanel.StopGathering();
			hideProgress();
			crawlTable.repaint();
			crawlTable.revalidate();
		}
	
		/**
		 * Synchronized on the task, so calls update progressCount and the row one at a time. The
		 * row is found by the item's URL; the gathered metrics replace the -1 values, the email
		 * size column takes the item's position value, and missing text fields become " N/A".
		 */
		public synchronized void IncrementProgress(GatherItem gkItem)
		{
			progressPanel.SetMessage(
					Message.Arg(Application.getResources(), "gather.additional.for", gkItem.getUrl()),
					UserInterface.getMessage("gather.additional"));
			progressPanel.SetValue(++progressCount);
			
			ProspectRow row = (ProspectRow)urlMap.get(gkItem.getUrl());
			row.onsiteCount = gkItem.getOnsiteLinks();
			row.outboundCount = gkItem.getOutboundLinks();
			row.pagerank = gkItem.getPageRank();
			row.httpResponse = gkItem.getHttpResponse();
			row.emailSize = gkItem.getPosition();
			row.title = gkItem.getTitle() == null ? " N/A" : gkItem.getTitle();
			row.metaDescription = gkItem.getMetaDescription() == null ? " N/A" : gkItem.getMetaDescription();
			row.metaAuthor = gkItem.getMetaAuthor() == null ? " N/A" : gkItem.getMetaAuthor();
			row.metaKeywords = gkItem.getMetaKeywords() == null ? " N/A" : gkItem.getMetaKeywords();
			row.metaRobots = gkItem.getMetaRobots() == null ? " N/A" : gkItem.getMetaRobots();
		}
		
		/**
		 * Repaints both tables, since the updated row objects can be shown in both models.
		 */
		public void RefreshTable() {
			crawlTable.repaint();
			crawlTable.revalidate();
			selectedTable.repaint();
			selectedTable.revalidate();
		}
	}

	
	/**
	 * The data structure used to hold a URL prospect data
	 * 
	 *
	 */
	class ProspectRow
	{
		/**
		 * Numeric fields hold -1 until gathered; text fields default to " N/A" with a leading
		 * space, which sorts before real text in ascending order because a space is below letters
		 * and digits.
		 */
		String url;
		int httpResponse;
		String title;
		int outboundCount;
		int onsiteCount;
		long emailSize;
		byte pagerank;
		String metaDescription = " N/A";
		String metaRobots = " N/A";
		String metaKeywords = " N/A";
		String metaAuthor = " N/A";
		
		public ProspectRow(String url, 
						   int httpResponse,
						   String title,
						   int outboundCount,
						   int onsiteCount,
						   long emailSize,
						   byte pagerank) {
			this.url = url;
			this.httpResponse = httpResponse;
			// A null title becomes " N/A" so the title comparator can call compareToIgnoreCase
			// without a null check.
			this.title = title != null ? title : " N/A";
			this.outboundCount = outboundCount;
			this.onsiteCount = onsiteCount;
			this.emailSize = emailSize;
			this.pagerank = pagerank;
		}		
	}
	
	/**
	 * Adds a tooltip with the column name in bold and the cell text wrapped at 30 characters.
	 */
	class StringRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component com = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				String columnName = table.getColumnName(column);
				setToolTipText("<html><b>" + columnName + "</b><br>" +
						       AbstractUserInterface.wrapLongText(value.toString(), 30) +
						       "</html>");
			}
				
			return com;
		}
	}
	
	class LongRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Shows sizes in whole kilobytes by integer division: 5000 gives 4 KB, and the -1
			// starting value gives 0 KB.
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			Long intValue = (Long)value;
			if (value != null) {
				setText(intValue.longValue() / 1024 + " KB");
			}
			return comp;
		}
	}
	
	class ByteRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			Byte intValue = (Byte)value;
			// Shows N/A for the -1 page rank starting value or a missing value; other values keep
			// the default text.
			if (intValue == null || intValue.byteValue() == -1) {
				setText("N/A");
			}
			return comp;
		}
	}
	
	class IntegerRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			Integer intValue = (Integer)value;
			// The -1 starting value is displayed as 0 for the response code and link counts.
			if (intValue == null || intValue.intValue() == -1) {
				setText("0");
			}
			return comp;
		}
	}
	
	/**
	 * Swing Table model used to store data. Both result table and selected table use the same
	 * data structure model.
	 *
	 */
	class DataTableModel extends AbstractTableModel
	{
		/**
		 * Live row list; GetData hands out this same list, so callers that change it must fire a
		 * table event, while SetData replaces its contents by copying.
		 */
		private ArrayList mData;
		/**
		 * Message keys for the headers, in the same order as kColumnClasses, the getValueAt switch
		 * and the ColumnComparator switch; all four must change together.
		 */
		private final String []kColumnNames = {
				"kw.analysis.url",
				"pagerank",
				"http.response",
				"kw.tab.title",
				"report.backlinks.outbound",
				"onsite",
				"email.size",
				"kw.analysis.mdesc",
				"kw.analysis.mrobots",
				"kw.analysis.mkeywords",
				"kw.analysis.mauthor"
		};

		/**
		 * Column classes pick the renderers set up in createLayout and must match the boxed type
		 * getValueAt returns for each column.
		 */
		private final Class [] kColumnClasses = {
			String.class,
			Byte.class,
			Integer.class,
			String.class,
			Integer.class,
			Integer.class,
			Long.class,
			String.class,
			String.class,
			String.class,
			String.class
		};
		
		public DataTableModel()
		{
			mData = new ArrayList();
		}
		
		public ArrayList GetData() {
			return mData;
		}
		
		public int getColumnCount() {
			return kColumnClasses.length;
		}
		
		public String getColumnName(int column) {
			return UserInterface.getMessage(kColumnNames[column]);
		}
		
		public Class getColumnClass(int column) {
			return kColumnClasses[column];
		}
		
		/**
		 * Clears and then copies, so passing the list returned by GetData would leave the model
		 * empty; callers pass a separate list.
		 */
		public void SetData(ArrayList data)
		{
			mData.clear();
			mData.addAll(data);
		}
		
		public int getRowCount() {
			return mData.size();
		}
		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Primitive fields are autoboxed to Byte, Integer and Long, matching kColumnClasses;
			// meta fields fall back to " N/A" when null.
			ProspectRow row = (ProspectRow)mData.get(rowIndex);
			switch (columnIndex) {
			case 0: return row.url;
			case 1: return row.pagerank;
			case 2: return row.httpResponse;
			case 3: return row.title;
			case 4: return row.outboundCount;
			case 5: return row.onsiteCount;
			case 6: return row.emailSize;
			case 7: return row.metaDescription != null ? row.metaDescription : " N/A";
			case 8: return row.metaRobots != null ? row.metaRobots : " N/A";
			case 9: return row.metaKeywords != null ? row.metaKeywords : " N/A";
			case 10: return row.metaAuthor != null ? row.metaAuthor : " N/A";
			}
			
			return null;
		}
	}
	

	/**
	 * Header renderer that marks the currently sorted column and shows the sort
	 * direction (ascending or descending).
	 *
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		private ColumnDescriptor mComparator;

		public HeaderRenderer(ColumnDescriptor comparator)
		{
			this.mComparator = comparator;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			JTableHeader header = table.getTableHeader();

			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);

			setForeground(header.getForeground());
			setBackground(header.getBackground());

			// The comparator stores a model column, so it is converted to the view index to mark
			// the right header after columns are dragged.
			if (column == table.convertColumnIndexToView(this.mComparator.getColumn()))
			{
				if (mComparator.isAscending()) {
					setIcon(IconSet.SORT_ASCENDING);
				} else {
					setIcon(IconSet.SORT_DESCENDING);
				}
			}
			else
			{
				setIcon(null);
			}

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			// The tooltip repeats the header text, so narrow headers can still be read in full.
			setToolTipText(getText());
			return comp;
		}
	}


	/**
	 * Comparator for prospect rows, by sort column and sort direction. Used by the
	 * result table and the selected table.
	 *
	 */
	class ColumnComparator extends ColumnDescriptor
	{
		/**
		 * Page rank, outbound, onsite and email size subtract row1 from row2, so ascending order
		 * lists larger values first: page rank 5 against 3 gives 3 - 5 = -2 and the 5 row comes
		 * first. The HTTP response and the text columns put smaller values or alphabetical order
		 * first; descending negates the result.
		 */
		@Override
		protected int compareColumn(Object o1, Object o2, int column, boolean ascending)
		{
			ProspectRow row1 = (ProspectRow)o1;
			ProspectRow row2 = (ProspectRow)o2;
			int result = 0;
			
			switch (column) {
			case 0: result = row1.url.compareToIgnoreCase(row2.url); break;
			case 1: result = row2.pagerank - row1.pagerank; break;
			case 2: result = row1.httpResponse - row2.httpResponse; break;
			case 3: result = row1.title.compareToIgnoreCase(row2.title); break;
			case 4: result = row2.outboundCount - row1.outboundCount; break;
			case 5: result = row2.onsiteCount - row1.onsiteCount; break;
			case 6: result = (int)(row2.emailSize - row1.emailSize); break;
			case 7: result = row1.metaDescription.compareToIgnoreCase(row2.metaDescription); break;
			case 8: result = row1.metaRobots.compareToIgnoreCase(row2.metaRobots); break;
			case 9: result = row1.metaKeywords.compareToIgnoreCase(row2.metaKeywords); break;
			case 10: result = row1.metaAuthor.compareToIgnoreCase(row2.metaAuthor); break;
			}
			
			return ascending ? result : -result;
		}
	}

	/**
	 * Listener class for table header mouse clicks. Resorts the table using the column
	 * comparator.
	 *
	 */
	class HeaderClickListener extends MouseAdapter
	{
		private JTable table;
		private ColumnDescriptor comparator;

		public HeaderClickListener(JTable table, ColumnDescriptor comparator)
		{
			this.table = table;
			this.comparator = comparator;
		}

		public void mouseClicked(final MouseEvent e)
		{
			// do not allow headers to be clicked when the progress bar is shown
			if (progressPanel != null && progressPanel.isVisible())
				return;
			
			// The clicked view column is converted to the model index before it is stored, so
			// sorting follows the data column even when columns are reordered.
			JTableHeader header = (JTableHeader)e.getSource();
			int viewColumn = header.columnAtPoint(e.getPoint());
			int column = table.convertColumnIndexToModel(viewColumn);
			
			this.comparator.setColumn(column);

			DataTableModel model = (DataTableModel)table.getModel();
			// Sorts a copy, since SetData clears the model list before copying.
			ArrayList data = new ArrayList(model.GetData());
			Collections.sort(data, this.comparator);
			model.SetData(data);
			model.fireTableDataChanged();
			// Repaints the header so HeaderRenderer moves the sort icon to the new column.
			header.repaint();
		}
	}

	/**
	 * The popup menu class displayed over the selected table. 
	 *
	 */
	class PopupListener extends MouseAdapter
	{
		/**
		 * The popup check runs on click, press and release because platforms report the popup
		 * trigger on different mouse events.
		 */
		public void mouseClicked(MouseEvent e)
		{
			showPopup(e);
		}

		public void mousePressed(MouseEvent e)
		{
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		public void showPopup(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				return;
			
			// No deleting while a task runs and its progress panel is visible.
			if (progressPanel != null && progressPanel.isVisible())
				return;
			
			JPopupMenu popup = new JPopupMenu();
			
			JMenuItem menuItem = new JMenuItem(UserInterface.getMessage("delete.selected"));
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeSelectedRows();
				}
			});
			
			popup.add(menuItem);
			
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * The progress panel used in the wizard.
	 *
	 */
	class ProgressPanel extends JPanel
	{
		private JProgressBar mProgressBar;
		private JLabel mCurrent, mInfo;
		private JButton mCancel;
		
		public ProgressPanel()
		{
			// Starts hidden; Show makes it visible when a task begins.
			super(new BorderLayout());
			setVisible(false);
			BuildPanel();
		}

		/**
		 * Private, yet called from the wizard and both tasks, which access within the enclosing
		 * class allows. The stop button is disabled first so it cannot request a stop a second
		 * time.
		 */
		private void StopGathering()
		{
			DisableStop();
			// ask the running task to stop
			stopCurrentTask();
		}

		private void BuildPanel()
		{
			JPanel gatherPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gC = new GridBagConstraints();

			gC.insets = new Insets(3,0,3,0); gC.gridx=0; gC.gridy=0;
			gC.weightx = 1; gC.fill = GridBagConstraints.HORIZONTAL;
			mCurrent = new JLabel();
			mInfo = new JLabel();
			mProgressBar = new JProgressBar();
			// Indeterminate until a task knows its total.
			mProgressBar.setIndeterminate(true);
			gatherPanel.add(mInfo, gC); gC.gridy++;
			gatherPanel.add(mProgressBar, gC); gC.gridy++;
			gatherPanel.add(mCurrent, gC);

			add(gatherPanel, BorderLayout.CENTER);

			mCancel = new JButton(UserInterface.getMessage("stop.gather"));
			JPanel cancel = new JPanel(new FlowLayout());
			cancel.add(mCancel);

			mCancel.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							StopGathering();
						}
					});

			add(cancel, BorderLayout.SOUTH);
			setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("gaher.title")));
		}

		private void DisableStop()
		{
			mCancel.setEnabled(false);
			// The button keeps the stopping text and stays disabled until Show restores it for the
			// next task.
			mCancel.setText(UserInterface.getMessage("upd.stoping"));
		}

		public void Show()
		{
			// Disabling the controls here pairs with hideProgress, which re-enables them.
			setControlsEnabled(false);
			mCancel.setText(UserInterface.getMessage("stop.gather"));
			mCancel.setEnabled(true);
			setVisible(true);
		}

		public void SetMessage(String info, String current)
		{
			// Wrapping the text in html lets long messages wrap inside the labels; info sits above
			// the bar and current below it.
			mCurrent.setText("<html>" + current + "</html>");
			mInfo.setText("<html>" + info + "</html>");
		}

		public void SetIndeterminate(boolean value)
		{
			mProgressBar.setIndeterminate(value);
		}

		public void SetTotal(int value)
		{
			mProgressBar.setMaximum(value);
		}

		public void SetValue(int value)
		{
			mProgressBar.setValue(value);
		}
	}
	
	class Display10Pack extends EscapeDialog {
		
		class Entry {
			private String title, url;
			
			public Entry(String title, String url) {
				this.title = title;
				this.url = url;
			}
		}
		
		private JList m10PackList;
		
		public Display10Pack(ArrayList /* <Object[]> */ pack){
			// Non-modal dialog over the wizard frame listing the parsed pack entries; Close only
			// hides it.
			super(frame, UserInterface.getMessage("g.10.pack"), false);
			
			Vector data = new Vector();
			for (int i = 0; i < pack.size(); ++i) {
				Object[] e = (Object[])pack.get(i);
				// Index 1 is the listing title and index 2 its website, which may be null.
				String title = (String) e[1];
				String url = (String) e[2];
				data.add(new Entry(title, url));
			}
			
			m10PackList = new JList(data);
			m10PackList.setFixedCellHeight(40);
			m10PackList.setCellRenderer( new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean isCellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, isCellHasFocus);
					Entry entry = (Entry)value;
					// Entries are numbered from 1, and a null website is shown as N/A.
					setText("<html><b>" + (index + 1) + ". Title:</b>&nbsp;" + entry.title +
							"<br>&nbsp;&nbsp;<b>Website:</b>&nbsp;" + (entry.url == null ? "N/A" : entry.url) + 
							"</html>");
					setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
					return c;
				}
			});
			
			m10PackList.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent me) {
					// A double click opens the entry's website; with no selection nothing happens.
					if (me.getClickCount() == 2) {
						int selectedIndex = m10PackList.getSelectedIndex();
						if (selectedIndex == -1)
							return;
						
						Entry entry = (Entry)m10PackList.getModel().getElementAt(selectedIndex);
						if (entry == null) return;
						
						UrlOpener.launchUrlMaybeShortcut(entry.url, false);
					}
				}
			});
			
			JButton closeButton = new JButton(UserInterface.getMessage("button.close"));
			closeButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			JPanel contentPanel = (JPanel)getContentPane();
			contentPanel.setLayout(new BorderLayout(3,3));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			contentPanel.add(new JScrollPane(m10PackList), BorderLayout.CENTER);
			
			JPanel cancelPanel = new JPanel(new FlowLayout());
			cancelPanel.add(closeButton);
			contentPanel.add(cancelPanel, BorderLayout.SOUTH);
			
			setSize(400, 400);
			setLocationRelativeTo(frame);
			setVisible(true);
		}
	}
	
	/**
	 * We can give 2 types of actions: add targets or add referrers
	 *
	 */
	class AddTargetsAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			GoogleMapsWebpagesImportWizard.wizardOpen = false;
			ArrayList tableData = ((DataTableModel)selectedTable.getModel()).GetData();
			Vector urls = new Vector();
			
			for (int i = 0; i < tableData.size(); ++i) {
				ProspectRow row = (ProspectRow)tableData.get(i);
				urls.add(row.url);
			}
			
			// The frame hides only when saveTargetUrls reports success, so on failure the wizard
			// stays open with the selection intact.
			if (project.getStorage().saveTargetUrls(urls)) {
				frame.setVisible(false);
			}
		}
	};
	
	class AddReferrersAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			GoogleMapsWebpagesImportWizard.wizardOpen = false;
			ProjectStorage pStore = project.getStorage();
			// Every referrer added here goes into the single category named Google Maps, obtained
			// through getOrCreateReferrerCategory with the project's current categories.
			ReferrerCategory rCategory =
				pStore.getOrCreateReferrerCategory("Google Maps", pStore.getReferrerCategories());
			
			ArrayList tableData = ((DataTableModel)selectedTable.getModel()).GetData();
			Vector urls = new Vector();
			
			for (int i = 0; i < tableData.size(); ++i) {
				ProspectRow row = (ProspectRow)tableData.get(i);
				// Malformed URLs are skipped without notice, so fewer links than rows can be
				// passed on.
				try
				{
					GatheredProspectURL prospectURL = new GatheredProspectURL(row.url);
					prospectURL.SetReferrerCategory(rCategory);
					urls.add(prospectURL);
				}
				catch (MalformedURLException e1) {} 
			}
			
			// The frame is hidden before reloadLinks receives the wrapped URLs.
			frame.setVisible(false);
			project.reloadLinks(urls);
		}
	};
	
	/**
	 * When the user clicks this button the table data is saved in a report file
	 *
	 */
	class ExportAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			
			DataTableModel model = (DataTableModel)selectedTable.getModel();
			// An empty selection shows a warning instead of opening the file chooser.
			if (model.GetData().size() == 0) {
				JOptionPane.showMessageDialog(
						frame,
						UserInterface.getMessage("export.sel.warning"),
						UserInterface.getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// The chooser starts in the last export folder, or the user's home folder on first
			// use.
			String lastDir = Application.GetStorage().getString(
                    "SCLastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser fChooser = new JFileChooser(lastDir);
			
			int answer = fChooser.showSaveDialog(frame);
			if (answer != JFileChooser.APPROVE_OPTION)
				return;
			
			File selectedFile = fChooser.getSelectedFile();
			if (selectedFile == null)
				return;
			
			if (selectedFile.isDirectory())
				return;

			// A name without any dot gets the CSV extension appended: report becomes report plus a
			// dot and the extension, while my.list is kept as typed.
			if (selectedFile.getName().indexOf('.') == -1) {
				selectedFile = new File(selectedFile.getAbsolutePath() + "." + ReportRenderer.csvExtension());
			}

			// An existing file is only overwritten after the user confirms.
			if (selectedFile.exists())
			{
				answer = JOptionPane.showConfirmDialog(frame, 
						Message.Arg(AbstractApplication.getResources(), "file.overwrite"),
						Message.Arg(AbstractApplication.getResources(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer != JOptionPane.YES_OPTION)
					return;
			}
			
			// The chosen folder is stored before the export so the next chooser opens there.
			String dir = selectedFile.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("SCLastTargetTmportPath", dir);
			
			// Exports the selected table's contents using the CSV separator from ReportRenderer.
			ColorChooser.exportTable(selectedTable, selectedFile, ReportRenderer.csvSeparator());
			
		}
	}

	public static boolean isRunning()
	{
		return wizardOpen;
	}
	
    /**
     * Gives the same answer as isRunning.
     */
    public static boolean isWizardOpen()
    {
        return isRunning();
    }
    
    /**
     * A failed help registration is only logged, so the wizard still opens with the help button in
     * place.
     */
    private void registerHelp()
    {
        try
        {
        		UserInterface.GetHelpManager().registerHelpButton("webpagesimporter",helpButton);
        }
        catch (Exception e)
        {
            Application.log(Level.INFO, "Could not find help ID", e);
        }
    }

}
