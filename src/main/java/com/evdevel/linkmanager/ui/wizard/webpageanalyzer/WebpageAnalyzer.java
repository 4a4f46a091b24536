/*
 * Runs a window where the user collects web page URLs, fetches per-page details for them in the
 * background, and then exports them or hands them to the current project. URLs come in by typing,
 * from a file or from an import dialog, and all of them pass through addUrls, which drops repeats
 * and re-sorts. The gather button starts an AdditionalInfoTask. That task queues the rows not yet
 * gathered, shows the ProgressPanel (which disables the other controls) and fills each RowData as
 * progress callbacks arrive. The table model, comparator and renderers share one twelve-column
 * layout. Window geometry and sort order are saved to application storage on close and restored on
 * open, and a static instance keeps a second window from opening while one is visible.
 */
package com.evdevel.linkmanager.ui.wizard.webpageanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.UrlImportDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;
import com.evdevel.util.DomainParser;
import com.evdevel.sort.ColumnDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class WebpageAnalyzer
{
	/**
	 * Hash codes of the URL strings now in the table. addUrls adds to it to skip repeats, and
	 * deleteSelected removes from it so that a deleted URL can be added again.
	 */
	private IntHashSet urlHashes = new IntHashSet();
	private Project project;
	private JPanel contentPane;
	private JPanel bottomPanel;
	private JFrame frame;
	private ProgressPanel progressPanel;
	private JTable urlTable;
	private RowComparator rowComparator;
	private JButton gatherInfoButton;
	private JButton addUrlsButton;
	private JButton addFromFileButton;
	private JButton addFromUrlButton;
	/**
	 * The most recent gathering task; cancelGathering forwards to it. It stays null until the
	 * first gather.
	 */
	private AdditionalInfoTask gatherTask;
	private JButton addTargetsButton;
	private JButton addReferrersButton;
	private JButton exportButton;
	private JButton helpButton;
	
	/**
	 * Storage keys for the saved sort column, sort direction and window geometry, written by
	 * saveLayout and read by restoreLayout.
	 */
	private static final String LAST_COL_KEY = "WebpageAnalyzer.LastCol";
	private static final String LAST_ORD_KEY = "WebpageAnalyzer.LastOrd";
	private static final String POS_X_KEY = "WebpageAnalyzerPosX";
	private static final String POS_Y_KEY = "WebpageAnalyzerPosY";
	private static final String EXTENDED_STATE_KEY = "WebpageAnalyzerExtendeState";
	private static final String WIDTH_KEY = "WebpageAnalyzerWidth";
	private static final String HEIGHT_KEY = "WebpageAnalyzerHeight";

	/**
	 * The open window. It is set once the frame is visible and cleared when Cancel, Add as targets
	 * or Add as referrers dismisses the window.
	 */
	private static WebpageAnalyzer instance;

	/**
	 * When another window is already showing, this focuses it and returns, leaving this object
	 * without a frame. Otherwise it builds the UI before restoreLayout, because restoring needs
	 * rowComparator and urlTable to exist, and it registers instance only after the frame is
	 * visible.
	 */
	public WebpageAnalyzer(Project project)
	{
		if (IsRunning())
		{
			instance.frame.requestFocus();
			return;
		}

		this.project = project;

		frame = new JFrame(UserInterface.getMessage("page.analyzer"));
		frame.setIconImage(UserInterface.GetFrame().getIconImage());
		contentPane = (JPanel) frame.getContentPane();
		buildUI();
		restoreLayout();
		// Closing the window stops any gathering and saves the layout. instance is not cleared
		// here, but IsRunning also checks visibility, so a closed window no longer blocks a new
		// one.
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (progressPanel != null)
					progressPanel.StopGathering();
				saveLayout();
			}
		});
		frame.setVisible(true);
		instance = this;
	}

	/**
	 * Lays out the URL table with its add buttons above and the action buttons below. The NORTH
	 * slot of bottomPanel is left free for the ProgressPanel that the gather task adds later. The
	 * header renderer and the header sort listener share rowComparator, so the arrow icon matches
	 * the sort the listener applies.
	 */
	private void buildUI()
	{
		rowComparator = new RowComparator();
		contentPane.setLayout(new BorderLayout(3, 3));
		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		JPanel centerPanel = new JPanel(new BorderLayout(3, 3));
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(0, 0, 0, 0);
		constr.weightx = 1.0;
		constr.fill = GridBagConstraints.HORIZONTAL;

		JPanel topPanel = new JPanel(new FlowLayout());
		centerPanel.add(topPanel, BorderLayout.NORTH);
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("urls")));
		urlTable = new JTable(new DataTableModel());
		urlTable.addMouseListener(new TablePopupListener());
		UserInterface.configureTable(urlTable);
		urlTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(rowComparator));
		tablePanel.add(new CustomScrollPane(urlTable), BorderLayout.CENTER);
		centerPanel.add(tablePanel, BorderLayout.CENTER);
		gatherInfoButton = new JButton(UserInterface.getMessage("gather.additional.info"));
		gatherInfoButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/gather-prospect-rferrers.png"));
		styleButton(gatherInfoButton);
		gatherInfoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				startGathering();
			}
		});
		addUrlsButton = new JButton(UserInterface.getMessage("add.urls"));
		addUrlsButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
		styleButton(addUrlsButton);
		addUrlsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The dialog shows itself from its constructor. GetURLs stays null when the user
				// presses Cancel, and then nothing is added.
				TypeURLs dlg = new TypeURLs();

				if (dlg.GetURLs() != null)
					addUrls(dlg.GetURLs());
			}
		});
		topPanel.add(addUrlsButton);
		addFromFileButton = new JButton(UserInterface.getMessage("add.from.file"));
		addFromFileButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
		styleButton(addFromFileButton);
		addFromFileButton.addActionListener(new ImportFromFile());
		topPanel.add(addFromFileButton);
		addFromUrlButton = new JButton(UserInterface.getMessage("add.from.url"));
		addFromUrlButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
		styleButton(addFromUrlButton);
		addFromUrlButton.addActionListener(new ImportFromURL());
		topPanel.add(addFromUrlButton);
		topPanel.add(gatherInfoButton);
		contentPane.add(centerPanel, BorderLayout.CENTER);
		bottomPanel = new JPanel(new BorderLayout(3, 3));
		JPanel buttonsPanel = new JPanel();
		addTargetsButton = new JButton(UserInterface.getMessage("add.as.targets"));
		styleButton(addTargetsButton);
		addTargetsButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-prj.png"));
		addTargetsButton.addActionListener(new AddTargetsAction());
		addReferrersButton = new JButton(UserInterface.getMessage("add.as.referrers"));
		styleButton(addReferrersButton);
		addReferrersButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-as-referrer.png"));
		addReferrersButton.addActionListener(new AddReferrersAction());
		exportButton = new JButton(UserInterface.getMessage("export.email"));
		styleButton(exportButton);
		exportButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/export.png"));
		exportButton.addActionListener(new ExportAction());
		JButton cancelButton = new JButton(UserInterface.CANCEL_TEXT);
		styleButton(cancelButton);
		cancelButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/abort.png"));
		// Stops gathering, saves the layout, hides the window and clears instance, so the next
		// constructor call builds a fresh window.
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (progressPanel != null)
					progressPanel.StopGathering();
				saveLayout();
				frame.setVisible(false);
				instance = null;
			}
		});

		helpButton = new JButton(UserInterface.HELP_TEXT);
		helpButton.setIcon(IconSet.HELP_ICON);
		styleButton(helpButton);
		registerHelp();

		buttonsPanel.add(helpButton);
		buttonsPanel.add(addTargetsButton);
		buttonsPanel.add(addReferrersButton);
		buttonsPanel.add(exportButton);
		buttonsPanel.add(Box.createHorizontalStrut(100));

		buttonsPanel.add(cancelButton);
		bottomPanel.add(buttonsPanel, BorderLayout.SOUTH);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);
		// Renderers are chosen by the model's column classes: Byte for pagerank, Integer for the
		// counts and the response code, Long for email size, Boolean for nofollow and String for
		// the rest.
		urlTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
		urlTable.setDefaultRenderer(Byte.class, new ByteRenderer());
		urlTable.setDefaultRenderer(Long.class, new LongRenderer());
		urlTable.setDefaultRenderer(String.class, new StringRenderer());
		urlTable.setDefaultRenderer(Boolean.class, new BooleanRenderer());
		urlTable.getTableHeader().addMouseListener(new HeaderSortListener(urlTable, rowComparator));
	}

	/**
	 * Merges new URLs into a copy of the table data, skipping any whose hash is already in
	 * urlHashes, then replaces the model contents. New rows start with -1 in every number field
	 * and are marked ungathered, so the renderers show placeholders until a gather fills them.
	 * Example: adding two URLs, one of which is already listed, adds one row and one new hash.
	 */
	private void addUrls(ArrayList urls)
	{
		DataTableModel model = (DataTableModel) urlTable.getModel();
		ArrayList modelData = new ArrayList(model.GetData());

		for (int i = 0; i < urls.size(); i++)
		{
			String url = (String) urls.get(i);
			if (urlHashes.add(url.hashCode()))
				modelData.add(new RowData(url, -1, null, -1, -1, -1, (byte) -1, false));
		}

		// Sorting the merged list places new rows by the current sort column and direction instead
		// of appending them at the end.
		Collections.sort(modelData, rowComparator);
		model.SetData(modelData);
		model.fireTableDataChanged();
	}

	/**
	 * Does nothing before the first gather, since gatherTask is still null.
	 */
	private void cancelGathering()
	{
		if (gatherTask != null)
			gatherTask.cancel();
	}

	/**
	 * Defaults to a 1024 by 768 window at 100,100 and an ascending sort on column 0, the URL. The
	 * extended state is applied only on Windows and only when one was saved, -1 meaning none.
	 */
	private void restoreLayout()
	{
		frame.setSize(
				Application.GetStorage().getInt(WIDTH_KEY, 1024),
				Application.GetStorage().getInt(HEIGHT_KEY, 768));
		frame.setLocation(
				Application.GetStorage().getInt(POS_X_KEY, 100),
				Application.GetStorage().getInt(POS_Y_KEY, 100));

		if (SystemInfo.isWindows() && Application.GetStorage().getInt(EXTENDED_STATE_KEY, -1) != -1)
			frame.setExtendedState(Application.GetStorage().getInt(EXTENDED_STATE_KEY, -1));
		rowComparator.setSortColumn(Application.GetStorage().getInt(LAST_COL_KEY, 0));
		rowComparator.setAscending(Application.GetStorage().getBoolean(LAST_ORD_KEY, true));
		urlTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		urlTable.getColumnModel().getColumn(0).setWidth(200);
	}

	/**
	 * Writes back the keys restoreLayout reads. As on the restore side, the extended state is
	 * stored only on Windows.
	 */
	private void saveLayout()
	{
		Application.GetStorage().setInt(POS_X_KEY, frame.getX());
		Application.GetStorage().setInt(POS_Y_KEY, frame.getY());
		Application.GetStorage().setInt(WIDTH_KEY, frame.getWidth());
		Application.GetStorage().setInt(HEIGHT_KEY, frame.getHeight());
		
		if (SystemInfo.isWindows())
			Application.GetStorage().setInt(EXTENDED_STATE_KEY, frame.getExtendedState());
		
		Application.GetStorage().setInt(LAST_COL_KEY, rowComparator.getSortColumn());
		Application.GetStorage().setBoolean(LAST_ORD_KEY, rowComparator.isAscending());
	}

	/**
	 * Toggles every control that can change the table or start work from it. Cancel and Help are
	 * not included, so the window can still be closed during a gather.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		gatherInfoButton.setEnabled(enabled);
		addReferrersButton.setEnabled(enabled);
		addTargetsButton.setEnabled(enabled);
		exportButton.setEnabled(enabled);
		urlTable.setEnabled(enabled);
		addUrlsButton.setEnabled(enabled);
		addFromFileButton.setEnabled(enabled);
		addFromUrlButton.setEnabled(enabled);
	}

	/**
	 * The selected indices are looked up in the model's own list, which does not change during the
	 * loop because removals go to the copy. Removing by object rather than by index keeps the
	 * later indices valid, and each removed row also drops its hash.
	 */
	private void deleteSelected()
	{
		int[] selectedRows = urlTable.getSelectedRows();

		if (selectedRows == null || selectedRows.length == 0)
			return;

		DataTableModel model = (DataTableModel) urlTable.getModel();
		ArrayList modelData = new ArrayList(model.GetData());

		for (int i = 0; i < selectedRows.length; i++)
		{
			RowData row = (RowData) model.GetData().get(selectedRows[i]);
			urlHashes.remove(row.url.hashCode());
			modelData.remove(row);
		}

		model.SetData(modelData);
		model.fireTableDataChanged();
	}

	/**
	 * Gives every button bold 12 point text. Extra 5 by 10 margins are added on all platforms
	 * except macOS.
	 */
	private void styleButton(JButton button)
	{
		button.setFont(button.getFont().deriveFont(Font.BOLD).deriveFont(12f));

		if (!SystemInfo.isMac())
		{
			button.setMargin(new Insets(5, 10, 5, 10));
		}
	}

	/**
	 * Each press creates a fresh task, replacing the previous reference, and starts it.
	 */
	private void startGathering()
	{
		gatherTask = new AdditionalInfoTask();
		gatherTask.start();
	}

	/**
	 * Checks all three mouse events because which one reports isPopupTrigger differs by platform.
	 * The popup is suppressed while the progress panel is visible, so rows cannot be deleted
	 * during a gather.
	 */
	class TablePopupListener extends MouseAdapter
	{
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

			if (progressPanel != null && progressPanel.isVisible())
				return;

			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem(UserInterface.getMessage("delete.selected"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					deleteSelected();
				}
			});
			menu.add(item);
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * One table row. Numeric fields hold -1 until gathered, and the text fields start as " N/A".
	 * The gathered flag marks rows already filled, so a later gather skips them.
	 */
	class RowData
	{
		String url;
		int httpResponse;
		String title;
		int outboundLinks;
		int onsiteLinks;
		long emailSize;
		byte pagerank;
		String metaDescription = " N/A";
		String metaRobots = " N/A";
		String metaKeywords = " N/A";
		String metaAuthor = " N/A";
		boolean noFollow;
		boolean gathered = false;

		public RowData(String url, int httpResponse, String title, int outboundLinks, int onsiteLinks, long emailSize, byte pagerank, boolean noFollow)
		{
			this.url = url;
			this.httpResponse = httpResponse;
			this.title = title != null ? title : " N/A";
			this.outboundLinks = outboundLinks;
			this.onsiteLinks = onsiteLinks;
			this.emailSize = emailSize;
			this.pagerank = pagerank;
			this.noFollow = noFollow;
		}
	}

	/**
	 * Created hidden on the first gather and kept in bottomPanel afterwards. Show and
	 * StopGathering are the paired calls that switch this panel and the other controls in opposite
	 * directions.
	 */
	class ProgressPanel extends JPanel
	{
		private JProgressBar mProgressBar;
		private JLabel mCurrent;
		private JLabel mInfo;
		private JButton mCancel;

		public ProgressPanel()
		{
			super(new BorderLayout());
			this.setVisible(false);
			BuildPanel();
		}

		/**
		 * Called by the Stop button, the close and Cancel handlers, and FinishAdditional. It
		 * cancels the task, hides the panel and re-enables the controls.
		 */
		private void StopGathering()
		{
			cancelGathering();
			setVisible(false);
			setControlsEnabled(true);
		}

		private void BuildPanel()
		{
			JPanel list = new JPanel(new GridBagLayout());
			GridBagConstraints constr = new GridBagConstraints();
			constr.insets = new Insets(3, 0, 3, 0);
			constr.gridx = 0;
			constr.gridy = 0;
			constr.weightx = 1.0;
			constr.fill = GridBagConstraints.HORIZONTAL;
			mCurrent = new JLabel();
			mInfo = new JLabel();
			mProgressBar = new JProgressBar();
			// Starts indeterminate; run switches it to a bounded bar before showing it.
			mProgressBar.setIndeterminate(true);

			list.add(mInfo, constr);
			constr.gridy++;
			list.add(mProgressBar, constr);
			constr.gridy++;
			list.add(mCurrent, constr);
			add(list, BorderLayout.CENTER);
			mCancel = new JButton(UserInterface.getMessage("stop.gather"));

			JPanel shadow = new JPanel(new FlowLayout());
			shadow.add(mCancel);
			mCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					StopGathering();
				}
			});
			add(shadow, BorderLayout.SOUTH);
			setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("gaher.title")));
		}

		public void Show()
		{
			setControlsEnabled(false);
			setVisible(true);
		}

		/**
		 * The message goes to the upper label and the info to the lower one. Both are wrapped in
		 * html tags so the labels render them as HTML.
		 */
		public void SetMessage(String message, String info)
		{
			mCurrent.setText("<html>" + info + "</html>");
			mInfo.setText("<html>" + message + "</html>");
		}

		public void SetIndeterminate(boolean value)
		{
			mProgressBar.setIndeterminate(value);
		}

		public void SetTotal(int total)
		{
			mProgressBar.setMaximum(total);
		}

		public void SetValue(int value)
		{
			mProgressBar.setValue(value);
		}
	}

	/**
	 * Collects the ungathered rows, sizes and shows the progress panel, then hands the URLs to an
	 * AdditionalInfoGatherer. The gatherer's callbacks update rows through urlMap, which maps each
	 * queued URL string to its RowData.
	 */
	class AdditionalInfoTask extends BackgroundTask implements GatherProgressListener
	{
		int progressCount = 0;
		AdditionalInfoGatherer gatherer;
		Hashtable urlMap;
		private boolean running = false;

		public AdditionalInfoTask()
		{
			urlMap = new Hashtable();
		}

		/**
		 * Forwards to the gatherer only after run has created it; calls made before that are
		 * ignored.
		 */
		public void cancel()
		{
			if (!running && gatherer != null)
				gatherer.finish();
		}

		/**
		 * Returns at once for an empty table, so the panel is not shown. Rows whose URL fails
		 * GatheredProspectURL parsing are left out of both the queue and urlMap. Example: three
		 * rows, one already gathered and one malformed, give the bar a total of 1.
		 */
		public void run()
		{
			if (urlTable.getModel().getRowCount() == 0)
				return;

			if (progressPanel == null)
			{
				progressPanel = new ProgressPanel();
				bottomPanel.add(progressPanel, BorderLayout.NORTH);
			}

			// Switching to determinate mode lets SetTotal and SetValue show counted progress.
			progressPanel.SetIndeterminate(false);
			progressPanel.SetMessage(UserInterface.getMessage("starting"), UserInterface.getMessage("gather.additional"));
			ArrayList prospects = new ArrayList();
			ArrayList rows = ((DataTableModel) urlTable.getModel()).GetData();

			for (int i = 0; i < rows.size(); i++)
			{
				RowData data = (RowData) rows.get(i);

				try
				{
					if (!data.gathered)
					{
						prospects.add(new GatheredProspectURL(data.url));
						// IncrementProgress looks rows up in this map by item.getKey(), so the key
						// has to be the row's URL string exactly as it was queued.
						urlMap.put(data.url, data);
					}
				}
				catch (MalformedURLException e)
				{
				}
			}

			progressPanel.SetTotal(prospects.size());
			progressPanel.SetValue(0);
			progressPanel.Show();
			// The task passes itself, as a GatherProgressListener, to the gatherer. Progress and
			// completion come back through IncrementProgress, RefreshTable and FinishAdditional.
			gatherer = new AdditionalInfoGatherer(prospects, project, this, false, true);
		}

		/**
		 * Hides the panel and re-enables the controls through StopGathering, which also calls
		 * cancel on this task, then repaints so the filled rows appear.
		 */
		public void FinishAdditional()
		{
			progressPanel.StopGathering();

			urlTable.repaint();
			urlTable.revalidate();
		}

		/**
		 * Advances the bar by one and copies the item's fields into the row whose URL matches
		 * item.getKey(). Unique count goes to onsite links, count to outbound links, kind to
		 * pagerank, index to HTTP response and position to email size. Label, message, target,
		 * heading and source supply the title and meta fields, with null text becoming N/A.
		 * Setting gathered keeps the row out of later gathers. The method is synchronized so the
		 * counter increments one at a time.
		 */
		public synchronized void IncrementProgress(GatherItem item)
		{
			progressPanel.SetMessage(Message.Arg(com.evdevel.linkmanager.Application.getResources(), "gather.additional.for", item.getKey()),
					UserInterface.getMessage("gather.additional"));
			progressPanel.SetValue(++progressCount);
			RowData row = (RowData) urlMap.get(item.getKey());
			row.onsiteLinks = item.getUniqueCount();
			row.outboundLinks = item.getCount();
			row.pagerank = item.getKind();
			row.httpResponse = item.getIndex();
			row.emailSize = item.getPosition();
			row.title = item.getLabel() == null ? "N/A" : item.getLabel();
			row.metaDescription = item.getMessage() == null ? " N/A" : item.getMessage();
			row.metaAuthor = item.getTarget() == null ? " N/A" : item.getTarget();
			row.metaKeywords = item.getHeading() == null ? " N/A" : item.getHeading();
			row.metaRobots = item.getSource() == null ? " N/A" : item.getSource();
			row.noFollow = item.isHidden();
			row.gathered = true;
		}

		/**
		 * Only repaints; the rows are not re-sorted after gathering.
		 */
		public void RefreshTable()
		{
			urlTable.repaint();
			urlTable.revalidate();
		}
	}

	/**
	 * The two arrays, getValueAt and RowComparator all index the same twelve columns in the same
	 * order, so adding a column means changing all four. Column names are resource keys that are
	 * resolved when the header is displayed.
	 */
	class DataTableModel extends AbstractTableModel
	{
		private ArrayList mData = new ArrayList();

		private final String[] kColumnNames =
		{ "kw.analysis.url", "pagerank", "http.response", "kw.tab.title", "report.backlinks.outbound", "onsite", "email.size",
				"kw.analysis.mdesc", "kw.analysis.mrobots", "kw.analysis.mkeywords", "kw.analysis.mauthor", "robo.nofollow" };

		private final Class[] kColumnClasses =
		{ String.class, Byte.class, Integer.class, String.class, Integer.class, Integer.class, Long.class, String.class, String.class,
				String.class, String.class, Boolean.class };

		public ArrayList GetData()
		{
			return mData;
		}

		public int getColumnCount()
		{
			return kColumnClasses.length;
		}

		public String getColumnName(int column)
		{
			return UserInterface.getMessage(kColumnNames[column]);
		}

		public Class getColumnClass(int columnIndex)
		{
			return kColumnClasses[columnIndex];
		}

		/**
		 * Clears the list and refills it in place. Callers pass a fresh copy, because passing
		 * mData itself would leave it empty after clear.
		 */
		public void SetData(ArrayList data)
		{
			mData.clear();
			mData.addAll(data);
		}

		public int getRowCount()
		{
			return mData.size();
		}

		/**
		 * Primitive fields are boxed to Byte, Integer, Long or Boolean to match kColumnClasses,
		 * which selects the matching renderer. Meta text falls back to " N/A" when it is null.
		 */
		public Object getValueAt(int row, int column)
		{
			RowData data = (RowData) mData.get(row);

			switch (column)
			{
			case 0:
				return data.url;

			case 1:
				return data.pagerank;

			case 2:
				return data.httpResponse;

			case 3:
				return data.title;

			case 4:
				return data.outboundLinks;

			case 5:
				return data.onsiteLinks;

			case 6:
				return data.emailSize;

			case 7:
				return data.metaDescription == null ? " N/A" : data.metaDescription;

			case 8:
				return data.metaRobots == null ? " N/A" : data.metaRobots;

			case 9:
				return data.metaKeywords == null ? " N/A" : data.metaKeywords;

			case 10:
				return data.metaAuthor == null ? " N/A" : data.metaAuthor;

			case 11:
				return data.noFollow == true ? Boolean.TRUE : Boolean.FALSE;
			}

			return null;
		}
	}

	/**
	 * Text columns compare case-insensitively from A to Z. Numeric columns subtract row1 from
	 * row2, so an ascending sort puts the largest value first. Example: pageranks 5 and 3 give 3 -
	 * 5 = -2, which places the row with 5 first when ascending; descending negates the result. For
	 * nofollow, true sorts after false when ascending.
	 */
	class RowComparator extends ColumnDescriptor
	{
		@Override
		protected int compareColumn(Object o1, Object o2, int sortCol, boolean ascending)
		{
			int result = 0;

			RowData row1 = (RowData) o1;
			RowData row2 = (RowData) o2;

			switch (sortCol)
			{
			case 0:
				result = row1.url.compareToIgnoreCase(row2.url);
				break;

			case 1:
				result = row2.pagerank - row1.pagerank;
				break;

			case 2:
				result = row2.httpResponse - row1.httpResponse;
				break;

			case 3:
				result = row1.title.compareToIgnoreCase(row2.title);
				break;

			case 4:
				result = row2.outboundLinks - row1.outboundLinks;
				break;

			case 5:
				result = row2.onsiteLinks - row1.onsiteLinks;
				break;

			case 6:
				result = (int) (row2.emailSize - row1.emailSize);
				break;

			case 7:
				result = row1.metaDescription.compareToIgnoreCase(row2.metaDescription);
				break;

			case 8:
				result = row1.metaRobots.compareToIgnoreCase(row2.metaRobots);
				break;

			case 9:
				result = row1.metaKeywords.compareToIgnoreCase(row2.metaKeywords);
				break;

			case 10:
				result = row1.metaAuthor.compareToIgnoreCase(row2.metaAuthor);
				break;

			case 11:
				result = row1.noFollow == row2.noFollow ? 0 : (row1.noFollow == true ? 1 : -1);
				break;
			}

			return ascending ? result : -result;
		}
	}

	/**
	 * Converts the model sort column to its view position so that the arrow stays on the correct
	 * header after columns are dragged. The header text is also set as the tooltip.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		private ColumnDescriptor mComparator;

		public HeaderRenderer(ColumnDescriptor comparator)
		{
			mComparator = comparator;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JTableHeader header = table.getTableHeader();
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setHorizontalTextPosition(SwingConstants.LEFT);
			this.setForeground(header.getForeground());
			this.setBackground(header.getBackground());

			if (column == table.convertColumnIndexToView(mComparator.getSortColumn()))
			{
				if (mComparator.isAscending())
					this.setIcon(IconSet.ASCENDING_ICON);
				else
					this.setIcon(IconSet.DESCENDING_ICON);
			}
			else
				this.setIcon(null);

			this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setToolTipText(getText());
			return component;
		}
	}

	/**
	 * Ignored while the progress panel is visible. It maps the clicked view column to its model
	 * index, stores that in the comparator, then sorts a copy of the rows and swaps it in.
	 * Repainting the header updates the arrow. Whether a repeated click flips the direction
	 * depends on ColumnDescriptor.setSortColumn.
	 */
	class HeaderSortListener extends MouseAdapter
	{
		private JTable table;
		private ColumnDescriptor comparator;

		public HeaderSortListener(JTable table, ColumnDescriptor comparator)
		{
			this.table = table;
			this.comparator = comparator;
		}

		public void mouseClicked(MouseEvent e)
		{
			if (progressPanel != null && progressPanel.isVisible())
				return;

			JTableHeader h = (JTableHeader) e.getSource();
			int column = h.columnAtPoint(e.getPoint());
			int columnModel = table.convertColumnIndexToModel(column);
			comparator.setSortColumn(columnModel);
			DataTableModel model = (DataTableModel) table.getModel();
			ArrayList data = new ArrayList(model.GetData());
			Collections.sort(data, comparator);
			model.SetData(data);
			model.fireTableDataChanged();
			h.repaint();
		}
	}

	/**
	 * Shows the ungathered marker -1 as 0.
	 */
	class IntegerRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			this.setHorizontalAlignment(SwingConstants.CENTER);
			Integer number = (Integer) value;

			if (number != null && number.intValue() == -1)
				this.setText("0");

			return component;
		}
	}

	/**
	 * Shows an ungathered pagerank of -1 as N/A.
	 */
	class ByteRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			this.setHorizontalAlignment(SwingConstants.CENTER);
			Byte number = (Byte) value;

			if (number != null && number.byteValue() == -1)
				this.setText("N/A");
			return component;
		}
	}

	/**
	 * Shows bytes as whole kilobytes by integer division. For example, 5000 becomes "4 KB", and
	 * the ungathered -1 becomes "0 KB" because -1 / 1024 truncates to 0.
	 */
	class LongRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			this.setHorizontalAlignment(SwingConstants.CENTER);
			Long number = (Long) value;

			if (number != null)
				this.setText(number.longValue() / 1024 + " KB");

			return component;
		}
	}

	/**
	 * Adds a tooltip with the column name in bold and the cell text passed through wrapLongText at
	 * 30, so long titles and meta values can be read in full.
	 */
	class StringRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value != null)
			{
				String col = table.getColumnName(column);
				setToolTipText("<html><b>" + col + "</b><br>" + AbstractUserInterface.wrapLongText(value.toString(), 30) + "</html>");
			}

			return component;
		}
	}

	/**
	 * Shows yes or no instead of a checkbox. The positive and negative colours are applied only to
	 * unselected cells, so selected cells keep the table's selection colours.
	 */
	class BooleanRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Boolean online = (Boolean) value;
			this.setHorizontalAlignment(SwingConstants.CENTER);

			if (online != null && online)
				this.setText(UserInterface.getMessage("yes"));
			else
				this.setText(UserInterface.getMessage("no"));

			if (!isSelected)
			{
				if (online != null && online)
					this.setForeground(ColorScheme.POSITIVE_COLOR);
				else
					this.setForeground(ColorScheme.NEGATIVE_COLOR);
			}
			return component;
		}
	}

	/**
	 * Saves the URL of every row, not only the selected rows, as project targets. The window
	 * closes only when saveTargetUrls reports success; otherwise it stays open.
	 */
	class AddTargetsAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList rows = ((DataTableModel) urlTable.getModel()).GetData();
			Vector urls = new Vector();

			for (int i = 0; i < rows.size(); i++)
			{
				RowData data = (RowData) rows.get(i);
				urls.add(data.url);
			}

			if (project.getProjectStorage().saveTargetUrls(urls))
			{
				frame.setVisible(false);
				instance = null;
			}
		}
	}

	/**
	 * Puts the URL of every row into the referrer category named Webpage Analyzer, creating the
	 * category if needed, and passes the list to project.reloadLinks. Malformed URLs are skipped,
	 * and the window is closed before the reload.
	 */
	class AddReferrersAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			ProjectStorage projectStorage = project.getProjectStorage();
			ReferrerCategory category = projectStorage.getOrCreateReferrerCategory("Webpage Analyzer", projectStorage.getReferrerCategories());
			ArrayList rows = ((DataTableModel) urlTable.getModel()).GetData();
			Vector referrersList = new Vector();

			for (int i = 0; i < rows.size(); i++)
			{
				RowData data = (RowData) rows.get(i);

				try
				{
					GatheredProspectURL url = new GatheredProspectURL(data.url);
					url.SetReferrerCategory(category);
					referrersList.add(url);
				}
				catch (MalformedURLException e1)
				{
				}
			}

			frame.setVisible(false);
			instance = null;
			project.reloadLinks(referrersList);
		}
	}

	/**
	 * Warns and stops when the table is empty. A file name without a dot gets the csvExtension
	 * suffix appended, and an existing file needs a yes before it is overwritten. The chosen
	 * folder is remembered before ColorChooser.exportTable writes the table with the report
	 * separator.
	 */
	class ExportAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{

			if (((DataTableModel) urlTable.getModel()).GetData().size() == 0)
			{
				JOptionPane.showMessageDialog(frame, UserInterface.getMessage("export.sel.warning"), UserInterface.getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			String lastImportPath = Application.GetStorage().getString("SCLastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser fc = new JFileChooser(lastImportPath);

			if (fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
				return;

			File selFile = fc.getSelectedFile();

			if (selFile == null)
				return;

			if (selFile.isDirectory())
				return;

			if (selFile.getName().indexOf('.') == -1)
				selFile = new File(selFile.getAbsolutePath() + "." + ReportRenderer.csvExtension());

			if (selFile.exists())
			{
				int result = JOptionPane.showConfirmDialog(frame, Message.Arg(AbstractApplication.getResources(), "file.overwrite"),
						Message.Arg(AbstractApplication.getResources(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				if (result != JOptionPane.YES_OPTION)
					return;
			}

			String path = selFile.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("SCLastTargetTmportPath", path);
			ColorChooser.exportTable(urlTable, selFile, ReportRenderer.csvSeparator());
		}
	}

	/**
	 * Takes the URL set returned by UrlImportDialog, trims each entry and drops blanks and
	 * anything DomainParser rejects. The rest are normalized through WebUtils.GetURL and passed to
	 * addUrls, which removes duplicates. A null or empty result adds nothing.
	 */
	class ImportFromURL extends AbstractAction
	{
		public ImportFromURL()
		{
			putValue(Action.NAME, Message.Arg(com.evdevel.linkmanager.Application.getResources(), "add.from.url"));
		}

		public void actionPerformed(ActionEvent e)
		{
			UrlImportDialog dlg = new UrlImportDialog(project, frame);
			HashSet result = dlg.getImportedUrls();

			if (result == null)
				return;

			if (result.size() == 0)
				return;

			ArrayList urls = new ArrayList();
			Iterator iter = result.iterator();

			while (iter.hasNext())
			{
				String url = (String) iter.next();
				url = url.trim();

				if (url.length() > 0)
				{
					try
					{
						urls.add(WebUtils.GetURL(new DomainParser(url)));
					}
					catch (MalformedURLException e1)
					{
					}
				}
			}

			addUrls(urls);
		}
	}

	/**
	 * Reads the chosen file as one URL per line. Splitting on line feeds and trimming each line
	 * also strips the carriage return of Windows line endings. Blank lines are skipped, and an
	 * unreadable file is logged and ignored. The folder is remembered under its own key, separate
	 * from the export key.
	 */
	class ImportFromFile extends AbstractAction
	{
		public ImportFromFile()
		{
			putValue(Action.NAME, Message.Arg(com.evdevel.linkmanager.Application.getResources(), "add.from.file"));
		}

		public void actionPerformed(ActionEvent e)
		{
			String lastImportPath = Application.GetStorage().getString("WPALastTargetTmportPath",
					System.getProperty("user.home"));
			JFileChooser fc = new JFileChooser(lastImportPath);

			if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
				return;

			File selFile = fc.getSelectedFile();

			if (selFile == null)
				return;

			if (selFile.isDirectory())
				return;

			String path = selFile.getParentFile().getAbsolutePath();
			Application.GetStorage().setString("WPALastTargetTmportPath", path);
			String content = null;

			try
			{
				content = FileUtils.readFile(selFile);
			}
			catch (IOException e1)
			{
				AbstractApplication.log(Level.INFO, "Cannot read WPALastTargetTmportPath file "
						+ selFile.getAbsolutePath(), e1);
			}

			if (content == null)
				return;

			String[] urlArray = content.split("\n");

			if (urlArray != null && urlArray.length > 0)
			{
				ArrayList urls = new ArrayList();

				for (int i = 0; i < urlArray.length; i++)
				{
					String url = urlArray[i].trim();

					if (url.length() > 0)
					{
						try
						{
							urls.add(WebUtils.GetURL(new DomainParser(url)));
						}
						catch (MalformedURLException e1)
						{
						}
					}
				}

				addUrls(urls);
			}
		}
	}

	/**
	 * Dialog for pasting URLs, one per line. Ok parses the text into mURLs, and Cancel sets it to
	 * null, which the caller treats as nothing to add.
	 */
	class TypeURLs extends EscapeDialog
	{
		private JTextArea mTextArea;
		private ArrayList mURLs;

		public TypeURLs()
		{
			super(frame, UserInterface.getMessage("type.urls"), true);
			BuildDialog();
			this.setSize(500, 500);
			setLocationRelativeTo(frame);
			this.setVisible(true);
		}

		private void BuildDialog()
		{
			JPanel content = (JPanel) getContentPane();
			content.setLayout(new BorderLayout(3, 3));
			content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mTextArea = new JTextArea();

			JButton ok = new JButton(UserInterface.OK_TEXT);
			JButton cancel = new JButton(UserInterface.CANCEL_TEXT);
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Ok();
				}
			});
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Cancel();
				}
			});

			JPanel shadow = new JPanel(new FlowLayout());
			shadow.add(ok);
			shadow.add(cancel);
			content.add(new JScrollPane(mTextArea), BorderLayout.CENTER);
			content.add(shadow, BorderLayout.SOUTH);
		}

		private void Cancel()
		{
			mURLs = null;
			this.setVisible(false);
		}

		private void Ok()
		{
			String[] urlArray = mTextArea.getText().split("\n");

			if (urlArray != null && urlArray.length > 0)
			{
				mURLs = new ArrayList();

				for (int i = 0; i < urlArray.length; i++)
				{
					String str = urlArray[i];

					if (str.indexOf("://") == -1)
						str = "http://" + str;

					try
					{
						mURLs.add(WebUtils.GetURL(new DomainParser(str)));
					}
					catch (MalformedURLException e1)
					{
						e1.printStackTrace();
					}
				}
			}

			this.setVisible(false);
		}

		public ArrayList GetURLs()
		{
			return mURLs;
		}
	}

	/**
	 * Any failure to register the help ID is logged at INFO level and otherwise ignored, so a
	 * missing help entry does not stop the window from opening.
	 */
	private void registerHelp()
	{
		try
		{
			UserInterface.GetHelpManager().registerHelpId("webpageanalyzer", helpButton);
		}
		catch (Exception e)
		{
			Application.log(Level.INFO, "Could not find help ID", e);
		}
	}

	/**
	 * True only when the frame of the current instance is still visible. A window hidden by its
	 * close box therefore counts as not running, even though instance still points at it.
	 */
	public static boolean IsRunning()
	{
		return instance != null && instance.frame != null && instance.frame.isVisible();
	}
}
