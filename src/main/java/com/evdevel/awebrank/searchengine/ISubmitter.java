package com.evdevel.awebrank.searchengine;

/**
 * An engine that takes site submissions.
 */
public interface ISubmitter {

	public String GetSubmissionURL(String aSE);

	public String GetGroupParent(String aSE);

	public String GetDescriptionURL(String aSE);

	public String GetImageURL(String aSE);
}
