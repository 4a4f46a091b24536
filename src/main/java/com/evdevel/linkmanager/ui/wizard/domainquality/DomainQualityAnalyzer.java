/*
 * Scores a table of domains in three steps, each started by the previous one's completion
 * callback. Step 1 (AdditionalInfoTask) fills page rank, title, compete figures and keywords; step
 * 2 (DomainGatherTask) totals indexed pages and links per search engine, one job at a time; step 3
 * (KeywordAnalysisTask) searches each keyword on each engine and records where matching domains
 * rank. The steps share domainEntries (gathered URL key to row) and keywordToDomains (lowercased
 * keyword to keys), which each new step 1 replaces. ProgressPanel.StopGathering ends the chain.
 * Rows come from typed text, a file or a URL import, and leave as CSV or as project targets or
 * referrers.
 */
package com.evdevel.linkmanager.ui.wizard.domainquality;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.NamedThreadFactory;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.SearchWorker;
import com.evdevel.linkmanager.datagatherer.Gatherer;
import com.evdevel.linkmanager.datagatherer.WorkerListener;
import com.evdevel.linkmanager.datagatherer.GatherWorker;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherController;
import com.evdevel.linkmanager.datagatherer.SearchEngineURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.UrlImportDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.FileUtils;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.DomainParser;
import com.evdevel.sorting.ColumnDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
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

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Analyzes the quality of a set of domains.
 */
public class DomainQualityAnalyzer
{
    /**
     * Set to keep unique hashCodes.
     */
    private IntHashSet seenHashes = new IntHashSet();
    /**
     * Project whose storage supplies the referrer categories for the popup menu and which receives
     * the rows added as targets or referrers.
     */
    private Project project;
    private JPanel mContentPane;
    /**
     * Holds the bottom button row; the first analysis also places the progress panel at its top
     * (NORTH).
     */
    private JPanel mBottomPanel;
    private JFrame frame;
    /**
     * Created only when the first analysis runs, so every caller checks it for null; it then stays
     * in the layout and is only hidden between runs.
     */
    private ProgressPanel mProgressPanel;
    private JTable mTable;
    /**
     * One comparator is shared by the header renderer (sort icon), the header sort listener,
     * addDomains and the saved window state, so all of them agree on the current sort column and
     * order.
     */
    private ColumnComparator mComparator;
    private JButton mAnalyze;
    private JButton mAddDomains;
    private JButton mImportFile;
    private JButton mImportUrl;
    /**
     * Most recently started task of each step; StopGathering reaches through these fields to
     * cancel whatever is running.
     */
    private AdditionalInfoTask mAdditionalTask;
    private DomainGatherTask mDomainTask;
    private KeywordAnalysisTask mKeywordTask;
    private JButton mAddTargetsButton;
    private JButton mAddReferrersButton;
    private JButton mExportButton;
    private JButton mHelp;
    /**
     * To match keywords to domains in loop.
     */
    private Hashtable keywordToDomains;
    /**
     * To match domains to DomainEntries in loop.
     */
    private Hashtable domainEntries;
    /**
     * Storage keys for the sort column and order; restoreWindowState reads them and
     * saveWindowState writes them.
     */
    private static final String LAST_COL_KEY = "WebpageAnalyzer.LastCol";
    private static final String LAST_ORD_KEY = "WebpageAnalyzer.LastOrd";
    /**
     * Storage keys for the window geometry; the extended-state key is read and written on Windows
     * only.
     */
    private static final String POS_X_KEY = "WebpageAnalyzerPosX";
    private static final String POS_Y_KEY = "WebpageAnalyzerPosY";
    private static final String EXTENDED_STATE_KEY = "WebpageAnalyzerExtendeState";
    private static final String WIDTH_KEY = "WebpageAnalyzerWidth";
    private static final String HEIGHT_KEY = "WebpageAnalyzerHeight";
    /**
     * Executor for gather and match tasks.
     */
    private ThreadPoolExecutor executor;
    // available search engines
    static ISearchEngine[] SEARCH_ENGINES = { Application.GetSearchEngineManager().findEngine("Google"),
            Application.GetSearchEngineManager().findEngine("MSN"),
            Application.GetSearchEngineManager().findEngine("Yahoo") };
    /**
     * Tooltip keys for the table columns.
     */
    private static final String[] TOOLTIP_KEYS = { null, null, "title.tooltip", "indexed.pages.average.tooltip",
            "links.average.tooltip", "position.avg.tooltip", "se.key.hits.tooltip", "compete.rank.tooltip",
            "compete.visits.tooltip", "compete.visitors.tooltip" };
    /**
     * Parameters passed to the search workers.
     */
    private static final HashMap requestParams = new HashMap();
    /**
     * When indexing row number.
     */
    private static final int INDEX_ZERO = 0;
    /**
     * The only instance available.
     */
    private static DomainQualityAnalyzer instance = null;

    /**
     * Creates a new analyzer instance. If it's already opened, displays it.
     * 
     * @param initDomains domains to populate the dialog with, can be null
     */
    public DomainQualityAnalyzer(Project mProject, ArrayList initDomains)
    {
        super();
        // When a window is already visible, only that window is focused; this object keeps its
        // null fields and the given initDomains are not added anywhere.
        if (isRunning())
        {
            instance.frame.requestFocus();
            return;
        }
        // initComponents must run before restoreWindowState, which sets the sort column on
        // mComparator and the width of mTable's first column.
        project = mProject;
        frame = new JFrame(UserInterface.getMessage("domain.quality.analyzer"));
        frame.setIconImage(UserInterface.GetFrame().getIconImage());
        mContentPane = (JPanel) frame.getContentPane();
        initComponents();
        restoreWindowState();
        // JFrame hides on close by default, so after closing, isRunning is false even though instance
        // still refers to this object.
        frame.addWindowListener(new WindowAdapter()
        {
            // Closing stops any running step and saves the geometry but, unlike the Cancel button,
            // leaves instance set.
            public void windowClosing(WindowEvent e)
            {
                if (mProgressPanel != null)
                {
                    mProgressPanel.StopGathering();
                }
                saveWindowState();
            }
        });
        // Rows are added before the window shows and the analyze click comes after it, because
        // step 1 does nothing on an empty table.
        if (initDomains != null)
        {
            addDomains(initDomains);
        }
        frame.setVisible(true);
        if (initDomains != null)
        {
            // doClick runs the analyze button's listener directly, so the preset domains are
            // analyzed exactly as if the user had pressed the button.
            mAnalyze.doClick();
        }
        // Set last, so isRunning reports this window only once it is fully built and visible.
        instance = this;
    }

    /**
     * Builds the domain buttons on top, the result table in the center and the action buttons at
     * the bottom; mComparator is created first because the header renderer and the sort listener
     * take it.
     */
    private void initComponents()
    {
        mComparator = new ColumnComparator();
        mContentPane.setLayout(new BorderLayout(3, 3));
        mContentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JPanel topPanel = new JPanel(new BorderLayout(3, 3));
        // create center panel
    
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0, 0, 0, 0);
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;

        // domain block
        JPanel domainPanel = new JPanel(new FlowLayout());
        topPanel.add(domainPanel, BorderLayout.NORTH);

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("urls")));
        // The table starts with an empty model; every change to its rows goes through
        // DataTableModel.SetData followed by fireTableDataChanged.
        mTable = new JTable(new DataTableModel());
        mTable.addMouseListener(new TablePopupListener());
        UserInterface.configureTable(mTable);
        // The header renderer reads the shared comparator on each paint to put the ascending or
        // descending icon on the sorted column.
        mTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(mComparator));

        JScrollPane tableScrollPanel = new CustomScrollPane(mTable);
        tablePanel.add(tableScrollPanel, BorderLayout.CENTER);
        topPanel.add(tablePanel, BorderLayout.CENTER);
        
        // analyze button
        mAnalyze = new JButton(UserInterface.getMessage("analyze.domains"));
        mAnalyze.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/gather-prospect-rferrers.png"));
        styleButton(mAnalyze);
        mAnalyze.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Each click creates a fresh step 1 task, whose constructor also replaces the
                // shared maps from any earlier run.
                startAnalysis();
            }
        });

        mAddDomains = new JButton(UserInterface.getMessage("add.domains"));
        mAddDomains.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
        styleButton(mAddDomains);
        mAddDomains.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // TypeURLs is modal and its constructor returns only after the dialog is hidden,
                // so GetURLs already holds the result here; it is null after Cancel.
                TypeURLs dialog = new TypeURLs();
                if (dialog.GetURLs() != null)
                {
                    addDomains(dialog.GetURLs());
                }
            }
        });
        domainPanel.add(mAddDomains);

        mImportFile = new JButton(UserInterface.getMessage("add.domains.file"));
        mImportFile.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
        styleButton(mImportFile);
        mImportFile.addActionListener(new ImportFromFile());
        domainPanel.add(mImportFile);

        mImportUrl = new JButton(UserInterface.getMessage("add.domains.url"));
        mImportUrl.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-big.png"));
        styleButton(mImportUrl);
        mImportUrl.addActionListener(new ImportFromURL());
        domainPanel.add(mImportUrl);        

        domainPanel.add(mAnalyze);

        mContentPane.add(topPanel, BorderLayout.CENTER);

        // create bottom panel
        mBottomPanel = new JPanel(new BorderLayout(3, 3));
        JPanel bottomPanel = new JPanel();
        mAddTargetsButton = new JButton(UserInterface.getMessage("add.as.targets.domains"));
        styleButton(mAddTargetsButton);
        mAddTargetsButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-prj.png"));
        mAddTargetsButton.addActionListener(new AddTargetsAction());
        mAddReferrersButton = new JButton(UserInterface.getMessage("add.as.referrers.domains"));
        styleButton(mAddReferrersButton);
        mAddReferrersButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/add-as-referrer.png"));
        mAddReferrersButton.addActionListener(new AddReferrersAction());
        mExportButton = new JButton(UserInterface.getMessage("export.email"));
        styleButton(mExportButton);
        mExportButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/export.png"));
        mExportButton.addActionListener(new ExportAction());
        JButton mCancelButton = new JButton(UserInterface.CANCEL_TEXT);
        styleButton(mCancelButton);
        mCancelButton.setIcon(UserInterface.loadIcon("com/evdevel/ui/images/abort.png"));        

        // Cancel stops any running step, saves the geometry, hides the window and clears instance,
        // so the next constructor call builds a new window.
        mCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (mProgressPanel != null)
                {
                    mProgressPanel.StopGathering();
                }
                saveWindowState();
                frame.setVisible(false);
                instance = null;
            }
        });
        
        mHelp = new JButton(UserInterface.HELP_TEXT);
        mHelp.setIcon(IconSet.HELP_ICON);
        styleButton(mHelp);
        // Help can be registered only after mHelp exists; a missing help ID is only logged and the
        // button stays without help.
        registerHelp();
        
        bottomPanel.add(mHelp);
        bottomPanel.add(mAddTargetsButton);
        bottomPanel.add(mAddReferrersButton);
        bottomPanel.add(mExportButton);
        bottomPanel.add(Box.createHorizontalStrut(100));
        bottomPanel.add(mCancelButton);
        mBottomPanel.add(bottomPanel, BorderLayout.SOUTH);
        mContentPane.add(mBottomPanel, BorderLayout.SOUTH);
        // table settings
        mTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
        // Renderers are chosen by the class the model reports for each column: Byte for page rank,
        // Integer for the three averages, Double for the three compete figures and String for
        // domain, title and key hits.
        mTable.setDefaultRenderer(Double.class, new DoubleRenderer());
        this.mTable.setDefaultRenderer(Byte.class, new ByteRenderer());
        mTable.setDefaultRenderer(Long.class, new LongRenderer());
        mTable.setDefaultRenderer(String.class, new StringRenderer());
        mTable.setDefaultRenderer(Boolean.class, new BooleanRenderer());
        // Sorting is done by this header listener, which reorders the model's own list of rows.
        mTable.getTableHeader().addMouseListener(new HeaderSortListener(mTable, mComparator));
    }

    /**
     * Adds the given domains to the list view.
     */
    private void addDomains(ArrayList toAdd)
    {
        // The model's list is copied because SetData clears that list before adding the new
        // contents.
        DataTableModel model = (DataTableModel) mTable.getModel();
        ArrayList data = new ArrayList(model.GetData());
        for (int i = 0; i < toAdd.size(); i++)
        {
            String url = ((String) toAdd.get(i));
            // The table shows the host with StripWWW applied, while the unstripped host is kept as
            // fullDomain for adding to the project.
            String domain = WebUtils.GetDomain(url);

            String name = WebUtils.StripWWW(domain);
            if (!seenHashes.add(name.hashCode()))
            {
                continue;
            }
            
            // Page rank -1 is shown as n.a by ByteRenderer until step 1 fills it, and the null
            // title becomes " N/A" in the DomainEntry constructor.
            DomainEntry toInsert = new DomainEntry(name, null, (byte) -1, domain);
            data.add(toInsert);
        }
        // New rows are merged into the current sort order instead of being appended at the bottom.
        Collections.sort(data, mComparator);
        model.SetData(data);
        model.fireTableDataChanged();
    }

    /**
     * Cancels the additional info gathering, if started.
     */
    private void stopAdditionalTask()
    {
        // Only step 1 is stopped here; steps 2 and 3 are cancelled separately in StopGathering.
        if (mAdditionalTask != null)
        {
            mAdditionalTask.cancelGather();
        }
    }

    /**
     * Restores the dialog's size and location.
     */
    private void restoreWindowState()
    {
        // Defaults on first use: 1024 by 768 pixels at 100,100.
        frame.setSize(Application.GetStorage().getInt(WIDTH_KEY, 1024), Application.GetStorage()
                .getInt(HEIGHT_KEY, 768));
        frame.setLocation(Application.GetStorage().getInt(POS_X_KEY, 100), Application.GetStorage().getInt(POS_Y_KEY,
                100));
        // -1 marks a value never saved, so the extended state (such as maximized) is restored only
        // when one was stored, and only on Windows, matching saveWindowState.
        if (SystemInfo.isWindows() && Application.GetStorage().getInt(EXTENDED_STATE_KEY, -1) != -1)
        {
            frame.setExtendedState(Application.GetStorage().getInt(EXTENDED_STATE_KEY, -1));
        }
        // Sort defaults to the domain column (0), ascending; setting it before any rows exist
        // means addDomains already sorts by the saved column.
        mComparator.setSortColumn(Application.GetStorage().getInt(LAST_COL_KEY, 0));
        mComparator.setAscending(Application.GetStorage().getBoolean(LAST_ORD_KEY, true));
        // The domain column is set to 200 pixels on each opening; column widths are not saved.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        mTable.getColumnModel().getColumn(0).setWidth(200);
    }

    /**
     * Saves the dialog's size and location.
     */
    private void saveWindowState()
    {
        // Called from both the Cancel button and window closing, so a closed window reopens where
        // it was.
        Application.GetStorage().setInt(POS_X_KEY, frame.getX());
        Application.GetStorage().setInt(POS_Y_KEY, frame.getY());
        Application.GetStorage().setInt(WIDTH_KEY, frame.getWidth());
        Application.GetStorage().setInt(HEIGHT_KEY, frame.getHeight());
        if (SystemInfo.isWindows())
        {
            Application.GetStorage().setInt(EXTENDED_STATE_KEY, frame.getExtendedState());
        }
        Application.GetStorage().setInt(LAST_COL_KEY, mComparator.getSortColumn());
        Application.GetStorage().setBoolean(LAST_ORD_KEY, mComparator.isAscending());
    }

    /**
     * Enables/disables buttons.
     */
    private void setControlsEnabled(boolean value)
    {
        // Disabled by ProgressPanel.Show while a run is under way and enabled again by
        // StopGathering, so rows cannot be added, exported or sent to the project through these
        // controls mid-run.
        mAnalyze.setEnabled(value);
        mAddReferrersButton.setEnabled(value);
        mAddTargetsButton.setEnabled(value);
        mExportButton.setEnabled(value);
        mTable.setEnabled(value);
        mAddDomains.setEnabled(value);
        mImportFile.setEnabled(value);
        mImportUrl.setEnabled(value);
    }

    /**
     * Deletes the selected table rows.
     */
    private void deleteSelectedRows()
    {
        // Selected view indexes are used directly as model indexes. Entries are read from the
        // original list and removed from the copy, so the indexes stay valid for the whole loop.
        int[] selected = mTable.getSelectedRows();
        if (selected == null || selected.length == 0)
        {
            return;
        }
        DataTableModel model = (DataTableModel) mTable.getModel();
        ArrayList newData = new ArrayList(model.GetData());
        // remove them from the hashCodes set
        for (int i = 0; i < selected.length; i++)
        {
            DomainEntry toDelete = (DomainEntry) model.GetData().get(selected[i]);
            // Removing the name's hash lets the same domain be added again later; entry.domain is
            // the www-stripped name that addDomains hashed.
            seenHashes.remove(toDelete.domain.hashCode());
            newData.remove(toDelete);
        }

        model.SetData(newData);
        model.fireTableDataChanged();        
    }

    private void styleButton(JButton button)
    {
        // Bold 12 point text on every platform; the wider margins are skipped on Mac.
        button.setFont(button.getFont().deriveFont(Font.BOLD).deriveFont(12f));
        if (!SystemInfo.isMac())
        {
            button.setMargin(new Insets(5, 10, 5, 10));
        }         
    }    
    
    /**
     * Starts the {@link AdditionalInfoTask}.
     */
    private void startAnalysis()
    {
        // Step 1 of the chain; steps 2 and 3 are started from completion callbacks through
        // startDomainGather and startKeywordAnalysis.
        mAdditionalTask = new AdditionalInfoTask();
        mAdditionalTask.start();

    }

    private void startDomainGather()
    {
        // Called from AdditionalInfoTask.FinishAdditional once step 1 is done.
        mDomainTask = new DomainGatherTask();
        mDomainTask.start();
    }

    private void startKeywordAnalysis()
    {
        // Called by DomainGatherTask once its job queue is empty.
        mKeywordTask = new KeywordAnalysisTask();
        mKeywordTask.start();
    }

    private void registerHelp()
    {
        try
        {
            UserInterface.getHelpDialog().registerHelp("analyze-domain-quality", mHelp);
        }
        catch (Exception e)
        {
            Application.logMessage(Level.INFO, "Could not find help ID", e);
        }  
    }    
    
    /**
     * Submits a task to the executor.
     * 
     * @see java.util.concurrent.Executors.newCachedThreadPool
     */
    public void submitTask(Runnable task)
    {
        // The pool is created on first use and then reused by every later task; a cached pool
        // starts threads as tasks arrive and reuses idle ones.
        if (executor == null)
        {
            executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new NamedThreadFactory("domain.quality.analysis"));
        }
        executor.submit(task);
    }

    /**
     * @return whether the domains are the same or one is a subdomain of the other.
     */
    private boolean domainMatches(String domain1, String domain2)
    {
        // Examples: "b.com" and "b.com" match; "blog.b.com" and "b.com" match in either order;
        // "notb.com" and "b.com" do not, because the suffix must start with a dot.
        if (domain1.equals(domain2))
        {
            return true;
        }
        else if (domain1.endsWith("." + domain2))
        {
            return true;
        }
        return domain2.endsWith("." + domain1);
    }

    /**
     * Given a prospect (set of domains) and the domain we want to match, finds the domain that it matches.
     * 
     * @param prospect the set of domains
     * @param domain the domain we want to match
     * @return the matched element of the set
     */
    private String findMatchingDomain(HashSet prospect, String domain)
    {
        // Returns the set element itself, not its extracted domain, because callers use the result
        // as a domainEntries key. HashSet order is unspecified, so with several matching entries
        // any one may be returned; null means none matched.
        for (Iterator it = prospect.iterator(); it.hasNext();)
        {
            String prospectEntry = (String) it.next();
            String prospectDomain = WebUtils.GetDomain(prospectEntry);
            if (domainMatches(prospectDomain, domain))
            {
                return prospectEntry;
            }
        }
        return null;
    }

    /**
     * Creates the assign to category menu.
     */
    private JMenu createAssignMenu()
    {
        // Rebuilt for every popup, so categories added to the project since the window opened
        // appear; each item is drawn in its category's color.
        Vector categories = project.getStorage().getReferrerCategories();
        JMenu assignMenu = new JMenu(UserInterface.getMessage("assign.to.cat"));
        for (int i = 0; i < categories.size(); i++)
        {
            ReferrerCategory category = (ReferrerCategory) categories.get(i);
            JMenuItem item = new JMenuItem(new AssignToCat(category));
            item.setText(category.GetName());
            item.setForeground(category.GetColor());
            assignMenu.add(item);
        }
        return assignMenu;
    }

    /**
     * True if an instance of this dialog is already open.
     */
    public static boolean isRunning()
    {
        // instance alone is not enough, since a closed window keeps it set; the frame must also be
        // visible.
        return instance != null && instance.frame != null && instance.frame.isVisible();
    }

    /**
     * Popup action that puts the selected rows into one referrer category. The category colors the
     * domain cell in StringRenderer and supplies the color for AddTargetsAction and the ID for
     * AddReferrersAction.
     */
    class AssignToCat extends AbstractAction
    {
        private ReferrerCategory mReferrerCategory;

        public AssignToCat(ReferrerCategory category)
        {
            mReferrerCategory = category;
        }

        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent e)
        {
            int[] selected = mTable.getSelectedRows();
            if (selected == null || selected.length <= 0)
            {
                return;
            }
            // assign selected table rows to the category
            for (int i : selected)
            {
                // View row indexes are used as model indexes; the entry is changed in place, so a
                // repaint is enough and no model event is fired.
                DomainEntry changedEntry = ((DomainEntry) ((DataTableModel) mTable.getModel()).GetData().get(i));
                changedEntry.category = mReferrerCategory;
            }
            mTable.revalidate();
            mTable.repaint();
            return;
        }
    }

    /**
     * Step 3 of 3. Queues one search per keyword and engine, runs them one at a time, and after
     * each search matches its result URLs to the domains whose step 1 keywords included that
     * keyword. The SearchWorker callbacks advance the queue, and the empty queue ends the whole
     * analysis.
     */
    class KeywordAnalysisTask extends BackgroundTask implements WorkerListener
    {
        /**
         * Container holding remaining <code>KeywordEngine</code>s to gather.
         */
        private ArrayList pendingSearches;
        /**
         * The current keyword and search engine.
         */
        private KeywordEngine currentSearch;
        /**
         * The gathered URLS from the current search.
         */
        private ArrayList prospectUrls;
        /**
         * Worker of the search now running; null until the first search starts, which tells
         * startNextWorker there are no results to match yet.
         */
        private SearchWorker currentWorker;
        private int completedCount = 0;
        /**
         * Set by NotifyWorkerFailed, read and cleared by the next NotifyWorkerFinished, so a
         * failure changes the message of one search only.
         */
        private boolean workerFailed = false;
        /**
         * Set by cancelWorker; startNextWorker then starts nothing more, and any later callback
         * ends there.
         */
        private boolean cancelled = false;

        public KeywordAnalysisTask()
        {
        }

        public void run()
        {
            // Example: keywords "seo" and "links" with three engines queue six KeywordEngine
            // entries, all engines for one keyword before the next keyword.
            pendingSearches = new ArrayList();
            HashSet keywordSet = new HashSet();
            // The keys are copied into a set first; HashSet iteration decides the order of the
            // searches.
            keywordSet.addAll(keywordToDomains.keySet());
            // analyze keywords
            for (Iterator it = keywordSet.iterator(); it.hasNext();)
            {
                String keyword = (String) it.next();
                // and search engines
                for (int i = 0; i < SEARCH_ENGINES.length; i++)
                {
                    ISearchEngine engine = SEARCH_ENGINES[i];
                    pendingSearches.add(new KeywordEngine(keyword, engine));
                }
            }
            // Progress counts finished searches, so the bar's maximum is the number of queued
            // searches.
            mProgressPanel.SetTotal(pendingSearches.size());
            mProgressPanel.SetValue(0);
            startNextWorker(false);
        }

        /**
         * Method from WorkerListener interface
         */
        public void NotifyWorkerFailed()
        {
            // Only flags the failure; the progress step and the next search still come from
            // NotifyWorkerFinished.
            workerFailed = true;
        }

        /**
         * Method from WorkerListener interface
         */
        public void NotifyWorkerFinished()
        {
            // Runs once per search, failed or not: reports the outcome, advances the bar and
            // starts the next search with restartReqd set to true.
            if (workerFailed)
            {
                mProgressPanel.SetMessage(Message.Arg(Application.getMessages(), "analyze.keywords.fail",
                        currentSearch.getEngine().GetName(), currentSearch.getKeyword()), Message.Arg(Application
                        .getMessages(), "analyze.step", "3", "3"));
            }
            else
            {
                mProgressPanel.SetMessage(Message.Arg(Application.getMessages(), "analyze.keywords.success",
                        currentSearch.getEngine().GetName(), currentSearch.getKeyword()), Message.Arg(Application
                        .getMessages(), "analyze.step", "3", "3"));
            }
            workerFailed = false;
            mProgressPanel.SetValue(++completedCount);
            startNextWorker(true);
        }

        /**
         * Method from WorkerListener interface
         */
        public void NotifyWorkerProgress(int percentage, int seconds)
        {
        }

        /**
         * Method from WorkerListener interface
         */
        public void NotifyWorkerStarted()
        {
            // Shows which engine and keyword are being searched, with the step 3 of 3 line below
            // the bar.
            mProgressPanel.SetMessage(Message.Arg(Application.getMessages(), "analyze.keywords.start",
                    currentSearch.getEngine().GetName(), currentSearch.getKeyword()), Message.Arg(Application
                    .getMessages(), "analyze.step", "3", "3"));
        }

        /**
         * Assigns ranking positions from the results of currentSearch. It must run before
         * startNextWorker replaces currentSearch and prospectUrls, since it reads both.
         */
        public void matchProspects()
        {
            // The set holds the domainEntries keys of the domains whose keyword list contained
            // this keyword; the searched keywords come from this map's own keys.
            HashSet domainSet = (HashSet) keywordToDomains.get(currentSearch.getKeyword());
            HashSet matchedDomains = new HashSet();
            for (int i = 0; i < prospectUrls.size(); i++)
            {
                String prospectUrl = ((GatheredProspectURL) prospectUrls.get(i)).GetURLInfo().GetURL();
                String prospectDomain = WebUtils.StripWWW(WebUtils.GetDomain(prospectUrl));
                // Example: results [a.com, blog.b.com, b.com/x] with b.com in the set: the second
                // result matches as a subdomain and records position 2; the third is skipped
                // because b.com already has a position for this search. Results matching no listed
                // domain are skipped too.
                String matchedDomain = findMatchingDomain(domainSet, prospectDomain);
                // if one domain matches, set position only once
                if (matchedDomains.contains(matchedDomain) || matchedDomain == null)
                {
                    continue;
                }
                DomainEntry matchedEntry = (DomainEntry) domainEntries.get(matchedDomain);
                // The position is the 1-based index in prospectUrls, so the first result counts as
                // 1.
                matchedEntry.recordPosition(i + 1);
                matchedDomains.add(matchedDomain);
            }
        }

        /**
         * Stops the running search and makes startNextWorker do nothing; StopGathering calls it
         * both on a stop and at the normal end of this step.
         */
        public void cancelWorker()
        {
            cancelled = true;
            if (currentWorker != null)
            {
                currentWorker.cancel();
            }
        }

        /**
         * Starts the next search worker if possible.
         */
        private void startNextWorker(boolean restartReqd)
        {
            // After a cancel, pending results are not matched and no rows are marked analyzed.
            if (cancelled)
            {
                return;
            }
            if (pendingSearches.size() == 0)
            {
                // When the queue empties, the last search's results are still unmatched, so they
                // are matched here; with no currentWorker no search ever ran.
                if (currentWorker != null)
                {
                    matchProspects();
                }
                // finished, mark all domains as analyzed
                mProgressPanel.StopGathering();
                // After StopGathering the table is redrawn with positions and key hits, and every
                // row of this run is marked analyzed, so a later analysis skips it in step 1.
                mTable.repaint();
                mTable.revalidate();
                Iterator it = domainEntries.values().iterator();
                for (; it.hasNext();)
                {
                    DomainEntry currentDomain = (DomainEntry) it.next();
                    currentDomain.analyzed = true;
                }
                return;
            }
            // not finished, gather next keyword
            if (currentWorker != null)
            {
                matchProspects();
            }
            // Searches run in queue order, one at a time; the next one is requested only from
            // NotifyWorkerFinished.
            KeywordEngine toExecute = (KeywordEngine) pendingSearches.remove(0);
            // A fresh list for each search: the worker fills it and matchProspects reads it once
            // that search has finished.
            prospectUrls = new ArrayList();
            currentSearch = toExecute;
            // restartReqd is false for the first search of the run and true for each later one;
            // this task is passed as the worker's listener.
            currentWorker = new SearchWorker(new MultiThreadedHttpConnectionManager(), 10,
                    3, toExecute.getEngine(), requestParams, prospectUrls, currentSearch
                            .getKeyword(), this, false, restartReqd, AbstractApplication.GetDefaultProxySettings());
        }

        /**
         * Pairs one keyword with one search engine as a queued search.
         */
        class KeywordEngine
        {
            private String keyword;
            private ISearchEngine engine;

            public KeywordEngine(String keyword, ISearchEngine engine)
            {
                this.keyword = keyword;
                this.engine = engine;
            }

            public String getKeyword()
            {
                return keyword;
            }

            public ISearchEngine getEngine()
            {
                return engine;
            }
        }
    }

    /**
     * Step 2 of 3. For every engine and every row of this run, it queues two gatherers: one plain and one
     * marked complete. Example: 3 engines and 5 domains give 30 gatherers. When the queue is
     * empty, it starts keyword analysis.
     */
    class DomainGatherTask extends BackgroundTask implements GatherController
    {
        /**
         * Queued DataGatherer2 jobs (SearchEngineURL instances); startNextWorker takes them from
         * the front.
         */
        private ArrayList pendingWorkers;
        private int completedCount = 0;
        private boolean cancelled = false;

        public DomainGatherTask()
        {
            pendingWorkers = new ArrayList();
        }

        /**
         * Jobs are queued engine by engine, and for each row the plain job comes right before the
         * complete one.
         */
        public void run()
        {
            DataTableModel model = (DataTableModel) mTable.getModel();
            ArrayList currentData = model.GetData();
            // for each search engine
            for (int i = 0; i < SEARCH_ENGINES.length; i++)
            {
                ISearchEngine engine = SEARCH_ENGINES[i];
                // for each domain, gather its indexed pages
                for (int j = 0; j < currentData.size(); j++)
                {
                    DomainEntry entry = (DomainEntry) currentData.get(j);
                    // Only rows registered in domainEntries by step 1 of this run are gathered;
                    // rows analyzed in an earlier run are not in the new map and keep their
                    // values.
                    if (!domainEntries.containsValue(entry))
                    {
                        continue;
                    }
                    try
                    {
                        // The job is built from the host of the www-stripped name, over http, with
                        // the default proxy settings.
                        String strippedDomain = WebUtils.GetDomain(entry.domain);
                        String protocol = "http";
                        SearchEngineURL indexedURL = new SearchEngineURL(strippedDomain, "", protocol,
                                Application.GetDefaultProxySettings(), engine);
                        pendingWorkers.add(indexedURL);
                        SearchEngineURL linkedURL = new SearchEngineURL(strippedDomain, "", protocol,
                                Application.GetDefaultProxySettings(), engine);
                        // The complete flag decides what the result counts: addResults adds
                        // complete jobs to indexed pages and plain jobs to links.
                        linkedURL.setComplete(true);
                        pendingWorkers.add(linkedURL);
                    }
                    catch (MalformedURLException mue)
                    {
                        Application.logMessage(Level.INFO, "Could not create DomainWorkerData for "
                                + entry.domain, mue);
                    }
                }              
            }
            // The bar restarts at zero and its maximum becomes the number of queued jobs.
            mProgressPanel.SetValue(0);
            mProgressPanel.SetTotal(pendingWorkers.size());
            startNextWorker(false);
        }

        /**
         * Called from addResults after each booked job; isResumed is then true for the next
         * worker.
         */
        public synchronized void resumeWorkers()
        {
            startNextWorker(true);
        }

        /**
         * Starts the next worker, if any.
         */
        public synchronized void startNextWorker(boolean isResumed)
        {
            // Once cancelled, no further job starts and step 3 is never reached; isPaused reports
            // the same flag to the running worker.
            if (cancelled)
            {
                return;
            }
            // An empty queue, including a run with no rows in domainEntries, moves straight to
            // step 3.
            if (pendingWorkers.size() == 0)
            {
                mTable.repaint();
                mTable.revalidate();
                startKeywordAnalysis();
                return;
            }
            DataGatherer2 nextGatherer = (DataGatherer2) pendingWorkers.remove(0);
            String messageTwo = null;
            // The message names the index count for complete jobs and the link count for plain
            // ones, matching how addResults books the result.
            if (nextGatherer.isComplete())
            {
                messageTwo = Message.Arg(Application.getMessages(), "analyze.domains.msg.index",
                        nextGatherer.getParser().getUrl(), nextGatherer.getSearchEngine().GetName());
            }
            else
            {
                messageTwo = Message.Arg(Application.getMessages(), "analyze.domains.msg.linkcount",
                        nextGatherer.getParser().getUrl(), nextGatherer.getSearchEngine().GetName());
            }
            String messageOne = Message.Arg(Application.getMessages(), "analyze.step", "2", "3");
            mProgressPanel.SetMessage(messageTwo, messageOne);
            // Creates the GatherWorker for this job with this task as its controller; the next job
            // is requested only through addResults and resumeWorkers, so jobs run one after
            // another.
            new GatherWorker(this, new MultiThreadedHttpConnectionManager(), 1,
                    5, 15, 3,
                    isResumed, nextGatherer, null, nextGatherer.getProxy());
        }

        /**
         * GatherController hook: work handed to the controller runs on the analyzer's shared
         * cached pool.
         */
        public void submitTask(Runnable task)
        {
            DomainQualityAnalyzer.this.submitTask(task);
        }

        /**
         * Method from GatherController interface
         */
        public void addResults(Gatherer gatherer, ArrayList results)
        {
            // Looks up the row by the job's URL and books gatherer.getDepth(): a plain job adds
            // links and one more worker, a complete job adds indexed pages. Example: three engines
            // reporting links 100, 200 and 300 give workerCount 3 and a links average of 200.
            DataGatherer2 dataDatherer2 = gatherer.getReferrer();
            DomainEntry entry = (DomainEntry) domainEntries.get(dataDatherer2.getParser().getUrl());
            if (!dataDatherer2.isComplete())
            {
                entry.incrementWorkers();
                entry.addLinks(gatherer.getDepth());
            }
            else
            {
                entry.addIndexed(gatherer.getDepth());
            }            
            mProgressPanel.SetValue(++completedCount);
            // Each booked result triggers the next queued job.
            resumeWorkers();
        }
        
        /**
         * The remaining GatherController methods do nothing here, apart from the two below that
         * return fixed values.
         */
        public void recordError(String prospectURL, String index) {}
        public void setKeyword(String keyword) {}
        public int getThreadCount() { return 0; }
        /**
         * Reports the same index, 0, for every URL.
         */
        public int findKeywordIndex(String prospectURL) { return INDEX_ZERO; }
        /**
         * The cancel flag doubles as the paused state the gatherer can query.
         */
        public boolean isPaused() { return cancelled; }
        public void setThreadCount(int threads) {}
        public void clearResults() {}
        public void setSearchTerm(String searchTerm) {}
        public void reportFailure(Gatherer worker, int linkCount,
                String message) {}
        public void reportCount(Gatherer worker, int discovered) {}
        public void reportProgress(Gatherer worker, int percentage) {}
        public void addWorker(Gatherer worker) {}
        public void removeWorker(Gatherer worker) {}
    }

    /**
     * Renders the String columns (domain, title, key hits); the domain cell takes the color of its
     * row's category.
     */
    class StringRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The tooltip repeats the column name and the full cell value wrapped at 30
            // characters, so truncated titles stay readable.
            if (value != null)
            {
                String columnName = table.getColumnName(column);
                setToolTipText("<html><b>" + columnName + "</b><br>"
                        + AbstractUserInterface.wrapLongText(value.toString(), 30)
                        + "</html>");
            }
            if (!isSelected)
            {
                if (column == 0)
                {
                    // The view row index is used directly in the model list; selected cells keep
                    // the selection colors set by the superclass.
                    DomainEntry entry = (DomainEntry) ((DataTableModel) mTable.getModel()).GetData().get(row);
                    if (entry.category != null)
                    {
                        setForeground(entry.category.GetColor());
                    }
                }
                else
                {
                    // Other columns get the table foreground, undoing a category color left on
                    // this shared renderer by a previous domain cell.
                    setForeground(table.getForeground());
                }
            }
            return ret;
        }
    }

    /**
     * Adds domains chosen in UrlImportDialog; each address is trimmed, normalized by
     * WebUtils.GetURL and passed to addDomains, which drops duplicates.
     */
    class ImportFromURL extends AbstractAction
    {
        public ImportFromURL()
        {
            putValue(NAME, Message.Arg(Application.getMessages(), "add.from.url"));
        }

        public void actionPerformed(ActionEvent e)
        {
            UrlImportDialog urlImport = new UrlImportDialog(project, frame);
            // take imported urls
            HashSet result = urlImport.getImportedUrls();
            // No result and an empty result both leave the table unchanged.
            if (result == null)
            {
                return;
            }
            if (result.size() == 0)
            {
                return;
            }
            ArrayList urls = new ArrayList();
            for (Iterator it = result.iterator(); it.hasNext();)
            {
                String url = ((String) it.next()).trim();
                if (url.length() > 0)
                {
                    try
                    {
                        // Addresses that DomainParser rejects are skipped without a message.
                        urls.add(WebUtils.GetURL(new DomainParser(url)));
                    }
                    catch (MalformedURLException getURLEx)
                    {
                        // got an invalid url, ignore
                    }
                }
            }
            addDomains(urls);
        }
    }
    
    /**
     * Adds one domain per non-blank line of a chosen text file; the folder is remembered under its
     * own storage key for the next import.
     */
    class ImportFromFile extends AbstractAction
    {
        public ImportFromFile()
        {
            putValue(NAME, Message.Arg(Application.getMessages(), "add.from.file"));
        }

        public void actionPerformed(ActionEvent e)
        {
            String lastPath = Application.GetStorage().getString("DQALastTargetTmportPath",
                                                                 System.getProperty("user.home"));
            JFileChooser chooser = new JFileChooser(lastPath);
            int returnVal = chooser.showOpenDialog(frame);
            // A cancelled dialog, no selection and a directory all end without change.
            if (returnVal != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File selectedFile = chooser.getSelectedFile();
            if (selectedFile == null)
            {
                return;
            }
            if (selectedFile.isDirectory())
            {
                return;
            }
            // The folder is saved before reading, so it is remembered even when the file cannot be
            // read.
            String newPath = selectedFile.getParentFile().getAbsolutePath();
            Application.GetStorage().setString("DQALastTargetTmportPath", newPath);
                        
            String fileText = null;
            try
            {
                // A read failure is logged and leaves fileText null, which ends the import below.
                fileText = FileUtils.readFile(selectedFile);
            }
            catch (IOException ex)
            {
                AbstractApplication.logMessage(Level.INFO,
                                               "Cannot read DQALastTargetTmportPath file " +
                                                  selectedFile.getAbsolutePath(), ex);
            }
            if (fileText == null)
            {
                return;
            }
            // Splits on "\n" only; the trim below also removes a trailing "\r" from Windows line
            // endings.
            String[] lines = fileText.split("\n");
            if (lines == null || lines.length <= 0)
            {
                return;
            }
            ArrayList urls = new ArrayList();
            for (int i = 0; i < lines.length; i++)
            {
                String url = lines[i].trim();
                if (url.length() > 0)
                {
                    try
                    {
                        urls.add(WebUtils.GetURL(new DomainParser(url)));
                    }
                    catch (MalformedURLException getURLEx)
                    {
                        // got an invalid url, ignore
                    }
                }                
            }
            addDomains(urls);
        }
    }    

    /**
     * Modal text dialog for typing one address per line; the caller reads GetURLs after the
     * constructor returns.
     */
    class TypeURLs extends EscapeDialog
    {
        private JTextArea mTextArea;
        private ArrayList mURLs;

        public TypeURLs()
        {
            // true makes the dialog modal, so setVisible(true) in the constructor blocks until Ok
            // or Cancel hides it.
            super(frame, UserInterface.getMessage("type.urls"), true);
            BuildDialog();
            setSize(500, 500);
            setLocationRelativeTo(frame);
            setVisible(true);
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
                public void actionPerformed(ActionEvent event)
                {
                    Ok();
                }
            });
            cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    Cancel();
                }
            });
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(ok);
            buttons.add(cancel);
            content.add(new JScrollPane(mTextArea), BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
        }

        /**
         * null tells the caller that nothing is to be added.
         */
        private void Cancel()
        {
            mURLs = null;
            setVisible(false);
        }

        private void Ok()
        {
            String[] lines = mTextArea.getText().split("\n");
            if (lines != null && lines.length > 0)
            {
                mURLs = new ArrayList();
                for (String url : lines)
                {
                    if (url.indexOf("://") == -1)
                    {
                        url = "http://" + url;
                    }
                    try
                    {
                        mURLs.add(WebUtils.GetURL(new DomainParser(url)));
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            setVisible(false);
        }

        public ArrayList GetURLs()
        {
            return mURLs;
        }
    }

    /**
     * Step 1 of 3. Hands every not yet analyzed row to an AdditionalInfoGatherer and, through the
     * GatherProgressListener callbacks, copies each result into its row and indexes its keywords;
     * FinishAdditional then starts step 2.
     */
    class AdditionalInfoTask extends BackgroundTask implements GatherProgressListener
    {
        /**
         * Number of finished items, shown as the bar value.
         */
        int progressCount = 0;
        AdditionalInfoGatherer gatherer;
        private boolean cancelled = false;

        /**
         * Creating the task replaces both shared maps, so steps 2 and 3 see only the rows
         * registered by this run.
         */
        public AdditionalInfoTask()
        {
            // reinit data structures
            domainEntries = new Hashtable();
            keywordToDomains = new Hashtable();
        }

        /**
         * finish is called only once a gatherer exists, that is after run has reached its last
         * line.
         */
        public void cancelGather()
        {
            if (!cancelled && gatherer != null)
            {
                gatherer.finish();
            }
        }

        public void run()
        {
            // An empty table ends here: no progress panel, no disabled controls and no later
            // steps.
            if (mTable.getModel().getRowCount() == 0)
            {
                return;
            }
            // The panel is created once and added above the button row; later runs reuse it.
            if (mProgressPanel == null)
            {
                mProgressPanel = new ProgressPanel();
                mBottomPanel.add(mProgressPanel, BorderLayout.NORTH);
            }
            // The bar is determinate for every step; BuildPanel starts it indeterminate.
            mProgressPanel.SetIndeterminate(false);
            mProgressPanel.SetMessage(UserInterface.getMessage("starting"), UserInterface.getMessage("gather.additional"));
            ArrayList items = new ArrayList();
            ArrayList currentData = ((DataTableModel) mTable.getModel()).GetData();
            for (int i = 0; i < currentData.size(); i++)
            {
                DomainEntry entry = (DomainEntry) currentData.get(i);
                try
                {
                    // Rows analyzed by an earlier run are not gathered again and stay out of
                    // domainEntries, which also keeps them out of steps 2 and 3.
                    if (!entry.analyzed)
                    {
                        // Each row is gathered over http from its www-stripped name; a name that
                        // fails to form a URL leaves its row out of this run.
                        GatheredProspectURL item = new GatheredProspectURL("http://" + entry.domain);
                        items.add(item);
                        // keyed by the address the gatherers report back (with its "/")
                        domainEntries.put(item.GetURLInfo().getUrl(), entry);
                    }
                }
                catch (MalformedURLException e)
                {
                    // skip domains that don't form a valid URL
                }
            }

            // The total equals the number of items queued, one progress step per IncrementProgress
            // call.
            mProgressPanel.SetTotal(items.size());
            mProgressPanel.SetValue(0);
            mProgressPanel.Show();
            // The gatherer gets this task as its progress listener; the callbacks below fill the
            // rows and end the step.
            gatherer = new AdditionalInfoGatherer(items, project, this, false, true, true, null, null);
        }

        /**
         * @see com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener#FinishAdditional()
         */
        public void FinishAdditional()
        {
            // Completion callback: redraws the filled rows and starts step 2.
            mTable.repaint();
            mTable.revalidate();
            startDomainGather();
        }

        /**
         * Synchronized on the task, so calls from several threads update progressCount and the
         * rows one at a time.
         */
        public synchronized void IncrementProgress(GatherItem existingItem)
        {
            // The first argument names the item above the bar; the second shows the step 1 of 3
            // line below it.
            mProgressPanel.SetMessage(Message.Arg(Application.getMessages(), "gather.additional.for", existingItem
                    .getKey()), Message.Arg(Application.getMessages(), "analyze.step", "1", "3"));
            mProgressPanel.SetValue(++progressCount);
            // store the gathered info
            DomainEntry matchedEntry = (DomainEntry) domainEntries.get(existingItem.getKey());
            // Values are copied from the GatherItem getters as assigned here: getKind to page
            // rank, getLabel to title, getStartTime, getEndTime and getTimeoutMillis to the three
            // compete figures, and getHeading to the keyword text.
            matchedEntry.pageRank = existingItem.getKind();
            // A missing label is shown as "N/A".
            matchedEntry.title = existingItem.getLabel() == null ? "N/A" : existingItem.getLabel();
            matchedEntry.competeRank =  existingItem.getStartTime();
            matchedEntry.competeVisits = existingItem.getEndTime();
            matchedEntry.competeVisitors = existingItem.getTimeoutMillis();
            // The row is marked analyzed as soon as step 1 has its data, before steps 2 and 3 run.
            matchedEntry.analyzed = true;
            // since it's analyzed, insert it into keywords
            registerKeywords(existingItem.getHeading(), existingItem.getKey());
        }

        /**
         * Splits the comma separated keyword text. The row's keyword count is the number of
         * pieces, and each piece, trimmed and lowercased, maps to the set of keys that listed it.
         * Example: "SEO, links, seo" sets the count to 3 and adds the key under "seo" and "links"
         * only.
         */
        private void registerKeywords(String headingText, String key)
        {
            // set key hits total
            if (headingText == null)
            {
                return;
            }
            String[] keywords = headingText.split(",");
            if (keywords == null)
            {
                return;
            }
            ((DomainEntry) domainEntries.get(key)).setKeywordCount(keywords.length);
            for (int i = 0; i < keywords.length; i++)
            {
                String keyword = keywords[i];
                // Trimming and lowercasing merge spellings that differ only in case or spaces, so
                // step 3 searches them once.
                HashSet domains = (HashSet) keywordToDomains.get(keyword.trim().toLowerCase());
                if (domains == null)
                {
                    keywordToDomains.put(keyword.trim().toLowerCase(), domains = new HashSet());
                }
                domains.add(key);
            }
        }

        /**
         * Listener callback that only redraws the table.
         */
        public void RefreshTable()
        {
            mTable.repaint();
            mTable.revalidate();
        }
    }

    /**
     * Exports the table as CSV; the chosen folder is remembered for the next export.
     */
    class ExportAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // An empty table only shows a warning.
            if (((DataTableModel) mTable.getModel()).GetData().size() == 0)
            {
                JOptionPane.showMessageDialog(frame, UserInterface.getMessage("export.sel.warning"), UserInterface
                        .getMessage("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            String lastPath = Application.GetStorage().getString("SCLastTargetTmportPath",
                    System.getProperty("user.home"));
            JFileChooser chooser = new JFileChooser(lastPath);
            int returnVal = chooser.showSaveDialog(frame);
            if (returnVal != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File selectedFile = chooser.getSelectedFile();
            if (selectedFile == null)
            {
                return;
            }
            if (selectedFile.isDirectory())
            {
                return;
            }
            // A name without any dot gets the report CSV extension appended, so "report" gains it
            // while "report.txt" is kept as is.
            if (selectedFile.getName().indexOf('.') == -1)
            {
                selectedFile = new File(selectedFile.getAbsolutePath() + "." + ReportRenderer.csvExtension());
            }
            if (selectedFile.exists())
            {
                int response = JOptionPane.showConfirmDialog(frame,
                        Message.Arg(AbstractApplication.getMessages(), "file.overwrite"), Message.Arg(AbstractApplication
                                .getMessages(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // 0 is the Yes option; No or closing the dialog aborts the export.
                if (response != 0)
                {
                    return;
                }
            }

            String newPath = selectedFile.getParentFile().getAbsolutePath();
            Application.GetStorage().setString("SCLastTargetTmportPath", newPath);
            // Exports what mTable shows, using the separator configured for reports.
            ColorChooser.exportCsv(mTable, selectedFile, ReportRenderer.csvSeparator());
        }
    }

    /**
     * Adds every table row to the project as a manually added referrer carrying its gathered
     * values, then closes the window and reloads the project's links.
     */
    class AddReferrersAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            ProjectStorage storage = project.getStorage();
            // create a "Domain Quality" category
            ReferrerCategory defaultCat = storage.getOrCreateReferrerCategory("Domain Quality", storage
                    .getReferrerCategories());
            // All rows are added, selected or not, analyzed or not.
            ArrayList data = ((DataTableModel) mTable.getModel()).GetData();
            Vector linkSet = new Vector();
            for (int i = 0; i < data.size(); i++)
            {
                DomainEntry entry = (DomainEntry) data.get(i);
                try
                {
                    ManuallyAddedReferrerURLInfo ref = new ManuallyAddedReferrerURLInfo(entry.fullDomain);
                    ref.SetRank(entry.pageRank);
                    ref.SetTitle(entry.title);
                    ref.SetCompeteRank(entry.competeRank);
                    ref.SetCompeteVisits(entry.competeVisits);
                    ref.SetCompeteUniqueVisitors(entry.competeVisitors);
                    // set the entry's category to Domain Quality if none is present
                    if (entry.category == null || entry.category.GetId() == -1)
                    {
                        // A row without a category, or whose category ID is -1, goes to the
                        // "Domain Quality" category found or created above.
                        ref.SetCategoryID(defaultCat.GetId());
                    }
                    else
                    {
                        ref.SetCategoryID(entry.category.GetId());
                    }
                    linkSet.add(ref);
                }
                catch (Exception ex)
                {
                    // we've added an invalid domain, bad luck
                }
            }

            // The window is hidden and instance cleared before the project reload, so a new
            // analyzer can be opened afterwards.
            frame.setVisible(false);
            instance = null;
            project.reloadLinks(linkSet);
            project.notifyDataDeleted();
        }
    }

    /**
     * Adds each row as a target domain with path "/" and its category's color, black when it has
     * none, then closes the window.
     */
    class AddTargetsAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            ArrayList data = ((DataTableModel) mTable.getModel()).GetData();
            for (int i = 0; i < data.size(); i++)
            {
                DomainEntry localDomain = (DomainEntry) data.get(i);
                // the loop ends on first adding error only
                if (project.getPathIndex(new TargetDomain(localDomain.fullDomain,
                        localDomain.category != null ? localDomain.category.GetColor() : Color.black,
                        Integer.valueOf(1),
                        Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(localDomain.fullDomain)),
                        Integer.valueOf(-1), false, 0, null), new TargetURLPath("/")) == null)
                {
                    // A null result ends the action at that row with the window still open.
                    return;
                }
            }
            // Reached only when every row returned a path index; the window closes and the project
            // is told about new data.
            frame.setVisible(false);
            instance = null;
            project.notifyNewDataChanged();
        }
    }

    /**
     * Shows the table's popup menu.
     */
    class TablePopupListener extends MouseAdapter
    {
        /**
         * Popups are triggered on press on some platforms and on release on others, so all three
         * mouse events are checked.
         */
        public void mouseClicked(MouseEvent event)
        {
            showPopup(event);
        }

        /**
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent e)
        {
            showPopup(e);
        }

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        public void showPopup(MouseEvent e)
        {
            // Plain clicks that are not popup triggers end here.
            if (!e.isPopupTrigger())
            {
                return;
            }
            // when gathering in progress, don't show popup
            if (mProgressPanel != null && mProgressPanel.isVisible())
            {
                return;
            }
            // right mouse click popup menu for delete and assign to cat(egory)
            JPopupMenu popup = new JPopupMenu();
            // The assign menu is rebuilt on each popup, so it lists the project's current
            // categories.
            popup.add(createAssignMenu());// refresh assign to category menu
            popup.addSeparator();
            // add menu item to delete selected rows
            JMenuItem menu = new JMenuItem(UserInterface.getMessage("delete.selected"));
            menu.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    deleteSelectedRows();
                }
            });
            popup.add(menu);
            // popup
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Progress area shown during a run: a message label above a bar, a step label below it, and a
     * stop button that calls StopGathering.
     */
    class ProgressPanel extends JPanel
    {
        /**
         * Number of gathered prospects.
         */
        private JProgressBar mProgressBar;
        /**
         * Result from current gather.
         */
        private JLabel mCurrent;
        private JLabel mInfo;
        private JButton mCancel;

        /**
         * This panel is a label and a cancel button.
         */
        public ProgressPanel()
        {
            // Hidden until Show is called at the start of step 1.
            super(new BorderLayout());
            setVisible(false);
            BuildPanel();
        }

        /**
         * Also the normal end of step 3, not only the stop button. It cancels the step 1 gatherer
         * and the step 2 and 3 tasks if they exist, and restores the controls.
         */
        private void StopGathering()
        {
            // Step 1 is cancelled through its gatherer, step 2 through its flag and step 3 through
            // cancelWorker; the flags keep startNextWorker in steps 2 and 3 from starting more
            // work.
            stopAdditionalTask();
            if (mDomainTask != null)
            {
                mDomainTask.cancelled = true;
            }
            if (mKeywordTask != null)
            {
                mKeywordTask.cancelWorker();
            }
            // Hiding the panel also re-enables header sorting and the table popup, which both
            // check its visibility.
            setVisible(false);
            setControlsEnabled(true);
        }

        /**
         * Container for label and cancel button.
         */
        private void BuildPanel()
        {
            // information block
            JPanel infoPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(3, 0, 3, 0);
            gc.gridx = 0;
            gc.gridy = 0;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            mCurrent = new JLabel();
            mInfo = new JLabel();
            mProgressBar = new JProgressBar();
            // Indeterminate until a run calls SetIndeterminate(false).
            mProgressBar.setIndeterminate(true);
            infoPanel.add(mInfo, gc);
            gc.gridy++;
            infoPanel.add(mProgressBar, gc);
            gc.gridy++;
            infoPanel.add(mCurrent, gc);
            add(infoPanel, BorderLayout.CENTER);
            mCancel = new JButton(UserInterface.getMessage("stop.gather"));
            JPanel flow = new JPanel(new FlowLayout());
            flow.add(mCancel);
            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    StopGathering();
                }
            });
            add(flow, BorderLayout.SOUTH);
            setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("gaher.title")));
        }

        /**
         * Showes the panel and sets the dialogs actions to false.
         */
        public void Show()
        {
            // Called once per run, after step 1 has queued its items.
            setControlsEnabled(false);
            setVisible(true);
        }

        /**
         * Sets the current information.
         */
        public void SetMessage(String currentResult, String info)
        {
            // The first argument goes to the label above the bar and the second to the label below
            // it; both are shown as HTML.
            mCurrent.setText("<html>" + info + "</html>");
            mInfo.setText("<html>" + currentResult + "</html>");
        }

        /**
         * Sets progressbar indeterminate state
         */
        public void SetIndeterminate(boolean value)
        {
            mProgressBar.setIndeterminate(value);
        }

        /**
         * Total iterations displayed in information.
         */
        public void SetTotal(int count)
        {
            // Each step sets its own maximum: items in step 1, jobs in step 2, searches in step 3.
            mProgressBar.setMaximum(count);
        }

        /**
         * Sets the current number of gathered links.
         */
        public void SetValue(int linkCount)
        {
            mProgressBar.setValue(linkCount);
        }
    }

    /**
     * Sorts the model's rows when a header cell is clicked.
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

        public void mouseClicked(MouseEvent evnt)
        {
            // when gathering in progress, don't care about sorting
            if (mProgressPanel != null && mProgressPanel.isVisible())
            {
                return;
            }
            JTableHeader header = (JTableHeader) evnt.getSource();
            int columnIndex = header.columnAtPoint(evnt.getPoint());            
            // The clicked view column is converted to the model column, since the comparator and
            // the saved sort column use model indexes.
            columnIndex = table.convertColumnIndexToModel(columnIndex);
            comparator.setSortColumn(columnIndex);
            // sort the table
            DataTableModel model = (DataTableModel) table.getModel();
            // Sorted on a copy, which SetData then copies back into the model's list.
            ArrayList dataModel = new ArrayList(model.GetData());
            Collections.sort(dataModel, comparator);
            model.SetData(dataModel);
            model.fireTableDataChanged();
            header.repaint();
        }
    }

    /**
     * Orders DomainEntry rows by one model column; the sign of the result is flipped for
     * descending order.
     */
    class ColumnComparator extends ColumnDescriptor
    {
        /**
         * Compares the <b>first</b> and <b>second</b> object using the following parameters.
         * 
         * @param first the source object
         * @param second the object to compare to
         * @param column the column value
         * @param asc a flag indicating the result should be ascending
         */
        protected int compareValues(Object first, Object second, int column, boolean asc)
        {
            DomainEntry firstEntry = (DomainEntry) first;
            DomainEntry secondEntry = (DomainEntry) second;
            int result = 0;
            switch (column)
            {
                case 0:
                {
                    result = firstEntry.domain.compareToIgnoreCase(secondEntry.domain);
                    break;
                }
                case 1:
                {
                    // Reversed operands: in ascending order page rank 5 sorts before 3, since 3 -
                    // 5 = -2.
                    result = secondEntry.pageRank - firstEntry.pageRank;
                    break;
                }
                case 2:
                {
                    result = firstEntry.title.compareToIgnoreCase(secondEntry.title);
                    break;
                }
                case 3:
                {
                    // -1, meaning no data, sorts before every real average in ascending order.
                    result = firstEntry.getIndexedAverage() - secondEntry.getIndexedAverage();
                    break;
                }
                case 4:
                {
                    result = firstEntry.getLinksAverage() - secondEntry.getLinksAverage();
                    break;
                }
                case 5:
                {
                    result = firstEntry.getPositionAverage() - secondEntry.getPositionAverage();
                    break;
                }
                case 6:
                {
                    // Key hits sort by percent, not by the displayed text; rows without data have
                    // -1.
                    result = firstEntry.getKeyHitsPercent() - secondEntry.getKeyHitsPercent();
                    break;
                }
                case 7:
                {
                    result = (int) (firstEntry.competeRank - secondEntry.competeRank);
                    break;
                }
                case 8:
                {
                    result = (int) (firstEntry.competeVisits - secondEntry.competeVisits);
                    break;
                }
                case 9:
                {
                    result = (int) (firstEntry.competeVisitors- secondEntry.competeVisitors);
                    break;
                }
            }
            // asc only flips the sign, so equal values stay equal in both orders.
            return asc ? result : -result;
        }
    }

    /**
     * Header renderer that draws the sort icon and a documentation tooltip per column.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
        private ColumnDescriptor mComparator;

        public HeaderRenderer(ColumnDescriptor comparator)
        {
            super();
            mComparator = comparator;
        }

        /**
         * Sets the value of this header cell.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader header = table.getTableHeader();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            // The sort column is stored as a model index and converted to a view index before
            // comparing with this cell's column.
            if (column == table.convertColumnIndexToView(mComparator.getSortColumn()))
            {
                if (mComparator.isAscending())
                {
                    setIcon(IconSet.SORT_ASC_ICON);
                }
                else
                {
                    setIcon(IconSet.SORT_DESC_ICON);
                }
            }
            else
            {
                setIcon(null);
            }
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            // add documentation tooltip when needed
            if (TOOLTIP_KEYS[column] != null)
            {
                // Tooltip keys are looked up by view column position; positions 0 and 1 have no
                // key and show only the header text.
                setToolTipText("<html><b>" + getText() + "</b><br>"
                        + AbstractUserInterface.wrapLongText(UserInterface.getMessage(TOOLTIP_KEYS[column]),
                                30) + "</html>");
            }
            else
            {
                setToolTipText(getText());
            }
            return ret;
        }
    }

    /**
     * One table row: the gathered values and running totals from steps 1 to 3, with the averages
     * and key hits derived from the totals.
     */
    class DomainEntry
    {
        /**
         * The www-stripped name shown in column 0; its hash code is what seenHashes holds.
         */
        String domain;
        String title;
        /**
         * Host as entered, kept for adding the row to the project.
         */
        String fullDomain;
        byte pageRank;
        ReferrerCategory category;
        /**
         * Set in step 1 and again for every row of the run at the end of step 3; rows with it set
         * are skipped by later analyses.
         */
        boolean analyzed = false;
        /**
         * Counts plain (link) results from step 2, normally one per engine; it divides both
         * averages and is the engine factor in the key hits base.
         */
        private int workerCount = 0;
        /**
         * Indexed pages total.
         */
        private long indexedTotal = 0;
        /**
         * Back links total
         */
        private long linksTotal = 0;
        /**
         * Position total.
         */
        private int positionTotal = 0;
        /**
         * How many keywords attached to this domain.
         */
        private int keywordCount = 0;
        /**
         * How many times the domain has appeared in SERP.
         */
        private int hitCount = 0;
        /**
         * -1 means not gathered; DoubleRenderer shows it as n.a.
         */
        private long competeRank = -1;
        private long competeVisits = -1;
        private long competeVisitors = -1;

        /**
         * Creates a domain entry.
         */
        public DomainEntry(String domain, String title, byte rank, String fullDomain)
        {
            super();
            this.domain = domain;
            // A null title becomes " N/A" with a leading space, which is what unanalyzed rows
            // show.
            this.title = title != null ? title : " N/A";
            this.pageRank = rank;
            this.fullDomain = fullDomain;
        }

        public void incrementWorkers()
        {
            workerCount++;
        }

        public void addIndexed(int indexedCount)
        {
            indexedTotal += indexedCount;
        }

        public void addLinks(int linksCount)
        {
            linksTotal += linksCount;
        }

        /**
         * Example: workerCount 3 and indexedTotal 1000 give 333 by integer division; -1 before any
         * step 2 result.
         */
        public int getIndexedAverage()
        {
            if (workerCount == 0)
            {
                return -1;
            }
            return (int) (indexedTotal / workerCount);
        }

        public int getLinksAverage()
        {
            if (workerCount == 0)
            {
                return -1;
            }
            return (int) (linksTotal / workerCount);
        }

        /**
         * Count domain position.
         * 
         * @param position - 1 means it's listed first
         */
        public void recordPosition(int position)
        {
            // Each call is one search in which the domain appeared; positions add up for
            // getPositionAverage.
            hitCount++;
            positionTotal += position;
        }

        public void setKeywordCount(int count)
        {
            keywordCount = count;
        }

        /**
         * Shows hits against possible hits, where possible hits are one per keyword per counted
         * engine, followed by the percent.
         */
        public String getKeyHitsText()
        {
            if (keywordCount == 0 || workerCount == 0)
            {
                return UserInterface.getMessage("n.a");
            }
            return Message.Arg(Application.getMessages(), "se.key.hits", Integer.valueOf(hitCount), Integer
                    .valueOf(workerCount * keywordCount), Integer.valueOf(getKeyHitsPercent()));
        }

        public int getKeyHitsPercent()
        {
            if (workerCount == 0 || keywordCount == 0)
            {
                return -1;
            }
            // Example: 2 engines and 4 keywords give 8 possible hits; 6 hits give 6 * 100 / 8 = 75
            // percent.
            return hitCount * 100 / (workerCount * keywordCount);
        }

        public int getPositionAverage()
        {
            if (hitCount == 0)
            {
                return -1;
            }
            // Example: positions 2 and 5 give 7 / 2 = 3 by integer division; -1 when the domain
            // never appeared.
            return positionTotal / hitCount;
        }
    }
    /**
     * Shows a byte count as whole kilobytes: 2048 shows "2 KB" and 1500 shows "1 KB".
     */
    class LongRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            setHorizontalAlignment(SwingConstants.CENTER);
            Long val = (Long) value;
            long k = val.longValue() / 1024;
            setText(k + " KB");
            return ret;
        }
    }

    /**
     * Shows yes or no, colored positive or negative when the row is not selected.
     */
    class BooleanRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            Boolean val = (Boolean) value;
            setHorizontalAlignment(SwingConstants.CENTER);
            if (val.booleanValue())
            {
                setText(UserInterface.getMessage("yes"));
            }
            else
            {
                setText(UserInterface.getMessage("no"));
            }
            if (!isSelected)
            {
                if (val.booleanValue())
                {
                    setForeground(ColorScheme.POSITIVE_COLOR);
                }
                else
                {
                    setForeground(ColorScheme.NEGATIVE_COLOR);
                }
            }
            return ret;
        }
    }

    /**
     * Page rank cell: -1 (not gathered) shows n.a, any other value keeps the number set by the
     * superclass.
     */
    class ByteRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            setHorizontalAlignment(SwingConstants.CENTER);
            // well, the object cannot be of other value
            Byte val = (Byte) value;
            if (val == null || val.byteValue() == -1)
            {
                setText(UserInterface.getMessage("n.a"));
            }
            return ret;
        }
    }

    class DoubleRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            // The value is passed on as a long, so the text has no fraction; -1 shows n.a.
            Component ret = super.getTableCellRendererComponent(table, ((Double) value).longValue(),
                    isSelected, hasFocus, row, column);
            setHorizontalAlignment(SwingConstants.CENTER);
            // well, the object cannot be of other value
            Double val = (Double) value;
            if (val == null || val.longValue() == -1)
            {
                setText(UserInterface.getMessage("n.a"));
            }
            return ret;
        }
    }

    /**
     * Shows n.a for the -1 that the averages return when there is no data.
     */
    class IntegerRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            setHorizontalAlignment(SwingConstants.CENTER);
            // well, the object cannot be of other value
            Integer val = (Integer) value;
            if (val == null || val.intValue() == -1)
            {
                setText(UserInterface.getMessage("n.a"));
            }
            return ret;
        }
    }

    /**
     * Table model over DomainEntry rows with fixed columns; values are computed from each entry on
     * every read.
     */
    class DataTableModel extends AbstractTableModel
    {
        /**
         * Data is displayed in the table.
         */
        private ArrayList mData = new ArrayList();
        /**
         * Message keys resolved in getColumnName; both arrays must keep the same column order as
         * getValueAt, ColumnComparator and TOOLTIP_KEYS.
         */
        private final String[] kColumnNames = new String[] { "csv.domain", "pagerank", "kw.tab.title",
                "indexed.pages.average", "links.average", "position.avg", "se.key.hits.title", "compete.rank", "compete.visits", "compete.visitors" };
        private final Class[] kColumnClasses = new Class[] { String.class, Byte.class, String.class, Integer.class,
                Integer.class, Integer.class, String.class, Double.class, Double.class, Double.class };

        /**
         * Returns the table data.
         */
        public ArrayList GetData()
        {
            // Returns the live list; callers that change rows copy it and go through SetData.
            return mData;
        }

        public int getColumnCount()
        {
            return kColumnClasses.length;
        }

        public String getColumnName(int mIndex)
        {
            return UserInterface.getMessage(kColumnNames[mIndex]);
        }

        public Class getColumnClass(int mIndex)
        {
            return kColumnClasses[mIndex];
        }

        /**
         * Clears before copying, so passing the model's own list would leave it empty; callers
         * pass copies and fire the change event themselves.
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

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            DomainEntry entry = (DomainEntry) mData.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return entry.domain;
                case 1:
                    return Byte.valueOf(entry.pageRank);
                case 2:
                    return entry.title;
                case 3:
                    return Integer.valueOf(entry.getIndexedAverage());
                case 4:
                    return Integer.valueOf(entry.getLinksAverage());
                case 5:
                    return Integer.valueOf(entry.getPositionAverage());
                case 6:
                    // Column 6 is the text from getKeyHitsText, while sorting uses
                    // getKeyHitsPercent.
                    return entry.getKeyHitsText();
                case 7:
                    // Compete values are boxed as Double so DoubleRenderer draws them.
                    return Double.valueOf(entry.competeRank);
                case 8:
                    return Double.valueOf(entry.competeVisits);
                case 9:
                    return Double.valueOf(entry.competeVisitors);
                default:
                    return null;
            }
        }
    }

}
