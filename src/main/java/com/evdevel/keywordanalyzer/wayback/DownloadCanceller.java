package com.evdevel.keywordanalyzer.wayback;

/**
 * A running download of pages (an analysis or a Wayback import) that shows its progress and can
 * be canceled: the downloaders ask IsCanceled between pages.
 */
public interface DownloadCanceller
{
	boolean IsCanceled();

	void Cancel();

	void SetTotalNumber(int total);

	void Increment();
}
