package com.evdevel.awebrank.searchengine.example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.awebrank.searchengine.ISearchEngineParser;
import com.evdevel.awebrank.searchengine.Query;

/**
 * Does the host's part for one engine: creates it by class name, lists its sub engines, builds
 * the query URLs of a keyword and reads a saved result page with the engine's parser.
 * <p>
 * Arguments: class name (in com.evdevel.awebrank.searchengine unless it has a package), keyword,
 * result page file, and optionally the sub engine (else the first of the list).
 */
public class RankCheckExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Arguments: engine-class keyword result-page [sub-engine]");
			System.exit(1);
		}
		String aClassName = args[0].indexOf('.') == -1 ? "com.evdevel.awebrank.searchengine." + args[0] : args[0];
		ISearchEngine aEngine = (ISearchEngine) Class.forName(aClassName).newInstance();

		ArrayList aSubEngines = new ArrayList(aEngine.GetSubSearchEngineList());
		Collections.sort(aSubEngines);
		System.out.println(aEngine.GetName() + ": " + aSubEngines);
		String aSE = args.length > 3 ? args[3] : (String) aSubEngines.get(0);

		Query aQuery = new Query(args[1]);
		System.out.println("Sub engine: " + aSE);
		System.out.println("Query URL: " + aEngine.GetQueryURL(aQuery, 0, aSE));
		System.out.println("Page 2 URL: " + ((ISearchEnginePageN) aEngine).GetQueryURLForPageN(aQuery, 2, aSE));

		String aPage = new String(Files.readAllBytes(new File(args[2]).toPath()), aEngine.GetEncoding());
		ArrayList aURLs = new ArrayList();
		ISearchEngineParser aParser = (ISearchEngineParser) aEngine;
		boolean aLast = aParser.ExtractURLsFromPage(aPage, aURLs, aSE);
		for (int i = 0; i < aURLs.size(); i++)
			System.out.println((i + 1) + ". " + aURLs.get(i));
		System.out.println("Next page: " + aParser.GetNext(aPage, aSE) + (aLast ? " (last page)" : ""));
	}
}
