/*
 * Carries one stored page analysis to the report view. The constructor sets every field it takes,
 * and there are no setters, so an object reads the same from construction on. The lists are kept
 * as passed, not copied, so later changes by the caller show through the getters.
 */
package com.evdevel.keywordanalyzer;

import java.util.ArrayList;

/**
 * A keyword analysis of a page as the report shows it: the page's details (address, title, meta
 * texts, ranks and domain IP from the database, word count) and the analysed phrases
 * (AnalysisEntry lists) of each section. A stored analysis does not keep the page's meta author,
 * robots, nofollow flag or size: those read as empty, false and 0.
 */
public class AnalysisDisplayStructure
{
	private String url;
	private String title;
	private boolean failed;
	private boolean timedOut;
	private String metaKeywords;
	private String metaDescription;
	/**
	 * The page's extracted texts, one list per kind. They are raw ArrayLists, so the elements are
	 * untyped and readers must cast them.
	 */
	private ArrayList headings, boldTexts, linkTexts, imageAlts, comments;
	private int pageRank;
	private int alexaRank;
	private String ip;
	private int wordCount;
	/**
	 * One phrase list per section. The getters below hand out these same list objects, so a reader
	 * that edits one changes this analysis.
	 */
	private ArrayList metaKeywordPhrases, phrases, titlePhrases, headingPhrases, linkPhrases,
			altPhrases, metaDescriptionPhrases, bodyPhrases;
	/**
	 * Set here rather than in the constructor, so the author and robots getters return an empty
	 * string instead of null.
	 */
	private String metaAuthor = "";
	private String metaRobots = "";
	private boolean nofollow;
	private int pageSize;

	/**
	 * The parameter order differs from the field order: pageRank, alexaRank and ip come between
	 * boldTexts and linkTexts. With this many ArrayList parameters a swapped argument still
	 * compiles, so check call sites by position.
	 */
	public AnalysisDisplayStructure(String url, String title, boolean failed, boolean timedOut,
			String metaKeywords, String metaDescription, ArrayList headings, ArrayList boldTexts,
			int pageRank, int alexaRank, String ip, ArrayList linkTexts, ArrayList imageAlts,
			ArrayList comments, int wordCount, ArrayList metaKeywordPhrases, ArrayList phrases,
			ArrayList titlePhrases, ArrayList headingPhrases, ArrayList linkPhrases, ArrayList altPhrases,
			ArrayList metaDescriptionPhrases, ArrayList bodyPhrases)
	{
		this.url = url;
		this.title = title;
		this.failed = failed;
		this.timedOut = timedOut;
		this.metaKeywords = metaKeywords;
		this.metaDescription = metaDescription;
		this.headings = headings;
		this.boldTexts = boldTexts;
		this.pageRank = pageRank;
		this.alexaRank = alexaRank;
		this.ip = ip;
		this.linkTexts = linkTexts;
		this.imageAlts = imageAlts;
		this.comments = comments;
		this.wordCount = wordCount;
		this.metaKeywordPhrases = metaKeywordPhrases;
		this.phrases = phrases;
		this.titlePhrases = titlePhrases;
		this.headingPhrases = headingPhrases;
		this.linkPhrases = linkPhrases;
		this.altPhrases = altPhrases;
		this.metaDescriptionPhrases = metaDescriptionPhrases;
		this.bodyPhrases = bodyPhrases;
	}

	public String getUrl() { return url; }
	public String getTitle() { return title; }
	public boolean isFailed() { return failed; }
	public boolean isTimedOut() { return timedOut; }
	/** The HTTP return code: 200 for a page that was fetched, else 0. */
	public int getReturnCode() { return failed || timedOut ? 0 : 200; }
	public String getMetaKeywords() { return metaKeywords; }
	/**
	 * Reads the same field as getMetaKeywords. The description, author, robots and nofollow
	 * getters come in such pairs too, so both names must keep reading one field.
	 */
	public String getKeywords() { return metaKeywords; }
	public String getMetaDescription() { return metaDescription; }
	public String getDescription() { return metaDescription; }
	public String getMetaAuthor() { return metaAuthor; }
	public String getAuthor() { return metaAuthor; }
	public String getMetaRobots() { return metaRobots; }
	public String getRobots() { return metaRobots; }
	public boolean isNofollow() { return nofollow; }
	public boolean isNoFollow() { return nofollow; }
	public int getPageSize() { return pageSize; }
	public int getPageRank() { return pageRank; }
	public int getAlexaRank() { return alexaRank; }
	public String getIp() { return ip; }
	public int getWordCount() { return wordCount; }
	public ArrayList getMetaKeywordPhrases() { return metaKeywordPhrases; }
	public ArrayList getTitlePhrases() { return titlePhrases; }
	public ArrayList getHeadingPhrases() { return headingPhrases; }
	public ArrayList getLinkPhrases() { return linkPhrases; }
	public ArrayList getAltPhrases() { return altPhrases; }
	public ArrayList getMetaDescriptionPhrases() { return metaDescriptionPhrases; }
	public ArrayList getBodyPhrases() { return bodyPhrases; }
}
