package com.evdevel.ftpbrowser.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.FileEntry;
import com.evdevel.util.Message;
import com.evdevel.util.RemoteEntry;
import com.evdevel.util.RemoteFileSystem;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base of the remote file browser's views. The current path is a list of FileEntry from the root
 * entry ("/") down to the shown folder; the entries of that folder are read from the remote file
 * system in the background and handed to the view through setChildren.
 */
public abstract class FilesPanelBase
{
    protected JDialog parentDialog;
    protected RemoteFileSystem fileSystem;
    protected ArrayList currentPath;
    protected ArrayList childEntries = new ArrayList();

    private boolean navigationEnabled = true;
    private volatile boolean loading = false;

    public abstract JComponent getComponent();

    /** Shows the folder at the path and reads its entries. */
    public abstract void setPath(ArrayList path);

    public abstract void setPathAndChildren(ArrayList path, ArrayList children);

    /** Shows the entries (FileEntry) of the current folder. */
    public abstract void setChildren(ArrayList children);

    public abstract void removeLastPathElement();

    public ArrayList getCurrentPath()
    {
        return currentPath;
    }

    /** Reads the current folder again. */
    public void refresh()
    {
        loadDirectory(getPathString(currentPath));
    }

    /**
     * The root entry's own name is left out: root, "pub", "docs" gives "/pub/docs", the root
     * alone "/".
     */
    public static String getPathString(ArrayList path)
    {
        if (path == null || path.size() <= 1)
            return "/";
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < path.size(); i++)
            sb.append('/').append(((FileEntry) path.get(i)).GetName());
        return sb.toString();
    }

    /** The path list of a folder path such as "/pub/docs", from the root entry down. */
    public static ArrayList toPath(String folder)
    {
        ArrayList path = new ArrayList();
        path.add(new RemoteFileEntry(new RemoteEntry("/", true, 0)));
        if (folder != null)
            for (String name : folder.split("/"))
                if (name.length() > 0)
                    path.add(new RemoteFileEntry(new RemoteEntry(name, true, 0)));
        return path;
    }

    /**
     * Reads the folder's entries in the background and shows them. A null path reads the current
     * path as it stands once the caller's event has been handled, so a view may set its new path
     * right after asking.
     */
    protected void loadDirectory(final String path)
    {
        loading = true;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final String folder = path != null ? path : getPathString(currentPath);
                new BackgroundTask()
                {
                    public void run()
                    {
                        ArrayList entries = null;
                        Exception failure = null;
                        try
                        {
                            entries = toFileEntries(fileSystem.listFiles(folder));
                        }
                        catch (Exception e)
                        {
                            failure = e;
                        }
                        showEntries(folder, entries, failure);
                    }
                }.start();
            }
        });
    }

    private void showEntries(final String folder, final ArrayList entries, final Exception failure)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                loading = false;
                if (failure != null)
                {
                    AbstractApplication.log(Level.INFO, "Could not list the remote folder " + folder, failure);
                    JOptionPane.showMessageDialog(parentDialog, folder + ": " + failure.getMessage(),
                            Message.Arg(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // the tree changes below must not count as the user's navigation
                navigationEnabled = false;
                try
                {
                    childEntries = entries;
                    setChildren(entries);
                }
                finally
                {
                    navigationEnabled = true;
                }
            }
        });
    }

    private static ArrayList toFileEntries(ArrayList remoteEntries)
    {
        ArrayList entries = new ArrayList();
        if (remoteEntries != null)
            for (Object o : remoteEntries)
                entries.add(new RemoteFileEntry((RemoteEntry) o));
        return entries;
    }

    /** False while the view is being filled, so its selection changes open nothing. */
    protected boolean isNavigationEnabled()
    {
        return navigationEnabled;
    }

    /** A folder may be opened unless one is still being read. */
    protected boolean canNavigate(String path)
    {
        return path != null && !loading;
    }

    public static Icon getFolderIcon()
    {
        return UIManager.getIcon("FileView.directoryIcon");
    }

    public static Icon getFileIcon()
    {
        return UIManager.getIcon("FileView.fileIcon");
    }

    /** A remote entry as the views show it. */
    static class RemoteFileEntry implements FileEntry
    {
        private RemoteEntry entry;

        RemoteFileEntry(RemoteEntry entry)
        {
            this.entry = entry;
        }

        public String GetName()
        {
            return entry.getName();
        }

        public boolean IsFolder()
        {
            return entry.isDirectory();
        }

        public boolean IsSymbolicLink()
        {
            return false;
        }

        public boolean IsFile()
        {
            return !entry.isDirectory();
        }

        public long GetSize()
        {
            return entry.getSize();
        }

        public long GetTime()
        {
            return 0;
        }

        public boolean equals(Object o)
        {
            return o instanceof RemoteFileEntry && GetName().equals(((RemoteFileEntry) o).GetName())
                    && IsFolder() == ((RemoteFileEntry) o).IsFolder();
        }

        public int hashCode()
        {
            return GetName().hashCode();
        }

        public String toString()
        {
            return GetName();
        }
    }
}
