/*
 * Builds an in-memory table of projects from rows of string values, one ProjectInformation for
 * each row whose id parses. Through the inherited double hashtable, each project can be found by
 * id and by name. AddNewRow reads each row's id, name, description, three day numbers and a size.
 * A name filter set with SetupAvailableNames only affects rows added after it is installed.
 * Lookups by id use GetValue and lookups by name use GetValueReversed, and they yield null or -1
 * when nothing matches.
 */
package com.evdevel.resultset;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TimeConverter;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class will contain a row for each project id
 */
public class ProjectResultSet extends DoubleHashtableResultSet {

	public static final long serialVersionUID = 1111111L;
	/**
	 * When not null, only rows whose name is in this collection are kept; null disables the
	 * filter.
	 */
	private Collection mAvailableNames;

    public ProjectResultSet() {
        super(new int[]{kDefaultIdColumnIndex, -1, kDefaultNameColumnIndex, kDefaultNameColumnIndex, kDefaultIdColumnIndex});
    }

    public void SetupAvailableNames(Collection names) {
        mAvailableNames = names;
    }
    /**
     * Column positions within each row, so a row must hold at least seven values, or reads past
     * the id column throw ArrayIndexOutOfBoundsException.
     */
    private static final int kDefaultIdColumnIndex = 0;
    private static final int kDefaultNameColumnIndex = 1;
    private static final int kDefaultDescriptionColumnIndex = 2;
    private static final int kDefaultCreationDate = 3;
    private static final int kDefaultLastBackupDate = 4;
    private static final int kDefaultLastUpdateDate = 5;
    private static final int kDefaultProjectSize = 6;

    @Override
    protected boolean AddNewRow(String[] valuesFromFile) {
        Integer projectId = null;
        String projectName;

        // A missing or non-numeric id, such as "abc", is logged and the row is skipped before the
        // name filter is checked.
        try {
            projectId = Integer.valueOf(valuesFromFile[kDefaultIdColumnIndex]);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Could not retrieve project Id : " + ex.getMessage(), ex);
            return false;
        }
        projectName = valuesFromFile[kDefaultNameColumnIndex];


        String description = valuesFromFile[kDefaultDescriptionColumnIndex];

        // Uses Collection.contains, so the match is exact and case-sensitive, unlike
        // ContainsProjectName.
        if (mAvailableNames != null) {
            if (!mAvailableNames.contains(projectName)) {
                return false;
            }
        }

        ProjectInformation info = new ProjectInformation();
        info.SetProjectId(projectId);
        info.SetProjectName(projectName);
        info.SetProjectDescription(description);
        String date = valuesFromFile[kDefaultCreationDate];
        // If a date field is not an integer, -1 stays in place and JulianDay(-1) is stored; the
        // row is not rejected.
        int sysDate = -1;

        try {
            sysDate = Integer.parseInt(date);
        } catch (NumberFormatException nf) {
            // do nothing, you cannot retrieve the date
        }

        info.SetCreationDate(new JulianDay(sysDate));

        date = valuesFromFile[kDefaultLastBackupDate];
        sysDate = -1;

        try {
            sysDate = Integer.parseInt(date);
        } catch (NumberFormatException nf) {
            // do nothing, you cannot retrieve the date
        }

        info.SetLastBackupDate(new JulianDay(sysDate));

        date = valuesFromFile[kDefaultLastUpdateDate];
        sysDate = -1;

        try {
            sysDate = Integer.parseInt(date);
        } catch (NumberFormatException nf) {
            // do nothing, you cannot retrieve the date
        }

        info.SetLastUpdateDate(new JulianDay(sysDate));

        date = valuesFromFile[kDefaultProjectSize];
        // A non-numeric size likewise falls back to -1 before conversion by TimeConverter.toSize.
        long size = -1;

        try {
            size = Long.parseLong(date);
        } catch (NumberFormatException nf) {
            // do nothing, you cannot retrieve the size
        }

        info.SetSize(TimeConverter.toSize(size));

        // The same info object is stored under the id key and under the name in the reverse index,
        // so both lookup paths see one record.
        super.PutKeyValue(projectId, info, projectName, info, true);

        return false;
    }

    /**
     * True only when the id maps to a stored project, and -1 is always false because
     * GetProjectName rejects it.
     */
    public boolean IsValidProjectId(int projectId) {
        if (GetProjectName(projectId) != null) {
            return true;
        }

        return false;
    }

    public int GetProjectId(String projectName) {
        return GetIdForProjectName(projectName);
    }

    /**
     * Names come from the reverse index keys, while ids come from the forward keys.
     */
    public Collection GetProjectsNames() {
        return super.GetKeysReversed();
    }

    public Collection GetProjectsIds() {
        return super.GetKeys();
    }

    public String GetProjectDescription(int projectId) {
        Integer id = Integer.valueOf(projectId);
        ProjectInformation info = (ProjectInformation) super.GetValue(id);
        if (info == null) {
            return null;
        }

        return info.GetProjectDescription();
    }

    public String GetProjectName(int projectId) {
        // -1 is the value GetIdForProjectName returns when a name is not found, so it is rejected
        // before the lookup.
        if (projectId == -1) {
            return null;
        }
        Integer id = Integer.valueOf(projectId);
        ProjectInformation info = (ProjectInformation) super.GetValue(id);
        if (info == null) {
            return null;
        }

        return info.GetProjectName();
    }

    public ProjectInformation GetProjectInfo(int projectId) {
        Integer id = Integer.valueOf(projectId);
        return (ProjectInformation) super.GetValue(id);
    }

    public ProjectInformation GetProjectInfo(Integer id) {
        return (ProjectInformation) super.GetValue(id);
    }

    /**
     * Exact-name lookup through the reverse index that returns -1 when no project has that name.
     */
    public int GetIdForProjectName(String name) {
        ProjectInformation info = (ProjectInformation) super.GetValueReversed(name);
        if (info == null) {
            return -1;
        }

        return info.GetProjectId();
    }

    @SuppressWarnings("unchecked")
	public boolean ContainsProjectName(String name) {
        if (name == null) {
            return false;
        }

        Set<String> allProjs = (Set<String>) GetKeysReversed();
        for (String nameFromRS : allProjs) {
            if (name.equalsIgnoreCase(nameFromRS)) {
                return true;
            }
        }

        return false;
    }
}
