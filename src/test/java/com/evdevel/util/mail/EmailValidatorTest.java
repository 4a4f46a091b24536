/*
 * Sends mail through EmailValidator to a minimal SMTP server on a free local port and checks the
 * commands it recorded. Each test starts the server thread before send, then joins it for up to
 * ten seconds, and only after that reads its commands and message text. One test checks delivery
 * to every recipient that has an address. The other checks that choosing SSL means the server
 * never sees MAIL FROM.
 */
package com.evdevel.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.junit.Test;

import com.evdevel.util.contacts.AddressBookEntry;

/**
 * Reports and mails go out through an SMTP server; here one on this machine that records what
 * it is sent.
 */
public class EmailValidatorTest
{
	/** Answers one SMTP session and keeps the commands and the message text. */
	static class RecordingSmtpServer extends Thread
	{
		/**
		 * Port 0 lets the system choose a free port, which the tests read back through
		 * getLocalPort.
		 */
		final ServerSocket socket;
		/**
		 * Each command line as received, including DATA and QUIT but not the message lines. It is
		 * read by the test only after join.
		 */
		final List commands = new ArrayList();
		final StringBuilder data = new StringBuilder();

		RecordingSmtpServer() throws Exception
		{
			socket = new ServerSocket(0);
			// As a daemon, a server still blocked in accept cannot keep the JVM alive when send
			// fails before connecting.
			setDaemon(true);
		}

		public void run()
		{
			try (Socket s = socket.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				OutputStream out = s.getOutputStream();
				// The greeting goes first, since an SMTP client waits for it before its first
				// command.
				out.write("220 localhost\r\n".getBytes("US-ASCII"));
				String line;
				while ((line = in.readLine()) != null)
				{
					commands.add(line);
					String reply = "250 OK";
					// The 354 reply invites the message. Lines up to the lone "." go into data,
					// not commands, and the 250 written after the loop acknowledges the message.
					if (line.startsWith("DATA"))
					{
						out.write("354 go on\r\n".getBytes("US-ASCII"));
						while (!(line = in.readLine()).equals("."))
							data.append(line).append('\n');
					}
					else if (line.startsWith("QUIT"))
						reply = "221 bye";
					out.write((reply + "\r\n").getBytes("US-ASCII"));
					// Breaks only after the 221 reply is written, so the client sees its QUIT
					// answered.
					if (line.startsWith("QUIT"))
						break;
				}
			}
			catch (Exception e)
			{
				// the test sees what was recorded
			}
		}
	}

	@Test
	public void mailReachesEveryRecipient() throws Exception
	{
		RecordingSmtpServer server = new RecordingSmtpServer();
		server.start();

		AddressBookEntry contact = new AddressBookEntry();
		contact.setEmail("partner@example.org");
		ArrayList recipients = new ArrayList();
		recipients.add(new EmailRecipient(contact, "To"));
		// A contact with no e-mail set, added as Cc, must produce no RCPT. The bare string shows
		// that recipients may also be plain addresses.
		recipients.add(new EmailRecipient(new AddressBookEntry(), "Cc"));
		recipients.add("boss@example.org");

		// Security type 0 here, against the 1 of the SSL test.
		EmailValidator mail = new EmailValidator("127.0.0.1", server.socket.getLocalPort(), "me@example.org", false, 0);
		mail.setRecipients(recipients);
		mail.setSubject("Link report");
		mail.setBody("Your links are fine.");
		mail.send();
		// join waits at most ten seconds, so a client that never sends QUIT makes the asserts fail
		// instead of hanging.
		server.join(10000);

		assertTrue(server.commands.contains("MAIL FROM:<me@example.org>"));
		assertTrue(server.commands.contains("RCPT TO:<partner@example.org>"));
		assertTrue(server.commands.contains("RCPT TO:<boss@example.org>"));
		// Exactly two RCPT lines: the empty Cc contact adds none.
		assertEquals(2, countStartingWith(server.commands, "RCPT"));
		assertTrue(server.data.toString().contains("Subject: Link report"));
		assertTrue(server.data.toString().contains("Your links are fine."));
	}

	@Test
	public void withSslChosenTheMailIsNotSentInClear() throws Exception
	{
		RecordingSmtpServer server = new RecordingSmtpServer();
		server.start();

		// security type 1 is SSL in the e-mail settings
		EmailValidator mail = new EmailValidator("127.0.0.1", server.socket.getLocalPort(), "me@example.org", false, 1);
		ArrayList recipients = new ArrayList();
		recipients.add("boss@example.org");
		mail.setRecipients(recipients);
		mail.setSubject("Link report");
		mail.setBody("Your links are fine.");
		// send is expected to fail against a server that speaks no SSL. The exception is swallowed
		// so that the assert decides the test.
		try
		{
			mail.send();
		}
		catch (MessagingException e)
		{
			// the server here speaks no SSL
		}
		server.join(10000);

		// MAIL FROM is absent because no envelope was sent in clear before the handshake failed.
		assertFalse(server.commands.contains("MAIL FROM:<me@example.org>"));
	}

	/**
	 * Counts the RCPT commands. Entries are cast to String because the list is untyped.
	 */
	private static int countStartingWith(List lines, String prefix)
	{
		int n = 0;
		for (int i = 0; i < lines.size(); i++)
			if (((String) lines.get(i)).startsWith(prefix))
				n++;
		return n;
	}
}
