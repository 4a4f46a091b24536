package com.evdevel.util.keywordanalyzer;

import com.evdevel.ApplicationStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The keyword analysis of a downloaded page: the patterns that read a page's parts (group 1 is the
 * text of the part), and the analyser that reads the stored page of an analysis (the file that
 * PageDownloader wrote, or the newest file of a folder) and counts the phrases of each section of
 * it (body, title, headings, link texts, image alts, meta description, meta keywords), phrases of
 * one word up to the given number of words.
 */
public class KeywordAnalyzerPatterns
{
	public static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static final Pattern DESCRIPTION_PATTERN = Pattern.compile(
			"<meta\\s+name\\s*=\\s*[\"']?description[\"']?\\s+content\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final int kFlags = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern KEYWORDS_PATTERN = metaPattern("keywords");
	private static final Pattern AUTHOR_PATTERN = metaPattern("author");
	private static final Pattern ROBOTS_PATTERN = metaPattern("robots");
	private static final Pattern HEADING_PATTERN = Pattern.compile("<h[1-6][^>]*>(.*?)</h[1-6]>", kFlags);
	private static final Pattern BOLD_PATTERN = Pattern.compile("<(?:b|strong)(?:\\s[^>]*)?>(.*?)</(?:b|strong)>", kFlags);
	private static final Pattern LINK_PATTERN = Pattern.compile("<a\\s[^>]*>(.*?)</a>", kFlags);
	private static final Pattern ALT_PATTERN = Pattern.compile("<img\\s[^>]*alt\\s*=\\s*[\"']([^\"']*)[\"']", kFlags);
	private static final Pattern COMMENT_PATTERN = Pattern.compile("<!--(.*?)-->", kFlags);
	private static final Pattern BODY_PATTERN = Pattern.compile("<body[^>]*>(.*)</body>", kFlags);
	private static final Pattern SCRIPT_PATTERN = Pattern.compile("<(script|style)[^>]*>.*?</\\1>", kFlags);
	private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>", kFlags);
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\p{N}]+(?:['\\-][\\p{L}\\p{N}]+)*");

	private static Pattern metaPattern(String name)
	{
		return Pattern.compile("<meta\\s+name\\s*=\\s*[\"']?" + name + "[\"']?\\s+content\\s*=\\s*[\"']([^\"']*)[\"']", kFlags);
	}

	private File source;
	private String sourceName;
	private int projectId;
	private int maxWordsInPhrase;
	private ApplicationStorage settings;
	private ResourceBundle messages;

	private String title = "";
	private String metaKeywords = "";
	private String metaDescriptions = "";
	private String metaAuthor = "";
	private String metaRobots = "";
	private int pageSize;
	private ArrayList headings = new ArrayList();
	private ArrayList boldTexts = new ArrayList();
	private ArrayList linkTexts = new ArrayList();
	private ArrayList imageAlts = new ArrayList();
	private ArrayList comments = new ArrayList();
	private int words;
	private ArrayList keywordEntries, phrases, titleEntries, headingEntries, linkEntries, altEntries,
			metaEntries, bodyEntries;

	/**
	 * @param source the stored page, or a folder whose newest file is the page
	 * @param sourceName the address of the page
	 * @param maxWordsInPhrase the most words a counted phrase has (at least 1)
	 */
	public KeywordAnalyzerPatterns(File source, String sourceName, int projectId, int maxWordsInPhrase,
			ApplicationStorage settings, ResourceBundle messages)
	{
		this.source = source;
		this.sourceName = sourceName;
		this.projectId = projectId;
		this.maxWordsInPhrase = Math.max(1, maxWordsInPhrase);
		this.settings = settings;
		this.messages = messages;
	}

	/** Reads the page and counts the phrases of its sections. */
	public void analyze() throws IOException
	{
		File page = source;
		if (page.isDirectory())
		{
			File[] files = page.listFiles();
			page = null;
			for (int i = 0; files != null && i < files.length; i++)
				if (files[i].isFile() && (page == null || files[i].lastModified() > page.lastModified()))
					page = files[i];
			if (page == null)
				throw new IOException("No page in " + source);
		}
		byte[] bytes = Files.readAllBytes(page.toPath());
		pageSize = bytes.length;
		String html = new String(bytes, Charset.forName("UTF-8"));

		title = first(TITLE_PATTERN, html);
		metaKeywords = first(KEYWORDS_PATTERN, html);
		metaDescriptions = first(DESCRIPTION_PATTERN, html);
		metaAuthor = first(AUTHOR_PATTERN, html);
		metaRobots = first(ROBOTS_PATTERN, html);
		all(HEADING_PATTERN, html, headings);
		all(BOLD_PATTERN, html, boldTexts);
		all(LINK_PATTERN, html, linkTexts);
		all(ALT_PATTERN, html, imageAlts);
		all(COMMENT_PATTERN, html, comments);

		List bodyWords = words(text(COMMENT_PATTERN.matcher(bodyHtml(html)).replaceAll(" ")));
		words = bodyWords.size();

		bodyEntries = count(split(bodyWords), null);
		phrases = bodyEntries;
		titleEntries = count(split(words(title)), list(title));
		headingEntries = count(splitEach(headings), headings);
		linkEntries = count(splitEach(linkTexts), linkTexts);
		altEntries = count(splitEach(imageAlts), imageAlts);
		metaEntries = count(split(words(metaDescriptions)), list(metaDescriptions));
		ArrayList keywords = new ArrayList();
		String[] parts = metaKeywords.split(",");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				keywords.add(parts[i].trim());
		keywordEntries = count(splitEach(keywords), keywords);
	}

	private static ArrayList list(String text)
	{
		ArrayList list = new ArrayList();
		if (text.length() > 0)
			list.add(text);
		return list;
	}

	/** The part of html inside its body, or all of it, without scripts and styles. */
	private static String bodyHtml(String html)
	{
		String clean = SCRIPT_PATTERN.matcher(html).replaceAll(" ");
		Matcher m = BODY_PATTERN.matcher(clean);
		return m.find() ? m.group(1) : clean;
	}

	/** The text of html without its tags and entities, with runs of blanks made one space. */
	private static String text(String html)
	{
		String t = TAG_PATTERN.matcher(html).replaceAll(" ");
		t = t.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'");
		return t.replaceAll("\\s+", " ").trim();
	}

	private static String first(Pattern p, String html)
	{
		Matcher m = p.matcher(html);
		return m.find() ? text(m.group(1)) : "";
	}

	private static void all(Pattern p, String html, ArrayList into)
	{
		Matcher m = p.matcher(html);
		while (m.find())
		{
			String t = text(m.group(1));
			if (t.length() > 0)
				into.add(t);
		}
	}

	/** The words of a text in lower case joined by single spaces, as the phrases are counted. */
	static String phraseOf(String text)
	{
		StringBuffer phrase = new StringBuffer();
		for (Object w : words(text))
			phrase.append(phrase.length() > 0 ? " " : "").append(w);
		return phrase.toString();
	}

	private static List words(String text)
	{
		ArrayList list = new ArrayList();
		Matcher m = WORD_PATTERN.matcher(text.toLowerCase(Locale.ENGLISH));
		while (m.find())
			list.add(m.group());
		return list;
	}

	private static ArrayList split(List words)
	{
		ArrayList runs = new ArrayList();
		runs.add(words);
		return runs;
	}

	/** The words of each text, as separate runs, so no phrase spans two texts. */
	private static ArrayList splitEach(Collection texts)
	{
		ArrayList runs = new ArrayList();
		for (Object t : texts)
			runs.add(words((String) t));
		return runs;
	}

	/**
	 * Counts the phrases of 1 to maxWordsInPhrase words in the runs of words of a section. The
	 * density is the share of the section's words that the phrase's occurrences cover; the
	 * prominence is 100 for a phrase first found at the start of the section and falls linearly
	 * to 0 at its end. The original texts of the section follow as whole entries.
	 */
	private ArrayList count(ArrayList runs, Collection originals)
	{
		int total = 0;
		for (Object r : runs)
			total += ((List) r).size();
		Map counts = new LinkedHashMap(); // phrase -> int[] {words, occurrences, first position}
		int position = 0;
		for (Object r : runs)
		{
			List run = (List) r;
			for (int i = 0; i < run.size(); i++, position++)
			{
				StringBuffer phrase = new StringBuffer();
				for (int n = 1; n <= maxWordsInPhrase && i + n <= run.size(); n++)
				{
					if (n > 1)
						phrase.append(' ');
					phrase.append(run.get(i + n - 1));
					int[] c = (int[]) counts.get(phrase.toString());
					if (c == null)
						counts.put(phrase.toString(), new int[] {n, 1, position});
					else
						c[1]++;
				}
			}
		}
		ArrayList entries = new ArrayList();
		for (Object o : counts.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			int[] c = (int[]) e.getValue();
			entries.add(new AnalysisEntry((String) e.getKey(), c[0], c[1], density(c[0] * c[1], total),
					prominence(c[2], total), false));
		}
		if (originals != null)
		{
			HashSet added = new HashSet();
			for (Object t : originals)
			{
				String text = (String) t;
				if (!added.add(text.toLowerCase(Locale.ENGLISH)))
					continue;
				int occurrences = 0;
				for (Object u : originals)
					if (text.equalsIgnoreCase((String) u))
						occurrences++;
				int n = words(text).size();
				entries.add(new AnalysisEntry(text, n, occurrences, density(n * occurrences, total), 100, true));
			}
		}
		return entries;
	}

	private static double density(int covered, int total)
	{
		return total == 0 ? 0D : Math.min(1D, (double) covered / total);
	}

	private static int prominence(int position, int total)
	{
		return total == 0 ? 0 : 100 - (100 * position) / total;
	}

	/**
	 * Marks the statuses of the entries of two analyses of a section: an entry of the first list
	 * whose phrase the second lacks is removed (3), an entry of the second list whose phrase the
	 * first lacks is added (2), and an entry found in both is changed (1) on both sides when one of
	 * the compared values differs, else unchanged (0).
	 * @return whether the first and whether the second list holds any changed entry
	 */
	public static boolean[] compareLists(List l1, List l2, boolean compareVersions, boolean useOccurrences,
			boolean useDensity, boolean useProminence)
	{
		boolean[] changed = new boolean[2];
		Map second = new LinkedHashMap();
		for (int i = 0; i < l2.size(); i++)
		{
			AnalysisEntry e = (AnalysisEntry) l2.get(i);
			second.put(e.getPhrase().toLowerCase(Locale.ENGLISH), e);
			e.setStatus(2);
		}
		for (int i = 0; i < l1.size(); i++)
		{
			AnalysisEntry e = (AnalysisEntry) l1.get(i);
			AnalysisEntry other = (AnalysisEntry) second.get(e.getPhrase().toLowerCase(Locale.ENGLISH));
			if (other == null)
				e.setStatus(3);
			else
			{
				boolean differs = (useOccurrences && e.getOccurrences() != other.getOccurrences())
						|| (useDensity && e.getDensity() != other.getDensity())
						|| (useProminence && e.getProminence() != other.getProminence());
				e.setStatus(differs ? 1 : 0);
				other.setStatus(differs ? 1 : 0);
			}
			changed[0] |= e.getStatus() != 0;
		}
		for (int i = 0; i < l2.size(); i++)
			changed[1] |= ((AnalysisEntry) l2.get(i)).getStatus() != 0;
		return changed;
	}

	public String getSourceName() { return sourceName; }
	public String getTitle() { return title; }
	public String getMetaKeywords() { return metaKeywords; }
	public String getMetaDescriptions() { return metaDescriptions; }
	public String getMetaAuthor() { return metaAuthor; }
	public String getMetaRobots() { return metaRobots; }
	public int getPageSize() { return pageSize; }
	public ArrayList getHeadings() { return headings; }
	public ArrayList getBoldTexts() { return boldTexts; }
	public ArrayList getLinkTexts() { return linkTexts; }
	public ArrayList getImageAlts() { return imageAlts; }
	public ArrayList getComments() { return comments; }
	/** The number of words of the page's body. */
	public int getWords() { return words; }
	public ArrayList getKeywordEntries() { return keywordEntries; }
	public ArrayList getPhrases() { return phrases; }
	public ArrayList getTitleEntries() { return titleEntries; }
	public ArrayList getHeadingEntries() { return headingEntries; }
	public ArrayList getLinkEntries() { return linkEntries; }
	public ArrayList getAltEntries() { return altEntries; }
	public ArrayList getMetaEntries() { return metaEntries; }
	public ArrayList getBodyEntries() { return bodyEntries; }
}
