/*
 * Stops, starts and sets the start mode of a named service by running sc.exe, on Windows only;
 * elsewhere each action returns at once and the service counts as stopped. Every command goes
 * through run, which collects the merged output and turns a nonzero exit or a failure into a
 * ServerServiceException. Stop and start then poll the query output until the wanted state appears
 * or the wait runs out.
 */
package com.evdevel.awrserver.ui;

import com.evdevel.awrserver.server.ServerServiceException;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

/**
 * Stops and starts the installed server service and sets whether it starts with the system. On
 * Windows this goes through the service control manager (sc.exe); elsewhere the service is the
 * system's own (init script) and the window only tells the user to restart it.
 */
class ServerServiceControl
{
	/**
	 * After this many milliseconds waitForState returns without an exception, even if the state
	 * never appeared.
	 */
	private static final long WAIT_MILLIS = 30000;

	private String serviceName;
	private ResourceBundle bundle;

	private ServerServiceControl(String serviceName, ResourceBundle bundle)
	{
		this.serviceName = serviceName;
		this.bundle = bundle;
	}

	/**
	 * @param applicationType 0 for the AWR server, 1 for the link manager server
	 */
	static ServerServiceControl create(int applicationType, ResourceBundle bundle)
	{
		// Any type other than 0, such as 1 or 2, selects ALMServer.
		return new ServerServiceControl(applicationType == 0 ? "AWRServer" : "ALMServer", bundle);
	}

	void stopService() throws ServerServiceException
	{
		// When the service is already stopped, no sc command runs and nothing is waited for.
		if (!SystemInfo.isWindows() || isStopped())
			return;
		run(new String[] { "sc", "stop", serviceName });
		waitForState("STOPPED");
	}

	void startService() throws ServerServiceException
	{
		if (!SystemInfo.isWindows() || isRunning())
			return;
		run(new String[] { "sc", "start", serviceName });
		waitForState("RUNNING");
	}

	void setAutoStart(boolean autoStart) throws ServerServiceException
	{
		if (!SystemInfo.isWindows())
			return;
		// sc takes "start=" and its value as separate arguments; auto starts the service with the
		// system, demand only on request.
		run(new String[] { "sc", "config", serviceName, "start=", autoStart ? "auto" : "demand" });
	}

	boolean isStopped()
	{
		return !SystemInfo.isWindows() || hasState("STOPPED");
	}

	boolean isRunning()
	{
		return SystemInfo.isWindows() && hasState("RUNNING");
	}

	private boolean hasState(String state)
	{
		try
		{
			// A plain substring test on the query text; a failed query counts as not being in the
			// state.
			return run(new String[] { "sc", "query", serviceName }).indexOf(state) >= 0;
		}
		catch (ServerServiceException e)
		{
			return false;
		}
	}

	private void waitForState(String state)
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		// Polls every 500 ms, so at most about 60 queries within the 30000 ms bound; an interrupt
		// ends the wait early.
		while (!hasState(state) && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private String run(String[] command) throws ServerServiceException
	{
		try
		{
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Closing the child's input at once means it never waits for input.
			p.getOutputStream().close();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuffer out = new StringBuffer();
			try
			{
				String line;
				while ((line = in.readLine()) != null)
					out.append(line).append('\n');
			}
			finally
			{
				in.close();
			}
			// The output is read to its end before waitFor, so a full output pipe cannot block the
			// child. Code 1 marks a failed or unstartable command, code 2 an interrupted wait.
			if (p.waitFor() != 0)
				throw new ServerServiceException(Message.Arg(bundle, "svc.ctrl.error") + " " + out.toString().trim(), 1);
			return out.toString();
		}
		catch (IOException e)
		{
			throw new ServerServiceException(Message.Arg(bundle, "svc.ctrl.error") + " " + e.getMessage(), 1);
		}
		catch (InterruptedException e)
		{
			throw new ServerServiceException(Message.Arg(bundle, "svc.ctrl.error") + " " + e.getMessage(), 2);
		}
	}
}
