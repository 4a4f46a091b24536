package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.table.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.sort.DomainLinkArrayComparator;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.PopupSupport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.BacklinksTreeSelectionListener;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.treetable.MainReportTreeTableModel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableHeaderRenderer;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IdCollector;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;

public class BacklinksTreeOutputPanel extends AbstractBacklinksOutputPanel
{
	/** All domain link arrays loaded for the view */
	private ArrayList domainLinkArrays;
	/** The list of domain link arrays that should be displayed */
	private ArrayList displayedDomains;
	/** The table that displays the backlinks */
	protected JTreeTable treeTable;
	/** The underlying model for the table */
	private MainReportTreeTableModel treeModel;
	/** The view title */
	private static String viewTitle =
		"Backlinks tree view OutputPanel";

	/**
	 * Kept across reloads and applied to the new tree by applyExpandState.
	 */
	private boolean allExpanded = false;
	/** Number formatter for percents and ratios */
	private static final NumberFormat percentFormat = new DecimalFormat("0.00");
	
	/** The set of keys to be included in the CSV export */
    private static final String[] exportColumnKeys = {
        "date.added", "referrer", "pagerank", "alexarank", "qualityratio",
        "kw.tab.title", "kw.tab.link", "link.text", 
        "detailspanel.nofollow", "prj.url", "mozRank"
    };

	/**
	 * Creates a new <code>BacklinksTreeOutputPanel</code> using the specified tool panel
	 * as the parent, and the specified owner view.
	 * @param toolPanel parent tool panel
	 * @param view parent view
	 */
	public BacklinksTreeOutputPanel(ToolPanelBase toolPanel, BacklinksView view)
	{
		super(toolPanel, view);
		domainLinkArrays = new ArrayList();
		displayedDomains = new ArrayList();
		// Domains are sorted with this comparator, and getLinkComparator copies its criteria and
		// direction for the link arrays inside each domain.
		sortModel = new DomainLinkArrayComparator();
		String[] summaryInfo = new String[] {
			Message.Arg(Application.getResourceBundle(), "total.dif.domains"),
			Message.Arg(Application.getResourceBundle(), "total.dif.ips"),
			Message.Arg(Application.getResourceBundle(), "total.dif.cblock"),
			Message.Arg(Application.getResourceBundle(), "total.ratio.refperback"),
			Message.Arg(Application.getResourceBundle(), "total.ratio.refperuniqueip"),
			Message.Arg(Application.getResourceBundle(), "total.ratio.uniqueipperdom"),
			Message.Arg(Application.getResourceBundle(), "nofollow.links") + ":",
			Message.Arg(AbstractApplication.getResourceBundle(), "links.to.homepage") + ":",
			Message.Arg(AbstractApplication.getResourceBundle(), "links.to.other") + ":",
			Message.Arg(AbstractApplication.getResourceBundle(), "percent.links.to.homepage") + ":",
			Message.Arg(AbstractApplication.getResourceBundle(), "percent.links.to.other") + ":"
		};
		referrersDetails = new GeneralReferrersDetails(summaryInfo);
	}

	/**
	 * Creates the main UI of the view.
	 */
	@Override
	protected void buildMainPanel()
	{
		super.buildMainPanel();
		MainReportTableRenderer cellRenderer = new MainReportTableRenderer();
		getTreeTable().setDefaultRenderer(Integer.class, cellRenderer);
		getTreeTable().setDefaultRenderer(String.class, cellRenderer);
		getTreeTable().setDefaultRenderer(Double.class, cellRenderer);
		getTreeTable().addMouseListener(new DoubleClickCopyListener());

		createPopupMenu().add(view.getContactDetailsNavigator());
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
		
		createPopupMenu().addSeparator();
		createPopupMenu().add(new CollapseAllAction());
		createPopupMenu().add(new ExpandAllAction());
	}

	/**
	 * Gets the table that displays backlinks.
	 * @return protected JTable object
	 */
	@Override
	public JTable getTable()
	{
		return treeTable;
	}

	/**
	 * Notifies the panel that new data has been obtained from the users
	 * database and that the current data displayed must be reset.
	 */
	@Override
	public void refreshView()
	{
		// The lists are emptied and firstLoad set again, so the next load starts over.
		domainLinkArrays = new ArrayList();
		displayedDomains = new ArrayList();
		firstLoad = true;
	}

	/**
	 * Restores the column widths, visibility and order from the project settings.
	 */
	@Override
	public void updateSort()
	{
		super.updateSort();

		//update column widths & visibility

		int nCols= 12;

		int[] widthIndex = new int[nCols];

		widthIndex[0] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth0", 30);
		widthIndex[1] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth1", 400);
		widthIndex[2] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth2", 50);
		widthIndex[3] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth3", 50);
		widthIndex[4] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth4", 50);
		widthIndex[5] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth5", 150);
		widthIndex[6] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth6", 50);
		widthIndex[7] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth7", 50);
		widthIndex[8] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth8", 50);
		widthIndex[9] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth9", 50);
		widthIndex[10] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth10", 50);
		widthIndex[11] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth11", 50);

		TableColumnInfo[] columns = treeModel.getColumnsCopy();

		for (int i = 0; i < columns.length; i++)
		{
			// Columns default to visible, and their UI index defaults to the column id.
			boolean isSelected = mainReport.getProject().getSettings().getBoolean("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), true);

			// Order and visibility are keyed by column id, so they survive a reordering of the
			// columns.
			int newUIIndex = mainReport.getProject().getSettings().getInt("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), columns[i].getColumnId());
			columns[i].setUIIndex(newUIIndex);
			columns[i].setSelected(isSelected);
		}

		treeModel.setColumns(columns);
		treeModel.renumberColumns();
		treeTable.setTreeTableModel(treeModel);

		for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++)
		{
			int modelIndex = treeModel.toColumnId(i);

			// Columns the model does not map keep their current width.
			if(modelIndex != -1)
			{
				treeTable.getColumnModel().getColumn(i).setPreferredWidth(widthIndex[modelIndex]);
				treeTable.getColumnModel().getColumn(i).setWidth(widthIndex[modelIndex]);
			}

		}
		view.getSummaryTable().RefreshTableStructure();
		view.restoreDividerLocation();
		
	}

	/**
	 * Saves the sort settings and the column layout, then updates the
	 * selected referrer.
	 */
	@Override
	public void updateView ()
	{
		view.getMainReport().getProject().getSettings().setInt("MainReport.ColumnSort",
				sortModel.getCriteria());

		view.getMainReport().getProject().getSettings().setBoolean("MainReport.ColumnSortOrder",
				sortModel.isAscending());

		if ( view.isShown() )
			saveColumnLayout();

		view.saveDividerLocation();
		getThirdTitle();
	}

	/**
	 * Gets the first level title for the selected backlink.
	 * Warns the user if no row is selected.
	 * @return the title
	 */
	@Override
	public String getFirstTitle()
	{
		// The dialog only warns; the method goes on and returns null when nothing is selected.
		if ( treeTable.getSelectedRow() == -1)
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getResourceBundle().getString("no.url.selected"));
	
		return getThirdTitle();
	}

	/**
	 * Gets the second title for the selected backlink.
	 * In this case, it is the domain of the backlink
	 * @return the title
	 */
	@Override
	public String getSecondTitle()
	{
		if ( treeTable.getSelectedRow() == -1)
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getResourceBundle().getString("no.url.selected"));
	
		String title = getThirdTitle();
		
		if ( title != null)
			return WebUtils.GetDomain( title);
		
		return null;
	}

	/**
	 * Gets the third title for the selected backlink and marks it as the
	 * selected referrer of the project.
	 * In this case, it is the domain or the full address of the backlink
	 * @return the title
	 */
	@Override
	public String getThirdTitle()
	{
		TreePath selectedPath = treeTable.getTree().getSelectionPath();
		
		if(selectedPath==null)
			return null;
		
		Object selObj = selectedPath.getLastPathComponent();
		
		if(selObj==null)
			return null;
		
		Project project = (Project)view.getMainReport().getProject();
		// Besides building a label, this method sets the project's selected
		// referrer, which is why updateView calls it.
		project.allocateReferrerUrls(1);
		String label = null;
		if(selObj instanceof DomainLinkArray) {
			DomainLinkArray dla = (DomainLinkArray) selObj;
			label = dla.GetDomain();
			project.setReferrerUrl( null, label, 0);
		}
		else if(selObj instanceof LinkArray) {
			// A LinkArray node always sits directly under its DomainLinkArray node.
			TreePath dlaPath = selectedPath.getParentPath();
			DomainLinkArray dlaPrimary = (DomainLinkArray) dlaPath.getLastPathComponent();
			LinkArray la = (LinkArray) selObj;
			String domain = la.GetDomain();
			if ( domain == null) {
				// A link array without its own domain takes the domain of its parent node in the
				// path.
				Object obj = selectedPath.getPathComponent(selectedPath.getPathCount() - 2);
				domain = ((DomainLinkArray) obj).GetDomain();				
			}
			label = domain + "/" + la.GetURL();
			project.setReferrerUrl(la.GetURL(),dlaPrimary.GetDomain(),0);
		}
		
		return label;
	}

	/**
	 * Applies the display filters to the loaded backlinks and updates the
	 * tree table and the summary information.
	 * @param index the selected display filter
	 */
	@Override
	public synchronized void selectRow(int index)
	{
		// Only reached while no data is set; setData always leaves a list.
		if (domainLinkArrays==null)
		{
			scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
			scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
			return;
		}

		// Pending settings are applied before any filter value is read.
		view.applyPendingSettings();

		displayedDomains = new ArrayList();
		int totalOutboundLinks = 0;
		int totalLinks = 0;
		int totalAddedDomains = 0;
		int totalRemovedDomains = 0;
		int totalNormalDomains = 0;
		int linksToHP = 0;
	    int linksToOther = 0;
		int noFollowLinks = 0;
		int othersCount = 0;
		int[] categoryCountByRank = {0,0,0,0,0,0,0,0,0,0,0};
		IntHashTable catCounts = new IntHashTable();
		
		final IdCollector linkTexts = new IdCollector();
		IdCollector targetDomains = new IdCollector();
		
		HashSet cBlocks = new HashSet();
		HashSet uniqueIPs = new HashSet();
		HashSet referringDomains = new HashSet();
		int totalAccDisplayedLinkArrays = 0;  //for avg calc ref/domain and uniqueip/ref

		// add the domains in a separate list and only 
		// set this list in the tree table model
		for (int i=domainLinkArrays.size()-1;i>=0;i--)
		{
			DomainLinkArray dla = (DomainLinkArray)domainLinkArrays.get(i);
			
			// Domain level pre-filter on the selected index. Case 5 keeps only domains with no
			// normal and no added links. Indexes with no case here keep every domain, and the
			// per-link filter below narrows them.
			switch (index)
			{
				case 1:
					if (dla.GetNormal() == 0)
						continue;
					break;
				case 3:
					if (dla.GetAdded() == 0)
						continue;
					break;
				case 4:
					if (dla.GetRemoved() == 0)
						continue;
					break;
				case 5:
					if (dla.GetNormal() <= 0 && dla.GetAdded() <= 0)
						break;
					else
						continue;
				case 7:
					if (dla.GetTextLinks() == 0)
						continue;
					break;
				case 8:
					if (dla.GetImageLinks() == 0)
						continue;
					break;
				default:
					break;
			}

			// check to see if the filters allow this link to
			// be used
			if (view.getFilterComponent().GetSelectedCriteria() == 0 &&
				!view.matchesFilterText(dla.GetDomain())) {
				continue;
			}

			ArrayList linkArrays = dla.GetLinkArrays(getLinkComparator());
			ArrayList added = new ArrayList();
		
			int selectedLinkFilterCriteria = view.getFilterComponent().GetSelectedCriteria();
			int combovalue = view.getDisplayFilterCombo().getSelectedIndex();
			
			// True for every display filter index from 1 to 11 and for link text matching; only
			// index 0 with another criteria keeps a link array's full link list.
			boolean applyLinkFilter = (selectedLinkFilterCriteria == 2) || 
											(combovalue==7) ||
											(combovalue==8) ||
											(combovalue==9) ||
											(combovalue==10) ||
											(combovalue==5) || 
											(combovalue==3) ||
											(combovalue==4) ||
											(combovalue==1) ||
											(combovalue==2) ||
											(combovalue==6) ||
											(combovalue==11);
			
			for (int j=linkArrays.size()-1;j>=0;j--)
			{
				LinkArray la = (LinkArray)linkArrays.get(j);
				
				if(la == null)
					continue;

				// check to see if the filters allow the referrer
				// of this link to be displayed
				if(view.getCategoryFilter().GetSelectedCategory() != null && 
					view.getCategoryFilter().GetSelectedCategory().GetId() != -2)
				{
					if(!matchesCategory(la.GetReferrerURLInfo().GetCategoryID().intValue(), 
						dla.GetReferrerDomain().GetCategoryID().intValue(), 
						view.getCategoryFilter().GetSelectedCategory(), 
						view.getCategoryFilter().GetReferrerCategories()))
					{
						continue;
					}	
				}
				
				ArrayList addedLinks = null;
				
				if (selectedLinkFilterCriteria == 1 && !view.matchesFilterText(la.GetURL()))
					continue;
				
				if (!view.matchesRankChange(la))
					continue;
				
				if(applyLinkFilter) 
				{
					ArrayList origLinks = la.GetLinks();
					
					if(origLinks==null)
						continue;
						
					addedLinks = new ArrayList();
					// Walks the links from last to first, so addedLinks holds the kept links in
					// reverse order of the original list.
					for (int k=origLinks.size()-1; k>=0; k--)
					{
            			Link link = (Link)origLinks.get(k);
					
						if(link == null)
							continue;
						
	            		if(selectedLinkFilterCriteria == 2 && !view.matchesFilterText(link.GetLinkText()))
	            			continue;
		
		    			//apply other filters
		   				if((combovalue==11 && !view.matchesKeywords(link.GetLinkText(), categories)) ||
							(combovalue==7 && link.IsImageLink()) ||
							(combovalue==8 && !link.IsImageLink()) ||
							(combovalue==9 && !link.GetNoFollow()) ||
							(combovalue==10 && (link.GetNoFollow() || link.GetStatus()==1)) ||
							(combovalue==5 && link.GetStatus()!=1) ||
							(combovalue==3 && link.GetStatus()!=0) ||
							(combovalue==4 && link.GetStatus()!=1) ||
							(combovalue==1 && link.GetStatus()!=2) ||
							(combovalue==2 && link.GetStatus()!=0) ||
							(combovalue==6 && link.GetStatus()==2))
								continue;
						
						addedLinks.add(link);
						
						// Only links with status 0 or 2 feed the target URL and target domain
						// statistics.
						if(link.GetStatus() == 0 || 
							link.GetStatus() == 2)
						{	
							linkTexts.add(link.GetTargetURLID());
							targetDomains.add(link.GetTargetDomainID());
						}	
					}
					// A link array with no links left after filtering is not shown.
					if(addedLinks.size() == 0)
					{
						continue; //add the LA only if it has links matching the filtering criteria
					}			
				}
				else	//   no filter applied
				{
					ArrayList origLinks = la.GetLinks();
					
					// A link array without a link list adds nothing to the target statistics.
					if(origLinks != null) // may be null
					{
						for (int k=0; k<origLinks.size();k++)
						{
							Link link = (Link)origLinks.get(k);
							
							if(link.GetStatus() == 0 ||
								link.GetStatus() == 2)
								{
									linkTexts.add(link.GetTargetURLID());
									targetDomains.add(link.GetTargetDomainID());			
								}			
						}
					}
				}

				// Builds a new LinkArray for display so the one held in domainLinkArrays keeps its
				// full link list and a later, looser filter can show it again.
				LinkArray linkArray = new LinkArray(la.GetAlexaRank(), la.GetReferrerURLInfo(),
							applyLinkFilter?addedLinks:la.GetLinks(), la.GetReferrerDomain());
				linkArray.SetForegroundColor(la.GetForegroundColor());
				
				noFollowLinks += linkArray.GetNoFollowLinks(); 
				
				// Rank is used as an index into the 11 slots of categoryCountByRank, 0 to 10; a
				// negative rank is not counted.
				if(linkArray.GetRank() >= 0)
					categoryCountByRank[linkArray.GetRank()]++;
				
				// Only link arrays with normal or added links count toward unique IPs, C blocks,
				// referring domains and the ratio denominators.
				if (linkArray.GetNormal() > 0 || linkArray.GetAdded() > 0)
				{
					// The C block is only computed when the IP is first seen, since a repeated IP
					// gives the same C block.
					if (uniqueIPs.add( linkArray.GetReferrerDomain().GetIP()))
						cBlocks.add( WebUtils.GetCblock(linkArray.GetReferrerDomain().GetIP()));
						
					referringDomains.add( linkArray.GetReferrerDomain().GetID());
					totalAccDisplayedLinkArrays++;
				}
				
				int incomingHP = ((MainReport)view.getOwner()).countRootUrls(linkArray.GetLinks());
				linksToHP += incomingHP;
				
				int categoryID = la.GetReferrerURLInfo().GetCategoryID();
				// A referrer page in the default category takes the category of its referring
				// domain instead.
				if(categoryID == ReferrerCategory.GetDefaultCategory().GetId())
				{
					// use the category of the referrer domain
					categoryID = dla.GetReferrerDomain().GetCategoryID();
				}

				ReferrerCategory refCategory = view.getReferrerCategory(categoryID);
				
				if(refCategory==null)
					refCategory = ReferrerCategory.GetDefaultCategory();
				
				// Sums added plus normal counts per category; two link arrays with 2+1 and 3+0 in
				// the same category give 6.
				Integer count = (Integer)catCounts.get(refCategory.GetId());
				
				if(count == null)
					catCounts.put(refCategory.GetId(), new Integer( linkArray.GetAdded() + linkArray.GetNormal()));
				else
					catCounts.put(refCategory.GetId(), new Integer( linkArray.GetAdded() + linkArray.GetNormal() + count.intValue()));
	
				added.add(linkArray);
			}
		
			if (added.size() == 0)
				continue;
			
			// The filtered result goes into a copy, so domainLinkArrays stays unchanged between
			// filter changes.
			DomainLinkArray dlacopy = new DomainLinkArray(dla);//Apply the filter to a copy of the LA; in this way the critieria will be reversible 
			dlacopy.SetLinkArray(added);
			displayedDomains.add(dlacopy);
			
			totalOutboundLinks += dlacopy.GetTotalOutboundLinksCount();
			totalLinks += dlacopy.GetTotalLinksCount();
			totalAddedDomains += dlacopy.GetAdded();
			totalRemovedDomains += dlacopy.GetRemoved();
			totalNormalDomains += dlacopy.GetNormal();
			
			// A domain with no added and no normal links is counted as one of the "Others".
			if(dlacopy.GetAdded() + dlacopy.GetNormal() == 0) 
				othersCount++;
		}

		Collections.sort(displayedDomains, sortModel);
				
		String domainsToDisplay = null;//
		// The domain summary line stays null when no domain is displayed.
		if(displayedDomains!=null && displayedDomains.size()>0)
		{
			int refPerBack = 0;
			// Integer percentage that leaves out the "Others" domains; 8 domains with 2 others and
			// 30 links give (6 * 100) / 30 = 20. It stays 0 when there are no links.
			if(totalLinks!=0) // the ratio excludes the "Others" domains
				refPerBack = (othersCount > 0 ? displayedDomains.size() - othersCount : displayedDomains.size()) * 100 / totalLinks;
				
			if(othersCount>0)
				domainsToDisplay = Message.Arg(Application.getResourceBundle(), "total.domains", 
							new Object[]{new Integer(displayedDomains.size()), Integer.toString(othersCount), new Integer(refPerBack)});
			else
				domainsToDisplay = Message.Arg(Application.getResourceBundle(), "total.domains1", 
							new Object[]{new Integer(displayedDomains.size()), new Integer(refPerBack)});			
		}
		view.getSummaryTable().SetValues( totalOutboundLinks, totalLinks,
											totalAddedDomains, totalRemovedDomains, totalNormalDomains,
												noFollowLinks, domainsToDisplay );

	 	//build the vector of general details
	 	Vector generalDetails = new Vector();
		generalDetails.add(Integer.toString(referringDomains.size()));
		generalDetails.add(Integer.toString(uniqueIPs.size()));
		generalDetails.add(Integer.toString(cBlocks.size()));
			
		// -1 marks a ratio as not available, which happens only when no domain is displayed; a
		// computed ratio of 0 is still shown.
		double refPerBackRatio = -1;
		double uniqueIPperRefRatio = -1;
		double uniqueIPperRefDomainsRatio = -1;
		
		// the ratios are displayed even if equal to zero
		if(displayedDomains!=null && displayedDomains.size()>0)
		{	
			// Example: 12 counted link arrays over 48 links give 25.00%.
			refPerBackRatio = (totalLinks!=0?(double)(totalAccDisplayedLinkArrays*100)/totalLinks:0);
			uniqueIPperRefRatio = (totalAccDisplayedLinkArrays == 0?0:(double)(uniqueIPs.size()*100)/totalAccDisplayedLinkArrays);
			uniqueIPperRefDomainsRatio = referringDomains.size() > 0? (double)(uniqueIPs.size()*100)/ referringDomains.size() : 0;
		}
		
		if (refPerBackRatio==-1) 
			generalDetails.add( Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			generalDetails.add( percentFormat.format(refPerBackRatio) + "%");
		
		if (uniqueIPperRefRatio==-1) 
			generalDetails.add( Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			generalDetails.add( percentFormat.format(uniqueIPperRefRatio) + "%");
	
		if (uniqueIPperRefDomainsRatio==-1) 
			generalDetails.add( Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			generalDetails.add( percentFormat.format(uniqueIPperRefDomainsRatio) + "%");
		
		generalDetails.add("" + noFollowLinks);
		
		// Whatever is not a link to the homepage counts as a link to another page, so the two
		// percentages add up to 100 when there are links.
		int linksToOtherHP = totalLinks - linksToHP;
		double linksToHPRatio = (totalLinks == 0)?0:(double)(linksToHP * 100)/totalLinks;
		double linksToOtherHPRatio = (totalLinks == 0)?0:(double)(linksToOtherHP * 100)/totalLinks;
		
		generalDetails.add(Integer.toString(linksToHP));
		generalDetails.add(Integer.toString(linksToOtherHP));
		generalDetails.add(percentFormat.format(linksToHPRatio) + "%");
		generalDetails.add(percentFormat.format(linksToOtherHPRatio) + "%");
		
		//build the vector of authority details
		Vector authorityDetails = new Vector();
		Vector authorityChartData = new Vector();

		// Lists ranks from 10 down to 0; every rank gets a detail entry, but only ranks with a
		// nonzero count get a pie slice.
		for (int i=categoryCountByRank.length-1; i>=0; i--) 
		{
			if(categoryCountByRank[i] > 0) 
			{
				authorityDetails.add(Integer.toString(categoryCountByRank[i]));
				authorityChartData.add(new PieChartView.SliceEntry("PR-" + i, new Integer(categoryCountByRank[i]), null));
			}
			else
				authorityDetails.add("N/A");
		}

		referrersDetails.SetValues(generalDetails, authorityDetails);

		//domains categories
		int[] catIDs = catCounts.keySetInt();
		Vector domainsCategories = new Vector();
		
		for(int i=0; i<catIDs.length; i++)
		{
			// Every id in catCounts came from getReferrerCategory or the default category.
			ReferrerCategory refCategory = view.getReferrerCategory(catIDs[i]);
			domainsCategories.add(new PieChartView.SliceEntry(refCategory.GetName(),
											(Integer)catCounts.get(catIDs[i]), refCategory.GetColor()));
		}
		
		//target backlink urls
		ArrayList urlComponents = new ArrayList();
		ArrayList domainComponents = new ArrayList();
		
		//build a list of target urls and a list of target domains
		Project project = (Project)view.getMainReport().getProject();
		
		int counter = 0;
		int total =0;
		int sumOfTopTen = 0;
		int sumOfOthers = 0;
		// Target URLs are taken by descending link count, ties in ascending id order.
		ArrayList sortedKeys = new ArrayList(linkTexts.getIds());
		Collections.sort(sortedKeys);
		Collections.sort(sortedKeys, new Comparator() {
			public int compare(Object a, Object b) {
				return linkTexts.getCount(((Integer)b).intValue()) - linkTexts.getCount(((Integer)a).intValue());
			}
		});
		for (Iterator it = sortedKeys.iterator(); it.hasNext();)
		{
			int targetId = ((Integer)it.next()).intValue();
			TargetURLPath targetURL = project.getDatabase().getTargetUrlPathForId(targetId, BacklinksTreeOutputPanel.this);
			TargetDomain targetDomain = project.getDatabase().getTargetDomainForUrl(targetId);
			if (targetURL==null || targetDomain==null) continue;
			
			String displayName = targetDomain.GetDomain() + "/" + targetURL.GetPath();
			
			total = linkTexts.getCount(targetId);
			sumOfTopTen +=total;			
			urlComponents.add( new NamedValue(displayName, new Integer(total)));
			counter++;
			// The break comes after the 11th URL entry has been added; every remaining link is
			// then summed into one "others" entry, because linksToHP plus linksToOtherHP equals
			// totalLinks.
			if(counter>10) 
			{	
				sumOfOthers = linksToHP + linksToOtherHP - sumOfTopTen;
				if(sumOfOthers > 0)
					urlComponents.add( new NamedValue(UserInterface.getMessage("linktext.others"), 
							new Integer(sumOfOthers)));
				break;
			}
		}
		// Target domains are listed in the order getIdArray returns, each with its link count.
		for ( int domainId : targetDomains.getIdArray()) {
			TargetDomain targetDomain = project.getDatabase().getTargetDomainById(domainId);
			if ( targetDomain != null) {
				String domainName = targetDomain.GetDomain();
				domainComponents.add( new NamedValue(domainName, new Integer( targetDomains.getCount( domainId))));
			}
		}
	
		// Fill in the summary dialog
		setSummaryData(domainsCategories, authorityChartData, urlComponents, domainComponents);

		// Update the tree table
		treeModel.setDomainArrays( displayedDomains);
		// Expansion state is reapplied after the model is reloaded and the UI updated.
		treeModel.reload();
		treeTable.updateUI();
		applyExpandState();

		// selectReferrerRow runs after the contents are reset, so the project's selected referrer is
		// selected again in the new tree.
		clearLinks();
		selectReferrerRow();
	
		// Clear the links if nothing is selected
		if (treeTable.getSelectedRow() == -1)
		{
			clearLinks();
		}

	}

	/**
	 * Sorts by the column at the given UI index.
	 * @param index the UI index of the column
	 */
	@Override
	public void sortByColumn(int index)
	{
		// Clicking a column sets the sort criteria to the index mapped by getColumnIdAt.
		sortModel.setCriteria( getColumnIdAt( index));
	}

	/**
	 * Creates the tree table and its model.
	 */
	@Override
	protected void configureColumns()
	{
		treeModel = new MainReportTreeTableModel(new ArrayList());
		treeTable = new JTreeTable(treeModel, null);
		treeTable.addMouseListener( new PopupSupport.PopupMouseListener(createPopupMenu()));

		BacklinksTreeSelectionListener selectionListener = new BacklinksTreeSelectionListener(view);
		treeTable.addTreeSelectionListener(selectionListener);
		selectionListener.setInfoPanel(detailsPanel);
		
		treeTable.addHeaderListener(view.getTreeTableListener());

		treeTable.setHeaderRenderer(
				new TreeTableHeaderRenderer(sortModel)
				{
					@Override
					protected int GetComparatorCriteria(com.evdevel.sort.ColumnDescriptor column)
					{
						return treeModel.toUIIndex(column.getIndex());
					}
				});
	}

	/**
	 * Creates the content component for the view.
	 * @return JComponent containing the content
	 */
	@Override
	protected JComponent createContent()
	{
		return treeTable;
	}

	/**
	 * Gets the rectangle that displays the row at the specified.
	 * @param index the index of the row to retrieve
	 * @return a Rectangle representing the row
	 */
	@Override
	protected java.awt.Rectangle getRowRect(int index)
	{
		// The column index is one past the last column, so JTable returns a rectangle with the
		// row's vertical bounds and zero width.
		return treeTable.getCellRect(index, treeTable.getColumnCount(), true);
	}

	/**
	 * Updates the rows that the table displays.
	 */
	@Override
	protected void updateRows()
	{
		if (treeModel != null)
			treeTable.setTreeTableModel(treeModel);
	}

	/**
	 * Updates the detail view based on the current selection.
	 */
	public void refreshSelection()
	{
		view.addEntry(view.getModel().getCondition());
		view.getMainReport().addAction(this);
	}

	/**
	 * Clears all data in the view.
	 */
	@Override
	public void clearLinks()
	{
		super.clearLinks();
		if (treeModel != null)
		{
			updateRows();
			detailsPanel.SetLinks( new ArrayList());
		}
	}

	/**
	 * Gets the table that contains the backlinks.
	 * @return selected JTreeTable object
	 */
	public JTreeTable getTreeTable()
	{
		return treeTable;
	}
	
	/**
	 * Saves the displayed referrers to a file, with the columns chosen by the user.
	 * @param file the file to save to
	 */
	@Override
	public void exportRowsToCsv(File file)
	{
		// Works on a copy of the list, so the set of domains written is fixed for the whole
		// export.
		ArrayList tempDomainLinkArrays = displayedDomains == null ? 
										null : new ArrayList(displayedDomains);
		String separator = view.askCsvSeparator();

		ProjectSettings2 settings = mainReport.getProject().getSettings();
		// Eleven export columns, titled from columnTitles starting at index 1. Settings keys "LK"
		// plus the title hold the header chosen by the user and "LKSelected" plus the title its
		// enabled flag.
		LinkTextOption[] columns = new LinkTextOption[11];
		for (int i = 0; i < columns.length; ++i)
			columns[i] = new LinkTextOption(BacklinksTableOutputPanel.columnTitles[i+1], 
				settings.getString("LK" + BacklinksTableOutputPanel.columnTitles[i+1],
							BacklinksTableOutputPanel.columnTitles[i+1]),
				settings.getBoolean("LKSelected" + BacklinksTableOutputPanel.columnTitles[i+1], true));
		new ExportColumnNames(columns).ShowDialog();

		// The chosen headers and flags are saved before the file is opened, even if writing later
		// fails.
		for (int i = 0; i < columns.length; ++i)
		{
			settings.setString("LK" + BacklinksTableOutputPanel.columnTitles[i+1], 
								columns[i].getUrl());
			settings.setBoolean("LKSelected" + BacklinksTableOutputPanel.columnTitles[i+1], 
							columns[i].isEnabled());
		}

		FileOutputStream fos = null;
		PrintWriter pw = null;
		try
		{
			fos = new FileOutputStream(file);
			pw = new PrintWriter(fos);

			// add column headings
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for(int i = 0; i < columns.length; ++i)
				if (columns[i].isEnabled())
				{
					if (first)
						first = false;
					else
						sb.append(separator);
					sb.append(columns[i].getUrl());
				}
			pw.println(sb);

			// add contents
			if (tempDomainLinkArrays != null)
			{
				for (Iterator dlaIter = tempDomainLinkArrays.iterator(); dlaIter.hasNext();)
				{
					DomainLinkArray dla = (DomainLinkArray)dlaIter.next();

					ArrayList linkArrays = dla.GetLinkArrays(getLinkComparator());
					if(linkArrays == null)
						continue;
	
					for (Iterator laIter = linkArrays.iterator(); laIter.hasNext();)
					{
						LinkArray la = (LinkArray)laIter.next();
						if (la == null)
							continue;

						boolean f = true;
						StringBuffer buf = new StringBuffer();
						for(int i = 0; i < columns.length; ++i)
							if (columns[i].isEnabled())
							{
								if (f)
									f = false;
								else
									buf.append(separator);
									
								String value = null;
			
								// The case numbers follow the column positions in columns, which
								// follow columnTitles from index 1.
								switch(i)
								{
									case 0: // referring page
										value = dla.GetDomain() + "/" + la.GetURL();
										break;
									case 1: //PR
										value = (la.GetRank()<0)?"-":Integer.toString(la.GetRank());
										break;
									case 2: //alexa
										value = (la.GetAlexaRank()<0)?"-":Integer.toString(la.GetAlexaRank());
										break;
									case 3: //Quality
										double qualityRatio = la.GetQualityRatio(Application.GetQualityRatio());
										value = (qualityRatio < 0)?"N/A":percentFormat.format(qualityRatio);
										break;
									case 4: //total links
										value = ( la.GetOutboundLinks() < 0)?"-":Integer.toString( la.GetOutboundLinks());
										break;
									case 5: //shown links
										value = Integer.toString( (la.GetLinks() == null)?0:la.GetLinks().size());
										break;
									case 6: //added
										value = (la.GetAdded()<0)?"-":Integer.toString(la.GetAdded());
										break;
									case 7: //removed
										value = (la.GetRemoved()<0)?"-":Integer.toString(la.GetRemoved());
										break;
									case 8: //normal
										value = (la.GetNormal()<0)?"-":Integer.toString(la.GetNormal());
										break;
									case 9: //nofollow
										value = (la.GetNoFollowLinks() <=0) ? "-" : Integer.toString( la.GetNoFollowLinks());
										break;
									case 10: //mozRank
										double mozRank = la.GetReferrerURLInfo().GetMozRank();
										value = (mozRank < 0)?"N/A":percentFormat.format(mozRank);
										break;
									default:
								}									
					
								buf.append(value);
							}
						pw.println(buf);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Application.log(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", file.getPath()), ex);
		}
		finally
		{
			// Each stream is closed in its own try so a failure closing the writer still lets the
			// file stream be closed.
			try 
			{
				if (pw != null)
					pw.close();
			}
			catch (Exception e)
			{}
			
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Returns the comparator that defines the order of link arrays in a domain link array.
	 * @return the comparator
	 */
	public Comparator getLinkComparator()
	{
		LinkArrayComparator lac = new LinkArrayComparator();
		lac.setCriteria(sortModel.getCriteria());
		lac.setAscending(sortModel.isAscending());
		return lac;
	}
	
	/**
	 * Makes a copy of the given DomainLinkArray, including all its LinkArray objects.
	 * @param domain the DomainLinkArray to be copied
	 * @return the copy
	 */
	private DomainLinkArray copyWithLinks(DomainLinkArray domain)
	{
		ArrayList linkArrays = new ArrayList();
		for (Iterator laIter = domain.GetLinkArrays(getLinkComparator()).iterator(); laIter.hasNext();)
		{
			LinkArray link = (LinkArray)laIter.next();
			if (link == null)
				continue;
					
			linkArrays.add(link);
		}
		// The copy shares the referrer domain with the source.
		DomainLinkArray result = new DomainLinkArray(domain.GetReferrerDomain(), linkArrays);
		result.SetAlexaRank(domain.GetAlexaRank());
		return result;
	}

	/**
	 * Sets the source data for the output panel.
	 * @param data the domain link arrays to display
	 */
	@Override
	public synchronized void setData(Collection data)
	{
		// A null collection leaves an empty list, never null, so the no-data branch in selectRow
		// is not reached through this method.
		domainLinkArrays = new ArrayList();
		if (data == null)
			return;
		for (Iterator iter = data.iterator(); iter.hasNext();)
			domainLinkArrays.add(copyWithLinks((DomainLinkArray)iter.next()));
	}

	public boolean isAllExpanded()
	{
		return allExpanded;
	}

	public void applyExpandState()
	{
		if(allExpanded )
			treeTable.expandAllNodes();
		else
			treeTable.CollapseAllNodes();
			
	}
	
	/**
	 * Selects the row of the project's selected referrer, if it is displayed.
	 */
	@Override
	public void selectReferrerRow()
	{
		Project project = (Project)mainReport.getProject();
		DomainParser[] parsers = project.getReferrerUrls();

		treeTable.getSelectionModel().clearSelection();

		// do not select anything if no referrers were found
		if (parsers == null || parsers.length < 1)
		{
			return;
		}

		boolean haveDomain = false;

		treeTable.getSelectionModel().clearSelection();
		for(int i=0; i<treeTable.getRowCount();i++)
		{
			TreePath path = treeTable.getTree().getPathForRow(i);
			
			if(path==null)
				continue;
			
			Object selObj = path.getLastPathComponent();
			
			if(selObj==null)
				continue;

			if(selObj instanceof DomainLinkArray) 
			{
				DomainLinkArray dla = (DomainLinkArray) selObj;
				// Only the first referrer parser is used. The matching domain row is expanded and
				// then its child rows are searched for the referrer path.
				if(dla.GetDomain().equals(parsers[0].getDomain()))
				{
					treeTable.getTree().expandRow(i);
					int expandCount = 0;

					String selectedBackLink = parsers[0].getPath().trim();
					if(selectedBackLink.length() > 0)
					{
						ArrayList linkArrays = dla.GetLinkArrays(getLinkComparator());
						if(linkArrays != null)
						{
							// After expandRow the link arrays of the domain are the rows i+1 to
							// i+n; an expandCount of 0 selects the domain row itself.
							for (int j = 1; j <= linkArrays.size(); j++)
							{
								selObj = treeTable.getTree().getPathForRow(i+j).getLastPathComponent();
								
								if(selObj != null && selObj instanceof LinkArray &&
									selectedBackLink.equals(((LinkArray)selObj).GetURL()))
								{
									expandCount = j;
									break;
								}
							}
						}
					}
					if (!haveDomain)
					{
						getTreeTable().getSelectionModel().setSelectionInterval( i+expandCount, i+expandCount);
						scrollRowToVisible( i+expandCount);
					}
					return;
				}
			}
		}
	}

	/** 
	 * Return the currently selected criteria, if any
	 * @return the selected criteria. If no criteria selected returns null
	 */
	@Override
	public String getName()
	{
		return null;
	}

	/** 
	 * Returns the UI title for this output panel
	 * @return title
	 */
	@Override
	public String getDescription()
	{
		return viewTitle;
	}
	
	/**
	 * Return the result set used by the view
	 * @return ResultSet used by the view
	 */
	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}
	
	/**
	 * Loads data into the output panel.  This should use whatever 
	 * method of retrieving data is necessary for the panel to function.
	 */
	@Override
	public void loadData()
	{
		view.addEntry(view.getModel().getCondition());
		// Categories are loaded before the data because display filter 11 matches link texts
		// against them.
		categories = ((Project)view.getOwner().getProject()).getDatabase().loadKeywords(this);
		
		// get the summary information
		Collection backlinks = view.fetchBacklinks( this, false);
		setData( backlinks);
		firstLoad = true;

		// Refreshing the output and choosing the background message are queued on the event
		// dispatch thread, after setData has replaced the data.
		SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                view.refreshOutputFromFilters();

                // Did we return any data?
                if( getTable().getRowCount() == 0) {
                    // An empty table with no loaded data offers the update task; an empty table
                    // with data means the filters hide every row.
                    if (domainLinkArrays == null || domainLinkArrays.size() == 0) {
                        scrollPane.SetBackgroundMessage( UserInterface.noDataMessage);
                        scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
                    } else {
                        scrollPane.SetBackgroundMessage( UserInterface.noDataFilterMessage);
                        scrollPane.SetUpdateAction( null);
                    }
                } else {
                    scrollPane.SetBackgroundMessage( null);
                }
                getTable().repaint();
                selectReferrerRow();
            }
        });
	}
	
	/**
	 * Return the default criteria for the view
	 * @return the default criteria for the view. Returns -1, no default criteria 
	 */
	@Override
	public int getStatus()
	{
		return -1; // def and select nothing
	}
	
	/**
	 * Used, if output panel requires default start date
	 * @return the default start date for the view. Returns null if no default start date
	 */
	@Override
	public JulianDay getStartDay()
	{
		return null;
	}

	/**
	 * Used, if output panel requires default end date
	 * @return the default end date for the view. Returns null if no default end date
	 */
	@Override
	public JulianDay getEndDay()
	{
		return null;
	}
	
	/**
	 * Used, if output panel requires default target id
	 * @return the default target ID for the view. Returns 0
	 */
	@Override
	public int getCount()
	{
		return 0;
	}
	
	/** 
	 * Loads the selected primary and secondary targets; failures are logged
	 */
	@Override
	public void reset()
	{
		try
		{
			mainReport.loadPrimaryResults( this);
		}
		catch (SQLite.Exception e)
		{
			Application.log(Level.INFO, getDescription() + " failed to retrieve selected primary target IDs for the current date", e);
		}

		try
		{
			mainReport.loadSecondaryResults( this);
		}
		catch (SQLite.Exception e)
		{
			Application.log(Level.INFO, getDescription() + " failed to retrieve selected secondary target IDs for the current date", e);
		}
	}
	
	/**
	 * Creates the details panel for the primary toc tab.
	 * @return the new detail panel
	 */
	@Override
	protected AbstractDetailsPanel createDetailsPanel() {
		return new DetailsPanel(null, mainReport.getProject(), false);
	}

	/**
	 * Clears all the data displayed by the output panel
	 */
	@Override
	public void refreshData()
	{
		// Clears the loaded data and the tree, then the link and detail panels.
		domainLinkArrays = new ArrayList();
		displayedDomains = new ArrayList();

		treeModel.setDomainArrays(displayedDomains);
		treeModel.reload();
		treeTable.updateUI();
		
		clearLinks();
		clearLinks();
	}	

	/**
	 * Shows the popup menu for a mouse event
	 * 
	 * @param me the mouse event that triggered the menu popup
	 */
	@Override
	public void showPopup( java.awt.event.MouseEvent me)
	{
		// With several rows selected a right click keeps that selection; otherwise the row under
		// the pointer becomes the only selected row.
		if ( treeTable.getSelectedRowCount() <= 1)
		{
			// Ensure a right-clicked row selects the row
			if ( me.isPopupTrigger())
			{
				java.awt.Point point = me.getPoint();
				int row = treeTable.rowAtPoint(point);
	
				// don't allow click outside rows
				if(row < 0)
					return;
					
				treeTable.clearSelection();
				treeTable.getSelectionModel().addSelectionInterval(row, row);
			}
		}
	}

	/** 
	 * Saves and reapplies the column layout if the columns have changed
	 */
	@Override
	public void clearSelection2()
	{
		int nCols= 11;
		int[]  widthIndex = new int[nCols];

		widthIndex[0] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth0", 30);
		widthIndex[1] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth1", 400);
		widthIndex[2] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth2", 50);
		widthIndex[3] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth3", 50);
		widthIndex[4] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth4", 50);
		widthIndex[5] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth5", 150);
		widthIndex[6] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth6", 50);
		widthIndex[7] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth7", 50);
		widthIndex[8] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth8", 50);
		widthIndex[9] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth9", 50);
		widthIndex[10] = mainReport.getProject().getSettings().getInt("MainReport.ColumnWidth9", 50);

		// The layout is saved and the model reapplied only when the model reports column changes.
		if (treeModel.selectColumns())
		{
			saveColumnLayout();
			treeTable.setTreeTableModel(treeModel);
			view.getSummaryTable().RefreshTableStructure();

		}
		
		
	}
	
	public void saveColumnLayout()
	{
		TableColumnInfo[] columns = treeModel.getColumnsCopy();
		
		// Widths are saved under the index from toColumnId, the same mapping updateSort uses when
		// it reads them back.
		for(int i=0;i<treeTable.getColumnModel().getColumnCount();i++)
			mainReport.getProject().getSettings().setInt("MainReport.ColumnWidth" + treeModel.toColumnId(i), treeTable.getColumnModel().getColumn(i).getWidth());
				
		for (int i=0;i<columns.length;i++)
		{
			boolean isSelected = columns[i].isSelected();
			mainReport.getProject().getSettings().setBoolean("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), isSelected);
			
			int uiIndex = columns[i].getUIIndex();
			mainReport.getProject().getSettings().setInt("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), uiIndex);
		}			
	}

	/**
	 * Converts a UI column index to a model index
	 * 
	 * @param uiIndex the ui index to convert to model index
	 * @return the model index of the passed uiIndex
	 */
	@Override
	public int getColumnIdAt(int uiIndex)
	{
		return treeModel.toColumnId( uiIndex);
	}

	/**
	 * Gets the number of selected rows
	 * 
	 * @return the count of the number of selected rows
	 */
	@Override
	public int getSelectedCount()
	{
		if(treeModel!=null)
			return treeModel.getSelectedColumnCount();
			
		return 0;
	}

    /**
	 * Returns the selected LinkArray or null if not a LinkArray
	 * @return LinkArray object
	 */
	@Override
	public LinkArray getLinkArray()
	{
		TreePath pathArray = treeTable.getTree().getSelectionPath();
		if(pathArray==null)
			return null;
		
		Object selectedObj = pathArray.getLastPathComponent();
		if(selectedObj==null)
			return null;

		if(selectedObj instanceof LinkArray)
		{
			return (LinkArray)selectedObj;
		}
		
		return null;
	}

	@Override
	public Object getSelectedObject()
	{
		TreePath pathArray = treeTable.getTree().getSelectionPath();
		if(pathArray==null)
			return null;
		
		Object selectedObj = pathArray.getLastPathComponent();
		if(selectedObj==null)
			return null;

		if(selectedObj instanceof LinkArray)
		{
			return (LinkArray)selectedObj;
		}
		else
		if (selectedObj instanceof DomainLinkArray)
		{
			return (DomainLinkArray) selectedObj;
		}
		
		return null;
	}
	
	
	@Override
	protected ArrayList getReferrers()
	{
		ArrayList laConstized = new ArrayList();
		
		// Flattens the displayed, already filtered link arrays of every domain into one list.
		for(int i=0; i<displayedDomains.size(); i++)
			laConstized.addAll(((DomainLinkArray)displayedDomains.get(i)).GetLinkArrays());
		
		return laConstized;
	}
	
	/**
	 * Saves the current data to a file in csv format.
	 * 
	 * @param exportFile the file to save to
	 */
	@Override
	public void exportFile(File exportFile)
	{
		String sep = ReportRenderer.csvSeparator();
		
		FileOutputStream fos = null;
		PrintWriter pw = null;
		try
		{
			fos = new FileOutputStream(exportFile);
			pw = new PrintWriter(fos);
	
			// add column headings
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<exportColumnKeys.length; i++)
			{
				if(i != 0)
					sb.append(sep);
					
				sb.append("\"" + UserInterface.getMessage(exportColumnKeys[i]) + "\"");
			}
			pw.println(sb);
	
			// add contents
			Project project = (Project)view.getOwner().getProject();
			for (Iterator dlaIter = displayedDomains.iterator(); dlaIter.hasNext();)
			{
				DomainLinkArray dla = (DomainLinkArray)dlaIter.next();

				ArrayList linkArrays = dla.GetLinkArrays();
				for(int i=0; i<linkArrays.size(); i++)
				{
					LinkArray la = (LinkArray)linkArrays.get(i);
					
					for(int j=0; j<la.GetLinks().size(); j++)
					{
						Link link = (Link)la.GetLinks().get(j);
						
						// Links with status 1 or 3 are not exported.
						if(link.GetStatus() == 1 || link.GetStatus() == 3)
							continue;
						
						StringBuffer line = new StringBuffer();
						line.append("\""+Application.GetDateFormatter().format(
										new JulianDay(la.GetReferrerURLInfo().GetDateAdded()))+"\""+sep);
										
						line.append("\""+"http://"+la.GetDomain() + "/" + 
							la.GetURL()+"\""+sep);
							
						line.append(la.GetRank()>=0?Byte.toString(la.GetRank()):"-");
						line.append(sep);
							
						line.append(la.GetAlexaRank()>=0?Integer.toString(la.GetAlexaRank()):"-");
						line.append(sep);

						double qualityRatio = la.GetQualityRatio(Application.GetQualityRatio());
						line.append(qualityRatio<0?"-":""+qualityRatio);
						line.append(sep);
							
						line.append("\""+String.valueOf(la.GetReferrerURLInfo().GetTitle()).replace("\"", "\"\"")+"\""+sep);
						
						line.append((la.GetNormal()+la.GetAdded()) + sep);
						line.append("\""+String.valueOf(link.GetLinkText()).replace("\"", "\"\"")+"\""+sep);
						
						line.append("\"" + ((link.GetNoFollow()==true)?(UserInterface.getMessage("yes")):(UserInterface.getMessage("no"))) + "\"" + sep);
						
						TargetDomain targetDomain = project.getDatabase().getTargetDomainById(new Integer(link.GetTargetDomainID()));
						TargetURLPath targetURL = project.getDatabase().getTargetUrlPathForId(link.GetTargetURLID(), BacklinksTreeOutputPanel.this);
	
						// The line is discarded when the target URL or target domain is not in the
						// database.
						if (targetDomain==null || targetURL==null) 
							continue;
						
						line.append("\"http://"+targetDomain.GetDomain() + "/" + targetURL.GetPath()+"\""+sep);
						line.append(la.GetReferrerURLInfo().GetMozRank() < 0 ? "N/A" : "" + la.GetReferrerURLInfo().GetMozRank());
						
						pw.println(line);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Application.log(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", exportFile.getPath()), ex);
		}
		finally
		{
			try
			{
				if (pw != null)
					pw.close();
			}
			catch (Exception e)
			{}
	
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Colors the rows in the table
	 */
	public class MainReportTableRenderer extends DefaultTableCellRenderer
	{
		/** 
		 * Sets the text and the background and foreground colors of a given cell
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			Color fg = Color.BLACK;
			Color bg = ReportRenderer.getRowBackground( row, table.getBackground());
	
			if (value == null)
			{
				if (!isSelected)
				{
					this.setForeground(fg);
					this.setBackground(bg);
				}
				return c;
			}
	
			this.setHorizontalAlignment( RIGHT);
			
			Integer nIntValue = null;
			int colIndex = treeModel.toColumnId( column);
			
			// Holds the cell value as an Integer when its text parses as one, and stays null
			// otherwise.
			try { nIntValue = Integer.valueOf(value.toString());} catch(NumberFormatException e) {};
			
			// Negative Double values mean not available and show as "N/A".
			if(value instanceof Double) {
				double dblValue = ((Double)value).doubleValue();
				
				if (dblValue < 0) 
					setText("N/A");
				else 
					setText(percentFormat.format(dblValue));
				this.setHorizontalAlignment( CENTER);
			}
						

			switch(colIndex) {
			case 0:
				super.setText(value.toString());
				break;
			// The rank column returns its own RankChangePanel, so the border and color code at the
			// end of this method does not apply to it.
			case 2:
				byte rank = -1;
				byte oldRank = -1;
				int dateOfOldRank = -1;
				
				if(value instanceof IRankChange) {
					rank = ((IRankChange)value).GetRank();
					oldRank = ((IRankChange)value).GetPreviousRank();
					dateOfOldRank = ((IRankChange)value).GetDateOfPreviousRank();
				}
				
				String toolTip = null;

				if(dateOfOldRank > 0)
					toolTip = Message.Arg(Application.getResourceBundle(), "last.change.date") + " " + Application.ISODateFormat.format((new JulianDay(dateOfOldRank)).GetGregorianDate());
				
				// In rank color mode the background takes the rank color only when an inverted
				// foreground exists; otherwise the rank color is used for the text.
				if(Application.GetRankColorMode() && rank != -1)
				{
					Color rankColor = Application.GetColorForPR(rank);
					Color bestForeground = Application.GetInvertedRankColor(rank);
					
					if(bestForeground != null)
					{
						fg = bestForeground;
						bg = rankColor;
					}
				}
				else
					fg = Application.GetColorForPR(rank);
				
				RankChangePanel renderer = new RankChangePanel();
					
				renderer.SetChange(null, null);
				renderer.SetClearFont();
				
				if (isSelected)
				{
					renderer.setTextColor( treeTable.getSelectionForeground());
					renderer.SetBackgroundColor( treeTable.getSelectionBackground());
				} else {
					renderer.SetBackgroundColor( bg);
					renderer.setTextColor( fg);
				}
	
				renderer.SetPosition( rank);

				ImageIcon changeIcon = IconSet.getRankChangeIcon( rank, oldRank);

				if (changeIcon != null) {
					// Shows the size of the change; a rank of 5 with a previous rank of 3 shows
					// "2".
					renderer.SetChange( changeIcon, Integer.toString( Math.abs( rank - oldRank)));
				}
				renderer.SetToolTip( toolTip);
				setToolTipText( toolTip);
				return renderer;
			case 3:
				if(nIntValue!=null && nIntValue.intValue() == -1)
					super.setText(Message.Arg(Application.getResourceBundle(), "n.a"));
				break;
				
			case 4: 
				if(value instanceof Double) {
					double dblValue = ((Double)value).doubleValue();
					
					if (dblValue < 0) 
						super.setText(Message.Arg(Application.getResourceBundle(), "n.a"));
					else
						setText(percentFormat.format(dblValue));
				} else {
					setText("");
				}
				break;
			case 7:
				if(nIntValue.intValue() > 0)
				{
					fg = Color.BLUE.darker();
				}		
				else if(nIntValue.intValue() == 0)
				{
					setText("-");
				}
				break;
				
			case 8:
				if(nIntValue.intValue() > 0)
				{
					fg = Color.RED.darker();
				}		
				else if(nIntValue.intValue() == 0)
				{
					setText("-");
				}
				break;
				
			case 9:
				if(nIntValue.intValue() > 0)
				{
					fg = Color.GREEN.darker();
				}		
				else if(nIntValue.intValue() == 0)
				{
					setText("-");
				}
				break;
				
			case 10:
				if(nIntValue.intValue() > 0)
				{
					fg = Color.RED.darker();
				}		
				else if(nIntValue.intValue() == 0)
				{
					setText("-");
				}
				break;				
			}
	
			this.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
			
			if (!isSelected)
			{
				this.setForeground(fg);
				this.setBackground(bg);
			}
	
			return c;
		}
	}
	
	private class CollapseAllAction extends AbstractAction
	{
		public CollapseAllAction()
		{
			putValue(NAME, Message.Arg(Application.getResourceBundle(), "collapse.all"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			if(treeTable==null)
				return;
				
					
			TreePath selectedRow = treeTable.getTree().getSelectionPath();
		
			treeTable.CollapseAllNodes();
			// The previous selection is selected again at its new row after the tree collapses.
			int selectedPathRow = treeTable.getTree().getRowForPath(selectedRow);
			treeTable.getSelectionModel().setSelectionInterval(selectedPathRow, selectedPathRow);
			
			treeTable.repaint();
			allExpanded = false;
		}
	}
	
	private class ExpandAllAction extends AbstractAction
	{
		public ExpandAllAction()
		{
			putValue(NAME, Message.Arg(Application.getResourceBundle(), "expand.all"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			if(treeTable==null)
				return;
				
			TreePath selectedRow = treeTable.getTree().getSelectionPath();
			
			treeTable.expandAllNodes();
			
			// The previous selection is selected again at its new row after the tree expands.
			int selectedPathRow = treeTable.getTree().getRowForPath(selectedRow);
			treeTable.getSelectionModel().setSelectionInterval(selectedPathRow, selectedPathRow);
			
			treeTable.repaint();
			allExpanded = true;
		}
	}
	
	class DoubleClickCopyListener extends MouseAdapter {
		@Override
		public void mouseClicked( MouseEvent event) {
			if ( event.getClickCount() < 2) {
				return;
			}
			TreePath selectionPath = treeTable.getTree().getSelectionPath();
			if ( selectionPath == null) {
				return;
			}
			
			Object selObj = selectionPath.getLastPathComponent();
			
			if(selObj==null)
				return;
				
			// open the address of the selected referrer page
			if ( !(selObj instanceof DomainLinkArray)) {
				// A node that is not a DomainLinkArray is treated as a LinkArray whose parent is
				// its DomainLinkArray.
				DomainLinkArray dlaPrimary = (DomainLinkArray) selectionPath.getParentPath().getLastPathComponent();
				LinkArray la = (LinkArray) selObj;
				UrlOpener uo = new UrlOpener( Application.getResourceBundle());
				uo.openUrl( dlaPrimary.GetDomain() + "/" + la.GetURL());
			}
		}
	}	
}
