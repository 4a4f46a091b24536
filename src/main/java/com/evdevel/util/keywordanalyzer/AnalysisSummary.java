package com.evdevel.util.keywordanalyzer;

import com.evdevel.ApplicationStorage;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.util.ProxySettings;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The optimization of a page for a keyword, read from the page that was downloaded: for each part
 * of the page that the keyword analysis counts (title, meta description, meta keywords, headings,
 * body, link texts, image texts) a check that the keyword occurs there, grouped in categories, and
 * a check that its density in the body lies in the keyword analysis density range (minimum and
 * maximum density, in percent). The code names no weighting of the checks, so each is worth one
 * point and the score is the number of checks passed. Without a page the checks hold no values
 * until they are read from the database (KeywordOptimizationReader).
 */
public class AnalysisSummary
{
	private String keyword;
	private String url;
	private ProxySettings proxy;
	private byte rank;
	private ApplicationStorage settings;
	private ResourceBundle messages;
	private int id = -1;
	private long time = System.currentTimeMillis();
	private ArrayList categories = new ArrayList();

	public AnalysisSummary(String keyword, String url, ProxySettings proxy, byte rank, File page,
			ApplicationStorage settings, ResourceBundle messages) throws IOException
	{
		this.keyword = keyword;
		this.url = url;
		this.proxy = proxy;
		this.rank = rank;
		this.settings = settings;
		this.messages = messages;

		double minDensity = KeywordAnalyzerReport.defaultMinDensity;
		double maxDensity = KeywordAnalyzerReport.defaultMaxDensity;
		if (settings != null)
		{
			minDensity = settings.readDouble(KeywordAnalyzerReport.minDensityKey, minDensity);
			maxDensity = settings.readDouble(KeywordAnalyzerReport.maxDensityKey, maxDensity);
		}
		AnalysisCategory title = category("opt.cat.title");
		title.addItem(new KeywordHeading("opt.keyword", 0, keyword));
		AnalysisItem titleKeyword = item(title, "opt.title.keyword", 0, 1, Double.MAX_VALUE);
		AnalysisCategory meta = category("opt.cat.meta");
		AnalysisItem descKeyword = item(meta, "opt.meta.description.keyword", 1, 1, Double.MAX_VALUE);
		AnalysisItem keywordsKeyword = item(meta, "opt.meta.keywords.keyword", 1, 1, Double.MAX_VALUE);
		AnalysisCategory headings = category("opt.cat.headings");
		AnalysisItem headingKeyword = item(headings, "opt.headings.keyword", 2, 1, Double.MAX_VALUE);
		AnalysisCategory body = category("opt.cat.body");
		AnalysisItem bodyKeyword = item(body, "opt.body.keyword", 3, 1, Double.MAX_VALUE);
		AnalysisItem bodyDensity = item(body, "opt.body.density", 3, minDensity, maxDensity);
		AnalysisCategory links = category("opt.cat.links");
		AnalysisItem linkKeyword = item(links, "opt.links.keyword", 4, 1, Double.MAX_VALUE);
		AnalysisCategory images = category("opt.cat.images");
		AnalysisItem altKeyword = item(images, "opt.images.keyword", 5, 1, Double.MAX_VALUE);

		if (page == null)
			return;
		String phrase = KeywordAnalyzerPatterns.phraseOf(keyword);
		int words = Math.max(1, phrase.split(" ").length);
		KeywordAnalyzerPatterns pa = new KeywordAnalyzerPatterns(page, url, -1, words, settings, messages);
		pa.analyze();
		titleKeyword.setValue(Integer.toString(occurrences(pa.getTitleEntries(), phrase)));
		descKeyword.setValue(Integer.toString(occurrences(pa.getMetaEntries(), phrase)));
		keywordsKeyword.setValue(Integer.toString(occurrences(pa.getKeywordEntries(), phrase)));
		headingKeyword.setValue(Integer.toString(occurrences(pa.getHeadingEntries(), phrase)));
		bodyKeyword.setValue(Integer.toString(occurrences(pa.getBodyEntries(), phrase)));
		AnalysisEntry entry = entry(pa.getBodyEntries(), phrase);
		bodyDensity.setValue(Double.toString(entry == null ? 0D : Math.round(entry.getDensity() * 1000D) / 10D));
		linkKeyword.setValue(Integer.toString(occurrences(pa.getLinkEntries(), phrase)));
		altKeyword.setValue(Integer.toString(occurrences(pa.getAltEntries(), phrase)));
	}

	private AnalysisCategory category(String nameKey)
	{
		AnalysisCategory category = new AnalysisCategory(nameKey);
		categories.add(category);
		return category;
	}

	/** A check of one point, passed when its value lies between min and max. */
	private static AnalysisItem item(AnalysisCategory category, String key, int type, double min, double max)
	{
		AnalysisItem item = new AnalysisItem(key, type, 1, min, max);
		category.addItem(item);
		return item;
	}

	private static AnalysisEntry entry(List entries, String phrase)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			AnalysisEntry e = (AnalysisEntry) entries.get(i);
			if (!e.isOriginalText() && e.getPhrase().equals(phrase))
				return e;
		}
		return null;
	}

	private static int occurrences(List entries, String phrase)
	{
		AnalysisEntry e = entry(entries, phrase);
		return e == null ? 0 : e.getOccurrences();
	}

	public String getKeyword() { return keyword; }
	public String getUrl() { return url; }
	public ProxySettings getProxy() { return proxy; }
	public int getRank() { return rank; }
	public ArrayList getCategories() { return categories; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	/** When the analysis was made, in milliseconds. */
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }

	public int getScore()
	{
		int score = 0;
		for (int i = 0; i < categories.size(); i++)
			score += ((AnalysisCategory) categories.get(i)).getScore();
		return score;
	}

	public int getMaxScore()
	{
		int max = 0;
		for (int i = 0; i < categories.size(); i++)
			max += ((AnalysisCategory) categories.get(i)).getMaxScore();
		return max;
	}

	/** The keyword, the page and the time, as the lists of analyses show them. */
	public String toString()
	{
		return keyword + " - " + url + " (" + DateFormat.getDateTimeInstance().format(new Date(time)) + ")";
	}
}
