/*
 * Sends email through an EmailValidator mailer built from account settings that subclasses supply.
 * The paths are support messages with a license footer (sendWithAttachments, sendText),
 * notification text written to an HTML file and sent (sendNotification), and full reports sent as
 * body text, a link or an attachment (sendReport). Each path asks createMailer for a mailer, which
 * returns null when host or account name is missing, then sets recipients, subject and body. It
 * then hands off to deliver or sendWithErrorHandling, which turn exceptions into log events and
 * settings dialogs chosen by useGlobalSettings. The showDialogs flag gates most dialogs, and
 * failedRecipients is filled from a SendFailedException and then shown by the error table.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.EmailContact;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.contacts.AddressBookEntry;
import com.evdevel.util.mail.EmailRecipient;
import com.evdevel.util.mail.EmailValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Base class responsible for sending custom reports via email.
 * 
 */
public abstract class AbstractEmailer {

	/** Reference to the data model so we can get values we need */
	protected AbstractProject project;

	/** Reference to the UI layer */
	protected AbstractUserInterface ui;

	/** Resource bundle for internationalized labels etc. */
	protected ResourceBundle messages;

	/** Flag that controls dialog visibility. */
	protected boolean showDialogs;

	/** Error logging and single-step progress messages */
	protected UserLogger userLogger;

	/**
	 * Collection of recipients who failed and the reason why, this may include
	 * the valid recipients as well if they are included on the same message
	 */
	protected ArrayList failedRecipients;

	/** Determines if global email settings are used or project settings */
	protected boolean useGlobalSettings;

	/**
	 * Storage key and its default value that decide whether the report text
	 * may be sent as the message body
	 */
	protected boolean storedFlag;
	/**
	 * Read in sendReport through the application storage: the stored boolean for this key, with
	 * storedFlag as its default, must be true before email mode 4 may put the report's text file
	 * into the message body.
	 */
	protected String storageKey;

	// ********************************************************************************************************************************************
	/**
	 * Base constructor
	 */
	public AbstractEmailer(AbstractProject project) {

		this.project = project;
		// Get the ui instance
		this.ui = AbstractUserInterface.getInstance2();

		this.messages = AbstractApplication.getResourceBundle();
		// Dialogs start enabled; sendReport resets this from each template's silent flag, and
		// setShowDialogs can change it at any time.
		this.showDialogs = true;
		// The user logger is looked up by the project's name, so project must not be null here;
		// every log event this emailer writes goes to that named instance.
		this.userLogger = UserLogger.getNamedInstance(project.getProjectName());
		// While false, authentication and settings errors open the project email settings; when
		// true they open the preferences view instead, in createMailer, deliver, showEmailError
		// and sendWithErrorHandling alike.
		this.useGlobalSettings = false;
	}

	// ********************************************************************************************************************************************
	/**
	 * Returns the address where the user is sending the message
	 */
	protected abstract String getRecipientAddress();

	// ********************************************************************************************************************************************
	/**
	 * Returns the zip file reference. That is an archive containing all files
	 * that need to be attached to any outgoing email for a particular report
	 */
	protected abstract File createAttachment(AbstractReportTemplate mRprt) throws Exception;

	// ********************************************************************************************************************************************
	/**
	 * Sends mail using the mailer created in <code>createMailer()</code>
	 */
	protected abstract void sendMessage(EmailValidator mailer, AbstractReportTemplate reportTemplate, boolean useLink, AbstractProject p)
			throws AuthenticationFailedException, SendFailedException, UnsupportedEncodingException, FileNotFoundException, MessagingException;

	// ********************************************************************************************************************************************
	/**
	 * Return the email settings used by specific subclasses
	 */
	protected abstract EmailAccount getEmailSettings();

	// ********************************************************************************************************************************************
	/**
	 * Create a message footer from a comment and the customer's license info
	 */
	protected String buildFooter(String comment) {

		// The license line is added only for a registered copy whose license id is non-null. For
		// example, with comment "Crash on save" an unregistered copy yields "Comments: Crash on
		// save\nEmail: " followed by the stored email, with no trailing newline.
		String licenseID = null;
		if (!BrowserHelper.isUnregistered()) {
			licenseID = BrowserHelper.getLicenseId();
		}

		StringBuffer footer = new StringBuffer();
		footer.append("Comments: " + comment + "\n");

		if (licenseID != null) {
			footer.append("License ID: " + licenseID + "\n");
		}
		footer.append("Email: " + BrowserHelper.getEmail());

		return footer.toString();
	}

	// ********************************************************************************************************************************************
	/**
	 * Sends a collection of supplied files to the support address
	 * 
	 * @param files
	 *            array of files to send
	 * @param comment
	 *            comment provided along the message
	 */
	public boolean sendWithAttachments(File[] files, String comment) {

		EmailValidator mailer;
		mailer = createMailer(true);
		// A null mailer means the account lacks a host or account name; createMailer may already
		// have shown a warning, so this only logs an error-level event and reports failure.
		if (mailer == null) {
			userLogger.logEvent(2, 0, Message.Arg(messages, "email.error.text"));
			return false;
		}
		// The message goes to the single address the subclass returns, not to any template
		// recipients.
		ArrayList toList = new ArrayList();
		toList.add(getRecipientAddress());
		mailer.setRecipients(toList);

		mailer.setBody(buildFooter(comment));

		mailer.setAttachments(files);
		mailer.setSubject(Message.Arg(messages, "error.report.message.subject"));

		// The boolean result comes straight from deliver: true only when send threw nothing.
		return deliver(mailer);
	}

	// ********************************************************************************************************************************************
	/**
	 * Sends text to support from one of the custom reports dialogs
	 * 
	 * @param text
	 *            string that will be sent as the mail body
	 */
	public boolean sendText(String text) {

		EmailValidator mailer;
		mailer = createMailer(true);
		if (mailer == null) {
			userLogger.logEvent(2, 0, Message.Arg(messages, "email.error.text"));
			return false;
		}
		ArrayList toList = new ArrayList();
		toList.add(getRecipientAddress());
		mailer.setRecipients(toList);

		// Same flow as sendWithAttachments but without attachments; the supplied text becomes the
		// "Comments:" line of the footer rather than a separate body.
		mailer.setBody(buildFooter(text));

		mailer.setSubject(Message.Arg(messages, "error.report.message.subject"));

		return deliver(mailer);
	}

	// ********************************************************************************************************************************************
	/**
	 * Returns a comma separated list of all recipients of
	 * <code>reportTemplate</code>
	 */
	protected String getRecipientsText(AbstractReportTemplate reportTemplate, AbstractProject p) {

		StringBuffer buffer = new StringBuffer();

		ArrayList to = getRecipients(reportTemplate, p);
		// getRecipients is called again here, so project contacts are re-read. For recipients a@x
		// and b@y the result is "a@x, b@y"; with none it is an empty string.
		int count = to.size();

		for (int i = 0; i < count; i++) {
			EmailRecipient r = (EmailRecipient) to.get(i);
			buffer.append(r.getEntry().getAddress());

			if (i < count - 1)
				buffer.append(", ");
		}
		return buffer.toString();
	}

	// ********************************************************************************************************************************************
	/**
	 * Builds a list of EmailRecipient objects for any specified destinations in
	 * the <code>reportTemplate</code>.
	 */
	protected ArrayList getRecipients(AbstractReportTemplate reportTemplate, AbstractProject p) {

		ArrayList res = new ArrayList();
		ArrayList cds = reportTemplate.getEmailRecipients();
		// Template recipients come first and may be null; duplicates between them and project
		// contacts are kept.
		if (cds != null) {
			res.addAll(cds);
		}

		// Project contacts are added only when the template asks for them and a project was
		// passed; each becomes a new address-book entry wrapped as a TO recipient.
		if (reportTemplate.isSendToProjectContacts() && p != null) {
			ArrayList contacts = p.getEmailListManager().getContacts(null);
			for (EmailContact contact : (ArrayList<EmailContact>) contacts) {
				AddressBookEntry entry = new AddressBookEntry();
				entry.setName(contact.getName());
				entry.setAddress(contact.getAddress());
				// The recipient type is stored as the string form of javax.mail's TO type, not as
				// the type object.
				EmailRecipient erecipient = new EmailRecipient(entry, javax.mail.Message.RecipientType.TO.toString());
				res.add(erecipient);
			}
		}

		return res;
	}

	// ********************************************************************************************************************************************
	/**
	 * Display an error message when the email process failed.
	 */
	protected void showEmailError(String message, boolean isGlobalError) {

		// While a project update is running, errors are never shown as dialogs; callers have
		// already logged them.
		if (AbstractProject.isUpdateRunning()) {
			return;
		}

		// After the warning closes, the user is sent to the matching settings screen: the
		// preferences view for global errors, or the project email settings otherwise.
		if (showDialogs && ui != null) {
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), message, Message.Arg(messages, "warning"), JOptionPane.WARNING_MESSAGE);

			if (isGlobalError) {
				ui.DisplayNewPreferences(1);
			} else {
				ui.ShowProjectEmailSettings();
			}
		}
	}

	// ********************************************************************************************************************************************
	public void sendNotification(AbstractReportTemplate reportTemplate, ArrayList ftpsTransfered, AbstractProject p) {

		// clear embedded resources so we can send only those needed by the
		// current report
		ReportHtmlBuilder.clearEmbeddedResources();

		// Embedded resources are cleared before asking, so declining still leaves them empty; a
		// declined confirmation sends nothing and logs nothing.
		boolean userAnswer = ReportHtmlBuilder.confirmSendEmail(reportTemplate,
				Message.Arg(messages, "send.email.notifcation.quest", reportTemplate.getReportName()));
		if (userAnswer == false) {
			return;
		}

		ArrayList destinations = getRecipients(reportTemplate, p);
		// With no recipients the notification is skipped and a level-1 event is logged, before any
		// mailer is created or any dialog shown.
		if (destinations.size() == 0) {
			userLogger.logEvent(1, 0, Message.Arg(messages, "emailer.emaildest.notfound", reportTemplate.getReportName()));
			return;
		}

		// Create the mailer
		EmailValidator mailer = createMailer(false);
		// createMailer(false) means no copy of the notification is saved.
		if (mailer == null) {
			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.prefsnotready", reportTemplate.getTemplateName()));
			return;
		}

		// Set the destinations
		mailer.setRecipients(destinations);

		String text = null;
		String notif = reportTemplate.getNotificationText();
		// Upload results are appended as HTML lines. For example, notification "Done" and one
		// entry with address "ftp.host" and status "OK" give "Done", the translated ftp header,
		// "<br>ftp.host OK<br>". A null notification becomes an empty prefix here.
		if (ftpsTransfered != null && ftpsTransfered.size() > 0) {
			StringBuffer addITO = new StringBuffer();
			addITO.append(Message.Arg(messages, "error.ftp") + "<br>");
			for (Iterator iterator = ftpsTransfered.iterator(); iterator.hasNext();) {
				AbstractFtpUploader.FtpEntry entry = (AbstractFtpUploader.FtpEntry) iterator.next();
				addITO.append(entry.address);
				addITO.append(" ");
				addITO.append(entry.status);
				addITO.append("<br>");
			}
			text = (notif != null ? notif : "") + addITO.toString();
		} else {
			text = notif;
		}

		// When there is neither notification text nor upload entries, text stays null and nothing
		// is sent or logged.
		if (text != null) {

			String filePath = reportTemplate.getReportFilePath();

			File reportFile = new File(filePath);
			File reportParent = reportFile.getParentFile();
			// The body is written to emailText.html in the report file's folder and overwritten on
			// each notification, because the mailer sends from a file path.
			String fileText = reportParent.getAbsolutePath() + File.separator + "emailText.html";

			StringBuffer subject = new StringBuffer();
			if (reportTemplate.isUseNameAsSubject()) {
				subject.append(reportTemplate.getReportName());
			} else {
				subject.append(reportTemplate.getEmailSubject());
			}
			if (reportTemplate.isAppendProjectName()) {
				// p must be non-null when the template appends the project name.
				subject.append(" - ").append(p.getProjectName());
			}

			// Set the subject
			mailer.setSubject(subject.toString());
			PrintWriter pw = null;

			try {
				pw = new PrintWriter(new BufferedWriter(new FileWriter(fileText)));

				pw.write(text);
				// Flushing before sendHtmlFile makes sure the whole text is on disk when the
				// mailer reads the file.
				pw.flush();
				mailer.sendHtmlFile(fileText, false, null);

				userLogger.logEvent(0, 0, Message.Arg(messages, "emailer.notify.sent.ok1", reportTemplate.getTemplateName(),
						getRecipientsText(reportTemplate, p)));

			} catch (IOException ex) {
				// File and mail errors are handled alike: logged at INFO with the exception, and a
				// user event naming the template, the recipient list and the exception message.
				AbstractApplication.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.email", reportTemplate.getTemplateName(),
						getRecipientsText(reportTemplate, p), ex.getMessage()));

			} catch (MessagingException ex) {
				AbstractApplication.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.email", reportTemplate.getTemplateName(),
						getRecipientsText(reportTemplate, p), ex.getMessage()));
			} finally {
				// The writer is closed even when sending fails; it stays null only if opening the
				// file threw.
				if (pw != null) {
					pw.close();
				}
			}
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Based on information from the SendFailedException it creates a list of
	 * failed recipients along with a string explanation of each state
	 */
	protected void collectFailedRecipients(SendFailedException sfe) {

		// A fresh list replaces the previous one on every call. Entries are added in a fixed
		// order: invalid addresses, then valid unsent, then valid sent. For example, one invalid
		// and two sent addresses give three entries. Each status is a resource key translated
		// later.
		failedRecipients = new ArrayList();
		Address[] invlidAddr = sfe.getInvalidAddresses();
		if (invlidAddr != null) {
			for (int i = 0; i < invlidAddr.length; i++)
				failedRecipients.add(new RecipientStatus(invlidAddr[i].toString(), "invalid"));
		}

		Address[] notSentAddr = sfe.getValidUnsentAddresses();
		if (notSentAddr != null) {
			for (int i = 0; i < notSentAddr.length; i++)
				failedRecipients.add(new RecipientStatus(notSentAddr[i].toString(), "valid.unsent"));
		}

		Address[] sentAddr = sfe.getValidSentAddresses();
		if (sentAddr != null) {

			for (int i = 0; i < sentAddr.length; i++)
				failedRecipients.add(new RecipientStatus(sentAddr[i].toString(), "valid.sent"));
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Reads the given UTF-8 text file and returns its content. Throws
	 * FileNotFoundException if the path is empty or the file does not exist.
	 */
	protected String readFileText(String fileToRead) throws FileNotFoundException {

		StringBuffer contentText = new StringBuffer();
		BufferedReader br = null;
		String line = null;

		// An empty path throws FileNotFoundException without a message; a missing file throws one
		// carrying the path.
		if (fileToRead.length() == 0)
			throw new FileNotFoundException();

		File file = new File(fileToRead);

		if (!file.exists()) {
			throw new FileNotFoundException(fileToRead);
		}

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Every line, including the last, is followed by the application's line separator, so
			// original line endings are replaced; "a\r\nb" becomes "a", separator, "b", separator.
			while ((line = br.readLine()) != null) {
				contentText.append(line + AbstractApplication.LINE_SEPARATOR);
			}
		} catch (Exception ex) {
			String message = Message.Arg(messages, "ioex", fileToRead);
			AbstractApplication.log(Level.SEVERE, message, ex);

			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", fileToRead,
					Message.Arg(messages, "ioex")));
		} finally {
			// Errors while closing the reader are ignored, so they cannot replace the returned
			// content.
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
			}
		}
		return contentText.toString();
	}

	// ********************************************************************************************************************************************
	/**
	 * Sends the report to all recipients
	 */
	public void sendReport(AbstractReportTemplate reportTemplate, AbstractProject p) {

		// The silent flag sticks to this emailer after the call, so later sends use the same
		// dialog setting until it is changed again.
		showDialogs = !reportTemplate.isSilent();

		ArrayList destinations = getRecipients(reportTemplate, p);
		if (destinations.size() == 0) {
			userLogger.logEvent(1, 0, Message.Arg(messages, "emailer.emaildest.notfound", reportTemplate.getReportName()));
			return;
		}

		// Create the mailer, in a version that allows us to save the a copy of
		// the email message
		boolean saveCopy = false;

		// A copy is saved only if the template asks for one, unless export format 2 is combined
		// with a forced attachment. Example: format 2 with forced attachment gives false; format 1
		// with forced attachment uses isSaveEmailCopy.
		if (reportTemplate.getExportFormat() != 2 || !reportTemplate.isForceAttachment()) {
			saveCopy = reportTemplate.isSaveEmailCopy();
		}

		EmailValidator mailer;
		mailer = createMailer(saveCopy);
		if (mailer == null) {
			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.prefsnotready", reportTemplate.getTemplateName()));
			return;
		}
		// Set the destinations
		mailer.setRecipients(destinations);

		File file = null;
		boolean useLink = false;

		// mode 2: send a link to the report
		if (reportTemplate.getEmailMode() == 2 && !reportTemplate.isForceAttachment()) {
			useLink = true;
			mailer.setLink(reportTemplate.getReportLink());
		}

		String fileText = null;
		boolean canSendFileText = AbstractApplication.GetApplicationStorage().getBoolean(storageKey, storedFlag);

		String notif = reportTemplate.getNotificationText();

		// mode 4: send the report text as the message body
		if (reportTemplate.getEmailMode() == 4 && canSendFileText && !reportTemplate.isForceAttachment()) {

			try {
				StringBuffer finalText = new StringBuffer();
				if (notif != null) {
					finalText.append(notif);
					finalText.append(AbstractApplication.LINE_SEPARATOR);
				}
				// The body is the notification, a line separator, then the text file. Only a
				// missing or empty path aborts the send; a read error still sends the partial
				// text.
				fileText = readFileText(reportTemplate.getTextFilePath());
				finalText.append(fileText);
				mailer.setBody(finalText.toString());

			} catch (FileNotFoundException ex) {
				String message = Message.Arg(messages, "report.filenotfound", reportTemplate.getTextFilePath());
				AbstractApplication.log(Level.SEVERE, message, ex);

				userLogger.logEvent(2, 0,
						Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(),
								Message.Arg(messages, "report.filenotfound") + reportTemplate.getTextFilePath()));
				return;
			}
		} else {
			// The notification, if any, becomes the body for both link and attachment sends.
			if (notif != null) {
				mailer.setBody(notif);
			}

			if (!useLink) {
				try {
					// Any failure building the archive is reported as a zip error and ends the
					// send before a subject is set.
					file = createAttachment(reportTemplate);
					File looseFiles[] = { file };
					mailer.setAttachments(looseFiles);
				} catch (Exception ex) {
					AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "zip.error"), ex);

					userLogger.logEvent(2, 0,
							Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(), Message.Arg(messages, "zip.error")));
					return;
				}
			}
		}

		// Subject rule: report name or configured subject, plus " - project name" when requested;
		// for example "Weekly - Alpha".
		StringBuffer subject = new StringBuffer();
		if (reportTemplate.isUseNameAsSubject()) {
			subject.append(reportTemplate.getReportName());
		} else {
			subject.append(reportTemplate.getEmailSubject());
		}
		if (reportTemplate.isAppendProjectName()) {
			subject.append(" - ").append(p.getProjectName());
		}

		// Set the subject
		mailer.setSubject(subject.toString());
		// The actual send is left to the subclass's sendMessage, with useLink telling it which
		// form was chosen.
		sendWithErrorHandling(mailer, reportTemplate, useLink, p);
	}

	// ********************************************************************************************************************************************
	/**
	 * Sends the message and reports any error that occurs.
	 */
	protected boolean deliver(EmailValidator mailer) {

		// During a project update, auth and encoding failures are logged at INFO instead of
		// SEVERE, and settings dialogs are skipped.
		boolean isUpdate = AbstractProject.isUpdateRunning();

		try {
			mailer.send();
		} catch (AuthenticationFailedException ex) {
			// useGlobalSettings picks both the message key and which settings screen opens.
			if (useGlobalSettings) {
				AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "email.auth.error.text"), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "email.auth.error.text"));
				if (showDialogs && ui != null && !isUpdate) {
					ui.DisplayNewPreferences(1);
				}
			} else {
				AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "proj.email.auth.error.text"), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "proj.email.auth.error.text"));
				if (showDialogs && ui != null && !isUpdate) {
					ui.ShowProjectEmailSettings();
				}
			}
			return false;
		} catch (MessagingException ex) {
			String message = null;
			if (useGlobalSettings) {
				message = Message.Arg(messages, "email.error.text");
			} else {
				message = Message.Arg(messages, "proj.email.error.text");
			}
			AbstractApplication.log(Level.INFO, message, ex);
			userLogger.logEvent(2, 0, message);

			String exMsg = ex.getMessage();
			// When the exception text contains "552", the mail-too-large message is shown instead
			// of the settings dialog; this check ignores showDialogs.
			if (exMsg != null && !isUpdate && exMsg.indexOf("552") != -1) {
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(messages, "mail.too.large"));

				return false;
			}
			// Other mail errors go to showEmailError, which also does nothing during an update.
			showEmailError(message, useGlobalSettings);
			return false;
		} catch (UnsupportedEncodingException ex2) {
			AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "email.encoding.error.text"), ex2);
			userLogger.logEvent(2, 0, Message.Arg(messages, "email.encoding.error.text"));
			return false;
		}
		return true;
	}

	// ********************************************************************************************************************************************
	/**
	 * Sends the report message and handles any exception, listing the failed
	 * recipients if some recipients were invalid.
	 */
	protected void sendWithErrorHandling(EmailValidator mailer, AbstractReportTemplate reportTemplate, boolean useLink, AbstractProject p) {

		boolean isUpdate = AbstractProject.isUpdateRunning();

		// Catch order matters: AuthenticationFailedException and SendFailedException are
		// MessagingException subclasses, so they must be caught before the general
		// MessagingException clause.
		try {
			sendMessage(mailer, reportTemplate, useLink, p);
		} catch (AuthenticationFailedException ex) {
			if (useGlobalSettings) {
				AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "email.auth.error.text"), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(),
						Message.Arg(messages, "email.auth.error.text")));
				if (showDialogs && ui != null && !isUpdate) {
					ui.DisplayNewPreferences(1);
				}
			} else {
				AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "proj.email.auth.error.text"), ex);
				userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(),
						Message.Arg(messages, "proj.email.auth.error.text")));
				if (showDialogs && ui != null && !isUpdate) {
					ui.ShowProjectEmailSettings();
				}
			}

		} catch (SendFailedException ex) {
			// The status text below is built in the order the list holds: " a@x " plus translated
			// invalid status, a comma, then " b@y " plus translated sent status; entries from a
			// successful delivery are listed too.
			collectFailedRecipients(ex);
			StringBuffer failedRcpt = new StringBuffer();

			if (failedRecipients != null && failedRecipients.size() > 0) {
				// make a string list of failed recipients
				String errorCode = "";
				for (Iterator iterator = failedRecipients.iterator(); iterator.hasNext();) {
					RecipientStatus status = (RecipientStatus) iterator.next();
					failedRcpt.append(" ");
					failedRcpt.append(status.address);
					failedRcpt.append(" ");
					errorCode = Message.Arg(messages, status.status);
					failedRcpt.append(errorCode);
					if (iterator.hasNext())
						failedRcpt.append(",");
				}
			}

			String message = Message.Arg(messages, "email.error.text1") + failedRcpt.toString();
			AbstractApplication.log(Level.INFO, message, ex);

			String errorSummary = Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(), message);
			userLogger.logEvent(2, 0, errorSummary);

			// Dialogs need both this emailer's flag and the application's UI mode; the log entry
			// above is written regardless.
			if (showDialogs && AbstractApplication.ShowUI()) {
				int invalidCount = 0;
				if (ex.getInvalidAddresses() != null) {
					invalidCount = ex.getInvalidAddresses().length;
				}

				int unsentCount = 0;
				if (ex.getValidUnsentAddresses() != null) {
					unsentCount = ex.getValidUnsentAddresses().length;
				}

				// The counts ignore valid sent addresses, so an exception listing only sent
				// addresses, or none, produces the generic unknown-error dialog.
				if (invalidCount + unsentCount == 0) {
					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(messages, "email.error.unknown"), Message.Arg(messages, "error"),
							JOptionPane.ERROR_MESSAGE);

				} else {
					// The dialog is modal, so this line blocks until it is closed; only then does
					// the template's dialog open.
					new InvalidRecipientsDialog();

					if (ui != null) {
						ui.ShowReportTemplateDialog(reportTemplate);
					}
				}
			}
			// The early return leaves the partial-failure path; unlike deliver, this method
			// reports no result to its caller.
			return;

		} catch (FileNotFoundException fileException) {
			String message = Message.Arg(messages, "email.sending.error") + ". " + Message.Arg(messages, "custom.report.filenotfound") + " "
					+ fileException.getMessage();
			AbstractApplication.log(Level.WARNING, message, fileException);

			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(), message));
		} catch (MessagingException ex) {
			String message = null;
			if (useGlobalSettings) {
				message = Message.Arg(messages, "email.error.text");
			} else {
				message = Message.Arg(messages, "proj.email.error.text");
			}
			AbstractApplication.log(Level.INFO, message, ex);

			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(), message));

			showEmailError(message, useGlobalSettings);
		} catch (UnsupportedEncodingException ex2) {
			AbstractApplication.log(isUpdate ? Level.INFO : Level.SEVERE, Message.Arg(messages, "email.encoding.error.text"), ex2);
			userLogger.logEvent(2, 0, Message.Arg(messages, "emailer.sending.error", reportTemplate.getReportName(),
					Message.Arg(messages, "email.encoding.error.text")));
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Create a mailer to be used for delivering a message.
	 * 
	 * @return EmailValidator object, or null if the email settings are incomplete
	 */
	protected EmailValidator createMailer(boolean saveCopy) {
		EmailValidator mailer = null;

		// getEmailSettings must return an account; its account name is used as the sender address.
		EmailAccount account = getEmailSettings();
		String host = account.getAddress();
		String userName = account.getAccountName();
		String userAddress = userName;
		int port = account.getPort();
		int timeout = account.getTimeout();

		// Only host and account name are required; port and timeout are passed through unchecked.
		if (host != null && host.length() != 0 && userName != null && userName.length() != 0) {
			mailer = new EmailValidator(host, port, userAddress, saveCopy, timeout);
			// Server and password are set only for SSL accounts; otherwise the mailer gets just
			// host, port, sender, copy flag and timeout.
			if (account.isUseSsl()) {
				mailer.setUseSsl(account.isUseSsl());
				mailer.setServer(account.getServer());
				mailer.setPassword(account.getPassword());
			}
		} else if (AbstractUserInterface.GetFrame() != null && showDialogs) {
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(messages, "email.error.text"), Message.Arg(messages, "warning"),
					JOptionPane.WARNING_MESSAGE);

			if (ui != null) {
				if (useGlobalSettings) {
					ui.DisplayNewPreferences(1);
				} else {
					ui.ShowProjectEmailSettings();
				}
			}
		}

		return mailer;
	}

	// ********************************************************************************************************************************************
	/**
	 * Address of a recipient and the resource key of its delivery status
	 */
	public class RecipientStatus {
		/**
		 * status holds one of the resource keys "invalid", "valid.unsent" or "valid.sent", not
		 * display text.
		 */
		public String address;
		public String status;

		public RecipientStatus(String address, String status) {
			this.address = address;
			this.status = status;
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Displays a dialog with a list of invalid recipient addresses and the
	 * status of the ones that were actually delivered.
	 */
	public class InvalidRecipientsDialog {

		/**
		 * All the work happens in the constructor, which blocks in a modal message dialog; it
		 * reads failedRecipients as it is at that moment.
		 */
		public InvalidRecipientsDialog() {

			// show an error message with the list of failed recipients
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), buildErrorPanel(), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}

		private JPanel buildErrorPanel() {
			JTable table = new JTable(new EmailTableModel(failedRecipients));

			JScrollPane scroller = new CustomScrollPane(table);
			// The table is shown in a scroll pane with a preferred size of 300 by 150.
			scroller.setPreferredSize(new Dimension(300, 150));

			GridBagLayout g = new GridBagLayout();
			JPanel panel = new JPanel(g);

			panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			String s = AbstractDialogBase.SetHTMLTags(messages.getString("email.error.text1"), false);
			JLabel label = new JLabel(s);

			// Components are added first and their constraints are then given straight to the
			// layout: row 0 the label, stretched horizontally only; row 1 the table, taking all
			// extra space.
			panel.add(label);
			panel.add(scroller);

			GridBagConstraints constraints;
			constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			g.addLayoutComponent(label, constraints);

			constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.fill = GridBagConstraints.BOTH;
			g.addLayoutComponent(scroller, constraints);

			return panel;
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Table model for the email list
	 */
	public class EmailTableModel extends AbstractTableModel {

		/**
		 * Keeps the passed list itself, so rows reflect that list's contents when the table reads
		 * them.
		 */
		private ArrayList mList;

		private String[] kColumnName = { "address", "status" };

		public EmailTableModel(ArrayList list) {
			mList = list;
		}

		public int getColumnCount() {
			return kColumnName.length;
		}

		public int getRowCount() {
			return mList.size();
		}

		@Override
		public String getColumnName(int iCol) {
			// Column headers are translated from the keys "address" and "status".
			return Message.Arg(messages, kColumnName[iCol]);
		}

		@Override
		public Class getColumnClass(int iCol) {
			return String.class;
		}

		public Object getValueAt(int iRow, int iCol) {

			// A null entry shows as empty cells in both columns.
			RecipientStatus rs = (RecipientStatus) mList.get(iRow);
			if (rs == null) {
				return null;
			}
			if (iCol == 0) {
				return rs.address;
			}
			// Column 0 shows the raw address; any other column translates the status key, which
			// throws MissingResourceException if the bundle lacks it.
			return messages.getString(rs.status);
		}
	}

	// ********************************************************************************************************************************************
	/**
	 * Sets whether dialogs are shown.
	 */
	public void setShowDialogs(boolean showDialogs) {
		// sendReport overwrites this value from the template's silent flag, so it matters only for
		// the other send paths or until the next report.
		this.showDialogs = showDialogs;
	}

	// ********************************************************************************************************************************************
	/**
	 * Returns the show dialogs flag.
	 * 
	 */
	public boolean isShowDialogs() {
		return showDialogs;
	}
}
