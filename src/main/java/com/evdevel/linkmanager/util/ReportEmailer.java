/*
 * Emails finished reports, either as body text or as an attachment, using SMTP settings taken from
 * the application-wide storage or from the project's own settings. sendMessage sends the report
 * and logs success. getEmailSettings builds the account, and createAttachment picks the file to
 * attach. Notification mail goes to a fixed recipient.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.AbstractEmailer;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.mail.EmailValidator;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

public class ReportEmailer extends AbstractEmailer
{
   public static final String sendTextInBodyKey = "SendEmailTextInBody";
   public static final boolean enabledByDefault = true;
   private static final String defaultRecipient = "support@mailhost.example";

   /**
    * Sets inherited fields: the send-text-in-body flag starts as true, with its key
    * sendTextInBodyKey.
    */
   public ReportEmailer(Project aProject)
   {
      super(aProject);
      storedFlag = enabledByDefault;
      storageKey = sendTextInBodyKey;
   }


   /**
    * The same success message is logged for both modes. Because it is logged only after the send
    * call returns, any exception from the sender skips the log and reaches the caller.
    */
   @Override
   protected void sendMessage(
      EmailValidator emailSender,
      AbstractReportTemplate report,
      boolean sendTextInBody,
      AbstractProject project)
      throws AuthenticationFailedException,
         SendFailedException,
         UnsupportedEncodingException,
             FileNotFoundException,
             MessagingException
   {
       if (sendTextInBody)
       {
           emailSender.sendBody(report.getBodyText(), false, null);
           userLogger.log(0, 0, Message.Arg(messages,
              "emailer.notify.sent.ok", report.getTitle(),
              getRecipientsText(report, project)));
       }
       else
       {
           emailSender.sendAttachment();
           userLogger.log(0, 0, Message.Arg(messages,
           "emailer.notify.sent.ok", report.getTitle(), getRecipientsText(report, project)));
       }
   }

   /**
    * The project setting ProjectEmail.UseGlobalEmailForReports, which defaults to true, chooses
    * the application storage or the project database as the source. Each branch reads server, port
    * and sender. Credentials are read and decrypted only when its auth flag is set.
    */
   @Override
   protected EmailAccount getEmailSettings()
   {
		EmailAccount emailSettings = new EmailAccount();
		ProjectSettings2 settings = project.getDatabase();
		//Check if use global or project specific settings
		useGlobalSettings = settings.getBoolean("ProjectEmail.UseGlobalEmailForReports", true);
		try
		{
			if (useGlobalSettings)
			{
				//Get global settings
				ApplicationStorage aStorage = Application.GetApplicationStorage();
				emailSettings.setAddress(aStorage.getString("Email.SMTPServer", ""));
				emailSettings.setPort(aStorage.getInt("Email.SMTPPort", 25));
				emailSettings.setAccountName(aStorage.getString("Email.SMTPSender", ""));
				emailSettings.setTimeout(aStorage.getInt("Email.Security.Type", 0));
				boolean useemailauth = aStorage.getBoolean("UseEmailAuth", false);
				if (useemailauth)
				{
					emailSettings.setUseSsl(useemailauth);
					emailSettings.setServer(aStorage.getString("EmailUser", ""));

					emailSettings.setPassword(
						PasswordCipher.decrypt(aStorage.getString("EmailPass", "")));
				}
			}
			else
			{
				//Get project settings
				emailSettings.setAddress(settings.getString("ProjectEmail.EmailSMTP", ""));
				emailSettings.setPort(settings.getInt("ProjectEmail.SMTPPort", 25));
				emailSettings.setAccountName(settings.getString("ProjectEmail.SMTPSender", ""));
				emailSettings.setTimeout(settings.getInt("ProjectEmail.SecurityType", 0));
				boolean useemailauth = settings.getBoolean("ProjectEmail.UseEmailAuth", false);
				if (useemailauth)
				{
					emailSettings.setUseSsl(useemailauth);
					emailSettings.setServer(settings.getString("ProjectEmail.EmailUser", ""));
					emailSettings.setPassword(
						PasswordCipher.decrypt(settings.getString("projectEmail.EmailPassword", "")));
				}
			}
		}
		catch (Exception e)
		{
			AbstractApplication.log(
				Level.WARNING,
				Message.Arg(messages, "decryption.error"),
				e);
			userLogger.log(
				1,
				0,
				Message.Arg(messages, "decryption.error"));
		}
		return emailSettings;
   }

   /**
    * No existence check is made here, so the returned file may not exist.
    */
   @Override
   protected java.io.File createAttachment(AbstractReportTemplate report)
      throws Exception
   {
      java.io.File file_attachments = null;

      // Archived reports attach the archive file, others the written report file.
      if (!report.isArchiveAttachment())
      {
         file_attachments =  new java.io.File(report.getReportFilePath());
      }
      else
      {
         file_attachments =  report.getArchiveFile();
      }
      
      return file_attachments; 
   }

   /**
    * Ignores the project and report and always returns the defaultRecipient constant.
    */
   @Override
   protected String getRecipientAddress()
   {
      return defaultRecipient;
   }
}
