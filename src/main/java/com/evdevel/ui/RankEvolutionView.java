package com.evdevel.ui;

import java.util.HashMap;

/**
 * The rank evolution view, whose chart keeps the rank changes that the CSV export of the main
 * window writes. No tool panel of this program shows rank evolution, so the chart holds no rank
 * changes and the export reports that there is nothing to write.
 */
public class RankEvolutionView
{
    private static final RankEvolutionView instance = new RankEvolutionView();

    private final RankChart chartPanel = new RankChart();

    public static RankEvolutionView getInstance()
    {
        return instance;
    }

    public RankChart getChartPanel()
    {
        return chartPanel;
    }

    /** The chart of the view. */
    public static class RankChart
    {
        private HashMap rankChanges;

        /** The rank changes shown, or null when there are none. */
        public HashMap getRankChanges()
        {
            return rankChanges;
        }
    }
}
