/*
 * Reads the referrer categories. setResultSet supplies the result set, and runQuery fills it
 * through project storage and copies its values into the Vector that getCategories returns.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.project.ProjectDbReaderTask;

import java.util.Vector;

public class ReferrerCategoriesReader extends ProjectDbReaderTask {
    private Vector categories;

    private ReferrerCategoryResultset resultSet;

    public void setResultSet(ReferrerCategoryResultset resultSet) {
        // Until runQuery ends, getCategories yields this empty Vector instead of the values from a
        // previous run.
        categories = new Vector();
        this.resultSet = resultSet;
    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#runQuery()
     */
    @Override
    public void runQuery() throws SQLite.Exception {
        // Requires setResultSet to have been called first. resultSet is filled in place, with this
        // task passed in as the query runner.
        ProjectStorage.refreshReferrerCategoriesInto(resultSet, false, this);
        categories = resultSet.GetValuesAsVector();
    }

    public Vector getCategories() {
        return categories;
    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#getReaderName()
     */
    @Override
    public String getReaderName() {
        return "ReferrerCategoriesReader";
    }

}
