/*
 * Starts the full application with a layout, a last-chosen layout name and a last project already
 * stored, checks the main window it opens, then drives the layout manager through its modal
 * dialogs. setUp points the application's data folder preference at a new temporary folder and
 * sets English, and tearDown closes the project, disposes every window on the event thread, closes
 * the storage and puts the preference back as it was. The test thread never blocks on a modal
 * dialog: waitFor polls until the dialog shows, click finds a button by its text on the event
 * thread, and the press itself is queued with invokeLater.
 */
package com.evdevel.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 18 behind the licence: the layout chosen last shows at start with the project open at the
 * last close, whose views change their tables on the event thread, and a project opens in it; a
 * layout added in the layout manager of the main window's menu, as a user adds it (add, the
 * reports it shows, its name, OK), is stored and read back by the program.
 */
public class LayoutManagerTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /**
     * A fresh temporary folder for each test, used as the application's data folder.
     */
    private File dataFolder;
    /**
     * The preference value found before the test, or null when it was unset; tearDown restores it
     * or removes the key.
     */
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-layout").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // English is set before InitLanguage, so the bundle texts looked up below match the texts
        // the window shows.
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
    }

    @After
    public void tearDown() throws Exception
    {
        if (AbstractApplication.GetCurrentProject() != null)
            AbstractApplication.GetCurrentProject().closeProject();
        // invokeAndWait keeps tearDown from going on until every window and frame has been
        // disposed on the event thread.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
        // The storage is closed after the windows, and the preference is restored last, so later
        // runs read their own folder again.
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void theLastLayoutShowsAtStartAndALayoutAddedInTheLayoutManagerIsStored() throws Exception
    {
        Application application = Application.GetInstance();
        // Init with no arguments must succeed before any of the storage calls below.
        assertTrue(application.Init(new String[0]));
        // the layout of four reports chosen before: domains, backlinks, link texts, keyword analysis
        Vector four = new Vector();
        // The layout's report set holds modes 0, 2, 5 and 6; the checks after the start expect
        // four tabs, the fourth titled with the keyword analysis text.
        four.add(new Layout("Four reports", new HashSet(Arrays.asList(0, 2, 5, 6))));
        // The argument true is passed on this first storage access; later calls use the plain
        // getter.
        AbstractApplication.GetApplicationStorage(true).saveLayouts(four);
        AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout", "Four reports");
        // the project open when the program was closed, which the start opens again
        AbstractApplication.GetApplicationStorage().saveLastProject("Last");
        // a table header of the shown window that changes off the event thread while Swing paints it
        final Set offEventThread = Collections.synchronizedSet(new HashSet());
        // The replacement repaint manager records the thread name for each dirty region added to a
        // showing table header off the event thread, then repaints as usual; the set is
        // synchronized because any thread may call it.
        RepaintManager.setCurrentManager(new RepaintManager()
        {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
            {
                if (c instanceof JTableHeader && c.isShowing() && !SwingUtilities.isEventDispatchThread())
                    offEventThread.add(Thread.currentThread().getName());
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        application.start();
        // Polls every 100 ms for up to 20 s until the frame exists and is visible.
        long shown = System.currentTimeMillis() + 20000;
        while ((AbstractUserInterface.GetFrame() == null || !AbstractUserInterface.GetFrame().isVisible())
            && System.currentTimeMillis() < shown)
            Thread.sleep(100);
        assertTrue("the main window is shown", AbstractUserInterface.GetFrame().isVisible());
        assertEquals("Last", AbstractApplication.GetCurrentProject().getProjectName());
        // An empty set prints as "[]", so this asserts that no header repaint was requested off
        // the event thread during the start.
        assertEquals("[]", offEventThread.toString());
        JTabbedPane tabs = UserInterface.getInstance(null).GetReportTabPane();
        assertEquals(4, tabs.getTabCount());
        assertEquals(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis"), tabs.getTitleAt(3));
        // a project opens in it
        MainWindowDriver.newProject("Layout");
        assertTrue(AbstractApplication.GetCurrentProject().isOpen());

        final String managerText = Message.Arg(AbstractApplication.getResourceBundle(), "layout.manager");
        final JMenuItem[] item = new JMenuItem[1];
        // Polls for up to 20 s; each pass, on the event thread, closes a shown quick launch dialog
        // and then searches every menu of the frame's menu bar for the item with the layout
        // manager text.
        long end = System.currentTimeMillis() + 20000;
        while (item[0] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    closeQuickLaunch();
                    JMenuBar bar = AbstractUserInterface.GetFrame() == null ? null : AbstractUserInterface.GetFrame().getJMenuBar();
                    for (int i = 0; bar != null && i < bar.getMenuCount() && item[0] == null; i++)
                        item[0] = findItem(bar.getMenu(i), managerText);
                }
            });
        }
        assertNotNull("the layout manager is in the menus", item[0]);

        // the layout manager and its dialogs are modal: they are opened later and driven from here
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                item[0].doClick();
            }
        });
        JDialog manager = waitFor(LayoutManager.class.getName());
        // The add button's text comes from the dictionary, while the other texts here come from
        // the resource bundle or the look and feel.
        click(manager, Message.Arg(AbstractApplication.getDictionary(), "button.add"));
        // the new layout shows every report; its name is asked when it is confirmed
        JDialog edit = waitFor(LayoutManager.class.getName() + "$EditDialog");
        click(edit, AbstractUserInterface.OK_TEXT);
        final JDialog ask = waitFor(JDialog.class.getName());
        // The name goes into the prompt's first text field in component order, set on the event
        // thread.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextField) find(ask, JTextField.class, null)).setText("Reports only");
            }
        });
        click(ask, uiText("OptionPane.okButtonText"));
        // The edit dialog hides only after the name prompt is confirmed; the manager's OK then
        // stores the layouts.
        waitForHidden(edit);
        click(manager, AbstractUserInterface.OK_TEXT);
        waitForHidden(manager);

        // If several stored layouts carry the name, the last one in the vector is the one checked.
        Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        Layout stored = null;
        for (Object l : layouts)
            if ("Reports only".equals(((Layout) l).getName()))
                stored = (Layout) l;
        assertNotNull("stored: " + layouts, stored);
        // the backlinks report (mode 2) is one of the reports the layout shows
        assertTrue(stored.containsReport(2));
    }

    /**
     * Texts of look and feel buttons, such as the option pane's OK, come from UIManager and not
     * from the application bundle.
     */
    private static String uiText(String key)
    {
        return javax.swing.UIManager.getString(key);
    }

    private static void closeQuickLaunch()
    {
        // Disposes any visible window whose class name ends with QuickLaunchDialog, matched by
        // name only.
        for (Window w : Window.getWindows())
            if (w.isVisible() && w.getClass().getName().endsWith("QuickLaunchDialog"))
                w.dispose();
    }

    /**
     * Depth-first search by exact text: null items, which JMenu gives for separators, are skipped,
     * and a submenu is searched where it stands, so the first match in menu order is returned.
     */
    private static JMenuItem findItem(JMenu menu, String text)
    {
        if (menu == null)
            return null;
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            JMenuItem it = menu.getItem(i);
            if (it == null)
                continue;
            if (text.equals(it.getText()))
                return it;
            if (it instanceof JMenu)
            {
                JMenuItem found = findItem((JMenu) it, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The shown dialog of that class (for a plain JDialog: one holding an input option pane). */
    private static JDialog waitFor(final String className) throws Exception
    {
        // Polls every 100 ms for up to 10 s, checking the windows on the event thread; when
        // several match, the last in getWindows order is kept, and when none does the assertion
        // fails.
        final JDialog[] found = new JDialog[1];
        long end = System.currentTimeMillis() + 10000;
        while (found[0] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                        if (w.isVisible() && w.getClass().getName().equals(className)
                            && (!className.equals(JDialog.class.getName()) || find(w, JOptionPane.class, null) != null))
                            found[0] = (JDialog) w;
                }
            });
        }
        assertNotNull(className + " is shown", found[0]);
        return found[0];
    }

    private static void waitForHidden(Window w) throws Exception
    {
        // Waits up to 10 s for the window to hide and fails if it is still visible.
        long end = System.currentTimeMillis() + 10000;
        while (w.isVisible() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(!w.isVisible());
    }

    /** Presses the dialog's button of that text (later, on the event thread). */
    private static void click(final Container dialog, final String text) throws Exception
    {
        // The button is looked up on the event thread and the test fails at once if there is none;
        // the press is queued with invokeLater, so a modal dialog it opens does not block the test
        // thread.
        final AbstractButton[] button = new AbstractButton[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                button[0] = (AbstractButton) find(dialog, AbstractButton.class, text);
            }
        });
        assertNotNull("button " + text, button[0]);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                button[0].doClick();
            }
        });
    }

    /**
     * Returns c itself or the first match in depth-first child order; when text is given, a
     * component of the type is cast to AbstractButton to compare its text, so text may only be
     * passed with button types.
     */
    private static Component find(Component c, Class type, String text)
    {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
