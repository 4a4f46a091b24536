package com.evdevel.util.mail;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends an e-mail through an SMTP server: the sender, the recipients (EmailRecipient objects
 * with their kind, or plain addresses, which go to "To"), a subject, a body and attachments.
 * The security type is the settings' one: 0 none, 1 SSL, 2 TLS (STARTTLS). The SSL flag holds
 * the settings' "server requires authentication": with it on the user (the sender when none is
 * set) logs in with the password.
 */
public class EmailValidator
{
	private final String server;
	private final int port;
	private final String from;
	private final boolean saveCopy;
	private final int securityType;
	private String accountName;
	private String user;
	private String password;
	private boolean useSsl;
	private boolean useAuth;
	private ArrayList recipients = new ArrayList();
	private String subject = "";
	private String body = "";
	private String bodyText = "";
	private String link;
	private File[] attachments;

	public EmailValidator(String server, int port, String from, boolean saveCopy, int securityType)
	{
		this.server = server;
		this.port = port;
		this.from = from;
		this.saveCopy = saveCopy;
		this.securityType = securityType;
	}

	/** The account that logs in to the server (the settings keep it as the e-mail "server"). */
	public void setServer(String user)
	{
		setUser(user);
	}

	/** The sender's name shown with the address. */
	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setUseSsl(boolean useSsl)
	{
		this.useSsl = useSsl;
	}

	public void setUseAuth(boolean useAuth)
	{
		this.useAuth = useAuth;
	}

	/** True when the sender asked for a copy to be kept. */
	public boolean isSaveCopy()
	{
		return saveCopy;
	}

	/** EmailRecipient objects or address strings. */
	public void setRecipients(ArrayList recipients)
	{
		this.recipients = recipients == null ? new ArrayList() : recipients;
	}

	public void setSubject(String subject)
	{
		this.subject = subject == null ? "" : subject;
	}

	public void setBody(String body)
	{
		bodyText = body == null ? "" : body;
		this.body = bodyText + (link == null ? "" : System.getProperty("line.separator") + link);
	}

	/** A link to the report, sent at the end of the body in place of the report file. */
	public void setLink(String link)
	{
		this.link = link == null || link.length() == 0 ? null : link;
		setBody(bodyText);
	}

	public void setMessage(String message)
	{
		setBody(message);
	}

	/** The text sent to the recipients. */
	public void setTo(String text)
	{
		setBody(text);
	}

	public void setAttachments(File[] attachments)
	{
		this.attachments = attachments;
	}

	/** Sends the body as plain text, with the attachments. */
	public void send() throws MessagingException, UnsupportedEncodingException
	{
		send(true);
	}

	/** Sends the body as plain text or as HTML, with the attachments. */
	public void send(boolean plainText) throws MessagingException, UnsupportedEncodingException
	{
		Transport.send(buildMessage(body, !plainText, attachments));
	}

	/** Sends the body with the attachments. */
	public void sendAttachment() throws MessagingException, UnsupportedEncodingException
	{
		send(true);
	}

	/** Sends the given text as the body, as HTML when asked, with the given attachments. */
	public void sendBody(String text, boolean html, File[] files) throws MessagingException, UnsupportedEncodingException
	{
		Transport.send(buildMessage(text, html, files));
	}

	/** Sends the content of an HTML file as the body, with the given attachments. */
	public void sendHtmlFile(String fileName, boolean withAttachments, File[] files) throws MessagingException, IOException
	{
		String html = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		Transport.send(buildMessage(html, true, withAttachments && files == null ? attachments : files));
	}

	private Session createSession()
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		props.put("mail.smtp.port", Integer.toString(port));
		final String login = user != null && user.length() > 0 ? user : from;
		boolean auth = useAuth || (useSsl && password != null);
		if (securityType == 1)
			props.put("mail.smtp.ssl.enable", "true");
		else if (securityType == 2)
			props.put("mail.smtp.starttls.enable", "true");
		if (!auth)
			return Session.getInstance(props);
		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props, new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(login, password == null ? "" : password);
			}
		});
	}

	private MimeMessage buildMessage(String text, boolean html, File[] files) throws MessagingException, UnsupportedEncodingException
	{
		MimeMessage msg = new MimeMessage(createSession());
		msg.setFrom(accountName != null && accountName.length() > 0 && !accountName.equals(from) ? new InternetAddress(from, accountName,
			"UTF-8") : new InternetAddress(from));
		for (Iterator it = recipients.iterator(); it.hasNext();)
		{
			Object r = it.next();
			String address;
			Message.RecipientType type = Message.RecipientType.TO;
			if (r instanceof EmailRecipient)
			{
				address = ((EmailRecipient) r).getAddress();
				String kind = ((EmailRecipient) r).getRecipientType();
				if ("Cc".equalsIgnoreCase(kind))
					type = Message.RecipientType.CC;
				else if ("Bcc".equalsIgnoreCase(kind))
					type = Message.RecipientType.BCC;
			}
			else
				address = r == null ? null : r.toString();
			if (address == null || address.trim().length() == 0)
				continue;
			Address[] parsed = InternetAddress.parse(address.replace(';', ','));
			msg.addRecipients(type, parsed);
		}
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		String subtype = html ? "html" : "plain";
		if (files == null || files.length == 0)
			msg.setText(text, "UTF-8", subtype);
		else
		{
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text, "UTF-8", subtype);
			multipart.addBodyPart(textPart);
			for (int i = 0; i < files.length; i++)
			{
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.setDataHandler(new DataHandler(new FileDataSource(files[i])));
				filePart.setFileName(files[i].getName());
				multipart.addBodyPart(filePart);
			}
			msg.setContent(multipart);
		}
		msg.saveChanges();
		return msg;
	}
}
