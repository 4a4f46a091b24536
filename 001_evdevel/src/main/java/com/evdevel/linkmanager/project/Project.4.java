package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.EngineTargetPairs;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.SelectLinkPagesDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.project.BaseProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reporttemplate.TemplateRegistry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SuppressibleConfirmation;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class Project extends BaseProject implements ProjectEventListener, GatherListener
{
    private static final String  lastSelectedTargetUrlKey = "LastSelectedTargetURL";

    private DomainParser[] filterColumns;
	private DataGatherer dataGatherer;
    private UserInterface userInterface;
    private int searchDepth;
    private int indexedSearchDepth;

    private com.evdevel.linkmanager.project.Step1Updater activeTask;
	private Step2Updater currentJob;
    private Step3OutboundLinksUpdater dataSource;
    private Step3Updater helper; 

    private  boolean updateRunning2 = false;
    private Vector cachedBacklinks;

    private Vector availableDates;
    private TemplateRegistry loader;
	private URLAliasManager filterTask;
    private ReferrersReport reportPanel;
    private ViewFlags updateOptions = new ViewFlags();
    private SearchOptions updateSettings = new SearchOptions();

    public static final int MODE_FOUR = 4;
    public static final int ACTION_LINK_CATEGORY = 6;
    public static final int MODE_SEVEN = 7;
    Step1DatesReader step1Reader;

    /**
     * Clears both running flags and the gathered results, then shows 100% for the update.
     */
    public void finishUpdate()
    {
        updateRunning = false;

        updateRunning2 = false;

        dataGatherer.clearResults();
        userInterface.StopMultipleUpdate();

        userInterface.SetUpdatePercent(100);

        if (AbstractApplication.ShowUI())
            ProjectActions.setBusy(true);
    }

    /**
     * The panel is marked from the pause state before togglePause, so a paused gatherer is shown
     * as resumed.
     */
    public void toggleProgress() {
        if(dataGatherer.isPaused2()) {
            ProgressPanel.forProject(this).markResume();

        }else {
            ProgressPanel.forProject(this).markPause();

        }
        dataGatherer.togglePause();
    }


    public boolean isRunning() {

        return dataGatherer.isPaused2();
    }

    private class Step1DatesReader extends ProjectDbReaderTask
    {
        private Vector step1Dates;

        public Vector getDates()
        {
            return step1Dates;
        }

        @Override
        public void read() throws SQLite.Exception
        {
            // A null or empty result from the non-fallback query triggers a second query with
            // true. Either result may still be null.
            step1Dates = null;

            step1Dates = getStep1UpdateDates(false, this);
            if (step1Dates == null || step1Dates.size() == 0)
            {
                step1Dates = getStep1UpdateDates(true, this);
            }
        }

        @Override
        public String getReaderName()
        {
            return "Step1DatesReader";
        }
    }
    
    public void updateSelectedUrls()
    {
        // Right 6 has the same value as ACTION_LINK_CATEGORY.
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        // Unsaved changes end the request without a message.
        if (hasUnsavedChanges())
        {
            return;
        }
        
        final DomainParser[] ow = getTargetUrls();
        if ( ow == null ||  ow.length == 0)
        {
            showWarning("warn.no.selected.targets");
            return;
        }
        // Reset so the validation below, or null when no proxy is configured, decides the list
        // passed to the update.
        settingsList = null;
        boolean updateTicked = hasProxyConfigured();
                if( updateTicked){
        if(  AbstractApplication.ShowUI()) {
            final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                    false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                    200, 100, true, true);

            BackgroundTask waiting = new BackgroundTask() {
                @Override
                public void run() {
                    try {
                        this.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                    waitDialog.close();
                }

            };
            waiting.start();
            waitDialog.show();
            if(waitDialog.isCancelled()) return;
        }else {
            settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
        }

                    ProxySettings.setProxyList(settingsList);
                    if(settingsList !=null && settingsList.size()==0) {
                        ProjectActions.hideProgress();
                        AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                        return;
                    }
            }
        BackgroundTask selected = new BackgroundTask()
        {
            @Override
            public void run()
            {
                try
                {
                     // The target URL set and its domains are passed separately here;
                     // updateSelectedDomains passes one set for both.
                     HashSet set = getStorage().getTargetUrlsFor(null, ow);

                    HashSet set2 = getStorage().selectTargetDomains(null, ow);


                    ViewFlags options = new ViewFlags(true, true, false, false,true,true);
                    SearchOptions optios1 = new SearchOptions(true, false, true);
                    startStep1Update(getSearchEngineNames(), set, options, optios1, set2, settingsList, new HashSet());
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update - SelectedURLs", e);
                }
            }
        };
        selected.start();
    }
    
    public void updateSelectedDomains()
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        if (hasUnsavedChanges())
        {
            return;
        }
        
        final String[] o1 = getTargetUrlStrings();
        if (o1 == null || o1.length == 0)
        {
            showWarning("update.step2.nodomains");
            return;
        }
        settingsList = null;
        boolean updateTicked = hasProxyConfigured();
        if( updateTicked){
            if(  AbstractApplication.ShowUI()) {
                final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                        Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                        false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                        200, 100, true, true);

                BackgroundTask waiting = new BackgroundTask() {
                    @Override
                    public void run() {
                        try {
                            this.sleep(500);
                        } catch (InterruptedException e) {

                        }
                        settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                        waitDialog.close();
                    }

                };
                waiting.start();
                waitDialog.show();
                if(waitDialog.isCancelled()) return;
            }else {
                settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
            }
            ProxySettings.setProxyList(settingsList);
            if(settingsList !=null && settingsList.size()==0) {
                ProjectActions.hideProgress();
                AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                return;
            }
        }
        
        BackgroundTask selected = new BackgroundTask()
        {
            @Override
            public void run()
            {
                try
                {
                     HashSet set = getStorage().getTargetUrlsFor(o1, null);
                    ViewFlags options = new ViewFlags(true, true, false, false,true,true);
                    SearchOptions optios1 = new SearchOptions(true, false, true);
                    // The same URL set is passed as both the target and the URL argument.
                    startStep1Update(getSearchEngineNames(), set, options, optios1, set, settingsList, new HashSet());
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update - SelectedDomains", e);
                }
            }
        };
        selected.start();
    }
    
    public void startUpdate(ViewFlags options, SearchOptions optios1, boolean oneItemOnly)
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        startUpdateFor(null, options, optios1, oneItemOnly);
    }

    public void startUpdateFor(final Vector set, final ViewFlags options,
                               final SearchOptions optios1, final boolean oneItemOnly) {

        // Evaluated before the rights and unsaved-changes checks, so the stored start day and any
        // row deletion happen even when this method returns early.
        final boolean excluded = needsUpdateToday();
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        if (hasUnsavedChanges())
        {
            if (AbstractApplication.ShowUI())
            {
                ProjectActions.setBusy(false);
            }
            return;
        }
        settingsList = null;
        boolean updateTicked = hasProxyConfigured();
        // An empty validated list means every configured proxy failed, so the update is abandoned;
        // a null list is not treated as failure and is passed on unchanged.
        if( updateTicked){
                    if(  AbstractApplication.ShowUI()) {
                        final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                                Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                                false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                                200, 100, true, true);

                        // The 500 ms sleep runs before validation; an interrupted sleep is ignored
                        // and validation still happens, then the wait dialog is closed from this
                        // thread.
                        BackgroundTask waiting = new BackgroundTask() {
                            @Override
                            public void run() {
                                try {
                                    this.sleep(500);
                                } catch (InterruptedException e) {

                                }
                                settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                                waitDialog.close();
                            }

                        };
                        waiting.start();
                        waitDialog.show();
                        // isCancelled is read only after show returns, so a cancel stops the
                        // update before settingsList is used.
                        if(waitDialog.isCancelled()) return;
                    }else {
                        settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                    }
                    ProxySettings.setProxyList(settingsList);
                    if(settingsList !=null && settingsList.size()==0) {
                        ProjectActions.hideProgress();
                        AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                        return;
                    }
            }
		// startDialog is null without a user interface, hence the null checks before every close
		// and show.
		final PleaseWait startDialog = (userInterface == null) ? null :
                new PleaseWait(null, UserInterface.GetFrame(), Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                        false, true,
                        Message.Arg(AbstractApplication.getBundle(), "upd.starting"), 200, 100);


        BackgroundTask waiting = new BackgroundTask()
		{
            @Override
            public void run()
            {
                try
                {
                    Set set7 = getStorage().getDomainSet();
                    HashSet set2 = getStorage().getUrlSet();
                    // On the first start of a day, or with flag seven, an empty set replaces the
                    // full URL set.
                    HashSet set8 = (excluded ||options.getFlagSeven()) ? new HashSet(): getStorage().getAllUrls();
                    // An empty domain or engine set ends the start. The warning is shown only when
                    // a UI exists and no update is running; without a UI, the busy state is
                    // cleared instead.
                    if (set7.size() == 0)
                    {
                        if (userInterface != null)
                        {
                            if (!Project.updateRunning)
                            {
                                showWarning("update.step2.nodomains");
                            }
                        }
                        else
                        {
                            clearBusy();
                        }
                        if(startDialog !=null) startDialog.close();
                        return;
                    }
                    Set set3 = null;
                    // A null set means every search engine name is used; a given set is copied so
                    // later changes to the Vector do not affect this update.
                    if (set != null)
                    {
                        set3 = new HashSet(set);
                    }
                    else
                    {
                        set3 = getSearchEngineNames();
                    }
                    if (set3.size() == 0)
                    {
                        if (userInterface != null)
                        {
                            if (!Project.updateRunning)
                            {
                                showWarning("noupdate.step11");
                            }
                        }
                        else
                        {
                            clearBusy();
                        }
                        if(startDialog !=null) startDialog.close();
                        return;
                    }

                    // Confirmation is asked only for a single-item start. The start dialog is
                    // closed before startStep1Update, which may show its own panels.
                    if (oneItemOnly && !confirmStart(options))
                    {
                        if(startDialog !=null) startDialog.close();
                        return;
                    }
                    if(startDialog !=null) startDialog.close();
                    startStep1Update(set3, set7, options, optios1, set2, settingsList, set8);
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update", e);
                }
            }
        };
        waiting.start();
        if(startDialog !=null)   startDialog.show();

    }

    /**
     * The stored preference holds a Julian day, with -1 meaning none is stored yet. The first
     * start stores today and returns true, a repeat start on the same day returns false, and the
     * first start on a new day deletes updated search-engine targets over the update dates before
     * storing today.
     */
    boolean needsUpdateToday() {
        int lastDate = getStorage().getIntPreference("Last.Date.Started",-1);
        int today = new JulianDay().mDay;
        if(lastDate==-1) {
            getStorage().setPreference("Last.Date.Started",today);
            return true;
        }
        if(lastDate==today) return false;
        DatabaseTask deleter = new DatabaseTask() {
            @Override
            public void execute() throws SQLite.Exception, ConfigurationException {
                executeStatement(SqlStatements.deleteUpdatedSETargets());
            }
        };
        runDatabaseTask(getStorage().getUpdateDates(), deleter);
        getStorage().setPreference("Last.Date.Started",today);
        return true;
    }

    private boolean confirmStart(ViewFlags options)
    {

        if( !Application.ShowUI()) return true;
        // Without a UI this always returns true. The check runs only when no update is running,
        // the project is not busy and flag five is set; existing keyword target URLs or categories
        // allow the start without asking.
        if ( !updateRunning && !isBusy() && options.getFlagFive())
        {
            HashSet set = getStorage().getTargetUrlsFor(updateSettings.getKeywords());
            if (set != null && set.size() > 0) return true;

            if (getStorage().getCategories(null).size() > 0) {
                return true;
            }

            Step3Check firstStep3Check = new Step3Check();
            boolean st = firstStep3Check.canStartStep3();
            if(!st)  {
                new SelectLinkPagesDialog(this).ShowDialog();
            }
            return st;
        }
        return true;
    }

    @Override
    public void onPausedChanged(boolean active)
	{
        if (userInterface == null) return;
        // Only a ReferrersReport at proxy item 1 is updated; it is active only while not paused
        // and no update is running.
        if(getProxyItem(1) instanceof  ReferrersReport) {
            ReferrersReport reportPanel = (ReferrersReport) getProxyItem(1);

            if (reportPanel != null) {
                reportPanel.setActive(active && !userInterface.IsUpdateRunning());
            }
        }


    }

    private boolean isUpdateDue()
    {
        // New referrers reset the last full update date to -1, so the date comparison below treats
        // the full update as not done for today.
        if(activeTask != null && activeTask.hasNewReferrers()) {
            getStorage().setLastFullUpdateDate(-1);
        }
        return getStorage().isLastFullUpdate(getJulianToday());
    }

    /**
     * No loaded dates means today is not excluded. The contains check depends on DataRangeFilter
     * equality for today's Julian day.
     */
    boolean isTodayExcluded(){
        loadStep2UpdateDates(false);
        if(availableDates == null) return false;
         return availableDates.contains(new DataRangeFilter(getJulianToday(), false));
    }

    private boolean confirmForceUpdate()
    {
        // If isMatchCase is already set, or an update is running, its current value is returned
        // without asking. The dialog is shown only when an update is due, and the answer is stored
        // in updateSettings.
        if ( !updateSettings.isMatchCase() && !updateRunning)
        {
            if (isUpdateDue())
            {
                int index = JOptionPane.showConfirmDialog(getFrame(), Message.Arg(Application.getBundle(), "project.force.update"),
                        Message.Arg(Application.getBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                updateSettings.setMatchCase(index == JOptionPane.YES_OPTION);
                return updateSettings.isMatchCase();
            }
        }
        else
        {
            return updateSettings.isMatchCase();
        }
        // Reached when nothing was set, nothing is running and no update is due; the start goes
        // ahead.
        return true;
    }

    private void startStep1Update(final Set set, final Set set7, final ViewFlags options, final SearchOptions optios1, Set  set2,
                                           Vector list, HashSet set4)
            throws SQLite.Exception
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        resetDatabase();

        updateOptions = options;
        updateSettings=optios1;

        // The Step1Updater is created once and reused for later updates. clearNewReferrers runs
        // after start, so isUpdateDue sees only referrers found since this start.
        if (activeTask == null)
        {
            activeTask = new Step1Updater(this);
        }
        activeTask.start();
        activeTask.clearNewReferrers();
        updateDatabaseFiltered((com.evdevel.project.UpdateTask) activeTask, (com.evdevel.progress.ProgressListener) null);

        final EngineTargetPairs g1 = new EngineTargetPairs(set, set7, updateOptions.getFlagThree(), set2, set4);
        // Gathering runs only when there is at least one engine/target pair. Otherwise flag five
        // starts a full step update and flag two starts Step 2; with neither flag set, nothing
        // more starts.
        if (g1.size2() > 0)
        {
            if(AbstractApplication.ShowUI())
            {
                ProgressPanel panel = ProgressPanel.forProject(this);
                userInterface.AddReportToUI(panel);
                userInterface.SetSelectedIndex(userInterface.GetIndexForTitle(ProgressPanel.errorReportTitle, true));
            }

            searchDepth = getSearchDepth();
            indexedSearchDepth = getIndexedSearchDepth();
            // These are static setters, so the depths must be set before gathering starts and
            // apply to every gatherer.
            DataGatherer.setMaxPagesPerSearch(searchDepth);
            DataGatherer.setMaxIndexedPagesPerSearch(indexedSearchDepth);

            startUpdate(true, updateOptions.getFlagTwo(), updateOptions.getFlagTwo()||updateOptions.getFlagFive());
            boolean s = getDatabase().getBooleanSetting("ProjectPreferences.ExcludeOnsiteLinks", true);
            try {
                AbstractApplication.GetApplicationStorage().markOpened(getProjectName());
                dataGatherer.startSearchGathering(g1, s, filterTask, list);
                // Set only when startSearchGathering returns normally; if the lock cannot be
                // taken, the flag stays false and the error is only logged.
                updateRunning2 = true;
            }catch(FileNotFoundException ex) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step1 start ", ex);
            }catch(IOException ex) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step1 start ", ex);
            }
        }
        else if(options.getFlagFive())
        {
            startUpdate(true, options, optios1, false);
        }
        else if(options.getFlagTwo())
        {
            startUpdate(options, optios1);
        }
    }

    public boolean isSelectedItem(ToolPanelBase unit)
	{
         return  uiController.isSelected(unit);
    }

     public boolean isInSelection(ToolPanelBase proxy) {
        return  uiController.isInSelection(proxy);
    }

	 private int getSearchDepth() {
        // UseGlobal defaults to true and then takes the gatherer's depth. Otherwise the
        // go-all-the-way setting gives -1, and the per-project default depth is 40.
        if(getDatabase().getBooleanSetting("ProjectPreferences.UseGlobal", true)) {
          return dataGatherer.getSearchDepth();
        }
        boolean allTheWay = getDatabase().getBooleanSetting("ProjectPreferences.GoAllTheWay", false);
        if (allTheWay) return -1;
        return getDatabase().getIntSetting("ProjectPreferences.SearchDepth", 40);
    }
    /**
     * Same rules as getSearchDepth, using the indexed-pages settings.
     */
    private int getIndexedSearchDepth() {
        if(getDatabase().getBooleanSetting("ProjectPreferences.UseGlobal", true)) {
          return dataGatherer.getIndexedPagesSearchDepth();
        }
        boolean allTheWay = getDatabase().getBooleanSetting("ProjectPreferences.IndexedPagesGoAllTheWay", false);
        if (allTheWay) return -1;
        return getDatabase().getIntSetting("ProjectPreferences.IndexedPagesSearchDepth", 40);
    }

    public void startUpdate(ViewFlags options, SearchOptions optios1)
    {
        // Enabled before the rights check, so the options object is changed even when the method
        // returns.
        optios1.setEnabled(true);
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        startStep2Update(null, options, optios1, true, options.getFlagFour());
    }

    public int getJulianToday()
    {
        // computed once and cached until reset
        if (julianToday == -1)
        {
            julianToday = new JulianDay(new Date()).GetJulianDay();
        }
        return julianToday;
    }

    void resetJulianToday()
    {
        // -1 is the unset marker, so the next getJulianToday call recomputes from the current
        // date.
        julianToday = -1;
    }

	 public static class LabeledUrl {
        private String label;
        private DomainParser url;
        private Vector items;

        /**
         * The label is the address, followed by the keywords in brackets when there are any; an
         * address with keywords a and b gives "address - (a, b)". Every keyword must be a
         * DomainParser, or the cast fails.
         */
        public LabeledUrl(String theUrl, Vector keywords) throws MalformedURLException
        {
            url = new DomainParser(theUrl);
            items = keywords;
            StringBuffer buf = new StringBuffer(url.getAddress());
            if (items.size() > 0) buf.append(" - (");
            for (int i = 0; i < items.size(); i++)
            {
                DomainParser item = (DomainParser)items.get(i);
                if (i == items.size() - 1) buf.append(item + ")");
                else buf.append(item + ", ");
            }
            label = buf.toString();
        }

        public DomainParser getUrl()
        {
            return url;
        }

        public Vector getItems()
        {
            return items;
        }

        @Override
        public String toString()
        {
            return label;
        }
        
    }
	class Step3Check extends SuppressibleConfirmation {
	    public boolean blocked = false;
	    public Step3Check() {
	        super(true, "CanStartStep3Message", getProjectName(),
	                new String [] {
                        Message.Arg(Application.getBundle(), "step3.nolinkpage"),
                        Message.Arg(Application.getBundle(), "step3.nolinkpage1"),
                        Message.Arg(Application.getBundle(), "step3.nolinkpage2")
                });
	    }
	    
	    public void onCancel(){}

	    @Override
	    protected void onConfirmed() {
	        blocked = true;
	    }
	    
	    /**
	     * The suppressed state is read before show. If it was already suppressed, the result is
	     * always true; otherwise it is true only when onConfirmed did not set blocked.
	     */
	    public boolean canStartStep3() {
           boolean st = isSuppressed();
	        show();
                if(!st) return !blocked;
          return true;
	    }
	}

	private class ProjectLoadReader extends ProjectDbReaderTask
    {
		/**
		 * The ConfigurationException is stored instead of thrown, because read declares only
		 * SQLite.Exception. It is reset on each read, and callers check getLoadError afterwards.
		 */
		ConfigurationException loadError;

        @Override
        public void read() throws SQLite.Exception
        {
			loadError = null;
			try {

				Project.this.storage.refreshDomainAliases(this);

			}
			catch(ConfigurationException err) {
				loadError = err;
			}
        }

        @Override
        public String getReaderName()
        {
            return "ProjectLoadReader";
        }

		public ConfigurationException getLoadError() {
			return loadError;
		}


    }
	
	/**
	 * Orders DateNote objects by ascending getLevel, and equal levels compare as 0. Any other
	 * element type fails the cast with ClassCastException.
	 */
	public class ByteComparator implements Comparator
	{
		public int compareBytes(DateNote w1, DateNote w2)
		{
			int time1 = w1.getLevel();
			int time2 = w2.getLevel();
			if (time1 < time2)
			{
				return -1;
			}
			else if (time1 == time2)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		
		public int compare(Object t1, Object t2)
		{
	         return compareBytes((DateNote) t1, (DateNote)t2);
	    }
	}
    
    class Step2DatesReader extends ProjectDbReaderTask
    {
        private Vector dates;

        public Vector getDates()
        {
            return dates;
        }

        @Override
        public void read() throws SQLite.Exception
        {
            dates = null;
            // Same fallback as Step1DatesReader: an empty or null result leads to a second query
            // with true.
            dates = getStep2UpdateDates(false, this);
            if (dates == null || dates.size() == 0)
            {
                dates = getStep2UpdateDates(true, this);
            }
        }

        @Override
        public String getReaderName()
        {
            return "Step2DatesReader";
        }   
    }
    
    class WebsitesReader extends ProjectDbReaderTask
    {
        Website[] websites;
        
        public Website[] getWebsites()
        {
            return websites;
        }
        
        @Override
        public void read() throws SQLite.Exception, ConfigurationException
        {
            // The reader passes itself as the database, so it must also be a CachedDatabaseBase.
            websites = Project.this.getWebsites((CachedDatabaseBase) this);
        }

        @Override
        public String getReaderName()
        {
            return "Websites Reader";
        }   
    }

    private class PopupMouseListener extends MouseAdapter
    {
        private JPopupMenu popupMenu;
        private boolean popupTriggerOnly;

        public PopupMouseListener(boolean popupTriggerOnly)
        {
            popupMenu = new JPopupMenu();
            this.popupTriggerOnly = popupTriggerOnly;
            AbstractAction[] actions = Project.this.createPopupActions();
            for (int i = 0; i < actions.length; i++)
            {
                popupMenu.add(actions[i]);
            }
        }

        /**
         * Both press and release are handled because the popup trigger arrives on different events
         * on different platforms. With popupTriggerOnly false, the menu shows on every press and
         * release.
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        private void showPopup(MouseEvent e)
        {
            if (!popupTriggerOnly || (popupTriggerOnly && e.isPopupTrigger()))
            {
                popupMenu.show((Component)e.getSource(), e.getPoint().x, e.getPoint().y);
            }
        }
    }
}
