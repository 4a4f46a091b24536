package com.evdevel.awrserver.ui;

/**
 * Where a followed log file's new lines are shown.
 */
interface LogSink
{
	void Clear();

	void Print(String value);

	boolean NeedsClear();
}
