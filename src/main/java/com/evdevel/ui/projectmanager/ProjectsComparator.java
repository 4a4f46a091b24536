package com.evdevel.ui.projectmanager;

import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;

import java.util.Comparator;

/**
 * Orders projects (ProjectInformation, or the ProjectNode rows of the project manager) by a
 * column: 0 name, 1 creation date, 2 last backup, 3 last update, 4 size. A missing date or size
 * sorts before every known one.
 */
public class ProjectsComparator implements Comparator
{
    public static final int BY_NAME = 0;
    public static final int BY_CREATION_DATE = 1;
    public static final int BY_BACKUP_DATE = 2;
    public static final int BY_UPDATE_DATE = 3;
    public static final int BY_SIZE = 4;

    private int criteria = BY_NAME;
    private int previousCriteria = -1;
    private boolean ascending = true;

    public int getCriteria()
    {
        return criteria;
    }

    /**
     * The column sorted before remains readable through getSortColumn, so that a click on the
     * same header can reverse the order.
     */
    public void setCriteria(int criteria)
    {
        previousCriteria = this.criteria;
        this.criteria = criteria;
    }

    public int getSortColumn()
    {
        return previousCriteria;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    public int compare(Object o1, Object o2)
    {
        ProjectInformation p1 = toInformation(o1);
        ProjectInformation p2 = toInformation(o2);
        int res;
        switch (criteria)
        {
            case BY_CREATION_DATE:
                res = compareDays(p1.GetCreationDate(), p2.GetCreationDate());
                break;
            case BY_BACKUP_DATE:
                res = compareDays(p1.GetLastBackupDate(), p2.GetLastBackupDate());
                break;
            case BY_UPDATE_DATE:
                res = compareDays(p1.GetLastUpdateDate(), p2.GetLastUpdateDate());
                break;
            case BY_SIZE:
                res = compareLongs(p1.GetSize(), p2.GetSize());
                break;
            default:
                res = 0;
        }
        // equal values (and the name column) fall back to the name
        if (res == 0)
            res = compareNames(p1.GetProjectName(), p2.GetProjectName());
        return ascending ? res : -res;
    }

    private static ProjectInformation toInformation(Object o)
    {
        if (o instanceof ProjectNode)
            return ((ProjectNode) o).getProject();
        return (ProjectInformation) o;
    }

    private static int compareNames(String n1, String n2)
    {
        return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
    }

    private static int compareDays(JulianDay d1, JulianDay d2)
    {
        int v1 = d1 == null ? -2 : d1.GetJulianDay();
        int v2 = d2 == null ? -2 : d2.GetJulianDay();
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    private static int compareLongs(Long l1, Long l2)
    {
        long v1 = l1 == null ? -2 : l1.longValue();
        long v2 = l2 == null ? -2 : l2.longValue();
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }
}
