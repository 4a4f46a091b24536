/*
 * Collects an error report from the user and uploads it. The action returned by getAction first
 * checks for patches and asks for a disclaimer to be accepted, then shows a form where the user
 * picks a project and types a comment. The form's answers become a string array that an
 * ErrorReportTask turns into a temporary zip of preferences, system properties, comments and logs,
 * plus an exported project. After the user confirms, the task uploads both files. The comment text
 * area is a field, so the most recent form's text is also what goes into the comments file.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DisclaimerDialog;
import com.evdevel.ui.JCombo;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class will be used to report errors that occur while using the
 * application.
 *
 */
public class ErrorReportingDialog {
	/**
	 * Chooses whether the report task is started with start() or executed with run() on the
	 * calling thread.
	 */
	private boolean runInBackground = true;

	private String projectName;
	private ResourceBundle messages = Application.getResourceBundle();

	private ErrorReportingAction errorAction;
	/**
	 * Replaced each time the form is shown; createCommentsFile later reads whatever text it holds
	 * then.
	 */
	private JTextArea commentArea;

	/**
	 *
	 * @param projectName
	 *            - The name of the current open project.
	 * @param runInBackground
	 *            - true if the report sending should be done in a background
	 *            thread.
	 */
	public ErrorReportingDialog(String projectName, boolean runInBackground) {
		this.projectName = projectName;
		this.runInBackground = runInBackground;
	}

	/**
	 *
	 * @param project
	 *            - The current open project.
	 * @param runInBackground
	 *            - true if the report sending should be done in a background
	 *            thread.
	 */
	public ErrorReportingDialog(Project project, UserInterface ui,
			boolean runInBackground) {
		this(project.getProjectName(), runInBackground);

	}

	/**
	 * The report is sent in a background thread.
	 *
	 * @param project
	 *            - The current open project.
	 */
	public ErrorReportingDialog(Project project, UserInterface ui) {
		this(project, ui, true);
	}

	/**
	 * Returns the action to reach the error reporting dialog.
	 *
	 * @return javax.swing.Action - the action to report errors.
	 */
	public Action getAction() {
		// Created on first request, so every call returns the same action instance.
		if (errorAction == null)
			errorAction = new ErrorReportingAction();
		return errorAction;
	}

	/**
	 * Returns five entries (project, trimmed comment, app version line, SE version line, license
	 * line) when the user presses OK with a non-blank comment. Returns null on cancel or close.
	 * The projectName argument overrides the field for the initial selection, and comment
	 * pre-fills and selects the text area.
	 */
	private String[] showReportDialog(String projectName, String comment) {
		JComboBox projectCombo = new JCombo();
		// The combo is filled from the application storage's project list, and its selected item
		// is later cast to String.
		Object[] projects = AbstractApplication.GetApplicationStorage()
				.getProjectList().toArray();
		for (int i = 0; i < projects.length; ++i) {
			projectCombo.addItem(projects[i]);
		}
		commentArea = new JTextArea();

		JScrollPane commentScroll = new CustomScrollPane(commentArea);
		commentScroll.setPreferredSize(new Dimension(300, 100));

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(commentScroll, gbc);

		String message1 = Message.Arg(messages, "prj.project");
		JLabel lblErrorReport = new JLabel(Message.Arg(messages, "comments"));

		// An Object[] message makes JOptionPane stack the label, combo, label and scroll pane
		// vertically.
		Object[] array = { message1, projectCombo, lblErrorReport, commentScroll };

		// With null options the pane uses its default OK/Cancel buttons, so getOptions() returns
		// null and the chosen value comes back as an Integer.
		JOptionPane jop = new JOptionPane(array, JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, null, null);
		Object[] buttons = jop.getOptions();
		jop.setWantsInput(false);

		JDialog dialog = jop.createDialog(UserInterface.GetFrame(), Message.Arg(
				messages, "error.reporting.title"));

		if (projectName == null)
			projectCombo.setSelectedItem(this.projectName);
		else
			projectCombo.setSelectedItem(projectName);

		if (comment != null) {
			commentArea.setText(comment);
			commentArea.setSelectionStart(0);
			commentArea.setSelectionEnd(comment.length());
		}
		// A dialog from createDialog is modal, so this call blocks until the user closes it; only
		// then is it disposed and its value read.
		dialog.setVisible(true);
		dialog.dispose();

		// Index 0 corresponds to OK_OPTION, since indexOfOption returns the Integer value itself
		// when buttons is null.
		if (indexOfOption(jop.getValue(), buttons) == 0) {
			String comments = commentArea.getText().trim();
			String project = (String) projectCombo.getSelectedItem();
			// A blank comment shows a warning and reopens the form with the project just chosen
			// and no prefilled text. The result of that nested call is returned, so the form
			// repeats until a comment is given or the user cancels.
			if (comments.length() == 0) {
				JOptionPane
						.showMessageDialog(
								AbstractUserInterface.GetFrame(),
								Message
										.Arg(
												AbstractApplication
														.getResourceBundle(),
												"please.add.comment"),
								Message
										.Arg(
												AbstractApplication
														.getResourceBundle(),
												"warning"),
								JOptionPane.WARNING_MESSAGE);
				return showReportDialog(project, null);
			}
			String license = null;
			if (LicenseManager.isTrialLicense())
				license = "License: Trial";
			else if (LicenseManager.isFree())
				license = "License: Free";
			else
				license = "LicenseID: " + LicenseManager.getLicenseId();
			return new String[] {
					project,
					comments,
					"App Version:7.5",
					"SE Version:"
							+ PatchInstaller.getJarPath(
									getClass().getClassLoader(),
									"linkmanagerse_new.jar",
									"linkmanagerse.jar"), license };
		}
		return null;
	}

	/**
	 * Maps the pane's value to a button index: null gives -1, an Integer is used as-is when there
	 * are no custom options, and otherwise the position of the matching option is returned, or -1
	 * if none matches.
	 */
	private static int indexOfOption(Object selectedValue, Object[] options) {
		if (selectedValue == null) {
			return -1;
		}
		if (options == null) {
			if (selectedValue instanceof Integer) {
				return ((Integer) selectedValue).intValue();
			}
			return -1;
		}
		for (int counter = 0, maxCounter = options.length; counter < maxCounter; counter++) {
			if (options[counter].equals(selectedValue))
				return counter;
		}
		return -1;
	}

	/**
	 * Writes the user preferences subtree for Application's package as XML into a temp file.
	 * Failures are logged at INFO level and the file, possibly empty or null, is still returned.
	 */
	private File createPreferencesFile() {
		File file = null;
		OutputStream out = null;
		try {
			file = File.createTempFile("almprefs", ".xml");
			out = new FileOutputStream(file);
			Preferences.userNodeForPackage(Application.class).exportSubtree(
					out);
		} catch (Exception e) {
			AbstractApplication.logError(Level.INFO, Message.Arg(messages,"error.saving.prefs"), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return file;
	}

	/**
	 * Dumps each system property as one "key = value" line, for example "java.version = ...", into
	 * a temp text file.
	 */
	private File createSystemPropertiesFile() {
		File file = null;
		PrintWriter wtr = null;
		try {
			file = File.createTempFile("systemproperties", ".txt");
			wtr = new PrintWriter(new FileOutputStream(file));
			Enumeration e = System.getProperties().keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = System.getProperty(key);
				wtr.println(key + " = " + value);
			}
		} catch (Exception e) {
			AbstractApplication.logError(Level.INFO, Message.Arg(messages,"error.saving.system"), e);
		} finally {
			if (wtr != null)
				wtr.close();
		}
		return file;
	}


	/**
	 * Returns a two-slot array. Slot 0 holds the zip of preferences, system properties, comments
	 * and logs. Slot 1 holds the exported project, null when no project is chosen. A slot stays
	 * null if an IOException occurs before it is set.
	 */
	private File[] createReportFiles(String[] envData) {
		File output = null;
		final String projectName = envData[0];
		final File[] result = new File[2];
		ZipOutputStream zout = null;
		try {
			output = File.createTempFile("localinfo", ".zip");
			result[0] = output;
			// Every entry written below goes into this single zip, which is closed in the finally
			// block even after an IOException.
			zout = new ZipOutputStream(new FileOutputStream(output));

			// Only this folder is scanned for logs; subfolders are not searched.
			final File appFolder = new File(Application.GetApplicationFolder());
			File prefFile = createPreferencesFile();
			prefFile.deleteOnExit();
			FileUtils.addToZip(zout, prefFile);

			prefFile = createSystemPropertiesFile();
			prefFile.deleteOnExit();
			FileUtils.addToZip(zout, prefFile);

			final File envFile = createCommentsFile(envData);
			envFile.deleteOnExit();
			FileUtils.addToZip(zout, envFile);

			// A file is added when its name starts with "global.log" or ends with ".html", unless
			// it ends with ".lck". For example "global.log.0" is added but "global.log.0.lck" is
			// not.
			final String[] logs = appFolder.list();
			if (logs != null) {
				for (int i = 0; i < logs.length; ++i) {
					if (logs[i].startsWith("global.log")
							|| logs[i].endsWith(".html")) {
						if (!logs[i].endsWith(".lck")) {
							FileUtils.addToZip(zout, new File(Application
									.GetApplicationFolder()
									+ File.separator + logs[i]));
						}
					}
				}
			}
			// With no project chosen in the form the report holds the local information alone.
			if (projectName != null)
				result[1] = AbstractApplication.GetApplicationStorage().exportProject(projectName);

		} catch (IOException tmpe) {
			// Only IOException is caught here; slots set before the failure are still returned.
			AbstractApplication.logError(Level.WARNING, Message.Arg(messages,"error.saving.errorzip"),
					tmpe);
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Writes every report entry on its own line, followed by the current text of the comment area
	 * exactly as typed, into a temp text file that createReportFiles adds to the zip.
	 */
	private File createCommentsFile(String[] envData) {
		File file = null;
		PrintWriter wtr = null;
		try {
			file = File.createTempFile("comments", ".txt");
			wtr = new PrintWriter(new FileOutputStream(file));
			final String patch = "";
			if (patch.length() > 0) {
				wtr.println("Patch version:");

			}

			if (envData != null)
				for (int i = 0; i < envData.length; i++) {
					wtr.println(envData[i]);
				}

			if (commentArea != null && commentArea.getText() != null) {
				wtr.println(commentArea.getText());
			}

		} catch (Exception e) {
			AbstractApplication.logError(Level.INFO, Message.Arg(messages,"error.saving.system"), e);
		} finally {
			if (wtr != null)
				wtr.close();
		}
		return file;
	}

	/**
	 * Runs the checks, the form and then the task in order; each step can end the action early.
	 */
	class ErrorReportingAction extends AbstractAction {
		public ErrorReportingAction() {
			super();
			putValue(Action.NAME, Message.Arg(messages,"error.reporting"));
		}

		public void actionPerformed(ActionEvent e) {
			int result = AbstractUserInterface.CheckForPatches();
			// A result of 0 ends the action without reporting.
			if (result == 0) {
				return;
			}
			// 2 means a patch should be installed instead of reporting
			if (result == 2) {
				UserInterface.InstallPatch();
				return;
			}

			final boolean disclaimer = new DisclaimerDialog("err.disclaimer",
					"disclaimeraccepted").DisplayDisclaimer(null);
			// If the disclaimer is not accepted, nothing is shown or sent.
			if (!disclaimer)
				return;

			final String[] data = showReportDialog((String) null, (String) null);
			if (data != null) {
				BackgroundTask task = new ErrorReportTask(data);
				// When run() is called here instead of start(), file creation, the confirm dialogs
				// and the upload all happen on the thread handling the action event.
				if (runInBackground) {
					task.start();
				} else {
					task.run();
				}
			}
		}

	}

	/**
	 * Builds the report files from the form's array, asks the user to confirm, fills in missing
	 * contact details and uploads.
	 */
	class ErrorReportTask extends BackgroundTask {
		String[] reportData;

		ErrorReportTask(String[] reportData) {
			this.reportData = reportData;
		}

		public void run() {
			final File[] zipFiles = createReportFiles(reportData);
			if (zipFiles != null) {
				final StringBuffer buffer = new StringBuffer();
				// Null slots are skipped, so a report without a project lists only the zip path.
				for (int i = 0; i < zipFiles.length; i++) {
					if (zipFiles[i] == null)
						continue;
					if (i != 0)
						buffer.append(",\n");
					buffer.append(zipFiles[i].getPath());
				}
				final int option = JOptionPane.showConfirmDialog(UserInterface
						.GetFrame(), Message.Arg(messages,"error.report.message", buffer.toString()), Message.Arg(messages,"warning"),
						JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				// Index 1 is the trimmed comment placed there by showReportDialog.
				final String comments = reportData[1];
				final String appVersion = "7.5"
						+ ("".length() > 0 ? " build" : "");
				final String seVersion = PatchInstaller.getJarPath(getClass()
						.getClassLoader(), "linkmanagerse_new.jar",
						"linkmanagerse.jar");
				final String product = "Advanced Link Manager";
				String email = LicenseManager.getEmail();
				// When no email is on record, or it equals the fixed string checked here ignoring
				// case, the user is asked for one.
				if (email == null
						|| email.equalsIgnoreCase("customer@domain.com")) {
					String input = JOptionPane.showInputDialog(AbstractUserInterface.GetFrame(),
							Message.Arg(AbstractApplication.getResourceBundle(),"err.report.noemail"));
					// Cancelling the prompt keeps the earlier value, which may be null.
					if (input != null)
						email = input;
				}
				try {
					// Upload failures are logged and also shown to the user.
					AbstractApplication.UploadErrorReport(zipFiles, AbstractApplication.GetApplicationType(), LicenseManager.getLicenseId(),
							comments, email, appVersion, seVersion, product,
							LicenseManager.getUserName());
					final String message1 = Message.Arg(messages,"error.report.uploaded");
					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), message1);
				} catch (Exception e) {
					AbstractApplication.logError(Level.WARNING, Message.Arg(messages,"err.report.noupload",e.getMessage()), e);
					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
							Message.Arg(messages,"err.report.noupload",e.getMessage()),
							Message.Arg(messages,"warning"), JOptionPane.WARNING_MESSAGE);

				}
			}
		}
	}
}
