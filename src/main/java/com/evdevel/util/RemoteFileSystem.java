package com.evdevel.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The files of a remote server, reached over FTP or SFTP. Paths are relative to the folder the
 * session started in unless they begin with "/".
 */
public interface RemoteFileSystem
{
	void connect() throws Exception;

	boolean isConnected();

	void disconnect() throws Exception;

	void disconnectIfConnected();

	String getStatus();

	String getWorkingDirectory() throws Exception;

	void enterDirectory(String path) throws Exception;

	boolean changeDirectory(String path) throws Exception;

	void changeToParent() throws Exception;

	/** The entries (RemoteEntry) of the current folder, or of the named one. */
	ArrayList listFiles() throws Exception;

	ArrayList listFiles(String dirName) throws Exception;

	/** Makes the folder; false when it was there already. */
	boolean createDirectory(String path) throws Exception;

	void removeDirectory(String path) throws Exception;

	void deleteFile(String path) throws Exception;

	/** Sends a local file into the current folder, under customFileName when given. */
	void upload(File file, TransferOptions options, String customFileName) throws Exception;

	InputStream download(String path) throws Exception;

	void flush();
}
