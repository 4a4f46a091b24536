/*
 * Builds the link-text overview table, which compares link counts per target domain between a
 * current and a previous data range. onBegin loads the stored ranges once, and generate needs them
 * to look up both ranges, so it must run after onBegin. generate merges the texts from both result
 * sets into one sorted set and colours each text by the first keyword it matches. It keeps only
 * rows that pass the display filter and hands headers, rows and the body to the report context,
 * which does the actual writing.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkCountInfo;
import com.evdevel.linkmanager.db.LinkTextCountResultSet;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.LinkTextReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;

public class LinkTextOverviewSection extends ReportSection
{
    /**
     * Because the TreeSet in generate uses this comparator, texts that differ only in case compare
     * as 0 and collapse into one row, and only the first one added is kept.
     */
    private StringComparator comparator = new StringComparator();

    private OverviewReport reportContext;

    /**
     * Stays null until onBegin loads it, and is then reused for every range lookup.
     */
    private Vector countRanges;

    /**
     * Read once in the constructor, so a later change to setting 9 is not seen. matchesFilter
     * handles 0 to 3, and generate also checks 29.
     */
    private int displayFilter;

    /**
     * Loaded on the first generate that finds it null, then cached for the life of the section.
     */
    private Vector keywords;

    private boolean visible;

    private boolean sortable;


    public LinkTextOverviewSection(OverviewReport reportContext)
    {
        super(reportContext);
        this.reportContext = reportContext;
        displayFilter = this.reportContext.getSettings().getFilter(9);
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setSortable(boolean sortable)
    {
        this.sortable = sortable;
    }

    /** True when the report shows this section (see setVisible). */
    public boolean isEnabled()
    {
        return visible;
    }

    public String getSectionTitleKey()
    {
        return "gen.report.section.aggregate";
    }

    public String[] getParameters()
    {
        return new String[]{
                String.valueOf(reportContext.getUsageCount()),
                String.valueOf(reportContext.getSectionCount())};
    }

    public void generate()
    {
        if(!isEnabled())
        {
            return;
        }

        LinkTextReport report = reportContext.getReportData();
        ArrayList domainLinks = report.getFlatDomainLinks();
        // Both result sets are built from the same flat domain-link list, so current and previous
        // counts cover the same links.
        LinkTextCountResultSet current = ((Project) reportContext.getProject()).buildLinkTextCountResults(this,
                getCurrentRange(), domainLinks);

        LinkTextCountResultSet previous = ((Project) reportContext.getProject()).buildLinkTextCountResults(this,
                getPreviousRange(), domainLinks);

        if (keywords == null)
        {
            keywords = ((Project) reportContext.getProject()).getDatabase().getKeywordsFrom(this);
        }

        // The sort direction is reset on every generate, so it follows the current template
        // setting.
        comparator.setAscending(!(reportContext.getSettings())
                .isSortDescending());
        TreeSet sorted = new TreeSet(comparator);
        // Adding both key sets gives the union of texts, so a text present in only one range still
        // gets a row.
        sorted.addAll(current.GetKeys());
        sorted.addAll(previous.GetKeys());
        boolean empty = sorted.size() == 0;
        ReportTemplate template = reportContext.getSettings();
        // With exclusion on, an empty section writes nothing at all, not even a no-data message.
        if (empty && template.isExcludeEmptySections())
        {
            return;
        }

        if (empty)
        {
            reportContext.writeNoDataMessage();
            return;
        }

        Vector domains = report.getDomains();
        // empty is always false at this point, because both empty cases have already returned.
        reportContext.writeDomainHeaders(empty, domains);

        int index = 0;
        for (java.util.Iterator i = sorted.iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            // A null colour means no keyword matched.
            Color domainColor = findColor(name);
            // filter 29 keeps only texts that match a keyword
            if (displayFilter == 29
                    && domainColor == null)
            {
                continue;
            }

            domainColor = domainColor == null ? Color.black : domainColor;

            // Holds one LinkCell per domain that has an ID, in the same order as domains.
            Vector rank = new Vector();
            boolean filterMatched = false;
            // If domains is null, rank stays empty and filterMatched stays false, so no row is
            // written for this text.
            for (int j = 0; domains != null && j < domains.size(); j++)
            {
                TargetDomain domain = (TargetDomain) domains.get(j);
                if (domain == null || domain.GetID() == null)
                {
                    continue;
                }

                LinkCountInfo currentItem =
                    current.GetLinkCountInfo(name, domain.GetID());
                LinkCountInfo previousItem =
                    previous.GetLinkCountInfo(name, domain.GetID());

                // -1 marks a text with no count in that range. The current total goes first and
                // the previous total second, and trendIcon reads them in that order.
                LinkCell linkCell = new LinkCell(
                    currentItem == null ? -1 : currentItem.GetTotalCount(),
                    previousItem == null ? -1 : previousItem.GetTotalCount());

                // A single passing cell is enough to keep the whole row.
                if (!filterMatched && matchesFilter(linkCell))
                {
                    filterMatched = true;
                }
                rank.add(linkCell);
            }

            if (filterMatched)
            {
                // The placeholder is applied after sorting, so a blank text keeps its sorted
                // position.
                if (name.trim().length() == 0)
                {
                    name = Message.Arg(Application.ds(), "empty.text");
                }

                // index only advances for rows that are written, so row numbers have no gaps when
                // rows are filtered out.
                reportContext.writeLinkRow(index++, name, rank, domainColor);
            }
        }

        reportContext.writeBody();
    }

    /**
     * Gets its result from the trend of one cell. For example, current 5 and previous 3 give
     * INCREASE, which passes filters 1 and 3 but not 2. An ADDED, REMOVED, NONE or unchanged cell
     * fails filters 1 to 3. Filter 0, filter 29 and any unknown value pass every non-null cell.
     */
    private boolean matchesFilter(LinkCell linkCell)
    {
        if (linkCell == null)
        {
            return false;
        }

        switch (displayFilter)
        {
            case 0:
                return true;
            case 1:
                return trendIcon(linkCell.getHits(), linkCell.getTotal()) != null && trendIcon(linkCell.getHits(), linkCell.getTotal())
                        .equals(IconSet.INCREASE);
            case 2:
                return trendIcon(linkCell.getHits(), linkCell.getTotal()) != null && trendIcon(linkCell.getHits(), linkCell.getTotal())
                        .equals(IconSet.DECREASE);
            case 3:
                return trendIcon(linkCell.getHits(), linkCell.getTotal()) != null && (trendIcon(linkCell.getHits(), linkCell.getTotal())
                        .equals(IconSet.DECREASE) || trendIcon(linkCell.getHits(),
                        linkCell.getTotal()).equals(IconSet.INCREASE));
            case 29:
                return true;
        }

        return true;
    }

    /**
     * l is the current count and r is the previous count, with -1 meaning absent. If both are -1
     * the result is NONE, if only r is -1 it is ADDED, and if only l is -1 it is REMOVED.
     * Otherwise the sign of l - r decides: for example, 3 and 7 give DECREASE, and equal counts
     * give null.
     */
    private ImageIcon trendIcon(int l, int r)
    {
        if (r == -1 && l == -1)
        {
            return IconSet.NONE;
        }

        if (r == -1)
        {
            return l != -1 ? IconSet.ADDED : null;
        } else if (l == -1)
        {
            return r != -1 ? IconSet.REMOVED : null;
        }
        return l - r > 0 ? IconSet.INCREASE : (l - r < 0 ? IconSet.DECREASE : null);
    }

    public AbstractResultSet getResultSet()
    {
        return null;
    }

    public JulianDay getFromDate()
    {
        return null;
    }

    public JulianDay getToDate()
    {
        return null;
    }

    public int getCount()
    {
        return 0;
    }

    public String getTitle()
    {
        return null;
    }

    public String getSubtitle()
    {
        return null;
    }

    public int getSortOrder()
    {
        return 0;
    }

    /**
     * Must run before generate, because getCurrentRange and getPreviousRange dereference
     * countRanges.
     */
    public void onBegin()
    {
        loadCountRanges();
    }

    /**
     * indexOf finds the stored range that equals a probe built from the template's previous-day
     * value. If none is found, the result is a filter built with -1.
     */
    private DataRangeFilter getPreviousRange()
    {
        int prevDay = reportContext.getSettings().getPrevDayValue();
        int idx = countRanges.indexOf(new DataRangeFilter(prevDay, false));
        return idx == -1 ? new DataRangeFilter(-1, false)
                : (DataRangeFilter) countRanges.get(idx);
    }

    private DataRangeFilter getCurrentRange()
    {
        int crtDay = reportContext.getSettings().getCurrentDayValue();
        int idx = countRanges.indexOf(new DataRangeFilter(crtDay, false));
        return idx == -1 ? new DataRangeFilter(-1, false)
                : (DataRangeFilter) countRanges.get(idx);
    }

    /**
     * Loads the ranges only once, so calling onBegin again keeps the list that is already there.
     */
    private void loadCountRanges()
    {
        if (countRanges == null)
        {
            countRanges = ((Project) reportContext.getProject()).getStep2UpdateDates(true, this);
        }
    }

    /**
     * Keywords are checked in list order, and the first match decides the colour.
     */
    private Color findColor(String name)
    {
        for (java.util.Iterator i = keywords.iterator(); i.hasNext();)
        {
            Keyword kw = (Keyword) i.next();
            if (Keyword.Matches(name, kw))
            {
                return kw.GetColor();
            }
        }
        return null;
    }

    /**
     * Compares texts ignoring case and flips the sign for descending order. For example, "apple"
     * against "Banana" is negative when ascending and positive when descending.
     */
    private class StringComparator implements Comparator
    {
        private boolean ascending = true;

        public int compare(Object o1, Object o2)
        {
            return ((String) o1).compareToIgnoreCase((String) o2)
                    * (ascending ? 1 : -1);
        }

        public void setAscending(boolean ascending)
        {
            this.ascending = ascending;
        }
    }
}
