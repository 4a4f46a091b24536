/*
 * Shows a project's backlinks as a flat Swing table with one row per referrer, together with
 * summary totals, ratios and chart data. setData flattens the fetched domain groups into
 * sourceLinks. selectRow filters that list with the view's text, rank-change, category and display
 * filters, copies each surviving referrer with only its kept links into displayedLinks, sorts the
 * result with sortModel and computes the statistics. FlatViewModel and TableRenderer read
 * displayedLinks directly, so after that vector changes the table only needs a tableChanged event.
 * Column ids differ from UI positions: visibility, order and widths live in columns and are saved
 * to project settings keyed by id. Two CSV exports write the displayed data, one line per referrer
 * or one line per link.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.PopupHandlers;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SelectableTableModel;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IdCollector;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * BacklinksTableOutputPanel displays backlinks in a table.
 */
public class BacklinksTableOutputPanel extends
		AbstractBacklinksOutputPanel {
	
	/**
	 * Created in configureColumns. buildMainPanel, the listeners and the column methods all work
	 * on it, so they rely on configureColumns having run first.
	 */
	private JTable table;
	
	/**
	 * All LinkArrays collected from result
	 */
    private Vector sourceLinks;  
    
    /**
     * Current subset of links displayed. Sorted LinkArray
     */
    private Vector displayedLinks;
    
    /**
     * Returned by getDescription and used as the prefix of reset's log messages.
     */
    private static final String VIEW_NAME = "Backlinks table view OutputPanel";
    
    /**
     * Column ids. They index the column arrays in createColumns, the columnWidths arrays and the
     * setting keys, and FlatViewModel switches on them. They are not UI positions, and
     * getColumnIdAt maps one to the other.
     */
    private static final int COL_INDEX = 0;
    private static final int COL_REFERRER = 1;
    private static final int COL_PAGERANK = 2;
    private static final int COL_ALEXA_RANK = 3;
    private static final int COL_QUALITY_RATIO = 4;
    private static final int COL_OUTBOUND_LINKS = 5;
    private static final int COL_BACKLINKS = 6;
    private static final int COL_ADDED = 7;
    private static final int COL_REMOVED = 8;
    private static final int COL_NORMAL = 9;
    private static final int COL_NOFOLLOW = 10;
    /**
     * The highest id, so ids run from 0 to 11. The twelve-slot width arrays and the twelve headers
     * in createColumns rely on this range.
     */
    private static final int COL_MOZ_RANK= 11;

    /**
     * Formats ratios and quality values with exactly two decimals, so 12.5 becomes "12.50" and
     * 0.333 becomes "0.33".
     */
    private final static NumberFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");
    
    /**
     * The column id is appended to these prefixes: column 3's visibility is stored under
     * Backlinks.ColumnIsSelected3 and its UI position under Backlinks.ColumnUIIndex3.
     */
    public static final String COLUMN_SELECTED_KEY = "Backlinks.ColumnIsSelected";
    public static final String COLUMN_UI_INDEX_KEY = "Backlinks.ColumnUIIndex";
    
    /**
     * One entry per column id, indexed by that id. It is built once per panel, FlatViewModel is
     * created from it, and clearSelection2 replaces its entries in place.
     */
    private TableColumnInfo[] columns = createColumns();
    
    /**
     * Localized titles in column id order. exportRowsToCsv uses entries 1 to 10, leaving out the
     * index and mozRank, both as default header text and as suffixes of its setting keys.
     */
    public static String[] columnTitles = {
    	Message.Arg(Application.getResources(),"index"),
        Message.Arg(Application.getResources(),"referrer"),
    	Message.Arg(Application.getResources(),"pagerank"), 
    	Message.Arg(Application.getResources(),"alexarank"),
    	Message.Arg(Application.getResources(),"qualityratio"),
    	Message.Arg(Application.getResources(),"link.outbound"), 
    	Message.Arg(Application.getResources(),"backlinks"),
        Message.Arg(Application.getResources(),"added"),
        Message.Arg(Application.getResources(),"removed"),
        Message.Arg(Application.getResources(),"normal"),
        Message.Arg(Application.getResources(),"url.nofollow"),
        "mozRank"
    };
    
	/**
	 * Message keys for the header of exportFile, in the same order as the eleven fields it writes
	 * on each line, from the added date through the target URL to mozRank.
	 */
	static final String[] exportColumnKeys = {
		"date.added", "referrer", "pagerank", "alexarank", "qualityratio", "kw.tab.title", "kw.tab.link", "link.text", "detailspanel.nofollow", "prj.url", "mozRank",
	};

	/**
     * Creates the backlinks table panel.
     * 
     * @param owner - toolPanel for that panel
     * @param view - the backlinks view
     */
    public BacklinksTableOutputPanel(ToolPanelBase owner, BacklinksView view){
        // Field initializers such as columns run after this super call returns and before the
        // statements below.
        super(owner, view);
        
        sourceLinks  = new Vector();
        displayedLinks = new Vector();
        
        // updateView persists this comparator's sort column and direction, and HeaderClickListener
        // and sortByColumn change its column.
        sortModel = new LinkArrayComparator (true);
        
        // Eleven labels, in the same order as the values selectRow passes to
        // referrersDetails.SetValues: distinct domains, IPs and C blocks, three ratios, the
        // nofollow count, then links to the home page, links to other pages and their two
        // percentages.
        String[] labels = {
           Message.Arg(Application.getResources(),"total.dif.domains"), 
           Message.Arg(Application.getResources(),"total.dif.ips"), 
           Message.Arg(Application.getResources(),"total.dif.cblock"), 
           Message.Arg(Application.getResources(),"total.ratio.refperback"), 
           Message.Arg(Application.getResources(),"total.ratio.refperuniqueip"), 
           Message.Arg(Application.getResources(),"total.ratio.uniqueipperdom"),
		   Message.Arg(Application.getResources(),"nofollow.links")+":",
		   
		   Message.Arg(AbstractApplication.getResources(),"links.to.homepage")+":",
		   Message.Arg(AbstractApplication.getResources(),"links.to.other")+":",
		   Message.Arg(AbstractApplication.getResources(),"percent.links.to.homepage")+":",
		   Message.Arg(AbstractApplication.getResources(),"percent.links.to.other")+":",
        };
        referrersDetails = new GeneralReferrersDetails(labels);
    }
    
	@Override
	public JTable getTable() {
		return table;
	}
	
    /* (non-Javadoc)
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#refreshView()
	 */
	@Override
	public void refreshView() {
		// Drops every row without notifying the table model, then sets firstLoad as loadData does.
		sourceLinks = new Vector();
		displayedLinks = new Vector();
        
        firstLoad = true;
	}

    /* (non-Javadoc)
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#selectReferrerRow()
	 */
	@Override
	public void selectReferrerRow() {
        
        // Selects the first displayed row whose referrer equals one of the project's referrer
        // URLs or whose domain is a referrer host, scrolls to it and stops.
        // With no referrer URLs it only clears the selection. Rows whose URL can't be parsed are
        // skipped.
        DomainParser[] parsers = ((Project)getProject()).getReferrerUrls();
        HashSet hosts = ((Project)getProject()).getReferrerHosts();
        
        if(parsers == null || parsers.length < 1) {
            table.getSelectionModel().clearSelection();
            return;
        }
        
        // Wrapping the array in a list lets contains compare each row's parser against every
        // referrer URL, so matching depends on DomainParser.equals.
        List list = Arrays.asList(parsers);
        
        for (int index = 0; index < displayedLinks.size(); index ++) {
            LinkArray larray = (LinkArray) displayedLinks.get(index);
            
            DomainParser tmp = null;
            try{
                tmp = new DomainParser( larray.GetURL(), larray.GetDomain() );
            }catch (MalformedURLException e){
                continue;
            }
            
            if( list.contains(tmp) || hosts.contains(larray.GetDomain()) ){
                // With the SINGLE_SELECTION mode set in configureColumns, addSelectionInterval
                // replaces any earlier selection, so only this row stays selected.
                table.getSelectionModel().addSelectionInterval(index, index);
                scrollRowToVisible(index);
                break;
            }
        }
        
    }

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#updateView()
	 */
	@Override
	public void updateView() {
        // The sort column id and direction are stored on every call, so a reload sorts the same
        // way. Widths and the column layout are saved only while the view is shown.
        view.getMainReport().getProject().getDatabase().setIntSetting("MainReport.ColumnSort", sortModel.getSortColumn());
        view.getMainReport().getProject().getDatabase().setBooleanSetting("MainReport.ColumnSortOrder", sortModel.isAscending());
    
        if (view.isShown()) {
            saveColumnWidths(); 
            saveColumnSettings();
        }
	    
    	// Called for its side effect of storing the selected referrer as referrer URL 0. The
    	// returned URL is discarded.
    	getThirdTitle();
	}

    /* (non-Javadoc)
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#updateSort()
	 */
	@Override
	public void updateSort() {
    
        // The parent's sort update runs first. The rest of this method rebuilds the table model
        // from the stored column layout and widths.
        super.updateSort();
    
        // Indexed by column id, not by UI position. The defaults are 30 for the index column, 400
        // for the referrer, 150 for outbound links and 50 for all others.
        int[] columnWidths = new int[12];
        columnWidths[0] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth0", 30);
        columnWidths[1] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth1", 400);
        columnWidths[2] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth2", 50);
        columnWidths[3] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth3", 50);
        columnWidths[4] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth4", 50);
        columnWidths[5] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth5", 150);
        columnWidths[6] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth6", 50);
        columnWidths[7] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth7", 50);
        columnWidths[8] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth8", 50);
        columnWidths[9] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth9", 50);
        columnWidths[10] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth10", 50);
        columnWidths[11] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth11", 50);
    
        // Visibility defaults to true and position defaults to the column's own id, so a project
        // with no stored settings shows all twelve columns in id order, the referrer among them.
        for (int i = 0; i < columns.length; ++i) {
            boolean v = mainReport.getProject().getDatabase().getBooleanSetting(COLUMN_SELECTED_KEY + columns[i].getColumnId(), true);
            int p = mainReport.getProject().getDatabase().getIntSetting(COLUMN_UI_INDEX_KEY + columns[i].getColumnId(), columns[i].getColumnId());
            columns[i].setPosition(p);
            columns[i].setVisible(v);
        }
    
        // Stored positions can leave gaps where hidden columns used to sit. The visible ones are
        // renumbered 0 to n-1 before the model is built from them.
        applyColumnOrder();
        // With JTable's default column auto-creation, a new model rebuilds the column model, so
        // the widths have to be applied after this call.
        table.setModel(new FlatViewModel());
    
        for (int col = 0; col < table.getColumnModel().getColumnCount(); ++col) {
            int cw = getColumnIdAt(col);
            // A result of -1 means no visible column sits at that position. Such a column keeps
            // whatever width the new column model gave it.
            if (cw != -1) {
                table.getColumnModel().getColumn(col).setPreferredWidth(columnWidths[cw]);
                table.getColumnModel().getColumn(col).setWidth(columnWidths[cw]);
            }
        }
    
        view.getSummaryTable().RefreshTableStructure();
        view.restoreDividerLocation();
    }
	
    /* (non-Javadoc)
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#getLinkArray()
	 */
	@Override
	public LinkArray getLinkArray(){
        // getSelectedRow returns -1 when nothing is selected, and rows outside displayedLinks are
        // rejected, so null means no valid selection.
        int rowIndex = table.getSelectedRow();
        if(rowIndex >= 0 && rowIndex < displayedLinks.size()) {
           return (LinkArray) displayedLinks.get(rowIndex);
        }
        return null;
    }
	
	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#getSelectedObject()
	 * @return object selected or null
	 */
	@Override
	public Object getSelectedObject(){
         return getLinkArray();
    }
    
    @Override
    protected ArrayList getReferrers(){
    	// A new list that holds the same LinkArray objects, so callers can change the list without
    	// changing the rows the table shows.
    	return new ArrayList(displayedLinks);  // list of LinkArray
    }

	@Override
	public String getFirstTitle() {
        // Null when no row is selected. getSecondTitle returns the selected row's domain on the
        // same terms.
        LinkArray la = getLinkArray();
        
        if(la != null){
        	return la.GetDisplayString();
        }
        else
            return null;
	}

	@Override
	public String getSecondTitle() {
        LinkArray la = getLinkArray();
        
        if(la != null){
        	   return la.GetDomain();
           
        }
        else
            return null;
        
	}

	@Override
	public String getThirdTitle() {
		// Besides returning the URL, this stores the selected referrer as referrer URL 0 of the
		// project. IP hosts are stored with a null domain. selectReferrerRow later matches against this,
		// which is why callers invoke it only for this side effect. The slot is allocated even
		// when parsing fails, and then null is returned.
		LinkArray la = getLinkArray();
		
		if(la == null){
			return null;
		}
		((Project)view.getMainReport().getProject()).allocateReferrerUrls(1);
		
		DomainParser parser = null;

		try {
			parser = new DomainParser(la.GetURL(), la.GetDomain());
			((Project)view.getMainReport().getProject()).setReferrerUrl((parser.isIp() ? null : parser.getDomain()), parser.getPath(), 0);
		}catch (MalformedURLException e) {
		    // A parse failure is only logged at INFO. The slot allocated above stays in place and
		    // null is returned.
		    Application.log(Level.INFO,
				"RefreshSelectedInput failed to parse url for domain " + la.GetDomain() + " path " + la.GetURL(),
				e);
		}
		
		return parser == null ? null : parser.getFullUrl();
	}
	
    /**
     * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#selectRow(int)
     */
    @Override
    public synchronized void selectRow(int mode) {
    	
        // Called with the display mode; HeaderClickListener passes the display filter combo's
        // selected index. The method is synchronized with setData, so sourceLinks cannot be
        // replaced while this loop reads it. displayedLinks is replaced at the start, and the
        // model is notified only near the end.
        displayedLinks = new Vector();
        
        // With no source list, only the no-data message and the project's update task are set up;
        // no statistics or summary values are computed.
        if (sourceLinks == null){
            scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
            scrollPane.SetUpdateAction(((Project)getProject()).getUpdateTask());
            return;
        } else {
            // Called before the loop reads any of the view's filters.
            view.applyPendingSettings();
        }
        
        int totalOutbounds  = 0;
        int totalBackLinks = 0;
        int totalAdded = 0;
        int totalRemoved = 0;
        int totalNormal = 0;
        int emptyReferrers = 0;
        int totalNoFollow = 0;
		int topUrl = 0;
		int otherUrls = 0;
		
		// One counter for each PageRank value from 0 through 10, indexed by the rank itself. A
		// negative rank is not counted.
		int[] stats = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        
        
        //IntHashTable for storing category info
        IntHashTable catTable = new IntHashTable();
        // These three sets count distinct IPs, C blocks and domain ids, but only for displayed
        // referrers that still have normal or added links.
        HashSet cBlocks = new HashSet();
        HashSet ips = new HashSet();
        HashSet domains = new HashSet();
        
        // Link counts per target page id and per target domain id. They feed the top pages and top
        // domains, and take only kept links whose status is 0 or 2.
        IdCollector pageIds = new IdCollector();
        IdCollector domainIds = new IdCollector();
        
        int showIndex = 0;
        // Walks sourceLinks from the end. displayedLinks is sorted afterwards, so the order only
        // affects showIndex, which numbers the shown referrers in this reverse order starting at
        // 1.
        for (int i = sourceLinks.size() -1; i >= 0; i--) {
            final LinkArray linkArray = (LinkArray) sourceLinks.get(i);          
        
            //test whether selected referrer domain corresponds to the search string
	        if (view.getFilterComponent().GetSelectedCriteria() == 0)
	           if (!view.matchesFilterText(linkArray.GetDomain()))
			   	  continue;
            
            //test whether the referrer URL corresponds to the search string
	        if(view.getFilterComponent().GetSelectedCriteria() == 1) 
	            if (!view.matchesFilterText(linkArray.GetURL()))  
	                continue;
	        
	        //rank change
	        if(!view.matchesRankChange(linkArray))
	            continue;
		   
            //test for appropriate category
			if( view.getCategoryFilter().GetSelectedCategory() != null && view.getCategoryFilter().GetSelectedCategory().GetId() != -2 ){
				// Category filtering is skipped when no category is selected or its id is -2.
				// Otherwise both the page's and the domain's category ids go to matchesCategory.
				if (!matchesCategory( 
					   linkArray.GetReferrerURLInfo().GetCategoryID().intValue(),
					   linkArray.GetReferrerDomain().GetCategoryID().intValue(),
					   view.getCategoryFilter().GetSelectedCategory(), 
					   view.getCategoryFilter().GetReferrerCategories() )) {
					continue;
				}
			}
	        
	                             
            // Per-referrer mode filters. Each mode keeps: 1 referrers with normal links; 2 those
            // with added links but no normal or removed ones; 3 any added; 4 any removed; 5 no
            // normal and no added; 6 any added or removed; 7 text links; 8 image links; 9 nofollow
            // links. Any other mode, 0 included, keeps every referrer.
            switch (mode) {
                case 1:
                    if (linkArray.GetNormal() == 0) continue;
            		break;
            	case 2:
                    if ((linkArray.GetNormal() > 0) || (linkArray.GetRemoved() > 0) || (linkArray.GetAdded() <= 0)) continue;
                    break;
                case 3:
                    if (linkArray.GetAdded() == 0) continue;
                    break;
                case 4:
                    if (linkArray.GetRemoved() == 0) continue;
                    break;
                case 6:
                    if ((linkArray.GetAdded() <= 0) && (linkArray.GetRemoved() <= 0)) continue;
                    break;
                case 5:
                    if ((linkArray.GetNormal() > 0) || (linkArray.GetAdded() > 0))
                        continue;
                    break;
                    
                case 7:
                	if (linkArray.GetTextLinks() == 0) continue;
                	break;
                	
                case 8:
                	if (linkArray.GetImageLinks() == 0) continue;
                	break;
                
                case 9:
	                if (linkArray.GetNoFollowLinks() == 0) continue;
	                break;
            }
            
            //make a list of all links belonging to the current backlink
            ArrayList links = linkArray.GetLinks();
            // A referrer without a link list is skipped before it counts in any statistic.
            if (links == null)
                continue;
            
            // The nofollow and PageRank counts come from the full referrer before the per-link
            // filters. They therefore include referrers that are dropped below when none of their
            // links is kept.
            totalNoFollow += linkArray.GetNoFollowLinks();
            
            if (linkArray.GetRank() >= 0) {
                stats[linkArray.GetRank()]++;
            }
            
            // filter links
            int numLinks = 0;
            ArrayList toDisplay = new ArrayList();
            // Per-link filters, keyed on the display combo's index: 7 keeps text links only, 8
            // image links only, 9 nofollow only, 10 followed links whose status is not 1, 5 status
            // 1 only, and 11 links whose text matches the keyword list.
            for (int l = links.size() - 1; l >= 0; l--) {
                final Link link = (Link) links.get(l);                
                                           
                //link text contains filter text ?
                if (link == null)
                    continue;
        			
        		if (view.filterComponent.GetSelectedCriteria() == 2)
        			if(!view.matchesFilterText(link.GetLinkText())) 
        				continue;
                        
               // only display links of a certain type	
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 8 && !link.IsImageLink())
            			continue;
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 7 && link.IsImageLink())
            		continue;
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 9 && !link.GetNoFollow())
            		continue;
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 10 && (link.GetNoFollow() || link.GetStatus() == 1))
            		continue;
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 5 && link.GetStatus() != 1)
            		continue;
            	
            
            	// categories holds the keywords loaded in loadData.
            	if (view.getDisplayFilterCombo().getSelectedIndex() == 11 && !view.matchesKeywords(link.GetLinkText(), categories))
            		continue;
                
            	toDisplay.add(link);
            	// Every kept link goes into toDisplay, but only links with status 0 or 2 count
            	// toward the top pages and top domains.
            	if (link.GetStatus() == 0 || link.GetStatus() == 2) {
            		pageIds.add(link.GetTargetURLID());
            		domainIds.add(link.GetTargetDomainID());
            	}
        		numLinks++;
            }
            
            // A referrer with no kept link is not shown and adds nothing to the totals below.
            if(numLinks == 0)
                continue; 

            showIndex ++;
            
            
            // The page's category is used unless it is the default category, in which case the
            // domain's category is taken. An id the view cannot resolve falls back to the default
            // category.
            int catId = linkArray.GetReferrerURLInfo().GetCategoryID();
            if(catId == ReferrerCategory.GetDefaultCategory().GetId())
                catId = linkArray.GetReferrerDomain().GetCategoryID();
            
            ReferrerCategory category = view.getReferrerCategory(catId); 
            if (category == null)
                category = ReferrerCategory.GetDefaultCategory();
            
            // Sums added plus normal links per category for the pie chart. Two referrers in one
            // category with 3 added and 1 normal, and 2 added and 0 normal, give 6.
            Integer catCount = (Integer) catTable.get(category.GetId());
            if (catCount == null) {
                catTable.put(category.GetId(), Integer.valueOf(linkArray.GetAdded() + linkArray.GetNormal()));
            } else {
                catTable.put(category.GetId(), Integer.valueOf(linkArray.GetAdded() + linkArray.GetNormal() + catCount.intValue()));
            }
            
            // The shown row is a new LinkArray built with the kept links instead of the full list,
            // and the totals below are read from this copy. The source referrer keeps its full
            // data.
            LinkArray nLinkArray = new LinkArray(
                    linkArray.GetAlexaRank(),
                    linkArray.GetReferrerURLInfo(),
                    toDisplay,
                    linkArray.GetReferrerDomain());

            // The foreground colour is carried over because TableRenderer colours the referrer
            // column with it.
            nLinkArray.SetForegroundColor(linkArray.GetForegroundColor());
            
            displayedLinks.add(nLinkArray);
            
            // The UI index is set on the source referrer, not on the displayed copy.
            linkArray.SetUIIndex(showIndex);
            
            totalOutbounds += nLinkArray.GetOutboundLinks();
            int tmpCount = nLinkArray.GetAdded() + nLinkArray.GetNormal();
            totalBackLinks += tmpCount;
            
			// topUrl adds what countRootUrls returns for the kept links, and otherUrls adds the
			// rest of added plus normal. A row with 5 backlinks and a count of 2 adds 2 to topUrl
			// and 3 to otherUrls.
			int topUrls = ((MainReport)view.getOwner()).countRootUrls(nLinkArray.GetLinks());
			topUrl += topUrls;
			otherUrls += (tmpCount-topUrls);
			
            totalAdded += nLinkArray.GetAdded();
            totalRemoved += nLinkArray.GetRemoved();
            totalNormal += nLinkArray.GetNormal();
            
            if ((nLinkArray.GetNormal() > 0) || (nLinkArray.GetAdded() > 0)) {
                // A C block is recorded only when its IP is seen for the first time, because the
                // block is derived from that IP.
                if(ips.add(nLinkArray.GetReferrerDomain().GetIP()))
                    cBlocks.add(WebUtils.GetCblock(nLinkArray.GetReferrerDomain().GetIP()));
                domains.add(nLinkArray.GetReferrerDomain().GetID());
            }
            
            // These are shown rows with zero added plus normal links. They are subtracted in the
            // ratios below.
            if((nLinkArray.GetAdded() + nLinkArray.GetNormal()) == 0){
                emptyReferrers++;
            }
        }
        
        Collections.sort(displayedLinks, sortModel);
        
        String totalReferrersLabel = null;
        if (displayedLinks != null && displayedLinks.size() > 0) {
            // percentWithLinks divides the referrers that have links by the total backlinks using
            // integer math. For example, 4 referrers carrying 10 backlinks give 40, and no
            // backlinks give 0.
            int totalWithLinks = (totalBackLinks == 0 ? 0 : (emptyReferrers > 0 ? displayedLinks.size() - emptyReferrers
                    : displayedLinks.size()));
            int percentWithLinks =  totalBackLinks == 0 ? 0 : 100 * totalWithLinks / totalBackLinks;
            if (emptyReferrers > 0) {
                totalReferrersLabel = Message.Arg(Application.getResources(),"total.referrers", new Object[] {
                        new Integer(displayedLinks.size()), Integer.toString(emptyReferrers), new Integer(percentWithLinks) });
            } else {
                totalReferrersLabel = Message.Arg(Application.getResources(),"total.referrers1", new Object[] {
                        new Integer(displayedLinks.size()), new Integer(percentWithLinks) });
            }
        }
        view.getSummaryTable().SetValues(totalOutbounds, totalBackLinks, totalAdded, totalRemoved, totalNormal, totalNoFollow, totalReferrersLabel);

        
        Vector values = new Vector();
        values.add(Integer.toString(domains.size()));
        values.add(Integer.toString(ips.size()));
        values.add(Integer.toString(cBlocks.size()));
        
        // -1 marks a ratio as unavailable. A ratio keeps that value only when no row is displayed,
        // and it is then shown as n.a.
        double ratio_refs_bl = -1, ratio_refs_ips = -1, ratio_ips_doms = -1;
        if (displayedLinks != null && displayedLinks.size() > 0) {
            // The same ratio as percentWithLinks but without integer truncation: 3 referrers over
            // 8 backlinks give 37.50% here and 37 above.
            ratio_refs_bl = totalBackLinks == 0 ? 0 : (double) 100 
                * (emptyReferrers > 0 ? displayedLinks.size() - emptyReferrers : displayedLinks.size()) 
                / totalBackLinks;
            int totalRefs = emptyReferrers > 0 ? displayedLinks.size() - emptyReferrers : displayedLinks.size();
            // Distinct IPs per referrer with links, and distinct IPs per domain, each as a
            // percentage. For example, 6 IPs over 8 referrers give 75.00%, and 5 IPs over 4
            // domains give 125.00%.
            ratio_refs_ips = (totalRefs > 0 ? (double)100*ips.size()/totalRefs : 0); 
            ratio_ips_doms = (domains.size() > 0 ? (double)100*ips.size()/domains.size() : 0);
        }

        if (ratio_refs_bl == -1) {
            values.add(Message.Arg(Application.getResources(),"n.a"));
        } else {
            values.add(TWO_DECIMAL_FORMAT.format(ratio_refs_bl) + "%");
        }
        if (ratio_refs_ips == -1) {
            values.add(Message.Arg(Application.getResources(),"n.a"));
        } else {
            values.add(TWO_DECIMAL_FORMAT.format(ratio_refs_ips) + "%");
        }
        if (ratio_ips_doms == -1) {
            values.add(Message.Arg(Application.getResources(),"n.a"));
        } else {
            values.add(TWO_DECIMAL_FORMAT.format(ratio_ips_doms) + "%");
        }
        values.add("" + totalNoFollow);
		
		// topUrl and otherUrls add up to totalBackLinks, so apart from rounding the two
		// percentages sum to 100. Both are 0 when there are no backlinks.
		double ratioHomePage = totalBackLinks==0 ? 0 : (double)100*topUrl/( totalBackLinks );
		double ratioInner = totalBackLinks==0 ? 0 : (double)100*otherUrls/( totalBackLinks );
		values.add( Integer.toString(topUrl) );
		values.add( Integer.toString(otherUrls) );
		values.add( TWO_DECIMAL_FORMAT.format(ratioHomePage) + "%" );
		values.add( TWO_DECIMAL_FORMAT.format(ratioInner) + "%" );
		
		
		Vector ranks = new Vector();
		Vector rankSlices = new Vector();
        // Ranks are listed from PR 10 down to PR 0. A rank with no referrers shows N/A and gets no
        // pie slice.
        for (int i = stats.length -1; i >= 0; i--) {
            if (stats[i] > 0) {
            	ranks.add(Integer.toString(stats[i]));
            	rankSlices.add(new PieChartView.SliceEntry("PR-" + i, new Integer(stats[i]), null));
            } else {
            	ranks.add("N/A");
            }
		}
        
        referrersDetails.SetValues(values, ranks);
		
		
        // One pie slice for each category that received a shown referrer, in the order keySetInt
        // returns, with the category's name and colour and its summed count.
        int[] keys = catTable.keySetInt();
        Vector slices = new Vector();
        for(int k = 0; k < keys.length; k++){
            ReferrerCategory cat = view.getReferrerCategory(keys[k]);
            PieChartView.SliceEntry slice = new PieChartView.SliceEntry(cat.GetName(), (Integer)catTable.get(keys[k]), cat.GetColor());
            slices.add(slice);
        }
        
        ArrayList topPages = new ArrayList();
        ArrayList topDomains = new ArrayList();
        
        Project project = (Project)view.getMainReport().getProject();
        
		int count = 0;
		int sum = 0;
        // Top pages are taken by descending count, ties in ascending page id order. The 11th page
        // added triggers the break. The rest of the backlink total goes into an "others" entry: 40
        // backlinks with 33 counted on those 11 pages gives others = 7. Pages whose path or domain
        // can't be resolved are skipped and don't count toward the 11.
        ArrayList ids = new ArrayList(pageIds.getIds());
        // Sorting ascending first matters because Collections.sort is stable, so the count sort
        // that follows keeps ascending id order among equal counts.
        Collections.sort(ids);
        Collections.sort(ids, new Comparator() {
            public int compare(Object a, Object b) {
                return pageIds.getCount(((Integer)b).intValue()) - pageIds.getCount(((Integer)a).intValue());
            }
        });
        Iterator it = ids.iterator();
        while (it.hasNext()) {
        	int id = ((Integer)it.next()).intValue();

        	// Each candidate page needs two database lookups: its path by id and its domain by the
        	// same page id.
        	TargetURLPath path =  project.getDatabase().getTargetUrlPathForId(id, BacklinksTableOutputPanel.this);
			TargetDomain dom = project.getDatabase().getTargetDomainForUrl(id);
			
			if (path == null || dom == null)
				continue;
			
			String name = dom.GetDomain() + "/" + path.GetPath();
			
			int value = pageIds.getCount(id);
			sum += value;
			topPages.add(new NamedValue(name, new Integer(value)));
			count++;

            if(count > 10)
			{
				int asum = topUrl+otherUrls-sum;
				if(asum > 0)
					topPages.add( new NamedValue( UserInterface.getMessage("linktext.others"), new Integer(asum) ) );
				break;
			}
        }
        
		// Top domains are neither limited to a number nor re-sorted here. Every collected domain
		// id that resolves becomes one entry with its link count.
		for (int id : domainIds.getKeys()) {
			TargetDomain dom = project.getDatabase().getTargetDomainById(new Integer(id));
			if (dom == null)
				continue;
			
			String name = dom.GetDomain();
			
			topDomains.add(new NamedValue(name, new Integer(domainIds.getCount(id)) ));
		}
		
		// Hands the category slices, PageRank slices, top pages and top domains to the summary
		// display.
		setSummaryData(slices, rankSlices, topPages, topDomains);

        // The model reads displayedLinks directly, so it only has to be told that the data
        // changed. selectReferrerRow then reselects the project's referrer, and if nothing ends up
        // selected, the details pane is cleared.
        table.tableChanged(new TableModelEvent(table.getModel()));
        selectReferrerRow();
        if (table.getSelectedRow() == -1) clearLinks();
        // Persists the sort and, while the view is shown, the column layout. It then stores the
        // new selection as referrer URL 0.
        updateView();
    }
    
    /**
     * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#sortByColumn(int)
     */
    @Override
    public void sortByColumn(int col) {
        
        // Turns a UI column position into a column id and makes that the sort column.
        sortModel.setSortColumn(getColumnIdAt(col));
        
    }

	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#exportRowsToCsv(File)
	 */
	@Override
	public void exportRowsToCsv(File file) {
		// Writes the displayed rows to a CSV file. The separator comes from askCsvSeparator.
		String csvSeparator = view.askCsvSeparator();
		
        // The export options are kept in the project's settings, so choices carry over between
        // exports.
        ProjectSettings2 db = getProject().getDatabase();
        
        // Ten columns are offered, matching columnTitles 1 to 10; the index and mozRank columns
        // are not.
        int numColumns = 10;
        LinkTextOption col[] = new LinkTextOption[numColumns];
        // Each option's header text is read from "LK" plus the title, defaulting to the title, and
        // its enabled flag from "LKSelected" plus the title, defaulting to true.
        for (int i = 0; i < col.length; i++) {
            col[i] = new LinkTextOption(columnTitles[i+1], db.getStringSetting("LK" + columnTitles[i+1], columnTitles[i+1]), db.getBooleanSetting("LKSelected" + columnTitles[i+1], true)); 
        }
        
        // The result of ShowDialog is not checked. The options, as the dialog leaves them, are
        // saved and used for the export.
        ExportColumnNames tDlg = new ExportColumnNames(col);
        tDlg.ShowDialog();

        for (int i = 0; i < col.length; i++) {
            db.setStringSetting("LK" + columnTitles[i+1], col[i].getUrl());
            db.setBooleanSetting("LKSelected" + columnTitles[i+1], col[i].isEnabled());
        }
        
        FileOutputStream stream = null;
		PrintWriter writer = null;
		try {
			stream = new FileOutputStream(file);
			writer = new PrintWriter(stream);
			
			//write header line
			
			StringBuffer header = new StringBuffer();
			// The first flag joins the enabled headers with the separator without a leading one.
			// Each data line below uses the same scheme.
			boolean first = true;
			for (int i = 0; i < col.length; i++) {
				// Skip this column if the enabled flag is false
				if (col[i].isEnabled()) {
					if (first) {
						first = false;
					} else {
						header.append(csvSeparator);
					}
					header.append(col[i].getUrl());
				}
			}
			writer.println(header);
			

			//write data lines
			for (int i = 0; i < displayedLinks.size(); i++) {
                first = true;
				
				LinkArray larray = (LinkArray) displayedLinks.get(i);
				StringBuffer line = new StringBuffer();

				for (int index = 0; index < col.length; index++) {
					// Skip this column if the enabled flag is false
					if (col[index].isEnabled()) {
						if (first) {
							first = false;
						} else {
							line.append(csvSeparator);
						}

						// a missing row ends the export
						if (larray == null) {
							return;
						}
						
	                    String value = null;
	                    // index is the option position, not a column id. Option 0 is the referrer
	                    // and options 1 to 9 are PageRank through nofollow. Option 5, titled
	                    // backlinks, writes the size of the row's link list, while the table
	                    // column with that title shows added plus normal. Negative numbers are
	                    // written as "-".
	                    switch (index) {
		                    case 0:
		                        value = larray.GetDisplayString();
		                        break;
		                    case 1:
		                        value = larray.GetRank() < 0 ? "-" : Integer.toString(larray
		                                .GetRank());
		                        break;
		                    case 2:
		                        value = larray.GetAlexaRank() < 0 ? "-" : Integer
		                                .toString(larray.GetAlexaRank());
		                        break;
		                    case 3:
		                        double qualityRatio = larray.GetQualityRatio(Application
		                                .GetQualityRatio());
		                        value = qualityRatio < 0 ? "N/A" : TWO_DECIMAL_FORMAT
		                                .format(qualityRatio);
		                        break;
		                    case 4:
		                        value = larray.GetOutboundLinks() < 0 ? "-" : Integer
		                                .toString(larray.GetOutboundLinks());
		                        break;
		                    case 5:
		                        value = (larray.GetLinks() == null) ? "0" : Integer
		                                .toString(larray.GetLinks().size());
		                        break;
		                    case 6:
		                        value = larray.GetAdded() < 0 ? "-" : Integer
		                                .toString(larray.GetAdded());
		                        break;
		                    case 7:
		                        value = larray.GetRemoved() < 0 ? "-" : Integer
		                                .toString(larray.GetRemoved());
		                        break;
		                    case 8:
		                        value = larray.GetNormal() < 0 ? "-" : Integer
		                                .toString(larray.GetNormal());
		                        break;
		                    case 9:
		                        value = larray.GetNoFollowLinks() < 0 ? "-" : Integer
		                                .toString(larray.GetNoFollowLinks());
		                        break;
		                    default:
		                        break;
	                    }
	                    line.append(value);
					}
				}
				writer.println(line);
			}
		} catch (Exception e) {
			Application.log(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", file
					.getPath()), e);
		} finally {
			// Closing the PrintWriter also closes the stream under it. The second close on the
			// FileOutputStream then has no further effect.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// ignore
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#setData(Collection)
	 */
	@Override
	public synchronized void setData(Collection data) {
        // Flattens every DomainLinkArray's referrers into one list. A null collection leaves
        // sourceLinks empty. displayedLinks does not change until selectRow runs.
        sourceLinks = new Vector();
        
        if(data == null)
            return;
        
        for (Iterator iter = data.iterator(); iter.hasNext();) {
            
            // Each element must be a DomainLinkArray; any other type makes the cast throw
            // ClassCastException.
            DomainLinkArray domainLink = (DomainLinkArray) iter.next();
            ArrayList linkArrays = domainLink.GetLinkArrays();
            sourceLinks.addAll(linkArrays);
        }
    }

	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#configureColumns()
	 */
	@Override
	protected void configureColumns() {
        // buildMainPanel installs renderers on this table and fills the popup menu given to the
        // listener below, so it relies on this method having run.
        table = new JTable(new FlatViewModel());
        
        AbstractUserInterface.configureTable(table);
        table.addMouseListener(new PopupHandlers.PopupMouseListener(createPopupMenu()));
        table.addMouseListener(new DoubleClickListener());
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        // With only one row selectable, getSelectedRow identifies the selection, which
        // getLinkArray and the titles depend on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	// Ignoring adjusting events updates the details once per selection change instead
            	// of on every step of a drag.
            	if (e.getValueIsAdjusting()) return;
                ArrayList oList = new ArrayList();
                LinkArray la = getLinkArray();
                // When the selection becomes empty, la is null and the details panel keeps what it
                // showed before.
                if (la != null) {
                    oList.add(la);
                    detailsPanel.SetAditionalInfo(la.GetDomain());
                    detailsPanel.SetLinks(oList);
					// oList always holds la at this point, so every non-empty selection also
					// stores the referrer as referrer URL 0.
					if (oList.size()>0) getThirdTitle();
                }
            }
        });
    }
	
	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#buildMainPanel()
	 */
	@Override
	protected void buildMainPanel() {
		// The parent builds the panel first; the renderers and popup entries below are added on
		// top.
		super.buildMainPanel();
		
        TableRenderer tableRenderer = new TableRenderer();
       
        // One renderer instance serves the Integer, String and Double classes that createColumns
        // gives the columns.
        table.setDefaultRenderer(Integer.class, tableRenderer);
        table.setDefaultRenderer(String.class, tableRenderer);
        table.setDefaultRenderer(Double.class, tableRenderer);
        
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        
        // createPopupMenu is called for each entry, so these additions rely on it returning the
        // same menu that configureColumns attached to the table.
        createPopupMenu().add(view.getReciprocalRelationCreator());
        createPopupMenu().add(createCategoryMenu());

        createPopupMenu().addSeparator();
        createPopupMenu().add(view.getBrowserOpener());
        createPopupMenu().add(view.getCopyLinkAddress());

        createPopupMenu().addSeparator();
        createPopupMenu().add(view.getExportToCSVAction());
		createPopupMenu().add(view.getExportLinksToCSVAction());
		createPopupMenu().add(view.getExportSummaryToCSVAction());

        createPopupMenu().addSeparator();
        createPopupMenu().add(createStatsMenu());
        
	}
	
	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#createContent()
	 */
	@Override
	protected JComponent createContent() {
		return table;
	}

	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#getRowRect(int)
	 */
	@Override
	protected Rectangle getRowRect(int index) {
		return table.getCellRect(index, table.getColumnCount(), true);
	}
	
	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#updateRows()
	 */
	@Override
	protected void updateRows() {
		// A whole-table change event, enough because the model reads displayedLinks directly.
		table.tableChanged(new TableModelEvent(table.getModel()));
	}

	public void registerView() {
		view.addEntry(view.getModel().getCondition());
		view.getMainReport().addAction(this);
	}
	
	/**
	 * No name is given. getDescription returns VIEW_NAME to identify this view.
	 */
	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public String getDescription() {
		return VIEW_NAME;
	}
	
	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}
	
	@Override
	public void loadData() {
		view.addEntry(view.getModel().getCondition());
		
		// Keywords are loaded before the data, because the keyword display filter in selectRow
		// reads categories.
		categories = ((Project)view.getOwner().getProject()).getDatabase().loadKeywords(this);

		// The data is fetched and stored on the calling thread. Filtering and every table update
		// are queued to the Swing event thread below.
		setData(view.fetchBacklinks(this, false));
		
		firstLoad = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The row count checked below is read after refreshOutputFromFilters has run.
                view.refreshOutputFromFilters();
                
                // With no rows and no source data, the no-data message and the update task are
                // shown. With no rows but some source data, the filters removed everything, so the
                // filter message is shown with no update action.
                if (table.getRowCount() == 0) {
                    if (sourceLinks == null || sourceLinks.size() == 0) {
                        scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
                        scrollPane.SetUpdateAction(((Project)getProject()).getUpdateTask());
                    } else {
                        scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
                        scrollPane.SetUpdateAction(null);
                    }
                }
                else
                    scrollPane.SetBackgroundMessage(null);
                
                table.repaint();
                selectReferrerRow();
                
            }
        });
	}
	
	/**
	 * Returns -1 whatever the data, and the methods below likewise always return null or 0.
	 */
	@Override
	public int getStatus() {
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
	public int getCount() {
		return 0;
	}
	
	
	@Override
	
	
	public void reset() {
		// Each load has its own try, so a database failure in the primary load does not stop the
		// secondary load. Both failures are only logged at INFO.
		try {
			mainReport.loadPrimaryResults(this);
		} catch (SQLite.Exception e) {
			Application.log(Level.INFO, getDescription()
					+ " failed to retrieve selected primary target IDs for the current date", e);
		}
		try {
			mainReport.loadSecondaryResults(this);
		} catch (SQLite.Exception e) {
			Application.log(Level.INFO, getDescription()
					+ " failed to retrieve selected primary target IDs for the current date", e);
		}
	}
	
	@Override
	protected AbstractDetailsPanel createDetailsPanel() {
		return new DetailsPanel(null, getProject(), false);
	}
		
	@Override
	public void refreshData() {
        // Unlike refreshView, this notifies the model and clears the details pane, so the table
        // empties at once.
        sourceLinks = new Vector(); 
        displayedLinks = new Vector();
		((FlatViewModel)table.getModel()).fireTableDataChanged();
		clearLinks();
	}
	
	/**
	 * Selects the row under the pointer when a popup is triggered.
	 * 
	 * @param e the mouse event
	 */
	@Override
	public void showPopup(MouseEvent e) {
		// The selection moves only when at most one row is selected and the event is a popup
		// trigger. A click below the last row, where rowAtPoint returns -1, changes nothing.
		if (table.getSelectedRowCount()<=1 && e.isPopupTrigger()) {
			Point p = e.getPoint();
			int row = table.rowAtPoint(p);
			if (row<0) return;
			table.clearSelection();
			table.getSelectionModel().addSelectionInterval(row, row);
		}
	}
    
    // maps a UI column position to the id of the visible column shown there
    @Override
    public int getColumnIdAt(int idx) {
        // A linear scan in which hidden columns never match. If only the referrer, id 1, is
        // hidden, position 1 maps to id 2 and position 10 to id 11, and any other position gives
        // -1.
        for (int i = 0; i < columns.length; ++i) {
            if (columns[i].isVisible() && columns[i].getPosition() == idx) return columns[i].getColumnId(); 
        }
        return -1;
    }
	
    // maps a visible column id to its UI position
    private int getColumnPosition(int cw) {
        // Returns -1 for a hidden id, so HeaderRenderer draws no sort icon while the sort column
        // is hidden.
        for (int i = 0; i < columns.length; ++i) {
            if (columns[i].isVisible() && columns[i].getColumnId() == cw) return columns[i].getPosition(); 
        }
        return -1;
    }
    
    @Override
    public int getSelectedCount() {
        // Counts visible columns, which is the number of columns the table shows after a model
        // rebuild.
        int selectedCount = 0;
        for (int i = 0; i< columns.length; ++i) {
            if (columns[i].isVisible()) ++selectedCount;
        }
        return selectedCount;
    }
   
    class ColumnOrderComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            TableColumnInfo c1 = (TableColumnInfo) o1;
            TableColumnInfo c2 = (TableColumnInfo) o2;
            // Orders by ascending position. Positions are small column indexes, so the difference
            // has the right sign.
            return (c1.getPosition() - c2.getPosition());
        }
    }
    
    /**
     * Only visible columns are renumbered. Hidden ones keep their stored positions, which
     * getColumnIdAt ignores.
     */
    private void applyColumnOrder() {
        Vector cols = new Vector();
        for (int i = 0; i < columns.length; ++i) {
            if (columns[i].isVisible()) cols.add(columns[i]);
        }
        
        // Collections.sort is stable, so two visible columns stored at the same position stay in
        // id order. If both are at 3, the lower id takes the earlier slot.
        Collections.sort(cols, new ColumnOrderComparator());
        
        int pos = 0;
        for (int i = 0; i < cols.size(); ++i) {
            ((TableColumnInfo)cols.get(i)).setPosition(pos++);
        }
    }
    
    private TableColumnInfo[] createColumns() {
        // The same headers as columnTitles, in the same id order, so the two arrays have to change
        // together.
        final String columnHeaders[] = {
                Message.Arg(Application.getResources(),"index"), 
                Message.Arg(Application.getResources(),"referrer"),
                Message.Arg(Application.getResources(),"pagerank"), 
                Message.Arg(Application.getResources(),"alexarank"),
                Message.Arg(Application.getResources(),"qualityratio"),
                Message.Arg(Application.getResources(),"link.outbound"), 
                Message.Arg(Application.getResources(),"backlinks"),
                Message.Arg(Application.getResources(),"added"),
                Message.Arg(Application.getResources(),"removed"),
                Message.Arg(Application.getResources(),"normal"),
                Message.Arg(Application.getResources(),"url.nofollow"),
                "mozRank",
            };
            
            // Column classes in id order. The renderers set up in buildMainPanel cover these three
            // types.
            final Class[] columnClasses = {
                String.class, 
                String.class, 
                Integer.class, 
                Integer.class, 
                Double.class,
                Integer.class,
                Integer.class,
                Integer.class,
                Integer.class,
                Integer.class,
                Integer.class,
                Double.class
            };
            TableColumnInfo[] r = new TableColumnInfo[columnHeaders.length];
            for (int i = 0; i < r.length; ++i) {
                // Both the model index and the starting UI position equal the id.
                int modelIndex = i;
                int uiIndex = i;
                boolean isEditable = true;
                boolean isVisible = true;
                // The referrer column starts hidden here, but updateSort reads visibility with a
                // default of true, so it shows unless a stored setting hides it.
                if (i == 1) 
                    isVisible = false;
                r[i] = new TableColumnInfo(columnHeaders[i], columnClasses[i], modelIndex, uiIndex , isEditable, isVisible);
            }
        return r;
    }

    @Override
    public void clearSelection2() {
        // Opens the column chooser over columns. A null result means the user cancelled, and
        // nothing changes.
        SelectColumns columnSelector = 
            new SelectColumns(UserInterface.GetFrame(), Message.Arg(Application.getResources(),"selectcolumns.title"), columns);
        
        ColumnItem result[] = columnSelector.Show();
        
        if (result == null) {
            return;
        }
        // Widths are saved under the old layout before the columns are replaced. The width loop
        // below indexes by getColumnIdAt without a -1 check, so it relies on the dialog giving
        // every UI position a visible column.
        saveColumnWidths();
        
        // Result entry i replaces columns[i], so the dialog has to return the columns in the same
        // id order.
        for (int i = 0; i < columns.length; i++) {
            columns[i] = (TableColumnInfo) result[i];
        }

        // The new layout is stored at once, so the next updateSort restores the same visibility
        // and positions.
        saveColumnSettings();
        
        // Read back after saveColumnWidths, so a column that stays visible keeps the width it had
        // in the old layout.
        int[] columnWidths = new int[12];
        columnWidths[0] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth0", 30);
        columnWidths[1] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth1", 400);
        columnWidths[2] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth2", 50);
        columnWidths[3] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth3", 50);
        columnWidths[4] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth4", 50);
        columnWidths[5] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth5", 150);
        columnWidths[6] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth6", 50);
        columnWidths[7] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth7", 50);
        columnWidths[8] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth8", 50);
        columnWidths[9] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth9", 50);
        columnWidths[10] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth10", 50);
        columnWidths[11] = mainReport.getProject().getDatabase().getIntSetting("MainReport.ColumnWidth11", 50);
      
        FlatViewModel p = new FlatViewModel();
        table.setModel(p);
        
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            int cw = getColumnIdAt(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[cw]);
            table.getColumnModel().getColumn(i).setWidth(columnWidths[cw]);
        }
 
        view.getSummaryTable().RefreshTableStructure();
    }
    
    /**
     * Widths are stored by column id rather than position, so a width follows its column when it
     * moves or when other columns are hidden.
     */
    public void saveColumnWidths() {
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            mainReport.getProject().getDatabase().setIntSetting("MainReport.ColumnWidth" + getColumnIdAt(i), 
                    table.getColumnModel().getColumn(i).getWidth());        
        }
    }

    public void saveColumnSettings() {
        // Stores visibility and position for all twelve columns, hidden ones included, under keys
        // that end with the id.
        for (int i = 0; i < columns.length; ++i) {
            mainReport.getProject().getDatabase().setBooleanSetting(COLUMN_SELECTED_KEY + columns[i].getColumnId(), 
                    columns[i].isVisible());
            mainReport.getProject().getDatabase().setIntSetting(COLUMN_UI_INDEX_KEY + columns[i].getColumnId(), 
                    columns[i].getPosition());
        }
    }
	/**
	 * @see com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel#exportFile(File)
	 */
	@Override
	public void exportFile(File file) {
		// Writes one line per link instead of one per referrer, and only for referrers in
		// displayedLinks. Its separator comes from ReportRenderer rather than from the prompt
		// exportRowsToCsv uses.
		String csvSeparator = ReportRenderer.csvSeparator();
		
		FileOutputStream stream = null;
		PrintWriter writer = null;
		try {
			stream = new FileOutputStream(file);
			writer = new PrintWriter(stream);
			
			//write header line
			
			StringBuffer header = new StringBuffer();
			for (int i = 0; i< exportColumnKeys.length; i++) {
				if (i != 0) header.append(csvSeparator);
				// Every header is quoted, whatever its text.
				header.append("\"" + UserInterface.getMessage(exportColumnKeys[i])+"\"");
			}
			writer.println(header);
			

			Project project = (Project)view.getOwner().getProject();
			
			//write data lines
			for (int i = 0; i < displayedLinks.size(); i++) {
				LinkArray larray = (LinkArray) displayedLinks.get(i);
				Iterator it = larray.GetLinks().iterator();
				while (it.hasNext()) {
					Link link = (Link)it.next();
					// skip links with status 1 or 3
					if (link.GetStatus() == 1 ||
						link.GetStatus() == 3)
						continue;

					StringBuffer line = new StringBuffer();
					
					line.append("\"").append(Application.GetDateFormatter().format(new JulianDay(larray.GetReferrerURLInfo().GetDateAdded()))).append("\"").append(csvSeparator);
					line.append("\"").append(larray.GetDisplayString()).append("\"").append(csvSeparator);
					// GetRank returns a byte, hence Byte.toString. A negative rank is written as
					// "-".
					line.append(larray.GetRank() >= 0 ? Byte.toString(larray.GetRank()) : "-").append(csvSeparator);
					line.append(larray.GetAlexaRank() >= 0 ? Integer.toString(larray.GetAlexaRank()) : "-").append(csvSeparator);
					double q = larray.GetQualityRatio(Application.GetQualityRatio());
					// Quality is written with full double precision, not with the table's two
					// decimals. A negative value is written as "-".
					line.append(q<0 ? "-" : q+"").append(csvSeparator);
					// Quotes inside the title are doubled, so a title reading say "hi" is written
					// as "say ""hi""". String.valueOf writes the text null for a missing title.
					line.append("\"").append(String.valueOf(larray.GetReferrerURLInfo().GetTitle()).replace("\"", "\"\"")).append("\"").append(csvSeparator);
					// Normal plus added links of the whole row, repeated on every line written for
					// that referrer.
					line.append(larray.GetNormal()+larray.GetAdded()).append(csvSeparator);
					line.append("\"").append(String.valueOf(link.GetLinkText()).replace("\"", "\"\"")).append("\"").append(csvSeparator);
					line.append("\"").append(link.GetNoFollow() ? UserInterface.getMessage("yes") : UserInterface.getMessage("no")).append("\"").append(csvSeparator);
					TargetDomain dom = project.getDatabase().getTargetDomainById(new Integer(link.GetTargetDomainID()));
					TargetURLPath path = project.getDatabase().getTargetUrlPathForId(link.GetTargetURLID(), BacklinksTableOutputPanel.this);
					// If the link's target domain or path cannot be found, the half-built line is
					// discarded and nothing is written for that link.
					if (dom==null || path==null) continue;
					// The target URL is always written with the http scheme, built from the domain
					// and path.
					line.append("\"http://" + dom.GetDomain() + "/" + path.GetPath()+"\"").append(csvSeparator);
					line.append(larray.GetReferrerURLInfo().GetMozRank());

					
					writer.println(line);								
				}
			}
		} catch (Exception e) {
			Application.log(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", file
					.getPath()), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// ignore
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	
	class HeaderClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTableHeader h = (JTableHeader)e.getSource();
            int col = h.columnAtPoint(e.getPoint());
            // convertColumnIndexToModel turns the clicked view index into a model index, which
            // getColumnIdAt then maps to a column id.
            int convertedColumnIndex = table.convertColumnIndexToModel(col);
            int columnId = getColumnIdAt(convertedColumnIndex);
            // The index column only numbers rows, so clicking it does not change the sort.
            if (columnId == COL_INDEX) return;
            sortModel.setSortColumn(columnId);
            // Runs selectRow again with the display filter's current index, so rows, order and
            // statistics are recomputed from sourceLinks.
            selectRow(view.getDisplayFilterCombo().getSelectedIndex()); 
            h.repaint();
        }
    }

    class HeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int rowIndex, int colIndex) {
            
            // DefaultTableCellRenderer returns itself, so the alignment, colours, icon and border
            // set below apply to c.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
            
            JTableHeader header = table.getTableHeader();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            
            // colIndex is a view position. The sort column id is converted to its position before
            // comparing, and -1 never matches.
            if (colIndex == getColumnPosition(sortModel.getSortColumn())) {
                if (sortModel.isAscending()) {
                    setIcon(IconSet.SORT_ASCENDING_ICON);
                } else {
                    setIcon(IconSet.SORT_DESCENDING_ICON);
                }
            }
            else {
                setIcon(null);
            }
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            
            return c;
        }            
    }

    class FlatViewModel extends SelectableTableModel {
     	
        public FlatViewModel() {
            // The model is built from columns, so a new one is created whenever the column layout
            // changes, as updateSort and clearSelection2 do.
            super(columns);
        }
        
        /**
         * Reads displayedLinks at call time, so replacing that vector changes the row count
         * without creating a new model.
         */
        public int getRowCount() {
            return displayedLinks == null ? 0 : displayedLinks.size();
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // All cells are read-only, even though createColumns marks each column editable.
            return false;
        }

        @Override
        public Object GetValueAt(int rowIndex, int columnIndex) {
            if (displayedLinks == null)
                return null;
        
            if(rowIndex < 0 || rowIndex >= displayedLinks.size())
                return null;
            
            final LinkArray larray = (LinkArray) displayedLinks.get(rowIndex);
            // The switch works on column ids, not on view positions.
            switch(columnIndex) {
                case COL_INDEX :	                    	
                    // Numbers rows from 1 in sorted display order. This is not the UI index stored
                    // on the source referrer.
                    return new Integer(rowIndex + 1);
                case COL_REFERRER :	                    	
                    return larray.GetDisplayString();
                case COL_PAGERANK :
                    return new Integer(larray.GetRank());
                case COL_ALEXA_RANK :
                    return new Integer(larray.GetAlexaRank());
                case COL_MOZ_RANK :
                	return larray.GetReferrerURLInfo().GetMozRank();
                case COL_QUALITY_RATIO:
                    return new Double(larray.GetQualityRatio(Application.GetQualityRatio()));
                case COL_OUTBOUND_LINKS :
                    return new Integer(larray.GetOutboundLinks());
                case COL_BACKLINKS :
                    // Added plus normal, so 2 added and 5 normal show 7.
                    return new Integer(larray.GetAdded() + larray.GetNormal());
                case COL_ADDED :
                    return new Integer(larray.GetAdded());
                case COL_REMOVED :
                    return new Integer(larray.GetRemoved());
                case COL_NORMAL :
                    return new Integer(larray.GetNormal());
                case COL_NOFOLLOW :
                    return new Integer(larray.GetNoFollowLinks());
            }
            return null;
        }
    }

    class TableRenderer extends JLabel implements TableCellRenderer {
        public TableRenderer() {
            // Five pixels of right padding keep numbers off the cell edge. The label has to be
            // opaque for its background colour to be painted.
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            setOpaque(true);
        }
            
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
            if(value == null)
                return null;
                
            if (displayedLinks.size()-1 < rowIndex)
            		return null;            
                
           // Converts the view position to a column id, so the checks below follow the column
           // rather than where it sits.
           int tmpCol = getColumnIdAt(colIndex);
           
           Color c = table.getForeground();
           // The default background for this row comes from ReportRenderer; PageRank colours and
           // selection can replace it below.
           Color b = com.evdevel.linkmanager.reports.ReportRenderer.getRowColor(rowIndex, table);

           LinkArray larray = (LinkArray)displayedLinks.get(rowIndex);

           if (value instanceof Integer) {
            		setHorizontalAlignment(RIGHT);
            		
            		Integer valueInteger = (Integer)value;
            	
                    // -1 shows n.a. 0 shows "-", except in the PageRank column, where 0 is a real
                    // rank and is printed as 0.
                    if (valueInteger.intValue() == -1) {
                        setText(Message.Arg(Application.getResources(),"n.a")); 
                    } else if (valueInteger.intValue() == 0 && tmpCol != COL_PAGERANK) {
                        setText("-");
                    } else {
                        setText(value.toString());
                    }
                
	                if(rowIndex < displayedLinks.size()) {
	                    LinkArray linkArray = (LinkArray)displayedLinks.elementAt(rowIndex);
	                    switch (tmpCol) {
	                        // This column returns its own RankChangePanel, so the label's text and
	                        // colours set above are not used for it.
	                        case COL_PAGERANK:
	                            setHorizontalAlignment(CENTER);
	                            // In rank colour mode, the rank's background and an inverted text
	                            // colour replace the row colours only when an inverted colour
	                            // exists. Otherwise only the text takes the rank's colour.
	                            if (Application.GetRankColorMode() && valueInteger.intValue() != -1) {
	                                Color rankBGColor =  Application.GetColorForPR((Integer)value);
	                            	Color invertedRankColor = Application.GetInvertedRankColor((Integer)value);
	                            	if(invertedRankColor != null){
	                            		b = rankBGColor;
	                            		c = invertedRankColor;
                            		}
	                            	
	                            } else {
	                                c =  Application.GetColorForPR((Integer) value);
	                                b = com.evdevel.linkmanager.reports.ReportRenderer.getRowColor(rowIndex, table);
	                            }
	                            
	                            RankChangePanel rankChangePanel = new RankChangePanel();
	                            rankChangePanel.SetChange(null, null);
	                            rankChangePanel.SetClearFont();
	                            
	                            if (isSelected) {
	                                rankChangePanel.setTextColor(BacklinksTableOutputPanel.this.table.getSelectionForeground());
	                                rankChangePanel.SetBackgroundColor(BacklinksTableOutputPanel.this.table.getSelectionBackground());
	                            }
	                            else {
	                                rankChangePanel.SetBackgroundColor(b);
	                                rankChangePanel.setTextColor(c);
	                            }
	                            
	                            rankChangePanel.SetPosition(linkArray.GetRank());
	                            int date = linkArray.GetDateOfPreviousRank();
	                            
	                            String tooltip = null;
	                            // The tooltip shows the date of the last rank change only when the
	                            // stored date is positive.
	                            if (date > 0) {
		                            tooltip = Message.Arg(Application.getResources(),"last.change.date") + " " + 
		                                Application.ISODateFormat.format(new JulianDay(date).GetGregorianDate());
	                            }
	                            
	                            // The change icon is shown with the absolute difference between
	                            // the current and previous rank, so rank 4 after rank 6 shows 2.
	                            ImageIcon changeIcon = IconSet.getRankChangeIcon(linkArray.GetRank(), linkArray.GetPreviousRank());
	                            if (changeIcon != null) {
	                                rankChangePanel.SetChange(changeIcon, "" 
	                                        + Math.abs(linkArray.GetRank() - linkArray.GetPreviousRank()));
	                            }
	                            rankChangePanel.SetToolTip(tooltip);
	                            setToolTipText(tooltip);
	                            return rankChangePanel;
	                        // Added, removed, normal and nofollow counts are coloured only when
	                        // they are above zero; a zero count keeps the default colour.
	                        case COL_ADDED:
	                            if (linkArray.GetAdded() > 0) { 
	                                c = Color.blue.darker();
	                            }
	                            break;
	                        case COL_REMOVED:
	                            if (linkArray.GetRemoved() > 0) { 
	                            	c = Color.red.darker();
	                            }
	                            break;
	                        case COL_NORMAL:
	                            if (linkArray.GetNormal() > 0) {
	                            	c = Color.green.darker();
	                            }
	                            break;
	                        case COL_NOFOLLOW:
	                        	if (linkArray.GetNoFollowLinks() > 0) {
	                        		c = Color.red.darker();
	                        	}
	                        	break;
	                    }
                    }
           } /*end Integer*/ else if (value instanceof String) {
                 // Only the referrer column uses the row's own foreground colour; other String
                 // cells keep the table's colour.
                 if(tmpCol == COL_REFERRER){
                     c = larray.GetForegroundColor();
                 }
                 setHorizontalAlignment(LEFT);
                 setText((String)value);
            
           } else if (value instanceof Double) {
                 Double dValue = (Double)value;
            	 setHorizontalAlignment(RIGHT);
            	 // Negative doubles show StatusFlags.NOT_APPLICABLE. Other values use two
            	 // decimals, so a quality ratio of 0.333 shows 0.33.
            	 if(dValue.doubleValue() < 0){
            	     setText(StatusFlags.NOT_APPLICABLE);
            	 } else {
                     setText(TWO_DECIMAL_FORMAT.format(dValue.doubleValue()));
                 }
            
           }
           if (tmpCol == COL_INDEX){
        	   setHorizontalAlignment(RIGHT);
	        }
             
           // Selection colours override every colour chosen above.
           if (isSelected) {
                setForeground(BacklinksTableOutputPanel.this.table.getSelectionForeground());
                setBackground(BacklinksTableOutputPanel.this.table.getSelectionBackground());
           } else {
                setForeground(c);
                setBackground(b);
           }            
                
           return this;
        }
    }

    class DoubleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Single clicks are ignored. Any click with a count of two or more, a third click
            // included, opens the selected referrer in the browser.
            if(e.getClickCount() < 2)
                return;
                
            view.openInBrowser();
        }
    }

}
