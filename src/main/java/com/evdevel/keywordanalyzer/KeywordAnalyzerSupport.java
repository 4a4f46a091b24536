package com.evdevel.keywordanalyzer;

import com.evdevel.project.AbstractProject;

import java.io.File;

/**
 * Readies the keyword analyzer when a project has been opened in the main window: the analysis
 * folder, where the page downloads and Wayback imports store the pages that the analyses read,
 * is made if it is missing.
 */
public class KeywordAnalyzerSupport
{
	public static void initialize()
	{
		String folder = AbstractProject.getProjectsFolder();
		if (folder != null)
			new File(folder).mkdirs();
	}
}
