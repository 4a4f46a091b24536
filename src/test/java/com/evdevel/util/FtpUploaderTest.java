/*
 * MemoryFtpServer is a daemon thread that answers one FTP control session on loopback, holding
 * made folders and stored files in synchronized collections. The test reads these collections
 * after joining the thread. Each test points FtpUploader at the server's port in passive mode,
 * then connects and, where it uploads, disconnects. Checks are made on the remote path the
 * uploader reports and on what the server kept, and a refused password must raise FTPException.
 */
package com.evdevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Reports and backups are uploaded to FTP servers; here one on this machine that keeps the
 * folders made and the files stored (passive mode).
 */
public class FtpUploaderTest
{
	/** Answers one FTP session in memory. */
	static class MemoryFtpServer extends Thread
	{
		/**
		 * The server listens on a free loopback port with a backlog of 5; the tests read the port
		 * from here.
		 */
		final ServerSocket socket;
		/**
		 * Both collections are synchronized because the server thread writes them while the test
		 * thread reads them.
		 */
		final Set folders = Collections.synchronizedSet(new HashSet());
		final Map files = Collections.synchronizedMap(new HashMap());
		/**
		 * The working folder starts at root; a test may set it before start() to act as the login
		 * folder.
		 */
		private String cwd = "/";

		MemoryFtpServer() throws Exception
		{
			socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			folders.add("/");
			setDaemon(true);
		}

		private String resolve(String path)
		{
			// A relative path is appended to cwd, and a trailing slash is dropped except on root:
			// with cwd "/reports", the argument "2024/" becomes "/reports/2024".
			String p = path.startsWith("/") ? path : (cwd.endsWith("/") ? cwd : cwd + "/") + path;
			return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
		}

		private static void reply(OutputStream out, String text) throws Exception
		{
			// FTP replies end in CRLF, in ASCII.
			out.write((text + "\r\n").getBytes("US-ASCII"));
			out.flush();
		}

		public void run()
		{
			// Only one connection is accepted, so each server instance serves a single session.
			try (Socket s = socket.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				OutputStream out = s.getOutputStream();
				ServerSocket data = null;
				reply(out, "220 ready");
				String line;
				while ((line = in.readLine()) != null)
				{
					// The command is split at its first space: "PASS pw" gives PASS and pw, and
					// "QUIT" gives an empty argument.
					String cmd = line.indexOf(' ') == -1 ? line : line.substring(0, line.indexOf(' '));
					String arg = line.indexOf(' ') == -1 ? "" : line.substring(line.indexOf(' ') + 1);
					if (cmd.equals("USER"))
						reply(out, "331 password");
					else if (cmd.equals("PASS"))
						reply(out, arg.equals("pw") ? "230 in" : "530 no");
					else if (cmd.equals("PWD"))
						reply(out, "257 \"" + cwd + "\"");
					else if (cmd.equals("CWD"))
					{
						String target = resolve(arg);
						// CWD succeeds only into a folder already made, so the uploader has to MKD
						// the missing ones.
						if (folders.contains(target))
						{
							cwd = target;
							reply(out, "250 ok");
						}
						else
							reply(out, "550 no such folder");
					}
					else if (cmd.equals("MKD"))
					{
						// MKD records the path without checking that its parent exists.
						folders.add(resolve(arg));
						reply(out, "257 made");
					}
					else if (cmd.equals("TYPE"))
						reply(out, "200 type");
					else if (cmd.equals("PASV"))
					{
						data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
						int p = data.getLocalPort();
						// The port is sent as high and low bytes: 50000 gives 195,80, since 195 *
						// 256 + 80 = 50000.
						reply(out, "227 Entering Passive Mode (127,0,0,1," + (p / 256) + "," + (p % 256) + ")");
					}
					else if (cmd.equals("STOR"))
					{
						reply(out, "150 send");
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						// The loop reads until the client closes the data connection; the
						// listening socket is then closed, so each STOR needs a fresh PASV.
						try (Socket d = data.accept(); InputStream din = d.getInputStream())
						{
							byte[] buf = new byte[4096];
							int n;
							while ((n = din.read(buf)) != -1)
								content.write(buf, 0, n);
						}
						data.close();
						// The file is kept under its resolved path, with its content decoded as
						// UTF-8.
						files.put(resolve(arg), new String(content.toByteArray(), "UTF-8"));
						reply(out, "226 stored");
					}
					else if (cmd.equals("QUIT"))
					{
						reply(out, "221 bye");
						// Leaving the loop ends the session, and the try block closes the control
						// socket.
						break;
					}
					else
						reply(out, "502 not here");
				}
			}
			catch (Exception e)
			{
				// the test sees what was stored
			}
		}
	}

	@Test
	public void aFolderIsUploadedIntoTheRemoteFolderItMakes() throws Exception
	{
		MemoryFtpServer server = new MemoryFtpServer();
		server.start();
		File local = Files.createTempDirectory("ftpup").toFile();
		Files.write(new File(local, "report.html").toPath(), "<html>links</html>".getBytes("UTF-8"));
		File pages = new File(local, "pages");
		pages.mkdir();
		Files.write(new File(pages, "p1.html").toPath(), "page one".getBytes("UTF-8"));

		// The remote folder is relative, so from the login folder "/" it becomes "/reports/2024".
		FtpUploader uploader = new FtpUploader(local.getPath(), "127.0.0.1", server.socket.getLocalPort(), "reports/2024", "user", "pw",
			FtpProfile.kPassiveMode, null, 1, 0, 10, 10);
		uploader.connect();
		assertEquals("/reports/2024", uploader.getRemotePath());
		uploader.upload();
		uploader.disconnect();
		// The join waits, for up to 10 s, for the session to end at QUIT before the maps are read.
		server.join(10000);

		// The local "pages" subfolder must have been made under the remote folder, with its file
		// stored inside it.
		assertTrue(server.folders.contains("/reports/2024/pages"));
		assertEquals("<html>links</html>", server.files.get("/reports/2024/report.html"));
		assertEquals("page one", server.files.get("/reports/2024/pages/p1.html"));
	}

	@Test
	public void anAbsoluteRemoteFolderIsMadeFromTheRootWhenTheLoginFolderIsAHome() throws Exception
	{
		MemoryFtpServer server = new MemoryFtpServer();
		// The server starts in /home/user, so the absolute remote path must still be made from the
		// root, not under the home folder.
		server.folders.add("/home/user");
		server.cwd = "/home/user";
		server.start();
		FtpUploader uploader = new FtpUploader(".", "127.0.0.1", server.socket.getLocalPort(), "/reports/2024", "user", "pw",
			FtpProfile.kPassiveMode, null, 1, 0, 10, 10);
		uploader.connect();
		assertEquals("/reports/2024", uploader.getRemotePath());
		uploader.disconnect();
		server.join(10000);
		assertTrue(server.folders.contains("/reports/2024"));
	}

	@Test(expected = FTPException.class)
	public void aRefusedLoginFails() throws Exception
	{
		MemoryFtpServer server = new MemoryFtpServer();
		server.start();
		// The wrong password gets 530, and connect turns that reply into FTPException.
		new FtpUploader(".", "127.0.0.1", server.socket.getLocalPort(), "", "user", "wrong", FtpProfile.kPassiveMode, null, 1, 0, 10, 10)
			.connect();
	}
}
