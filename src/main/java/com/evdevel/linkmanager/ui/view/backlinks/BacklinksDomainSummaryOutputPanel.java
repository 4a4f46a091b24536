/*
 * Shows backlink data grouped by referring domain in a Swing table, computes the summary figures,
 * pie charts and target lists next to it, and writes the rows to CSV. setData or loadData fill
 * allDomains with DomainLinkArray objects. selectRow filters a copy of them by layout, text, rank
 * change, category, link type and per-link display options, keeps the surviving domains in
 * domainRows, sorts them with sortModel and pushes the totals to the summary table, the referrer
 * details and setSummaryData. FlatViewModel and TableRenderer read domainRows directly, so the
 * table shows whatever the last selectRow pass or reset left there. Columns keep a fixed id and a
 * changeable uiIndex (visible position); updateSort and clearSelection2 restore widths and
 * selection from the project database keyed by id, and updateView, saveColumnWidths and
 * saveColumnSettings write them back.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.sort.DomainLinkArrayComparator;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.TablePopup;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SelectableTableModel;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IdCollector;
import com.evdevel.util.IntHashSet;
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
 * Keeps two row lists: allDomains holds every domain passed to the last setData, and domainRows
 * holds the filtered, sorted subset that the table shows, so table row i is element i of
 * domainRows.
 */
public class BacklinksDomainSummaryOutputPanel extends AbstractBacklinksOutputPanel {
	/**
	 * Created in configureColumns; the other methods dereference it without a null check, so they
	 * rely on that call having run first.
	 */
	private JTable table;

	/**
	 * Unfiltered input from setData; selectRow filters a copy and leaves this vector as it was.
	 */
	private Vector allDomains  = new Vector();
	/**
	 * Rows currently shown, rebuilt on each selectRow pass; getSelectedObject, the model, the
	 * renderer and both CSV exports index into it.
	 */
	private Vector domainRows = new Vector();

	private static final String viewTitle = "Backlinks table view OutputPanel";

	/**
	 * Fixed column ids; they index columnNames, the width arrays, and the cases of FlatViewModel
	 * and TableRenderer, and they stay the same when the user hides or reorders columns.
	 */
	private static final int COL_INDEX = 0;
	private static final int COL_REFERRER = 1;
	private static final int COL_PAGERANK = 2;
	private static final int COL_ALEXA_RANK = 3;
	private static final int COL_QUALITY_RATIO = 4;
	private static final int COL_LINK_OUTBOUND = 5;
	private static final int COL_BACKLINKS = 6;
	private static final int COL_ADDED = 7;
	private static final int COL_REMOVED = 8;
	private static final int COL_NORMAL = 9;
	private static final int COL_NOFOLLOW = 10;
	private static final int COL_MOZRANK = 11;

	/**
	 * Two decimals are always printed, for example 37.5 becomes "37.50".
	 */
	private static final NumberFormat percentFormat = new DecimalFormat("0.00");

	/**
	 * Suffixed with a column id to form a database key, for example "Backlinks.ColumnIsSelected4"
	 * for the quality ratio column.
	 */
	public static final String COLUMN_SELECTED_KEY = "Backlinks.ColumnIsSelected";
	public static final String COLUMN_UI_INDEX_KEY = "Backlinks.ColumnUIIndex";

	/**
	 * One TableColumnInfo per column id 0 to 11, built before the constructor body runs.
	 */
	private TableColumnInfo[] columns = createColumns();

	/**
	 * Localized labels indexed by column id; exportRowsToCsv also uses them as database key
	 * suffixes, so its saved export choices depend on the label text of the current resource
	 * bundle.
	 */
	public static String[] columnNames = new String[]{
		Message.Arg(Application.getResourceBundle(), "index"),
		Message.Arg(Application.getResourceBundle(), "referrer"),
		Message.Arg(Application.getResourceBundle(), "pagerank"),
		Message.Arg(Application.getResourceBundle(), "alexarank"),
		Message.Arg(Application.getResourceBundle(), "qualityratio"),
		Message.Arg(Application.getResourceBundle(), "link.outbound"),
		Message.Arg(Application.getResourceBundle(), "backlinks"),
		Message.Arg(Application.getResourceBundle(), "added"),
		Message.Arg(Application.getResourceBundle(), "removed"),
		Message.Arg(Application.getResourceBundle(), "normal"),
		Message.Arg(Application.getResourceBundle(), "url.nofollow"),
		"mozRank"
	};

	/**
	 * Message keys for the header of exportFile; their order matches the fields that method
	 * appends for each link, eleven in both.
	 */
	private static final String[] exportColumnKeys = new String[]{
		"date.added",
		"referrer",
		"pagerank",
		"alexarank",
		"qualityratio",
		"kw.tab.title",
		"kw.tab.link",
		"link.text",
		"detailspanel.nofollow",
		"prj.url",
		"mozRank"
	};

	/**
	 * Installs the domain comparator as sortModel and the eleven labels of the referrer details
	 * box, whose order must match the eleven values selectRow puts into pagerankStrings.
	 */
	public BacklinksDomainSummaryOutputPanel(ToolPanelBase toolPanel, BacklinksView view) {
		super(toolPanel, view);
		sortModel = new DomainLinkArrayComparator();

		String[] details = new String[]{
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
		referrersDetails = new GeneralReferrersDetails(details);
	}

	@Override
	public JTable getTable() {
		return table;
	}

	@Override
	public void refreshView() {
		allDomains = new Vector();
		domainRows = new Vector();
		firstLoad = true;
	}

	@Override
	public void selectReferrerRow() {
		DomainParser[] referrerUrls = ((Project) mainReport.getProject()).getReferrerUrls();
		HashSet referrerDomains = ((Project) mainReport.getProject()).getReferrerHosts();
		if (referrerUrls == null || referrerUrls.length < 1) {
			table.getSelectionModel().clearSelection();
			return;
		} else {
			// Wrapping the array in a list lets contains use DomainParser equality to compare
			// against each row.
			List domainParserListList = Arrays.asList(referrerUrls);

			for (int i = 0; i < domainRows.size(); i++) {
				DomainLinkArray domainLinkArray = (DomainLinkArray) domainRows.get(i);
				DomainParser urlDomain = null;
				try {
					// Each domain is parsed with the root path "/" so it compares equal to a
					// stored root referrer URL; a domain that fails to parse is skipped rather
					// than ending the search.
					urlDomain = new DomainParser("/", domainLinkArray.GetDomain());
				} catch (MalformedURLException e) {
					continue;
				}
				if (domainParserListList.contains(urlDomain) || referrerDomains.contains(domainLinkArray.GetDomain())) {
					// configureColumns sets SINGLE_SELECTION, so adding an interval replaces any
					// earlier selection; the loop returns after the first match, so only that row
					// is selected and scrolled into view.
					table.getSelectionModel().addSelectionInterval(i, i);
					scrollRowToVisible(i);
					return;
				}
			}
		}
	}

	@Override
	public void updateView() {
		view.getMainReport().getProject().getDatabase().setInt(
			"MainReport.ColumnSort",
			sortModel.getSortColumn()
		);
		view.getMainReport().getProject().getDatabase().setBoolean(
			"MainReport.ColumnSortOrder",
			sortModel.isAscending()
		);
		if (view.isShown()) {
			saveColumnWidths();
			saveColumnSettings();
		}
		// The returned string is discarded; the call is made so the project's referrer URL follows
		// the current selection.
		getThirdTitle();
	}

	@Override
	public void updateSort() {
		super.updateSort();

		int[] columnWidths = new int[columnNames.length];
		columnWidths[COL_INDEX] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth0", 30);
		columnWidths[COL_REFERRER] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth1", 400);
		columnWidths[COL_PAGERANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth2", 50);
		columnWidths[COL_ALEXA_RANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth3", 50);
		columnWidths[COL_QUALITY_RATIO] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth4", 50);
		columnWidths[COL_LINK_OUTBOUND] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth5", 150);
		columnWidths[COL_BACKLINKS] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth6", 50);
		columnWidths[COL_ADDED] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth7", 50);
		columnWidths[COL_REMOVED] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth8", 50);
		columnWidths[COL_NORMAL] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth9", 50);
		columnWidths[COL_NOFOLLOW] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth10", 50);
		columnWidths[COL_MOZRANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth11", 50);

		// The stored selected flag defaults to true and the stored position to the id itself, so a
		// project without saved settings shows every column in id order, including the referrer
		// column that createColumns starts as unselected.
		for (int i = 0; i < columns.length; i++) {
			boolean isSelected = mainReport.getProject()
				.getDatabase()
				.getBoolean(COLUMN_SELECTED_KEY + columns[i].getId(), true);
			int uiIndex = mainReport.getProject()
				.getDatabase()
				.getInt(COLUMN_UI_INDEX_KEY + columns[i].getId(), columns[i].getId());
			columns[i].setUiIndex(uiIndex);
			columns[i].setSelected(isSelected);
		}

		// Must run before the model is built, because FlatViewModel and getColumnIdAt read the
		// renumbered positions.
		sortColumnsByOrder();
		table.setModel(new FlatViewModel());

		// Table column i is visible position i; getColumnIdAt maps it back to an id to pick the
		// width, and a position without a selected column (-1) keeps its default width.
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			int id = getColumnIdAt(i);
			if (id != -1) {
				table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[id]);
				table.getColumnModel().getColumn(i).setWidth(columnWidths[id]);
			}
		}

		view.getSummaryTable().RefreshTableStructure();
		view.restoreDividerLocation();
	}

	@Override
	public LinkArray getLinkArray() {
		return null;
	}

	@Override
	public Object getSelectedObject() {
		int selectedRow = table.getSelectedRow();
		if (selectedRow < 0 || selectedRow >= domainRows.size()) {
			return null;
		}

		return domainRows.get(selectedRow);
	}

	@Override
	protected ArrayList getReferrers() {
		ArrayList referrers = new ArrayList();
		for (int i = 0; i < domainRows.size(); i++) {
			referrers.addAll(((DomainLinkArray) domainRows.get(i)).GetLinkArrays());
		}
		return referrers;
	}

	@Override
	public String getFirstTitle() {
		DomainLinkArray domainLinkArray = (DomainLinkArray) getSelectedObject();
		return domainLinkArray != null ? domainLinkArray.GetDisplayString() : null;
	}

	@Override
	public String getSecondTitle() {
		DomainLinkArray domainLinkArray = (DomainLinkArray) getSelectedObject();
		return domainLinkArray != null ? domainLinkArray.GetDomain() : null;
	}

	@Override
	public String getThirdTitle() {
		LinkArray linkArray = getLinkArray();
		if (linkArray == null) {
			return null;
		}

		((Project) view.getMainReport().getProject()).allocateReferrerUrls(1);

		DomainParser referrerUrl = null;
		try {
			referrerUrl = new DomainParser(linkArray.GetURL(), linkArray.GetDomain());
			((Project) view.getMainReport().getProject()).setReferrerUrl(
				referrerUrl.isRoot() ? null : referrerUrl.getPath(), referrerUrl.getDomain(), 0
			);
		} catch (MalformedURLException e) {
			Application.log(
				Level.INFO,
				"RefreshSelectedInput failed to parse url for domain " +
					linkArray.GetDomain() + " path " + linkArray.GetURL(),
				e
			);
		}

		return referrerUrl == null ? null : referrerUrl.toUrlString();
	}

	@Override
	public synchronized void selectRow(int dateFilter) {
		// Cleared before the null check so an early return still leaves the table empty.
		domainRows = new Vector();
		if (allDomains == null) {
			scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
			scrollPane.SetUpdateAction(((Project) mainReport.getProject()).getUpdateTask());
			return;
		}
		view.applyPendingSettings();
		int addedLinks = 0;
		int removedLinks = 0;
		int normalLinks = 0;

		int outboundLinks = 0;
		int totalLinks = 0;
		int zeroLinks = 0;
		int totalNoFollow = 0;

		int linksToHomepage = 0;
		int linksToOthers = 0;

		// Counts shown link arrays per page rank; eleven slots cover ranks 0 to 10.
		int[] pageRank = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		// Maps a referrer category id to the summed added and normal links of the shown arrays in
		// that category; it feeds the category pie chart.
		IntHashTable summaryRefererCateg = new IntHashTable();
		int categoryLinks;
		int categoryID;
		Integer categoryLinksInteger;
		ReferrerCategory cat;
		ReferrerCategory currentCat;

		// Sets of domain ids, IPs and C-blocks; their sizes give the distinct counts in the
		// referrer details.
		HashSet refererCblock = new HashSet();
		HashSet refererIp = new HashSet();
		HashSet refererDomain = new HashSet();

		// targetUrlIDs and targetDomainIDs collect the target ids of shown links with a usage
		// count per id, and targetUrlDomains maps each target URL id to its domain id for the name
		// lookup below.
		IdCollector targetUrlIDs = new IdCollector(), targetDomainIDs = new IdCollector();
		IntHashTable targetUrlDomains = new IntHashTable();

		// Filters a working copy of allDomains, which is restored afterwards, so every pass
		// starts from the full collection supplied by setData.
		Vector savedDomains = allDomains;
		allDomains = new Vector(savedDomains);
		filterByLayout();
		int linkIndex = 0;
		Vector allDomainsCopy = new Vector(allDomains);
		allDomains = savedDomains;
		// Walks the filtered copy from the end; the order only matters until domainRows is sorted
		// below.
		for (int i = allDomainsCopy.size() - 1; i >= 0; i--) {
			DomainLinkArray dla = (DomainLinkArray) allDomainsCopy.get(i);
			ArrayList linksArrays = dla.GetLinkArrays();
			// Counts the arrays of this domain that were dropped; when it reaches the array count
			// the whole domain is left out.
			int skipCount = 0;
			for (int j = 0; j < linksArrays.size(); j++) {
				LinkArray currentLink = (LinkArray) linksArrays.get(j);

				// Criterion 0 matches the filter text against the domain, which does not depend on
				// j, so a domain passes or fails with all its arrays; criterion 1 matches each
				// array's URL.
				if (view.getFilterComponent()
					.GetSelectedCriteria() == 0 &&
					!view.matchesFilterText(dla.GetDomain())) {
					skipCount++;
					continue;
				} else if (view.getFilterComponent()
					.GetSelectedCriteria() == 1 &&
					!view.matchesFilterText(currentLink.GetURL())) {
					skipCount++;
					continue;
				} else if (!view.matchesRankChange(dla)) {
					skipCount++;
					continue;
				} else if (view.getCategoryFilter()
					.GetSelectedCategory() != null &&
					view.getCategoryFilter()
						.GetSelectedCategory()
						.GetId() != -2) {
					if (!matchesCategory(
						currentLink.GetReferrerURLInfo()
							.GetCategoryID()
							.intValue(), dla.GetReferrerDomain().GetCategoryID().intValue(), view.
							getCategoryFilter()
							.GetSelectedCategory(), view.getCategoryFilter().GetReferrerCategories())) {
						skipCount++;
						continue;
					}
				}

				// skip link arrays that do not match the selected date or link type filter
				switch (dateFilter) {
				case 1:
					if (currentLink.GetNormal() == 0) {
						skipCount++;
						continue;
					}
					break;
				case 2:
					// Case 2 keeps an array only when it has added links and no normal or removed
					// ones: normal 0, removed 0, added 3 is kept, while normal 0, removed 1, added
					// 3 is skipped.
					if (currentLink.GetNormal() <= 0) {
						if (currentLink.GetRemoved() <= 0) {
							if (currentLink.GetAdded() > 0) {
								break;
							}
						}
					}
					skipCount++;
					continue;
				case 3:
					if (currentLink.GetAdded() == 0) {
						skipCount++;
						continue;
					}
					break;
				case 4:
					if (currentLink.GetRemoved() == 0) {
						skipCount++;
						continue;
					}
					break;
				case 5:
					if (currentLink.GetNormal() > 0 || currentLink.GetAdded() > 0) {
						skipCount++;
						continue;
					}
					break;
				case 6:
					if (currentLink.GetAdded() <= 0) {
						// The removed test reads the array's own count. An array without added
						// links is kept only when it has removed links.
						if (currentLink.GetRemoved() <= 0) {
							skipCount++;
							continue;
						}
					}
					break;
				case 7:
					if (currentLink.GetTextLinks() == 0) {
						skipCount++;
						continue;
					}
					break;
				case 8:
					if (currentLink.GetImageLinks() == 0) {
						skipCount++;
						continue;
					}
					break;
				case 9:
					if (currentLink.GetNoFollowLinks() == 0) {
						skipCount++;
						continue;
					}
					break;
				default:
					break;
				}
				// An array without a link list cannot contribute shown links, so it counts as
				// skipped.
				ArrayList links = currentLink.GetLinks();
				if (links == null) {
					skipCount++;
					continue;
				}
				// The nofollow total and the rank histogram are taken before the per-link filters
				// below, so they include arrays that then end up with no shown link.
				totalNoFollow += currentLink.GetNoFollowLinks();

				// A negative rank means no rank is known and leaves the histogram unchanged.
				if (currentLink.GetRank() >= 0) {
					pageRank[currentLink.GetRank()]++;
				}

				int showLinks = 0;
				ArrayList refLinks = new ArrayList();
				for (int k = links.size() - 1; k >= 0; k--) {
					Link link = (Link) links.get(k);
					if (link == null) {
						continue;
					}

					// Criterion 2 matches the filter text against each link's text, so only
					// matching links of an array are kept.
					if (view.filterComponent
						.GetSelectedCriteria() == 2) {
						if (!view.matchesFilterText(link.GetLinkText())) {
							continue;
						}
					}
					// Per-link display filters: 7 drops image links, 8 keeps only image links, 9
					// keeps only nofollow links, 10 drops nofollow links and status 1, 5 keeps
					// only status 1, and 11 keeps links whose text matches the keyword categories
					// loaded in loadData.
					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 7 &&
						link.IsImageLink()) {
						continue;
					}

					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 8 &&
						!link.IsImageLink()) {
						continue;
					}

					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 9 &&
						!link.GetNoFollow()) {
						continue;
					}
					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 10 &&
						(link.GetNoFollow() || link.GetStatus() == 1)) {
						continue;
					}

					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 5 &&
						link.GetStatus() != 1) {
						continue;
					}

					if (view.getDisplayFilterCombo()
						.getSelectedIndex() == 11) {
						if (!view.matchesKeywords(link.GetLinkText(), categories)) {
							continue;
						}
					}

					refLinks.add(link);
					// Only links with status 0 or 2 count towards the target URL and target domain
					// lists.
					if (link.GetStatus() == 0 || link.GetStatus() == 2) {
						targetUrlIDs.add(link.GetTargetURLID());
						targetDomainIDs.add(link.GetTargetDomainID());
						targetUrlDomains.put(link.GetTargetURLID(), link.GetTargetDomainID());
					}

					showLinks++;
				}

				// An array whose links were all filtered away is dropped like one that failed an
				// array-level filter.
				if (showLinks == 0) {
					skipCount++;
					continue;
				}

				// Counts shown arrays across all domains; the domain keeps the count reached at
				// its last shown array as its UI index.
				linkIndex++;
				categoryID = currentLink.GetReferrerURLInfo()
					.GetCategoryID()
					.intValue();
				// A link in the default category inherits the domain's category; an id the view
				// does not know falls back to the default category.
				if (categoryID == ReferrerCategory.GetDefaultCategory().GetId())
					categoryID = dla.GetReferrerDomain().GetCategoryID();
				currentCat = view.getReferrerCategory(categoryID);
				if (currentCat == null) {
					currentCat = ReferrerCategory.GetDefaultCategory();
				}
				categoryLinksInteger = (Integer) summaryRefererCateg.get(
					currentCat.GetId());
				if (categoryLinksInteger == null) {
					// Adds the shown link array's own added+normal, so the arrays of a domain
					// together add the domain's links once.
					categoryLinks = currentLink.GetAdded() + currentLink.GetNormal();
					summaryRefererCateg.put(currentCat.GetId(), categoryLinks);
				} else {
					categoryLinks = currentLink.GetAdded() + currentLink.GetNormal() + categoryLinksInteger.intValue();
					summaryRefererCateg.put(currentCat.GetId(), categoryLinks);
				}

				// Built from the shown links only, so the summary totals below are read from it
				// rather than from currentLink.
				LinkArray la = new LinkArray(
					dla.GetAlexaRank(), currentLink.GetReferrerURLInfo(), refLinks,
					dla.GetReferrerDomain()
				);
				la.SetForegroundColor(dla.GetForegroundColor());
				dla.SetUIIndex(linkIndex);

				//////// SUMMARY DATA ///////
				outboundLinks += la.GetOutboundLinks();
				// Removed links are not part of totalLinks, which sums added and normal links
				// only.
				int tl = la.GetAdded() + la.GetNormal();
				totalLinks += tl;

				// Root links count as links to the homepage and the rest as links to other pages,
				// for example 5 links with 2 to the root give 2 and 3.
				int root = ((MainReport) view.getOwner()).countRootUrls(la.GetLinks());
				linksToHomepage += root;
				linksToOthers += tl - root;

				addedLinks += la.GetAdded();
				removedLinks += la.GetRemoved();
				normalLinks += la.GetNormal();
				// Distinct domains, IPs and C-blocks are counted only for arrays with added or
				// normal links.
				if (la.GetNormal() > 0 || la.GetAdded() > 0) {
					// add returns true only for an IP not seen before, so GetCblock runs once per
					// distinct IP.
					if (refererIp.add(la.GetReferrerDomain().GetIP()))
						refererCblock.add(WebUtils.GetCblock(la.GetReferrerDomain().GetIP()));

					refererDomain.add(la.GetReferrerDomain().GetID());
				}
			}
			if (linksArrays.size() == skipCount) {
				continue;
			}

			// Uses the domain's own totals, not the filtered ones, to count shown domains without
			// current links.
			if (dla.GetAdded() + dla.GetNormal() == 0) {
				zeroLinks++;
			}
			domainRows.add(dla);
		}

		Collections.sort(domainRows, sortModel);

		String linksData = null;
		if (domainRows != null && domainRows.size() > 0) {
			// Integer percentage of domains with links per backlink, for example 4 rows, 1 of them
			// zero and 12 links give (3 * 100) / 12 = 25.
			int uniquePerc = 0;
			if (totalLinks != 0) {
				if (zeroLinks > 0) {
					uniquePerc = ((domainRows.size() - zeroLinks) * 100) / totalLinks;
				} else {
					uniquePerc = (domainRows.size() * 100) / totalLinks;
				}
			}
			// The longer message also reports the zero-link domain count; without such domains the
			// shorter one is used.
			if (zeroLinks > 0) {
				linksData = Message.Arg(
					Application.getResourceBundle(), "total.domains",
					new Object[]{domainRows.size(), Integer.toString(zeroLinks), uniquePerc}
				);
			} else {
				linksData = Message.Arg(
					Application.getResourceBundle(), "total.domains1",
					new Object[]{domainRows.size(), uniquePerc}
				);
			}
		}

		view.getSummaryTable()
			.SetValues(
				outboundLinks, totalLinks, addedLinks, removedLinks, normalLinks, totalNoFollow,
				linksData
			);

		// Eleven values in the order of the labels set up in the constructor: distinct domains,
		// IPs and C-blocks, three ratios, nofollow links, homepage and other links, then their two
		// percentages.
		Vector pagerankStrings = new Vector();
		Vector pagerankPercentages = new Vector();

		pagerankStrings.add(Integer.toString(refererDomain.size()));
		pagerankStrings.add(Integer.toString(refererIp.size()));
		pagerankStrings.add(Integer.toString(refererCblock.size()));

		// -1 marks "no rows" and is shown as the localized n.a text; with rows but no links a
		// ratio is 0 instead.
		double totalReferrers = -1, uniqueIpsPercent = -1, refererIPPerDomain = -1;
		if (domainRows != null && domainRows.size() > 0) {
			// Same ratio as uniquePerc but in floating point, for example (3 * 100) / 8.0 = 37.5
			// prints as "37.50%".
			totalReferrers = totalLinks != 0 ? ((zeroLinks > 0 ? domainRows.size() - zeroLinks : domainRows.size()) *
				100) / (double) totalLinks : 0;
			int domainsCount = zeroLinks > 0 ? domainRows.size() - zeroLinks : domainRows.size();
			// Distinct IPs per domain with links, and distinct IPs per distinct domain id, both as
			// percentages.
			uniqueIpsPercent = domainsCount > 0 ? (refererIp.size() * 100) / (double) domainsCount : 0;
			refererIPPerDomain = refererDomain.size() > 0 ? (refererIp.size() * 100) / (double) refererDomain
				.size() : 0;

		}

		if (totalReferrers == -1)
			pagerankStrings.add(Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			pagerankStrings.add(percentFormat.format(totalReferrers) + "%");

		if (uniqueIpsPercent == -1)
			pagerankStrings.add(Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			pagerankStrings.add(percentFormat.format(uniqueIpsPercent) + "%");

		if (refererIPPerDomain == -1)
			pagerankStrings.add(Message.Arg(Application.getResourceBundle(), "n.a"));
		else
			pagerankStrings.add(percentFormat.format(refererIPPerDomain) + "%");

		pagerankStrings.add("" + totalNoFollow);

		// Percentages of homepage and other links over totalLinks, 0 when there are no links; the
		// two add up to 100 when links exist.
		double perc1 = totalLinks != 0 ? (double) (linksToHomepage * 100) / totalLinks : 0;
		double perc2 = totalLinks != 0 ? (double) (linksToOthers * 100) / totalLinks : 0;
		pagerankStrings.add(Integer.toString(linksToHomepage));
		pagerankStrings.add(Integer.toString(linksToOthers));
		pagerankStrings.add(percentFormat.format(perc1) + "%");
		pagerankStrings.add(percentFormat.format(perc2) + "%");

		Vector pageRankChartEntries = new Vector();
		// Walks from rank 10 down to 0, so the percentage list always has eleven entries with rank
		// 10 first, and "N/A" marks ranks without arrays, which get no pie slice.
		for (int i = pageRank.length - 1; i >= 0; i--) {
			if (pageRank[i] > 0) {
				pagerankPercentages.add(Integer.toString(pageRank[i]));

				PieChartView.SliceEntry entry =
					new PieChartView.SliceEntry("PR-" + i, pageRank[i], null);

				pageRankChartEntries.add(entry);
			} else {
				pagerankPercentages.add("N/A");
			}
		}

		referrersDetails.SetValues(pagerankStrings, pagerankPercentages);

		// One slice per category seen in the pass, sized by its summed links and drawn in the
		// category's color.
		int[] domainCategories = summaryRefererCateg.keySetInt();
		Vector catEntries = new Vector();
		for (int i = 0; i < domainCategories.length; i++) {
			int catID = domainCategories[i];
			cat = view.getReferrerCategory(catID);

			PieChartView.SliceEntry entry = new PieChartView.SliceEntry(
				cat.GetName(), (Integer) summaryRefererCateg.get(catID), cat.GetColor()
			);

			catEntries.add(entry);
		}

		ArrayList targets = new ArrayList();

		ArrayList targets2 = new ArrayList();
		Project project = (Project) view.getMainReport().getProject();

		// Sorted by descending link count, ties by target URL id so the listed targets come out
		// in a stable order.
		ArrayList list = new ArrayList(targetUrlIDs.getIds());
		Collections.sort(list);
		// The second sort is stable, so equal counts keep the ascending id order of the first
		// sort: ids 4, 9 and 2 with counts 3, 5 and 3 come out as 9, 2, 4.
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return targetUrlIDs.getCount(((Integer)b).intValue()) - targetUrlIDs.getCount(((Integer)a).intValue());
			}
		});

		int count = 0, cnt2 = 0;
		int selectedLinks = 0;
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			int id = ((Integer) iter.next()).intValue();

			TargetURLPath url = project.getDatabase()
				.getTargetUrlPathForId(id, BacklinksDomainSummaryOutputPanel.this);
			TargetDomain domain = project.getDatabase()
				.getTargetDomainById((Integer) targetUrlDomains.get(id));
			// A target missing from the database is skipped and counted neither as listed nor
			// towards the limit.
			if (url != null && domain != null) {
				String name = domain.GetDomain() + "/" + url.GetPath();
				int usage = targetUrlIDs.getCount(id);
				selectedLinks += usage;
				targets.add(new NamedValue(name, usage));
				count++;
				// only the first targets are listed, the rest are summed up as "others"
				if (count > 10) {
					// The limit is tested after adding, so eleven targets are named; the remainder
					// is the shown link total minus their usages, for example 100 - 80 gives an
					// "others" entry of 20, and no entry when the result is not positive.
					cnt2 = linksToHomepage + linksToOthers - selectedLinks;

					if (cnt2 > 0) {
						targets.add(
							new NamedValue(
								UserInterface.getMessage("linktext.others"), cnt2
							)
						);
					}
					break;
				}
			}
		}

		// One entry per target domain of shown links, with its usage count; domains missing from
		// the database are left out.
		for (int id : targetDomainIDs.getKeys()) {
			TargetDomain domain = project.getDatabase()
				.getTargetDomainById(Integer.valueOf(id));
			if (domain != null) {
				String name = domain.GetDomain();

				targets2.add(new NamedValue(name, targetDomainIDs.getCount(id)));
			}
		}

		setSummaryData(catEntries, pageRankChartEntries, targets, targets2);

		// Tells the table that all rows may have changed, since domainRows was replaced.
		table.tableChanged(new TableModelEvent(table.getModel()));

		// Reselects the referrer row; when none matches, the link details are cleared so they do
		// not describe a domain that is no longer selected.
		selectReferrerRow();

		if (table.getSelectedRow() == -1) {
			clearLinks();
		}

		updateView();
	}

	// keeps only the domains linking to primary and/or secondary targets, depending on the layout mode
	private void filterByLayout() {
		// Layout modes -1 and 1 keep every domain; 2 keeps domains that link to both a primary and
		// a secondary target, and 3 keeps those linking to a primary target but no secondary one.
		int layout = mainReport.getLayoutMode();
		if (layout == -1 || layout == 1) {
			return;
		}

		ArrayList primaryTargets = mainReport.getPrimaryLinks();
		ArrayList secondaryTargets = mainReport.getSecondaryLinks();
		IntHashSet primary = new IntHashSet();
		IntHashSet secondary = new IntHashSet();
		// Target ids are parsed from each item's string form, so a non-numeric item throws
		// NumberFormatException.
		if (primaryTargets != null) {
			for (Iterator iter = primaryTargets.iterator(); iter.hasNext(); ) {
				Object item = iter.next();
				primary.add(Integer.valueOf(item.toString()));
			}
		}
		if (secondaryTargets != null) {
			for (Iterator iter = secondaryTargets.iterator(); iter.hasNext(); ) {
				Object item = iter.next();
				secondary.add(Integer.valueOf(item.toString()));
			}
		}

		for (int i = allDomains.size() - 1; i >= 0; i--) {
			DomainLinkArray domainArray = (DomainLinkArray) allDomains.get(i);
			ArrayList linksarrays = domainArray.GetLinkArrays();
			boolean hasPrimary = false;
			boolean hasSecondary = false;
			for (int j = 0; j < linksarrays.size(); j++) {
				LinkArray currentLinkArray = (LinkArray) linksarrays.get(j);
				ArrayList links = currentLinkArray.GetLinks();

				for (int k = 0; k < links.size(); k++) {
					Link link = (Link) links.get(k);
					// A null target list counts as matched by any link, so a domain with at least
					// one link has the flag set; a domain without links has neither flag and is
					// removed in modes 2 and 3.
					if (primaryTargets == null || (!hasPrimary && primary.contains(link.GetTargetURLID()))) {
						hasPrimary = true;
					}
					if (secondaryTargets == null || (!hasSecondary && secondary.contains(link.GetTargetURLID()))) {
						hasSecondary = true;
					}
				}
			}

			if (layout == 2) {
				if (!hasPrimary || !hasSecondary) {
					// Removal happens while walking from the end, so indexes still to be visited
					// stay valid.
					allDomains.remove(domainArray);
				}
			} else if (layout == 3) {
				if (!hasPrimary || hasSecondary) {
					allDomains.remove(domainArray);
				}
			}
		}
	}

	@Override
	public void sortByColumn(int column) {
		int realColumn = getColumnIdAt(column);
		sortModel.toggleSort(realColumn);
	}

	/**
	 * Writes the shown domain rows with the headers and columns chosen in the dialog. Fields are
	 * unquoted and separated by view.askCsvSeparator(). lT[i] belongs to columnNames[i + 1],
	 * because the index column is never exported. The switch cases below follow the same
	 * numbering.
	 */
	@Override
	public void exportRowsToCsv(File f) {
		// The separator is asked for on every export.
		String COLUMN_SEPARATOR = view.askCsvSeparator();

		ProjectSettings2 db = mainReport.getProject().getDatabase();
		// One option per exported column, loaded from the database with the column label as both
		// default header and key, and enabled by default.
		LinkTextOption[] lT = {
			new LinkTextOption(
				columnNames[1], db.getString("LK" + columnNames[1], columnNames[1]),
				db.getBoolean("LKSelected" + columnNames[1], true)
			),
			new LinkTextOption(
				columnNames[2], db.getString("LK" + columnNames[2], columnNames[2]),
				db.getBoolean("LKSelected" + columnNames[2], true)
			),
			new LinkTextOption(
				columnNames[3], db.getString("LK" + columnNames[3], columnNames[3]),
				db.getBoolean("LKSelected" + columnNames[3], true)
			),
			new LinkTextOption(
				columnNames[4], db.getString("LK" + columnNames[4], columnNames[4]),
				db.getBoolean("LKSelected" + columnNames[4], true)
			),
			new LinkTextOption(
				columnNames[5], db.getString("LK" + columnNames[5], columnNames[5]),
				db.getBoolean("LKSelected" + columnNames[5], true)
			),
			new LinkTextOption(
				columnNames[6], db.getString("LK" + columnNames[6], columnNames[6]),
				db.getBoolean("LKSelected" + columnNames[6], true)
			),
			new LinkTextOption(
				columnNames[7], db.getString("LK" + columnNames[7], columnNames[7]),
				db.getBoolean("LKSelected" + columnNames[7], true)
			),
			new LinkTextOption(
				columnNames[8], db.getString("LK" + columnNames[8], columnNames[8]),
				db.getBoolean("LKSelected" + columnNames[8], true)
			),
			new LinkTextOption(
				columnNames[9], db.getString("LK" + columnNames[9], columnNames[9]),
				db.getBoolean("LKSelected" + columnNames[9], true)
			),
			new LinkTextOption(
				columnNames[10], db.getString("LK" + columnNames[10], columnNames[10]),
				db.getBoolean("LKSelected" + columnNames[10], true)
			),
			new LinkTextOption(
				columnNames[11], db.getString("LK" + columnNames[11], columnNames[11]),
				db.getBoolean("LKSelected" + columnNames[11], true)
			),
		};
		// Whatever the dialog leaves in lT, header text and enabled flag, is saved back and used
		// for this export.
		new ExportColumnNames(lT).ShowDialog();
		for (int i = 0; i < lT.length; i++) {
			db.setString("LK" + columnNames[i + 1], lT[i].getUrl());
			db.setBoolean("LKSelected" + columnNames[i + 1], lT[i].isEnabled());
		}

		FileOutputStream fos = null;
		PrintWriter writer = null;
		try {
			fos = new FileOutputStream(f);
			writer = new PrintWriter(fos);

			StringBuffer buf = new StringBuffer();
			boolean first = true;
			// Header line with the chosen header text of each enabled column, separated but not
			// quoted.
			for (int i = 0; i < lT.length; i++) {
				if (lT[i].isEnabled()) {
					if (first) {
						first = false;
					} else {
						buf.append(COLUMN_SEPARATOR);
					}
					buf.append(lT[i].getUrl());
				}
			}
			writer.println(buf);

			for (int i = 0; i < domainRows.size(); i++) {
				first = true;
				DomainLinkArray domain = (DomainLinkArray) domainRows.get(i);

				buf = new StringBuffer();

				for (int j = 0; j < lT.length; j++) {
					if (lT[j].isEnabled()) {
						if (first) {
							first = false;
						} else {
							buf.append(COLUMN_SEPARATOR);
						}

						// A null row ends the export at that point; the finally block still closes
						// the file.
						if (domain == null) {
							return;
						}
						String str = null;
						// j is the position in lT, so case 0 is the referrer column and case 10 is
						// mozRank.
						switch (j) {
						case 0:
							str = domain.GetDisplayString();
							break;
						case 1:
							str = domain.GetRank() < 0 ? "-" : Integer.toString(domain.GetRank());
							break;
						case 2:
							str = domain.GetAlexaRank() < 0 ? "-" : Integer.toString(domain.GetAlexaRank());
							break;
						case 3:
							double qualityRatio = domain.GetQualityRatio(Application.GetQualityRatio());
							str = qualityRatio < 0 ? "N/A" : percentFormat.format(qualityRatio);
							break;
						case 4: // outbound link
							str = domain.GetTotalOutboundLinksCount() < 0 ? "-" : Integer.toString(domain.GetTotalOutboundLinksCount());
							break;
						case 5:
							int links = domain.GetTotalLinksCount();
							// Negative backlink totals are written as 0, unlike the other counts,
							// which become "-".
							str = Integer.toString(links < 0 ? 0 : links);
							break;
						case 6:
							str = domain.GetAdded() < 0 ? "-" : Integer.toString(domain.GetAdded());
							break;
						case 7:
							str = domain.GetRemoved() < 0 ? "-" : Integer.toString(domain.GetRemoved());
							break;
						case 8:
							str = domain.GetNormal() < 0 ? "-" : Integer.toString(domain.GetNormal());
							break;
						case 9:
							str = domain.GetNoFollow() < 0 ? "-" : Integer.toString(domain.GetNoFollow());
							break;
						case 10:
							// A mozRank of zero or less is written as "N/A".
							str = domain.GetReferrerDomain().GetRankInfo().GetMozRank() <= 0 ? "N/A" : Double.toString(domain.GetReferrerDomain().GetRankInfo().GetMozRank());
						}
						buf.append(str);
					}
				}
				writer.println(buf);
			}
		} catch (Exception e) {
			Application.log(
				Level.WARNING,
				Message.Arg(
					BacklinksView.resourceBundle,
					"csv.export.error",
					f.getPath()
				),
				e
			);
		} finally {
			// Errors while closing are ignored so that the second close still runs.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public synchronized void setData(Collection linkArrays) {
		allDomains = new Vector();
		if (linkArrays == null) {
			return;
		}

		for (Iterator it = linkArrays.iterator(); it.hasNext(); ) {
			DomainLinkArray domainLinkArray = (DomainLinkArray) it.next();
			allDomains.add(domainLinkArray);
		}
	}

	@Override
	protected void configureColumns() {
		table = new JTable(new FlatViewModel());
		AbstractUserInterface.configureTable(table);
		table.addMouseListener(new TablePopup.PopupMouseListener(createPopupMenu()));
		table.addMouseListener(new TableDoubleClickListener());
		table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		table.getTableHeader().addMouseListener(new HeaderClickListener());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Only the final event of a selection change is handled, so the details panel
					// is filled once.
					if (e.getValueIsAdjusting()) {
						return;
					}

					// The details panel receives all link arrays of the selected domain; with no
					// selection it receives an empty list, which clears it.
					ArrayList selectedLinks = new ArrayList();
					DomainLinkArray domain = (DomainLinkArray) getSelectedObject();
					if (domain != null) {
						selectedLinks.addAll(domain.GetLinkArrays());
						detailsPanel.SetAditionalInfo(domain.GetDomain());
					}

					detailsPanel.SetLinks(selectedLinks);

					if (selectedLinks.size() > 0) {
						getThirdTitle();
					}
				}
			}
		);
	}

	@Override
	protected void buildMainPanel() {
		super.buildMainPanel();
		TableRenderer tableRenderer = new TableRenderer();
		// One renderer serves the three value classes declared in createColumns, so every column
		// is drawn by TableRenderer.
		table.setDefaultRenderer(Integer.class, tableRenderer);
		table.setDefaultRenderer(String.class, tableRenderer);
		table.setDefaultRenderer(Double.class, tableRenderer);

		// Row striping and spacing come from the renderer's background colors, so the grid and
		// cell gaps are turned off.
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));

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
	 * @inheritDoc
	 */
	@Override
	protected JComponent createContent() {
		return table;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected Rectangle getRowRect(int rowIndex) {
		return table.getCellRect(rowIndex, table.getColumnCount(), true);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected void updateRows() {
		// Sends a whole-table change event, making the table reread every row from domainRows.
		table.tableChanged(new TableModelEvent(table.getModel()));
	}

	public void registerView() {
		// Adds the view model's current condition as an entry and registers this panel as an
		// action of the main report.
		view.addEntry(view.getModel().getCondition());

		view.getMainReport().addAction(this);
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
		view.addEntry(view.getModel().getCondition());
		categories = ((Project) view.getOwner()
			.getProject()).getDatabase()
			.loadKeywords(this);

		setData(view.fetchBacklinks(this, false));
		firstLoad = true;

		// Runs after the current event, so the filters and row count reflect the data just stored.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					view.refreshOutputFromFilters();
					if (table.getRowCount() == 0) {
						// An empty table with no loaded domains offers the project's update task;
						// with domains present the rows were filtered out, so only the filter
						// message is shown.
						if (allDomains == null || allDomains.size() == 0) {
							scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
							scrollPane.SetUpdateAction(((Project) mainReport.getProject()).getUpdateTask());
						} else {
							scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
							scrollPane.SetUpdateAction(null);
						}
					} else {
						scrollPane.SetBackgroundMessage(null);
					}
					table.repaint();
					selectReferrerRow();
				}
			}
		);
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
		try {
			mainReport.loadPrimaryResults(this);
		} catch (SQLite.Exception e) {
			Application.log(
				Level.INFO,
				getDescription() + " failed to retrieve selected primary target IDs for the current date",
				e
			);
		}
		try {
			mainReport.loadSecondaryResults(this);
		} catch (SQLite.Exception e) {
			Application.log(
				Level.INFO,
				getDescription() + " failed to retrieve selected primary target IDs for the current date",
				e
			);
		}
	}

	@Override
	protected AbstractDetailsPanel createDetailsPanel() {
		return new DetailsPanel(null, mainReport.getProject(), false);
	}

	/**
	 * Orders columns by ascending visible position.
	 */
	class ColumnOrderComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			TableColumnInfo col1 = (TableColumnInfo) o1;
			TableColumnInfo col2 = (TableColumnInfo) o2;
			return col1.getUiIndex() - col2.getUiIndex();
		}
	}

	@Override
	public void refreshData() {
		allDomains = new Vector();
		domainRows = new Vector();

		((FlatViewModel) table.getModel()).fireTableDataChanged();
		clearLinks();
	}

	@Override
	public void showPopup(MouseEvent e) {
		if (table.getSelectedRowCount() > 1) {
			return;
		}

		if (!e.isPopupTrigger()) {
			return;
		}

		Point p = e.getPoint();
		int row = table.rowAtPoint(p);

		if (row < 0) {
			return;
		}

		table.clearSelection();
		table.getSelectionModel()
			.addSelectionInterval(row, row);
	}

	@Override
	public int getColumnIdAt(int uiIndex) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected() && columns[i].getUiIndex() == uiIndex) {
				return columns[i].getId();
			}
		}

		return -1;
	}

	/**
	 * Inverse of getColumnIdAt: id to UI position, or -1 if that column is not selected.
	 */
	private int findColumnIndex(int id) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected() && columns[i].getId() == id) {
				return columns[i].getUiIndex();
			}
		}

		return -1;
	}

	@Override
	public int getSelectedCount() {
		int sum = 0;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected()) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Renumbers the selected columns 0, 1, 2 in their current order, for example positions 0, 3
	 * and 7 become 0, 1 and 2; unselected columns keep their old positions.
	 */
	private void sortColumnsByOrder() {
		Vector vColumns = new Vector();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected()) {
				vColumns.add(columns[i]);
			}
		}

		Collections.sort(vColumns, new ColumnOrderComparator());

		int c = 0;
		for (int i = 0; i < vColumns.size(); i++) {
			TableColumnInfo columnInfo = (TableColumnInfo) vColumns.get(i);

			columnInfo.setUiIndex(c++);
		}
	}

	/**
	 * Builds the column descriptors with id and initial position equal to the array index; the
	 * referrer column starts unselected.
	 */
	private TableColumnInfo[] createColumns() {
		String[] columnNames = new String[]{
			Message.Arg(
				Application.getResourceBundle(), "index"
			),
			Message.Arg(
				Application.getResourceBundle(), "referrer"
			),
			Message.Arg(
				Application.getResourceBundle(), "pagerank"
			),
			Message.Arg(
				Application.getResourceBundle(), "alexarank"
			),
			Message.Arg(
				Application.getResourceBundle(), "qualityratio"
			),
			Message.Arg(
				Application.getResourceBundle(), "link.outbound"
			),
			Message.Arg(
				Application.getResourceBundle(), "backlinks"
			),
			Message.Arg(
				Application.getResourceBundle(), "added"
			),
			Message.Arg(
				Application.getResourceBundle(), "removed"
			),
			Message.Arg(
				Application.getResourceBundle(), "normal"
			),
			Message.Arg(
				Application.getResourceBundle(), "url.nofollow"
			),
			"mozRank"
		};
		// Value classes per column id; TableRenderer formats by these classes.
		Class[] types = new Class[]{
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

		TableColumnInfo[] ti = new TableColumnInfo[columnNames.length];
		for (int i = 0; i < ti.length; i++) {
			int id = i;
			int uiIndex = i;
			boolean isVisibleInUI = true;
			boolean isSelected = true;
			if (i == 1) {
				isSelected = false;
			}
			ti[i] = new TableColumnInfo(
				columnNames[i], types[i], id, uiIndex, isVisibleInUI, isSelected
			);
		}
		return ti;
	}

	@Override
	public void clearSelection2() {
		ColumnItem[] items =
			new SelectColumns(
				UserInterface.GetFrame(),
				Message.Arg(
					Application.getResourceBundle(), "selectcolumns.title"
				),
				columns
			)
				.Show();
		if (items == null) {
			return;
		}

		// Widths are saved before the columns are replaced, while positions still map to the
		// current table columns.
		saveColumnWidths();

		// items[i] replaces columns[i], so the dialog's result is read in the order of the columns
		// array.
		for (int i = 0; i < columns.length; i++) {
			columns[i] = (TableColumnInfo) items[i];
		}

		saveColumnSettings();

		int[] columnWidths = new int[columnNames.length];
		columnWidths[COL_INDEX] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth0", 30);
		columnWidths[COL_REFERRER] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth1", 400);
		columnWidths[COL_PAGERANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth2", 50);
		columnWidths[COL_ALEXA_RANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth3", 50);
		columnWidths[COL_QUALITY_RATIO] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth4", 50);
		columnWidths[COL_LINK_OUTBOUND] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth5", 150);
		columnWidths[COL_BACKLINKS] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth6", 50);
		columnWidths[COL_ADDED] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth7", 50);
		columnWidths[COL_REMOVED] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth8", 50);
		columnWidths[COL_NORMAL] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth9", 50);
		columnWidths[COL_NOFOLLOW] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth10", 50);
		columnWidths[COL_MOZRANK] = mainReport.getProject()
			.getDatabase()
			.getInt("MainReport.ColumnWidth11", 50);

		FlatViewModel model = new FlatViewModel();
		table.setModel(model);

		// Applies the stored width of each column id to its visible position in the new model.
		for (int i = 0; i < table.getColumnModel()
			.getColumnCount(); i++) {
			int id = getColumnIdAt(i);
			table.getColumnModel()
				.getColumn(i)
				.setPreferredWidth(columnWidths[id]);
			table.getColumnModel()
				.getColumn(i)

				.setWidth(columnWidths[id]);
		}
		view.getSummaryTable()
			.RefreshTableStructure();
	}

	/**
	 * Widths are keyed by column id, so a width follows its column when columns are reordered.
	 */
	public void saveColumnWidths() {
		for (int i = 0; i < table.getColumnModel()
			.getColumnCount(); i++) {
			mainReport.getProject()
				.getDatabase()
				.setInt(
					"MainReport.ColumnWidth" + getColumnIdAt(i),
					table.getColumnModel()
						.getColumn(i)
						.getWidth()
				);
		}
	}

	/**
	 * Stores selection and position for every column, selected or not.
	 */
	public void saveColumnSettings() {
		for (int i = 0; i < columns.length; i++) {
			mainReport.getProject()
				.getDatabase()
				.setBoolean(
					COLUMN_SELECTED_KEY + columns[i].getId(),
					columns[i].isSelected()
				);
			mainReport.getProject()
				.getDatabase()
				.setInt(
					COLUMN_UI_INDEX_KEY + columns[i].getId(),
					columns[i].getUiIndex()
				);
		}
	}

	@Override
	public void exportFile(File f) {
		String COLUMN_SEPARATOR = ReportRenderer.csvSeparator();

		FileOutputStream fos = null;
		PrintWriter writer = null;
		try {
			fos = new FileOutputStream(f);
			writer = new PrintWriter(fos);

			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < exportColumnKeys.length; i++) {
				if (i != 0) {
					buf.append(COLUMN_SEPARATOR);
				}
				buf.append("\"" + UserInterface.getMessage(exportColumnKeys[i]) + "\"");
			}
			writer.println(buf);

			Project p = (Project) view.getOwner()
				.getProject();

			for (int i = 0; i < domainRows.size(); i++) {
				DomainLinkArray dla = (DomainLinkArray) domainRows.get(i);
				ArrayList links = dla.GetLinkArrays();
				for (int j = 0; j < links.size(); j++) {
					LinkArray la = (LinkArray) links.get(j);
					for (Iterator it = la.GetLinks()
						.iterator(); it.hasNext(); ) {
						Link link = (Link) it.next();
						// Links with status 1 or 3 are left out of this export.
						if (link.GetStatus() == 1 || link.GetStatus() == 3) {
							continue;
						}
						buf = new StringBuffer();
						buf.append("\"")
							.append(Application.GetDateFormatter()
								.format(new JulianDay(la.GetReferrerURLInfo()
									.GetDateAdded())))

							.append("\"")
							.append(COLUMN_SEPARATOR);
						buf.append("\"")
							.append(la.GetDisplayString())
							.append("\"")
							.append(COLUMN_SEPARATOR);
						// A negative rank or Alexa rank is written as "-".
						buf.append(la.GetRank() >= 0 ? Byte.toString(la.GetRank()) : "-")
							.append(COLUMN_SEPARATOR);
						buf.append(la.GetAlexaRank() >= 0 ? Integer.toString(la.GetAlexaRank()) : "-")
							.append(COLUMN_SEPARATOR);
						double qualityRatio = la.GetQualityRatio(Application.GetQualityRatio());
						buf.append(qualityRatio < 0 ? "-" : qualityRatio + "")
							.append(COLUMN_SEPARATOR);
						// Inner double quotes are doubled, so the title He said "hi" is written as
						// "He said ""hi""".
						buf.append("\"")
							.append(String.valueOf(la.GetReferrerURLInfo()
								.GetTitle()).replace("\"", "\"\""))

							.append("\"")
							.append(COLUMN_SEPARATOR);
						buf.append(la.GetNormal() + la.GetAdded())
							.append(COLUMN_SEPARATOR);
						buf.append("\"")
							.append(String.valueOf(link.GetLinkText()).replace("\"", "\"\""))

							.append("\"")
							.append(COLUMN_SEPARATOR);
						buf.append("\"")
							.append(
								link.GetNoFollow() ?
									UserInterface.getMessage("yes") :
									UserInterface.getMessage("no")
							)
							.append("\"")
							.append(COLUMN_SEPARATOR);

						TargetDomain domain = p.getDatabase()
							.getTargetDomainById(Integer.valueOf(link.GetTargetDomainID()));
						TargetURLPath url = p.getDatabase()
							.getTargetUrlPathForId(link.GetTargetURLID(), BacklinksDomainSummaryOutputPanel.this);
						// A link whose target domain or path is missing from the database is not
						// written at all.
						if (domain != null && url != null) {
							buf.append(
								"\"http://" + domain.GetDomain() + "/" +
									url.GetPath() + "\""
							)
								.append(COLUMN_SEPARATOR);
							buf.append(la.GetReferrerURLInfo().GetMozRank());
							writer.println(buf);
						}
					}

				}
			}
		} catch (Exception e) {
			Application.log(
				Level.WARNING,
				Message.Arg(
					BacklinksView.resourceBundle,
					"csv.export.error",
					f.getPath()
				),
				e
			);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}
	}

	class TableDoubleClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Any click count of two or more opens the selection in the browser.
			if (e.getClickCount() < 2) {
				return;
			}

			view.openInBrowser();
		}
	}

	class HeaderRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(
			JTable jTable, Object o, boolean param3, boolean param4, int row, int col
		) {
			Component ret = super.getTableCellRendererComponent(
				jTable, o, param3, param4, row, col
			);

			JTableHeader header = jTable.getTableHeader();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			// The sort icon goes to the visible position of the sorted column id; if that column
			// is hidden, findColumnIndex gives -1 and no header shows an icon.
			if (col == findColumnIndex(sortModel.getSortColumn())) {
				if (sortModel.isAscending()) {
					setIcon(IconSet.SORT_UP_ICON);
				} else {
					setIcon(IconSet.SORT_DOWN_ICON);
				}
			} else {
				setIcon(null);
			}

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return ret;
		}
	}

	class HeaderClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			int col = header.columnAtPoint(e.getPoint());
			// The header position is converted to a model index and then to a column id, as
			// sortModel expects.
			col = table.convertColumnIndexToModel(col);

			col = getColumnIdAt(col);
			// The index column only numbers rows and cannot be sorted.
			if ((col == COL_INDEX)) {
				return;
			}

			sortModel.toggleSort(col);

			// Runs a full filter pass with the current display filter, which also sorts domainRows
			// by the new order.
			selectRow(view.getDisplayFilterCombo().getSelectedIndex());
			header.repaint();
		}
	}

	/**
	 * Reads domainRows live, so a row count or value always reflects the current contents of that
	 * vector.
	 */
	class FlatViewModel extends SelectableTableModel {
		public FlatViewModel() {
			super(columns);
		}

		public int getRowCount() {
			return domainRows == null ? 0 : domainRows.size();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public Object GetValueAt(int row, int column) {
			if (domainRows == null) {
				return null;
			}

			if (row < 0 || row >= domainRows.size()) {
				return null;
			}

			DomainLinkArray domain = (DomainLinkArray) domainRows.get(row);
			switch (column) {
			case COL_INDEX:
				// Row numbers are 1-based positions in the sorted order, not stored values.
				return row + 1;
			case COL_REFERRER:
				return domain.GetDisplayString();
			case COL_PAGERANK:
				return (int) domain.GetRank();
			case COL_ALEXA_RANK:
				return domain.GetAlexaRank();
			case COL_QUALITY_RATIO:
				return new Double(domain.GetQualityRatio(Application.GetQualityRatio()));
			case COL_LINK_OUTBOUND:
				return domain.GetTotalOutboundLinksCount();
			case COL_BACKLINKS:
				// The backlinks count is added plus normal links; removed links are shown only in
				// their own column.
				return domain.GetAdded() + domain.GetNormal();
			case COL_ADDED:
				return domain.GetAdded();
			case COL_REMOVED:
				return domain.GetRemoved();
			case COL_NORMAL:
				return domain.GetNormal();
			case COL_NOFOLLOW:
				return domain.GetNoFollow();
			case COL_MOZRANK:
				return domain.GetReferrerDomain().GetRankInfo().GetMozRank();
			}

			return null;
		}
	}

	/**
	 * Formats cells by value class and column id; the page rank cell is replaced by a
	 * RankChangePanel.
	 */
	class TableRenderer extends JLabel implements TableCellRenderer {
		public TableRenderer() {
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column
		) {
			// Returns null for a null value or a row beyond domainRows.
			if (value == null || domainRows.size() - 1 < row) {
				return null;
			}

			int realColumn = getColumnIdAt(column);

			Color foreGround = table.getForeground();
			Color backGround = ReportRenderer.getRowColor(row, table);

			DomainLinkArray domain = (DomainLinkArray) domainRows.get(row);

			if (value instanceof Integer) {
				setHorizontalAlignment(SwingConstants.RIGHT);
				Integer intValue = (Integer) value;
				// -1 shows the localized n.a text and 0 shows "-", except in the page rank column,
				// where 0 is a real rank and is shown as "0".
				if (intValue.intValue() == -1) {
					setText(
						Message.Arg(Application.getResourceBundle(), "n.a")
					);
				} else if (intValue.intValue() == 0 && realColumn != COL_PAGERANK) {
					setText("-");
				} else {
					setText(value.toString());
				}

				if (row < domainRows.size()) {
					DomainLinkArray dla = (DomainLinkArray) domainRows.elementAt(row);
					switch (realColumn) {
					case COL_ADDED:
						if (dla.GetAdded() > 0) {
							foreGround = Color.blue.darker();
						}
						break;
					case COL_REMOVED:
						if (dla.GetRemoved() > 0) {
							foreGround = Color.red.darker();
						}
						break;
					case COL_NORMAL:
						if (dla.GetNormal() > 0) {
							foreGround = Color.green.darker();
						}
						break;
					case COL_NOFOLLOW:
						if (dla.GetNoFollow() > 0) {
							foreGround = Color.red.darker();
						}
						break;
					case COL_PAGERANK:
						setHorizontalAlignment(SwingConstants.CENTER);
						// In rank color mode the rank's color fills the background and the
						// inverted color is used for the text, when one exists.
						if (Application.GetRankColorMode() && (intValue.intValue() != -1)) {
							Color fColor = Application.GetColorForPR(intValue);
							Color bColor = Application.GetInvertedRankColor(intValue);

							if (bColor != null) {
								foreGround = bColor;
								backGround = fColor;
							}
						} else {
							foreGround = Application.GetColorForPR(intValue);
							backGround = ReportRenderer.getRowColor(row, table);
						}

						RankChangePanel panel = new RankChangePanel();
						panel.SetChange(null, null);
						panel.SetClearFont();
						if (isSelected) {
							panel.setTextColor(BacklinksDomainSummaryOutputPanel.this.table.getSelectionForeground());
							panel.SetBackgroundColor(BacklinksDomainSummaryOutputPanel.this.table.getSelectionBackground());
						} else {
							panel.SetBackgroundColor(backGround);
							panel.setTextColor(foreGround);
						}
						panel.SetPosition(dla.GetRank());

						int previousChangeDate = dla.GetDateOfPreviousRank();

						String tooltip = null;
						// The tooltip shows the date of the previous rank only when that date is
						// positive.
						if (previousChangeDate > 0)
							tooltip =
								Message.Arg(
									Application.getResourceBundle(),
									"last.change.date"
								) +
									" " + Application.ISODateFormat.format(
										new JulianDay(previousChangeDate).GetGregorianDate()
								);

						// The change label is the absolute difference, for example rank 3 after 5
						// shows "2" next to the icon.
						ImageIcon icon = IconSet.getRankChangeIcon(dla.GetRank(), dla.GetPreviousRank());

						if (icon != null) {
							panel
								.SetChange(icon, Integer.toString(Math.abs(dla.GetRank() - dla.GetPreviousRank())));
						}

						panel.SetToolTip(tooltip);
						setToolTipText(tooltip);
						return panel;
					}
				}
			} else if (value instanceof String) {
				// Only the referrer column uses the domain's own text color.
				if (realColumn == COL_REFERRER) {
					foreGround = domain.GetForegroundColor();
				}
				setHorizontalAlignment(SwingConstants.LEFT);
				setText((String) value);
			} else if (value instanceof Double) {
				Double doubleValue = (Double) value;
				setHorizontalAlignment(SwingConstants.RIGHT);
				// A negative ratio is shown as not applicable instead of a number.
				if (doubleValue.doubleValue() < 0) {
					setText(StatusFlags.NOT_APPLICABLE);
				} else {
					setText(percentFormat.format(doubleValue.doubleValue()));
				}
			}

			if (realColumn == COL_INDEX) {
				setHorizontalAlignment(SwingConstants.RIGHT);
			}

			// Selection colors override the colors worked out above.
			if (isSelected) {
				setForeground(BacklinksDomainSummaryOutputPanel.this.table.getSelectionForeground());
				setBackground(BacklinksDomainSummaryOutputPanel.this.table.getSelectionBackground());
			} else {
				setForeground(foreGround);
				setBackground(backGround);
			}

			return this;
		}
	}
}
