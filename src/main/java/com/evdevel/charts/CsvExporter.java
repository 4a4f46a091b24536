package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Writes the content of a chart in a CSV file
 */

public class CsvExporter
{
    public static final String DEFAULT_SEPARATOR = ",";
    public static final String CSV_SEPARATOR_KEY = "CSVSeparator";

	/**
	 * Generates a CSV file that contains the data from the time series of the results
	 * 
	 * @param pResults
	 *            the data to export
	 */
	public static void exportToCsv(HashMap pResults, String pFileName, ChartSpec pSpec)
	{
        // The separator is read once, so the header and every row use the same one.
        String csvSeparator = getCsvSeparator();
	    
		HashMap timeSeriesElems = new HashMap();
		// Receives the series names, which become the CSV columns.
		HashSet columns = new HashSet();
		// Receives each distinct day string once; these become the CSV rows.
		ArrayList periodsAsArray = new ArrayList();

		for (Iterator it = pResults.values().iterator(); it.hasNext();)
		{
			Object el = it.next();
			Collection coll = null;
			if (el instanceof TimeSeries)
			{
				collectTimeSeries(pSpec, (TimeSeries) el, timeSeriesElems, periodsAsArray, columns);
				continue;
			}
			if (el instanceof Hashtable)
				coll = ((Hashtable) el).values();
			else if (el instanceof HashMap)
				coll = ((HashMap) el).values();
			else if (el instanceof ArrayList)
				coll = (ArrayList) el;
			collectNestedSeries(coll, pSpec, timeSeriesElems, periodsAsArray, columns);
		}

		// Day strings are zero-padded "yyyy-MM-dd", so sorting them as text puts them in date
		// order.
		Collections.sort(periodsAsArray);

		String crtPeriod;
		FileOutputStream out = null;
		PrintWriter log = null;
		Object el, cursor;
		try
		{
			out = new FileOutputStream(pFileName);
			log = new PrintWriter(out);

			// The header and every row walk the same unchanged set, so cells line up with their
			// column names.
			Iterator itColumns = columns.iterator();
			// This blank first cell sits above the column of day strings.
			log.print(" " + csvSeparator);
			while (itColumns.hasNext())
			{
				el = itColumns.next();
				if (el instanceof String)
				{
					String localRemarkName = (String) el;
					if (!pSpec.includes(localRemarkName))
						continue;
                    // A name is quoted only when it contains the separator, except when the
                    // separator itself is a double quote.
                    if ("\"".equals(csvSeparator) || localRemarkName.indexOf(csvSeparator) == -1)
                        {
                        log.print(localRemarkName + csvSeparator);
                        }
                    else
                        {
                        log.print("\"" + localRemarkName + "\"" + csvSeparator);
                        }
				}
			}
			log.println();

			for (Iterator itPeriods = periodsAsArray.iterator(); itPeriods.hasNext();)
			{
				crtPeriod = (String) itPeriods.next();

				log.print(crtPeriod.toString() + csvSeparator);
				for (Iterator itItemIter = columns.iterator(); itItemIter.hasNext();)
				{
					cursor = itItemIter.next();
					if (cursor instanceof String)
					{
						String key = (String) cursor;
                        if (!pSpec.includes((String) cursor))
							continue;

						// The key is the series name followed by the day string, built the same
						// way as when collecting.
						Object vlObj = timeSeriesElems.get(key + crtPeriod.toString());
						if (vlObj == null)
							log.print(" " + csvSeparator);
						else
						{
							Number vl = (Number) vlObj;
							// Values are written as int, so fractional parts are dropped.
							log.print(vl.intValue() + csvSeparator);
						}
					}
				}
				log.println();
			}
		}

		catch (IOException pEx)
		{
		    // Only opening the file can throw here; PrintWriter records write errors instead of
		    // throwing.
		    AbstractApplication.logMessage(Level.WARNING, "Cannot export to file " + pFileName, pEx);
		}
        finally
        {
            // Either stream may still be null if opening failed; the catch-all absorbs that.
            try {log.close();} catch (Exception pEx) {}
            try {out.close();} catch (Exception pEx){}
        }
	}

    /**
     * Returns the separator that must be used to separate the CSV values
     * 
     * @return the value that is used to separate the cvs values. Default is ,.
     */
    private static String getCsvSeparator()
    {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        if (storage == null)
            return DEFAULT_SEPARATOR;
        // The default also applies when the storage holds no value for the key.
        return storage.getString(CSV_SEPARATOR_KEY, DEFAULT_SEPARATOR);
    }

    /**
	 * 
	 * Collects the data of a time series to be processed internally
	 * 
	 * @param pTimeSeries
	 *            : a time series which stores as key the period and as value the Number
	 * @param pTimeSeriesElems :
	 *            the data collected until this method is called. New data is added to this collection.
     * @param pColumns receives the names of the series whose data was collected.
	 */
	private static void collectTimeSeries(ChartSpec pSpec,TimeSeries pTimeSeries,
			HashMap pTimeSeriesElems, ArrayList pPeriods, HashSet pColumns)
	{
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

		TimeSeries currentTimeSeries = pTimeSeries;
        
		// A series rejected by the spec adds neither a column nor rows.
		if (!pSpec.includes(currentTimeSeries.getKey().toString()))
			return;

		for (int seriesIterator = 0; seriesIterator < currentTimeSeries.getItemCount(); seriesIterator++)
		{
			TimeSeriesDataItem dataItem = currentTimeSeries.getDataItem(seriesIterator);
			Number itemValue = dataItem.getValue();
			// Periods are reduced to whole days. Two items of one series on the same day share a
			// key, so the later one overwrites the earlier.
			String timePeriod = day.format(dataItem.getPeriod().getStart());

			pTimeSeriesElems.put(currentTimeSeries.getKey().toString() + timePeriod, itemValue);
			pColumns.add(currentTimeSeries.getKey().toString());
			if (!pPeriods.contains(timePeriod))
				pPeriods.add(timePeriod);
		}
	}

	/**
	 * Accepts elements that are a TimeSeries or a list whose elements must all be TimeSeries;
	 * other element types are skipped.
	 */
	private static void collectNestedSeries(Collection pCol, ChartSpec pSpec,
			HashMap pTimeSeriesElems, ArrayList pPeriods, HashSet pColumns)
	{
		for (Iterator itPeriods = pCol.iterator(); itPeriods.hasNext();)
		{
			Object cursor = itPeriods.next();
			if (cursor instanceof TimeSeries)
				collectTimeSeries(pSpec, (TimeSeries) cursor, pTimeSeriesElems, pPeriods, pColumns);
			else
			{
				if (cursor instanceof ArrayList)
					for (Iterator itPeriod = ((ArrayList) cursor).iterator(); itPeriod.hasNext();)
					{
						Object elem = itPeriod.next();
						collectTimeSeries(pSpec, (TimeSeries) elem, pTimeSeriesElems, pPeriods,
								pColumns);
					}
			}
		}
	}
}
