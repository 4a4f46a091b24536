package com.evdevel.awrserver.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Follows a log file as it grows and hands its new text to a sink, like "tail -f". Following
 * starts at the end of the file; a file that shrinks (a new log) is read again from its start.
 */
class LogFileTail
{
	private static final long POLL_MILLIS = 500;

	private String fileName;
	private LogSink sink;
	private volatile Thread thread;

	LogFileTail(String fileName, LogSink sink)
	{
		this.fileName = fileName;
		this.sink = sink;
	}

	String getFileName()
	{
		return fileName;
	}

	boolean isRunning()
	{
		return thread != null;
	}

	synchronized void start(String newFileName)
	{
		stop();
		fileName = newFileName;
		final File file = new File(newFileName);
		thread = new Thread("Log tail " + newFileName)
		{
			public void run()
			{
				long position = file.length();
				while (thread == this)
				{
					long length = file.length();
					if (length < position)
						position = 0;
					if (length > position)
						position = print(file, position);
					try
					{
						Thread.sleep(POLL_MILLIS);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void stop()
	{
		Thread t = thread;
		thread = null;
		if (t != null)
			t.interrupt();
	}

	private long print(File file, long position)
	{
		try
		{
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try
			{
				in.seek(position);
				byte[] buffer = new byte[(int) Math.min(in.length() - position, 64 * 1024)];
				in.readFully(buffer);
				if (sink.NeedsClear())
					sink.Clear();
				sink.Print(new String(buffer));
				return position + buffer.length;
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return position;
		}
	}
}
