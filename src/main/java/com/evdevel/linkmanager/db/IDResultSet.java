package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;

/**
 * <p>Title: IDResultSet</p>
 * <p>Description: A hashtable with one or two integer keys and an integer value, filled from the rows of a result set.
 * </p>
 *
 */
public class IDResultSet extends HashtableResultSet
{
    /**
     * Column indexes use -1 for "not used". The two-argument constructor leaves the secondary key
     * at -1, so its rows are stored under one key only.
     */
    public static final long serialVersionUID = 1111111L;

    private int mPrimaryKeyIDColumnIndex = -1;
    private int mSecondaryKeyIDColumnIndex = -1;
    private int mValueIDColumnIndex = -1;

    public IDResultSet(int primaryKeyIDColumnIndex, int valueIDColumnIndex)
    {
        this(primaryKeyIDColumnIndex, -1, valueIDColumnIndex);
    }

    public IDResultSet(int primaryKeyIDColumnIndex, int secondaryKeyIDColumnIndex, int valueIDColumnIndex)
    {
        // always consider key columns
        super(new int[]{primaryKeyIDColumnIndex, secondaryKeyIDColumnIndex,valueIDColumnIndex});

        mPrimaryKeyIDColumnIndex = primaryKeyIDColumnIndex;
        mSecondaryKeyIDColumnIndex = secondaryKeyIDColumnIndex;
        mValueIDColumnIndex = valueIDColumnIndex;
    }

    /**
     * Create the specific value data structure
     * @param values String[]
     * @return boolean always false
     */
    @Override
    protected boolean AddNewRow(String[] values)
    {
        /*  process now the basic columns */
        Integer primKey = null;
        // A row whose used column holds null is skipped. Non-numeric text makes Integer.valueOf
        // throw NumberFormatException, which is not caught here.
        if (mPrimaryKeyIDColumnIndex != -1)
        {
            if(values[mPrimaryKeyIDColumnIndex] == null)
                return false;
            primKey = Integer.valueOf(values[mPrimaryKeyIDColumnIndex]);
        }
        Integer secondKey = null;
         if (mSecondaryKeyIDColumnIndex != -1)
         {
             if(values[mSecondaryKeyIDColumnIndex] == null)
                 return false;
             secondKey = Integer.valueOf(values[mSecondaryKeyIDColumnIndex]);
         }
        Integer value = null;
         if (mValueIDColumnIndex != -1)
         {
             if(values[mValueIDColumnIndex] == null)
                 return false;
             value = Integer.valueOf(values[mValueIDColumnIndex]);
         }

         // The secondary index alone picks between the one-key and two-key tables.
         if (mSecondaryKeyIDColumnIndex == -1)
             PutKeyValue(primKey, value, true);
         else
             PutKeyValue(primKey, secondKey, value,  true);

        // Returns false both for stored and for skipped rows.
        return false;
    }

}
