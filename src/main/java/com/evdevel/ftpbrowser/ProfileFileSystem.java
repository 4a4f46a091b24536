package com.evdevel.ftpbrowser;

import com.evdevel.util.FTPException;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.RemoteFileSystem;
import com.evdevel.util.TransferOptions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The folders of an FTP profile's server (FTP, FTPES, FTPS or SFTP, through the profile's proxy),
 * reached with the FtpUploader that uploads to the same profile. It serves the remote file
 * browser, which lists and walks folders; it sends and fetches no files.
 */
public class ProfileFileSystem implements RemoteFileSystem
{
    private static final int kTimeoutSeconds = 30;

    private FtpUploader client;
    private boolean connected;

    public ProfileFileSystem(FtpProfile profile, ResourceBundle bundle)
    {
        client = new FtpUploader(null, profile, bundle, 1, 0, kTimeoutSeconds, kTimeoutSeconds, false);
    }

    public void connect() throws Exception
    {
        client.connect();
        connected = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void disconnect() throws Exception
    {
        connected = false;
        client.disconnect();
    }

    public void disconnectIfConnected()
    {
        if (!connected)
            return;
        try
        {
            disconnect();
        }
        catch (Exception e)
        {
            client.closeConnection();
        }
    }

    public String getStatus()
    {
        return client.getLastReply();
    }

    public String getWorkingDirectory() throws Exception
    {
        return client.getCurrentDirectory();
    }

    public void enterDirectory(String path) throws Exception
    {
        if (!client.changeDirectory(path))
            throw new FTPException(getStatus());
    }

    public boolean changeDirectory(String path) throws Exception
    {
        return client.changeDirectory(path);
    }

    public void changeToParent() throws Exception
    {
        enterDirectory("..");
    }

    public ArrayList listFiles() throws Exception
    {
        return client.listFiles(null);
    }

    public ArrayList listFiles(String dirName) throws Exception
    {
        return client.listFiles(dirName);
    }

    public boolean createDirectory(String path) throws Exception
    {
        return client.makeDirectory(null, path);
    }

    public void removeDirectory(String path) throws Exception
    {
        client.removeDirectory(path);
    }

    public void deleteFile(String path) throws Exception
    {
        client.deleteFile(path);
    }

    /** Not offered: the browser sends no files (FtpUploader does, for the uploads). */
    public void upload(File file, TransferOptions options, String customFileName) throws Exception
    {
        throw new UnsupportedOperationException("upload");
    }

    /** Not offered: the browser fetches no files. */
    public InputStream download(String path) throws Exception
    {
        throw new UnsupportedOperationException("download");
    }

    public void flush()
    {
    }
}
