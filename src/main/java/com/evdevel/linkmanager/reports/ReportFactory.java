/*
 * Chooses the concrete target report for a template's group-by value and prepares it, either by a
 * fresh load from the database or by sharing a clone's state.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;

public class ReportFactory
{
    private static ReportFactory instance;

    private ReportFactory() 
    {
    }

    /**
     * Creates the single instance lazily on first call.
     */
    public static ReportFactory getInstance()
    {
        if(instance == null) 
            instance = new ReportFactory();
        return instance;
    }

    public AbstractTargetReport create(DatabaseOperation dbOperation, ReportTemplate entry)
    {
        return create(dbOperation, entry, null);
    }

    public AbstractTargetReport create(DatabaseOperation dbOperation, ReportTemplate template, AbstractTargetReport clone)
    {
        AbstractTargetReport result = null;
        // Group-by value 1 gives a DomainTargetReport and 0 a SummaryReport; any other value
        // returns null without a reset.
        int type = template.getGroupByValue();
        if(type == 1)
            result = new DomainTargetReport(dbOperation, template);
        if(type == 0)
            result = new SummaryReport(dbOperation, template);
            
        if(result != null) {
            // With a clone, copyFrom shares its loaded selections and reloads only the dates,
            // which avoids a full reset().
            if(clone == null)
                result.reset();
            else
                result.copyFrom(clone);
        }
        return result;
    }
}
