/*
 * Holds the program's shared images as static ImageIcon fields. All of them are built during class
 * initialization, so the first use of any member loads every image. A file that cannot be found
 * gives a transparent 16x16 image and no error. The class also picks an up or down arrow for a
 * value that changed between two readings.
 */
package com.evdevel.ui.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The icons the screens share, loaded from com/evdevel/ui/images. An image that is not on the
 * class path is a blank 16x16 placeholder.
 */
public class IconSet
{
    /**
     * This is a compile-time constant, so it is set before the icon fields below call load,
     * whatever their order. It has no leading slash because ClassLoader.getResource reads paths
     * from the root of the class path.
     */
    private static final String IMAGES = "com/evdevel/ui/images/";

    /**
     * Each field gets its own ImageIcon, even where two fields load the same file. A missing file
     * gives the blank placeholder, so a misspelt name shows up only as an empty image.
     */
    public static final ImageIcon ADDED = load("added.png");
    public static final ImageIcon ADVANCED_ICON = load("tree2.png");
    public static final ImageIcon ADVANCED_ROLLOVER_ICON = load("tree2-blue.png");
    public static final ImageIcon ASCENDING_ICON = load("uparrow.png");
    public static final ImageIcon BACKLINKS_EVOLUTION_ICON = load("chart.png");
    public static final ImageIcon BACKLINKS_ICON = load("rlinks.png");
    public static final ImageIcon BROKEN_LINKS_ICON = load("url-notlinking.png");
    public static final ImageIcon BUY_ICON = load("trial-alm.png");
    public static final ImageIcon COLUMNS_ICON = load("table.png");
    public static final ImageIcon COLUMN_SELECT_ICON = load("table.png");
    public static final ImageIcon DECREASE = load("downarrow.png");
    public static final ImageIcon DESCENDING_ICON = load("downarrow.png");
    public static final ImageIcon DETAILS_ICON = load("info16.png");
    public static final ImageIcon DISABLED_ICON = load("state-not-ok.png");
    public static final ImageIcon DROPPED = load("dropped.png");
    public static final ImageIcon EMPTY_TRASH = load("filedel.png");
    public static final ImageIcon ENABLED_ICON = load("state-ok.png");
    public static final ImageIcon FREE_ICON = load("trial-alm.png");
    public static final ImageIcon HELP = load("help16.png");
    public static final ImageIcon HELP_ICON = load("help16.png");
    public static final ImageIcon INCREASE = load("uparrow.png");
    public static final ImageIcon INDEXED_PAGES = load("index-pages-ths.png");
    public static final ImageIcon KEYWORDS_ICON = load("keyword-filter.png");
    public static final ImageIcon LOST_POSITION = load("dropped.png");
    public static final ImageIcon MISSING = load("not-found.png");
    public static final ImageIcon MOVE = load("forward16.png");
    public static final ImageIcon MOVED_DOWN = load("moved-down.png");
    /**
     * MOVED_UP and MOVED_DOWN are the arrows that getRankChangeIcon and its three wrappers return.
     */
    public static final ImageIcon MOVED_UP = load("moved-up.png");
    public static final ImageIcon NEW_POSITION = load("added.png");
    public static final ImageIcon NONE = load("notchanged.png");
    public static final ImageIcon NO_DATA = load("notfound.png");
    public static final ImageIcon ORDER_ICON = load("sort.png");
    public static final ImageIcon PAST_ICON = load("show-date.png");
    public static final ImageIcon PRINT = load("export.png");
    public static final ImageIcon PROGRESS = load("multiple-updates.png");
    public static final ImageIcon PROJECT_LIST = load("newprj16.png");
    public static final ImageIcon R = load("ref-info-ths.png");
    public static final ImageIcon REFERRERS_ICON = load("referrers-ths.png");
    public static final ImageIcon REFERRERS_TREE_ICON = load("tree2.png");
    public static final ImageIcon REGISTER_ICON = load("user-login.png");
    public static final ImageIcon REMOVED = load("dropped.png");
    public static final ImageIcon REPORT_ICON = load("reports16.png");
    public static final ImageIcon RESUME = load("Play.png");
    public static final ImageIcon RESUME_SMALL = load("Play16.png");
    public static final ImageIcon RUNNING_ICON = load("Play16.png");
    /** The background of the scroll panes of the report dialogs. */
    public static final Color SCROLL_PANE_STYLE = Color.WHITE;
    public static final ImageIcon SEARCH_ENGINES = load("se1-th.png");
    public static final ImageIcon SEARCH_ENGINE_LIST = load("se1-th.png");
    public static final ImageIcon SELECT_ALL = load("check.png");
    public static final ImageIcon SELECT_ALL_ICON = load("check.png");
    public static final ImageIcon SELECT_COLUMNS_ICON = load("table.png");
    public static final ImageIcon SELECT_ICON = load("pick.png");
    public static final ImageIcon SE_REFERENCE_ICON = load("ref-by-se-th.png");
    public static final ImageIcon SHOW_REFERENCE_ICON = load("show-contact16.png");
    public static final ImageIcon SIMPLE_ICON = load("table2.png");
    public static final ImageIcon SIMPLE_ROLLOVER_ICON = load("table2-blue.png");
    /**
     * SORT_ASCENDING and SORT_DESCENDING are the arrows that TreeTableHeaderRenderer puts on the
     * sorted column's header.
     */
    public static final ImageIcon SORT_ASCENDING = load("uparrow.png");
    public static final ImageIcon SORT_ASCENDING_ICON = load("uparrow.png");
    public static final ImageIcon SORT_ASC_ICON = load("uparrow.png");
    public static final ImageIcon SORT_DESCENDING = load("downarrow.png");
    public static final ImageIcon SORT_DESCENDING_ICON = load("downarrow.png");
    public static final ImageIcon SORT_DESC_ICON = load("downarrow.png");
    public static final ImageIcon SORT_DOWN_ICON = load("downarrow.png");
    public static final ImageIcon SORT_UP_ICON = load("uparrow.png");
    public static final ImageIcon TARGETS = load("target-linking.png");
    public static final ImageIcon TARGETS_ICON = load("target-linking.png");
    public static final ImageIcon TARGET_LIST_ICON = load("target-linking.png");
    public static final ImageIcon TRASH = load("delete16.png");
    public static final ImageIcon UPDATE = load("update.png");
    public static final ImageIcon UPDATE_ICON = load("update.png");
    public static final ImageIcon UPDATE_SMALL = load("update.png");
    public static final ImageIcon WEBSITES_ICON = load("domain.png");
    public static final ImageIcon closeIcon = load("cancel.png");
    public static final ImageIcon defaultIcon = load("file.png");
    public static final ImageIcon deleteIcon = load("delete16.png");
    public static final ImageIcon eraserIcon = load("reset16.png");
    public static final ImageIcon helpIcon = load("help16.png");
    public static final ImageIcon helpTinyIcon = load("help16.png");
    public static final ImageIcon icon = load("alm-logo.png");
    public static final ImageIcon kDomainIcon = load("domain.png");
    public static final ImageIcon kEditIcon = load("write16.png");
    public static final ImageIcon kKeywordAnalyzerIcon = load("key-analysis.png");
    public static final ImageIcon kOptionsIcon = load("prefs16.png");
    public static final ImageIcon kSelectedRowIcon = load("forward16.png");
    public static final ImageIcon kTreeIcon = load("tree.png");
    public static final ImageIcon kUpdateIcon = load("update.png");
    public static final ImageIcon kWayBackIcon = load("link-back.png");
    public static final ImageIcon pauseIcon = load("Stop.png");
    public static final ImageIcon pauseTinyIcon = load("Stop16.png");
    public static final ImageIcon progressIcon = load("multiple-updates.png");
    public static final ImageIcon purchaseIcon = load("trial-alm.png");
    public static final ImageIcon registerIcon = load("user-login.png");
    public static final ImageIcon selectAllIcon = load("check.png");
    public static final ImageIcon sortAscIcon = load("uparrow.png");
    public static final ImageIcon sortAscendingIcon = load("uparrow.png");
    public static final ImageIcon sortDescIcon = load("downarrow.png");
    public static final ImageIcon sortDescendingIcon = load("downarrow.png");
    public static final ImageIcon submitterIcon = load("assistant16.png");
    public static final ImageIcon treeIcon = load("tree.png");
    public static final ImageIcon upToDateIcon = load("up-to-date.png");
    public static final ImageIcon updateAvailableIcon = load("upd-needed.png");

    /**
     * Looks the name up under IMAGES on the class path and builds the icon from the URL it finds.
     * When nothing is found it returns a placeholder of the same 16x16 size, so layouts keep their
     * space.
     */
    public static ImageIcon load(String name)
    {
        // getResource returns null when the file is not on the class path, and that leads to the
        // fallback below.
        URL url = IconSet.class.getClassLoader().getResource(IMAGES + name);
        if (url != null)
            return new ImageIcon(url);
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent, so
        // the placeholder paints nothing.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * The arrow for a value that went from previous to current: MOVED_UP when it rose,
     * MOVED_DOWN when it fell, null when it stayed the same.
     */
    public static ImageIcon getRankChangeIcon(double current, double previous)
    {
        // Example: current 12 and previous 9 give MOVED_UP; current 3 and previous 7 give
        // MOVED_DOWN; 5 and 5 give null.
        if (current > previous)
            return MOVED_UP;
        if (current < previous)
            return MOVED_DOWN;
        // When either value is NaN, both comparisons above are false, so the result is null, the
        // same as no change.
        return null;
    }

    /**
     * Has the same result as getRankChangeIcon for the same pair of values.
     */
    public static ImageIcon rankChangeIcon(double current, double previous)
    {
        return getRankChangeIcon(current, previous);
    }

    /**
     * Also passes straight to getRankChangeIcon, with the arguments in the same order.
     */
    public static ImageIcon changeIcon(double current, double previous)
    {
        return getRankChangeIcon(current, previous);
    }

    /** The arrow for a links count that went from previous to current. */
    public static ImageIcon getLinksChangeIcon(double current, double previous)
    {
        // Links counts use the same rule as ranks, so a count going from 40 to 55 gives MOVED_UP.
        return getRankChangeIcon(current, previous);
    }
}
