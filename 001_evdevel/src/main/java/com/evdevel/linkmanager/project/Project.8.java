package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.DatabaseChangeListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.ui.DomainInfoReport;
import com.evdevel.linkmanager.ui.ManuallyAddReferrers;
import com.evdevel.linkmanager.ui.ReciprocalLinkManagerReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.sitecrawler.SiteCrawler;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.StatusPanel;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.DomainParser;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

@SuppressWarnings("unchecked")
public class Project extends AbstractProject implements DatabaseChangeListener, GatherListener
{
    private static final String LAST_SEARCH_ENGINE_KEY="LastSelectedSearchEngine";
    private static final String SEPARATOR=";";

    private DomainParser[] filters;
    private DomainParser[] filterColumns;

    private DomainParser[] groupColumns;
    private String[] reportNames;
    
    /**
     * Start, end, selected and compare dates all begin unset (Julian day -1) until dates are read
     * from the database.
     */
    private DataRangeFilter primaryFilter = new DataRangeFilter(-1,false);
    private DataRangeFilter allTime = new DataRangeFilter(-1,false);
    private DataRangeFilter getNewSchedulerAction = new DataRangeFilter(-1,false);
    private DataRangeFilter compareDate = new DataRangeFilter(-1,false);

    
    private StatusPanel statusListener;
    private DataGatherer dataGatherer;
    private UserInterface userInterface;
    private Step2Updater currentJob;
    private boolean updateRunning2=false;


    private boolean loadComplete=false;

    private HashtableResultSet resultSet = new HashtableResultSet(new int[]{1,-1,0});
    private LinkResultSet linkResults = new LinkResultSet(new int[]{0,-1,1,2,3,4});
    private LinkResultSet backlinksResults = new LinkResultSet(new int[]{0,-1,1,2,3,4});
    private LinkResultSet firstPeriodExtras = new LinkResultSet(new int[]{0,-1,1,2,3,4});
    private LinkResultSet linkResultsCopy=new LinkResultSet(new int[]{0,-1,1,2,3,4});
    private LinkMerger backlinkCollector;
    private Vector cachedBacklinks;
    private Vector availableDates;
    private DomainInfoReport reportView;
    private ReciprocalLinkManagerReport reciprocalReport;
    private ProjectDatabase databaseInfo;
    private ProjectStorage storage;
    private ProjectLoadReader loadReader;
    boolean databaseReady2=false;

    public static final int ACTION_REFERRER_CATEGORY_ITEM=3;
    public static final int MODE_SEVEN = 7;
    public static final int REPORT_RECIPROCAL=10;


    /**
     * Only records that gathering finished. Progress and table refresh callbacks are ignored.
     */
    class KeywordWizardListener implements GatherProgressListener {

        private boolean finished=false;

        public void FinishAdditional(){
            finished=true;
        }

        public void IncrementProgress(GatherItem step){

        }

        public void RefreshTable(){

        }

        public boolean isFinished(){
            return finished;
        }
    }

    class WebsitesReader extends ProjectDbReaderTask {
        Website[] websites;

        public Website[] getWebsites(){
            return websites;
        }

        @Override
        public void runQuery()throws SQLite.Exception, ConfigurationException{

            websites=queryAllWebsites(this);
        }

        @Override
        public String getReaderName(){
            return "Websites Reader";
        }
    }

    class Step2DatesReader extends ProjectDbReaderTask {
        private Vector dates;

        public Vector getDates(){
            return dates;
        }

        @Override
        public void runQuery()throws SQLite.Exception{
            dates=null;
            
            dates= getStep2UpdateDates(false, this);
            // When the first query gives no dates, it is repeated with true. The result is null
            // only if both queries give none.
            if (dates == null || dates.size() == 0){
                dates= getStep2UpdateDates(true, this);
            }

        }

        @Override
        public String getReaderName(){
            return "Step2DatesReader";
        }
    }

    private class PopupMouseListener extends MouseAdapter{

        private JPopupMenu popupMenu=new JPopupMenu();
        private boolean popupTriggerOnly;

        public PopupMouseListener(boolean popupTriggerOnly){
            this.popupTriggerOnly=popupTriggerOnly;
            
            AbstractAction[] items=createPopupActions();
            for(int i=0;i<items.length;i++){
                popupMenu.add(items[i]);
            }


        }

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        /**
         * Menus are checked on both press and release because platforms differ on which event is
         * the popup trigger. Without popupTriggerOnly, the menu opens on every press and release.
         */
        private void showPopup(MouseEvent e) {
            if (popupTriggerOnly) {
                if (!e.isPopupTrigger()) return;
            }
            popupMenu.show((Component) e.getSource(), e.getPoint().x
                , e.getPoint().y);
        }
    }

    public static class LabeledUrl{

        private String label;
        private Vector items;
        private DomainParser url;

        public LabeledUrl(String url, Vector items) throws MalformedURLException {
            this.url=new DomainParser(url);
            this.items=items;

            // For example, a URL with items x and y gets the label "<full url> - (x, y)". With no
            // items, the label is just the full URL.
            StringBuffer temp=new StringBuffer(this.url.getFullUrl());
            if(items.size()>0)temp.append(" - (");
            for(int i=0;i<items.size();i++){
                DomainParser item=(DomainParser)items.get(i);
                if(i==(items.size()-1)){
                    temp.append(item+")");
                }else {
                    temp.append(item+", ");
                }

            }
            this.label=temp.toString();
        }

        public DomainParser getUrl(){
            return url;
        }

        public Vector getItems(){
            return items;
        }

        @Override
        public String toString(){
            return label;
        }
    }

    private class ProjectLoadReader extends ProjectDbReaderTask {

        /**
         * runQuery declares only SQLite.Exception, so a configuration error is kept here for the
         * caller to check after the task ran. It is reset on each run.
         */
        ConfigurationException loadError;

        @Override
        public void runQuery()throws SQLite.Exception{
            loadError=null;
            try{
                storage.refreshDomainAliases(this);
            } catch(ConfigurationException ex){
                loadError=ex;
            }
        }

        @Override
        public String getReaderName(){
            return "ProjectLoadReader";
        }

        public ConfigurationException getLoadError(){
            return loadError;
        }
    }


    public void loadLastSelectedUrls(){
        String targetURLList=getStorage().getPreference("LastSelectedTargetURL","");
        String targetSecondaryURLList=getStorage().getPreference("LastSelectedSecondaryTargetURL","");

        // Values are stored as entries each followed by SEPARATOR, so "a;b;" splits into two
        // entries, because split drops trailing empty strings. An entry that fails to parse is
        // logged and leaves a null slot in the array.
        String[] targetURLs=targetURLList.split(SEPARATOR);
        String[] targetSecondaryURLs=targetSecondaryURLList.split(SEPARATOR);

        filters=new DomainParser[targetURLs.length];
        for(int i=0;i<targetURLs.length;i++){
            try{
            filters[i]=new DomainParser(targetURLs[i],true);
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+targetURLs[i]+
                " when loading last selected target URLs: ",ex);
            }
        }

        filterColumns=new DomainParser[targetSecondaryURLs.length];
        for(int i=0;i<targetSecondaryURLs.length;i++){
            try{
            filterColumns[i]=new DomainParser(targetSecondaryURLs[i],true);
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+targetSecondaryURLs[i]+
                " when loading last selected secondary target URLs: ",ex);
            }
        }

        String referrerUrlList=getStorage().getPreference("LastSelectedReferrerURL","");
        String[] referrerUrls=referrerUrlList.split(SEPARATOR);
        // Unlike target URLs, referrers are collected into a list first, so entries that fail to
        // parse are dropped instead of leaving null slots.
        ArrayList temp=new ArrayList();
        for(int i=0;i<referrerUrls.length;i++){
            try{
            temp.add(new DomainParser(referrerUrls[i],true));
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+referrerUrls[i]+
                " when loading last selected referrer URLs: ",ex);
            }
        }
        groupColumns=new DomainParser[temp.size()];
        groupColumns=(DomainParser[])temp.toArray(groupColumns);
       
        reportNames=getStorage().getPreference(LAST_SEARCH_ENGINE_KEY,"").split(SEPARATOR);
    }

    public void clearSecondaryTargetUrls() {
        filterColumns=null;
    }

    public void allocateSecondaryTargetUrls(int length) {
        filterColumns=new DomainParser[length];
    }

    /**
     * pos must lie within the array set by allocateSecondaryTargetUrls. If both path and domain
     * are null, the whole selection is cleared, not just this slot.
     */
    public void setSecondaryTargetUrl(String path, String domain, int pos) {
        if(path!=null||domain!=null){
            try {
                filterColumns[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+
                " when loading adding to last selected secondary target URLs: ",ex);
            }
        }else {
            filterColumns=null;
        }
    }

    /**
     * A cleared selection is returned as an empty array, so callers never get null from this
     * getter.
     */
    public DomainParser[] getSecondaryTargetUrls() {
        if(filterColumns==null){
            return new DomainParser[0];
        }
        return filterColumns;
    }

    public void clearTargetUrls() {
        filters=null;
    }

    public void allocateTargetUrls(int length) {
        filters=new DomainParser[length];

    }

    /**
     * pos must lie within the array set by allocateTargetUrls. If both path and domain are null,
     * all target URLs are cleared.
     */
    public void setTargetUrl(String path, String domain, int pos) {        
        if(path!=null||domain!=null){
            try {
                filters[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+" when loading adding to last selected target URLs: ",ex);
            }

        }else {
            filters=null;
        }
    }

    public DomainParser[] getReferrerUrls() {
        if(groupColumns==null){
            return new DomainParser[0];
        }
        return groupColumns;
    }

    /**
     * Each referrer is rebuilt with the http scheme. Its path is kept only when it has one.
     * Referrers that fail to rebuild are logged and left out.
     */
    public ArrayList getReferrerUrlsWithProtocol() {
        ArrayList urls=new ArrayList();
        if(groupColumns==null){
            return urls;
        }
        for(int i=0;i<groupColumns.length;i++){
            try {
                urls.add(new DomainParser(
                        "http",groupColumns[i].hasNoPath()?null:groupColumns[i].getPath(),
                                groupColumns[i].getAddress()));
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse referrer URL "+
                        groupColumns[i]+" when getting the last selected referrers with protocol ",ex);
            }
        }
        return urls;
    }

    /**
     * Only referrers without a path contribute their host. Referrers that point to a specific page
     * are left out.
     */
    public HashSet getReferrerHosts() {
        HashSet hosts=new HashSet();
        if(groupColumns==null){
            return new HashSet();
        }
        String[] dup=new String[groupColumns.length];
        for(int i=0;i<dup.length;i++){
            dup[i]=groupColumns[i].getAddress();
            if(groupColumns[i].hasNoPath())hosts.add(groupColumns[i].getAddress());
        }
        return hosts;
    }

    public void clearReferrerUrls() {
        groupColumns=null;
    }

    public void allocateReferrerUrls(int length) {
        groupColumns=new DomainParser[length];
    }

    /**
     * A pos beyond the allocated length is ignored here, unlike the target URL setters. If both
     * path and domain are null, all referrers are cleared.
     */
    public void setReferrerUrl(String path, String domain, int pos) {
        if(path!=null||domain!=null){
            try {
                 if(pos>=groupColumns.length)return;
                groupColumns[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+
                " when loading adding to last selected referrer URLs: ",ex);
            }
        }else {
            groupColumns=null;
        }
    }

    public String[] getSearchEngines() {
        if(reportNames==null){
            return new String[0];
        }
        
        return reportNames;
    }

    public void clearSearchEngines() {
        reportNames=null;
    }

    public void allocateSearchEngines(int length) {
        reportNames=new String[length];
    }

    /**
     * A null engine clears the whole list. Otherwise pos must lie within the array from
     * allocateSearchEngines.
     */
    public void setSearchEngine(String engine, int pos) {
        if(engine==null){
            reportNames=null;
        }else{
            reportNames[pos]=engine;
        }
    }

    public DomainParser[] getTargetUrls(){

        if(filters==null){
            return new DomainParser[0];
        }
        return filters;
    }

    public String[] getTargetUrlStrings(){

        if(filters==null){
            return new String[0];
        }
        String[] targetUrlStrings=new String[filters.length];
        for(int i=0;i < targetUrlStrings.length;i++){
            targetUrlStrings[i]=filters[i].getAddress();
        }
        return targetUrlStrings;
    }


    public void setDateRange(DataRangeFilter startDate, DataRangeFilter endDate, boolean notify) {

        // Dates are compared by reference. Passing the same two objects again changes nothing and
        // sends no event. Listeners get kBackLinksComparisonDatesChanged only when notify is true.
        if(this.primaryFilter==startDate&&this.allTime==endDate) return;
        this.primaryFilter=startDate;
        this.allTime=endDate;

        if(notify)
            notifyDatabaseChanged(
                    new DatabaseChangedEvent(databaseInfo.getInstance(),
                        new DatabaseChangeInfo(
                            DatabaseChangeInfo.kBackLinksComparisonDatesChanged)));
    }

    public void setSelectedDate(DataRangeFilter date){

        if(getNewSchedulerAction==date) return;
        this.getNewSchedulerAction=date;

    }

    public DataRangeFilter getSelectedDate(){
            return this.getNewSchedulerAction;
    }
    public void setCompareDate(DataRangeFilter date){

        if(compareDate==date) return;
        this.compareDate=date;


    }

    public DataRangeFilter getCompareDate(){
            return this.compareDate;
    }

    public DataRangeFilter getStartDate(){
        return this.primaryFilter;
    }

    public DataRangeFilter getEndDate(){
        return this.allTime;
    }

    @Override
    public void refreshUI(){

        // Preferences are persisted only after the project finished loading, with storage present
        // and the UI shown. Before loading, the selection arrays do not yet reflect stored
        // preferences.
        if (loadComplete==false)return;
        if (storage==null)return;
        if (!AbstractApplication.ShowUI()) return;//no persistence parameters if we are running in console mode

        StringBuffer targetUrls=new StringBuffer();
        // Each non-null entry is written followed by SEPARATOR, which is the format
        // loadLastSelectedUrls splits on. Null slots left by failed parses are skipped here.
        for(int i=0;filters!=null&&i<filters.length;i++){
            if(filters[i]!=null) targetUrls.append(filters[i].getFullUrl()).append(SEPARATOR);
        }

        StringBuffer targetSecondaryUrls=new StringBuffer();
        for(int i=0;filterColumns!=null&&i<filterColumns.length;i++){
            if(filterColumns[i]!=null) targetSecondaryUrls.append(filterColumns[i].getFullUrl())
                .append(SEPARATOR);
        }

        StringBuffer referrerUrls=new StringBuffer();
        for(int i=0;groupColumns!=null&&i<groupColumns.length;i++){
            if(groupColumns[i]!=null) referrerUrls.append(groupColumns[i].getFullUrl()).append(SEPARATOR);
        }
        StringBuffer searchEngineUrls=new StringBuffer();
        for(int i=0;reportNames!=null&&i<reportNames.length;i++){
            if(reportNames[i]!=null) searchEngineUrls.append(reportNames[i]).append(SEPARATOR);
        }
        
      

        storage.setPreference("LastSelectedTargetURL",targetUrls.toString());
        storage.setPreference("LastSelectedSecondaryTargetURL",targetSecondaryUrls.toString());
        storage.setPreference("LastSelectedReferrerURL",referrerUrls.toString());
        storage.setPreference(LAST_SEARCH_ENGINE_KEY,searchEngineUrls.toString());


        storage.setIntPreference("LastSelectedReport",reportTabs.getSelectedIndex());
        
        Vector panels=getPanels();
        for (int i = 0; i < panels.size(); i++)
        {
            ToolPanelBase panel = (ToolPanelBase) panels.get(i);
            panel.saveLayout();
        }
        // Flushing comes last, so the URL selections, the selected report tab and every panel
        // layout are written together.
        storage.flush();
    }


    private void resetDatabase(){
        databaseReady2=databaseInfo.isConnected();
        if(databaseReady2){
            // Runs only when the database is connected. All cached result sets and date lists are
            // cleared before kDatabaseReset is sent, so listeners reloading on that event do not
            // read stale rows.
            try {
                databaseInfo.openForWrite(projectName);
            } catch (ConfigurationException ex) {
                AbstractApplication.log(Level.SEVERE,Application.getResourceBundle().getString("cannot.init.db"),ex);
            }
            resultSet.CleanupAll();
            
            backlinksResults.CleanupAll();
            linkResults.CleanupAll();
            linkResultsCopy.CleanupAll();
            firstPeriodExtras.CleanupAll();
            getStorage().refreshTriggerTemplates(null).CleanupAll();
            cachedBacklinks=null;
            availableDates=null;

            notifyDatabaseChanged(
                    new DatabaseChangedEvent(databaseInfo.getInstance(),
                        new DatabaseChangeInfo(
                            DatabaseChangeInfo.kDatabaseReset)));
        }
    }

    public JPanel createHeaderPanel(TreePanel tree, String title){
        return createHeaderPanelWithButton(tree, null, title);
    }
    
    /** Get the target domains panel */
    public JPanel createTargetDomainsHeaderPanel(TreePanel tree,JButton button, String title) {
    	return userInterface.GetTargetDomainsHeaderPanel(tree, button, title, true);
    }

    public JPanel createHeaderPanelWithButton(TreePanel tree, JButton button, String title) {
    	return userInterface.GetTargetDomainsHeaderPanel(tree, button, title, false);
    }
    
     @Override
     public boolean isLoaded(){
        return updateRunning2; 
     }
       

    /**
     * Returns true to block the caller. That happens when an update runs here or in another
     * instance, or when the project is locked. If neither applies, it blocks only when one of the
     * listed information tools is running, after showing a warning.
     */
    @Override
    public boolean hasUnsavedChanges() {
        if ((updateRunning2 || AbstractApplication.GetApplicationStorage().isProjectLocked(getProjectName()))== false )
        {
            if(DomainQualityAnalyzer.isRunning() ||
                    SiteCrawler.IsRunning()||
                    GoogleMapsWebpagesImportWizard.isRunning()||
                    WebpageAnalyzer.IsRunning()||
                    ManuallyAddReferrers.IsRunning())
            {
                //Currently, an information tool is running
                JOptionPane.showMessageDialog(getFrame(), UserInterface.getMessage("update.tools.running"),
                UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);

                return true;
            }
            return false;
        }
        if(AbstractApplication.ShowUI()&&!isUpdateRunning()){
            JOptionPane.showMessageDialog(getFrame(),
                                Message.Arg(Application.getResourceBundle(),
                                    updateRunning2?
                                    "update.is.running.this":
                                    "update.is.running"),
                                Message.Arg(Application.getResourceBundle(),
                                    "warning"),
                                JOptionPane.WARNING_MESSAGE);
         AbstractApplication.log(Level.INFO,"Cannot start update because "+
                 (updateRunning2?"the current":"another")+
                     " application instance is currently updated this project ('"+
                     projectName+"').");

        }
        // The UI is re-enabled only when the update belongs to another instance, because this
        // instance's own update keeps it disabled.
        if (updateRunning2 == false)
        // The update is not run by this instance, so the UI is enabled again
            if(userInterface!=null)  userInterface.Enable(true, false);
        return true;
    }


     public MouseListener createPopupListener(boolean triggerOnly){
        return new PopupMouseListener(triggerOnly);
    }



    @Override
    public int getSelectionIndex() {
            return reportTabs.getSelectedIndex();
    }

    public void showTargetDomain(String domain) {
        int index=userInterface.GetIndexForTitle(reportView.getTitle(),true);
        // If the report tab is already selected, nothing changes here, including the domain
        // filter.
        if(index==reportTabs.getSelectedIndex()) return;
        userInterface.SetSelectedIndex(index);
        selectReport(0);
        reportView.filterDomains(domain);
    }
    
    public void showReciprocalLinks(String domain) {
        int index=userInterface.GetIndexForTitle(reciprocalReport.getTitle5(),true);
        if(index==reportTabs.getSelectedIndex()) return;
        
        // The first target URL is passed as the target. When no target URLs are set, an empty
        // string is passed.
        DomainParser[] url = getTargetUrls();
        String targetUrl = "";
        if (url != null && url.length > 0)
            targetUrl = url[0].getFullUrl();
        showReciprocalLinksFor(domain, targetUrl);
    }
    
    /**
     * Show the Reciprocal links dialog for a webpage
     */
    public void showReciprocalLinksFor(String pageUrl, String targetUrl) {
        int index=userInterface.GetIndexForTitle(reciprocalReport.getTitle5(),true);
        // The tab is selected before the report and the dialog are opened, so the dialog opens
        // over the reciprocal report.
        if(index==reportTabs.getSelectedIndex()) return;
        userInterface.SetSelectedIndex(index);
        selectReport(REPORT_RECIPROCAL);
        reciprocalReport.openEditDialog(pageUrl, targetUrl);
    }


    /**
     * Each call builds new actions, so every popup listener owns its own menu items. Their labels
     * come from the resource bundle.
     */
    public AbstractAction[] createPopupActions(){
       AbstractAction singleInfo=new AbstractAction(){

            public void actionPerformed(ActionEvent e) {
                updateSelectedDomains();
            }
        };
        singleInfo.putValue(AbstractAction.NAME,
              Message.Arg(Application.getResourceBundle(),"update.selected.target.domains"));

        AbstractAction singleUrlInfo=new AbstractAction(){

            public void actionPerformed(ActionEvent e) { updateSelectedUrls();}
        };

        singleUrlInfo.putValue(AbstractAction.NAME,
                Message.Arg(Application.getResourceBundle(),"update.selected.target.urls"));

        return new AbstractAction[]{  singleInfo, singleUrlInfo};
    }


      public Color getDomainColor(Integer id){
            return getStorage().getTargetColor(id);
      }

    public Vector filterTargetDomains(Vector targetDomainIds, boolean activeOnly, boolean normalizePages, boolean normalizeWith) {
        return getStorage().addReferrerUrls(targetDomainIds,activeOnly,normalizePages, normalizeWith);
    }
    
    public void applyDomainFilter(Vector urlSet, boolean activeOnly) {
        getStorage().updateReferrerUrlStatus(urlSet, activeOnly);
    }

    public Integer getPathIndex(TargetDomain targetDomain,TargetURLPath targetURLPath){
       return getStorage().addTargetUrl(targetDomain,targetURLPath);
    }
    
    public void applyMappings(Vector referrerIds, HashMap referringPages, HashMap originalPages) {
        getStorage().applyMappings(referrerIds, referringPages, originalPages);
    }

  
    
    Collection queryBacklinks(CachedDatabaseBase db,ArrayList targetDomainPathIds, ArrayList referrerHostIds,  int startDate, int endDate, int mode){
        return fetchBacklinks(db, targetDomainPathIds,referrerHostIds, new DataRangeFilter(startDate ,false),new DataRangeFilter(endDate,false),mode,false);
    }
    
    Collection queryBacklinksByDate(CachedDatabaseBase db,ArrayList targetDomainPathIds, DataRangeFilter startDate, DataRangeFilter endDate){
        // Queries all referrers (null filter) in mode 3 and does not limit results to active
        // links.
        return fetchBacklinks(db, targetDomainPathIds,null, startDate,endDate,3,false);
    }

    /**
     * @return null when no backlinks could be collected
     */
    public Collection fetchBacklinks(CachedDatabaseBase db, ArrayList targetDomainPathIds, ArrayList referrerHostIds,  DataRangeFilter orig_start_date,DataRangeFilter orig_end_date, int mode, boolean activeOnly){
        Collection backlinks;
		try {
			Link.ResetPool();            
			loadBacklinks(db, targetDomainPathIds, referrerHostIds, orig_start_date,orig_end_date,mode,activeOnly);

	        // Link.ResetPool runs before loading, so each call starts from a fresh pool. Without a
	        // collector the result is null.
	        backlinks = backlinkCollector==null?null:backlinkCollector.collectDomainArrays(targetDomainPathIds,activeOnly);

	        //if a higher version is activated, then there is no limit on viewed backlinks
	        if(backlinks==null||LicenseManager.isStandardOrHigher()||backlinks.size()<=50){
	        	return backlinks;
	        }
	        //otherwise no more than 50 backlinks are shown
	        int i=0;
	        Collection temp=new ArrayList();
	        for(Iterator it=backlinks.iterator();it.hasNext();){
	        	temp.add(it.next());
	        	i++;
	        	if(i==50) break;
	        }
	        return temp;
		} catch (SQLite.Exception e) {
        	AbstractApplication.log(Level.INFO, "Unable to refresh backlinks information : "+e.getMessage());
		}   catch (ConfigurationException e) {
        	AbstractApplication.log(Level.INFO, "Unable to refresh backlinks information : "+e.getMessage());
		}
        // Returns null both when a SQLite or configuration error occurred and when nothing could
        // be collected. Errors are only logged at INFO level.
        return null;
    }




    /**
     * Falls back to the first available date when the selected date is unset
     * or no longer among the available dates.
     */
    public void updateSelectedDate(){

        loadStep2UpdateDates(false);

        // The selected date falls back to the first available date in three cases: it is null, its
        // Julian day is -1 (the marker this class uses for an unset date), or it is no longer
        // listed. If no dates are available, the current value is kept.
        if(getNewSchedulerAction==null || (getNewSchedulerAction.getDay().GetJulianDay()==-1) ||
           (availableDates !=null&& availableDates.contains(getNewSchedulerAction)==false)){
            if(availableDates!=null && availableDates.size()>0){
                try{

                    getNewSchedulerAction=(DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe){
                    
                }
                }
            }
    }
    
    public void loadBacklinkDates(final boolean initEnabled){

        runReaderTask(new ProjectDbReaderTask(){

            @Override
            public void runQuery() throws SQLite.Exception {
                readBacklinkDates(initEnabled,this);    
            }

            @Override
            public String getReaderName(){
                return "BacklinkDatesReader";
            }
            
        });
    }    
        
    public void readBacklinkDates(final boolean initEnabled,CachedDatabaseBase db){
        // The return value is ignored. The checks below read the availableDates field after the
        // call.
        getStep2UpdateDates(false,db);    

        // The end date takes the first available date and the start date the second. With only one
        // available date, the start date keeps its previous value.
        if (initEnabled ||
                (primaryFilter.getDay().GetJulianDay()==-1 &&
                 allTime.getDay().GetJulianDay()==-1) ||
                 availableDates.contains(allTime)==false
           ){
            if(availableDates.size()>0){
                try{
                 allTime= (DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe) {
                }
            }
            if(availableDates.size()>1){
                try{
                 primaryFilter= (DataRangeFilter)availableDates.elementAt(1);
                }catch(NumberFormatException nfe) {
                }
            }
        }
    }
    
    
    public DataRangeFilter readDefaultDate(CachedDatabaseBase db){
        getStep2UpdateDates(false,db);    

            if(availableDates.size()>0){
                try{
                 return (DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe) {
                }
            }
        // With no available dates this returns a new unset filter (Julian day -1), never null.
        return new DataRangeFilter(-1,false);
    }

}
