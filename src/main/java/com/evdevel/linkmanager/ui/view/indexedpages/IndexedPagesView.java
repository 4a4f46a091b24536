/*
 * Shows a sortable, filterable table of the pages search engines list for the project's targets,
 * and lets the user export them, open them, add them to the project or fetch extra page details.
 * ResultsPanel.refresh loads page URLs for each target and engine from the project database and
 * joins each URL with a stored LinkRecord keyed by its hash code. It then hands the rows to
 * RowTableModel, which keeps every row plus a filtered, sorted display list. Filter edits and
 * header clicks refilter the rows already held; the details dialog queues the panel on the report
 * for a full reload. Sort state and column widths live in project settings, read by reset and
 * written by update.
 */
package com.evdevel.linkmanager.ui.view.indexedpages;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangeListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.LinkRecord;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;
import com.evdevel.util.ClipboardUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Section panel for the indexed pages report; all table work is delegated to the inner
 * ResultsPanel, which also serves as the chart controller.
 */
public class IndexedPagesView extends AbstractSectionPanel {
	
	/**
	 * Supplies the project, the selected engines and targets, and receives queued reloads through
	 * addAction.
	 */
	private IndexedPagesReport report;
	private UIOutputViewManager outputViewManager;

	/**
	 * Its text is matched against each row's URL by matchesFilter; the FilterData override
	 * refilters rows already loaded and does not query the database.
	 */
	private SimpleFilterPane filterPane;

	/**
	 * Created in the constructor and registered with the tree panel as its chart.
	 */
	private ResultsPanel resultsPanel;

	private TreePanel treePanel;
	
	/**
	 * Built by getFirstComponent; getMainComponent builds it first when it is still null.
	 */
	private JComponent mainComponent;
	/**
	 * Built by createSidePanel and reused by createToolPanel.
	 */
	private JPanel toolPanel;
	
	//Header text
	public static final String[] COLUMN_HEADERS = new String[] {
		Message.Arg(AbstractApplication.getResourceBundle(), "index"),
		Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.url"),
		Message.Arg(AbstractApplication.getResourceBundle(), "cr.se"),
		UserInterface.getMessage("lastupdate"),
		UserInterface.getMessage("pagerank"),
		UserInterface.getMessage("onsite"),
		UserInterface.getMessage("link.outbound"),
		UserInterface.getMessage("http.response"),
		UserInterface.getMessage("kw.tab.title"),
		UserInterface.getMessage("kw.analysis.mauthor"),
		UserInterface.getMessage("kw.analysis.mrobots"),
		UserInterface.getMessage("kw.analysis.mkeywords"),
		UserInterface.getMessage("kw.analysis.mdesc") };
	//Columns
	public static final int INDEX_COLUMN = 0;
	/**
	 * Columns 0 to 2 take their values straight from PageRow; every later index shows the row's
	 * LinkRecord, and the renderer and comparator pick the field by column index 3 to 12 in
	 * COLUMN_HEADERS order.
	 */
	public static final int URL_COLUMN = 1;
	public static final int ENGINE_COLUMN = 2;
	
	public static final String lastChangeDateLabel = 
		Message.Arg(Application.getResourceBundle(), "last.change.date");
	
	/**
	 * Used when the comparator is created and as the fallback when the project settings hold no
	 * stored sort column.
	 */
	private static final int DEFAULT_SORT_COLUMN = INDEX_COLUMN;
	//columns sort order
	private static final int DEFAULT_SORT_ORDER = 1;

	/**
	 * Resource bundle keys looked up by chooseExportFile and writeExportFile.
	 */
	private static final String targetOverwriteConfirmationKey = "prj.targetOverwriteConfirmation";
	private static final String targetOverwriteTitleKey = "prj.targetOverwriteTitle";
	private static final String exportErrorKey = "file.export.error";
	private static final String exportSuccessKey = "indexedpages.exportSuccessfully.text";
	private static final String infoLogTypeKey = "event.log.type.Info";
	
	// preferences keys
	private static final String lastExportPathKey = "indexedPages.export.lastPath";
	/**
	 * Start folder for the export file chooser when no export path has been stored yet.
	 */
	private static final String userHome = System.getProperty("user.home");
	
	/**
	 * Suffixed with the column index, so column 3 is stored under this key followed by "3".
	 */
	private static final String columnWidthKey = "IndexedPages.ColumnWidth";
	private static final String sortColumnKey = "IndexedPages.SortCol";
	private static final String sortOrderKey = "IndexedPages.SortOrder";
	/**
	 * Replaces a null text field in RowComparator; only null is replaced, so an empty title still
	 * sorts as an empty string, while a missing one sorts after most text in ascending order.
	 */
	private static final String NO_VALUE_SORT_KEY = "ZZZZZZ";

	/**
	 * Key of the filter text in the Hashtable built by getViewState and read by restoreViewState.
	 */
	public static final String FILTER_TEXT_KEY = "filter component text";

	/**
	 * The filter pane's FilterData hook reads the resultsPanel field when it runs, so the panel
	 * only has to exist by the time the user types.
	 */
	public IndexedPagesView(IndexedPagesReport report, UIOutputViewManager outputViewManager,
			TreePanel treePanel) { 	
		super(report);
		this.report = report;
		this.treePanel = treePanel;
		this.outputViewManager = outputViewManager;
		resultsPanel = new ResultsPanel(this.report);
		
		this.treePanel.addChart(resultsPanel);

		filterPane = new SimpleFilterPane(AbstractApplication.getResourceBundle()) {
			
			@Override
			public void FilterData() {
				resultsPanel.refreshRows();
			}
		};
	}
	
	@Override
	public PanelModel getModel() {
		return null;
	}
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#createHeaderPanel()
	 */
	@Override
	public JPanel createHeaderPanel() {
		// A zero-size panel takes no room; createFooterPanel returns another one, so this section
		// has no visible header or footer.
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(0, 0));
		panel.setSize(0,0);
		return panel;
	}
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#createFooterPanel()
	 */
	@Override
	public JPanel createFooterPanel() {
		return createHeaderPanel();
	}

	@Override
	public ChartBase getController() {
		return resultsPanel; 
	}
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#getFirstComponent()
	 */
	@Override
	public JComponent getFirstComponent() {
		// Builds a new wrapper on every call and overwrites mainComponent, while createPanel
		// returns its cached panel, so the same table panel is placed in each new wrapper.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(resultsPanel.createPanel(), BorderLayout.CENTER);

		mainComponent = panel;
		return mainComponent;
	}
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#getMainComponent()
	 */
	@Override
	public JComponent getMainComponent() {
		// The help is attached on every call, not only when the component is first built.
		if (mainComponent == null) {
			getFirstComponent();
		}
		report.attachSeReportHelp(mainComponent, 0);
		return mainComponent;		
	}	
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#createSidePanel()
	 */
	@Override
	public JPanel createSidePanel() {
		// Left-aligned flow with no vertical gap holding only the filter pane, wrapped in a
		// BorderLayout so it stays on the west edge.
		FlowLayout layout = new FlowLayout();
		layout.setAlignment(FlowLayout.LEFT);
		layout.setVgap(0);
		JPanel panel = new JPanel(layout);
		panel.add(filterPane);
		// On Windows the row gets a one-pixel empty border above and below.
		if (SystemInfo.isWindows())
			panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		
		JPanel res = new JPanel(new BorderLayout());
		res.add(panel, BorderLayout.WEST);
		toolPanel = res;
		return toolPanel;
	}
	
	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#createToolPanel()
	 */
	@Override
	public JPanel createToolPanel() {
		// Reuses the panel built by createSidePanel, building it first when needed, then attaches
		// the extra help.
		if (toolPanel == null) {
			createSidePanel();
		}
		report.attachExtraHelp(toolPanel);
		return toolPanel;
	}
	
	/**
	 * @return the output view manager
	 */
	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}

	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#refresh3()
	 */
	@Override
	public void refresh3() {
		((Project)getToolPanel().getProject()).setReportOutputView(getToolPanel(), outputViewManager);
	}

	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#reset()
	 */
	@Override
	public void reset() {
		// Restores the sort column, sort order and column widths from the project settings.
		resultsPanel.restoreColumnState();
	}

	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#update()
	 */
	@Override
	public void update() {
		// Writes the column state into the settings first, then saves the settings, so the new
		// widths and sort are persisted together.
		resultsPanel.saveColumnState();
		report.getProject().getSettings().save();
	}

	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#getTitle()
	 */
	@Override
	public String getTitle() {
		// Returns an image resource path rather than text.
		return "com/evdevel/ui/images/table.png";
	}

	/**
	 * @see com.evdevel.ui.AbstractSectionPanel#getLabel()
	 */
	@Override
	public String getLabel() {
		return Message.Arg(Application.getResourceBundle(), "indexed.pages");
	}

	/**
	 * Registers the output view, and queues the results panel on the tool panel only once the tree
	 * panel reports it is done.
	 */
	public void refreshView() {
		((Project) getToolPanel().getProject()).setReportOutputView(getToolPanel(), outputViewManager);
		if (treePanel.isDone()){
			getToolPanel().addAction(resultsPanel);
		}
	}
	
	/**
	 * The view holds no edits of its own, so there is never anything to save.
	 */
	public boolean hasUnsavedChanges() {
		return false;
	}

	/**
	 * Opens the row's URL as it appears in the table.
	 */
	private void openInBrowser(PageRow link) {
		AbstractApplication.GetBrowserOpener().openUrl(
				link.url);
	}

	/**
	 * Splits the URL into domain and remaining path, builds a TargetDomain and TargetURLPath for
	 * them and asks the project for the path's index. Only a result of -2 is treated as the free
	 * edition limit: the limit message is shown and false returned so the caller stops; null or
	 * any other index counts as success.
	 */
	private boolean addDomainTarget(String url) {
		String domain = WebUtils.GetDomain(url);
		String path = WebUtils.GetLinkWithoutDomain(url, domain);
		TargetDomain target = new TargetDomain(domain, Color.black,
				Integer.valueOf(-1),
				Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)),
				Integer.valueOf(-1), 
				false, 0, null);
		// create an URL path object which will be related to the domain
		TargetURLPath targetPath = new TargetURLPath(path);
		Integer pathIndex = ((Project)report.getProject()).getPathIndex(target, targetPath);
		// in case of free version, check the number of paths allowed to be added
		if (pathIndex != null && pathIndex.intValue() == -2) {
			UserInterface.DisplayMaximumWebsitesInFree(UserInterface.GetFrame());
			return false;
		} 
		return true;
	}

	// triggers on double click or on the platform popup gesture
	private abstract class TablePopupAdapter extends PopupMouseAdapter {

		/**
		 * A double click opens the same context menu as the popup gesture.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				handleTrigger(e);
			}
		}

		@Override
		public void checkPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				handleTrigger(e);
			}
		}

		protected abstract void handleTrigger(MouseEvent e);
	}

	/**
	 * Builds the export submenu of the context menu. The first two items need an Enterprise or
	 * higher license and write on a background task through startExport; the third has no license
	 * check and writes the JTable synchronously on the event thread.
	 */
	private JMenu createExportMenu() {
		JMenu menu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "button.export"));
		// unique urls
		JMenuItem item = new JMenuItem(Message
				.Arg(AbstractApplication.getResourceBundle(), "export.unique.urls"));
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					UserInterface.DisplayFeatureNotAvailableMessage();
					return;
				}
				//create the columns
				TableColumnInfo[] info = new TableColumnInfo[1];
				// A single selected column with index 0 makes writeExportFile drop duplicate URLs,
				// because a one-column export is never written row for row.
				info[0] = new TableColumnInfo(Message
						.Arg(AbstractApplication.getResourceBundle(), "urls"), String.class, 0,
						0, true, true);
				startExport(info);
			}
		});
		menu.add(item);

		// ses
		item = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "export.url.se"));
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					UserInterface.DisplayFeatureNotAvailableMessage();
					return;
				}
				// select the columns
				SelectColumns dialog = new SelectColumns(AbstractUserInterface
						.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "selectcolumns.title"),
						createExportColumns());

				// Show returns null when the dialog is cancelled, and then nothing is exported.
				ColumnItem[] columns = dialog.Show();

				if (columns == null) {
					return;
				}

				startExport(columns);
			}
		});
		menu.add(item);

		// kw analysis
		item = new JMenuItem(UserInterface.getMessage("kw.export"));
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(getLastExportPath());

				if (chooser.showSaveDialog(UserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File selectedFile = chooser.getSelectedFile();
				if (selectedFile == null)
					return;

				if (selectedFile.isDirectory())
					return;

				// The extension is added only when the name has no dot: "pages" gains a dot and
				// the CSV extension, while "pages.txt" is kept as typed.
				if (selectedFile.getName().indexOf('.') == -1) {
					// add the extension
					selectedFile = new File(selectedFile.getAbsolutePath() + "."
							+ ReportRenderer.csvExtension());
				}

				if (selectedFile.exists()) {
					// JOptionPane's YES_OPTION and OK_OPTION share the same value, so choosing Yes
					// passes this check and the file is overwritten.
					if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), 
							Message.Arg(AbstractApplication.getResourceBundle(), "file.overwrite"),
							Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
						return;
					}
				}

				// This item stores the parent folder, while chooseExportFile stores the chosen
				// file's own path under the same key.
				saveLastExportPath(selectedFile.getParentFile()
						.getAbsolutePath());

				ColorChooser
						.exportTable(resultsPanel.table,
						selectedFile,
								ReportRenderer.csvSeparator());
			}
		});

		menu.add(item);

		return menu;
	}

	/**
	 * Offers the URL column with index 0 and the engine column with index 1, the two indices the
	 * switch in writeExportFile handles.
	 */
	private TableColumnInfo[] createExportColumns() {
			String[] headers = new String[]{Message
					.Arg(AbstractApplication.getResourceBundle(), "urls"),
					Message.Arg(AbstractApplication.getResourceBundle(), "ses")};
		Class[] cls = new Class[] { String.class, String.class };
		TableColumnInfo[] columns = new TableColumnInfo[headers.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new TableColumnInfo(headers[i], cls[i], i, i,
					i == 0, i != 0);
		}
		return columns;
	}
	
	/**
	 * The file is chosen on the calling thread; only the writing runs on the ExportThread.
	 */
	private void startExport(ColumnItem[] columns) {
		File file = chooseExportFile();
		if (file != null) {
			new ExportThread(file, columns).start();
		}
	}

	/**
	 * Returns null when the dialog is cancelled or the overwrite prompt is declined; a name
	 * without a dot gets the CSV extension before the existence check.
	 */
	private File chooseExportFile() {
		JFileChooser chooser = new JFileChooser(getLastExportPath());
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (chooser.showSaveDialog(AbstractUserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION)
			return null;
		File selectedFile = chooser.getSelectedFile();
		if (selectedFile != null) {
			String path = selectedFile.getPath();
			if (selectedFile.getName().indexOf(".") == -1)
				selectedFile = new File(path + "."
						+ ReportRenderer.csvExtension());

			if (selectedFile.exists()
					&& JOptionPane.showConfirmDialog(
							AbstractUserInterface.GetFrame(),
							AbstractApplication.getResourceBundle().getString(targetOverwriteConfirmationKey),
							AbstractApplication.getResourceBundle().getString(targetOverwriteTitleKey),
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return null;
			}
			saveLastExportPath(selectedFile.getAbsolutePath());
		}
		return selectedFile;
	}

	public void saveLastExportPath(String last) {
		AbstractApplication.getPreferences().put(lastExportPathKey, last);
	}

	/**
	 * Falls back to the user's home folder when no export path is stored.
	 */
	public String getLastExportPath() {
		return AbstractApplication.getPreferences().get(lastExportPathKey,
				userHome);
	}

	/**
	 * Exports a copy of the rows currently displayed, that is filtered and sorted, and writes on
	 * the caller's thread.
	 */
	public void writeExportFile(File file, TableColumnInfo[] columns) {
		writeExportFile(file, columns, new ArrayList<PageRow>(resultsPanel.getDisplayedRows()));
	}

	/**
	 * Writes UTF-8 text with every value followed by the separator. Rows go out one for one only
	 * when more than one column is given and all are selected; otherwise each URL and engine name
	 * is written once, tracked in the two sets. Example: URL alone over rows a, a, b writes "a"
	 * and "b" lines only.
	 */
	private void writeExportFile(File file, TableColumnInfo[] columns, ArrayList<PageRow> rows) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file),
					"UTF-8"));
			HashSet<String> urls = new HashSet<String>();
			HashSet<String> ses = new HashSet<String>();
			// stays true only when every column is exported; then rows are written without removing duplicates
			boolean singleExport = true;
			// Holds the outcome of the last selected column that wrote or tried to write in the
			// current row, and decides whether the row ends with a line break.
			boolean writeLine = false;
			// Only rows that pass the current filter are exported, in their displayed sort order.
			// The header line is written only when rows are displayed, so an empty table gives an
			// empty file. Each column name, like each value, is followed by the separator, so
			// every line ends with a separator.
			if (rows.size() > 0) {
				// A single-column array always takes the duplicate-removing path, even when that
				// column is selected.
				if (columns.length == 1)
					singleExport = false;
				for (int i = 0; i < columns.length; i++) {
					TableColumnInfo column = columns[i];
					if (column.isSelected()) {
						writer.write(column.getName()
								+ ReportRenderer.csvSeparator());
					} else
						singleExport = false;
				}
				writer.write(AbstractApplication.LINE_SEPARATOR);
			}
			for (PageRow row : rows) {
				for (int i = 0; i < columns.length; i++) {
					TableColumnInfo column = columns[i];
					if (column.isSelected()) {
						switch (column.getColumnIndex()) {
						case 0: // url
							// A null URL writes nothing and leaves writeLine as it was.
							if (row.url != null) {
								if (singleExport)
									writer.write(row.url
											+ ReportRenderer.csvSeparator());
								else if (writeLine = urls.add(row.url)) {
									writer.write(row.url
											+ ReportRenderer.csvSeparator());
								}
							}
							break;
						case 1: // search engine
							// A null engine name writes nothing for this column.
							if (row.engineLabel.engineName != null) {
								if (singleExport) {
									writer
											.write(row.engineLabel.engineName
													+ ReportRenderer
															.csvSeparator());
									// In the row-for-row mode only this column sets writeLine, so
									// the line break follows the engine value.
									writeLine = true;
								} else if (writeLine = ses.add(row.engineLabel.engineName)) {
									writer
											.write(row.engineLabel.engineName
													+ ReportRenderer
															.csvSeparator());
								}

							}

							break;
						default:
							break;
						}
					}
				}
				// Reset after each row so one row's outcome cannot end the next row's line.
				if (writeLine) {
					writer.write(AbstractApplication.LINE_SEPARATOR);
					writeLine = false;
				}
			}
			// The dialog is posted with invokeLater because this method may run on the export
			// task; the second close in finally has no further effect on an already closed writer.
			writer.close();
			// inform the user that the export has ended
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
							AbstractApplication.getResourceBundle().getString(
									exportSuccessKey),
							AbstractApplication.getResourceBundle().getString(infoLogTypeKey)
									+ "!", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		} catch (IOException e) {
			// A write failure is only logged with the file path; no dialog is shown and the
			// partial file stays on disk.
			AbstractApplication.log(Level.WARNING,
					Message.Arg(AbstractApplication.getResourceBundle(), exportErrorKey)
							+ " " + file.getPath(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Case-insensitive substring test on the URL: an empty filter passes every row, and "Blog"
	 * passes any URL containing "/blog/".
	 */
	private boolean matchesFilter(PageRow link) {
		String filter = filterPane.GetFilterText();
		if (filter.length() > 0
				&& link.url.toLowerCase().indexOf(filter.toLowerCase()) == -1
				&& link.url.toLowerCase().indexOf(filter.toLowerCase()) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Background writer for the column exports. It copies the displayed rows in its constructor,
	 * so refiltering after the export starts does not change what is written. Each ColumnItem is
	 * cast to TableColumnInfo, so callers must pass TableColumnInfo instances.
	 */
	public class ExportThread extends BackgroundTask {

		private File file;
		private TableColumnInfo[] columns = null;
		private ArrayList<PageRow> rows;

		public ExportThread(File file, ColumnItem[] columns) {
			this.file = file;
			this.columns = new TableColumnInfo[columns.length];
			for (int i = 0; i < columns.length; i++) {
				this.columns[i] = (TableColumnInfo) columns[i];
			}
			this.rows = new ArrayList<PageRow>(resultsPanel.getDisplayedRows());

		}

		@Override
		public void run() {
			writeExportFile(file, this.columns, this.rows);
		}
	}

	/**
	 * Resolves the engine's display name and icon once, when the row is built, so rendering and
	 * sorting do no look-ups.
	 */
	private class SearchEngineLabel {
		public SearchEngineLabel(String seId) {			
			ISearchEngine engine = Application.GetSearchEngineManager().getEngine(
					seId);
			// An engine that is no longer installed shows its id and no icon.
			this.engineIcon = engine != null ? engine.GetImage(seId) : null;
			this.engineName = engine != null ? engine.GetDisplayName(seId) : seId;
		}

		private String engineName;

		private ImageIcon engineIcon;
	}

	/**
	 * One table row: its load order number, URL, engine label and page details.
	 */
	private class PageRow {
		public PageRow(int i, String url, String seId, LinkRecord info) {
			this.rowNumber = i;
			this.url = url;
			this.engineLabel = new SearchEngineLabel(seId);
			this.linkInfo = info;
			// A missing record is replaced by one holding -1 and nulls, which the renderer shows
			// as n.a and which lets the comparator read fields without null checks.
			if (this.linkInfo == null)
				this.linkInfo = new LinkRecord((byte)-1, -1, -1, -1, -1, null, null, null, null, null);
		}

		private String url;
		private Integer rowNumber;
		private SearchEngineLabel engineLabel;
		private LinkRecord linkInfo;
	}

	/**
	 * Chart controller that loads the indexed pages, owns the JTable and its model, and keeps the
	 * column state in project settings.
	 */
	class ResultsPanel extends ChartBase implements InputChangeListener {

		// the used controls
		private CustomScrollPane scrollPane;
		private JTable table;
		private JPanel tabPanel;
		private RowComparator comparator;

		public ResultsPanel(ToolPanelBase dialog) {
			super(dialog);

			// The comparator is set before the model is built, because SetData sorts with it; the
			// model starts with no data and so shows no rows.
			comparator = new RowComparator();
			// apply default sort
			comparator.setSortColumn(DEFAULT_SORT_COLUMN);
			table = new JTable(new RowTableModel(null, comparator));

			table.addMouseListener(new TablePopupAdapter() {

				@Override
				protected void handleTrigger(MouseEvent e) {
					int rowAt = table.rowAtPoint(new Point(e.getX(), e.getY()));
					// A popup over a row moves the selection to that row when at most one row is
					// selected; a larger selection is kept so the menu acts on all of it.
					if (rowAt != -1 && table.getSelectedRowCount() <= 1) {
						table.getSelectionModel().clearSelection();
						table.getSelectionModel().addSelectionInterval(rowAt,
								rowAt);
					}

					int row = table.getSelectedRow();
					if (row == -1) {
						return;
					}
					final RowTableModel model = (RowTableModel) table.getModel();
					// Opening and copying act on this one row, while details retrieval and adding
					// to the project act on every selected row.
					final PageRow pageRow = model.GetLinkAt(row);
					// Display contextual menu
					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = new JMenuItem(Message
							.Arg(AbstractApplication.getResourceBundle(), "retr.details"));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							int[] rows = table.getSelectedRows();
							ArrayList<String> urls = new ArrayList<String>();
							for (int i = 0; i < rows.length; i++) {
								PageRow pRow = model.GetLinkAt(rows[i]);
								urls.add(pRow.url);
							}
							// The dialog is modal and made visible in its constructor, so this
							// call blocks until the dialog is hidden.
							new DetailsRetrieval(urls);
						}
					});
					menu.add(item);
					
					menu.addSeparator();
					
					item = new JMenuItem(Message
							.Arg(AbstractApplication.getResourceBundle(), "open.in.browser"));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openInBrowser(pageRow);
						}
					});
					menu.add(item);
					item = new JMenuItem(Message.Arg(AbstractApplication
							.getResourceBundle(), "copy.link"));
					item.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							ClipboardUtil.copy(pageRow.url);
						}

					});
					menu.add(item);

					item = new JMenuItem(Message.Arg(AbstractApplication
							.getResourceBundle(), "add.pages.to.prj"));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Stops at the first URL the project refuses; onUpdateDone still runs
							// afterwards, even when nothing was added.
							int[] rows = table.getSelectedRows();
							boolean targetsAdded = false;
							for (int i = 0; i < rows.length; i++) {
								PageRow pRow = model.GetLinkAt(rows[i]);
								targetsAdded = addDomainTarget(pRow.url);
								if (!targetsAdded)
									break;
							}
							((Project) report.getProject()).onUpdateDone();
						}
					});
					menu.add(item);

					JMenu subMenu = createExportMenu();
					AbstractUserInterface.configureMenuMargin(subMenu);
					menu.add(subMenu);

					menu.show(e.getComponent(), e.getX(), e.getY());
				}

			});
			// Each renderer is chosen by column class: Integer for the index, String for the URL
			// and Object for the engine and every details column.
			AbstractUserInterface.configureTable(table);

			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowGrid(false);

			// renderers for linker item
			table.setDefaultRenderer(Object.class, new SEItemRenderer());
			// for integer values
			table.setDefaultRenderer(Integer.class, new IntegerRenderer());
			table.setDefaultRenderer(String.class, new StringRenderer());

			// The header renderer and click listener share the comparator, so the icon shown and
			// the sort applied stay in step.
			table.getTableHeader().setDefaultRenderer(
					new HeaderRenderer(comparator));
			table.getTableHeader().addMouseListener(
					new HeaderClickListener(comparator));

			scrollPane = new CustomScrollPane(table, Color.WHITE);
			scrollPane
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}

		/**
		 * Passes a copy because SetData clears mLinks before adding, and passing the list itself
		 * would empty it; refiltering then also re-sorts with the current comparator.
		 */
		public void refreshRows() {
			RowTableModel model = ((RowTableModel) table.getModel());
			model.SetData(new ArrayList<PageRow>(model.mLinks), comparator);
			model.fireTableDataChanged();
		}

		public void repaintTable() {
			table.repaint();
		}
		
		/**
		 * Default widths are 50 for the index column, 100 for column 3 and 500 for the rest, each
		 * overridden by a stored width. The restored sort takes effect the next time rows are
		 * filtered, as the model is not re-sorted here.
		 */
		public void restoreColumnState() {
			if (comparator != null) {
				comparator.setSortColumn(report.getProject().getSettings().getInt(sortColumnKey,
							DEFAULT_SORT_COLUMN));
				comparator
						.setAscending(report.getProject().getSettings().getBoolean(sortOrderKey,
								DEFAULT_SORT_ORDER > 0 ? true : false));
			}
			TableColumnModel columnModel = table.getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				TableColumn column = columnModel.getColumn(i);
				int width = 500;
				if (i == INDEX_COLUMN) 
					width = 50;
				else if (i == 3) 
					width = 100;

				width = report.getProject().getSettings().getInt(
						columnWidthKey + i, width);
				column.setWidth(width);
				column.setPreferredWidth(width);
			}
		}

		/**
		 * Widths are stored under the column model's position, the same index restoreColumnState
		 * reads.
		 */
		public void saveColumnState() {
			if (comparator != null) {
				report.getProject().getSettings().putInt(sortColumnKey,
						comparator.getSortColumn());
				report.getProject().getSettings().putBoolean(sortOrderKey,
						comparator.isAscending());
			}
			TableColumnModel columnModel = table.getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				TableColumn column = columnModel.getColumn(i);
				report.getProject().getSettings().putInt(columnWidthKey + i, column.getWidth());
			}
		}

		/**
		 * Built once and cached; the filter pane goes in a toolbar above the scrolling table.
		 */
		public JPanel createPanel() {
			if (tabPanel != null)
				return tabPanel;
			tabPanel = new JPanel(new BorderLayout());

			JPanel northPanel = new JPanel(new BorderLayout());
			JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			toolbar.add(filterPane);
			northPanel.add(toolbar, BorderLayout.WEST);
			tabPanel.add(northPanel, BorderLayout.NORTH);
			tabPanel.add(scrollPane, BorderLayout.CENTER);
			return tabPanel;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		/**
		 * Builds one row per URL returned for each visible target and each engine, numbered from 1
		 * in load order. Example: two targets, two engines and three URLs each give twelve rows
		 * numbered 1 to 12; a URL found by several engines or targets appears once per find.
		 */
		@Override
		public void refresh() {
		
			ArrayList<PageRow> rows = new ArrayList<PageRow>();
			Project prj = ((Project)report.getProject());
			int index = 1;
			// The selected engines are turned into Integer ids through their string form.
			ArrayList ses = report.getSelectedSes();
			
			ArrayList<Integer> selSes = new ArrayList<Integer>();
			if (ses != null) {
				Iterator i = ses.iterator();
				while (i.hasNext()) {
					selSes.add(Integer.valueOf(i.next().toString()));
				}
			}
			ArrayList visibleItems = report.getFilteredItems();
			IDPkSkObjectResultSet set = prj.getDatabase().loadIndexedPages(this,
					visibleItems,
					selSes);
			// Page details are keyed by the URL's hashCode, the same key IncrementProgress saves
			// under.
			IntHashTable addiotionalTable = prj.getDatabase().loadIndexedPagesDetails(this);
			// This fallback runs after the query above, so loadIndexedPages still receives the
			// earlier value.
			if (visibleItems == null)
				visibleItems = report.getUrlIds();
			// An empty target list or a null result set leaves rows empty, which clears the table.
			if (set != null && selSes != null && visibleItems != null && visibleItems.size() > 0) {
				// With no engine selected, every engine value from the report is used instead.
				if (selSes.size() == 0) {
					ArrayList seValues = report.getSeValues();
					if (seValues != null) {
						Iterator j = seValues.iterator();
						while (j.hasNext()) {
							selSes.add(Integer.valueOf(j.next().toString()));
						}
					}
				}
				Iterator it = visibleItems.iterator();
				while (it.hasNext()) {
					Integer targetId = (Integer)it.next();
					for (int i = 0; i < selSes.size(); i++) {						
						Integer seId = selSes.get(i);
						Collection values = set.GetValues(targetId, seId);
						if (values != null) {
							Iterator z = values.iterator();
							while (z.hasNext()) {
								// The engine id is looked up from its number for each URL, so rows
								// carry the id that SearchEngineLabel resolves.
								String engineName = Application
										.GetSearchEngineManager().getEngineId(
												seId);
								String txt = (String) z.next();
								rows
										.add(new PageRow(index++, txt, engineName,
												(LinkRecord)addiotionalTable.get(txt.hashCode())));
							}
						}
					}
				
				}
			}
			showRows(rows);
				
		}

		/**
		 * Replaces both model lists, refilters and re-sorts, then tells the table the data
		 * changed.
		 */
		private void showRows(ArrayList rows) {
			
			final RowTableModel model = (RowTableModel) table.getModel();
			model.SetData(rows, comparator);
			model.fireTableDataChanged();
			table.repaint();
		}

		@Override
		public int getCount() {
			return -1;
		}

		@Override
		public JulianDay getStartDay() {
			return null;
		}

		@Override
		public JulianDay getEndDay() {
			return null;
		}

		@Override
		public int getStatus() {
			return 1;
		}

		/**
		 * A database failure while applying the report's filter is logged at INFO and leaves the
		 * table as it was.
		 */
		@Override
		public void reset() {
			try {
				report.applyFilter(this);
			} catch (SQLite.Exception e) {
				Application.log(Level.INFO, getDescription()
						+ " failed to retrieve selected target IDs for the current date", e);
			}
		}

		/**
		 * Queues this panel on the report instead of reloading at once; onInputChanged does the
		 * same.
		 */
		public void reloadData() {
			report.addAction(this);
		}

		/**
		 * @see com.evdevel.event.InputChangeListener#onInputChanged(com.evdevel.event.InputChangedEvent)
		 */
		public void onInputChanged(InputChangedEvent e) {
			report.addAction(this);
		}

		/**
		 * Returns the model's live display list; callers copy it before writing.
		 */
		public ArrayList<PageRow> getDisplayedRows() {
			return ((RowTableModel)table.getModel()).GetDisplayData();
		}

	}

	/**
	 * Clears the tree's selection when triggered.
	 */
	class SelectAllAction extends AbstractAction {
		public SelectAllAction() {
			putValue(Action.SMALL_ICON, IconSet.SELECT_ALL_ICON);
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application
					.getResourceBundle(), "select.all"));
		}

		public void actionPerformed(ActionEvent e) {
			treePanel.getTree().clearSelection();
		}
	}

	/**
	 * Only the filter text is saved; sort and widths are kept in project settings instead.
	 */
	public Hashtable getViewState() {
		Hashtable viewState = new Hashtable();
		viewState.put(FILTER_TEXT_KEY, filterPane.GetFilterText());

		return viewState;
	}

	/**
	 * Sets the saved filter text, then queues a full reload.
	 */
	public void restoreViewState(Hashtable viewState) {
		filterPane.SetFilterText((String) viewState.get(FILTER_TEXT_KEY));

		resultsPanel.reloadData();
	}

	/**
	 * Modal progress dialog that fetches extra details for the chosen pages and saves each result
	 * under its table URL's hash code. The gatherer reports progress through IncrementProgress and
	 * ends the dialog through FinishAdditional.
	 */
	class DetailsRetrieval extends JDialog implements GatherProgressListener {

		private JLabel mURL, mOverall;
		private JProgressBar mProgress;
		private JButton mCancel;
		private int mFinished = 0, mAll = 0;
		private AdditionalInfoGatherer mGatherer;
		private Hashtable mWorkerToIndexedPage;

		public DetailsRetrieval(ArrayList urls) {
			super(UserInterface.GetFrame(), UserInterface
					.getMessage("retr.index.details"), true);

			// URLs are kept once per hash code, so repeated selections of one URL give a single
			// prospect.
			ArrayList prospects = new ArrayList();
			// for duplicates
			IntHashSet hashCodes = new IntHashSet();
			// for the same urls, select only one
			mWorkerToIndexedPage = new Hashtable();
			for (Iterator it = urls.iterator(); it.hasNext();) {
				String url = (String) it.next();
				try {
					if (hashCodes.add(url.hashCode())) {
						GatheredProspectURL prospect = new GatheredProspectURL(
								url);
						prospects.add(prospect);
						mWorkerToIndexedPage.put(prospect.GetURLInfo()
								.getUrl(), url);
					}

				} catch (MalformedURLException e) {
					Application.log(Level.INFO,
							"Unable to form GatheredProspectURL from " + url, e);
				}

			}
			mCancel = new JButton(UserInterface.CANCEL_TEXT);
			// Cancel disables itself and asks the gatherer to finish; closing the window does the
			// same.
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mCancel.setEnabled(false);
					mGatherer.finish();
				}
			});
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					mGatherer.finish();
				}
			});
			mProgress = new JProgressBar();
			mURL = new JLabel();
			mOverall = new JLabel();

			// The maximum is the number of accepted prospects, after duplicates and malformed URLs
			// are dropped.
			mProgress.setMaximum(prospects.size());
			mProgress.setValue(0);

			JPanel panel = (JPanel) getContentPane();
			panel.setLayout(new BorderLayout(3, 3));
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			JPanel progressPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 0, 3, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			progressPanel.add(mURL, c);
			c.gridy++;
			progressPanel.add(mProgress, c);
			c.gridy++;
			progressPanel.add(mOverall, c);
			panel.add(progressPanel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(mCancel);
			panel.add(buttonPanel, BorderLayout.SOUTH);

			setSize(400, 150);

			setLocationRelativeTo(UserInterface.GetFrame());

			mAll = prospects.size();
			mURL.setText(UserInterface.getMessage("starting"));
			mOverall.setText(Message.Arg(Application.getResourceBundle(),
					"retr.progress2", "0",
					Integer.toString(prospects.size())));

			// The gatherer is created before setVisible, because showing this modal dialog blocks
			// the constructor until FinishAdditional hides it.
			mGatherer = new AdditionalInfoGatherer(prospects, (Project) report.getProject(),
					this, false, true);

			setVisible(true);
		}

		public void RefreshTable() {
		}

		/**
		 * Hiding the dialog releases the blocked constructor; the queued action reloads the table
		 * so the saved details appear.
		 */
		public void FinishAdditional() {
			setVisible(false);
			report.addAction(resultsPanel);
		}

		/**
		 * Synchronized so that counting, label updates and the save stay in one piece; each item
		 * is stamped with today's Julian day as its last update.
		 */
		public synchronized void IncrementProgress(GatherItem item) {
			mFinished++;
			mProgress.setValue(mFinished);
			mURL.setText(Message.Arg(Application.getResourceBundle(),
					"retr.progress1", item.getUrl()));
			mOverall.setText(Message.Arg(Application.getResourceBundle(),
					"retr.progress2", Integer.toString(mFinished),
					Integer.toString(mAll)));
			LinkRecord item2 = new LinkRecord(
				item.getPageRank(),
				(new JulianDay()).GetJulianDay(),
				item.getOnsiteLinks(),
				item.getOutboundLinks(),
				item.getHttpResponse(),
				item.getTitle(),
				item.getMetaAuthor(),
				item.getMetaRobots(),
				item.getMetaKeywords(),
				item.getMetaDescription()
			);
			Project prj = ((Project)getToolPanel().getProject());
			String url = (String)mWorkerToIndexedPage.get(item.getUrl());
			prj.getDatabase().saveIndexedPageDetails(
				url.hashCode(), 
				item2);
		}
	}

	/**
	 * The column under the click becomes the sort column, then the held rows are refiltered and
	 * re-sorted.
	 */
	class HeaderClickListener extends MouseAdapter {
		private ColumnDescriptor sortComparator;

		public HeaderClickListener(ColumnDescriptor sortComparator) {
			this.sortComparator = sortComparator;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			final JTable table = ((JTableHeader) e.getSource()).getTable();
			final int clickedColumn = table.columnAtPoint(e.getPoint());
			sortComparator.setSortColumn(clickedColumn);
			table.getTableHeader().repaint();
			resultsPanel.refreshRows();
		}
	}

	/**
	 * Draws header cells with the header's colours and font, and marks only the sort column with
	 * an icon chosen by sort direction.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {
		private ColumnDescriptor mComparator;

		public HeaderRenderer(ColumnDescriptor comparator) {
			this.mComparator = comparator;
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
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
						setIcon(mComparator.isAscending() ? AbstractUserInterface
								.getCloseIcon() : AbstractUserInterface
								.getDeleteIcon());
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
	 * Left-aligned text; unselected rows take the row background ReportRenderer derives from the
	 * row index.
	 */
	class StringRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int rowIndex,
				int columnIndex) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, rowIndex, columnIndex);
			setHorizontalAlignment(SwingConstants.LEFT);
			if (!isSelected) {
				setBackground(ReportRenderer.getRowBackground(rowIndex, table
						.getBackground()));
			}
			return this;
		}
	}

	/**
	 * Right-aligned numbers with three pixels of padding on the right, using the same row
	 * backgrounds.
	 */
	class IntegerRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, rowIndex, columnIndex);
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));	
			setHorizontalAlignment(SwingConstants.RIGHT);
			if (!isSelected) {
				setBackground(ReportRenderer.getRowBackground(rowIndex, table
						.getBackground()));
			}
			return this;
		}
	}

	/**
	 * Renders the engine column with its name and icon and every details column from the row's
	 * LinkRecord; other values, null included, get default rendering.
	 */
	class SEItemRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {
			if (!(value instanceof SearchEngineLabel)
					&& !(value instanceof LinkRecord)) {
				return super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, rowIndex, columnIndex);
			}
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, rowIndex, columnIndex);

			if (value == null) {
				setIcon(null);
				setText(UserInterface.getMessage("n.a"));
				setHorizontalAlignment(SwingConstants.CENTER);
				return this;
			}

			if (value instanceof SearchEngineLabel) {
				SearchEngineLabel label = (SearchEngineLabel) value;
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
				setHorizontalAlignment(SwingConstants.LEFT);
				setText(label.engineName);
				setIcon(label.engineIcon);
				if (!isSelected) {
					setBackground(ReportRenderer.getRowBackground(rowIndex, table
							.getBackground()));
				}
			} else if (value instanceof LinkRecord) {
				LinkRecord info = (LinkRecord) value;
				setIcon(null);
				int alignment = 0;
				String text = null;
				switch (columnIndex) {
				// A last date of -1 shows n.a; any other value is a Julian day formatted with the
				// application date format.
				case 3:
					if (info.getLastDate() == -1)
						text = UserInterface.getMessage("n.a");
					else {
						text = Application.DATE_FORMAT.format((new JulianDay(
								info.getLastDate())).GetGregorianDate());
					}
					break;
				case 4:
					if (info.getPageRank() == -1)
						text = UserInterface.getMessage("n.a");
					else
						text = Integer.toString(info.getPageRank());
					break;
				case 5:
					if (info.getOnsiteLinks() == -1)
						text = UserInterface.getMessage("n.a");
					else
						text = Integer.toString(info.getOnsiteLinks());
					break;
				case 6:
					if (info.getOutboundLinks() == -1)
						text = UserInterface.getMessage("n.a");
					else
						text = Integer.toString(info.getOutboundLinks());
					break;
				case 7:
					if (info.getResponseCode() == -1)
						text = UserInterface.getMessage("n.a");
					else
						text = Integer.toString(info.getResponseCode());
					break;	
				case 8:
					if (info.getTitle() == null || info.getTitle().length() == 0)
						text = UserInterface.getMessage("n.a");
					else 
						text = info.getTitle();
					// Text columns align left; numeric columns keep alignment 0, which is
					// SwingConstants.CENTER.
					alignment = SwingConstants.LEFT;
					break;
				case 9:
					if (info.getMetaAuthor() == null || info.getMetaAuthor().length() == 0)
						text = UserInterface.getMessage("n.a");
					else 
						text = info.getMetaAuthor();
					alignment = SwingConstants.LEFT;
					break;
				case 10:
					if (info.getMetaRobots() == null || info.getMetaRobots().length() == 0)
						text = UserInterface.getMessage("n.a");
					else 
						text = info.getMetaRobots();	
					alignment = SwingConstants.LEFT;
					break;
				case 11:
					if (info.getMetaKeywords() == null || info.getMetaKeywords().length() == 0)
						text = UserInterface.getMessage("n.a");
					else 
						text = info.getMetaKeywords();
					alignment = SwingConstants.LEFT;
					break;
				case 12:
					if (info.getMetaDescription() == null || info.getMetaDescription().length() == 0)
						text = UserInterface.getMessage("n.a");
					else 
						text = info.getMetaDescription();
					alignment = SwingConstants.LEFT;
					break;
					
				}
				setHorizontalAlignment(alignment);
				setText(text);
					if (!isSelected) {
						setBackground(ReportRenderer.getRowBackground(rowIndex, table
								.getBackground()));
					}
				// The tooltip shows the column header in bold above the cell text wrapped at 30.
				setToolTipText("<html><b>"+COLUMN_HEADERS[columnIndex]+"</b><br>"+UserInterface.wrapLongText(text, 30)+"</html>");
			}

			return this;
		}
	}

	/**
	 * Holds every loaded row in mLinks and the filtered, sorted subset shown by the table in
	 * mDisplayLinks; both lists are cleared and refilled in place, never replaced.
	 */
	class RowTableModel extends AbstractTableModel {
		private ArrayList mLinks;
		private ArrayList mDisplayLinks;

		public RowTableModel(ArrayList linkInfo, Comparator comparator) {
			SetData(linkInfo, comparator);
		}

		/**
		 * A null list leaves both lists empty, as when the model is built.
		 */
		public void SetData(ArrayList linkInfo, Comparator comparator) {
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

			if (linkInfo != null) {
				mLinks.addAll(linkInfo);
				FilterLinks(comparator);
			}
		}

		public ArrayList GetAllData() {
			return mLinks;
		}

		public ArrayList GetDisplayData() {
			return mDisplayLinks;
		}

		/**
		 * Keeps the rows that pass matchesFilter, then sorts them with the given comparator.
		 */
		public void FilterLinks(Comparator comparator) {
			mDisplayLinks.clear();
			for (int i = 0; i < mLinks.size(); i++) {
				PageRow link = (PageRow) mLinks.get(i);
				// if the link is not filtered we store it
				if (matchesFilter(link))
					mDisplayLinks.add(link);
			}
			// sort list
			Collections.sort(mDisplayLinks, comparator);
		}

		/**
		 * Sorting happens in the model, so the table's row index is the display list index.
		 */
		public PageRow GetLinkAt(int row) {
			return (PageRow) mDisplayLinks.get(row);
		}

		public int getRowCount() {
			return mDisplayLinks.size();
		}

		public int getColumnCount() {
			return COLUMN_HEADERS.length;
		}

		/**
		 * Any failure to read the row returns null instead of throwing; columns 3 to 12 all return
		 * the same LinkRecord.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			PageRow link = null;
			try {
				link = (PageRow) mDisplayLinks.get(rowIndex);
			} catch (Throwable e) {
				return null;
			}
			if (link == null) {
				return null;
			}

			switch (columnIndex) {
			case INDEX_COLUMN:
				return link.rowNumber;
			case URL_COLUMN:
				return link.url;
			case ENGINE_COLUMN:
				return link.engineLabel;
			}
			return link.linkInfo;

		}

		@Override
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case INDEX_COLUMN:
				return Integer.class;
			case URL_COLUMN:
				return String.class;
			case ENGINE_COLUMN:
				return Object.class;
			default:
				return Object.class;
			}
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_HEADERS[column];
		}
	}

	/**
	 * Compares two rows by the given column. Numeric details are negated, so when direction is
	 * true the larger value comes first; the -1 of a missing value then sorts last. Example: page
	 * ranks 5 and 2 give 3, negated to -3, so the rank 5 row leads.
	 */
	class RowComparator extends ColumnDescriptor {
		@Override
		protected int compareColumn(Object o1, Object o2, int column, boolean direction) {
			PageRow link1 = (PageRow) o1;
			PageRow link2 = (PageRow) o2;
			int res = 0;
			String lal;
			switch (column) {
			case INDEX_COLUMN:
				// Subtraction of row numbers, which start at 1 and rise by one per row.
				res = link1.rowNumber.intValue()
						- link2.rowNumber.intValue();
				break;
			case URL_COLUMN:
				res = link1.url
						.compareToIgnoreCase(link2.url);
				break;
			case ENGINE_COLUMN:
				res = link1.engineLabel.engineName
						.compareToIgnoreCase(link2.engineLabel.engineName);
				break;					
			case 3:
				res = (link1.linkInfo.getLastDate() - link2.linkInfo.getLastDate());
				res = -res;
				break;
			case 4:
				res = (link1.linkInfo.getPageRank() - link2.linkInfo.getPageRank());
				res = -res;
				break;	
			case 5:
				res = (link1.linkInfo.getOnsiteLinks() - link2.linkInfo.getOnsiteLinks());
				res = -res;
				break;	
			case 6:
				res = (link1.linkInfo.getOutboundLinks() - link2.linkInfo.getOutboundLinks());
				res = -res;
				break;	
			case 7:
				res = (link1.linkInfo.getResponseCode() - link2.linkInfo.getResponseCode());
				res = -res;
				break;		
			case 8:
				lal = link1.linkInfo.getTitle() == null ? NO_VALUE_SORT_KEY : link1.linkInfo.getTitle();
				res = (lal.compareToIgnoreCase(link2.linkInfo.getTitle() == null ? NO_VALUE_SORT_KEY : link2.linkInfo.getTitle()));
				break;	
			case 9:
				lal = link1.linkInfo.getMetaAuthor() == null ? NO_VALUE_SORT_KEY : link1.linkInfo.getMetaAuthor();
				res = (lal.compareToIgnoreCase(link2.linkInfo.getMetaAuthor() == null ? NO_VALUE_SORT_KEY : link2.linkInfo.getMetaAuthor()));
				break;		
			case 10:
				lal = link1.linkInfo.getMetaRobots() == null ? NO_VALUE_SORT_KEY : link1.linkInfo.getMetaRobots();
				res = (lal.compareToIgnoreCase(link2.linkInfo.getMetaRobots() == null ? NO_VALUE_SORT_KEY : link2.linkInfo.getMetaRobots()));
				break;
			case 11:
				lal = link1.linkInfo.getMetaKeywords() == null ? NO_VALUE_SORT_KEY : link1.linkInfo.getMetaKeywords();
				res = (lal.compareToIgnoreCase(link2.linkInfo.getMetaKeywords() == null ? NO_VALUE_SORT_KEY : link2.linkInfo.getMetaKeywords()));
				break;
			case 12:
				lal = link1.linkInfo.getMetaDescription() == null ? NO_VALUE_SORT_KEY : link1.linkInfo.getMetaDescription();
				String aux = link2.linkInfo.getMetaDescription() == null ? NO_VALUE_SORT_KEY : link2.linkInfo.getMetaDescription();
				res = (lal.compareToIgnoreCase(aux));
				break;	
			}
			// A false direction reverses every column's order, the numeric ones included.
			return direction ? res : -res;
		}
	}

}
