/*
 * Shows backlinks in a tree table grouped by the referrer's IP address: top-level groups are keyed
 * on the first octet, sites on the second, domain nodes on the third, and link arrays sit below
 * them. setData sorts the loaded DomainLinkArray records into ipGroups. selectRow copies every
 * group, filters and prunes the copies, computes the summary statistics, sorts each level and
 * hands the result to the tree model as displayGroups. It then reselects the referrer URL that
 * getThirdTitle recorded in the project. Column widths, visibility and order are saved to and read
 * from the project database. Both CSV exports and getReferrers walk displayGroups.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.sort.ItemComparator;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.sort.NamedEntryComparator;
import com.evdevel.linkmanager.sort.EntryComparator;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinkDomain;
import com.evdevel.linkmanager.db.LinkSite;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategory2;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.AbstractDetailsView;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.BacklinksTreeSelectionListener2;
import com.evdevel.linkmanager.ui.treetable.BacklinksTreeTableModel;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.table.ColumnDescriptor;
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
import java.util.Hashtable;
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
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * setData and selectRow are both synchronized on the panel, so a rebuild of ipGroups cannot
 * interleave with a filter pass over it.
 */
public class BacklinksIPOutputPanel extends AbstractBacklinksOutputPanel {

	/**
	 * Unfiltered groups built by setData, one ReferrerCategory2 per distinct first octet, in
	 * first-seen order. selectRow only reads it and filters copies, so the data survives any
	 * number of filter changes; selectRow treats null as no data.
	 */
	private ArrayList ipGroups;
	/**
	 * Filtered, pruned and sorted copies from the last selectRow. The tree model, getReferrers and
	 * both CSV exports read this list; refreshView and refreshData reset it to empty.
	 */
	private ArrayList displayGroups;

	protected JTreeTable treeTable;
	private BacklinksTreeTableModel treeModel;

	private static String viewTitle = "Backlinks ip view OutputPanel"; 
	/**
	 * Changed only by the Expand all and Collapse all actions; applyExpandState reapplies it after
	 * each rebuild, so the tree keeps that choice across filter changes.
	 */
	private boolean allExpanded = false;
	/**
	 * Two decimals with rounding, e.g. 23.456 becomes "23.46"; used for ratios, percentages and
	 * quality values.
	 */
	private final static NumberFormat decimalFormat = new DecimalFormat("0.00");
	
	public BacklinksIPOutputPanel(ToolPanelBase toolPanel,BacklinksView view) {
		super(toolPanel,view);
		ipGroups = new ArrayList();
		displayGroups = new ArrayList();
		// Orders the top-level groups in selectRow; its sort column and order are also copied into
		// the comparators for sites, domains and link arrays.
		sortModel = new ItemComparator();

		// The eleven labels pair by position with the eleven values selectRow puts into
		// statsValues: distinct domains, IPs and C-blocks, three ratios, nofollow links, links to
		// the homepage and to other pages, and the two percentages. Reordering one list means
		// reordering the other.
		String messageKeys[] = { Message.Arg(Application.getMessages(), "total.dif.domains"),
				Message.Arg(Application.getMessages(), "total.dif.ips"), Message.Arg(Application.getMessages(), "total.dif.cblock"),
				Message.Arg(Application.getMessages(), "total.ratio.refperback"),
				Message.Arg(Application.getMessages(), "total.ratio.refperuniqueip"),
				Message.Arg(Application.getMessages(), "total.ratio.uniqueipperdom"), Message.Arg(Application.getMessages(), "nofollow.links") + ":",
				Message.Arg(AbstractApplication.getMessages(), "links.to.homepage") + ":", Message.Arg(AbstractApplication.getMessages(), "links.to.other") + ":",
				Message.Arg(AbstractApplication.getMessages(), "percent.links.to.homepage") + ":", Message.Arg(AbstractApplication.getMessages(), "percent.links.to.other") + ":" };

		referrersDetails = new GeneralReferrersDetails(messageKeys);

	}
	@Override
	protected void buildMainPanel() {
		super.buildMainPanel();

		// One renderer instance serves Integer, String and Double cells, so all three get the
		// alternating row colors and per-column formatting of MainIPTableRenderer.
		MainIPTableRenderer mainTableRenderer = new MainIPTableRenderer();
		getTreeTable().setDefaultRenderer(Integer.class, mainTableRenderer);
		getTreeTable().setDefaultRenderer(String.class, mainTableRenderer);
		getTreeTable().setDefaultRenderer(Double.class, mainTableRenderer);

		getTreeTable().addMouseListener(new BacklinksIPOutputPanel.LinkDoubleClickListener());

		// build the pop up menu for the table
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
	@Override
	public JTable getTable() {
		return treeTable;
	}
	@Override
	public void refreshView() {
		// Drops both group lists and marks the panel dirty. The tree model keeps showing what it
		// was last given until selectRow or refreshData passes it a new list.
		ipGroups = new ArrayList();
		displayGroups = new ArrayList();
		dirty = true;
	}
	@Override
	public void updateSort() {
		super.updateSort();
		// Twelve width slots indexed by view column index, holding what saveColumnSettings wrote.
		// The defaults are 30 for column 0, 400 for column 1, 150 for column 5 and 50 for every
		// other column.
		int columnWidth[] = new int[12];

		columnWidth[0] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 0, 30);
		columnWidth[1] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 1, 400);
		columnWidth[2] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 2, 50);
		columnWidth[3] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 3, 50);
		columnWidth[4] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 4, 50);
		columnWidth[5] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 5, 150);
		columnWidth[6] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 6, 50);
		columnWidth[7] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 7, 50);
		columnWidth[8] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 8, 50);
		columnWidth[9] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 9, 50);
		columnWidth[10] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 10, 50);
		columnWidth[11] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 11, 50);
		TableColumnInfo columns[] = treeModel.getColumns();

		// Visibility and UI position are read per column id, defaulting to visible and to the
		// column's own id as its position.
		for (int i = 0; i < columns.length; i++) {
			boolean selected = mainReport.getProject().getDatabase().getBoolean("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), true);
			int uiIndex = mainReport.getProject().getDatabase().getInt("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), columns[i].getColumnId());
			columns[i].setUiIndex(uiIndex);
			columns[i].setSelected(selected);
		}
		// The columns are set and reordered before the model is set on the table again, so the
		// table's column model exists in the new order before the widths below are applied.
		treeModel.setColumns(columns);
		treeModel.reorderColumns();
		treeTable.setTreeTableModel(treeModel);

		// Each table column is mapped to its view index to pick a width. -1 means no mapping, and
		// that column keeps whatever width it already has.
		for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) {
			int index = treeModel.toViewIndex(i);
			if (index != -1) {
				treeTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[index]);
				treeTable.getColumnModel().getColumn(i).setWidth(columnWidth[index]);
			}
		}

		// The summary table and the divider are refreshed after the column layout changes.
		view.getSummaryTable().RefreshTableStructure();
		view.restoreDividerLocation();
	}
	@Override
	public void updateView() {
		// Persists the sort column and order. Column settings are saved only while the view is
		// shown. The getThirdTitle call discards its result and is kept for its side effect of
		// recording the selected referrer URL, so that selectReferrerRow can find it after the
		// next refresh.
		view.getMainReport().getProject().getDatabase().setInt("MainReport.ColumnSort", sortModel.getSortColumn());
		view.getMainReport().getProject().getDatabase().setBoolean("MainReport.ColumnSortOrder", sortModel.getSortOrder());

		if (view.isShown()) {
			saveColumnSettings();
		}

		view.saveDividerLocation();
		this.getThirdTitle();
	}
	@Override
	public String getFirstTitle() {

		// The dialog is only a warning; getThirdTitle still runs and returns null when nothing is
		// selected, so callers must handle null.
		if (treeTable.getSelectedRow() == -1) {
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getMessages().getString("no.url.selected"));
		}


		return this.getThirdTitle();

	}
	@Override
	public String getSecondTitle() {
		if (treeTable.getSelectedRow() == -1) {
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), Application.getMessages().getString("no.url.selected"));
		}


		// Reduces the "domain/url" string to its domain with WebUtils.GetDomain; a null title
		// stays null.
		String ss = this.getThirdTitle();
		return ss != null ? WebUtils.GetDomain(ss) : null;
	}
	/**
	 * Returns "domain/url" of the selected LinkArray, or null when the selection is missing or is
	 * not a LinkArray. As a side effect, it allocates one referrer URL slot and stores the
	 * selection at index 0. selectReferrerRow uses that slot to find and reselect the same row after a
	 * refresh.
	 */
	@Override
	public String getThirdTitle() {
		TreePath temp = treeTable.getTree().getSelectionPath();
		Object obj;

		if (temp == null) {
			return null;
		}
		obj = temp.getLastPathComponent();
		if (obj == null) {
			return null;
		}

		// Group, site and domain nodes return here before any referrer slot is allocated, so
		// selecting them leaves a previously recorded referrer URL in the project untouched.
		if (!(obj instanceof LinkArray)) {
			return null;
		}

		String url = null;
		((Project) view.getMainReport().getProject()).allocateReferrerUrls(1);

		if (obj instanceof LinkArray) {
			LinkArray la = (LinkArray) obj;
			String ref = la.GetDomain();
			url = ref + "/" + la.GetURL();
			((Project) view.getMainReport().getProject()).setReferrerUrl(la.GetURL(), ref, 0);
		}
		return url;

	}
	@Override
	public  synchronized void selectRow(int flag) {
		// selects the rows from the table depending on the filter flag, keywords etc
		if (ipGroups == null) {
			// With no grouped data at all, a no-data message and the project's update action are
			// shown and the tree is left as it is.
			scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
			scrollPane.SetUpdateAction(((Project) mainReport.getProject()).getUpdateTask());
			return;
		}

		// Pending view settings are applied before the filter state is read below, so this pass
		// uses them.
		view.applyPendingSettings();

		displayGroups = new ArrayList();
		int totalListItems = 0;
		int totalRefs = 0;
		int totalHomePage = 0;
		int totalOtherPage = 0;
		int totalRemoved = 0;
		int totalNoFollow = 0;
		int totalAlternateLinks = 0;
		int removedItems = 0;
		// One counter per page rank 0 to 10, indexed by the rank of each kept link array; negative
		// ranks are not counted.
		int ranks[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// categoryCount sums added plus normal links per category id. The three sets count
		// distinct C-blocks, IPs and referrer domains. urlList and domainList count how often each
		// target URL id and target domain id occurs among kept links with status 0 or 2.
		IntHashTable categoryCount = new IntHashTable();
		HashSet cblockCount = new HashSet();
		HashSet ipCount = new HashSet();
		HashSet domainCount = new HashSet();
		IdCollector urlList = new IdCollector();
		IdCollector domainList = new IdCollector();
		int totalRefCount = 0;
		boolean deepFilter = false;
		int filter = view.getFilterComponent().GetSelectedCriteria();
		int displayFilter = view.getDisplayFilterCombo().getSelectedIndex();

		// Every display filter from 1 through 11 is listed, so the deep path runs when the text
		// criterion is 2 or any display filter other than 0 is chosen. In the deep path each link
		// is tested on its own. With criterion 0 and display filter 0 the shallow path counts all
		// links and removes none.
		if (filter == 2 || displayFilter == 7 || displayFilter == 8 || displayFilter == 9 || displayFilter == 5 || displayFilter == 3 || displayFilter == 4 || displayFilter == 1 || displayFilter == 2 || displayFilter == 6 || displayFilter == 10 || displayFilter == 11) {
			deepFilter = true;
		}
		// All four levels are walked backwards, so removing the current element never shifts an
		// unvisited one. The groups are fresh copies from copyGroup, so these removals do not
		// reach ipGroups.
		for (int i = ipGroups.size() - 1; i >= 0; i--) {
			ReferrerCategory2 cat = this.copyGroup((ReferrerCategory2) ipGroups.get(i));
			Vector aVector = cat.getItems();
			for (int j = aVector.size() - 1; j >= 0; j--) {
				LinkSite item = (LinkSite) aVector.get(j);
				Vector v = item.getDomains();
				for (int k = v.size() - 1; k >= 0; k--) {
					LinkDomain domain = (LinkDomain) v.get(k);
					Vector linkArrays = domain.getLinks();
					for (int l = linkArrays.size() - 1; l >= 0; l--) {
						LinkArray linkArray = (LinkArray) linkArrays.get(l);

						// The category filter is skipped when no category is chosen or the chosen
						// one has id -2. Otherwise matchesCategory receives both the referrer
						// URL's and the referrer domain's category ids.
						if (view.getCategoryFilter().GetSelectedCategory() != null && view.getCategoryFilter().GetSelectedCategory().GetId() != -2) {
							int ucat = linkArray.GetReferrerURLInfo().GetCategoryID().intValue();
							int dcat = linkArray.GetReferrerDomain().GetCategoryID().intValue();
							if (!matchesCategory(ucat, dcat, view.getCategoryFilter().GetSelectedCategory(), view.getCategoryFilter().GetReferrerCategories())) {
								linkArrays.remove(linkArray);
								continue;
							}
						}
						// Text criterion 0 matches the filter text against the referrer domain and
						// criterion 1 against the referrer URL. Criterion 2 matches link text and
						// is handled per link in the deep path.
						if (view.getFilterComponent().GetSelectedCriteria() == 0 && !view.matchesFilterText(linkArray.GetDomain()) || view.getFilterComponent().GetSelectedCriteria() == 1 && !view.matchesFilterText(linkArray.GetURL())) {
							linkArrays.remove(linkArray);
							continue;

						}

						if (!view.matchesRankChange(linkArray)) {
							linkArrays.remove(linkArray);
							continue;
						}

						// The flag drops whole link arrays by their counters: 7 drops those
						// without text links, 8 those without image links, 1 those without normal
						// links, 3 those without added links, and 4 those without removed links. 5
						// drops any array that has normal or added links. Other flag values drop
						// nothing here.
						boolean rem = false;
						switch (flag) {
							case 7:
								if (linkArray.GetTextLinks() == 0) {
									rem = true;
								}

								break;
							case 8:// IMAGE LINKS
								if (linkArray.GetImageLinks() == 0) {
									rem = true;
								}
								break;

							case 1:// NORMAL LINKS
								if (linkArray.GetNormal() == 0) {
									rem = true;
								}
								break;
							case 3:// NEW LINKS
								if (linkArray.GetAdded() == 0) {
									rem = true;
								}
								break;
							case 4:// REMOVED
								if (linkArray.GetRemoved() == 0) {
									rem = true;
								}
								break;

							case 5:// new,normal
								if (linkArray.GetNormal() > 0 || linkArray.GetAdded() > 0) {
									rem = true;
								}
								break;

						}

						if (rem) {
							linkArrays.remove(linkArray);
							continue;
						}
						// In the shallow path no link is removed; every link with status 0 or 2 is
						// counted toward the target URL and target domain tallies.
						if (!deepFilter) {
							java.util.ArrayList list = linkArray.GetLinks();

							if (list != null) {
								Iterator it = list.iterator();
								while (it.hasNext()) {
									Link link = (Link) it.next();
									if (link.GetStatus() == 0 || link.GetStatus() == 2) {
										urlList.add(link.GetTargetURLID());
										domainList.add(link.GetTargetDomainID());
									}
								}
							}
						} else {
							ArrayList links = linkArray.GetLinks();
							if (links == null) {
								continue;
							}

							// In the deep path a link is kept only if it passes three tests in
							// turn: the link-text filter under criterion 2, a keyword match under
							// display filter 11 (using the keywords from loadData), and the
							// display filter. Display filter 7 drops image links and 8 drops the
							// others. 9 keeps only nofollow links, and 10 drops nofollow and
							// status-1 links. 5 and 4 keep only status 1, 3 and 2 keep only status
							// 0, 1 keeps only status 2, and 6 drops status 2. Null entries are
							// skipped but stay in the list.
							for (int c = links.size() - 1; c >= 0; c--) {
								Link link = (Link) links.get(c);
								if (link == null) {
									continue;
								}

								if (!(filter == 2 && !view.matchesFilterText(link.GetLinkText())) && (displayFilter != 11 || this.view.matchesKeywords(link.GetLinkText(), this.categories))) {
									if (!(displayFilter == 7 && link.IsImageLink()) && !(displayFilter == 8 && !link.IsImageLink()) && !(displayFilter == 9 && !link.GetNoFollow()) && !(displayFilter == 10 && (link.GetNoFollow() || link.GetStatus() == 1)) && !(displayFilter == 5 && link.GetStatus() != 1) && !(displayFilter == 3 && link.GetStatus() != 0) && !(displayFilter == 4 && link.GetStatus() != 1) && !(displayFilter == 1 && link.GetStatus() != 2) && !(displayFilter == 2 && link.GetStatus() != 0) && !(displayFilter == 6 && link.GetStatus() == 2)) {

										if (link.GetStatus() == 0 || link.GetStatus() == 2) {

											urlList.add(link.GetTargetURLID());
											domainList.add(link.GetTargetDomainID());

										}
									} else {
										links.remove(link);
									}
								} else {
									links.remove(link);
								}
							}
						}

						// An array with no links left is dropped. In the deep path a null link
						// list has already hit continue above, so that array stays in place but
						// adds nothing to the totals below.
						if (linkArray.GetLinks().size() == 0) {
							linkArrays.remove(linkArray);
							continue;
						}
						// ResetLinksCount runs after links may have been removed and before the
						// nofollow, normal and added counters below are read. Arrays with a rank
						// of 0 or more add one to that rank's counter.
						totalRefs += ((MainReport) this.view.getOwner()).countRootUrls(linkArray.GetLinks());
						if (linkArray.GetRank() >= 0) {
							ranks[linkArray.GetRank()] += 1;
						}
						linkArray.ResetLinksCount();

						totalNoFollow += linkArray.GetNoFollowLinks();
						totalRefCount++;
						// Only arrays with normal or added links feed the IP, C-block, domain and
						// category tallies. A C-block is computed only the first time its IP is
						// added, so each IP counts once. The URL's category is used unless it is
						// the default category, in which case the domain's category is used. An id
						// that view.getReferrerCategory cannot resolve falls back to the default
						// category.
						if (linkArray.GetNormal() > 0 || linkArray.GetAdded() > 0) {
							if (ipCount.add(linkArray.GetReferrerDomain().GetIP())) {
								cblockCount.add(WebUtils.GetCblock(linkArray.GetReferrerDomain().GetIP()));
							}
							domainCount.add(linkArray.GetDomain());
							int urlCategory = linkArray.GetReferrerURLInfo().GetCategoryID();
							if (urlCategory == ReferrerCategory.GetDefaultCategory().GetId()) {
								urlCategory = linkArray.GetReferrerDomain().GetCategoryID();
							}
							ReferrerCategory rcPage = view.getReferrerCategory(urlCategory);
							if (rcPage == null) {
								rcPage = ReferrerCategory.GetDefaultCategory();
							}
							Integer integer = (Integer) categoryCount.get(rcPage.GetId());
							if (integer == null) {
								categoryCount.put(rcPage.GetId(), Integer.valueOf(linkArray.GetAdded() + linkArray.GetNormal()));
							} else {
								categoryCount.put(rcPage.GetId(), Integer.valueOf(linkArray.GetAdded() + linkArray.GetNormal() + integer.intValue()));
							}
						}
					}

					// A domain node left without link arrays is removed, and below that a site
					// left without domain nodes.
					if (linkArrays.size() == 0) {
						v.remove(domain);
					}
				}
				if (v.size() == 0) {
					aVector.remove(item);
				}
			}
			// The cache is invalidated before the group totals are read, because the group's
			// contents changed above.
			cat.invalidateCache();
			totalListItems += cat.getCount();
			totalHomePage += cat.getTotal();
			totalRemoved += cat.getSumIndex();
			totalOtherPage += cat.getSumF();
			totalAlternateLinks += cat.getSumB();
			// A group whose getSumIndex plus getSumB is 0 counts toward removedItems, which lowers
			// the referrer figure in the label below.
			if (cat.getSumIndex() + cat.getSumB() == 0) {
				removedItems++;
			}
			// A second pass removes domain nodes that are now empty and sites for which
			// hasNoCategoryLinks is true.
			Vector items = cat.getItems();
			for (int j = items.size() - 1; j >= 0; j--) {
				LinkSite item = (LinkSite) items.get(j);
				Vector v = item.getDomains();
				for (int k = v.size() - 1; k >= 0; k--) {
					LinkDomain domain = (LinkDomain) v.get(k);
					if (domain.getLinks().size() == 0) {
						v.remove(domain);
					}
				}

				if (item.hasNoCategoryLinks()) {
					cat.removeItem(item);
				}
			}
			// Only groups for which isValid() returns false are added to displayGroups.
			if (!cat.isValid()) {
				displayGroups.add(cat);
			}
		}
		String label = null;



		// The label is built only when at least one link array was kept; otherwise it stays null.
		// lowerTotal = (totalRefCount - removedItems) * 100 / totalHomePage in integer math; e.g.
		// 30 arrays, 2 removed items and 120 homepage links give 28 * 100 / 120 = 23. It stays 0
		// when totalHomePage is 0.
		if (totalRefCount > 0) {

			int refTotal;
			int lowerTotal = 0;

			if (totalHomePage != 0) {
				refTotal = removedItems > 0 ? totalRefCount - removedItems : totalRefCount;
				lowerTotal = refTotal * 100 / totalHomePage;
			}

			if (removedItems > 0) {
				// some links were not added in this report
				label = Message.Arg(Application.getMessages(), "total.referrers",
						Integer.valueOf(totalRefCount), Integer.toString(removedItems),Integer.valueOf( lowerTotal));
			}

			else {
				label = Message.Arg(Application.getMessages(), "total.referrers1", Integer
						.valueOf(totalRefCount), Integer.valueOf(lowerTotal));
			}

		}

		view.getSummaryTable().SetValues(totalListItems, totalHomePage, totalRemoved,
				totalOtherPage, totalAlternateLinks, totalNoFollow, label);

		Vector statsValues = new Vector();
		statsValues.add(Integer.toString(domainCount.size()));
		statsValues.add(Integer.toString(ipCount.size()));
		statsValues.add(Integer.toString(cblockCount.size()));
		// -1 marks a ratio that was never computed, because no link array was kept, and shows as
		// "n.a". E.g. 30 arrays, 120 homepage links, 12 IPs and 10 domains give 25.00%, 40.00% and
		// 120.00%.
		double totalRefsPerBack = -1;
		double totalRefsPerIp = -1;
		double totalIpPerDomain = -1;
		if (displayGroups != null && totalRefCount > 0) {
			totalRefsPerBack = totalHomePage != 0 ? (double) (totalRefCount * 100) / (double) totalHomePage : 0;
			totalRefsPerIp = totalRefCount == 0 ? 0 : (double) (ipCount.size() * 100) / (double) totalRefCount;
			totalIpPerDomain = domainCount.size() > 0 ? (double) (ipCount.size() * 100) / (double) domainCount.size() : 0;
		}
		if (totalRefsPerBack == -1) {
			statsValues.add(Message.Arg(Application.getMessages(), "n.a"));
		} else {
			statsValues.add(decimalFormat.format(totalRefsPerBack) + "%");
		}
		if (totalRefsPerIp == -1) {
			statsValues.add(Message.Arg(Application.getMessages(), "n.a"));
		} else {
			statsValues.add(decimalFormat.format(totalRefsPerIp) + "%");
		}
		if (totalIpPerDomain == -1) {
			statsValues.add(Message.Arg(Application.getMessages(), "n.a"));
		} else {
			statsValues.add(decimalFormat.format(totalIpPerDomain) + "%");
		}

		statsValues.add("" + totalNoFollow);

		// Links not counted as root URLs make up the "other" share. E.g. 120 homepage links and 90
		// root URLs give 30 other links, 75.00% and 25.00%. Both percentages are 0 when
		// totalHomePage is 0.
		int otherLinks = totalHomePage - totalRefs;
		double pHomePage;
		double pOtherPage;
		pHomePage = totalHomePage != 0 ? (double) (totalRefs * 100) / (double) totalHomePage : 0;
		pOtherPage = totalHomePage != 0 ? (double) (otherLinks * 100) / (double) totalHomePage : 0;
		statsValues.add(Integer.toString(totalRefs));
		statsValues.add(Integer.toString(otherLinks));
		statsValues.add(decimalFormat.format(pHomePage) + "%");
		statsValues.add(decimalFormat.format(pOtherPage) + "%");

		Vector prRecords = new Vector();
		Vector categories = new Vector();
		// Ranks are listed from 10 down to 0, so prRecords always has 11 entries. A rank with no
		// arrays gets "N/A" and no pie slice.
		for (int i = ranks.length - 1; i >= 0; i--) {
			if (ranks[i] > 0) {
				prRecords.add(Integer.toString(ranks[i]));
				categories.add(new PieChartView.SliceEntry("PR-" + i, Integer.valueOf(ranks[i]), null));
			} else {
				prRecords.add("N/A");
			}
		}
		// One pie slice per category that received counts, named and colored by its
		// ReferrerCategory.
		int iii[] = categoryCount.keySetInt();
		Vector topCategory = new Vector();
		for (int i = 0; i < iii.length; i++) {
			ReferrerCategory rc = view.getReferrerCategory(iii[i]);
			topCategory.add(new PieChartView.SliceEntry(rc.GetName(), (Integer) categoryCount.get(iii[i]), rc.GetColor()));
		}
		ArrayList topUrl = new ArrayList();
		ArrayList topDomain = new ArrayList();
		Project host = (Project) view.getMainReport().getProject();
		ArrayList iLst = new ArrayList(urlList.getIds());
		// Target URLs are listed by descending count, ties in ascending id order. URLs whose path
		// or domain cannot be resolved are skipped and not counted.
		Collections.sort(iLst);
		Collections.sort(iLst, new Comparator() {
			public int compare(Object a, Object b) {
				return urlList.getCount(((Integer) b).intValue()) - urlList.getCount(((Integer) a).intValue());
			}
		});
		// URLs whose path or domain cannot be resolved do not count. When the 11th resolvable URL
		// is added, the loop stops and appends an "others" entry: totalRefs + otherLinks equals
		// totalHomePage, so others is totalHomePage minus the listed counts. E.g. 120 minus 100
		// gives 20, and the entry is omitted when the result is 0 or less. With fewer than 11
		// resolvable URLs there is no others entry.
		int count = 0;
		int pageCount = 0;
		int others = 0;
		Iterator iter = iLst.iterator();
		while (iter.hasNext()) {
			int id = ((Integer) iter.next()).intValue();
			TargetURLPath tup = host.getDatabase().getTargetUrlPathForId(id, BacklinksIPOutputPanel.this);
			TargetDomain td = host.getDatabase().getTargetDomainForUrl(id);
			if (tup != null && td != null) {
				String url = td.GetDomain() + "/" + tup.GetPath();
				int c = urlList.getCount(id);
				pageCount += c;
				topUrl.add(new NamedValue(url, Integer.valueOf(c)));
				count++;
				if (count > 10) {
					others = totalRefs + otherLinks - pageCount;
					if (others > 0) {
						topUrl.add(new NamedValue(UserInterface.getMessage("linktext.others"), Integer.valueOf(others)));
					}
					break;
				}
			}
		}
		// Every resolvable target domain is listed with its count, in the order
		// domainList.getKeys() gives; unresolvable ids are skipped.
		iii = domainList.getKeys();
		for (int i = 0; i < iii.length; i++) {
			TargetDomain td = host.getDatabase().getTargetDomainById(Integer.valueOf(iii[i]));
			if (td != null) {
				String name = td.GetDomain();
				topDomain.add(new NamedValue(name, Integer.valueOf(domainList.getCount(iii[i]))));
			}
		}
		setSummaryData(topCategory, categories, topUrl, topDomain);
		referrersDetails.SetValues(statsValues, prRecords);

		LinkArrayComparator comparator;
		// Each level gets its own comparator that shares the sort column and order: groups use
		// sortModel, sites NamedEntryComparator, link arrays LinkArrayComparator(true), and domain
		// nodes EntryComparator.
		Collections.sort(displayGroups, sortModel);

		comparator = new LinkArrayComparator(true);
		comparator.setSortColumn(sortModel.getSortColumn());
		comparator.setSortOrder(sortModel.getSortOrder());

		NamedEntryComparator namedComparator = new NamedEntryComparator();
		EntryComparator entryComparator = new EntryComparator();
		namedComparator.setSortColumn(sortModel.getSortColumn());
		namedComparator.setSortOrder(sortModel.getSortOrder());
		entryComparator.setSortColumn(sortModel.getSortColumn());
		entryComparator.setSortOrder(sortModel.getSortOrder());

		for (int i = 0; i < displayGroups.size(); i++) {

			ReferrerCategory2 cat = (ReferrerCategory2) displayGroups.get(i);
			Vector aVector = cat.getItems();
			Collections.sort(aVector, namedComparator);
			for (int j = 0; j < aVector.size(); j++) {
				LinkSite item = (LinkSite) aVector.get(j);
				Vector v = item.getDomains();
				for (int k = 0; k < v.size(); k++) {

					LinkDomain dom = (LinkDomain) v.get(k);
					Collections.sort(dom.getLinks(), comparator);
				}
				Collections.sort(v, entryComparator);
			}

		}

		treeModel.setLinkArrays(displayGroups);
		treeModel.reindex();
		// the tree takes the new root (and opens it) as the model tells of it
		treeModel.reload();
		treeTable.updateUI();
		// Expansion is reapplied from allExpanded after the tree has reloaded.
		applyExpandState();

		this.clearLinks();
		// selectReferrerRow reselects the referrer URL recorded by getThirdTitle, if one was recorded.
		// Only if nothing ends up selected are the shown links cleared.
		this.selectReferrerRow();
		if (treeTable.getSelectedRow() == -1) {
			clearLinks();
		}



	}
	@Override
	public void sortByColumn(int flag) {
		// Only records the column id, mapped from the table position through toViewIndex; nothing
		// is resorted here.
		sortModel.setSortColumn(getColumnIdAt(flag));
	}
	@Override
	protected void configureColumns() {
		treeModel = new BacklinksTreeTableModel(new ArrayList());
		// The model starts with an empty list and the custom tree renderer; the selection listener
		// is given the details panel.
		treeTable = new JTreeTable(treeModel, new CustomTreeCellRenderer());
		treeTable.addMouseListener(new AbstractDetailsView.PopupMouseListener(createPopupMenu()));

		BacklinksTreeSelectionListener2 listener = new BacklinksTreeSelectionListener2(view);
		treeTable.addTreeSelectionListener(listener);
		listener.setInfoPanel(detailsPanel);
		treeTable.addHeaderListener(view.getTreeTableListener());
		// The header renderer converts a header column index to a model index, so the sort
		// indicator is compared against sortModel in model terms.
		treeTable.setHeaderRenderer(new TreeTableHeaderRenderer(sortModel) {

			@Override
			protected int GetComparatorCriteria(com.evdevel.sort.ColumnDescriptor column) {
				return treeModel.toModelIndex(column.getColumnIndex());
			}
		});


	}
	@Override
	protected JComponent createContent() {
		return treeTable;
	}
	@Override
	protected Rectangle getRowRect(int rowIndex) {

		// Column 0 with spacing included.
		return treeTable.getCellRect(rowIndex, 0, true);

	}
	@Override
	protected void updateRows() {
		// Setting the same model again makes the table rebuild its rows. The null check covers
		// calls made before configureColumns has created the model.
		if (treeModel != null) {
			treeTable.setTreeTableModel(treeModel);
		}
	}

	public void reloadView() {
		// Records the current view condition, then queues this panel as an action on the main
		// report.
		view.addEntry(view.getModel().getCondition());
		view.getMainReport().addAction(this);

	}
	@Override
	public void clearLinks() {
		super.clearLinks();
		// The details panel is given an empty list only once the model exists.
		if (treeModel != null) {
			this.updateRows();
			detailsPanel.SetLinks(new ArrayList());
		}

	}

	public JTreeTable getTreeTable() {
		return treeTable;
	}
	/**
	 * Writes a CSV of the displayed link arrays, with columns chosen in a dialog. The chosen names
	 * and enabled flags are saved under "LK" and "LKSelected" plus the column title before
	 * anything is written. The separator comes from view.askCsvSeparator().
	 */
	@Override
	public void exportRowsToCsv(File file) {
		// A shallow copy of the list, or null when there are no groups; the export then writes
		// only the header line.
		ArrayList list = displayGroups == null ? null : new ArrayList(displayGroups);
		String separator = view.askCsvSeparator();
		ProjectSettings2 db = mainReport.getProject().getDatabase();

		LinkTextOption options[] = new LinkTextOption[10];

		// Ten options built from columnTitles[1..10]; title 0 is not offered. Each option's saved
		// name defaults to the title itself and its enabled flag defaults to true.
		for (int i = 0; i < options.length; i++) {
			options[i] = new LinkTextOption(BacklinksTableOutputPanel.columnTitles[i + 1], db.getString("LK" + BacklinksTableOutputPanel.columnTitles[i + 1], BacklinksTableOutputPanel.columnTitles[i + 1]), db.getBoolean("LKSelected" + BacklinksTableOutputPanel.columnTitles[i + 1], true));
		}

		ExportColumnNames dlg = new ExportColumnNames(options);
		// The choices are saved to the project database right after the dialog, so they persist
		// even if writing the file fails later.
		dlg.ShowDialog();
		// save new values in prj db
		for (int i = 0; i < options.length; i++) {
			db.setString("LK" + BacklinksTableOutputPanel.columnTitles[i + 1], options[i].getUrl());
			db.setBoolean("LKSelected" + BacklinksTableOutputPanel.columnTitles[i + 1], options[i].isEnabled());
		}

		FileOutputStream fos = null;
		PrintWriter out = null;
		try {
			fos = new FileOutputStream(file);
			out = new PrintWriter(fos);
			StringBuffer line = new StringBuffer();

			boolean first = true;
			// The header joins the chosen names of the enabled options with the separator. Each
			// row below uses the same enabled test in the same order, so the values line up with
			// the header. Neither names nor values are quoted.
			for (int i = 0; i < options.length; i++) {
				if (options[i].isEnabled()) {
					if (first) {
						first = false;
					} else {
						line.append(separator);
					}
					line.append(options[i].getUrl());
				}
			}
			out.println(line);

			if (list != null) {
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					ReferrerCategory2 cat = (ReferrerCategory2) iter.next();
					Vector items = cat.getItems();
					for (LinkSite item1 : (Vector<LinkSite>) items) {

						Vector dv = item1.getDomains();
						if (dv == null) {
							continue;
						}

						for (Iterator iter2 = dv.iterator(); iter2.hasNext();) {
							LinkDomain ldom = (LinkDomain) iter2.next();
							for (LinkArray linkArray1 : (Vector<LinkArray>) ldom.getLinks()) {
								if (linkArray1 == null) {
									continue;
								}

								first = true;
								line = new StringBuffer();
								for (int i = 0; i < options.length; i++) {
									if (options[i].isEnabled()) {
										if (first) {
											first = false;
										} else {
											line.append(separator);
										}
										String str = null;

										// The case number is the option index: 0 is the full
										// referrer URL, 1 the page rank, 2 the Alexa rank, 3 the
										// quality ratio, 4 outbound links, 5 the link count, 6
										// added, 7 removed, 8 normal and 9 nofollow links.
										// Negative values are written as "-", and a negative ratio
										// as "N/A".
										switch (i) {
											case 0:
												str = linkArray1.GetDomain() + "/" + linkArray1.GetURL();
												break;
											case 1:
												str = linkArray1.GetRank() < 0 ? "-" : Integer.toString(linkArray1.GetRank());
												break;
											case 2:
												str = linkArray1.GetAlexaRank() < 0 ? "-" : Integer.toString(linkArray1.GetAlexaRank());
												break;
											case 3:
												double ratio = linkArray1.GetQualityRatio(Application.GetQualityRatio());
												str = ratio < 0 ? "N/A" : decimalFormat.format(ratio);

												break;
											case 4:
												str = linkArray1.GetOutboundLinks() < 0 ? "-" : Integer.toString(linkArray1.GetOutboundLinks());
												break;
											case 5:
												str = Integer.toString(linkArray1.GetLinks() == null ? 0 : linkArray1.GetLinks().size());
												break;
											case 6:
												str = linkArray1.GetAdded() < 0 ? "-" : Integer.toString(linkArray1.GetAdded());
												break;
											case 7:
												str = linkArray1.GetRemoved() < 0 ? "-" : Integer.toString(linkArray1.GetRemoved());
												break;
											case 8:
												str = linkArray1.GetNormal() < 0 ? "-" : Integer.toString(linkArray1.GetNormal());
												break;
											case 9: // nofollow links
												str = linkArray1.GetNoFollowLinks() < 0 ? "-" : Integer.toString(linkArray1.GetNoFollowLinks());
												break;
											case 10: // moz rank
												str = linkArray1.GetReferrerURLInfo().GetMozRank() <= 0 ? "N/A" : Double.toString(linkArray1.GetReferrerURLInfo().GetMozRank());
												break;
										}

										line.append(str);
									}
								}
								out.println(line);
							}
						}

					}
				}

			}

		} catch (Exception ex) {
			// Any failure is logged at WARNING with the file path and not rethrown, so the file
			// may be left partly written.
			Application.logMessage(Level.WARNING, Message.Arg(BacklinksView.resourceBundle,
					"csv.export.error", file.getPath()), ex);

		} finally {
			// The writer is closed before the stream, and exceptions from either close are
			// ignored.
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}

	}
	/**
	 * A fresh comparator carrying the current sort column and order; copyDomainLinkArray uses it
	 * to order link arrays as they are copied.
	 */
	public Comparator createComparator() {
		LinkArrayComparator comparator = new LinkArrayComparator();
		comparator.setSortColumn(sortModel.getSortColumn());
		comparator.setSortOrder(sortModel.getSortOrder());
		return comparator;

	}
	private ReferrerCategory2 copyGroup(ReferrerCategory2 cat) {
		// New group, site and domain nodes with the same ids, each link array wrapped in new
		// LinkArray(linkArray). selectRow removes entries from these new vectors, leaving the
		// vectors in ipGroups unchanged.
		ReferrerCategory2 category = new ReferrerCategory2(cat.getId());
		Vector catItems = cat.getItems();
		for (int i = 0; i < catItems.size(); i++) {
			LinkSite item = (LinkSite) catItems.get(i);
			LinkSite si = new LinkSite(item.getSiteCode());
			category.addItem(si);
			Vector v = item.getDomains();
			for (int j = 0; j < v.size(); j++) {
				LinkDomain d = (LinkDomain) v.get(j);
				LinkDomain dom = new LinkDomain(d.getCode());
				Vector linkArrays = d.getLinks();
				for (int k = 0; k < linkArrays.size(); k++) {
					LinkArray linkArray = (LinkArray) linkArrays.get(k);
					dom.addLinks(new LinkArray(linkArray));
				}
				si.addDomain(dom);
			}
		}
		return category;

	}
	/**
	 * The copy lists the link arrays in createComparator order, drops null entries, and keeps the
	 * referrer domain and the Alexa rank.
	 */
	private DomainLinkArray copyDomainLinkArray(DomainLinkArray dla) {
		ArrayList list = new ArrayList();
		for (LinkArray linkArray : (ArrayList<LinkArray>) dla.GetLinkArrays(this.createComparator())) {
			if (linkArray == null) {
				continue;
			}

			list.add(linkArray);
		}

		DomainLinkArray newDla = new DomainLinkArray(dla.GetReferrerDomain(), list);
		newDla.SetAlexaRank(dla.GetAlexaRank());
		return newDla;

	}

	@Override
	synchronized public void setData(Collection data) {
		// organizes the data from db by the ip
		if (ipGroups == null) {
			ipGroups = new ArrayList();
		} else {
			ipGroups.clear();
		}
		if (data == null) {
			return;
		}

		Hashtable hash = new Hashtable();
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			DomainLinkArray dla = (DomainLinkArray) iter.next();
			String IP = dla.GetIP();

			byte prefix[] = parseIpPrefix(IP);
			byte suffix = parseIpSuffix(IP);
			// An IP with fewer than two dots yields a null prefix and its record is skipped.
			if (prefix == null) {
				continue;
			}

			Byte k = Byte.valueOf(prefix[0]);
			Byte k1 = Byte.valueOf(prefix[1]);
			ReferrerCategory2 category = (ReferrerCategory2) hash.get(k);
			if (category == null) {
				category = new ReferrerCategory2(k);
				ipGroups.add(category);
				hash.put(k, category);
			}

			LinkSite site = category.getItemById(k1.byteValue());
			if (site == null) {
				site = new LinkSite(k1);
				category.addItem(site);
			}

			LinkDomain lDom = site.getDomain(suffix);

			if (lDom == null) {
				lDom = new LinkDomain(suffix);
				site.addDomain(lDom);
			}


			// The link arrays are appended from a comparator-ordered copy without nulls.
			DomainLinkArray newDla = copyDomainLinkArray(dla);

			for (LinkArray linkArray : (ArrayList<LinkArray>) newDla.GetLinkArrays()) {
				lDom.addLinks(linkArray);
			}
		}
	}
	/**
	 * Subtracts 127 from the first two octets and casts to byte. Values 0 to 254 map to -127 to
	 * 127, and 255 wraps to -128, so all 256 values stay distinct; e.g. "10.0..." gives -117 and
	 * -127. A non-numeric octet throws NumberFormatException.
	 */
	private byte[] parseIpPrefix(String ip) {
		int idx = ip.indexOf('.');
		if (idx == -1) {
			return null;
		}

		int idx2 = ip.indexOf('.', idx + 1);
		if (idx2 == -1) {
			return null;
		}

		byte b2[] = new byte[2];
		byte k = (byte) (Integer.parseInt(ip.substring(0, idx)) - 127);
		byte k1 = (byte) (Integer.parseInt(ip.substring(idx + 1, idx2)) - 127);
		b2[0] = k;
		b2[1] = k1;
		return b2;
	}
	/**
	 * Returns the third octet shifted the same way, e.g. "1" gives -126, or -1 when the string has
	 * fewer than two dots.
	 */
	private byte parseIpSuffix(String ip) {

		int idx = ip.indexOf('.');
		if (idx == -1) {
			return -1;
		}

		int idx2 = ip.indexOf('.', idx + 1);
		if (idx2 == -1) {
			return -1;
		}

		int idx3 = ip.indexOf('.', idx2 + 1);
		byte b = (byte) (Short.parseShort(ip.substring(idx2 + 1, idx3)) - 127);
		return b;
	}

	public boolean isAllExpanded() {
		return allExpanded;
	}

	/**
	 * Used after each reload so the tree follows the last Expand all or Collapse all choice.
	 */
	public void applyExpandState() {
		if (allExpanded) {
			treeTable.expandAllNodes();
		} else {
			treeTable.CollapseAllNodes();
		}

	}
	@Override
	public void selectReferrerRow() {
		// do we have referrer urls?
		DomainParser parser[] = ((Project) mainReport.getProject()).getReferrerUrls();
		treeTable.getSelectionModel().clearSelection();
		if (parser == null || parser.length < 1) {
			return;
		}

		for (int k = 0; k < treeTable.getRowCount(); k++) {
			TreePath path = treeTable.getTree().getPathForRow(k);
			if (path != null) {
				Object obj = path.getLastPathComponent();
				if (obj != null) {
					if (obj instanceof ReferrerCategory2) {
						ReferrerCategory2 ck = (ReferrerCategory2) obj;
						int[] next = ck.findMatch(parser[0]);
						if (next != null) {
							treeTable.getTree().expandRow(k);
							// findMatch gives 0-based child offsets: the site within the group,
							// then the domain within the site. The rows are looked up from the
							// paths after each expansion, because expanded siblings shift the
							// row numbers.
							Object site = treeTable.getTree().getModel().getChild(ck, next[0]);
							TreePath sitePath = path.pathByAddingChild(site);
							treeTable.getTree().expandPath(sitePath);
							TreePath domainPath = sitePath.pathByAddingChild(treeTable.getTree().getModel().getChild(site, next[1]));
							treeTable.getTree().expandPath(domainPath);
							k = treeTable.getTree().getRowForPath(domainPath);
							getTreeTable().getSelectionModel().setSelectionInterval(k, k);
							treeTable.repaint();

							scrollRowToVisible(k);
							return;
						}
					}
				}
			}
		}
	}
	@Override
	public String getName() {
		return null;
	}
	@Override
	public String getDescription() {
		return viewTitle;
	}
	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}
	@Override
	public void loadData() {
		// The keywords loaded here are what display filter 11 matches against in selectRow.
		// setData runs on the calling thread, and the filtered view is rebuilt later on the event
		// thread.
		view.addEntry(view.getModel().getCondition());
		categories = ((Project) view.getOwner().getProject()).getDatabase().loadKeywords(this);
		this.setData(view.fetchBacklinks(this, false));
		dirty = true;

		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// When the filtered table is empty, the message tells apart no data at all
				// (offering the update task) from data hidden by filters.
				view.refreshOutputFromFilters();
				if (getTable().getRowCount() == 0) {
					if (ipGroups == null || ipGroups.size() == 0) {
						scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
						scrollPane.SetUpdateAction(((Project) mainReport.getProject()).getUpdateTask());
					} else {
						scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
						scrollPane.SetUpdateAction(null);
					}
				} else {
					scrollPane.SetBackgroundMessage(null);
				}
				getTable().repaint();
				// The recorded referrer is reselected after the rows are filled.
				selectReferrerRow();



			}

		});


	}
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
		// Each load is tried on its own: a failure of the primary load is logged at INFO and the
		// secondary load still runs.
		try {
			mainReport.loadPrimaryResults(this);
		} catch (SQLite.Exception ex1) {
			Application.logMessage(Level.INFO, this.getDescription() + " failed to retrieve selected primary target IDs for the current date", ex1);
		}

		try {
			mainReport.loadSecondaryResults(this);
		} catch (SQLite.Exception ex1) {
			Application.logMessage(Level.INFO, this.getDescription() + " failed to retrieve selected secondary target IDs for the current date", ex1);
		}

	}
	@Override
	protected AbstractDetailsPanel createDetailsPanel() {
		return new DetailsPanel(null, mainReport.getProject(), true);
	}
	@Override
	public void refreshData() {
		// Clears both lists and gives the model the new empty list, then empties the details
		// panel.
		ipGroups = new ArrayList();
		displayGroups = new ArrayList();
		this.treeModel.setLinkArrays(displayGroups);
		treeModel.reindex();
		treeTable.updateUI();
		this.clearLinks();

	}
	@Override
	public void showPopup(MouseEvent e) {
		// The row under the pointer becomes the selection only when at most one row is selected,
		// so a multi-row selection survives opening the popup. A click outside all rows changes
		// nothing.
		if (treeTable.getSelectedRowCount() <= 1 && e.isPopupTrigger()) {
			Point p = e.getPoint();
			int row = treeTable.rowAtPoint(p);
			if (row < 0) {
				return;
			}
			treeTable.clearSelection();
			treeTable.getSelectionModel().addSelectionInterval(row, row);
		}
	}
	@Override
	public void clearSelection2() {
		int columnWidth[] = new int[12];

		columnWidth[0] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 0, 30);
		columnWidth[1] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 1, 400);
		columnWidth[2] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 2, 50);
		columnWidth[3] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 3, 50);
		columnWidth[4] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 4, 50);
		columnWidth[5] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 5, 150);
		columnWidth[6] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 6, 50);
		columnWidth[7] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 7, 50);
		columnWidth[8] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 8, 50);
		columnWidth[9] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 9, 50);
		columnWidth[10] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 10, 50);
		columnWidth[11] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth" + 11, 50);

		// Column settings are saved and the table rebuilt only when selectColumns returns true;
		// the width array read above is not used.
		if (treeModel.selectColumns()) {
			saveColumnSettings();
			treeTable.setTreeTableModel(treeModel);
			view.getSummaryTable().RefreshTableStructure();

		}
	}
	/**
	 * Widths are stored under the view index, the same index updateSort uses to read columnWidth
	 * back. Visibility and UI position are stored under the column id.
	 */
	public void saveColumnSettings() {
		TableColumnInfo columns[] = treeModel.getColumns();
		for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) {
			mainReport.getProject().getDatabase().setInt("MainReport.ColumnWidth" + treeModel.toViewIndex(i), treeTable.getColumnModel().getColumn(i).getWidth());
		}
		for (int i = 0; i < columns.length; i++) {
			mainReport.getProject().getDatabase().setBoolean("Backlinks.ColumnIsSelected" + columns[i].getColumnId(), columns[i].isSelected());
			mainReport.getProject().getDatabase().setInt("Backlinks.ColumnUIIndex" + columns[i].getColumnId(), columns[i].getUiIndex());

		}
	}

	@Override
	public int getColumnIdAt(int index) {
		// Maps a table column position to its column id through toViewIndex.
		return treeModel.toViewIndex(index);
	}
	@Override
	public int getSelectedCount() {
		if (treeModel != null) {
			// Before configureColumns has created the model, the count is 0.
			return treeModel.countVisible();
		} else {
			return 0;
		}

	}
	@Override
	public LinkArray getLinkArray() {

		// Only a LinkArray leaf yields a result; group, site and domain rows give null.
		TreePath temp = treeTable.getTree().getSelectionPath();
		Object obj;
		if (temp == null) {
			return null;
		}

		obj = temp.getLastPathComponent();
		if (obj == null) {
			return null;
		}

		if (obj instanceof LinkArray) {
			return (LinkArray) obj;
		}



		return null;
	}
	@Override
	public Object getSelectedObject() {
		TreePath temp = treeTable.getTree().getSelectionPath();
		Object obj;

		if (temp == null) {
			return null;
		}
		obj = temp.getLastPathComponent();
		if (obj == null) {
			return null;
		}


		// Only LinkArray and DomainLinkArray nodes are returned; any other node gives null.
		if (obj instanceof LinkArray) {
			return obj;
		}

		if (obj instanceof DomainLinkArray) {
			return obj;
		}
		return null;
	}

	@Override
	protected ArrayList getReferrers() {
		// Flattens every link array under displayGroups into one list, in tree order.
		ArrayList list = new ArrayList();
		for (int i = 0; i < displayGroups.size(); i++) {
			ReferrerCategory2 cat = (ReferrerCategory2) displayGroups.get(i);
			Vector aVector = cat.getItems();
			for (int j = 0; j < aVector.size(); j++) {
				LinkSite item = (LinkSite) aVector.get(j);
				Vector v = item.getDomains();
				for (int k = 0; k < v.size(); k++) {
					LinkDomain domain = (LinkDomain) v.get(k);
					list.addAll(domain.getLinks());
				}
			}
		}
		return list;
	}

	// export all the backlinks to a file
	@Override
	public void exportFile(File file) {
		// The header writes the localized names of exportColumnKeys, quoted and joined by the
		// ReportRenderer separator.
		String sep = ReportRenderer.csvSeparator();
		FileOutputStream fos = null;
		PrintWriter out = null;
		try {
			fos = new FileOutputStream(file);
			out = new PrintWriter(fos);
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < exportColumnKeys.length; i++) {
				if (i != 0) {
					line.append(sep);
				}
				line.append("\"" + UserInterface.getMessage(exportColumnKeys[i]) + "\"");
			}
			out.println(line);

			Project project = (Project) this.view.getOwner().getProject();

			// GET LINKS FOR EACH REFFERER IP
			for (ReferrerCategory2 referrerCategory2 : (ArrayList<ReferrerCategory2>) displayGroups) {

				Iterator iter2 = referrerCategory2.getItems().iterator();
				while (iter2.hasNext()) {
					LinkSite dd = (LinkSite) iter2.next();
					for (LinkDomain dom : (Vector<LinkDomain>) dd.getDomains()) {
						Vector domainLinks = dom.getLinks();
						for (int i = 0; i < domainLinks.size(); i++) {
							LinkArray array = (LinkArray) domainLinks.get(i);
							for (Link link : (ArrayList<Link>) array.GetLinks()) {
								// Links with status 1 or 3 are not exported; every other link gets
								// one row.
								if (link.GetStatus() != 1 && link.GetStatus() != 3) {

									line = new StringBuffer();
									line.append("\"").append(
											Application.GetDateFormatter().format(
													new JulianDay(array.GetReferrerURLInfo().GetDateAdded()))).append(
											"\"").append(sep);
									line.append("\"").append("http://" + array.GetDomain() + "/" + array.GetURL()).append("\"").append(sep);
									line.append(array.GetRank() >= 0 ? Byte.toString(array.GetRank()) : "-").append(sep);
									line.append(
											array.GetAlexaRank() >= 0 ? Integer.toString(array.GetAlexaRank()) : "-").append(
													sep);
									double ratio = array.GetQualityRatio(Application.GetQualityRatio());
									line.append(ratio < 0 ? "-" : ratio + "").append(sep);
									// Double quotes inside the title and the link text are doubled
									// for CSV. String.valueOf turns a null into the text "null".
									line.append("\"").append(String.valueOf(array.GetReferrerURLInfo().GetTitle()).replace("\"", "\"\"")).append("\"").append(
											sep);
									line.append(array.GetNormal() + array.GetAdded()).append(sep);
									line.append("\"").append(String.valueOf(link.GetLinkText()).replace("\"", "\"\"")).append("\"").append(sep);
									line.append("\"").append(
											link.GetNoFollow() ? UserInterface.getMessage("yes") : UserInterface.getMessage("no")).append(
													"\"").append(sep);
									TargetDomain target = project.getDatabase().getTargetDomainById(
											Integer.valueOf(link.GetTargetDomainID()));
									TargetURLPath path = project.getDatabase().getTargetUrlPathForId(link.GetTargetURLID(), BacklinksIPOutputPanel.this);
									// When the target domain or path cannot be resolved the link
									// gets no row; the partly built line is discarded because the
									// next row starts a new buffer.
									if (target == null || path == null) {
										continue;
									}

									line.append("\"").append("http://" + target.GetDomain() + "/" + path.GetPath()).append("\"").append(
											sep);
									line.append(
											array.GetReferrerURLInfo().GetMozRank() <= 0 ? "N/A" : Double.toString(array.GetReferrerURLInfo().GetMozRank()));

									out.println(line);

								}
							}
						}

					}
				}
			}
		} catch (Exception ex) {
			Application.logMessage(Level.WARNING, Message.Arg(BacklinksView.resourceBundle,
					"csv.export.error", file.getPath()), ex);

		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Eleven header keys, in the same order as the fields exportFile writes for each link.
	 */
	private static final String exportColumnKeys[] = { "date.added", "referrer", "pagerank", "alexarank", "qualityratio", "kw.tab.title", "kw.tab.link", "link.text", "detailspanel.nofollow", "prj.url", "mozRank" };


	/**
	 * Acts on the tree's selection path, not on the clicked point, and opens only LinkArray nodes
	 * as "domain/url".
	 */
	class LinkDoubleClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() < 2) {
				return;
			}
			TreePath temp = treeTable.getTree().getSelectionPath();
			Object obj;

			if (temp == null) {
				return;
			}
			obj = temp.getLastPathComponent();
			if (obj == null) {
				return;
			}
			if (obj instanceof LinkArray) {
				LinkArray la = (LinkArray) obj;
				UrlOpener url = new UrlOpener(Application.getMessages());
				url.openUrl(la.GetDomain() + "/" + la.GetURL());
			}

		}

	}
	public class MainIPTableRenderer extends DefaultTableCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int col) {
			Component renderer = super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, col);

			Color foreground = Color.BLACK;
			// The alternating row background and the foreground are applied at the end only when
			// the cell is not selected, so selected cells keep the selection colors that super
			// set.
			Color background = ReportRenderer.alternateRowColor(row, table.getBackground());

			// Null or empty values get only the row colors, with no alignment or formatting.
			if (val == null || val.equals("")) {
				if (!isSelected) {
					this.setForeground(foreground);
					this.setBackground(background);
				}
				return renderer;
			}

			this.setHorizontalAlignment(JLabel.RIGHT);

			String strValue = val.toString();
			Integer iValue = null;
			// The switch below works on view column ids, so the formatting follows a column when
			// the user moves it.
			int column = treeModel.toViewIndex(col);

			// iValue stays null for text that is not an integer.
			try {
				iValue = Integer.valueOf(strValue);
			} catch (NumberFormatException ignored) {
			}

			// Doubles are centered: -2 shows blank, any other value of 0 or less shows "N/A", and
			// anything else shows two decimals, e.g. 3.14159 becomes "3.14". Case 4 below may
			// replace this text.
			if (val instanceof Double) {
				this.setHorizontalAlignment(JLabel.CENTER);

				double dValue = ((Double) val).doubleValue();
				if (dValue == -2) {
					setText("");
				} else if (dValue <= 0) {
					setText("N/A");
				} else {
					setText(decimalFormat.format(dValue));
				}
			}

			switch (column) {

				case 0:
					super.setText(val.toString());

					break;
				// A String value is printed as is. Any other value returns a RankChangePanel
				// directly, skipping the border and colors at the end. With rank 5 and previous
				// rank 3, IconSet.changeIcon gives an icon and the panel shows "2", the absolute
				// difference.
				case 2: {
					byte rank = -1;
					byte previousRank = -1;
					int dateOfPreviousRank = -1;

					if (val instanceof String) {
						super.setText(val.toString());
					} else {
						if (val instanceof IRankChange) {
							rank = ((IRankChange) val).GetRank();
							previousRank = ((IRankChange) val).GetPreviousRank();
							dateOfPreviousRank = ((IRankChange) val).GetDateOfPreviousRank();
						}
						String text = null;

						if (dateOfPreviousRank > 0) {
							text = Message.Arg(Application.getMessages(), "last.change.date") + " " + Application.ISODateFormat.format(new JulianDay(dateOfPreviousRank).GetGregorianDate());
						}

						// In rank color mode the rank color becomes the background and the
						// inverted color the text, but only when an inverted color exists.
						// Otherwise the rank color is used for the text.
						if (Application.GetRankColorMode() && rank != -1) {
							// color the background instead of the text
							Color rankColor = Application.GetColorForPR(rank);
							Color invertedColor = Application.GetInvertedRankColor(rank);
							if (invertedColor != null) {
								foreground = invertedColor;
								background = rankColor;
							}
						} else {
							foreground = Application.GetColorForPR(rank);
						}


						RankChangePanel panel = new RankChangePanel();
						panel.SetChange(null, null); // clear previous change
						panel.SetClearFont();

						// Selected cells take the table's selection colors instead of the rank
						// colors.
						if (isSelected) {
							panel.setTextColor(treeTable.getSelectionForeground());
							panel.SetBackgroundColor(treeTable.getSelectionBackground());
						} else {
							panel.SetBackgroundColor(background);
							panel.setTextColor(foreground);
						}

						panel.SetPosition(rank);
						ImageIcon icon = IconSet.changeIcon(rank, previousRank);

						if (icon != null) {
							panel.SetChange(icon, Integer.toString(Math.abs(rank - previousRank)));
						}

						panel.SetToolTip(text);
						this.setToolTipText(text);

						return panel;
					}
				}

					break;

				case 3:
					// -1 is shown as the localized "n.a".
					if (iValue != null && iValue.intValue() == -1)
						super.setText(Message.Arg(Application.getMessages(), "n.a"));
					break;

				case 4:
					if (val instanceof Double) {
						double dValue = ((Double) val).doubleValue();
						if (dValue < 0) {
							super.setText(Message.Arg(Application.getMessages(), "n.a"));
						} else {
							this.setText(decimalFormat.format(dValue));
						}
					} else {
						this.setText("");
					}
					break;

				// In columns 7 to 10 positive counts are tinted and zero is shown as "-". These
				// cases read iValue, so they expect integer text.
				case 7:
					if (iValue.intValue() > 0) {
						foreground = Color.BLUE.darker();
					} else if (iValue.intValue() == 0) {
						setText("-");
					}
					break;

				case 8:
					if (iValue.intValue() > 0) {
						foreground = Color.RED.darker();
					} else if (iValue.intValue() == 0) {
						setText("-");
					}
					break;

				case 9:
					if (iValue.intValue() > 0) {
						foreground = Color.GREEN.darker();
					} else if (iValue.intValue() == 0) {
						setText("-");
					}
					break;

				case 10:
					if (iValue.intValue() > 0) {
						foreground = Color.RED.darker();
					} else if (iValue.intValue() == 0) {
						setText("-");
					}
					break;

			}

			// Five pixels of right padding keep right-aligned numbers off the cell edge.
			this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

			if (!isSelected) {
				this.setForeground(foreground);
				this.setBackground(background);
			}

			return renderer;
		}
	}
	class CustomTreeCellRenderer extends JLabel implements TreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Opaque only when selected, so the background is painted only for the selected row.
			if (selected) {
				setOpaque(true);
			} else {
				setOpaque(false);
			}
			Color foreground = treeTable.getForeground();
			// IRenderTreeNode values supply their own text, with null shown as blank, and may
			// supply a text color. Other values fall back to toString.
			if (value instanceof IRenderTreeNode) {
				IRenderTreeNode node = (IRenderTreeNode) value;
				String s = node.GetDisplayString();
				if (s == null) {
					s = "";
				}
				setText(s);
				if (node.GetForegroundColor() != null) {
					foreground = node.GetForegroundColor();
				}

			} else {
				if (value != null && value.toString() != null) {
					setText((value.toString()));
				}
			}
			if (selected) {
				setForeground(treeTable.getSelectionForeground());
				setBackground(treeTable.getSelectionBackground());
			} else {
				setForeground(foreground);
				setBackground(treeTable.getBackground());
			}
			return this;
		}
	}

	private class ExpandAllAction extends AbstractAction {

		public ExpandAllAction() {
			putValue(NAME, Message.Arg(Application.getMessages(), "expand.all"));
		}
		public void actionPerformed(ActionEvent e) {
			if (treeTable == null) {
				return;
			}
			// The selected path is remembered and its new row selected again after expanding. The
			// flag is set so applyExpandState keeps the tree expanded after later rebuilds.
			javax.swing.tree.TreePath temp = treeTable.getTree().getSelectionPath();

			treeTable.expandAllNodes();
			int selRow = treeTable.getTree().getRowForPath(temp);
			treeTable.getSelectionModel().setSelectionInterval(selRow, selRow);
			treeTable.repaint();
			allExpanded = true;

		}

	}

	private class CollapseAllAction extends AbstractAction {

		public CollapseAllAction() {
			putValue(NAME, Message.Arg(Application.getMessages(), "collapse.all"));
		}
		public void actionPerformed(ActionEvent e) {
			if (treeTable == null) {
				return;
			}

			// The same reselection as for expanding. Clearing the flag makes later rebuilds
			// collapse the tree again.
			javax.swing.tree.TreePath temp = treeTable.getTree().getSelectionPath();
			treeTable.CollapseAllNodes();
			int selRow = treeTable.getTree().getRowForPath(temp);
			treeTable.getSelectionModel().setSelectionInterval(selRow, selRow);
			treeTable.repaint();
			allExpanded = false;
		}

	}

}
