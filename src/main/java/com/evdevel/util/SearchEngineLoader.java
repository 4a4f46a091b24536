package com.evdevel.util;

import com.evdevel.linkmanager.Application;

import java.util.HashMap;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchEngineLoader
{
	public static final String DATA_TAG = "DATA";
	public static final String URL_TAG = "URL";
	public static final String SEARCH_ENGINE_TAG = "SEARCHENGINE";
	public static final String NAME_TAG = "NAME";
	public static final String POSITION_TAG = "POSITION";

	/*
	 * The extra data is stored in different xml elements for each URL
	 * that has such extra data. Each "DATA" element has an "URL" element
	 * as a child and the URL for which we have extra data ( ex: www.google.com )
	 * and a name-position pairs where name - search engine name and position -
	 * the position of the URL in that search engine
	 */
	public static HashMap loadSearchEngines(String fileName)
	{
		// Returns a map from URL text to a map of engine name to position text. If the file cannot
		// be loaded the result is null; a failure partway returns the entries read so far.
		Document doc = null;
		HashMap extraData = null;
		HashMap position;

		try
		{
			doc = XmlUtils.loadDocumentFromPath(fileName);

			int numExtraData = XmlUtils.countElements(doc, DATA_TAG);
			NodeList searchEngines;
			String url;
			Element dataElem;
			int searchEnginesLen;

			extraData = new HashMap();

			for (int i = 0; i < numExtraData; i++)
			{
				position = new HashMap();

				dataElem = XmlUtils.getElementByTagNameAt(doc, DATA_TAG, i);
				url = XmlUtils.getElementText(dataElem, URL_TAG);
				searchEngines = XmlUtils.findElements(dataElem, SEARCH_ENGINE_TAG);
				searchEnginesLen = searchEngines.getLength();
				for (int j = 0; j < searchEnginesLen; j++)
				{
					Element searchEngineElem = (Element) searchEngines.item(j);
					// Positions stay as strings, and a repeated engine name inside one DATA keeps
					// the last value.
					position.put(XmlUtils.getElementText(searchEngineElem, NAME_TAG),
							XmlUtils.getElementText(searchEngineElem, POSITION_TAG));
				}

				// A URL appearing in several DATA elements keeps only the last one's map.
				extraData.put(url, position);
			}
		}
		catch (Exception e)
		{
			Application.log(Level.FINE, "Could not load extra data from XML file", e);
		}

		return extraData;
	}
}
