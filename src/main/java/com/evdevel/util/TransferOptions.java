package com.evdevel.util;

/**
 * What a file transfer asks of the one who started it: whether to stop.
 */
public interface TransferOptions
{
	boolean isCanceled();
}
