/*
 * Shows backlinks as a tree table of referrer categories, each holding rank groups (PageRank) that
 * hold link arrays, and builds the statistics shown next to the tree. setData sorts every referrer
 * domain's link arrays into per-category summaries kept in categoryList. selectRow then filters
 * deep copies of those summaries, tallies counts, ratios and chart data, sorts the copies, and
 * hands them to the tree model as filteredCategories. Column order, visibility, widths and sort
 * state are kept in project settings. Both CSV exports and getReferrers read filteredCategories,
 * so they reflect the last filtering pass. loadData runs the whole chain and then refreshes the
 * table on the Swing event thread.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.table.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.CategoryLinkSummary;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.PageRank;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.sort.CategoryRowComparator;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.sort.UrlRecordComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.AbstractDetailsView;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.BacklinksNodeSelectionListener;
import com.evdevel.linkmanager.ui.treetable.BacklinksTableModel;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.IRenderTreeNode;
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
import java.awt.Point;
import java.awt.Rectangle;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class BacklinksCategoriesOutputPanel extends AbstractBacklinksOutputPanel
{

   /**
    * Unfiltered category summaries built by setData. selectRow reads it but works on copies made
    * by copyCategory, so repeated filtering always starts from the full data. A null list makes
    * selectRow show the no-data message and return.
    */
   private ArrayList categoryList;

   /**
    * The filtered, sorted copies produced by selectRow. The tree model, getReferrers, exportFile
    * and exportRowsToCsv all read this list, and refreshView and refreshData replace it with an
    * empty one.
    */
   private ArrayList filteredCategories;

   protected JTreeTable treeTable;

   private BacklinksTableModel treeModel;
   
   /**
    * Returned by getViewName and used as the prefix of the log messages written by
    * loadSelectedTargets.
    */
   private static  String viewName = "Backlinks categories view OutputPanel";

   /**
    * Changed only by the Expand all and Collapse all actions. applyExpandState reapplies it after
    * every refilter, so the tree keeps the user's last choice across reloads.
    */
   private boolean expandAll = false;
   
   /**
    * Shared formatter with two fixed decimals, used for percentages, quality ratios and Double
    * cells; for example 33.333 is printed as "33.33".
    */
   private static final NumberFormat decimalFormat = new DecimalFormat("0.00");
   /**
    * Message keys whose localized texts form exportFile's header row. There are eleven keys,
    * matching the eleven fields that exportFile writes per link, in the same order.
    */
   private static final String[] exportColumnKeys =
   { "date.added", "referrer", "pagerank", "alexarank", "qualityratio", "kw.tab.title", "kw.tab.link", "link.text", "detailspanel.nofollow", "prj.url", "mozRank" };
   
   /**
    * sortModel is set to a category comparator here, before any sorting code reads it. The detail
    * labels are resolved once and given to GeneralReferrersDetails.
    */
   public BacklinksCategoriesOutputPanel(ToolPanelBase panel, BacklinksView view)
   {
      super(panel, view);
      this.categoryList = new ArrayList();
      this.filteredCategories = new ArrayList();
      sortModel = new CategoryRowComparator();
      // The eleven labels line up by position with the eleven values selectRow adds to
      // generalDetailsData: three unique counts, three ratios, the no-follow count, two link
      // counts and two percentages.
      String[] labels = new String[11];
      labels[0] = Message.Arg(Application.getMessages(), "total.dif.domains");
      labels[1] = Message.Arg(Application.getMessages(), "total.dif.ips");
      labels[2] = Message.Arg(Application.getMessages(), "total.dif.cblock");
      labels[3] = Message.Arg(Application.getMessages(), "total.ratio.refperback");
      labels[4] = Message.Arg(Application.getMessages(), "total.ratio.refperuniqueip");
      labels[5] = Message.Arg(Application.getMessages(), "total.ratio.uniqueipperdom");
      labels[6] = Message.Arg(Application.getMessages(), "nofollow.links") + ":";
      labels[7] = Message.Arg(AbstractApplication.getMessages(),"links.to.homepage") + ":";
      labels[8] = Message.Arg(AbstractApplication.getMessages(),"links.to.other") + ":";
      labels[9] = Message.Arg(AbstractApplication.getMessages(),"percent.links.to.homepage") + ":";
      labels[10] = Message.Arg(AbstractApplication.getMessages(),"percent.links.to.other") + ":";
      this.referrersDetails = new GeneralReferrersDetails(labels);
   }

   /**
    * super.buildMainPanel runs first, so the tree table exists before renderers and listeners are
    * attached to it.
    */
   protected void buildMainPanel()
   {
      super.buildMainPanel();
      // One renderer object handles the Integer, String and Double columns and picks its
      // formatting by data column, so all three classes share the same column rules.
      MainReportCategoryTableRenderer renderer = new MainReportCategoryTableRenderer();
      getTreeTable().setDefaultRenderer(Integer.class, renderer);
      getTreeTable().setDefaultRenderer(String.class, renderer);
      getTreeTable().setDefaultRenderer(Double.class, renderer);

      getTreeTable().addMouseListener(new LinkDoubleClickListener());

      // build popup menu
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

   public JTable getTable()
   {
      return treeTable;
   }

   /**
    * Unlike refreshData, this empties the lists and sets firstLoad but does not touch the tree
    * model, so the tree keeps showing old rows until the next selectRow.
    */
   public void refreshView()
   {
      categoryList = new ArrayList();
      filteredCategories = new ArrayList();
      firstLoad = true;
   }

   /**
    * Restores the saved column layout. Widths are stored under MainReport.ColumnWidth plus the
    * data index. Visibility and UI position are stored under Backlinks.* keys plus the column id,
    * defaulting to visible with a position equal to the id. For example, if display column 2 maps
    * to data index 5 and nothing is saved, it gets width 150.
    */
   public void updateSort()
   {
      super.updateSort();
   
      // saved column widths
      int[] columnWidth = new int[12];
      columnWidth[0] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth0", 30);
      columnWidth[1] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth1", 400);
      columnWidth[2] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth2", 50);
      columnWidth[3] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth3", 50);
      columnWidth[4] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth4", 50);
      columnWidth[5] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth5", 150);
      columnWidth[6] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth6", 50);
      columnWidth[7] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth7", 50);
      columnWidth[8] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth8", 50);
      columnWidth[9] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth9", 50);
      columnWidth[10] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth10", 50);
	  columnWidth[11] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth11", 50);
      
      TableColumnInfo[] columns = treeModel.getColumns();
      for (int i = 0; i < columns.length; i++) 
      {
         boolean isSelected = mainReport.getProject().getSettings().getBooleanValue("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), true);
         int uiIndex = mainReport.getProject().getSettings().getIntValue("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), columns[i].getColumnId());
         
         columns[i].setUiIndex(uiIndex);
         columns[i].setSelected(isSelected);
      }
      
      // setColumns and sortColumns must run before setTreeTableModel, so that the table is rebuilt
      // with the new order and visibility.
      treeModel.setColumns(columns);
      treeModel.sortColumns();
      
      treeTable.setTreeTableModel(treeModel);
      
      // set Columns width
      TableColumn column;
      for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) {
          int dataIndex = treeModel.toDataIndex(i);
          // toDataIndex returns -1 for display columns with no data column; those keep whatever
          // width the table gave them.
          if (dataIndex != -1) {
              column = treeTable.getColumnModel().getColumn(i);
              column.setPreferredWidth(columnWidth[dataIndex]);
              column.setWidth(columnWidth[dataIndex]);
          }
      }
      
      view.getSummaryTable().RefreshTableStructure();
      view.restoreDividerLocation();

   }
   
   /**
    * Saves the sort column and direction. Column widths are saved only while the view is shown.
    * The getThirdTitle result is discarded: the call is made for its side effect of recording the
    * selected link array in referrer URL slot 0.
    */
   public void updateView()
   {
      view.getMainReport().getProject().getSettings().setIntValue("MainReport.ColumnSort", this.sortModel.getSortColumn());
      view.getMainReport().getProject().getSettings().setBooleanValue("MainReport.ColumnSortOrder", this.sortModel.getSortOrder());
      if (view.isShown()) saveColumnWidths();
      
      view.saveDividerLocation();
      
      getThirdTitle();
   }
   
   /**
    * When no row is selected the user gets the no.url.selected message. The method still returns
    * whatever getThirdTitle yields.
    */
   public String getFirstTitle()
   {
      if (treeTable.getSelectedRow() == -1)
      {
         JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getMessages().getString("no.url.selected"));
      }

      return getThirdTitle();
   }
   
   /**
    * Same check as getFirstTitle, but the domain/url string is passed through WebUtils.GetDomain;
    * a null title stays null.
    */
   public String getSecondTitle()
   {
      if (treeTable.getSelectedRow() == -1)
      {
         JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getMessages().getString("no.url.selected"));
      }

      String title = getThirdTitle();
      return (title != null)? WebUtils.GetDomain(title) : null;
   }
   
   /**
    * Returns "domain/url" for a selected link array, and null for category or rank rows or when
    * nothing is selected. It also stores the selection in referrer URL slot 0, which selectReferrerRow
    * uses to reselect after a refilter.
    */
   public String getThirdTitle()
   {
      TreePath treePath = treeTable.getTree().getSelectionPath();
      if (treePath == null)
         return null;

      Object rowObject = treePath.getLastPathComponent();
      if (rowObject == null)
         return null;
      
      if(!(rowObject instanceof LinkArray)) return null;
      
      ((Project)view.getMainReport().getProject()).allocateReferrerUrls(1);
      
      String title = null;
      if (rowObject instanceof LinkArray)
      {
         LinkArray array = (LinkArray) rowObject;
         title = array.GetDomain() + "/" + array.GetURL();
         
         ((Project)view.getMainReport().getProject()).setReferrerUrl(array.GetURL(), array.GetDomain(), 0);
      }
      
      return title;
   }

   /**
    * The parameter drives the array-level switch below. The link-level tests read the display
    * combo's current index directly, so the two can differ. The method is synchronized with
    * setData, so categoryList cannot be rebuilt while it is being filtered.
    */
   public synchronized void selectRow(int DISPLAY_FILTER_COMBO_OPTION)
   {
      // Returns before filtering, leaving the tree as it was, and offers the project's update task
      // from the empty-table message.
      if (categoryList == null)
      {
         scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
         scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
         return;
      }
      // Pending view settings are applied before any filter value is read, so this pass uses them.
      view.applyPendingSettings();
      
      filteredCategories = new ArrayList();

      // nofollow is the sum of getTotalFollowed over all categories and is the denominator of
      // every ratio and percentage below. referrers counts link arrays that survive filtering.
      int totalDomainLinks = 0;
      int totalLinks = 0;
      int totalTextLinks = 0;
      int totalImageLinks = 0;
      int totalNoFollow = 0;
      int emptyCategories = 0;
      int totalNofollowLinks = 0;
      int refInvalidPage = 0;
      int nofollow = 0;
      // One counter per rank from 0 to 10, indexed by the array's rank; negative ranks are skipped
      // at the increment.
      int[] rankCounts =
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      IntHashTable categoryCounts = new IntHashTable();
      HashSet cblocks = new HashSet();
      HashSet ips = new HashSet();
      HashSet domains = new HashSet();
      // The pools count how often each target URL id and domain id occurs. urlDomains maps each
      // URL id to its domain id, so the URL chart can build names; a later put for the same id
      // replaces the earlier one.
      IdCollector urlsPool = new IdCollector();
      IdCollector domainsPool = new IdCollector();
      IntHashTable urlDomains = new IntHashTable();
      int referrers = 0;
      
      
      int filterCriteria = view.getFilterComponent().GetSelectedCriteria();
      int displayfilterComboIndex = view.getDisplayFilterCombo().getSelectedIndex();
      // The listed combo indices cover every value from 1 to 11. So link-level filtering is
      // skipped only when the index is 0 or outside that range and the criterion is not 2.
      boolean descendToAllLinks = (filterCriteria == 2) || (displayfilterComboIndex == 7) || (displayfilterComboIndex == 8) ||
      							  (displayfilterComboIndex == 9) || (displayfilterComboIndex == 5) || (displayfilterComboIndex == 3) || 
      							  (displayfilterComboIndex == 4) || (displayfilterComboIndex == 1) || (displayfilterComboIndex == 2) || 
      							  (displayfilterComboIndex == 6) || (displayfilterComboIndex == 10) || (displayfilterComboIndex == 11) ;

      for (int i = categoryList.size() - 1; i >= 0; i--)
      {
         CategoryLinkSummary summary = (CategoryLinkSummary) categoryList.get(i);

         // A category passes when no category is selected, when the selected one has id -2, or
         // when its id matches this summary's.
         if (!(view.getCategoryFilter().GetSelectedCategory() == null || view.getCategoryFilter().GetSelectedCategory().GetId() == -2 || view
               .getCategoryFilter().GetSelectedCategory().GetId() == summary.getCategory().GetId()))
            continue;

         // Working on a copy means that removing link arrays and rank groups below leaves
         // categoryList intact for the next call.
         CategoryLinkSummary newSummary = copyCategory(summary);
         
         Vector pageArray = newSummary.getEntries();
         
         for (int x = 0; x < pageArray.size(); x++)
         {
            Vector linkArrays = ((PageRank) pageArray.get(x)).getLinkArrays();
            // Iterates from the end, so removing the current array does not shift entries that
            // have not been visited yet.
            for (int j = linkArrays.size() - 1; j >= 0; j--)
            {
               LinkArray array = (LinkArray) linkArrays.get(j);

               // remove according to link text criteria
               if (view.getFilterComponent().GetSelectedCriteria() == 0 && !view.matchesFilterText(array.GetDomain()))
               {
                  linkArrays.remove(array);
                  continue;
               }

               if (view.getFilterComponent().GetSelectedCriteria() == 1 && !view.matchesFilterText(array.GetURL()))
               {
                  linkArrays.remove(array);
                  continue;
               }

               if (!view.matchesRankChange(array))
               {
                  linkArrays.remove(array);
                  continue;
               }
               
               // Only options 1, 3, 4, 5, 7 and 8 have an array-level test; the others rely on
               // link-level filtering. For example, option 5 drops any array whose normal or added
               // count is above zero.
               boolean toRemove = false;
               switch (DISPLAY_FILTER_COMBO_OPTION)
               {
                  case 1:
                     if (array.GetNormal() == 0)
                        toRemove = true;
                     break;
                  case 3:
                     if (array.GetAdded() == 0)
                        toRemove = true;
                     break;
                  case 4:
                     if (array.GetRemoved() == 0)
                        toRemove = true;
                     break;
                  case 5:
                     if (array.GetNormal() > 0 || array.GetAdded() > 0)
                        toRemove = true;
                     break;
                  case 7:
                     if (array.GetTextLinks() == 0)
                        toRemove = true;
                     break;
                  case 8:
                     if (array.GetImageLinks() == 0)
                        toRemove = true;
                     break;
               }
               
               if (toRemove)
               {
                  linkArrays.remove(array);
                  continue;
               }
               
               // Links are also walked backwards so removals are safe. For example, combo index 7
               // removes image links, keeping text links, which matches array-level case 7, where
               // arrays without text links are dropped.
               if (descendToAllLinks)  { 
            	   ArrayList links = array.GetLinks();
	               if (links == null)
	                  continue;
	               
	               for (int k = links.size() - 1; k >= 0; k--)
	               {
	                  Link link = (Link) links.get(k);
	                  if (link == null)
	                     continue;
	                  // remove according to link.text criteria
	                  if (filterCriteria == 2 && !view.matchesFilterText(link.GetLinkText()))
	                  {
	                     links.remove(link);
	                     continue;
	                  }
	                  
	                  // categories holds the keywords loaded in loadData; index 11 keeps only
	                  // links whose text matches them.
	                  if(displayfilterComboIndex == 11 && !view.matchesKeywords(link.GetLinkText(), categories))
	                  {
	                	  links.remove(link);
	                      continue;
	                  }
	                  
	                  if( (displayfilterComboIndex == 7 && link.IsImageLink()) ||
	                	  (displayfilterComboIndex == 8 && !link.IsImageLink()) ||
	                	  (displayfilterComboIndex == 9 && !link.GetNoFollow())||
	                	  (displayfilterComboIndex == 10 && (link.GetNoFollow() || link.GetStatus() == 1))||
	                	  (displayfilterComboIndex == 5 && link.GetStatus() != 1)||
	                	  (displayfilterComboIndex == 3 && link.GetStatus() != 0)||
	                	  (displayfilterComboIndex == 4 && link.GetStatus() != 1)||
	                	  (displayfilterComboIndex == 1 && link.GetStatus() != 2)||
	                	  (displayfilterComboIndex == 2 && link.GetStatus() != 0)||
	                	  (displayfilterComboIndex == 6 && link.GetStatus() == 2))
	            	  {
	                 		links.remove(link);
	                 		continue;
	            	  }
	                  
	                  // only links with status 0 or 2 are counted for the targets
	                   if (link.GetStatus() == 0 || link.GetStatus() == 2)
	                   {
	                      urlsPool.add(link.GetTargetURLID());
	                      domainsPool.add(link.GetTargetDomainID());
	                      urlDomains.put(link.GetTargetURLID(), link.GetTargetDomainID());
	                   }
	               }
            	}
               else {
            		   // Without link-level filtering, every link is kept, but target counting
            		   // uses the same status 0 or 2 rule.
            		   ArrayList links = array.GetLinks();
            		   if(links != null)
            		   {
            			   for (Iterator z = links.iterator(); z.hasNext();) {
            				   Link link = (Link)z.next();
            				   if (link.GetStatus() == 0 || link.GetStatus() == 2)
            				   {
            					   urlsPool.add(link.GetTargetURLID());
            					   domainsPool.add(link.GetTargetDomainID());
            					   urlDomains.put(link.GetTargetURLID(), link.GetTargetDomainID());
            				   }
            			   
            			   }
            		   }
               }
                   
               // Link filtering can empty an array; such arrays are dropped and contribute nothing
               // to the totals.
               if (array.GetLinks().size() == 0)
               {
                  linkArrays.remove(array);
                  continue;
               }
               // Summed over the surviving links. It is shown under the links.to.homepage label,
               // and the rest of nofollow is shown as links to other pages.
               refInvalidPage += ((MainReport)view.getOwner()).countRootUrls(array.GetLinks());
               if (array.GetRank() >= 0)
                  rankCounts[array.GetRank()]++;
               // Runs after the link list has been filtered and before the no-follow count is read
               // from the array.
               array.ResetLinksCount();
               totalNofollowLinks += array.GetNoFollowLinks();
               referrers++;
               // Only arrays with a normal or added count feed the unique IP, C-block, domain and
               // category chart figures.
               if (array.GetNormal() > 0 || array.GetAdded() > 0)
               {
                  // calculate cblocks identified for active domains
                  if (ips.add(array.GetReferrerDomain().GetIP()))
                     cblocks.add(WebUtils.GetCblock(array.GetReferrerDomain().GetIP()));

                  domains.add(array.GetDomain());
                  
                  // The category is resolved the same way setData does it: the URL's category, or
                  // the domain's category when the URL has the default one. An id the view does
                  // not know falls back to the default category.
                  int categoryId = array.GetReferrerURLInfo().GetCategoryID();

                  if (categoryId == ReferrerCategory.GetDefaultCategory().GetId())
                  {
                     categoryId = array.GetReferrerDomain().GetCategoryID();
                  }

                  ReferrerCategory category = view.getReferrerCategory(categoryId);
                  if (category == null)
                  {
                     category = ReferrerCategory.GetDefaultCategory();
                  }
                   
                  // Add No. of (new + active) referrers for each category
                  Integer counter = (Integer) categoryCounts.get(category.GetId());
                  if (counter == null)
                     categoryCounts.put(category.GetId(), (array.GetAdded() + array.GetNormal()));
                  else
                     categoryCounts.put(category.GetId(), array.GetAdded() + array.GetNormal() + counter.intValue());
               }
            }
         }
         // The cache is reset before the totals are read, so they reflect the filtered copy rather
         // than the original.
         newSummary.resetCache();
         totalDomainLinks += newSummary.getTotalLinkCount();
         nofollow += newSummary.getTotalFollowed();
         totalLinks += newSummary.getTotalLinks();
         totalImageLinks += newSummary.getTotalImages();
         totalNoFollow += newSummary.getTotalNoFollow();

         // A category counts as empty when its getTotalLinks plus getTotalNoFollow is zero; the
         // count changes the summary message and the referrer ratio.
         if (newSummary.getTotalLinks() + newSummary.getTotalNoFollow() == 0)
         {
            emptyCategories++;
         }

         // drop empty rank groups
         Vector tmpPageArray = newSummary.getEntries();
         for (int x = tmpPageArray.size() - 1; x >= 0; x--)
         {
            PageRank tmpPageRank = (PageRank) tmpPageArray.get(x);
            if (tmpPageRank.getLinkArrays().size() == 0)
               tmpPageArray.remove(tmpPageRank);
         }
         
         // Categories left without links are not shown.
         if (!newSummary.hasNoLinks())
            filteredCategories.add(newSummary);
      }

      // prepare summary string
      String message = null;

      if (referrers > 0)
      {
         // Integer percentage. For example, 30 referrers over nofollow 120 gives 25; with 2 empty
         // categories it becomes (30-2)*100/120 = 23 after truncation.
         int referrersRatio = (nofollow == 0) ? 0 : referrers * 100 / nofollow;
         if (emptyCategories > 0)
         {
            referrersRatio = (nofollow != 0) ? ((referrers - emptyCategories) * 100 / nofollow) : referrersRatio;
            message = Message.Arg(Application.getMessages(), "total.referrers", referrers, Integer.toString(emptyCategories), referrersRatio);
         }
         else
         {
            message = Message.Arg(Application.getMessages(), "total.referrers1", referrers, referrersRatio);
         }
      }

      // update summary table
      view.getSummaryTable().SetValues(totalDomainLinks, nofollow, totalLinks, totalImageLinks,totalNoFollow,totalNofollowLinks, message);

      // General details
      Vector generalDetailsData = new Vector();

      // Unique data
      generalDetailsData.add(Integer.toString(domains.size()));
      generalDetailsData.add(Integer.toString(ips.size()));
      generalDetailsData.add(Integer.toString(cblocks.size()));

      // Ratios data
      double ref_per_backlink = -1;
      double ref_per_unique_ip = -1;
      double uniqe_ip_per_domain = -1;

      if (filteredCategories != null && referrers > 0)
      {
         // For example, 20 referrers with 8 unique IPs gives 40.00% referrers per unique IP, and 8
         // IPs over 10 domains gives 80.00%.
         ref_per_backlink = (nofollow == 0) ? 0 : (double) (referrers * 100) / nofollow;
         ref_per_unique_ip = (referrers == 0) ? 0 : (double) (ips.size() * 100) / referrers;
         uniqe_ip_per_domain = (domains.size() > 0) ? (double) (ips.size() * 100) / domains.size() : 0;
      }

      // referrers/backlink
      if (ref_per_backlink == -1)
         generalDetailsData.add(Message.Arg(Application.getMessages(), "n.a"));
      else
         generalDetailsData.add(decimalFormat.format(ref_per_backlink) + "%");

      // referrers/unique IP
      if (ref_per_unique_ip == -1)
         generalDetailsData.add(Message.Arg(Application.getMessages(), "n.a"));
      else
         generalDetailsData.add(decimalFormat.format(ref_per_unique_ip) + "%");

      // unique IP/domain
      if (uniqe_ip_per_domain == -1)
         generalDetailsData.add(Message.Arg(Application.getMessages(), "n.a"));
      else
         generalDetailsData.add(decimalFormat.format(uniqe_ip_per_domain) + "%");
         
       //nofollow links
       generalDetailsData.add(""+totalNofollowLinks);  
       
       // % Homepage Links
       //number of links to homepage	   
       int refInvalidDir = nofollow - refInvalidPage;
       // Both percentages share the nofollow denominator. For example, nofollow 50 with
       // refInvalidPage 20 gives 20 and 30 links, shown as 40.00% and 60.00%.
       double homepageLinks = (nofollow != 0) ? (double) (refInvalidPage * 100) / nofollow : 0;
       double deepLinks = (nofollow != 0) ? (double) (refInvalidDir * 100) / nofollow : 0;
       generalDetailsData.add(Integer.toString(refInvalidPage));
       generalDetailsData.add(Integer.toString(refInvalidDir));
       generalDetailsData.add(decimalFormat.format(homepageLinks) + "%");
       generalDetailsData.add(decimalFormat.format(deepLinks) + "%");

      Vector pageRankDetailsData = new Vector();
      Vector pageRankDetailsChartData = new Vector();
      // Walks ranks from 10 down to 0. The details always get eleven entries, with "N/A" for zero
      // counts, while the chart gets a slice only for ranks that occur.
      for (int i = rankCounts.length - 1; i >= 0; i--)
      {
         if (rankCounts[i] > 0)
         {
            pageRankDetailsData.add(Integer.toString(rankCounts[i]));
            pageRankDetailsChartData.add(new PieChartView.SliceEntry("PR-" + i, Integer.valueOf(rankCounts[i]), null));
         }
         else
            pageRankDetailsData.add("N/A");
      }

      // One pie slice per resolved category, named and colored from the view's category
      // definition.
      int[] categoryIds = categoryCounts.keySetInt();
      Vector categoryDetailsChartData = new Vector();
      for (int i = 0; i < categoryIds.length; i++)
      {
         int id = categoryIds[i];
         ReferrerCategory category = view.getReferrerCategory(id);
         categoryDetailsChartData.add(new PieChartView.SliceEntry(category.GetName(), (Integer) categoryCounts.get(id), category.GetColor()));
      }

      ArrayList urlDetails = new ArrayList();
      ArrayList domainDetails = new ArrayList();
      Project project = (Project) view.getMainReport().getProject();

      // process urls
      int index = 0;
      int valueOfRest = 0;
      int maxUrls = 10;
      
      ArrayList sortedUrlsPool = new ArrayList(urlsPool.getIds());
      
      // URLs are taken by descending link count, ties in ascending id order. Entries whose path
      // or domain is unknown are skipped and do not count toward the limit.
      Collections.sort(sortedUrlsPool);
      Collections.sort(sortedUrlsPool, new Comparator() {
         public int compare(Object a, Object b) {
            return urlsPool.getCount(((Integer)b).intValue()) - urlsPool.getCount(((Integer)a).intValue());
         }
      });
      // index counts URLs actually listed. When it passes maxUrls, after the eleventh entry, the
      // sum of the listed counts is subtracted from refInvalidDir plus refInvalidPage, which
      // equals nofollow. A positive remainder becomes an others entry. For example, nofollow 100
      // with 85 listed gives others 15.
      for(int i = 0;i < sortedUrlsPool.size();i++)
      {  
         int id = ((Integer)sortedUrlsPool.get(i)).intValue();      
         TargetURLPath path = (project).getDatabase().getTargetUrlPathForId(id, BacklinksCategoriesOutputPanel.this);
         TargetDomain domain = (project).getDatabase().getTargetDomainById((Integer) urlDomains.get(id));
        
         // remove urls withour path or domain
         if (path == null || domain == null)
            continue;

         String urlname = domain.GetDomain() + "/" + path.GetPath();
         int count = urlsPool.getCount(id);
         valueOfRest += count;
		 urlDetails.add(new NamedValue(urlname, count));
         //for chart only the first 10 values are necessary
         index++;
         if (index > maxUrls) {
        	 valueOfRest = refInvalidDir + refInvalidPage - valueOfRest;
        	 if (valueOfRest > 0) {
        		 urlDetails.add(new NamedValue(UserInterface.getMessage("linktext.others"), valueOfRest));
        	 }
        	 break;
         }
        
      }
      // process domains
      int[] domainIds = domainsPool.getKeys();

      for (int j = 0; j < domainIds.length; j++)
      {
         int id = domainIds[j];
         TargetDomain domain = (project).getDatabase().getTargetDomainById(Integer.valueOf(id));
         if (domain == null)
            continue;
         String domainname = domain.GetDomain();
         int count = domainsPool.getCount(id);
         domainDetails.add(new NamedValue(domainname, count));
      }

      setSummaryData(categoryDetailsChartData, pageRankDetailsChartData, urlDetails, domainDetails);

      referrersDetails.SetValues(generalDetailsData, pageRankDetailsData);
      // Categories are sorted by sortModel. Inside each one, the link arrays of every rank group
      // and then the rank groups themselves are sorted using the same sort column and direction.
      Collections.sort(this.filteredCategories, sortModel);
      
      LinkArrayComparator comparator = new LinkArrayComparator(true);
      comparator.setSortColumn(sortModel.getSortColumn());
      comparator.setSortOrder(sortModel.getSortOrder());
      
      UrlRecordComparator urlComparator = new UrlRecordComparator();
      urlComparator.setSortColumn(sortModel.getSortColumn());
      urlComparator.setSortOrder(sortModel.getSortOrder());

      for (int i = 0; i < filteredCategories.size(); i++)
      {
         CategoryLinkSummary entry = (CategoryLinkSummary) filteredCategories.get(i);
         Vector pageArray = entry.getEntries();
         for (int j = 0; j < pageArray.size(); j++)
         {
            Collections.sort(((PageRank) pageArray.get(j)).getLinkArrays(), comparator);
         }
         Collections.sort(pageArray, urlComparator);
      }
      
      treeModel.setItems(filteredCategories);
      treeModel.reindex();
      // the tree takes the new root (and opens it) as the model tells of it
      treeModel.reload();
      treeTable.updateUI();
      // selectReferrerRow computes row positions from the tree's current expansion, so it runs after
      // applyExpandState and after the model is reindexed.
      applyExpandState();
      // The details are cleared before reselection, and cleared again only when no row could be
      // reselected.
      clearLinks();
      selectReferrerRow();
      if (treeTable.getSelectedRow() == -1)
         clearLinks();
   }

   /**
    * Only records the data column to sort by; the sorting itself happens in the next selectRow.
    */
   public void sortByColumn(int sortIndex)
   {
      this.sortModel.setSortColumn(getColumnIdAt(sortIndex));
   }

   /**
    * Builds the tree table on an empty model. The selection listener is connected to detailsPanel
    * here, so the details panel must already exist. The header renderer converts the descriptor's
    * column index with toDisplayIndex, so the sort marker follows columns that have been
    * reordered.
    */
   protected void configureColumns()
   {
      treeModel = new BacklinksTableModel(new ArrayList());
      treeTable = new JTreeTable(treeModel, new CustomTreeCellRenderer());
      treeTable.addMouseListener(new AbstractDetailsView.PopupMouseListener(this.createPopupMenu()));

      BacklinksNodeSelectionListener selectionListener = new BacklinksNodeSelectionListener(view);
      treeTable.addTreeSelectionListener(selectionListener);
      selectionListener.setInfoPanel(detailsPanel);

      treeTable.addHeaderListener(view.getTreeTableListener());
      treeTable.setHeaderRenderer(new TreeTableHeaderRenderer(sortModel)
      {
         protected int GetComparatorCriteria(ColumnDescriptor columnDescriptor)
         {
            return treeModel.toDisplayIndex(columnDescriptor.getColumnIndex());
         }
      });

   }

   protected JComponent createContent()
   {
      return treeTable;
   }

   /**
    * The column passed is one past the last, so the rectangle gives the row's vertical position
    * and height but has zero width.
    */
   protected Rectangle getRowRect(int row)
   {
      return treeTable.getCellRect(row, treeTable.getColumnCount(), true);
   }

   /**
    * Does nothing before configureColumns has created the model; otherwise the model is
    * reinstalled so the table redraws its rows.
    */
   protected void updateRows()
   {
      if (treeModel == null)
         return;
      treeTable.setTreeTableModel(treeModel);
   }

   /**
    * Registers a new entry with the current view condition, then adds this panel as an action of
    * the main report.
    */
   public void duplicateOutput()
   {
      view.addEntry(view.getModel().getCondition());
      view.getMainReport().addAction(this);
   }
   
   /**
    * The details panel is emptied only once the model exists.
    */
   public void clearLinks()
   {
      super.clearLinks();
      if(treeModel == null) return;
      updateRows();
      detailsPanel.SetLinks(new ArrayList());
   }

   public JTreeTable getTreeTable()
   {
      return treeTable;
   }
   
   /**
    * Writes one line per link array with the user-chosen columns, using askCsvSeparator() as
    * separator. Only the ten entries of exportColumns after the first are offered.
    */
   public void exportRowsToCsv(File file)
   {
      // A shallow copy of the list; the category objects inside are the same ones the tree shows.
      ArrayList data = filteredCategories == null ? null : new ArrayList(filteredCategories);

       String separator = view.askCsvSeparator();
      ProjectSettings2 settings = mainReport.getProject().getSettings();
      // columns[i] stands for key i+1. The header text is kept under LK plus the key and defaults
      // to the key itself; the enabled flag is kept under LKSelected plus the key and defaults to
      // true. The values are saved back after the dialog returns.
      LinkTextOption[] columns = new LinkTextOption[10];
      for (int i = 0; i < columns.length; i++) 
      {
         columns[i] = new LinkTextOption(BacklinksTableOutputPanel.exportColumnKeys[i + 1], settings.getString("LK" + BacklinksTableOutputPanel.exportColumnKeys[i + 1], BacklinksTableOutputPanel.exportColumnKeys[i + 1]), settings
               .getBooleanValue("LKSelected" + BacklinksTableOutputPanel.exportColumnKeys[i + 1], true));
      }
      
      new ExportColumnNames(columns).ShowDialog();
      
      for (int i = 0; i < columns.length; i++) 
      {
         settings.setString("LK" + BacklinksTableOutputPanel.exportColumnKeys[i + 1], columns[i].getUrl());
         settings.setBooleanValue("LKSelected" + BacklinksTableOutputPanel.exportColumnKeys[i + 1], columns[i].isEnabled());
      }

      FileOutputStream stream = null;
      PrintWriter writer = null;
      try
      {
         stream = new FileOutputStream(file);
         writer = new PrintWriter(stream);
         StringBuffer buff = new StringBuffer();
         boolean isFirstColumn = true;
         for (int i = 0; i < columns.length; i++)
         {
            if (columns[i].isEnabled())
            {
               if (isFirstColumn) isFirstColumn = false;
               else buff.append(separator);
               buff.append(columns[i].getUrl());
            }
         }
         writer.println(buff);
         if(data != null)
         {
            for(Iterator iter = data.iterator(); iter.hasNext(); )
            {
               Vector rows = ((CategoryLinkSummary)iter.next()).getEntries();
               if (rows == null)
                  continue;
               for(Iterator rowIter = rows.iterator(); rowIter.hasNext();)
               {
                  for(Iterator linkArrayIter = ((PageRank)rowIter.next()).getLinkArrays().iterator(); linkArrayIter.hasNext();)
                  {
                     LinkArray linkArray = (LinkArray)linkArrayIter.next();
                     if (linkArray == null)
                        continue;
                     
                     boolean first = true;
                     buff = new StringBuffer();
                     
                     for (int i = 0; i < columns.length; i++)
                     {
                        if(columns[i].isEnabled())
                        {
                           if (first) first = false;
                           else buff.append(separator);
                           
                           String s = null;
                           // The switch position matches the columns array: 0 is domain/url, 1
                           // rank, 2 Alexa rank, 3 quality ratio, 4 outbound links, 5 link count,
                           // 6 added, 7 removed, 8 normal, 9 no-follow. Negative numbers are
                           // written as "-", and a negative quality ratio as "N/A".
                           switch (i) 
                           {
                              case 0:
                                 s = linkArray.GetDomain() + "/" + linkArray.GetURL();
                                 break;
                              case 1:
                                 s = linkArray.GetRank() < 0 ? "-" : Integer.toString(linkArray.GetRank());
                                 break;
                              case 2:
                                 s = linkArray.GetAlexaRank() < 0 ? "-" : Integer.toString(linkArray.GetAlexaRank());
                                 break;
                              case 3:
                                 double qualityRatio = linkArray.GetQualityRatio(Application.GetQualityRatio());
                                 s = qualityRatio < 0? "N/A" : decimalFormat.format(qualityRatio);
                                 break;
                              case 4:
                                 s = linkArray.GetOutboundLinks() < 0 ? "-" : Integer.toString(linkArray.GetOutboundLinks());
                                 break;
                              case 5:
                                 s = Integer.toString(linkArray.GetLinks() == null ? 0 : linkArray.GetLinks().size());
                                 break;
                              case 6:
                                 s = linkArray.GetAdded() < 0 ? "-" : Integer.toString(linkArray.GetAdded());
                                 break;
                              case 7:
                                 s = linkArray.GetRemoved() < 0 ? "-" : Integer.toString(linkArray.GetRemoved());
                                 break;
                              case 8:
                                 s = linkArray.GetNormal() < 0 ? "-" : Integer.toString(linkArray.GetNormal());
                                 break;
                              case 9:
                                 s = linkArray.GetNoFollowLinks() < 0 ? "-" : Integer.toString(linkArray.GetNoFollowLinks());
                                 break;
                           }
                           buff.append(s);
                        }
                     }
                     writer.println(buff);
                  }
               }
            }
         }
      }
      catch (Exception ex)
      {
         Application.logMessage(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", file.getPath()), ex);
      }
      finally
      {
         if (writer != null) try { writer.close(); } catch (Exception ex) {  }
         if (stream != null) try { stream.close();  } catch (Exception ex) {  }
      }
   }

   /**
    * Uses the current sort column and direction; sortedDomainCopy uses it to order each domain's
    * link arrays.
    */
   public Comparator createLinkComparator() 
   {
      LinkArrayComparator result = new LinkArrayComparator();
      result.setSortColumn(sortModel.getSortColumn());
      result.setSortOrder(sortModel.getSortOrder());
      return result;
   }
   
   /**
    * Builds new containers at every level: a new summary, one new PageRank per group with the same
    * id, and each LinkArray made through its copy constructor. Removals in selectRow therefore
    * change only the copy's vectors.
    */
   private CategoryLinkSummary copyCategory(CategoryLinkSummary category1)
   {
      CategoryLinkSummary category2 = new CategoryLinkSummary(category1.getCategory());
      Vector rankEntries1 = category1.getEntries();
      for (Iterator iter = rankEntries1.iterator(); iter.hasNext();)
      {
         PageRank ranks1 = (PageRank) iter.next();
         PageRank ranks2 = new PageRank(ranks1.getId());
         Vector arrays = ranks1.getLinkArrays();
         Vector newEntries = new Vector();
         for(int i = 0; i < arrays.size(); i++) 
             newEntries.add(new LinkArray((LinkArray)arrays.get(i)));
         ranks2.getLinkArrays().addAll(newEntries);
         category2.addEntry(ranks2);
      }
      return category2;
   }
   
   /**
    * Builds a DomainLinkArray holding the link arrays in comparator order, without null entries,
    * and keeps the referrer domain and Alexa rank. The link arrays added are the objects that
    * GetLinkArrays returned.
    */
   private DomainLinkArray sortedDomainCopy(DomainLinkArray domain)
   {
      ArrayList newLinkArrays = new ArrayList();
      ArrayList linkArrays = domain.GetLinkArrays(this.createLinkComparator());
      for (Iterator iter = linkArrays.iterator(); iter.hasNext();)
      {
         LinkArray linkArray = (LinkArray)iter.next();
         if (linkArray == null)
            continue;
         
         newLinkArrays.add(linkArray);
      }
      DomainLinkArray result = new DomainLinkArray(domain.GetReferrerDomain(), newLinkArrays);
      result.SetAlexaRank(domain.GetAlexaRank());
      return result;
   }

   /**
    * categoryList is cleared before the null check, so null input leaves an empty list. For each
    * category, every domain is copied and scanned again, so 5 categories and 200 domains mean 1000
    * sorted copies. Each matching link array goes into the summary's rank group for its rank, and
    * only categories with links are kept.
    */
   public synchronized void setData(Collection referrerDomains)
   {
      Vector referrerCategories = view.getCategoryValues();
      if (categoryList == null)
      {
         categoryList = new ArrayList();
      }
      else
      {
         categoryList.clear();
      }
      if (referrerDomains == null)
         return;
      
      for (int i = 0; i < referrerCategories.size(); i++)
      {
         ReferrerCategory category = (ReferrerCategory) referrerCategories.get(i);
         // Create the summary for each category
         CategoryLinkSummary summary = new CategoryLinkSummary(category);

         for (Iterator k = referrerDomains.iterator(); k.hasNext();)
         {
            DomainLinkArray domain = sortedDomainCopy((DomainLinkArray) k.next());
            
            ArrayList linkArrays = domain.GetLinkArrays();
            for (Iterator j = linkArrays.iterator(); j.hasNext();)
            {
               LinkArray linkArray = (LinkArray) j.next();
               Integer linkCategory = linkArray.GetReferrerURLInfo().GetCategoryID();
               // if url has the default category, then we use the domain
               // category
               // this way we ensure all urls of a domain are displayed under
               // the same category
               if (linkCategory.intValue() == ReferrerCategory.GetDefaultCategory().GetId())
               {
                  linkCategory = domain.GetReferrerDomain().GetCategoryID();
               }
               
               if (linkCategory.intValue() == category.GetId()) 
               {
                  linkArray.SetDomain(true);
                  linkArray.SetUIIndex(-1);
                  summary.getEntry(linkArray.GetRank()).addLinkArray(linkArray);
               }
            }
         }
         // keep only categories that have links
         if (!summary.hasNoLinks()) this.categoryList.add(summary);
      }
   }
   
   public boolean isExpandAll()
   {
      return expandAll;
   }

   /**
    * Called after each refilter, so the rebuilt tree matches the last Expand all or Collapse all
    * choice.
    */
   public void applyExpandState()
   {
      if (this.expandAll)
      {
         treeTable.expandAllNodes();
      }
      else
      {
         treeTable.CollapseAllNodes();
      }
   }
   
   /**
    * Selection is cleared first, so without a stored referrer URL nothing stays selected. Only the
    * first category containing a match is handled.
    */
   public void selectReferrerRow()
   {
      DomainParser[] referrerUrls = ((Project)mainReport.getProject()).getReferrerUrls();
      
      //clear selection
      treeTable.getSelectionModel().clearSelection();
      // nothing to reselect
      if(referrerUrls == null || referrerUrls.length < 1)
          return;
        
         for (int k = 0; k < treeTable.getRowCount(); k++)
         {
            TreePath tpath = treeTable.getTree().getPathForRow(k);
            if (tpath == null)
               continue;
            Object value = tpath.getLastPathComponent();
            if (value == null)
               continue;
            
           // look for the referrer url inside each category
            if(value instanceof CategoryLinkSummary)
            {  
               CategoryLinkSummary summary = (CategoryLinkSummary) value;
               // info[0] is the offset of the rank group and info[1] the offset of the array
               // inside it. For example, a category on row 3 with info {1, 2} expands rows 3 and 5
               // and selects row 8. This arithmetic expects the rank groups before the match to be
               // collapsed.
               int[] info = summary.findFirstMatch(referrerUrls[0]);
               if (info != null)
               {
                  treeTable.getTree().expandRow(k);
                  treeTable.getTree().expandRow(k + info[0] + 1);
                  int currentRow = k + info[0] + info[1] + 2;
                  treeTable.getTree().expandRow(currentRow);
                  getTreeTable().getSelectionModel().setSelectionInterval(currentRow, currentRow);
                  treeTable.repaint();
                  scrollRowToVisible(currentRow);
                  return;
               }
               continue;
            }
         }
   }

   /**
    * This view offers no search text, result set, sort index or date range; these return fixed
    * null, -1 and 0 values.
    */
   public String getSearchText()
   {
      return null;
   }

   public String getViewName()
   {
      return viewName;
   }

   public AbstractResultSet getResultSet()
   {
      return null;
   }

   /**
    * Loads categories, then the keywords into categories, then the backlinks through setData. The
    * UI work is queued with invokeLater so it runs on the Swing event thread. After the filters
    * are reapplied, an empty table shows the no-data message with the update task when there is no
    * data at all, or the filter message when filtering removed every row.
    */
   public void loadData()
   {	   
	  view.loadCategories(this);
      categories = ((Project)view.getOwner().getProject()).getDatabase().loadKeywords(this);
	  setData(view.fetchBacklinks(this, false));
      firstLoad = true;
      
      SwingUtilities.invokeLater(new Runnable(){
		public void run() {
			view.refreshOutputFromFilters();
			
			  if (getTable().getRowCount() == 0)
			   {
			      if (categoryList == null || categoryList.size() == 0)
			      {
			         scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
			         scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
			      }
			      else
			      {
			         scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
			         scrollPane.SetUpdateAction(null);
			      }
			   }
			   else
			   {
			      scrollPane.SetBackgroundMessage(null);
			   }
			   getTable().repaint();
			   
			   selectReferrerRow();
		}});
   }
   
   public int getSortIndex()
   {
      return -1;
   }

   public JulianDay getStartDate()
   {
      return null;
   }

   public JulianDay getEndDate()
   {
      return null;
   }

   public int getDefaultPageIndex()
   {
      return 0;
   }

   /**
    * Each load has its own try, so a failure of the primary load does not stop the secondary one.
    * SQLite errors are only logged at INFO.
    */
   public void loadSelectedTargets() {
		try
		{
			mainReport.loadPrimaryResults(this);
		}
		catch (SQLite.Exception e)
		{
			Application.logMessage(Level.INFO, getViewName() + " failed to retrieve selected primary target IDs for the current date", e);
		}

		try
		{
			mainReport.loadSecondaryResults(this);
		}
		catch (SQLite.Exception e)
		{
			Application.logMessage(Level.INFO, getViewName() + " failed to retrieve selected secondary target IDs for the current date", e);
		}
   }

   protected AbstractDetailsPanel createDetailsPanel()
   {
      return (AbstractDetailsPanel)(new DetailsPanel(null, mainReport.getProject(), true)); 
   }

   /**
    * Unlike refreshView, also gives the empty list to the tree model and redraws, so old rows
    * disappear at once.
    */
   public void refreshData()
   {
      categoryList = new ArrayList();
      filteredCategories = new ArrayList();
      treeModel.setItems(filteredCategories);
      treeModel.reindex();
      treeTable.updateUI();
      clearLinks();
      clearLinks();
   }

   /**
    * With more than one row selected the selection is left unchanged. A popup trigger over a row
    * selects just that row, so the popup actions act on it; clicks outside any row are ignored.
    */
   public void showPopup(MouseEvent e)
   {
      if(treeTable.getSelectedRowCount()>1) return;
      if (e.isPopupTrigger())
      {
         Point point = e.getPoint();
         int selectedRow = treeTable.rowAtPoint(point);
         if (selectedRow < 0)
            return;
         treeTable.clearSelection();
         treeTable.getSelectionModel().addSelectionInterval(selectedRow, selectedRow);
      }
   }
   
   public void clearSelection2()
   {
      // saved column widths (not used here)
      int[] columnWidth = new int[12];
      columnWidth[0] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth0", 30);
      columnWidth[1] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth1", 400);
      columnWidth[2] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth2", 50);
      columnWidth[3] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth3", 50);
      columnWidth[4] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth4", 50);
      columnWidth[5] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth5", 150);
      columnWidth[6] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth6", 50);
      columnWidth[7] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth7", 50);
      columnWidth[8] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth8", 50);
      columnWidth[9] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth9", 50);
      columnWidth[10] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth10", 50);
	  columnWidth[11] = mainReport.getProject().getSettings().getIntValue("MainReport.ColumnWidth11", 50);
   
      // Settings are saved and the table rebuilt only when showColumnSelector returns true.
      if (treeModel.showColumnSelector()) 
      {
         saveColumnWidths();
         treeTable.setTreeTableModel(treeModel);
         view.getSummaryTable().RefreshTableStructure();
      }
   }

   /**
    * The mirror of updateSort. Widths are stored for the displayed columns, keyed by data index.
    * Visibility and UI position are stored for every column, hidden ones included.
    */
   public void saveColumnWidths()
   {
      TableColumnInfo[] columns = treeModel.getColumns();
      for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) 
      {
         mainReport.getProject().getSettings().setIntValue(
               "MainReport.ColumnWidth" + treeModel.toDataIndex(i),
               treeTable.getColumnModel().getColumn(i).getWidth());
      }
      for (int i = 0; i < columns.length; i++) 
      {
         mainReport.getProject().getSettings().setBooleanValue("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), columns[i].isSelected());
         mainReport.getProject().getSettings().setIntValue("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), columns[i].getUiIndex());
      }
   }
   
   /**
    * The argument is treated as a display column index and converted to a data index.
    */
   public int getColumnIdAt(int row)
   {
      return (treeModel.toDataIndex(row));
   }
   
   /**
    * Returns the number of visible columns, or 0 before the model exists.
    */
   public int getSelectedCount()
   {
      return treeModel != null ? treeModel.countVisibleColumns() : 0;
   }
   
   public LinkArray getLinkArray()
   {
      TreePath treePath = treeTable.getTree().getSelectionPath();
      if (treePath == null)
         return null;

      Object rowObject = treePath.getLastPathComponent();
      if (rowObject == null)
         return null;

      if (rowObject instanceof LinkArray)
         return (LinkArray) rowObject;

      return null;
   }
   
   /**
    * Only link array and domain rows count as selections; category and rank rows give null.
    */
   public Object getSelectedObject() 
   {
      TreePath treePath = treeTable.getTree().getSelectionPath();
      if (treePath == null)
         return null;

      Object rowObject = treePath.getLastPathComponent();
      if (rowObject == null)
         return null;
     
      if(rowObject instanceof LinkArray) 
    	  return rowObject;
      if(rowObject instanceof DomainLinkArray)
    	  return rowObject;
      return null;
   }
   
   /**
    * Flattens the filtered link arrays in tree order: category, then rank group.
    */
   protected ArrayList getReferrers()
	{
		ArrayList referrers = new ArrayList();
		for(int i = 0; i < filteredCategories.size(); i++)
		{
	        Vector pageArray = ((CategoryLinkSummary)filteredCategories.get(i)).getEntries();
	        for(int x = 0; x < pageArray.size(); x++)
	           referrers.addAll(((PageRank)pageArray.get(x)).getLinkArrays());
		}
		return referrers;
	}
   
	/**
	 * Uses the report separator without asking the user. One row is written per link whose status
	 * is neither 1 nor 3, and only when both its target domain and target path resolve; other
	 * links are left out.
	 */
	public void exportFile(File file)
	{
		String separator = ReportRenderer.csvSeparator();
		FileOutputStream stream = null;
		PrintWriter out = null;
		try
		{
			stream = new FileOutputStream(file);
			out = new PrintWriter(stream);
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < exportColumnKeys.length; i++)
			{
				if (i != 0) buff.append(separator);
				buff.append("\"" + UserInterface.getMessage(exportColumnKeys[i]) + "\"");
			}

			out.println(buff);

			Project project = (Project) view.getOwner().getProject();
			
			for (Iterator cat = filteredCategories.iterator(); cat.hasNext();)
			{
				Vector pageArray = ((CategoryLinkSummary)cat.next()).getEntries();
				for (int x = 0; x < pageArray.size(); x++)
				{
					Vector linkArrays = ((PageRank)pageArray.get(x)).getLinkArrays();
					for (int y = 0; y < linkArrays.size(); y++)
					{
						LinkArray array = (LinkArray) linkArrays.get(y);
						for (Iterator link_iter = array.GetLinks().iterator(); link_iter.hasNext();)
						{
							Link link = (Link) link_iter.next();

							if (link.GetStatus() != 1 && link.GetStatus() != 3)
							{
								buff = new StringBuffer();
	

		                        // The stored date is converted through JulianDay and then
		                        // formatted with the application's date format.
		                        buff.append('"').append(Application.GetDateFormatter().format(new JulianDay(array.GetReferrerURLInfo().GetDateAdded()))).append('"').append(separator);

		                        buff.append('"').append("http://" + array.GetDomain() + "/"+ array.GetURL()).append('"').append(separator);
		                        
		        	        	buff.append(array.GetRank() >= 0 ? Byte.toString(array.GetRank()): "-").append(separator);
			                    buff.append(array.GetAlexaRank()>= 0 ? Integer.toString(array.GetAlexaRank()): "-").append(separator);
	                	        
			                    // The configured maximum is cast to int before it is passed to
			                    // GetQualityRatio.
			                    double maxPages = Application.GetQualityRatio();
			                    double qualityRatio = array.GetQualityRatio((int) maxPages);
			        	        buff.append((qualityRatio<0) ? "-" : qualityRatio + "").append(separator);
	                	        // Quotes inside the title are doubled so the quoted field stays
	                	        // one CSV value; the link text below is treated the same way.
	                	        buff.append('"').append(String.valueOf(array.GetReferrerURLInfo().GetTitle()).replace("\"", "\"\"")).append('"').append(separator);
	
	
		                        // Written under the kw.tab.link header as the sum of the array's
		                        // normal and added counts.
		                        buff.append(array.GetNormal() + array.GetAdded()).append(separator);
	
	                    	    buff.append('"').append(String.valueOf(link.GetLinkText()).replace("\"", "\"\"")).append('"').append(separator);
	     
	                        	buff.append('"').append(link.GetNoFollow() ? UserInterface.getMessage("yes") : UserInterface.getMessage("no")).append('"').append(separator);

		                        TargetDomain domain = project.getDatabase().getTargetDomainById(Integer.valueOf(link.GetTargetDomainID()));
		                        TargetURLPath path = project.getDatabase().getTargetUrlPathForId(link.GetTargetURLID(), BacklinksCategoriesOutputPanel.this);
		                        
		                        if (domain != null && path != null)
	                           {
	                            buff.append('"').append("http://" + domain.GetDomain() + "/" + path.GetPath()).append('"').append(separator);
	                            buff.append((array.GetReferrerURLInfo().GetMozRank() <= 0 )? "-" : array.GetReferrerURLInfo().GetMozRank());  
	                           
	                        	   out.println(buff);
	                           }
								
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Application.logMessage(Level.WARNING, Message.Arg(BacklinksView.resourceBundle, "csv.export.error", file.getPath()), ex);
		}
		finally
		{
			if (out != null) try { out.close(); } catch (Exception ex) {  }
			if (stream != null) try { stream.close();  } catch (Exception ex) {  }
		}
	}

   /**
    * Keeps the selected path across the collapse by looking up its new row afterwards. It sets
    * expandAll to false, so later refilters stay collapsed.
    */
   private class CollapseAllAction extends AbstractAction
   {

      public CollapseAllAction()
      {
         putValue(NAME, Message.Arg(Application.getMessages(), "collapse.all"));
      }
      
      public void actionPerformed(ActionEvent e)
      {
         if (treeTable == null) return;
         TreePath treePath = treeTable.getTree().getSelectionPath();
         treeTable.CollapseAllNodes();
         int selectedRow = treeTable.getTree().getRowForPath(treePath);
         treeTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
         treeTable.repaint();
         expandAll = false;
      }
   }

   /**
    * Same as CollapseAllAction but expands every node, and sets expandAll so later refilters
    * expand again.
    */
   private class ExpandAllAction extends AbstractAction
   {

      public ExpandAllAction()
      {
         putValue(NAME, Message.Arg(Application.getMessages(), "expand.all"));
      }
      
      public void actionPerformed(ActionEvent e)
      {
         if (treeTable == null) return;
         TreePath treePath = treeTable.getTree().getSelectionPath();
         treeTable.expandAllNodes();
         int selectedRow = treeTable.getTree().getRowForPath(treePath);
         treeTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
         treeTable.repaint();
         expandAll = true;
      }
   }
   
   /**
    * Works from the current selection rather than the clicked point; only link array rows open
    * their domain/url, and other rows ignore double clicks.
    */
   class LinkDoubleClickListener extends MouseAdapter
   {
      public void mouseClicked(MouseEvent e)
      {
         if (e.getClickCount() < 2)
            return;

         TreePath treePath = treeTable.getTree().getSelectionPath();
         if (treePath == null)
            return;

         Object rowObject = treePath.getLastPathComponent();
         if (rowObject == null)
            return;

         if (rowObject instanceof LinkArray)
         {
            LinkArray array = (LinkArray) rowObject;
            new UrlOpener(Application.getMessages()).openUrl(array.GetDomain() + "/" + array.GetURL());
         }
      }
   }
   
   /**
    * Formats cells by data column, so the rules follow a column when it is moved. Empty values get
    * only the row colors. Other cells are right-aligned. Doubles are centered and show -2 as
    * empty, zero or less as N/A, and other values with two decimals, so 0.456 shows as "0.46".
    */
   public class MainReportCategoryTableRenderer extends DefaultTableCellRenderer
   {
      public MainReportCategoryTableRenderer()
      {
         super();
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

         Color textColor = Color.BLACK;
         Color rowColor = ReportRenderer.getRowColor(row, table.getBackground());

         if (value == null || value.equals(""))
         {
            if (!isSelected)
            {
               c.setForeground(textColor);
               c.setBackground(rowColor);
            }
            return c;
         }

         setHorizontalAlignment(SwingConstants.RIGHT);

         Integer intvalue = null;
         
         int colIndex = treeModel.toDataIndex(column);
         
         try
         {
            // Any value whose text parses as an integer gets intvalue; other values leave it null.
            intvalue = Integer.valueOf(value.toString());
         }
         catch (NumberFormatException nfe)
         {
            intvalue = null;
         }
         
         if (value instanceof Double)
         {
            setHorizontalAlignment(SwingConstants.CENTER);
            double dvalue = ((Double) value).doubleValue();
            if (dvalue == -2){
               setText("");
            }else if(dvalue <= 0) {
               setText("N/A");
            } else {
               setText(decimalFormat.format(dvalue));
            }
         }
         
         switch (colIndex)
         {
            case 0:
               super.setText(value.toString());
               break;
            // String values pass through. IRankChange values are drawn as a RankChangePanel, with
            // a tooltip when a previous rank date is positive and a change icon labelled with the
            // absolute difference: rank 5 after 3 shows 2. The panel is returned directly, so the
            // border and colors at the end do not apply to it.
            case 2:
               if (value instanceof String)
               {
                  super.setText(value.toString());
                  break;
               }
               byte newRank = -1;
               byte prevRank = -1;
               int dateOfPrevRank = -1;
               if (value instanceof IRankChange)
               {
                  newRank = ((IRankChange) value).GetRank();
                  prevRank = ((IRankChange) value).GetPreviousRank();
                  dateOfPrevRank = ((IRankChange) value).GetDateOfPreviousRank();
               }
               String tooltip = null;
               if (dateOfPrevRank > 0) 
               {
                  tooltip = Message.Arg(Application.getMessages(), "last.change.date") + " " +
                  Application.ISODateFormat.format(new JulianDay(dateOfPrevRank).GetGregorianDate());
               }
               
               // In rank color mode a known rank colors the background and uses the inverted text
               // color, but only when an inverted color exists; otherwise only the text takes the
               // rank color.
               if (Application.GetRankColorMode() && newRank != -1)
               {
                  Color col = Application.GetColorForPR(newRank);
                  Color inverted = Application.GetInvertedRankColor(newRank);
                  if (inverted != null)
                  {
                     textColor = inverted;
                     rowColor = col;
                  }
               }
               else
               {
                  textColor = Application.GetColorForPR(newRank);
               }
               
               RankChangePanel panel = new RankChangePanel();
               panel.SetChange(null, null);
               panel.SetClearFont();
               if(isSelected)
               {
                  panel.setTextColor(table.getSelectionForeground());
                  panel.SetBackgroundColor(table.getSelectionBackground());
               } 
               else 
               {
                  panel.SetBackgroundColor(rowColor);
                  panel.setTextColor(textColor);
               }
               
               panel.SetPosition(newRank);
               
               ImageIcon icon = IconSet.getRankChangeIcon(newRank, prevRank);
               if (icon != null)
                  panel.SetChange(icon, Integer.toString(Math.abs(newRank - prevRank)));
               panel.SetToolTip(tooltip);
               setToolTipText(tooltip);
               return panel;

            case 3:
                  if(intvalue != null && intvalue.intValue() == -1) {
                      super.setText(Message.Arg(Application.getMessages(), "n.a"));
                  }
                  break;

            // Negative Doubles show n.a, and non-Double values in this column are blanked.
            case 4:
               if(value instanceof Double){
                  double dval = ((Double)value).doubleValue();
                  if(dval < 0) {
                     super.setText(Message.Arg(Application.getMessages(), "n.a"));
                  } else {
                     setText(decimalFormat.format(dval));
                  }
               }else{
                  setText("");
               }
                  break;
                  
            // Columns 7 to 10 color positive counts (blue, red, green and red, all darkened) and
            // show zero as "-".
            case 7:
               if (intvalue.intValue() > 0) 
               {
            	   textColor = Color.BLUE.darker();
               }
               else if (intvalue.intValue() == 0)
               {
                  setText("-");
               }
               break;
            case 8:
               if (intvalue.intValue() > 0) 
               {
            	   textColor = Color.RED.darker();
               }
               else if (intvalue.intValue() == 0)
               {
                  setText("-");
               }
               break;
            case 9:
               if (intvalue.intValue() > 0) 
               {
            	   textColor = Color.GREEN.darker();
               }
               else if (intvalue.intValue() == 0)
               {
                  setText("-");
               }
               break;
            case 10:
               if (intvalue.intValue() > 0) 
               {
            	   textColor = Color.RED.darker();
               }
               else if (intvalue.intValue() == 0)
               {
                  setText("-");
               }
               break;
         }
         setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
         // Colors are set only for unselected cells, so selected cells keep the selection colors
         // set by DefaultTableCellRenderer.
         if (!isSelected)
         {
            setForeground(textColor);
            setBackground(rowColor);
         }
         return c;
      }
   }
   /**
    * One reused label. It is opaque only when selected, so unselected tree cells show the table
    * background. Node text and color come from IRenderTreeNode, with an empty string for a null
    * display string; other values use toString.
    */
   class CustomTreeCellRenderer extends JLabel implements TreeCellRenderer
   {

      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean isLeaf, int row, boolean hasFocus)
      {
         if (selected)
         {
            setOpaque(true);
         }
         else
         {
            setOpaque(false);
         }

         Color foregroundColor = treeTable.getForeground();

         if (value instanceof IRenderTreeNode)
         {
            IRenderTreeNode node = (IRenderTreeNode) value;
            String displayString = node.GetDisplayString();
            setText(displayString == null ? "" : displayString);
            if (node.GetForegroundColor() != null)
            {
               foregroundColor = node.GetForegroundColor();
            }
         }
         else if (value != null && value.toString() != null)
         {
            setText(value.toString());
         }

         if (selected)
         {
            setForeground(treeTable.getSelectionForeground());
            setBackground(treeTable.getSelectionBackground());
         }
         else
         {
            setForeground(foregroundColor);
            setBackground(treeTable.getBackground());
         }

         return this;
      }
   }
}
