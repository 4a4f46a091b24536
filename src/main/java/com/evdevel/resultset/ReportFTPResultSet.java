package com.evdevel.resultset;

import com.evdevel.util.IntHashSet;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The FTP profiles of the report templates: rows of template id and FTP profile id.
 */
public class ReportFTPResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	private Hashtable ftpIds = new Hashtable();

	@Override
	protected boolean AddNewRow(String[] row)
	{
		if (row.length < 2 || row[0] == null || row[1] == null)
			return false;
		Integer template = Integer.valueOf(row[0].trim());
		IntHashSet ids = (IntHashSet) ftpIds.get(template);
		if (ids == null)
		{
			ids = new IntHashSet();
			ftpIds.put(template, ids);
		}
		ids.add(Integer.parseInt(row[1].trim()));
		return false;
	}

	/** The FTP profile ids of the template, in ascending order; empty when it has none. */
	public int[] GetFTPIds(int templateId)
	{
		IntHashSet ids = (IntHashSet) ftpIds.get(Integer.valueOf(templateId));
		if (ids == null)
			return new int[0];
		int[] result = ids.getKeys();
		Arrays.sort(result);
		return result;
	}

	@Override
	public void CleanupAll()
	{
		ftpIds = new Hashtable();
		super.CleanupAll();
	}
}
