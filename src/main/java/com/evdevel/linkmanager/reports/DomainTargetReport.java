/*
 * Binds the abstract target report to fixed codes, 1 for domains and 0 for search engines,
 * matching TYPE_DOMAIN and TYPE_SEARCH_ENGINE, and reports value type 0 for every column.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;

public class DomainTargetReport extends AbstractTargetReport
{
    public DomainTargetReport(DatabaseOperation dbOperation, ReportTemplate reportTemplateEntry)
    {
        super(dbOperation, reportTemplateEntry);
    }

    @Override
    protected int getDomainType()
    {
        return 1;
    }

    @Override
    protected int getSearchEngineType()
    {
        return 0;
    }

    public int valueType( int columnValue)
    {
        return 0;
    }

}
