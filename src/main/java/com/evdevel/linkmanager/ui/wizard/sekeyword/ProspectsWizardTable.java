/*
 * Searches a set of keywords for link prospects, merges the results, and then shows them in a
 * filterable, sortable table on one step of a wizard. GetPanel builds a progress view and starts
 * one SearchWorker per term taken from the state's exclusion set. Each worker reports back through
 * the Notify callbacks, which merge its URLs into urlsByInfo and start the next term. When no term
 * is left, or stopWorker was called, the progress view is replaced by a table that reads
 * visibleUrls. applyFilters rebuilds visibleUrls from the state's prospect list. Menu and button
 * actions edit that list, tag rows, or start an AdditionalInfoGatherer, which switches the table
 * to a nine-column model.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.SearchWorker;
import com.evdevel.linkmanager.datagatherer.WorkerListener;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Serves as the wizard page, the listener for the search worker, and the listener for gathering
 * progress, so the wizard, the SearchWorker and the AdditionalInfoGatherer all call back into this
 * one object.
 */
public class ProspectsWizardTable
    implements WizardPage2, WorkerListener, GatherProgressListener
{
    /**
     * Created only when the search ends. Its model reads rows from visibleUrls by index and no row
     * sorter is installed, so a view row number is also an index into visibleUrls.
     */
    private JTable table;

    /**
     * Rows currently shown, in display order. It is null from GetPanel until saveResults fills it.
     * After that, applyFilters rebuilds it from the state's prospect list on every filter, sort or
     * removal.
     */
    private ArrayList visibleUrls;
    private JProgressBar progressBar;
    private JPanel mainPanel;
    private JLabel statusLabel;
    private JLabel queryLabel;
    private JPanel progressPanel;
    private Project project;
    private AdditionalInfoGatherer additionalInfoGatherer;
    private GetAdditional getAdditionalAction;
    private JButton keepOnlyShownButton;
    private JButton removeSelectedButton;
    private JButton getAdditionalButton;
    
    /**
     * Passed unchanged to every SearchWorker that startSearch creates.
     */
    private int threadCount = 3;
    private boolean useProxy = true;
    private ProspectsWizard state;
    /**
     * Returned by IsActive. IsReadyToFinish clears it in competition mode.
     */
    private boolean active = true;
    private StepByStepWizard stepWizard;
    private SearchWorker worker;
    /**
     * Comparator for visibleUrls. It holds the sort column as a model index plus the direction,
     * and HeaderRenderer reads both to place the sort icon.
     */
    private EnhancedComparator sorter = new EnhancedComparator();
    private RankFilter rankFilter;
    private FilterComponent filterComponent;
    
    /**
     * Terms still to search. startNextKeyword removes each term as it starts it, so the set is
     * empty by the end of a run.
     */
    private HashSet keywords;
    private String currentKeyword;
    private ArrayList gatheredUrls;
    /**
     * Term count fixed when the run starts. It scales the progress bar to keywordCount*100 and
     * turns the bar value into a percent.
     */
    private int keywordCount;
    /**
     * Zero-based index of the running term, or -1 before the first one starts. It is combined with
     * worker progress to give the bar value.
     */
    private int keywordIndex = -1;
    /**
     * Set by stopWorker so that no further term is started after the current worker.
     */
    private boolean stopped = false;
    /**
     * Link categories loaded by buildPanel. They are used for row tooltips and for the link-page
     * submenu.
     */
    private LinkCategoryResultSet categories;
    /**
     * Merges results across terms, keyed by each URL's GetURLInfo(). It is null until the first
     * worker finishes, and resetProgress resets it for a new run.
     */
    private Hashtable urlsByInfo;
    private JFrame frame;
    
    /**
     * Model column indexes. Columns 0 to 3 exist in both table models, and columns 4 to 8 exist
     * only in EnhancedTableModel.
     */
    private static final int COLUMN_INDEX = 0;
    private static final int COLUMN_URL = 1;
    private static final int COLUMN_PAGERANK = 2;
    private static final int COLUMN_VISIBILITY = 3;
    private static final int COLUMN_BACKLINKS = 4;
    private static final int COLUMN_ONSITE = 5;
    private static final int COLUMN_PAGESIZE = 6;
    private static final int COLUMN_TITLE=7;
    private static final int COLUMN_LINK=8;
    private ContextHelpSet contextHelp;

	/**
	 * Only stores the wizard state and project. No UI is built until GetPanel.
	 */
	public ProspectsWizardTable(ProspectsWizard state, Project project)
	{
        this.state = state;
		this.project = project;
	}

	public Icon GetIcon()
	{
		return null;
	}

	/**
	 * Always reports ready. In competition mode it also marks the page inactive.
	 */
	public boolean IsReadyToFinish()
	{
        if (state.isCompetitionMode()){
            SetActive(false);
        }
		return true;
	}

	public Object GetNotReadyMssage()
	{
		return "";
	}

	public int GetNotReadyDialogType()
	{
		return JOptionPane.OK_OPTION;

	}

	public String GetNotReadyMessageTitle()
	{
		return "";
	}

	/**
	 * Stops the search and any additional-info gathering first. Outside competition mode, it then
	 * replaces the state's prospect list with the rows now shown, so rows hidden by a filter are
	 * dropped. If no results view was built, visibleUrls is null and the list stays empty.
	 */
	public boolean Finish()
	{
        stopWorker();
        if (additionalInfoGatherer != null){
            additionalInfoGatherer.finish();
        }
        if (state.isCompetitionMode()){
            return true;
        }
        state.getProspectsWithCategory().clear();
        if (visibleUrls != null){
            state.getProspectsWithCategory().addAll(visibleUrls);            
        }
		return true;
	}

	public void Initiate()
    {
    }

	/**
	 * Each call discards the shown rows and rebuilds the page, which restarts the whole keyword
	 * search through resetProgress.
	 */
	public JPanel GetPanel()
	{
        visibleUrls = null;
		buildPanel();
		return mainPanel;
	}

	public String GetTabTitle()
	{
		return "";
	}

	public String GetDescription()
	{
        // In competition mode the message key gets a .ext suffix.
        return Message.Arg(Application.getMessages(),
                           "prospect.retrieve.filter"+(state.isCompetitionMode()?".ext":""));
	}

	public String GetHelpID()
	{
        return state.isCompetitionMode()?"lp-refine":"potential-gather";
	}

    /**
     * Order matters here. The progress panel must exist before resetProgress, which sets the bar
     * maximum and starts the first worker. Categories are loaded before any row can be rendered.
     */
    private void buildPanel()
    {
    	mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        mainPanel.add(createProgressPanel(), BorderLayout.CENTER);
        
		progressBar.setValue(0);
        
        CategoryLoadTask task = new CategoryLoadTask();
		// The categories are read from the task as soon as this call returns, so the page keeps
		// whatever runQuery stored.
		project.readDatabasesRetry(task);
		categories = task.getCategories();
        
        // Cleared before the search starts. Finish and the keep and remove actions later refill or
        // shrink this same list.
        state.getProspectsWithCategory().clear();
        updateQueryLabel();
        updateProgressText(0, 0);
        resetProgress();
    }

	/**
	 * Sets stopped before cancelling the worker. If that worker then reports finished,
	 * startNextKeyword returns false, and the results gathered so far are saved and shown.
	 */
	public void stopWorker()
	{
		stopped  = true;
		if (worker != null){
			worker.cancel();
		}
	}
	
	/**
	 * Must be called before any gathering starts, because setControlsEnabled uses stepWizard
	 * without a null check.
	 */
	public void setWizard(StepByStepWizard stepWizard)
	{
		this.stepWizard = stepWizard;
	}
	
	/**
	 * Takes the term set from state.getExclusions() and works on that same object, so the removals
	 * made by startNextKeyword happen on it. Wizard navigation stays disabled until the last
	 * term's worker finishes or a worker fails.
	 */
	private void resetProgress()
	{
		stopped = false;
		keywords = state.getExclusions();
		keywordIndex = -1;
		keywordCount = keywords.size();
		// Each term is worth 100 bar units. For example, three terms give a maximum of 300.
		progressBar.setMaximum(keywordCount*100);
		urlsByInfo = null;
		if (stepWizard != null){
			stepWizard.setNavigationEnabled(false);
		}
		
		startNextKeyword(false);
	}

	/**
	 * Each search gets a fresh gatheredUrls list for the worker to fill, plus a new HTTP
	 * connection manager. Passing this page as the listener routes the worker's progress and end
	 * to the Notify methods.
	 */
	private void startSearch(String keyword, boolean firstRun)
	{
		updateQueryLabel();
		gatheredUrls = new ArrayList();
		worker = new SearchWorker(new MultiThreadedHttpConnectionManager(),
									state.getProspectLimit(),
									threadCount,
									(ISearchEngine) state.getSearchKeyword(),
									state.getSettingsMap(),
									gatheredUrls,
									keyword,
									this,
									useProxy,
									firstRun,
		                            AbstractApplication.GetDefaultProxySettings());
	}

    /**
     * Built once and cached, so a second GetPanel reuses the same bar and labels. The three rows
     * stack in one GridBag column that stretches horizontally.
     */
    private JPanel createProgressPanel()
    {
        if (progressPanel != null){
            return progressPanel;
        }
    	progressPanel = new JPanel(new GridBagLayout());
    	GridBagConstraints constraints = new GridBagConstraints();
    	statusLabel = new JLabel();
    	progressBar = new JProgressBar();
        queryLabel = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = 0;
 	    constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        progressPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
    	progressPanel.add(queryLabel, constraints);
    	constraints.gridy++;
    	progressPanel.add(progressBar, constraints);
    	constraints.gridy++;
    	progressPanel.add(statusLabel, constraints);
        return progressPanel;
    }

    /**
     * Shows the engine's display name and the current term. updateProgressText calls it on every
     * update, so the label follows each change of term.
     */
    private void updateQueryLabel(){
        queryLabel.setText(Message.Arg(Application.getMessages(),
                                       "query.desc",
                                       ((ISearchEngine) state.getSearchKeyword()).GetDisplayName(((ISearchEngine) state.getSearchKeyword()).GetName()),
                                       currentKeyword));
    }
    
    /**
     * Replaces the progress view with the filters, the table and the buttons. The table starts
     * with the four-column model, and refreshColumnModel swaps in the larger one later.
     */
    private void buildResultsView()
	{
        // Visibility with ascending set puts the highest score first, because EnhancedComparator
        // subtracts the first score from the second.
        sorter.setColumn(COLUMN_VISIBILITY);
        sorter.setAscending(true);
        
        rankFilter = new RankFilter();
        filterComponent = new FilterComponent();
        filterComponent.AddCriteria(Message.Arg(Application.getMessages(), "filter.contains"), null);
        filterComponent.AddCriteria(Message.Arg(Application.getMessages(), "filter.beginswith"),null);
        filterComponent.AddCriteria(Message.Arg(Application.getMessages(), "filter.regex"), null);
        filterComponent.SetSelectedIndex(0);
		table = new JTable(new URLTableModel());
        table.addMouseListener(new ContextMenuListener());
        table.addMouseListener(new RowDoubleClickListener());
        
        
		// One renderer serves the Integer and String columns. The Boolean columns of the enhanced
		// model fall to JTable's own Boolean renderer.
		TableRenderer renderer = new TableRenderer();
		table.setDefaultRenderer(Integer.class, renderer);
		table.setDefaultRenderer(String.class, renderer);

        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        
		TableColumnModel model = table.getColumnModel();
        
        // The index column is narrow and the URL column wide. Every other column, including those
        // of a later model, starts at 100 pixels.
        for (int i = 0; i < model.getColumnCount(); i++)
        {
            TableColumn column = model.getColumn(i);
            if (i == COLUMN_INDEX){
                column.setPreferredWidth(50);                
            } else if (i == COLUMN_URL){
                column.setPreferredWidth(300);
            } else {
                column.setPreferredWidth(100);
            }
        }
        
        // Removes the progress panel. The revalidate at the end then lays out the new children.
        mainPanel.removeAll();
        // The value -100 is the show-all code in matchesRankFilter.
        rankFilter.SetSelectedIndex(-100);
        
        JPanel filtersPane = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 2, 4);
        constraints.gridx = 0;
        constraints.gridy = 1;
        
        filtersPane.add(filterComponent, constraints);
        constraints.gridx++;
        filtersPane.add(rankFilter, constraints);
        
        JPanel northPane = new JPanel(new BorderLayout());
        northPane.add(filtersPane, BorderLayout.WEST);
        mainPanel.add(northPane, BorderLayout.NORTH);

        mainPanel.add(new CustomScrollPane(table), BorderLayout.CENTER);
        
		//bottom buttons
        JPanel bottomPane = new JPanel(new GridBagLayout());
        bottomPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        GridBagConstraints additionalConstraints = new GridBagConstraints();
        additionalConstraints.gridx = 0;
        additionalConstraints.gridy = 0;
        additionalConstraints.insets = new Insets(0,0,0,5);
        
        keepOnlyShownButton = new JButton(new KeepOnlyShownAction());
        removeSelectedButton = new JButton(new RemoveSelectedItems());
        getAdditionalButton = new JButton(Message.Arg(Application.getMessages(), "gather.additional.info"));
        getAdditionalAction = new GetAdditional();
        getAdditionalButton.addActionListener(getAdditionalAction);
        
        keepOnlyShownButton.setText(Message.Arg(Application.getMessages(), "keep.shown"));
        bottomPane.add(keepOnlyShownButton, additionalConstraints);
        additionalConstraints.gridx++;
        bottomPane.add(removeSelectedButton, additionalConstraints);
        additionalConstraints.gridx++;
        bottomPane.add(getAdditionalButton, additionalConstraints);
        
		mainPanel.add(bottomPane, BorderLayout.SOUTH);

		mainPanel.revalidate();
	}

	/**
	 * Called by the worker. The update is posted to the Swing event thread, which reads
	 * keywordIndex when it runs. The null check covers calls that arrive before the panel exists.
	 */
	public void NotifyWorkerProgress(final int progress, final int count)
	{
		if (progressBar == null){
            Application.log(Level.INFO,"Progress NULL");
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
                // Each finished term adds 100 to this term's progress. For example, with 3 terms
                // and the second running (keywordIndex 1) at 50, the value is 150 of 300, and
                // 150/3 gives 50 percent.
                int value = keywordIndex*100+progress;
				progressBar.setValue(value);
				updateProgressText(value/keywordCount, count);
			}
		});
	}
    
    /**
     * A prospect limit of -1 shows the all-available-results message instead of a number.
     */
    private void updateProgressText(int percent, int count){

        String text = Message.Arg(Application.getMessages(),
                         "progress.desc",
                         Integer.toString(count),
                         state.getProspectLimit() == -1 ? Message.Arg(Application.getMessages(), "all.avail.res") : Integer.toString(state.getProspectLimit()),
                         Integer.toString(percent));
        updateQueryLabel();
        statusLabel.setText(text);
    }
    
	/**
	 * Called when a worker ends. Its result decides between retrying the same term, starting the
	 * next one, or building the table.
	 */
	public void NotifyWorkerFinished()
	{
		// On a compression failure the same term is searched again with firstRun false. Nothing is
		// merged, keywordIndex does not move, and no term is taken from the set.
		if (worker.isCompressionFailed()){
			startSearch(worker.getSearchTerm(), false);
		} else {
            accumulateResults();
            // Later terms start with firstRun true. The table is built only when no term is left
            // or the run was stopped.
            if (!startNextKeyword(true)){
                if (stepWizard != null){
    				stepWizard.setNavigationEnabled(true);
    			}
    			// saveResults must come before buildResultsView, because the new table model reads
    			// visibleUrls, which saveResults creates.
    			saveResults();
                buildResultsView();
                applyFilters();
    		}
        }
	}

	/**
	 * Puts one URL per distinct GetURLInfo() into the state's prospect URLs and into visibleUrls.
	 * Hashtable order is unspecified, so the display order comes from the sort in applyFilters.
	 * urlsByInfo is set here because accumulateResults runs just before.
	 */
	private void saveResults()
    {
        ArrayList linksByInfo = new ArrayList();
        Iterator iterator = urlsByInfo.keySet().iterator();
        while (iterator.hasNext())
        {
            Object key = iterator.next();
            linksByInfo.add(urlsByInfo.get(key));
        }
        state.setProspectURLs(linksByInfo);
        if (visibleUrls == null)
        {
            visibleUrls = new ArrayList();
        }
        else
        {
            visibleUrls.clear();
        }
        visibleUrls.addAll(linksByInfo);            
    }

	/**
	 * Merges this term's gatheredUrls into urlsByInfo. The first object seen for a URL is kept,
	 * and later hits only add their score to it, so a URL found by several terms ranks higher. For
	 * example, with limit 30, position 4 for one term gives 26 and position 10 for another adds
	 * 20, for 46 in total.
	 */
	private void accumulateResults()
    {
        if(urlsByInfo == null)
        {
            urlsByInfo = new Hashtable();
        }
        
        for (int i = 0; i < gatheredUrls.size(); i++)
        {
            GatheredProspectURL prospectURL = (GatheredProspectURL)gatheredUrls.get(i);
            GatheredProspectURL lastURL = (GatheredProspectURL) urlsByInfo
                    .get(prospectURL.GetURLInfo());
            if (lastURL==null){
                prospectURL.SetVisibilityScore(calculateVisibilityScore(i));
                urlsByInfo.put(prospectURL.GetURLInfo(), prospectURL);
            }
            else 
            {
                lastURL.SetVisibilityScore(lastURL.GetVisibilityScore()+calculateVisibilityScore(i));
            }
        }
    }

    /**
     * Score is the prospect limit minus the zero-based position, with 0 as the floor. A negative
     * limit, such as -1 for all results, is treated as 30. For example, limit 10 at index 12 gives
     * -2, which is returned as 0.
     */
    public int calculateVisibilityScore(int index){
        int prospectLimit = state.getProspectLimit();
        if (prospectLimit < 0){
            prospectLimit = 30;
        }
        int score = prospectLimit-index;
        return score < 0? 0: score;
    }

	/**
	 * Takes whichever term the HashSet iterator yields first, since its order is unspecified, then
	 * removes it and starts its search. Returns false when stopped or when the set is empty, which
	 * NotifyWorkerFinished treats as the signal to show results.
	 */
	public boolean startNextKeyword(boolean firstRun) {
		if (stopped) {
			return false;
		}
		Iterator it = keywords.iterator();
		if (it.hasNext()) {
			currentKeyword = (String) it.next();
			keywords.remove(currentKeyword);
			keywordIndex++;
			startSearch(currentKeyword, firstRun);
			return true;
		}
		return false;
	}

	public void NotifyWorkerStarted() {
		if (stepWizard != null){
			stepWizard.setNavigationEnabled(false);
		}
	}

	/**
	 * A failed worker only re-enables navigation so the user can leave the page. No further term
	 * is started from here.
	 */
	public void NotifyWorkerFailed() {
		if (stepWizard != null){
			stepWizard.setNavigationEnabled(true);
		}
	}

    /**
     * Reads the rank filter's selected index as an encoded rule. The values -3000, -2000 and -1000
     * compare against the previous rank and need both a previous-rank date and a current rank
     * other than -1. The value -100 shows everything. Values of 100 and above match exactly the
     * index minus 100. Values 0 to 99 mean a rank greater than the index. Other negatives mean a
     * rank below the absolute value. For example, 104 keeps rank 4, 3 keeps ranks above 3, and -5
     * keeps ranks below 5.
     */
    public boolean matchesRankFilter(IRankChange rankChange)
    {
        int filterValue = rankFilter.GetSelectedIndex();
        switch (filterValue){
            case -3000:
                // rank changed
                if (rankChange.GetDateOfPreviousRank() != -1 &&
                    rankChange.GetRank() != rankChange.GetPreviousRank() && rankChange.GetRank() != -1)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            case -2000:
                // rank went below the previous one
                if (rankChange.GetDateOfPreviousRank() != -1 &&
                    rankChange.GetRank() < rankChange.GetPreviousRank() && rankChange.GetRank() != -1)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            case -1000:
                // rank went above the previous one
                if (rankChange.GetDateOfPreviousRank() != -1 &&
                    rankChange.GetRank() > rankChange.GetPreviousRank() && rankChange.GetRank() != -1)
                {
                    return true;
                }
                else
                {
                    return false;
                }
        }

        if (filterValue == -100){
			// all are displayed
			return true;
		}
		if (filterValue >= 100){
			// display only a rank
			return rankChange.GetRank() == filterValue - 100;
		}

		if (filterValue >= 0) {
			// display only greater than
			return rankChange.GetRank() > filterValue;
		} else if (filterValue < 0) {
			// display only less than
			return rankChange.GetRank() < -filterValue;
		}

		return false;
	}

    /**
     * The criteria index follows the AddCriteria order in buildResultsView. Index 0 is contains
     * and 1 is begins-with, both case-insensitive. Index 2 is a regular expression. Null or empty
     * text matches every row.
     */
    private boolean matchesTextFilter(GatheredProspectURL url)
    {
        String text = filterComponent.GetFilterText();
        int filterCriteria = filterComponent.GetSelectedIndex();
        if (text == null || text.length() == 0)
        {
            return true;
        }

        switch (filterCriteria)
        {
        case 0:
            return url.GetURLInfo().getUrlString().toLowerCase().indexOf(
                    text.toLowerCase()) != -1;
        case 1:
            return url.GetURLInfo().getUrlString().toLowerCase().startsWith(
                    text.toLowerCase());
        case 2:
            boolean isMatch = true;
            try
            {
                // String.matches must match the whole URL, so a bare fragment matches only if
                // wrapped, as in .*blog.*.
                isMatch = url.GetURLInfo().getUrlString().matches(text);
            } catch (Exception ex)
            {
                // an invalid pattern filters nothing out
            }
            return isMatch;
        }

        // Any other criteria index hides every row.
        return false;
    }

	/**
	 * Rebuilds visibleUrls from the state's prospect list, so removed rows vanish and a filter
	 * change can bring hidden rows back. The header click, both filter panes and the remove action
	 * all re-sort through this method. It needs visibleUrls and table to exist, so it works only
	 * once the results view is built.
	 */
	private void applyFilters()
    {
        visibleUrls.clear();
        for (int i = 0; i < state.getProspectsWithCategory().size(); i++)
        {
            GatheredProspectURL prospectURL = (GatheredProspectURL)state.getProspectsWithCategory().get(i);
            if (matchesRankFilter(prospectURL) && matchesTextFilter(prospectURL))
            {
                visibleUrls.add(prospectURL);
            }
        }
        Collections.sort(visibleUrls, sorter);
        // A full-table event is sent because both the row count and the row order may have
        // changed.
        table.tableChanged(new TableModelEvent(table.getModel()));
        table.repaint();
    }

    public boolean IsActive()
    {
        return active;
    }

    public void SetActive(boolean newValue)
    {
        active = newValue;
    }
    
    /**
     * While gathering runs, the gather button becomes a cancel button, and the edit buttons and
     * wizard navigation are disabled. stepWizard is used without a check, so setWizard must have
     * been called first.
     */
    public void setControlsEnabled(boolean enabled)
    {
        keepOnlyShownButton.setEnabled(enabled);
        removeSelectedButton.setEnabled(enabled);
        if (enabled){
            getAdditionalButton.setText(Message.Arg(Application.getMessages(), "gather.additional.info"));
        } else {
            getAdditionalButton.setText(Message.Arg(Application.getMessages(), "button.cancel"));
        }
        stepWizard.setNavigationEnabled(enabled);
    }

    /**
     * Uses only the lead selected row. The row number indexes visibleUrls directly, because the
     * table has no row sorter.
     */
    public void openSelectedUrl()
    {
        int row = table.getSelectedRow();
        if (row == -1)
        {
            return;
        }
        GatheredProspectURL selURL = (GatheredProspectURL)visibleUrls.get(row);
        Application.GetBrowserOpener().openUrl(selURL.GetURLInfo().getUrlString());
        
    }
    
    public void RefreshTable()
    {
        table.revalidate();
        table.repaint();
    }
	/**
	 * Ends the gathering state. Clearing the action's flag stops the renderer's red marking and
	 * brings the gather entries back into the context menu. Controls are then re-enabled.
	 */
	public  void FinishAdditional()
	{
        getAdditionalAction.mStarted=false;
        table.revalidate();
        table.repaint();
        setControlsEnabled(true); 
	}   
    
    /**
     * The first time gathering starts, swaps in the nine-column model and keeps the old columns'
     * widths by position. Setting a new model rebuilds JTable's columns, which is why the widths
     * are saved first. Later calls only refresh the UI.
     */
    private void refreshColumnModel()
    {
        if (!(table.getModel() instanceof EnhancedTableModel))
        {
            int[] columnWidth = new int[table.getColumnModel().getColumnCount()];
            for (int i = 0; i < columnWidth.length; i++)
            {
                columnWidth[i] = table.getColumnModel().getColumn(i).getWidth();
            }
            EnhancedTableModel model = new EnhancedTableModel();
            table.setModel(model);
            table.tableChanged(new TableModelEvent(model));
            for (int i = 0; i < columnWidth.length; i++)
            {
                table.getColumnModel().getColumn(i).setWidth(columnWidth[i]);
                table.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);                               
            }   
        }    
        table.updateUI();
    }
    
    public void setFrame(JFrame frame)
    {
        this.frame = frame;
    }
    
    /**
     * frame comes from setFrame. If it is null, JOptionPane uses its default frame as the parent.
     */
    private void showWarning(String text)
    {
        JOptionPane.showMessageDialog(frame, text,
            Message.Arg(Application.getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Four-column model used until additional gathering starts. The index column is the display
     * position plus one, not a stored value.
     */
    class URLTableModel extends AbstractTableModel{
        private final Class[] kColumnClasses = new Class[]
        {
            Integer.class, String.class, Integer.class, Integer.class
        };

        private final String[] kColumnNames = new String[]
        {
            Message.Arg(Application.getMessages(), "index"),
            Message.Arg(Application.getMessages(), "cr.url"),
            Message.Arg(Application.getMessages(), "pagerank"),
            Message.Arg(Application.getMessages(), "visibility")
        };

        public int getColumnCount()
        {
            return kColumnClasses.length;
        }

        public int getRowCount()
        {
            return visibleUrls.size();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        public Class getColumnClass(int columnIndex)
        {
            return kColumnClasses[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            GatheredProspectURL prospectURL = ((GatheredProspectURL) visibleUrls.get(rowIndex));
            
            // Visibility is returned before the switch. Any column outside the four known ones
            // yields null.
            if (columnIndex == COLUMN_VISIBILITY){
                return prospectURL.GetVisibilityScore();
            }
            
            switch (columnIndex)
            {
            case COLUMN_INDEX:
                return rowIndex+1;
            case COLUMN_URL:
                return prospectURL.GetURLInfo().getUrlString();
            case COLUMN_PAGERANK:
                return (int)prospectURL.GetPageRank();
            }
            return null;
        }

        public String getColumnName(int column)
        {
            return kColumnNames[column];
        }
    }
    /**
     * Nine-column model. Where a row has no worker data yet, it returns -1 for the integer
     * columns, which TableRenderer shows as n.a, and null for the two Boolean columns.
     */
    class EnhancedTableModel extends AbstractTableModel
    {
        private final Class[] kColumnClasses = new Class[]
        {
         Integer.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Boolean.class, Boolean.class
        };

        private final String[] kColumnNames = new String[]
        {   
            Message.Arg(Application.getMessages(), "index"),
            Message.Arg(Application.getMessages(), "cr.url"),
            Message.Arg(Application.getMessages(), "pagerank"),
            Message.Arg(Application.getMessages(), "visibility"),
            Message.Arg(Application.getMessages(), "report.backlinks.outbound"),
            Message.Arg(Application.getMessages(), "onsite"),
            Message.Arg(Application.getMessages(), "page.size"),
            Message.Arg(Application.getMessages(), "title.res"),
            Message.Arg(Application.getMessages(), "link.res")     
        };

        public int getColumnCount()
        {
            return kColumnClasses.length;
        }

        public int getRowCount()
        {
            return visibleUrls.size();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        public Class getColumnClass(int columnIndex)
        {
            return kColumnClasses[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            GatheredProspectURL prospectURL = ((GatheredProspectURL) visibleUrls.get(rowIndex));
            
            if (columnIndex == COLUMN_VISIBILITY){
                return prospectURL.GetVisibilityScore();
            }
            
            switch (columnIndex)
            {
            case COLUMN_INDEX:
                return rowIndex+1;
            case COLUMN_URL:
                return prospectURL.GetURLInfo().getUrlString();
            case COLUMN_BACKLINKS:
                if (prospectURL.GetWorkerData() != null)
                {
                    return prospectURL.GetWorkerData().getCount();
                }
                else
                {
                    return -1;
                }
            case COLUMN_ONSITE:
                if (prospectURL.GetWorkerData() != null)
                {
                    return prospectURL.GetWorkerData().getUniqueCount();
                }
                else
                {
                    return -1;
                }
            case COLUMN_PAGERANK:
                return (int)prospectURL.GetPageRank();
            // The page-size column shows getPosition() from the worker data, and TableRenderer
            // prints it in kilobytes.
            case COLUMN_PAGESIZE:
                if (prospectURL.GetWorkerData() != null)
                {
                    return prospectURL.GetWorkerData().getPosition();
                }
                else
                {
                    return -1;
                }
            case COLUMN_TITLE:
                if (prospectURL.GetWorkerData() != null){
                   return prospectURL.GetWorkerData().isChecked();
                } else {
                    return null;
                }
            case COLUMN_LINK:
                if (prospectURL.GetWorkerData() != null){
                   return prospectURL.GetWorkerData().isSelected();
                } else {
                    return null;
                }
            }
            
            return null;
        }

        public String getColumnName(int column)
        {
            return kColumnNames[column];
        }
    }
    /**
     * Alignment and formatting are chosen by model column through convertColumnIndexToModel, so
     * they stay with a column the user drags. The row argument is used directly as an index into
     * visibleUrls.
     */
    class TableRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, 
                                                       boolean isSelected, 
                                                       boolean hasFocus, 
                                                       int row, 
                                                       int column)
        {
            Component cm = super.getTableCellRendererComponent(table, value, isSelected,
                                                         hasFocus, row, column);
            int realColumn = table.convertColumnIndexToModel(column);
            // Page rank is centered, and the URL column, the only model column between index and
            // page rank, is left-aligned. All other columns are right-aligned with a 3-pixel right
            // gap.
            if (realColumn==COLUMN_PAGERANK){
                setHorizontalAlignment(SwingConstants.CENTER);                
            } else if (realColumn!=COLUMN_INDEX && realColumn<COLUMN_PAGERANK){
                setHorizontalAlignment(SwingConstants.LEFT);
            } else {
                setHorizontalAlignment(SwingConstants.RIGHT);                
                setBorder(BorderFactory.createEmptyBorder(0,0,0,3));                
            }
            // Only the URL column holds strings. Unless the row is selected, the text takes its
            // referrer category colour, and the tooltip comes from the row's tags together with
            // the loaded categories.
            if (value instanceof String){
                GatheredProspectURL url = (GatheredProspectURL) visibleUrls.get(row);
                if (!isSelected && url.GetReferrerCategory() != null){
                    setForeground(url.GetReferrerCategory().GetColor());
                }
                setToolTipText(url.GetTagsAsString(categories));
            } else if (value instanceof Integer){
                Integer iValue = (Integer)value;
                String text = null;
                // Negative values, such as the -1 used for missing data, print as n.a. Page size
                // shows whole kilobytes, so 5120 becomes 5 KB and 1500 becomes 1 KB.
                if (iValue.intValue() < 0){
                    text = Message.Arg(Application.getMessages(), "n.a");
                } else {
                    if (realColumn == COLUMN_PAGESIZE){
                        int valueInKB = iValue.intValue()/1024;
                        text = Integer.toString(valueInKB)+" KB";
                    } else {
                        text = Integer.toString(iValue.intValue());
                    }
                }
                setText(text);
                // The one renderer component is reused for every cell, so the integer cells set
                // their foreground each time.
                if (!isSelected){
                    if (realColumn==COLUMN_PAGERANK){
                        setForeground(Application.GetColorForPR(iValue));
                    } else {
                        setForeground(Color.black);                        
                    }
                }
                
                // Columns after visibility hold gathered data. While gathering runs, rows whose
                // worker data reports enabled have their value wrapped in red italic HTML.
                if (realColumn>COLUMN_VISIBILITY)
                {
                    GatheredProspectURL prospectURL = ((GatheredProspectURL) visibleUrls.get(row));
                    
                    if (prospectURL != null && prospectURL.GetWorkerData() != null && prospectURL.GetWorkerData().isEnabled()   
                        && (getAdditionalAction != null && getAdditionalAction.IsStarted()) 
                        )
                        {
                            setText("<html><i><font color=\"red\">"+getText() + "</font></i></html>");
                        }
                }
            }
            
            
			return cm;
        }   
    }
    
    /**
     * Draws each header cell centered and puts the sort icon only on the column that sorter holds.
     * The header text doubles as the tooltip.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(
                                            JTable table,
                                            Object value,
                                            boolean isSelected,
                                            boolean hasFocus,
                                            int row,
                                            int column)
        {  
               
            Component cell = super.getTableCellRendererComponent(
                                     table, value, isSelected, hasFocus, row, column);
        
            JTableHeader header = table.getTableHeader();
    
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
    
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            // sorter stores a model index, so it is converted to the column's current view
            // position before comparing.
            if (column == table.convertColumnIndexToView(sorter.getColumn())){
                if (sorter.isAscending()){
                    setIcon(IconSet.sortAscIcon);
                }else{
                    setIcon(IconSet.sortDescIcon);
                }
            }else{
                setIcon(null);
            }
            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setToolTipText(getText());
            return cell;
        }   
    } 
       
    /**
     * Overrides FilterData so that any change in the text filter pane re-filters and re-sorts this
     * page's rows.
     */
    class FilterComponent extends FilterPane{
        public FilterComponent(){
            super(Application.getMessages());
        }
        public void FilterData(){
            applyFilters();
        }
    }
    
    /**
     * RefreshAfterFilterSelection reruns applyFilters, and matchesRankFilter reads the index this
     * filter holds.
     */
    class RankFilter extends ReferrerRankFilter{
    
        public RankFilter(){        
            super(false);
        }
        
        public void RefreshAfterFilterSelection()
        {
            applyFilters();
        }
    }
    
    /**
     * Each case gives a difference whose sign orders two rows, and the direction flag multiplies
     * it by 1 or -1. Numeric cases subtract the first row from the second, so with ascending set
     * the larger values come first. Rows without worker data count as -1 and land last.
     */
    class EnhancedComparator extends ColumnDescriptor
    {
        @Override
        protected int compare(Object o1, Object o2, int columnToSort, boolean ascending)
        {
            GatheredProspectURL prospectURL1 = (GatheredProspectURL)o1;
            GatheredProspectURL prospectURL2 = (GatheredProspectURL)o2;
            
            int order = ascending?1:-1;
            int cmpResult = 0;
            
            switch (columnToSort){
                // All rows compare equal here. Collections.sort is stable, so the current order is
                // kept.
                case COLUMN_INDEX:
                    cmpResult = 0;
                    break;
                case COLUMN_URL:
                    cmpResult = prospectURL1.GetURLInfo().getUrlString().compareToIgnoreCase(prospectURL2.GetURLInfo().getUrlString());
                    break;
                case COLUMN_PAGERANK:
                    cmpResult = (prospectURL2.GetPageRank()+1)-(prospectURL1.GetPageRank()+1);
                    break;         
                case COLUMN_VISIBILITY:
                {
                    int vis1 = prospectURL1.GetVisibilityScore();
                    int vis2 = prospectURL2.GetVisibilityScore();
                    // For example, scores 46 and 26 give 26 - 46 = -20, so with ascending set the
                    // row scoring 46 sorts first.
                    cmpResult = vis2-vis1;
                    break;
                }
                case COLUMN_BACKLINKS:
                    int backCount1 = -1;
                    int backCount2 = -1;
                                        
                    if (prospectURL1.GetWorkerData() != null)
                    {
                        backCount1 = prospectURL1.GetWorkerData().getCount();
                    }
                    
                    if (prospectURL2.GetWorkerData() != null)
                    {
                        backCount2 = prospectURL2.GetWorkerData().getCount();
                    }
                    
                    cmpResult = (backCount2 - backCount1);
                    
                    break;
                case COLUMN_ONSITE:
                    int onsiteCount1 = -1;
                    int onsiteCount2 = -1;
                                        
                    if (prospectURL1.GetWorkerData() != null)
                    {
                        onsiteCount1 = prospectURL1.GetWorkerData().getUniqueCount();
                    }
                    
                    if (prospectURL2.GetWorkerData() != null)
                    {
                        onsiteCount2 = prospectURL2.GetWorkerData().getUniqueCount();
                    }
                    
                    cmpResult = (onsiteCount2 - onsiteCount1);
                    
                    break;  
                // Rows with data compare by twice getPosition, which keeps the getPosition order.
                // A row without data counts as -1.
                case COLUMN_PAGESIZE:
                    int page1 = -1;
                    int page2 = -1;
                                        
                    if (prospectURL1.GetWorkerData() != null)
                    {
                        page1 = prospectURL1.GetWorkerData().getPosition();
                        page1 = page1 + prospectURL1.GetWorkerData().getPosition();
                    }
                    
                    if (prospectURL2.GetWorkerData() != null)
                    {
                        page2 = prospectURL2.GetWorkerData().getPosition();
                        page2 = page2 + prospectURL2.GetWorkerData().getPosition();
                    }
                    
                    cmpResult = (page2 - page1);
                    
                    break;
                // The two Boolean columns compare only when both rows have worker data, with true
                // before false when ascending is set. If either row lacks data, the pair counts as
                // equal.
                case COLUMN_TITLE:
                {
                   if (prospectURL1.GetWorkerData() != null) {
                         if (prospectURL2.GetWorkerData() != null) {

                                int titleChecked1 = prospectURL1.GetWorkerData().isChecked()?1:0;
                                int titleChecked2 = prospectURL2.GetWorkerData().isChecked()?1:0;

                                cmpResult = (titleChecked2 - titleChecked1);
                         }
                         else 
                         {
                            cmpResult = 0;
                         }
                    } 
                }
                    
                    break;
                case COLUMN_LINK: 
                {
                   if (prospectURL1.GetWorkerData() != null) {
                         if (prospectURL2.GetWorkerData() != null) {

                                int linkChecked1 = prospectURL1.GetWorkerData().isSelected()?1:0;
                                int linkChecked2 = prospectURL2.GetWorkerData().isSelected()?1:0;

                                cmpResult = (linkChecked2 - linkChecked1);      
                         }
                         else
                         {
                            cmpResult = 0;
                         }
                    } 
                }
            }      
                     
            return order*cmpResult; 
        }    
    }

    /**
     * Converts the clicked view column to its model index before handing it to sorter, since the
     * comparator and both renderers work in model indexes. The direction is whatever sorter holds
     * after setColumn. applyFilters then re-sorts the rows, and the header repaint moves the icon.
     */
    class HeaderClickListener extends MouseAdapter
    {
        
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader tableHeader = (JTableHeader) e.getSource();
            int tableColumn = tableHeader.columnAtPoint(e.getPoint());
            // column index with the current order
            int modelIndex = table.convertColumnIndexToModel(tableColumn);
            sorter.setColumn(modelIndex);
            applyFilters();
            tableHeader.repaint();
        }
        
    }
    
    /**
     * Single clicks are ignored. A double click opens the selected row's URL.
     */
    class RowDoubleClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e){
            if (e.getClickCount() < 2){
                return;
            }
            openSelectedUrl();
        }
    }
    /**
     * Builds a new popup menu each time. Keep, remove and gather entries appear only while no
     * gathering runs. Open, copy, outbound URLs and both category submenus are always present.
     */
    class ContextMenuListener extends PopupMouseAdapter
    {
        @Override
        public void handlePopup(MouseEvent e)
        {
            // check if popup trigger
            if (!e.isPopupTrigger()){
                return;
            }
    
            JTable table = (JTable)e.getComponent();

            // a right click may not select the row that is right clicked, so the row needs to be selected   
            int selRow = table.getSelectedRowCount(); 
            // The clicked row is added only when nothing is selected. An existing selection is
            // kept even if the click lands on another row.
            if (selRow == 0 )
            {    
                Point point = e.getPoint();
                int row = table.rowAtPoint(point);
                                        
                if (row != -1 )
                {                  
                    table.getSelectionModel().addSelectionInterval(row, row);
                }
            }
                  
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem notImportantMenuItem = null;

            if (!getAdditionalAction.IsStarted()){
                notImportantMenuItem = new JMenuItem(new KeepOnlyShownAction());
                notImportantMenuItem.setText(Message.Arg(Application.getMessages(), "keep.shown"));
                popupMenu.add(notImportantMenuItem);
                notImportantMenuItem = new JMenuItem(new RemoveSelectedItems());
                popupMenu.add(notImportantMenuItem);
                popupMenu.addSeparator();
            }
            
            notImportantMenuItem = new JMenuItem(new OpenInBrowser());
            popupMenu.add(notImportantMenuItem);
            notImportantMenuItem = new JMenuItem(new CopyLinkAddress());
            popupMenu.add(notImportantMenuItem);
            popupMenu.addSeparator();

            JMenuItem menuItem;
            if (!getAdditionalAction.IsStarted()){
                menuItem = new JMenuItem(getAdditionalAction);
                popupMenu.add(menuItem);
            }
                     
            JMenuItem menuItemDisplay = new JMenuItem(new DisplayURLAction());
            popupMenu.add(menuItemDisplay);
            
            // Referrer categories are read from project storage each time the menu opens. Each
            // item is drawn in its category's colour.
            Vector categories = project.getStorage().getReferrerCategories();

            JMenu subMenu = new JMenu(Message.Arg(Application.getMessages(), "assign.to.cat"));
            UserInterface.configureMenuMargin(subMenu);
            for (int i = 0; i < categories.size(); i++){
                ReferrerCategory cat = (ReferrerCategory)categories.get(i);
                menuItem = new JMenuItem(new UpdateSelectedReferrersCategory(cat));
                menuItem.setForeground(cat.GetColor());
                subMenu.add(menuItem);
            }
            popupMenu.add(subMenu);
            
            subMenu = new JMenu(UserInterface.getMessage("assign.linkpage"));
            // Link-page categories come from the set loaded by buildPanel, sorted by name. The
            // outer class is named explicitly because the local variable categories hides the
            // field.
            Set catSet = ProspectsWizardTable.this.categories.GetCategoryNames();
            ArrayList l = new ArrayList(catSet);
            Collections.sort(l);
            for (int i = 0; i < l.size(); i++){
                final String cat = (String)l.get(i);
                menuItem = new JMenuItem(cat);
                menuItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent evt){
                        // Tags every selected row with the chosen category's ID, which is looked
                        // up by name at click time.
                        int rows[] = ProspectsWizardTable.this.table.getSelectedRows();
                        if (rows == null || rows.length <= 0) {
                            return;
                        }
                        for (int i = 0; i < rows.length; i++){
                            GatheredProspectURL prospectURL = (GatheredProspectURL)visibleUrls.get(rows[i]);
                            prospectURL.AddTag(ProspectsWizardTable.this.categories.GetLinkCategoryIDByName(cat));
                        }
                        ProspectsWizardTable.this.table.repaint();
                    }
                });
                subMenu.add(menuItem);
            }

        
            popupMenu.add(subMenu);
          
            popupMenu.show(ProspectsWizardTable.this.table, e.getX(), e.getY());
        }
    }
    /**
     * Sets one referrer category on every selected row. The repaint lets TableRenderer draw those
     * URLs in the new colour.
     */
    class UpdateSelectedReferrersCategory extends AbstractAction{
        private ReferrerCategory mCategory;
        
        public UpdateSelectedReferrersCategory(ReferrerCategory category){
            mCategory = category;
            putValue(Action.NAME, mCategory.GetName());
        }

        public void actionPerformed(ActionEvent evt){
            int rows[] = table.getSelectedRows();
            if (rows == null || rows.length <= 0) {
                return;
            }
            for (int i = 0; i < rows.length; i++){
                GatheredProspectURL prospectURL = (GatheredProspectURL)visibleUrls.get(rows[i]);
                prospectURL.SetReferrerCategory(mCategory);
            }
            table.repaint();
        }
    }
    /**
     * Replaces the state's prospect list with the rows now shown, dropping those hidden by the
     * filters. visibleUrls itself is not rebuilt here.
     */
    class KeepOnlyShownAction extends AbstractAction
    {
        public  KeepOnlyShownAction()
        {
            putValue(Action.LONG_DESCRIPTION, Message.Arg(Application.getMessages(), "keep.shown"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getMessages(), "keep.shown"));
            putValue(Action.NAME, Message.Arg(Application.getMessages(), "keep.shown"));          
        }

        public void actionPerformed(ActionEvent evt)
        {
            state.getProspectsWithCategory().clear();
            state.getProspectsWithCategory().addAll(visibleUrls);
        }    
    }
    /**
     * Each selected row is looked up in visibleUrls and removed from the state's list. visibleUrls
     * does not change during the loop, so the row numbers stay valid. applyFilters then rebuilds
     * the shown rows without them.
     */
    class RemoveSelectedItems extends AbstractAction
    {
        public  RemoveSelectedItems()
        {
            putValue(Action.LONG_DESCRIPTION, Message.Arg(Application.getMessages(), "delete.selected"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getMessages(), "delete.selected"));
            putValue(Action.NAME, Message.Arg(Application.getMessages(), "delete.selected"));          
        }

        public void actionPerformed(ActionEvent evt)
        {
            
            int rows[] = table.getSelectedRows();
            if (rows == null || rows.length <= 0) {
                return;
            }
            for (int i = 0; i < rows.length; i++)
            {
                GatheredProspectURL prospectURL = (GatheredProspectURL) visibleUrls.get(rows[i]);
                state.getProspectsWithCategory().remove(prospectURL);
            }
            applyFilters();
        }    
    }
    
    class OpenInBrowser extends AbstractAction{
        public OpenInBrowser(){
            putValue(NAME, Message.Arg(Application.getMessages(), "open.in.browser"));
        }
        
        public void actionPerformed(ActionEvent e){
            openSelectedUrl();
            
        }
    }   
    
    class CopyLinkAddress extends AbstractAction{
        public CopyLinkAddress(){
            putValue(NAME, Message.Arg(Application.getMessages(), "copy.link"));
        }
        
        /**
         * Copies only the lead selected row's URL, and does nothing when no row is selected.
         */
        public void actionPerformed(ActionEvent e){
			int row = table.getSelectedRow();
			if ( row ==-1 )
            {
                return;
            }
            GatheredProspectURL selURL = (GatheredProspectURL)visibleUrls.get(row);
			ClipboardUtil.copyText(selURL.GetURLInfo().getUrlString());
        }
    }
    
   
    class DisplayURLAction extends AbstractAction
    {
        public DisplayURLAction()
        {
            putValue(Action.NAME, Message.Arg(Application.getMessages(), "display.outbound.urls"));                
        }
        
        /**
         * Needs exactly one selected row; none or several show a warning. A row without worker
         * data gets its own warning. Otherwise the dialog's constructor lays the dialog out and
         * shows it, so creating it is the whole action.
         */
        public void actionPerformed(ActionEvent evt)
        {
            int row = table.getSelectedRow();
            if (row == -1)
            {
                showWarning(Message.Arg(Application.getMessages(), "outbound.none.warning"));
                return;
            }
            else if (table.getSelectedRowCount() > 1)
            {
                showWarning(Message.Arg(Application.getMessages(), "outbound.onlyone.warning"));
                return;
            }
            else if (table.getSelectedRowCount() == 0)
            {
                showWarning(Message.Arg(Application.getMessages(), "outbound.none.warning"));
                return;
            }
            
            GatheredProspectURL selURL = (GatheredProspectURL) visibleUrls.get(row);
            if (selURL.GetWorkerData() == null)
            {
                showWarning(Message.Arg(Application.getMessages(), "no.addit.info"));               
            }
            else
            {
                DisplayURLDialog dialog = new DisplayURLDialog(selURL.GetWorkerData().getKeys());
            }            
        }        
    }
   
   
    /**
     * Lists the given URLs sorted in natural order, so the elements must be mutually comparable. A
     * null list gives an empty list. The constructor ends by showing a 400 by 400 dialog placed
     * relative to frame.
     */
    class DisplayURLDialog extends EscapeDialog
    {
        public DisplayURLDialog(ArrayList urls)
        {      
            super(frame, Message.Arg(Application.getMessages(), "outbound.urls"), true);
            JList urlsList = new JList();
            Vector urlForList = new Vector();
                       
            if (urls != null)
            {
                urlForList.addAll(urls);                
            }
            
            Collections.sort(urlForList);
            
            urlsList.setListData(urlForList);
            
            getContentPane().setLayout(new BorderLayout(3, 3));
                           
            JButton closeButton = new JButton(Message.Arg(Application.getMessages(), "button.close"));
                        
            closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    hide();
                }
            });
            JPanel footer = new JPanel(new FlowLayout());
            footer.add(closeButton);
             
            getContentPane().add(new JScrollPane(urlsList), BorderLayout.CENTER);
            getContentPane().add(footer, BorderLayout.SOUTH);
            ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
                        
            this.setSize(400, 400);
            setLocationRelativeTo(frame);
            show();
        }   
    }
        
    /**
     * Toggles between starting and cancelling additional-info gathering. mStarted is the flag that
     * TableRenderer and the context menu read, and FinishAdditional also clears it.
     */
    class GetAdditional extends AbstractAction
    {
        private boolean mStarted;
        
        public  GetAdditional()
        {
            putValue(Action.NAME, Message.Arg(Application.getMessages(), "gather.additional.info"));          
            mStarted = false;
        }
        
        public boolean IsStarted()
        {
            return mStarted;
        }

        public void actionPerformed(ActionEvent evt)
        {
            if (!mStarted)
            {
                mStarted = true;
                setControlsEnabled(false);
                
                // With no selection, the gatherer gets visibleUrls itself, so every shown row is
                // processed. Otherwise it gets a new list of the selected rows.
                ArrayList rowsToProcess = null;
                int rows[] = table.getSelectedRows();             
                if (rows == null || table.getSelectedRowCount() == 0)
                {
                    rowsToProcess = visibleUrls;
                }
                else
                {
                    rowsToProcess = new ArrayList();
                    for (int i = 0; i < rows.length; i++)
                    {
                        rowsToProcess.add(visibleUrls.get(rows[i]));
                    }
                }
                
                // This page is the gatherer's listener. The link and title patterns come expanded
                // from the wizard state.
                additionalInfoGatherer = new AdditionalInfoGatherer(rowsToProcess,
                                                                         project,
                                                                         ProspectsWizardTable.this,
                                                                         false,
                                                                         false,
                                                                         false,
                                                                         state.expandLinkPatterns(),
                                                                         state.expandTitlePatterns());
                // Switches the table to the nine-column model so the gathered columns appear.
                refreshColumnModel();               
            }
            else
            {    
                // Cancelling re-enables the controls and clears the flag before telling the
                // gatherer to finish.
                setControlsEnabled(true);
                mStarted = false;
                additionalInfoGatherer.finish();
            }
        }    
    }

    public void IncrementProgress(GatherItem gather){}
    
    /**
     * Loads link categories through project storage as a database reader task. buildPanel reads
     * the result back with getCategories once the task has run.
     */
    class CategoryLoadTask extends ProjectDbReaderTask
	{
		private LinkCategoryResultSet linkCategories;

		@Override
		public String getReaderName()
		{
			return "ReadLinkCategories";
		}

		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException
		{
			linkCategories = project.getStorage().refreshLinkCategories(true, this);
		}

		public LinkCategoryResultSet getCategories()
		{
			return linkCategories;
		}
	}

    /**
     * @return the context help items of this wizard page
     */
    public ContextHelpSet GetContextHelp()
    {
    // Built on the first call and cached, so the competition-mode choice made then holds for later
    // calls. Either mode adds three help items.
    if ( contextHelp != null )
    {
        return contextHelp;
    }

    contextHelp = new ContextHelpSet();
    contextHelp.add(ContextHelpFactory.createHelpItem(state.isCompetitionMode()?
    		"gather-potential-se-progress-2":"gather-potential-se-progress", null));
    contextHelp.add(ContextHelpFactory.createHelpItem(state.isCompetitionMode()?
    		"gather-potential-delete-1":"gather-potential-delete", null));
    if(!state.isCompetitionMode())
    	contextHelp.add(ContextHelpFactory.createHelpItem("gather-potential-finish",null));
    else
    	contextHelp.add(ContextHelpFactory.createHelpItem("gather-potential-se-progress-next",null));
        



    return contextHelp;
    }  
}
