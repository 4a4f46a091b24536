/*
 * Loads stored keyword-optimization values for one site analysis from the project database and
 * copies them onto the matching items of that analysis. Rows are collected into a table keyed by
 * their first column, then every item of every category looks up its own key. setAnalysis must be
 * called before runQuery, which otherwise returns without querying.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.keywordanalyzer.AnalysisCategory;
import com.evdevel.util.keywordanalyzer.AnalysisItem;

import java.util.ArrayList;
import java.util.Hashtable;

public class KeywordOptimizationReader extends ProjectDbReaderTask
{
    private SiteAnalysis mAnalysis;
    
    public void setAnalysis(SiteAnalysis sa)
    {
        mAnalysis = sa;
    }
    
    @Override
    public void runQuery() throws SQLite.Exception, ConfigurationException
    {
        if (mAnalysis == null) return;
        
        // keyword optimization update
        ResultSet resultSet = new ResultSet();
        // Maps the first column of each row to the second; when two rows share a key the later row
        // wins, and Hashtable rejects a null key or value.
        Hashtable hashResults = new Hashtable();
        
        executeQuery(DatabaseQueries.selectKeywordOptimization(mAnalysis.getId()), resultSet);
        for (int i=0;i<resultSet.GetRowCount();i++)
        {
            String[] row = (String[])resultSet.GetRows().get(i);
            hashResults.put(row[0], row[1]);
        }
        
        // apply the stored values to the analysis items
        ArrayList categories = mAnalysis.getCategories();
        for (int i = 0; i < categories.size(); i++)
        {
            AnalysisCategory cat = (AnalysisCategory)categories.get(i);
            
            ArrayList items = cat.getItems();
            for (int j = 0; j < items.size(); j++)
            {
                AnalysisItem ai = (AnalysisItem)items.get(j);
                // Items with no stored row keep whatever value they already had.
                if (hashResults.get(ai.getKey()) != null) ai.setValue((String)hashResults.get(ai.getKey()));
            }
        }
    }

    @Override
    public String getReaderName()
    {
        return "KeywordOptimizationReader";
    }
}
