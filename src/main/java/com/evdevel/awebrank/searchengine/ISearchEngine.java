package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * A search engine group: its name, its sub engines, their images and the query URL of a sub
 * engine.
 */
public interface ISearchEngine {

	public String GetName();

	public ArrayList GetSubSearchEngineList();

	public String GetDisplayName(String aSE);

	public ImageIcon GetImage(String aSE);

	public String GetImageName(String aSE);

	public String GetEncoding();

	public URL GetQueryURL(Query aQuery, int aPage, String aSE) throws MalformedURLException,
			UnsupportedEncodingException;
}
