package com.evdevel.ui;

import com.evdevel.linkmanager.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the main window behind the licence (as MainWindowStartTest does), opens its menu items
 * without waiting on their modal dialogs, and finds the windows and controls they show.
 */
public class MainWindowDriver
{
    public final File dataFolder;
    private final Preferences prefs = Preferences.userNodeForPackage(Application.class);
    private final String savedFolder;

    public MainWindowDriver() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-dialogs").toFile();
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application application = Application.GetInstance();
        if (!application.Init(new String[0]))
            throw new IllegalStateException("not started");
        application.start();
        edt(null);
    }

    /** Runs the task on the event thread and waits for it; null only waits for pending events. */
    public static void edt(Runnable task) throws Exception
    {
        SwingUtilities.invokeAndWait(task != null ? task : new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /**
     * Whether every thread that shows a dialog has got to wait in it. A modal dialog shown off the
     * event thread and closed after it shows but before its caller waits in it leaves the caller
     * waiting for good (Dialog.show takes the close only from then on), so a dialog is closed or
     * answered only while this holds.
     */
    public static boolean dialogCallersWait()
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
            {
                if ("java.awt.WaitDispatchSupport".equals(frame.getClassName()) && "enter".equals(frame.getMethodName()))
                    break;
                if ("java.awt.Dialog".equals(frame.getClassName()) && "show".equals(frame.getMethodName()))
                    return false;
            }
        return true;
    }

    /** Disposes the dialogs shown in that time (quick launch, questions about a new project). */
    public static void closeDialogs(long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            edt(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && dialogCallersWait())
                            w.dispose();
                }
            });
            Thread.sleep(100);
        }
    }

    /** Makes and opens a new project, as the new-project wizard does, closing its questions. */
    public static void newProject(String name) throws Exception
    {
        Thread closer = new Thread()
        {
            public void run()
            {
                try
                {
                    while (!isInterrupted())
                        closeDialogs(200);
                }
                catch (Exception e)
                {
                    // stopped
                }
            }
        };
        closer.setDaemon(true);
        closer.start();
        try
        {
            Application.SetNewProject(name, "localhost/index.html", new java.util.Vector(), 0, false, false);
            Thread.sleep(1500);
        }
        finally
        {
            closer.interrupt();
            closer.join(5000);
        }
    }

    /** Clicks the main window's menu item of that text later on the event thread. */
    public static void clickMenu(String text)
    {
        for (int i = 0; i < AbstractUserInterface.GetFrame().getJMenuBar().getMenuCount(); i++)
        {
            final JMenuItem item = find(AbstractUserInterface.GetFrame().getJMenuBar().getMenu(i), text);
            if (item != null)
            {
                click(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static JMenuItem find(JMenu menu, String text)
    {
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            JMenuItem item = menu.getItem(i);
            if (item instanceof JMenu && find((JMenu) item, text) != null)
                return find((JMenu) item, text);
            if (item != null && text.equals(item.getText()))
                return item;
        }
        return null;
    }

    /** Clicks the button later on the event thread, so a modal dialog it opens does not block. */
    public static void click(final AbstractButton button)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                button.doClick();
            }
        });
    }

    /**
     * The shown window holding a component of that type, its caller waiting in it; waits up to 20 s.
     * It is looked for on the event thread, so a window filled there is not taken half built.
     */
    public static Window waitForWindow(final Class type) throws Exception
    {
        final Window[] found = new Window[1];
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            edt(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                        if (found[0] == null && w.isShowing() && (type.isInstance(w) || find(w, type) != null) && dialogCallersWait())
                            found[0] = w;
                }
            });
            if (found[0] != null)
                return found[0];
            Thread.sleep(100);
        }
        throw new AssertionError("no window with " + type.getName());
    }

    /** The shown dialog of that title; waits up to 20 s. */
    public static Window waitForTitle(String title) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
                    return w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Adds the text fields under the container, in their order, to the list. */
    public static void textFields(Container container, java.util.List fields)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof javax.swing.JTextField)
                fields.add(c);
            else if (c instanceof Container)
                textFields((Container) c, fields);
        }
    }

    /** The first component of that type under the container, or null. */
    public static Component find(Container container, Class type)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
                return c;
            if (c instanceof Container && find((Container) c, type) != null)
                return find((Container) c, type);
        }
        return null;
    }

    /** The showing combo box under the container whose first item is that text, or null. */
    public static JComboBox combo(Component c, String first)
    {
        if (c instanceof JComboBox && c.isShowing() && ((JComboBox) c).getItemCount() > 0
                && first.equals(String.valueOf(((JComboBox) c).getItemAt(0))))
            return (JComboBox) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (combo(child, first) != null)
                    return combo(child, first);
        return null;
    }

    /** The button of that text under the container, or null. */
    public static AbstractButton button(Container container, String text)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            if (c instanceof Container && button((Container) c, text) != null)
                return button((Container) c, text);
        }
        return null;
    }

    /** Closes every window and the application's storage, and restores the data folder setting. */
    public void close() throws Exception
    {
        edt(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }
}
