/*
 * Runs migration steps by launching a platform-specific executable, named by subclasses, that gets
 * a script path as its argument and a command file on standard input, and treats any text on its
 * error stream as failure. execSqliteScript builds the shell command line, runProcess launches it
 * and checks the error output, and reportProgress then advances a shared counter. When a UI is
 * shown, reportProgress also updates a progress dialog on the Swing event thread. copyProjectFiles
 * rebuilds a project folder from a source folder and deletes the source only after every copy
 * succeeds. Errors go to dialogs or to standard output, depending on whether the UI is shown.
 */
package com.evdevel.db.schema;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Perform database migration on application database and project files
 *
 */
public abstract class DbMigration { 

	/**
	 * Script names
	 */	
	protected static final String dbScript = "db.in";
	protected static final String dbMoveScript = "dbmove.in";

	protected static final String prjScript = "prj.in";
	protected static final String prjSqlScript = "prj.sql";
	
	protected static final String appScript = "app.in";
	protected static final String appSqlScript = "app.sql";
	
	/**
	 * Dialog used to show progress
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Current progress count
	 */
	protected int progressCount = 0;
	
	/**
	 * Cleared to zero by reset along with progressCount and cancelled.
	 */
	protected int stepCount = 0;
	
	protected boolean cancelled = false;

	/** Keys for resources*/
	protected static final String genCommandsKey = "gen.sqlite.commands";
	/**
	 * These keys are looked up in the bundle loaded by the constructor, except
	 * failedLocateModuleKey, which runProcess resolves against the application's own resource
	 * bundle.
	 */
	protected static final String failedGenCommandsKey = "failed.gen.sqlite.commands";
	protected static final String genStatementsKey = "gen.sqlite.statements";
	protected static final String failedGenStatementsKey = "failed.gen.sqlite.statements";	
	protected static final String failedLocateModuleKey = "failed.locate.sqlite.module";
	protected static final String execStatementsKey = "exec.sqlite.statements";
	protected static final String failedExecStatementsKey = "failed.exec.sqlite.statements";
	protected static final String failedDeleteOldAppKey = "failed.delete.old.app.db";
	protected static final String failedCopyNewAppKey = "failed.copy.new.app.db";
	protected static final String failedCopyTmpAppKey = "failed.copy.tmp.app.db";
	protected static final String failedCopyTmpPrjKey = "failed.copy.tmp.prj.db";
	protected static final String failedCopyTmpKey = "failed.copy.tmp.db";

	/**
	 * copyProjectFiles copies projectDbName on every call, even when updateFilesOnly is set.
	 */
	protected static final String projectDbName = "project.db";
	protected static final String prjPrefsDbName = "prj.prefs.db";
	protected static final String appPrefsDbName = "app.prefs.db";
	
	protected ResourceBundle messages;

	/**
	 * Messages always come from the English bundle, whatever the default locale is. The progress
	 * dialog is created only when the application shows a UI, has no owner frame, and has its
	 * cancel control disabled right away; without a UI, progressDialog stays null and
	 * reportProgress checks for that.
	 */
	protected DbMigration(String messageResource) {
		messages = ResourceBundle.getBundle(messageResource, Locale.ENGLISH);
		if (AbstractApplication.ShowUI()) {
			progressDialog = new ProgressDialog((JFrame)null, 
					Message.Arg(messages,"migrate.progress"),false,messages);
			progressDialog.DisableCancel();
		}
	}

	/**
	 * Reset migration variables
	 */	
	protected final void reset() { 
		// Clears the counters so a new run's progress starts again from zero.
		progressCount = 0;
		stepCount = 0;
		cancelled = false;
	}
	
	protected void execSqliteScript(String scriptPath, String commandFile, String progressKey) 
		throws IOException, ConfigurationException {
		String[] cmdArr = null;
		String curDir = new File(".").getAbsoluteFile().getAbsolutePath();
		// getAbsolutePath of new File(".") ends in the '.' segment, so dropping the last character
		// leaves the working directory with a trailing separator; for example /opt/app/. becomes
		// /opt/app/.
		String execDir = curDir.substring(0, curDir.length() - 1);

		File f = null;
		String appFolder = AbstractApplication.getAppFolder();
		String execName;
		// With an application folder, the executable is given by its full path and quoted so
		// spaces in the folder survive the shell. Without one, Linux runs it from the working
		// directory via ./ and other systems use the plain name.
		if (appFolder != null) {
			execName = "\"" + appFolder + File.separator + getExecutable() + "\"";
		}
		else {
			execName = (SystemInfo.isLinux() ? "./" : "") + getExecutable();
		}
		if (SystemInfo.isWindows()) {
			cmdArr = new String[3];
			// Windows 9x and Me are detected by OS name prefix and run command.com instead of cmd.
			boolean isWindows9X =  
				SystemInfo.getOsName().startsWith("Windows 9") ||
				SystemInfo.getOsName().startsWith("Windows M");
			if (isWindows9X) { 
				cmdArr[0] = "command.com";
			}
			else { 
				cmdArr[0] = "cmd";
			}
			cmdArr[1] = "/c";
			// The script path gets Windows separators, is encoded to UTF-8 bytes, and is then
			// turned back into a String with the platform default charset before it goes on the
			// command line.
			String scriptName = scriptPath.replace('/','\\');
			String scriptNameUtf8 = new String(toUtf8(scriptName));
			// Under cmd the whole command line gets one extra pair of outer quotes, because cmd /c
			// strips the outer quotes when the line starts with one; command.com gets the line
			// unwrapped.
			cmdArr[2] = isWindows9X ? "" : "\"";
			cmdArr[2] += execName + " \"" + scriptNameUtf8 + "\" < \"" + commandFile + "\"";
			cmdArr[2] += isWindows9X ? "" : "\"";
			// Windows runs the command from the working directory captured above; the Unix branch
			// leaves the directory null, so the child inherits the current one.
			f =	new File(execDir + File.separator);
		}
		else if( SystemInfo.isLinux() || SystemInfo.isMac() ){
			cmdArr = new String[3];
			cmdArr[0] = "/bin/sh";
			cmdArr[1] = "-c";
			cmdArr[2] = 
				execName + " \"" + scriptPath + "\"" +  
				" < " + "\"" + commandFile + "\"";
		}
		
		runProcess(cmdArr, f);
		// Progress advances only after runProcess returns normally; on failure the exception
		// propagates before the counter moves.
		reportProgress(genStatementsKey, progressKey);
	}
	
	/**
	 * Copies each UTF-16 char into one int, one entry per char.
	 */
	private static int[] toCodePoints(String str) {
		int[] cp = new int[str.length()];
		for (int i = 0; i < cp.length; i++)
			cp[i] = str.charAt(i);
		return cp;
	}

	/**
	 * Encodes in two passes: the first sums the byte length of each value (1 below 0x80, 2 below
	 * 0x800, 3 below 0x10000, else 4), and the second fills an array of exactly that size.
	 * Example: 'é' (0xE9) takes the 2-byte branch and gives 0xC3 (0xE9>>6 = 3, OR 0xC0) and 0xA9
	 * (0xE9&0x3F = 0x29, OR 0x80).
	 */
	public static byte[] toUtf8(String str) {
		int[] cp = toCodePoints(str);
		int buflen = 0;
		for (int i = 0; i < cp.length; i++) {
			if (cp[i] < 0x80)
				buflen++;
			else if (cp[i] < 0x800)
				buflen += 2;
			else if (cp[i] < 0x10000)
				buflen += 3;
			else
				buflen += 4;
		}
		byte[] buf = new byte[buflen];
		int i = 0;
		for (int n = 0; n < cp.length; n++) {
			if (cp[n] < 0x80)
				buf[i++] = (byte)cp[n];
			else if (cp[n] < 0x800) {
				buf[i++] = (byte)((cp[n] >> 6) | 0xC0);
				buf[i++] = (byte)((cp[n] & 0x3F) | 0x80);
			}
			else if (cp[n] < 0x10000) {
				buf[i++] = (byte)((cp[n] >> 12) | 0xE0);
				buf[i++] = (byte)(((cp[n] >> 6) & 0x3F) | 0x80);
				buf[i++] = (byte)((cp[n] & 0x3F) | 0x80);
			}
			else {
				buf[i++] = (byte)((cp[n] >> 18) | 0xF0);
				buf[i++] = (byte)(((cp[n] >> 12) & 0x3F) | 0x80);
				buf[i++] = (byte)(((cp[n] >> 6) & 0x3F) | 0x80);
				buf[i++] = (byte)((cp[n] & 0x3F) | 0x80);
			}
		}
		return buf;
	}

	/**
	 * Run a process and fail if it writes anything to its error stream
	 * @param args The process arguments
	 * @param execDir The execution directory
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	protected void runProcess(String[] args, File execDir)
			throws IOException, ConfigurationException {
		Runtime r = Runtime.getRuntime();
		Process process = r.exec(args, null, execDir);
		// Standard output is drained on a daemon thread so the child cannot block on a full output
		// pipe while this thread reads the error stream; the daemon flag keeps that thread from
		// holding the JVM open.
		final InputStream stdout = process.getInputStream();
		Thread drainer = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					while (stdout.read(buf) != -1) {
					}
				}
				catch (IOException ioe) {
				}
				finally {
					try {
						stdout.close();
					}
					catch (IOException ioe) {
					}
				}
			}
		});
		drainer.setDaemon(true);
		drainer.start();
		StringBuffer reason = new StringBuffer();
		BufferedReader reader = null;
		String message;
		try {
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			// Reading ends only when the child closes its error stream. The exit code is not read,
			// so success is judged only by the absence of error output.
			while ((message = reader.readLine()) != null) {
				if (reason.length() == 0)
					reason.append("Error occured:\r\n");
				reason.append(message + "\r\n");
			}
		}
		catch (IOException ioe) {
			throw ioe;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ioe) {
				}
			}
		}
		// Any error line at all means failure: the output, the command and the directory are
		// logged, and the caller gets a ConfigurationException with code 3 and the locate-module
		// message.
		if (reason.length() != 0) {
			reason.append(" when executing: ");
			for (int i = 0; i < args.length; i++)
				reason.append(args[i] + " ");
			if (execDir != null)
				reason.append("\r\n from directory : " + execDir.getAbsolutePath());
			AbstractApplication.log(Level.INFO,reason.toString());
			throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(), failedLocateModuleKey), 3);
		}
	}
	
	/**
	 * Get the class loader
	 */
	protected abstract ClassLoader getClassLoader();
	
	/**
	 * Get the name of the executable to run
	 */
	protected abstract String getExecutable();
	
	/**
	 * Show progress
	 * @param id
	 * @param context
	 */
	protected void reportProgress(String id, String context) { 
		// The counter advances even when no dialog exists. The Runnable reads progressCount when
		// it runs on the event thread, so it may show a later value if more steps finished in
		// between.
		progressCount++;
		if (progressDialog == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressDialog.setProgress(progressCount);
				// context is itself a message key; it is resolved first and passed as the argument
				// of the id message.
				progressDialog.setMessage(Message.Arg(messages,id, Message.Arg(messages,context)));
			}
		});
	}
	
	/**
	 * Recreates the destination folder and copies all the given files.
	 */
	protected boolean copyProjectFiles(String dstDir, String srcDir, String dbFile, ArrayList dbFiles) {
		return copyProjectFiles(dstDir, srcDir, dbFile, dbFiles, true, false);
	}
	    
	/**
	 * Steps run in order: wipe and recreate the destination if asked, copy dbFile, copy each name
	 * in dbFiles, copy project.db, and delete the source folder only after all succeed. A failed
	 * or throwing copy logs and returns false at once, leaving srcDir in place and dstDir partly
	 * filled. updateFilesOnly skips dbFile and dbFiles, and a null dbFile or dbFiles is simply
	 * skipped.
	 */
	protected boolean copyProjectFiles(String dstDir, String srcDir, String dbFile, ArrayList dbFiles, boolean createFolder, boolean updateFilesOnly) {
	    // recreate the destination folder
        if (createFolder) {
            FileUtils.deleteFolder(new File(dstDir));
            (new File(dstDir)).mkdir();
        }
	    if (!updateFilesOnly) {
	        // copy the given database file
	        if (dbFile != null) {
	            try {
		            if (!FileUtils.copyFile(new File(srcDir + File.separator + dbFile), new File(dstDir + File.separator + dbFile))) {
		            	AbstractApplication.log(Level.INFO, "Failed to copy '" + dbFile + "' to project folder '" + dstDir + "' ");
		                return false;
		            }
		            else {
		            	AbstractApplication.log(Level.INFO, "Copied '" + dbFile + "' to project folder '" + dstDir + "' ");
		            }
	            }
	            catch (IOException e) {
	            	AbstractApplication.log(Level.INFO, "Failed to copy '" + dbFile + "' to project folder '" + dstDir + "': ", e);
	                return false;
	            }
	        }
	        // copy other project files
	        int i = 0;
	        // The index moves only after a successful copy, and each failure returns, so no entry
	        // is retried.
	        while (dbFiles != null && i < dbFiles.size()) {
	            String dbf = (String)dbFiles.get(i);
	            try {
					if (!FileUtils.copyFile(new File(srcDir + File.separator + dbf), new File(dstDir + File.separator + dbf))) {
		            	AbstractApplication.log(Level.INFO, "Failed to copy '" + dbf + "' to project folder '" + dstDir + "' ");
		                return false;
		            }
		            else {
		            	AbstractApplication.log(Level.INFO, "Copied '" + dbf + "' to project folder '" + dstDir + "' ");
		                i++;
		            }
	            }
	            catch (IOException e) {
	            	AbstractApplication.log(Level.INFO, "Failed to copy '" + dbf + "' to project folder '" + dstDir + "': ", e);
	                return false;
	            }
	        }
	    }
	    // copy project.db
		try {
			if (!FileUtils.copyFile(new File(srcDir + File.separator + projectDbName), new File(dstDir + File.separator + projectDbName))) {
            	AbstractApplication.log(Level.INFO, "Failed to copy '" + projectDbName + "' to project folder '" + dstDir + "' ");
                return false;
            }
            else {
            	AbstractApplication.log(Level.INFO, "Copied '" + projectDbName + "' to project folder '" + dstDir + "' ");
            }
		}
		catch (IOException ex) {
        	AbstractApplication.log(Level.INFO, "Failed to copy '" + projectDbName + "' to project folder '" + dstDir + "': ", ex);
            return false;
		}

	    // cleanup
		FileUtils.deleteFolder(new File(srcDir));
			
	    return true;
	}

	/**
	 * Show Error message
	 * @param id
	 * @param arg
	 */	
	protected void showError(String id, String arg) {
	    // A dialog is shown only when the UI is on and no project update is running; otherwise the
	    // text goes to standard output. The dialog branch resolves arg as a message key, while the
	    // console branch passes arg unchanged.
	    if (AbstractApplication.ShowUI() &
	            !AbstractProject.isUpdateRunning()) {
	        JOptionPane.showMessageDialog(null,
	                Message.Arg(messages, id, Message.Arg(messages, arg)),
	                Message.Arg(messages, "error"),
	                JOptionPane.ERROR_MESSAGE);
	    } else {
            String message = Message.Arg(messages, id, arg);
            System.out.println(message);
	    }
	}

	/**
	 * Takes several raw arguments and, unlike showError, does not check whether a project update
	 * is running.
	 */
	protected void showErrorArgs(String id, String[] arg) {
	    if (AbstractApplication.ShowUI()) {
	        JOptionPane.showMessageDialog(null,
	                Message.Arg(messages, id, arg),
	                Message.Arg(messages, "error"),
	                JOptionPane.ERROR_MESSAGE);
	    } else {
            String message = Message.Arg(messages, id, arg);
            System.out.println(message);
	    }
	}

	/**
	 * Shows a message that takes no arguments, using the error title and error icon in the dialog.
	 */
	protected void showMessage(String id) {
	    if (AbstractApplication.ShowUI()) {
	        JOptionPane.showMessageDialog(null,
	                Message.Arg(messages, id),
	                Message.Arg(messages, "error"),
	                JOptionPane.ERROR_MESSAGE);
	    } else {
            String message = Message.Arg(messages, id);
            System.out.println(message);
	    }
	}
}
