package com.evdevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * File helpers: reading and writing text, copying, deleting, zipping, path checks and a lock
 * file that keeps a second process from doing the same work.
 */
public class FileUtils
{
	private static final String kInvalidCharacters = "\\/:*?\"<>|";

	/**
	 * A lock held on a file, so that only one process does the work the file stands for.
	 */
	public static class FileLock2
	{
		private final String path;
		private RandomAccessFile file;
		private FileLock lock;

		public FileLock2(String path)
		{
			this.path = path;
		}

		public String getPath()
		{
			return path;
		}

		/** Takes the lock; fails when another process holds it. */
		public synchronized void lock() throws IOException
		{
			if (lock != null)
				return;
			file = new RandomAccessFile(path, "rw");
			try
			{
				lock = file.getChannel().tryLock();
			}
			catch (OverlappingFileLockException e)
			{
				lock = null;
			}
			if (lock == null)
			{
				file.close();
				file = null;
				throw new IOException("locked by another process: " + path);
			}
		}

		public synchronized void unlock() throws IOException
		{
			if (lock != null)
				lock.release();
			if (file != null)
				file.close();
			lock = null;
			file = null;
		}
	}

	/** True when another process holds the lock on the file. */
	public static boolean isLocked(String path)
	{
		File f = new File(path);
		if (!f.exists())
			return false;
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"); FileChannel channel = raf.getChannel())
		{
			FileLock lock = channel.tryLock();
			if (lock == null)
				return true;
			lock.release();
			return false;
		}
		catch (OverlappingFileLockException e)
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// ---- names and paths --------------------------------------------------------------------

	public static String getInvalidCharacters()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < kInvalidCharacters.length(); i++)
			sb.append(i == 0 ? "" : " ").append(kInvalidCharacters.charAt(i));
		return sb.toString();
	}

	/** A name that is not empty and holds none of the characters file systems refuse. */
	public static boolean isValidFileName(String name)
	{
		if (name == null || name.trim().length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
			if (kInvalidCharacters.indexOf(name.charAt(i)) != -1 || name.charAt(i) < ' ')
				return false;
		return true;
	}

	private static File canonical(String path)
	{
		File f = new File(path);
		try
		{
			return f.getCanonicalFile();
		}
		catch (IOException e)
		{
			return f.getAbsoluteFile();
		}
	}

	public static boolean isSamePath(String path1, String path2)
	{
		return canonical(path1).equals(canonical(path2));
	}

	private static boolean isInside(File inner, File outer)
	{
		for (File f = inner.getParentFile(); f != null; f = f.getParentFile())
			if (f.equals(outer))
				return true;
		return false;
	}

	/** True when one of two different folders lies inside the other. */
	public static boolean pathsConflict(String path1, String path2)
	{
		File f1 = canonical(path1);
		File f2 = canonical(path2);
		return !f1.equals(f2) && (isInside(f1, f2) || isInside(f2, f1));
	}

	/** A new data folder is invalid inside the current one or around it. */
	public static boolean isInvalidDataFolder(String newFolder, String currentFolder)
	{
		return pathsConflict(newFolder, currentFolder);
	}

	/** An existing folder the program may write in. */
	public static boolean isValidFolder(File folder)
	{
		return folder != null && folder.isDirectory() && canWriteTo(folder);
	}

	/** True when a file can be created in the folder (tried, not guessed). */
	public static boolean canWriteTo(File folder)
	{
		try
		{
			if (folder == null || !folder.isDirectory())
				return false;
			File probe = File.createTempFile("wrt", ".tmp", folder);
			return probe.delete();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static URL toUrl(File file) throws MalformedURLException
	{
		return file.toURI().toURL();
	}

	public static URL toURL(File file) throws MalformedURLException
	{
		return toUrl(file);
	}

	public static URI toUri(File file)
	{
		return file.toURI();
	}

	/** Sets Unix permissions given in octal, such as "777"; nothing on other systems. */
	public static void setFilePermissions(File file, String octal)
	{
		int mode = Integer.parseInt(octal, 8);
		PosixFilePermission[] bits = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
			PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
			PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
		Set permissions = new HashSet();
		for (int i = 0; i < bits.length; i++)
			if ((mode & (1 << i)) != 0)
				permissions.add(bits[i]);
		try
		{
			Files.setPosixFilePermissions(file.toPath(), permissions);
		}
		catch (UnsupportedOperationException e)
		{
			// not a POSIX file system
		}
		catch (IOException e)
		{
			// the file keeps its permissions
		}
	}

	public static void chmod(File file, String octal)
	{
		setFilePermissions(file, octal);
	}

	/** Asks whether an existing file may be overwritten. */
	public static boolean confirmOverwrite(JFrame parent, ResourceBundle bundle)
	{
		return JOptionPane.showConfirmDialog(parent, Message.Arg(bundle, "file.overwrite"), Message.Arg(bundle, "confirm"),
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	// ---- reading and writing ----------------------------------------------------------------

	public static byte[] readBytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	/** The text of a UTF-8 file. */
	public static String readFile(File file) throws IOException
	{
		return new String(readBytes(file), StandardCharsets.UTF_8);
	}

	public static String readText(File file) throws IOException
	{
		return readFile(file);
	}

	public static String readFileAsString(File file) throws IOException
	{
		return readFile(file);
	}

	public static void writeToFile(byte[] data, File file) throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	/** Writes the text as UTF-8. */
	public static void writeFile(String path, String text) throws IOException
	{
		writeToFile(text.getBytes(StandardCharsets.UTF_8), new File(path));
	}

	public static void writeTextFile(String path, String text) throws IOException
	{
		writeFile(path, text);
	}

	/** True when the whole file is valid UTF-8. */
	public static boolean isUtf8(File file)
	{
		try
		{
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(readBytes(file)));
			return true;
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** True when the start of the file holds no NUL byte, as binary files do. */
	public static boolean isTextFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buf = new byte[8192];
			int n = in.read(buf);
			for (int i = 0; i < n; i++)
				if (buf[i] == 0)
					return false;
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// ---- copying and deleting ---------------------------------------------------------------

	/** Copies a file over any existing target; true when the target is there afterwards. */
	public static boolean copyFile(File from, File to) throws IOException
	{
		copyFile(from, to, true);
		return to.isFile();
	}

	/** Copies a file; an existing target is kept unless overwrite is set. */
	public static void copyFile(File from, File to, boolean overwrite) throws IOException
	{
		if (to.exists() && !overwrite)
			return;
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			copy(in, out);
		}
		to.setLastModified(from.lastModified());
	}

	/** Copies a folder with everything in it into the target folder. */
	public static void copyDirectory(File from, File to) throws IOException
	{
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory())
				copyDirectory(files[i], target);
			else
				copyFile(files[i], target);
		}
	}

	/** Deletes a file, or a folder with everything in it; true when it is gone. */
	public static boolean delete(File file)
	{
		if (file == null || !file.exists())
			return true;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		return file.delete();
	}

	public static boolean deleteDirectory(File folder)
	{
		return delete(folder);
	}

	public static boolean deleteFolder(File folder)
	{
		return delete(folder);
	}

	/** count plus the number of files in the folder and its subfolders (1 for a file). */
	public static int countFiles(File file, int count)
	{
		if (!file.isDirectory())
			return count + 1;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			count = countFiles(files[i], count);
		return count;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	// ---- zip --------------------------------------------------------------------------------

	/** Adds a file to the zip under its own name. */
	public static void addToZip(ZipOutputStream zip, File file) throws IOException
	{
		addEntry(zip, file, file.getName());
	}

	/**
	 * Adds a file or folder to the zip under its path relative to baseDir ("/" separated). The
	 * entry name is prefixed by prefix when one is given.
	 */
	public static void addToZip(String fileName, ZipOutputStream zip, String baseDir, String prefix) throws IOException
	{
		File file = new File(fileName);
		if (!file.isAbsolute() && baseDir != null)
			file = new File(baseDir, fileName);
		String name = relativeName(file, baseDir);
		if (prefix != null && prefix.length() > 0)
			name = prefix + (prefix.endsWith("/") ? "" : "/") + name;
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				addToZip(files[i].getAbsolutePath(), zip, baseDir, prefix);
		}
		else
			addEntry(zip, file, name);
	}

	/** Adds a file to the zip under its path relative to baseDir. */
	public static void addFileToZip(ZipOutputStream zip, File file, String baseDir) throws IOException
	{
		addEntry(zip, file, relativeName(file, baseDir));
	}

	private static String relativeName(File file, String baseDir)
	{
		String path = file.getAbsolutePath();
		if (baseDir != null)
		{
			String base = new File(baseDir).getAbsolutePath();
			if (path.startsWith(base + File.separator))
				path = path.substring(base.length() + 1);
			else
				path = file.getName();
		}
		else
			path = file.getName();
		return path.replace(File.separatorChar, '/');
	}

	private static void addEntry(ZipOutputStream zip, File file, String name) throws IOException
	{
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		try (InputStream in = new FileInputStream(file))
		{
			copy(in, zip);
		}
		zip.closeEntry();
	}

	/** Unpacks a zip file into a folder. */
	public static void unzip(String zipFile, String destDir) throws IOException
	{
		File dest = new File(destDir);
		File root = canonical(destDir);
		try (ZipFile zip = new ZipFile(zipFile))
		{
			for (Enumeration e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				File target = new File(dest, entry.getName());
				File real = canonical(target.getPath());
				if (!real.equals(root) && !isInside(real, root))
					throw new IOException("entry outside destination folder: " + entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
				{
					copy(in, out);
				}
			}
		}
	}
}
