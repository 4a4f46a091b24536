/*
 * Shows backlinks as a table with one row per referrer link array that passes the view's text,
 * rank-change, category and link-type filters. Each row has an index, a referrer and a rank
 * column, then one link-count column per target domain, and a two-column totals table sums the
 * links for each target domain. loadData fetches target domains and backlinks, stores them through
 * setData, then on the Swing thread asks the view to refresh from its filters, which rebuilds the
 * rows. selectRow fills visibleLinkArrays, sorts it with sortModel and pushes per-domain sums into
 * the totals and summary tables. updateView saves the sort and column widths in project settings
 * and updateSort reads them back; the FlatViewModel and TotalModel read the panel's vectors
 * directly.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.OverviewLinkArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GenericSummaryTable;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.SpecialJPanel;
import com.evdevel.linkmanager.ui.TablePopup;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.util.DomainLinksComparator;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.TableAppearance;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SortDefaults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class BacklinksOverviewOutputPanel extends AbstractBacklinksOutputPanel {
    /**
     * Main table, built in configureColumns over a FlatViewModel with the argument 3, which
     * matches the three base columns (index, referrer, rank).
     */
    private FixedColumnsTable table;
    
    
    /**
     * Every LinkArray collected by setData from the fetched DomainLinkArrays, before any filter;
     * selectRow walks it to build the visible rows.
     */
    private Vector allLinkArrays;
    /**
     * Filtered OverviewLinkArray rows in display order. A table row index is an index into this
     * vector, which getLinkArray, the renderers, FlatViewModel and the CSV export all rely on.
     */
    private Vector visibleLinkArrays;
    /**
     * loadData sets this to false when the model must be rebuilt, and the Swing-thread task sets
     * it to true once the new FlatViewModel is installed; together with firstLoad it decides
     * whether TotalModel shows blanks and whether updateTotals keeps the live column widths.
     */
    private boolean modelReplaced = false;    
    /**
     * Last resize mode picked from the popup, one of FIT_TO_CONTENT, RESIZE_LARGE, RESIZE_MEDIUM
     * or RESIZE_SMALL; loadData applies it again after every load.
     */
    private int columnFitMode = 0;    
    private static final String viewName = "Backlinks overview view OutputPanel"; //$NON-NLS-1$
    /**
     * Saved widths of the three base columns, filled from settings by updateSort and pushed into
     * the table by loadData.
     */
    private int columnWidths[] = new int[3]; 
    /**
     * Target domains in column order: element k feeds table column 3 + k, slot k of the totals
     * array in selectRow, and option 2 + k in the CSV export.
     */
    private Vector targetDomains;
    /**
     * Orders the rows of the totals table; its state is shared with TotalHeaderRenderer (icon) and
     * HeaderSortListener (clicks).
     */
    private TotalRowComparator totalSorter;
    private GenericSummaryTable summaryTable;

    private JComponent mainComponent;

    private static final int COL_INDEX = 0;
    private static final int COL_REFERRER = 1;
    private static final int COL_PAGERANK = 2;
    
    /**
     * Header texts of the base columns; their count (3) is also the offset of the first
     * target-domain column in FlatViewModel and in the renderer.
     */
    public static final String columnNames[] = buildColumnNames();
    private static final Class columnClasses[] = buildColumnClasses();
    private JScrollPane tableScrollPane;
    private JTable totalTable;
  

    /**
     * Fallback widths of the totals table's domain and total columns, replaced in updateSort by
     * saved values.
     */
    private int totalColumn1Width = 400;
    private int totalColumn2Width = 100;
  
    private static final String TOTAL_COLUMN_1_KEY = "TotalColumn1"; //$NON-NLS-1$
    private static final String TOTAL_COLUMN_2_KEY = "TotalColumn2"; //$NON-NLS-1$
    /**
     * Modes that applyColumnWidths maps to a header-fitted width or to LARGE_WIDTH, MEDIUM_WIDTH
     * or SMALL_WIDTH pixels.
     */
    private static final int FIT_TO_CONTENT = 0;
    private static final int RESIZE_LARGE = 1;
    private static final int RESIZE_MEDIUM = 2;
    private static final int RESIZE_SMALL = 3;
    
    private static final int LARGE_WIDTH = 200;
    private static final int MEDIUM_WIDTH = 100;
    private static final int SMALL_WIDTH = 60;
    
    /**
     * Settings key prefix: the base column index or a totals key is appended, e.g.
     * "BacklinksOverview.Cols1" for the referrer width or "BacklinksOverview.ColsTotalColumn1" for
     * the totals domain column.
     */
    private static final String PREF_COLUMN_WIDTHS = "BacklinksOverview.Cols"; //$NON-NLS-1$
    private static final String PREF_SORT_COLUMN = "BacklinksOverview.SortCol"; //$NON-NLS-1$
    private static final String PREF_SORT_ORDER = "BacklinksOverview.SortOrder"; //$NON-NLS-1$

    public BacklinksOverviewOutputPanel(ToolPanelBase aParent, BacklinksView aView) {
        super(aParent, aView, false);
        allLinkArrays = new Vector();
        visibleLinkArrays = new Vector();
        targetDomains = new Vector();
        // The comparator gets the current targetDomains vector; since later code assigns new
        // vectors to the field, loadData calls setDomains to point it at the fresh one.
        sortModel = new DomainLinksComparator(targetDomains);
        this.totalTable = new JTable();
        AbstractUserInterface.configureTable(totalTable);
        TableAppearance.apply(totalTable);

        this.totalTable.setShowGrid(false);
        // No horizontal gap between cells and one pixel between rows, with grid lines hidden.
        this.totalTable.setIntercellSpacing(new Dimension(0,1));
      
        this.totalTable.getTableHeader().setDefaultRenderer(new TotalHeaderRenderer());
        TotalTableCellRenderer renderer = new TotalTableCellRenderer();
        this.totalTable.setDefaultRenderer(Object.class, renderer);
        totalSorter = new TotalRowComparator();
        // Column 1 is the total column; because TotalRowComparator compares it as second minus
        // first, the default ascending order lists the largest totals first.
        totalSorter.setSortColumn(1);
        
        // The listener registers itself on the totals header in its constructor, so no reference
        // needs to be kept here.
        new HeaderSortListener(totalSorter, this.totalTable);
    }
    
    @Override
    public JTable getTable(){
        return table;
    }

    @Override
    public void refreshView(){
        // Drops all rows and target domains and sets firstLoad, so the next loadData rebuilds the
        // table model; the totals sort goes back to column 1 ascending, i.e. largest totals first.
        allLinkArrays = new Vector();
        visibleLinkArrays = new Vector();
        firstLoad = true;
        targetDomains = new Vector(); 
        table.Reset();
        this.totalSorter.setSortColumn(1);
        totalSorter.setAscending(true);
    }
    
    /** Selects and scrolls to the first row whose referrer is one of the project's selected domains or URLs. */
    @Override
    public void selectReferrerRow(){
        Project p = ((Project)mainReport.getProject());
        com.evdevel.util.DomainParser selectedDomainUrls[] = p.getReferrerUrls();
        HashSet selectedTargetDomains = p.getReferrerHosts();
        
        // Without referrer URLs the selection is cleared even when referrer hosts are set, so the
        // host set alone never selects a row.
        if (selectedDomainUrls== null || selectedDomainUrls.length< 1){
            table.getSelectionModel().clearSelection();
            return;
        }
        
        List selectedDomainUrlsList = Arrays.asList(selectedDomainUrls);
        // Stops at the first match in display order; with the table in single-selection mode,
        // adding the interval replaces any earlier selection.
        for (int i = 0; i < visibleLinkArrays.size(); i++) {
            LinkArray choosenLinkArray = (LinkArray)visibleLinkArrays.get(i);
            DomainParser aDomainURL = null;
            try{
                // Rows whose URL cannot be parsed are skipped rather than ending the search.
                aDomainURL = new DomainParser(choosenLinkArray.GetURL(), choosenLinkArray.GetDomain());
            } catch (MalformedURLException ex){
                continue;
            }
            
            // A row matches when its parsed URL equals one of the project's DomainParser entries,
            // or when its domain is one of the referrer hosts.
            if (selectedDomainUrlsList.contains(aDomainURL) || selectedTargetDomains.contains(choosenLinkArray.GetDomain())){
                table.getSelectionModel().addSelectionInterval(i,i);
                Rectangle rect = table.getCellRect(i,0, true);
                table.scrollRectToVisible(rect);
                return;
            }           
        }
    }

    @Override
    public void updateView() {
        // Nothing is written to settings until the table reports that its preferences are loaded.
        if (!table.IsPrefsLoaded()){
            return;
        }
        
        // The sort state is saved before the column check, so it is stored even when the table has
        // no columns yet.
        view.getOwner().getProject().getSettings().setInt(PREF_SORT_COLUMN, sortModel.getSortColumn());
        view.getOwner().getProject().getSettings().setBoolean(PREF_SORT_ORDER, sortModel.isAscending());
        
        if (table.getColumnCount() <= 0){
            return;
        }
        
        int id;
        // Only the three base columns are saved; a width of 0 is not written, so the stored value
        // for that column is kept.
        for (int i=0; i< 3; i++) {
            id = table.GetColumnWidth(i);
            if (id != 0){
                view.getOwner().getProject().getSettings().setString(PREF_COLUMN_WIDTHS + i, Integer.toString(id, 10));    
            }
        }
       
        // Totals widths are saved only once a TotalModel (always two columns) is installed.
        if (this.totalTable.getColumnCount() == 2){
            view.getOwner().getProject().getSettings().setInt(PREF_COLUMN_WIDTHS + TOTAL_COLUMN_1_KEY, this.totalTable.getColumnModel().getColumn(0).getWidth());
            view.getOwner().getProject().getSettings().setInt(PREF_COLUMN_WIDTHS + TOTAL_COLUMN_2_KEY, this.totalTable.getColumnModel().getColumn(1).getWidth());
        }
        
        // Called for its side effect: it stores the selected row's referrer in slot 0 of the
        // project's referrer URLs.
        getThirdTitle();
    }
    
    @Override
    public void updateSort() {
        int sort = sortModel.getSortColumn();
        int criteria;
        
        // Default sort column when none is saved: 2 (rank) if SortDefaults prefers the rank
        // column, otherwise 1 (referrer).
        if(SortDefaults.preferRankColumn()){
            criteria = view.getOwner().getProject().getSettings().getInt(PREF_SORT_COLUMN, 2);    
        }else{
            criteria = view.getOwner().getProject().getSettings().getInt(PREF_SORT_COLUMN, 1); 
        }
        
        
        boolean order = sortModel.isAscending();
        boolean ascending = view.getOwner().getProject().getSettings().getBoolean(PREF_SORT_ORDER,true);
        view.getFilterComponent().GetSelectedCriteria();
        
        // dirty is true when the saved column or order differs from the comparator's current
        // state; only then is the comparator changed.
        dirty = (sort != criteria) || (order != ascending);
        
        
        if (dirty) {
            sortModel.setSortColumn(criteria);
            sortModel.setAscending(ascending);
        }
        
        int ind = 0;
        int nrCollumns = columnClasses.length;
        
        // Default widths are 15 for the index column, 400 for the referrer and 100 for rank; a
        // saved value wins, e.g. no "BacklinksOverview.Cols1" key leaves 400.
        for (int i = 0; i < nrCollumns; i++) {
            int val = 100;
            
            if (i==1){
            	val = 400;
            }
            
            if (i==0){
                val = 15;
            }
            
            val = view.getOwner().getProject().getSettings().getInt(PREF_COLUMN_WIDTHS + i, val); 
            columnWidths[i] = val;
        }
        
        // Totals table widths default to 400 for the domain column and 100 for the total column.
        this.totalColumn1Width = view.getOwner().getProject().getSettings().getInt(PREF_COLUMN_WIDTHS + TOTAL_COLUMN_1_KEY, 400);
        this.totalColumn2Width = view.getOwner().getProject().getSettings().getInt(PREF_COLUMN_WIDTHS + TOTAL_COLUMN_2_KEY, 100);
        view.restoreDividerLocation();
        
    }

    @Override
    public LinkArray getLinkArray() {
        // The selected table row is used as an index into visibleLinkArrays; no selection (-1) or
        // an index past the end gives null.
        int index = table.getSelectedRow();
        if ((index < 0) || (index >= visibleLinkArrays.size())) {
            return null;
        }
        return (LinkArray)visibleLinkArrays.get(index);
    }

    @Override
    public Object getSelectedObject() {
        return getLinkArray();
    }

    @Override
    protected ArrayList getReferrers() {
        return null;
    }

    @Override
    public String getFirstTitle() {
        LinkArray linkArray = getLinkArray();
        return (linkArray == null) ? null : linkArray.GetDisplayString();
    }

    @Override
    public String getSecondTitle() {
        LinkArray linkArray = getLinkArray();
        return (linkArray == null) ? null : linkArray.GetDomain();
    }

    @Override
    public String getThirdTitle() {
        LinkArray linkArray = getLinkArray();
        if (linkArray == null) {
            return null;
        }
        // Reserves one referrer slot and fills slot 0 with the selected row's path (null when the
        // URL is only a domain) and domain.
        Project project = (Project)view.getOwner().getProject();
        project.allocateReferrerUrls(1);
        DomainParser referrer = null;
        try {
            referrer = new DomainParser(linkArray.GetURL(), linkArray.GetDomain());
            project.setReferrerUrl(referrer.isDomainOnly() ? null : referrer.getPath(), referrer.getDomain(), 0);
        }
        catch (MalformedURLException mue) {
            AbstractApplication.log(Level.INFO, "RefreshSelectedInput failed to parse url for domain " + linkArray.GetDomain() + " path " + linkArray.GetURL(), mue); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // When parsing fails the slot was still allocated but not filled, and null is returned.
        return (referrer == null) ? null : referrer.getUrl();
    }

    @Override
    public synchronized void selectRow(int ind) {
        // Rows are rebuilt from scratch on each call; the index argument is not read here.
        visibleLinkArrays = new Vector();

        if(allLinkArrays == null){
        	scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
        	scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
        	return;
        }
        
        view.applyPendingSettings();
        
        // Filters the link arrays, keeps the matching links and sums the link counts per target domain.
        int total[] = new int[targetDomains.size()];
        for (int i=0; i< total.length; i++) {
            total[i] = 0;
        }
         
        
        int uiIndex = 0;
        LinkArray aLA;

        
        // Walks allLinkArrays from the end, numbering accepted rows in uiIndex in that order; the
        // final display order comes from the sort after the loop.
        for (int i = allLinkArrays.size()-1; i >= 0; i--) {
            aLA = (LinkArray)allLinkArrays.get(i);

            // Criteria 0 matches the filter text against the domain and 1 against the URL; other
            // criteria skip both text checks here, e.g. criteria 2 (link text) is applied to
            // individual links below. The rank-change filter always applies.
            if ((view.getFilterComponent().GetSelectedCriteria() != 0 ||
                 view.matchesFilterText(aLA.GetDomain())) &&
                (view.getFilterComponent().GetSelectedCriteria() != 1 ||
                 view.matchesFilterText(aLA.GetURL())) &&
                 view.matchesRankChange(aLA)) {
                 
                // Rows without links are dropped. A null category selection, or one with id -2,
                // lets every category through; otherwise both the URL and domain category IDs go
                // to matchesCategory.
                if (aLA.GetLinks() != null && 

                    
                    ((view.getCategoryFilter().GetSelectedCategory() == null) ||
                        (view.getCategoryFilter().GetSelectedCategory().GetId() == -2) ||
                        matchesCategory(aLA.GetReferrerURLInfo().GetCategoryID().intValue(), 
                                aLA.GetReferrerDomain().GetCategoryID().intValue(),
                                view.getCategoryFilter().GetSelectedCategory(),
                                view.getCategoryFilter().GetReferrerCategories()))) {
                    
                    ArrayList links = null; 
                    // With criteria 2 and non-empty filter text only links whose text matches are
                    // kept; in every other case all links of the array are copied.
                    if (view.getFilterComponent().GetSelectedCriteria() == 2 && 
                        view.getFilterComponent().GetFilterText().length() > 0){
                        links = new ArrayList();
                        for (int j=0; j<  aLA.GetLinks().size(); j++) {
                            Link newLink = (Link)aLA.GetLinks().get(j);
                            
                            if(newLink != null){
                                //check if link text match the link text criteria
                                if (view.matchesFilterText(newLink.GetLinkText())){
                                    links.add(newLink);
                                }
                                                                  
                            }
                        }
                    }else{
                        // no filter applied to links
                        links = new ArrayList();
                        if(aLA.GetLinks() != null){
                            links.addAll(aLA.GetLinks());
                        }
                        
                    }
                    
                    
                    // A new OverviewLinkArray is built from the kept links; its per-domain count
                    // table is what the link-type filter below prunes.
                    OverviewLinkArray olA = new OverviewLinkArray(aLA.GetAlexaRank(), aLA.GetReferrerURLInfo(), links, aLA.GetReferrerDomain());
                    olA.SetForegroundColor(aLA.GetForegroundColor());

                    //apply Link type filter.
                    int filterCriteria = view.getDisplayFilterCombo().getSelectedIndex();
                    Hashtable linksCountChangePerDomain = olA.GetLinksCountChangePerDomain();
                    Set keys = linksCountChangePerDomain.keySet();
                    if (keys != null){
                        // The keys are copied because entries are removed inside the loop;
                        // removing while iterating the Hashtable's live key set would throw
                        // ConcurrentModificationException.
                        Set keysCopy = new HashSet();
                        keysCopy.addAll(keys);
                        
                        Object[] keysArray = keysCopy.toArray();
                        
                        for (int j = 0; j < keysArray.length; j++){
                            Object domainID = keysArray[j];
                            Object aux = linksCountChangePerDomain.get(domainID);
                            if (aux == null){
                                //ignore null values
                                continue;
                            }
                            LinksCountChange linkCount = (LinksCountChange)(aux);
                            
                            // Each case keeps one kind of change: e.g. "new" (2) keeps count 3
                            // with previous 0 but drops 3 with previous 2; "up" (7) keeps 5 over 3
                            // but drops 5 over 0, since it needs a previous count above 0.
                            switch (filterCriteria) {
                                case 0:
                                    //all
                                    break;
                                case 1:
                                    //no change
                                    if(linkCount.GetLinksCount() != linkCount.GetPreviousLinksCount())
                                        linksCountChangePerDomain.remove(domainID);
                                    break;
                                case 2:
                                    //new
                                    if( ! (linkCount.GetLinksCount() > 0 && linkCount.GetPreviousLinksCount() <= 0) )
                                        linksCountChangePerDomain.remove(domainID);
                                    break;
                                case 3:
                                    //more links than before
                                    if( ! ( linkCount.GetLinksCount() != linkCount.GetPreviousLinksCount() && linkCount.GetLinksCount() >= linkCount.GetPreviousLinksCount() ) )
                                        linksCountChangePerDomain.remove(domainID);
                                    break;
                                    
                                case 4: 
                                    //fewer links than before
                                    if( ! ( linkCount.GetLinksCount() != linkCount.GetPreviousLinksCount() && linkCount.GetLinksCount() <= linkCount.GetPreviousLinksCount() ) )
                                        linksCountChangePerDomain.remove(domainID);
                                    break;
                                case 5:
                                    // removed
                                    if( ! (linkCount.GetLinksCount() <= 0 && linkCount.GetPreviousLinksCount() > 0))
                                        linksCountChangePerDomain.remove(domainID);
                                    break;
                                case 6:
                                    //changed
                                    if(linkCount.GetLinksCount() == linkCount.GetPreviousLinksCount())
                                        linksCountChangePerDomain.remove(domainID);
                                    break;                                    
                                case 7:
                                    //Up
                                    if( ! (linkCount.GetLinksCount() > linkCount.GetPreviousLinksCount() && linkCount.GetPreviousLinksCount() > 0))
                                        linksCountChangePerDomain.remove(domainID);
                                    
                                    break;
                                case 8:
                                    //Down
                                    if( ! (linkCount.GetLinksCount() < linkCount.GetPreviousLinksCount() && linkCount.GetLinksCount() > 0))
                                        linksCountChangePerDomain.remove(domainID);

                                    break;
                                default:
                                    break;
                            }
                        }
                    
                    
                        // A row is kept if at least one target domain still has an entry after
                        // pruning; only positive counts add to the totals, so an entry with 0
                        // links keeps the row but adds nothing.
                        boolean oneChange = false;
                        for (int j = 0; j < targetDomains.size(); j++ ){
                            LinksCountChange aux = olA.GetLinksCountChangePerDomain(((TargetDomain)targetDomains.elementAt(j)).GetID());
                            if (aux != null){
                                int count = aux.GetLinksCount();
                                oneChange = true;
                                if (count > 0){
                                    total[j]+=count;
                                }
                            }
                        }
                        if(oneChange){
                            uiIndex++;
                            visibleLinkArrays.add(olA);
                            aLA.SetUIIndex(uiIndex);
                        }
                    }
                }
            }
        }        
        

        // Sorted with the comparator that holds the current sort column, order and target domains.
        Collections.sort(visibleLinkArrays, sortModel);
        updateTotals(total);
        summaryTable.SetValues(total);
        
        // A full model-changed event makes the table re-read the row count and every cell.
        table.tableChanged(new TableModelEvent(table.getTableModel()));
        
        // selectReferrerRow selects the row of the project's chosen referrer. If no row matched, the
        // details for the old selection are cleared.
        selectReferrerRow();
        if (table.getSelectedRow() == -1){
	        clearLinks();
        }
        
        // Saves sort and widths and updates the project's referrer slot for the row that is now
        // selected.
        updateView();
    }
   

    @Override
    public void sortByColumn(int ind) {
        // Only records the column; rows are re-sorted on the next selectRow.
        sortModel.setSortColumn(ind);
    }

    /** Exports the visible rows to the given file, letting the user choose and name the columns first. */
    @Override
    public void exportRowsToCsv(File file) {
	    String delimiter = view.askCsvSeparator();
        ProjectSettings2 settings = mainReport.getProject().getSettings();
        // One option per base column except the index (referrer, rank), then one per target
        // domain; e.g. two target domains give four options.
        LinkTextOption options[] = new LinkTextOption[columnNames.length - 1 + targetDomains.size()];
        for (int i=0; i< options.length; i++) {
            String id;
            String text;
            boolean selected;
            if (i < columnNames.length - 1){
                id = columnNames[i+1];
                // Base column header texts and enabled flags come from settings keyed by "LK" and
                // "LKSelected" plus the column name; target domains always start enabled and use
                // their domain as header text.
                text = settings.getString("LK"+columnNames[i+1], columnNames[i+1]); //$NON-NLS-1$
                selected = settings.getBoolean("LKSelected"+columnNames[i+1], true); //$NON-NLS-1$
            }else{
                // it's a target domain
                int ind = i - columnNames.length + 1;
                TargetDomain td = (TargetDomain)targetDomains.get(ind);
                id = td.GetDomain();
                text = td.GetDomain();
                selected = true;
            }
            options[i] = new LinkTextOption(id, text, selected);
         }
          ExportColumnNames ecn = new ExportColumnNames(options);
          
          ecn.ShowDialog();
        
          // After the dialog returns, each option's header text (held in its URL field) and
          // enabled flag are stored back under the same keys, for target domains keyed by domain
          // name.
          for (int i=0; i< options.length; i++) {
              String id;
              if (i < columnNames.length - 1){
                  id = columnNames[i+1];
              }else{
                  // it's a target domain
                  int ind = i - columnNames.length + 1;
                  TargetDomain td = (TargetDomain)targetDomains.get(ind);
                  id = td.GetDomain();
              }
              settings.setString("LK"+id, options[i].getUrl());
              settings.setBoolean("LKSelected"+id, options[i].isEnabled());
              
           }
        
        
		FileOutputStream fileOutputStream          = null;
		PrintWriter      printWriter               = null;

		try {
			fileOutputStream = new FileOutputStream(file);
			printWriter      = new PrintWriter(fileOutputStream);

	        
	        StringBuffer ou = new StringBuffer();
	
	        // Header line: the texts of the enabled options joined by the chosen delimiter,
	        // without quoting.
	        boolean isFirst = true;
	        for (int i=0; i< options.length; i++) {
	            if(options[i].isEnabled()){
	                if (isFirst){
	                    isFirst = !isFirst;
	                }else{
	                    ou.append(delimiter);                                        
	                }
	                ou.append(options[i].getUrl());       
	            }
	         }
	        printWriter.println(ou);
			
			// One line per visible row, in display order.
			for (int rowIter = 0; rowIter < visibleLinkArrays.size(); rowIter++) {
                isFirst = true; 
				OverviewLinkArray aRow = (OverviewLinkArray)visibleLinkArrays.get(rowIter);
				ou =  new StringBuffer();
                for (int columnIter = 0; columnIter < options.length; columnIter++) {
                    if (options[columnIter].isEnabled()) {
                        if (isFirst){
                            isFirst = !isFirst;
                         }else{
                             ou.append(delimiter);                                        
                         }
                        // A null row ends the export at once; the finally block still closes the
                        // writer and stream.
                        if (aRow == null) {
							return;
						}
                        String cell = null;
                        // Option 0 is the referrer text, option 1 the rank ("-" when negative),
                        // and option k from 2 on the count of target domain k - 2, or "-" when the
                        // row has no entry for it.
                        if (columnIter == 0) {
							cell = String.valueOf(aRow.GetDisplayString());
                        } else if (columnIter== 1) {
                			cell = aRow.GetRank() < 0 ? "-" : Integer.toString(aRow.GetRank()); //$NON-NLS-1$                        
                        }else{
                            //From index 2 --> N, are TargetDomains Columns
                            LinksCountChange linksChange = aRow.GetLinksCountChangePerDomain(((TargetDomain)targetDomains.get(columnIter - 2)).GetID());
                            if (linksChange == null){
                                cell = "-"; //$NON-NLS-1$
                            }else{
                                cell = String.valueOf(linksChange.GetLinksCount());
                            }
                        }                        
                         
                        
                        ou.append(cell);
                    }
				}
				printWriter.println(ou);
			}	           
		} catch (Exception e) {
			AbstractApplication.log(Level.WARNING, Message.Arg(BacklinksView.resourceBundle,"csv.export.error",file.getPath()), e); //$NON-NLS-1$
		} finally {			
			if (printWriter != null) {
				try { printWriter.close(); } catch (Exception e) {}
			}
			if (fileOutputStream != null) {
				try { fileOutputStream.close(); } catch (Exception e) {}
			}
		}
    }

    @Override
    public synchronized void setData(Collection linkArraysList) {
        // allLinkArrays is replaced before the null check, so a null collection leaves an empty
        // vector, never null.
        allLinkArrays = new Vector();
        if (linkArraysList == null){
            return;
        }
        
        Iterator iter = linkArraysList.iterator();
        while (iter.hasNext()) {
            // Every element must be a DomainLinkArray; their inner link arrays are merged into one
            // flat list.
            DomainLinkArray aDLA = (DomainLinkArray)iter.next();
            ArrayList linkArrays = aDLA.GetLinkArrays();
            allLinkArrays.addAll(linkArrays);
        }
    }
    
    @Override
    protected void configureColumns(){
        table = new FixedColumnsTable(new FlatViewModel(), 3);
        summaryTable = new GenericSummaryTable(this);
        // The summary table is tied to the main table's columns and to the border of the index
        // column's fixed header.
        summaryTable.SynchronizeWithTable(table);
    	summaryTable.SychronizeLabelBorderWithColumn(table.GetFixedTableHeader(), COL_INDEX);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.AddMouseListener(new TablePopup.PopupMouseListener(createPopupMenu()));
        table.AddMouseListener(new DetailsDoubleClickListener());
        table.SetHeaderRenderer(new HeaderRenderer());
        table.AddHeaderListener(new ColumnSortListener());
        // Single selection lets getLinkArray and the titles work from one selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    @Override
    protected void buildMainPanel(){
        super.buildMainPanel();
        
        TableRenderer tableRenderer = new TableRenderer();
        
        // One renderer serves the rank and index (Integer), target-domain (LinksCountChange) and
        // referrer (String) columns.
        table.setDefaultRenderer(Integer.class, tableRenderer);
        table.setDefaultRenderer(LinksCountChange.class, tableRenderer);
        table.setDefaultRenderer(String.class, tableRenderer);
       

        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0,0));

        createPopupMenu().add(view.getBrowserOpener());
        createPopupMenu().add(createCategoryMenu());
        createPopupMenu().addSeparator(); 
        createPopupMenu().add(view.getCopyLinkAddress());
        createPopupMenu().addSeparator();
        createPopupMenu().add(buildResizeMenu());
        createPopupMenu().addSeparator(); 
        createPopupMenu().add(view.getExportToCSVAction());
    }
    
    @Override
    protected JComponent createContent() {
        
        // Built once and cached, so later calls return the same panel.
        if (mainComponent != null) {
            return mainComponent;
        }    
        SpecialJPanel panel = new SpecialJPanel();
        panel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
        panel.add(summaryTable, BorderLayout.SOUTH);
        mainComponent = panel;
        return mainComponent;
    }
    
    @Override
    protected Rectangle getRowRect(int row){
        // Union of the first and last cell rectangles gives the whole row's bounds.
        return table.getCellRect(row, 0, true).union(table.getCellRect(row, table.getColumnCount() - 1, true));    
    }
    
    @Override
    protected void updateRows(){
    	table.tableChanged(new TableModelEvent(table.getTableModel()));
    }

    public void activate() {
        view.addEntry(view.getModel().getCondition());
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDescription() {
        return viewName;
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    @Override
    public void loadData() {
        // refreshLimit holds the old target-domain count; the model is rebuilt when the count
        // changes or on the first load, e.g. 3 domains before and 4 now means a new FlatViewModel
        // with one more column.
        int refreshLimit = targetDomains.size();
        
        view.addEntry(view.getModel().getCondition());
        targetDomains = view.getMainReport().getTargetDomains();
        ((DomainLinksComparator)sortModel).setDomains(targetDomains);
        final boolean reloadModel = (refreshLimit != targetDomains.size()) || firstLoad;
        
        this.categories = ((Project)view.getOwner().getProject()).getDatabase().loadKeywords(this);
        
        // Fetching and setData run on the calling thread; only the table work below is posted to
        // Swing.
        setData(view.fetchBacklinks(this, true));
        
        if (reloadModel) {
        	// Reset before posting; while firstLoad is also set, TotalModel returns blank cells
        	// until the task below installs the new model.
        	modelReplaced = false;
        }
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    //run on swing thread

                    // the rows are built from the fetched data and the filters (selectRow)
                    view.refreshOutputFromFilters();
                    if (reloadModel) {
                        FlatViewModel fw = new FlatViewModel();
                        table.setModel(fw);
                        modelReplaced = true;
                        table.tableChanged(new TableModelEvent(fw));
                    }
        			
        			// More than three target domains turns auto-resize off so columns keep their
        			// widths and the table scrolls sideways; otherwise later columns stretch to
        			// fill.
        			if (targetDomains.size() > 3){
        				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        			}else{
        				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        			}
                    // Saved base widths are set first, then applyColumnWidths sets every column
                    // from columnFitMode, so with the default FIT_TO_CONTENT each column ends at
                    // its header text width plus 20.
                    for (int i=0; i< columnWidths.length; i++) {
                    	table.SetColumnWidth(i, columnWidths[i]);
                    }
                    applyColumnWidths(table.getColumnModel(), columnFitMode, table);
   					// An empty table shows the no-data message with the update task when nothing
   					// was fetched, or the no-match message when filters removed every row.
   					if(table.getRowCount() == 0){
	                    if(allLinkArrays == null || allLinkArrays.size() == 0){
	                    	table.SetBackgroundMessage(UserInterface.noDataMessage, ((Project)mainReport.getProject()).getUpdateTask());
	                    }else{
	                    	table.SetBackgroundMessage(UserInterface.noDataFilterMessage, null);
	                    }
   					}else{
   						table.SetBackgroundMessage(null, null);
   					}
   					table.revalidate();
                    selectReferrerRow();
                }
            });
    }

    @Override
    public int getStatus() {
        return -1;
    }
    
    @Override
    public JulianDay getStartDay(){
        return null;
    }
    
    @Override
    public JulianDay getEndDay(){
        return null;
    }
    
    @Override
    public int getCount(){
        return 0;
    }
   
    @Override
    public void clearSelection2() {

    }

    @Override
    public void exportFile(File file) {

    }

    @Override
    public int getColumnIdAt(int criteria) {
        return 0;
    }
    
    @Override
    public int getSelectedCount() {
        // Three base classes minus the index column gives 2.
        return columnClasses.length - 1;
    }

    private static String[] buildColumnNames() {
        // Order must match COL_INDEX, COL_REFERRER, COL_PAGERANK and columnClasses.
        return new String[] {Message.Arg(Application.getResources(),"index"),Message.Arg(Application.getResources(),"referrer"),Message.Arg(Application.getResources(),"pagerank") }; //$NON-NLS-1$,  //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static Class[] buildColumnClasses() {
        return new Class[] {
          String.class,  //index
          String.class,  //referrer
          Integer.class   //pagerank
        };
    }

    
    @Override

    
    public void reset() {
        // The two loads are tried separately, so a failure of the primary load still runs the
        // secondary one.
        try {
            this.mainReport.loadPrimaryResults(this);
        } catch (SQLite.Exception ex) {
            AbstractApplication.log(Level.INFO, getDescription() + " failed to retrieve selected primary target IDs for the current date", ex); //$NON-NLS-1$
        }
        try {
            this.mainReport.loadSecondaryResults(this);
        } catch (SQLite.Exception ex) {
            AbstractApplication.log(Level.INFO, getDescription() + " failed to retrieve selected primary target IDs for the current date", ex); //$NON-NLS-1$
        }
    }
    
    @Override
    protected AbstractDetailsPanel createDetailsPanel(){
        return new DetailsPanel(null, mainReport.getProject(), false);
    }
    
    @Override
    public void refreshData(){
        // Clears all rows and installs an empty model, then clears the details and saves view
        // settings.
        allLinkArrays = new Vector();
        visibleLinkArrays = new Vector();
        table.setModel(new FlatViewModel());
        table.updateUI();
        clearLinks();
        updateView();
    }

    public JComponent getScrollComponent() {
        // Created on first request and reused afterwards.
        if (tableScrollPane == null) {
            tableScrollPane = new CustomScrollPane(totalTable);
        }
        return tableScrollPane;
    }
    
    /**
     * Live widths are reused only when the totals model already exists and, after the first load,
     * the model was replaced; otherwise the saved widths apply, e.g. 400 and 100 on a first load.
     */
    private void updateTotals(int[] value) {
        int col0Width = -1; 
        int col1Width =-1;
        
        if ( this.totalTable.getColumnCount() == 2){
            if (firstLoad == false && modelReplaced == true){
                col0Width = this.totalTable.getColumnModel().getColumn(0).getWidth();                
                col1Width = this.totalTable.getColumnModel().getColumn(1).getWidth();
            }
        }
        
        if (col0Width == -1){
                col0Width = this.totalColumn1Width;
        }
        
        if (col1Width == -1){
            col1Width = this.totalColumn2Width;
        }
        // A new TotalModel is built each time; it pairs value[k] with targetDomains element k, so
        // the array must be at least as long as... no longer than the target domain list, and
        // sorts its rows with totalSorter.
        this.totalTable.setModel(new TotalModel(value, this.targetDomains, this.totalSorter));
        this.totalTable.revalidate();
        this.totalTable.getColumnModel().getColumn(0).setWidth(col0Width);
        this.totalTable.getColumnModel().getColumn(0).setPreferredWidth(col0Width);
        this.totalTable.getColumnModel().getColumn(1).setWidth(col1Width);
        this.totalTable.getColumnModel().getColumn(1).setPreferredWidth(col1Width);
        
    }
    
    /**
     * Width of the table's vertical scroll bar, or 0 when it is not visible.
     */
    @Override
    public int getVerticalScrollBarWidth(){
    	if (table.GetScroll().getVerticalScrollBar().isVisible() == false){
    		return 0;
    	}
    	return table.GetScroll().getVerticalScrollBar().getWidth();
    }
    
    /**
     * Sets every column of the model, target-domain columns included. FIT_TO_CONTENT uses the
     * header text width in the header font plus 20, e.g. an 80 pixel header gives 100; unknown
     * modes keep LARGE_WIDTH.
     */
    public void applyColumnWidths(TableColumnModel columnModel, int fitMode, JTable table){
        int width = LARGE_WIDTH;
        int colWidth;
        Font headerFont = table.getTableHeader().getFont();
        
        for (int j=0; j< columnModel.getColumnCount(); j++) {
        	width = LARGE_WIDTH;
			switch (fitMode) {
				case FIT_TO_CONTENT :
	            	String header = table.getColumnName(j);
					colWidth = table.getTableHeader().getFontMetrics(headerFont).stringWidth(header);                    
					width = colWidth + 20;
				
				break;
				case RESIZE_LARGE :
					width = LARGE_WIDTH;
				break;
				case RESIZE_MEDIUM :
					width = MEDIUM_WIDTH;
				break;
				case RESIZE_SMALL :				
					width = SMALL_WIDTH;
				break;
			}
			columnModel.getColumn(j).setWidth(width);
			columnModel.getColumn(j).setPreferredWidth(width);
        }
    	
    	table.revalidate();
    }
    
    private JMenu buildResizeMenu() {
        JMenu rm = new JMenu(Message.Arg(AbstractApplication.getResources(),"menu.resize")); //$NON-NLS-1$
        
        AbstractUserInterface.configureMenuMargin(rm);
        
        JMenuItem fit = new JMenuItem(Message.Arg(AbstractApplication.getResources(),"item.fit")); //$NON-NLS-1$
        JMenuItem large = new JMenuItem(Message.Arg(AbstractApplication.getResources(),"item.large")); //$NON-NLS-1$
        JMenuItem medium = new JMenuItem(Message.Arg(AbstractApplication.getResources(),"item.medium")); //$NON-NLS-1$
        JMenuItem small = new JMenuItem(Message.Arg(AbstractApplication.getResources(),"item.small")); //$NON-NLS-1$
        
        // Each item stores its mode in columnFitMode before resizing, so the next load applies the
        // same mode again.
        fit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				columnFitMode = FIT_TO_CONTENT;
				applyColumnWidths(table.getColumnModel(), FIT_TO_CONTENT, table);
			}
        });
        large.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				columnFitMode = RESIZE_LARGE;
				applyColumnWidths(table.getColumnModel(), RESIZE_LARGE, table);
			}
        });
        medium.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				columnFitMode = RESIZE_MEDIUM;
				applyColumnWidths(table.getColumnModel(), RESIZE_MEDIUM, table);
			}
        });
        small.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				columnFitMode = RESIZE_SMALL;				
				applyColumnWidths(table.getColumnModel(), RESIZE_SMALL, table);
			}
        });

		rm.add(fit);
		rm.add(large);
		rm.add(medium);
		rm.add(small);
		
		return rm;
    }
    
    @Override
    public void showPopup(MouseEvent evt) {
        // Acts only on a popup trigger with at most one selected row; the row under the cursor
        // becomes the selection so popup actions target it, and a click outside any row does
        // nothing.
        if ((table.getSelectedRowCount() > 1) || !evt.isPopupTrigger()){
            return;
        }
        Point cursorPoint = evt.getPoint();

        int row = table.rowAtPoint(cursorPoint);

        if (row < 0){
           return;
        }
        
        table.clearSelection();
        table.getSelectionModel().addSelectionInterval(row, row);
        
    }
    
    /**
     * Returns either this label, for text and number cells, or a new RankChangePanel for the rank
     * and target-domain cells and for null or out-of-range cells.
     */
    class TableRenderer extends JLabel implements TableCellRenderer {
        public TableRenderer() {
            setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color fontC = table.getForeground();
            Color backC = ReportRenderer.getRowBackground(row, table);
            
            // Only non-null values for rows present in visibleLinkArrays are drawn as data; all
            // other cells get the eraser panel at the end.
            if (value != null && visibleLinkArrays.size() -1 >= row) {
                LinkArray la = (LinkArray)visibleLinkArrays.get(row);

                if (value instanceof Integer) {
                    Integer val = (Integer)value;
                    setHorizontalAlignment(RIGHT);
	                // -1 shows the "n.a" text and 0 shows "-", except in the rank column where 0
	                // is printed.
	                if (val.intValue() == -1){
	                	setText(Message.Arg(Application.getResources(),"n.a")); //$NON-NLS-1$
	                }else if (val.intValue() == 0 && column != 2){
	                	setText("-"); //$NON-NLS-1$
	                }else{
	                    setText(value.toString()); 
	                }
	                    
                    if (row < visibleLinkArrays.size()) {
                        LinkArray aLA = (LinkArray)visibleLinkArrays.elementAt(row);
                        switch (column) {
                            case COL_PAGERANK:
                                setHorizontalAlignment(CENTER);
                                // In rank color mode the background comes from the rank and the
                                // text from its inverted color, used only when that text color is
                                // not null; otherwise only the text takes the rank color.
                                if (Application.GetRankColorMode() && val.intValue() != -1) {
                                    Color back = Application.GetColorForPR(val);
                                    Color fore = Application.GetInvertedRankColor(val);
                                    if (fore != null) {
                                        fontC = fore;
                                        backC = back;
                                    }
                                }else{
                                	fontC = Application.GetColorForPR(val);
                                	backC = ReportRenderer.getRowBackground(row, table);
                                }

                                RankChangePanel aRankChangePanel = new RankChangePanel();
				                aRankChangePanel.SetChange(null,null);
                                aRankChangePanel.SetClearFont();
			                    
				                if(isSelected){
				                    aRankChangePanel.setTextColor(table.getSelectionForeground());
				                    aRankChangePanel.SetBackgroundColor(table.getSelectionBackground());
				                }else{
				                    aRankChangePanel.SetBackgroundColor(backC);
				                    aRankChangePanel.setTextColor(fontC);
				                }
                                aRankChangePanel.SetPosition(aLA.GetRank());
                                int date = aLA.GetDateOfPreviousRank();
                                String toolTip = null;
                                // The tooltip shows the last change date only when the stored
                                // Julian day number is above 0.
                                if (date > 0){
	                                toolTip = Message.Arg(Application.getResources(),"last.change.date") +
	                                		 " " + //$NON-NLS-1$
	                                		 Application.ISODateFormat.format(new JulianDay(date).GetGregorianDate());
                                }
                                
                                ImageIcon ic = IconSet.getRankChangeIcon(aLA.GetRank(), aLA.GetPreviousRank());
                                if (ic != null){
                                    // The change text is the absolute rank difference, e.g. rank 3
                                    // and previous rank 5 shows "2", shown only when an icon
                                    // exists.
                                    aRankChangePanel.SetChange(ic, Integer.toString(Math.abs(aLA.GetRank() - aLA.GetPreviousRank())));
                                }
	                                
                                aRankChangePanel.SetToolTip(toolTip);
                                setToolTipText(toolTip);
	                                
                                return aRankChangePanel;                            
                        default:
                            // An integer in a target-domain column takes that domain's color.
                            if (column >= columnNames.length){
                                fontC = ((TargetDomain)targetDomains.get(column - columnNames.length)).GetColor();
                            }
                            break;
                        }
                    }
                } else if (value instanceof LinksCountChange) {
                    LinksCountChange linksCountChange = (LinksCountChange)value;
                    RankChangePanel aRankChangePanel = new RankChangePanel();
                    aRankChangePanel.SetChange(null,null);
                    aRankChangePanel.SetClearFont();
                        
                        if(isSelected){
                            aRankChangePanel.setTextColor(table.getSelectionForeground());
                            aRankChangePanel.SetBackgroundColor(table.getSelectionBackground());
                        }else{
                            aRankChangePanel.SetBackgroundColor(backC);
                            aRankChangePanel.setTextColor(fontC);
                        }
                        
                        //draw the numbers column
                        if (linksCountChange.GetLinksCount() > 0){
                            aRankChangePanel.SetPosition(linksCountChange.GetLinksCount());
                        }else{ //no links. put a eraser
                            aRankChangePanel.SetPosition(-1, ""); //$NON-NLS-1$
                            aRankChangePanel.SetChange(IconSet.eraserIcon, ""); //$NON-NLS-1$
                        }
                      
                        //draw the arrow and the difference column
                        ImageIcon ic = IconSet.getLinksChangeIcon(linksCountChange.GetLinksCount(), linksCountChange.GetPreviousLinksCount());
                        if (ic != null){
                            if ( linksCountChange.GetPreviousLinksCount() > 0 ){                            
                                int difference = Math.abs(linksCountChange.GetLinksCount() - linksCountChange.GetPreviousLinksCount());
                                aRankChangePanel.SetChange(ic, difference > 0? Integer.toString(difference): ""); //$NON-NLS-1$
                            }else{ //number of previous links was 0. Will show the up or down arrow, but no number
                                aRankChangePanel.SetChange(ic, ""); //$NON-NLS-1$
                            }
                        }else{
                            //no change icon: put eraser
                            aRankChangePanel.SetPosition(-1, ""); //$NON-NLS-1$
                            aRankChangePanel.SetChange(IconSet.eraserIcon, ""); //$NON-NLS-1$                            
                        }
	                        
                        aRankChangePanel.SetToolTip(null);
                        setToolTipText(null);
                        return aRankChangePanel; 
                } else if (value instanceof String) {
                    // The referrer text takes the row's own foreground color.
                    if (column == COL_REFERRER) {
                        fontC = la.GetForegroundColor();
                    }
                    setHorizontalAlignment(LEFT);
                    setText((String)value);
                }

                if (column == COL_INDEX){
                    setHorizontalAlignment(RIGHT);
                }
                if (isSelected) {
                    setForeground(table.getSelectionForeground());
                    setBackground(table.getSelectionBackground());
                } else {
                    setForeground(fontC);
                    setBackground(backC);
                }
                                               
                return this;
            }else{ //table empty
                
	                // A new eraser panel keeps empty or null cells drawn in the row's normal
	                // background.
	                RankChangePanel aRankChangePanel = new RankChangePanel();
	                aRankChangePanel.SetPosition(-1, ""); //$NON-NLS-1$
	                aRankChangePanel.SetChange(IconSet.eraserIcon, ""); //$NON-NLS-1$
	                aRankChangePanel.SetClearFont();
	                if(isSelected){
	                    aRankChangePanel.setForeground(table.getSelectionForeground());
	                    aRankChangePanel.SetBackgroundColor(table.getSelectionBackground());
	                }else{
	                	aRankChangePanel.SetBackgroundColor(ReportRenderer.getRowBackground(row, table));
	                	aRankChangePanel.setForeground(fontC);
                    }
                    return aRankChangePanel;
            }            
        }
    }

    class DetailsDoubleClickListener extends MouseAdapter {
        /**
         * @param evt the mouse event
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent evt) {
            // Single clicks are ignored; a double click opens the contact details.
            if (evt.getClickCount() < 2) {
                return;
            }
            view.showContactDetails();
        }
    }

    class ColumnSortListener implements TreeSortListener {
        public void sortChanged(SortEvent evt) {
            int columnIndex = evt.getColumn();
            // The index column is not sortable.
            if (columnIndex == 0){
                return;
            }

            sortModel.setSortColumn(columnIndex);
            
            // Rebuilds and re-sorts the rows with the current link-type filter so the new sort
            // column takes effect at once.
            selectRow(view.getDisplayFilterCombo().getSelectedIndex());  //the selected link type filter
            
            MouseEvent me = evt.getMouseEvent();
            if (me != null && me.getSource() instanceof JTableHeader) {
                JTableHeader header = (JTableHeader)me.getSource();
                header.repaint();
            }
        }
    }

    class HeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader header = table.getTableHeader();
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            // Only the column that sortModel sorts on gets an ascending or descending icon.
            if (column == sortModel.getSortColumn()) {
                if(sortModel.isAscending()){
                    setIcon(IconSet.sortAscendingIcon);
                }else{
                    setIcon(IconSet.sortDescendingIcon);
                }
            } else {
                setIcon(null);
            }
            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));  //$NON-NLS-1$
            setToolTipText(getText());
            return component;
        }
    }
    

    class TotalHeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            JTableHeader header = table.getTableHeader();

            // The sort icon follows totalSorter, which HeaderSortListener changes on header
            // clicks.
            if (column == BacklinksOverviewOutputPanel.this.totalSorter.getSortColumn()) {
                if (BacklinksOverviewOutputPanel.this.totalSorter.isAscending()){
                    setIcon(IconSet.sortAscendingIcon);
                }else{
                    setIcon(IconSet.sortDescendingIcon);
                }
                
            } else {
                setIcon(null);
            }
            this.setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
            return c;
        }
    }
    
    class TotalTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Color backgroundColor = ReportRenderer.getRowBackground(row, table);

            // Converts the view column to the model column, so the right cell type is assumed even
            // if columns are moved.
            int visualIndex = table.convertColumnIndexToModel(column);
            if (visualIndex == 1) {
                // Model column 1 holds a TotalRow, whose toString gives its count; unselected
                // cells take the target domain's color.
                TotalRow totalRow = (TotalRow)value;
                if (!isSelected) {
                    setBackground(backgroundColor);
                    if ( totalRow != null && totalRow.domain != null){
                        setForeground(totalRow.domain.GetColor());
                    }
                }
                this.setHorizontalAlignment(SwingConstants.CENTER);
                setBorder(BorderFactory.createEmptyBorder());
            
            } else if (visualIndex == 0) {
                if (!isSelected) {
                    setBackground(backgroundColor);
                    // Model column 0 holds the TargetDomain itself, colored with its own color
                    // when not selected.
                    TargetDomain domain = (TargetDomain)value;
                    if (domain != null){
                        setForeground(domain.GetColor());
                    }
                }
                
                setHorizontalAlignment(SwingConstants.LEFT);
                setBorder(BorderFactory.createEmptyBorder(0,3,0,0));
            }
            return c;
        }
    }
 

class HeaderSortListener extends MouseAdapter{
    /** dynamic column total sorter */
    private TotalRowComparator sorter;
    private JTable table;

    public HeaderSortListener(TotalRowComparator aSorter, JTable aTable) {
        super();
        sorter = aSorter;
        this.table = aTable;
        table.getTableHeader().addMouseListener(this);
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        // The clicked column becomes the sort column and the existing TotalModel is sorted in
        // place; no new model is built.
        JTableHeader header = (JTableHeader)e.getSource();
        int columnIndex = header.columnAtPoint(e.getPoint());
        sorter.setSortColumn(columnIndex);
        ((TotalModel)table.getModel()).Sort(sorter);
        table.revalidate();
        header.repaint();
    }
    
}


class TotalModel extends AbstractTableModel{
    private Vector mTotalValues;

    /**
     * values[i] is paired with columns element i; a null array is rejected, and rows are sorted at
     * once with the given comparator.
     */
    public TotalModel(int[] values, Vector columns, TotalRowComparator sorter) {       
        if (values == null){
            throw new IllegalArgumentException("Null argument not allowed"); //$NON-NLS-1$
        }
        mTotalValues = new Vector();
        for (int i = 0 ; i< values.length ;i++){
            TotalRow aRow = new TotalRow((TargetDomain)columns.get(i),values[i]);
            mTotalValues.add(aRow);
        }
        Collections.sort(mTotalValues,sorter);
    }
    
    public void Sort(TotalRowComparator comparator){
        Collections.sort(mTotalValues,comparator);        
    }
    
    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return mTotalValues.size();
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    public Object getValueAt(int row, int column) {
        // Blank cells until the model is first installed, while firstLoad is set and modelReplaced
        // is still false.
        if (firstLoad && !modelReplaced){
            return null;    
        }
        if (column == 0){
            return (((TotalRow)mTotalValues.elementAt(row)).domain); 
        }
        return (mTotalValues.elementAt(row)); 
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0){
            return Message.Arg(Application.getResources(),"asd.targets"); //$NON-NLS-1$
        }
        return Message.Arg(Application.getResources(),"total.links"); //$NON-NLS-1$
    }
}

    /**
     * Pairs a target domain with its link total; toString returns the total, which the total
     * column displays.
     */
    static class TotalRow{
    private TargetDomain domain;
    private int count;
    
    public TotalRow(TargetDomain dom, int val) {
        super();
        this.domain= dom;
        count = val;
    }
    
    @Override
    public String toString() {
        return Integer.toString(count);
    }

}


class TotalRowComparator extends ColumnDescriptor {

    public TotalRowComparator() {
        super();
    }
    
    @Override
    protected int compareColumn(Object obj1, Object obj2, int columnIndex, boolean order) {
        TotalRow r1 = (TotalRow)obj1;
        TotalRow r2 = (TotalRow)obj2;
        
        int result = 0;
        switch (columnIndex) {
            case 0: 
                result = r1.domain.GetDomain().compareToIgnoreCase(r2.domain.GetDomain());
                break;
            case 1: // comparing total column
                // Compares second minus first, so ascending order lists larger totals first, e.g.
                // counts 10 and 4 give -6 and the 10 row comes first; any other column compares
                // equal.
                result = r2.count - r1.count;
                break;
        }

        // A false order flips the sign, reversing either column's order.
        return order ? result : -result;
    }
    
}//end TotalRowComparator


class FlatViewModel extends AbstractTableModel {
    /**
     * Three base columns plus one per target domain, e.g. two domains give five columns.
     */
    public int getColumnCount() {
        //plus nr target domains
        return columnClasses.length + targetDomains.size();
    }

    public int getRowCount() {
        return (visibleLinkArrays == null) ? 0 : visibleLinkArrays.size();
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        if (column< columnClasses.length){ 
            return columnClasses[column];
        }
        
        return LinksCountChange.class;
    }

    public Object getValueAt(int row, int column) {
        if (visibleLinkArrays == null) {
            return null;
        }
        // Out-of-range rows give null, which the renderer draws as an empty eraser cell.
        if (row < 0 || row > visibleLinkArrays.size() -1) {
            return null;
        }
        
        OverviewLinkArray aLinkArray = (OverviewLinkArray)visibleLinkArrays.get(row);
        
        switch (column) {
            case 0:
                // A 1-based row number; it is boxed as an Integer, so the renderer's integer
                // branch draws it.
                return (row + 1);
            case 1:
                return aLinkArray.GetDisplayString();
            case 2:
                return (int)aLinkArray.GetRank();
            default:
                //returns Target Domains Values
                int ind = column - columnNames.length;
                if (ind >= targetDomains.size()){
                    return null;
                }
                
                return aLinkArray.GetLinksCountChangePerDomain(((TargetDomain)targetDomains.get(ind)).GetID().intValue());
        }
    }

    @Override
    public String getColumnName(int column) {
        if (column < columnNames.length){
           return columnNames[column]; 
        }
        
        return ((TargetDomain)targetDomains.get(column - columnNames.length)).GetDomain();
    }
}


}
