package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.TriggerTemplateResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.linkmanager.ui.actions.TriggerActionManager;
import com.evdevel.linkmanager.ui.actions.TriggerActionWizard;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.PleaseWait;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 20: with the main window started behind the licence, a note is added, edited and deleted
 * through the notes dialogs and kept in the project database; a link category is created for a
 * referrer, renamed and deleted through the link category manager; a trigger action defined
 * through its wizard is listed by the trigger action manager and, applied as the update applies
 * it, assigns the referrers it filters to its link category. The dialogs are answered from
 * another thread as a user would answer them.
 */
public class NotesCategoriesTriggersTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    /** What the test does with a dialog once it is shown. */
    interface Answer
    {
        void to(Window w);

        /** Whether the dialog holds what the answer needs. */
        default boolean ready(Window w)
        {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-notes").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
    }

    @After
    public void tearDown() throws Exception
    {
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        SwingUtilities.invokeAndWait(new Runnable()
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

    /**
     * Job 20: a referrer in two link categories is taken out of one of them (as the referrers view
     * removes a category row); it stays in the other, and the category keeps its other referrer.
     */
    @Test
    public void removingAReferrerFromOneLinkCategoryKeepsItsOtherItems() throws Exception
    {
        LinkCategoryItemResultSet items = new LinkCategoryItemResultSet();
        LinkCategoryItem inFirst = new LinkCategoryItem(Integer.valueOf(1), Integer.valueOf(5), 0, "Partner", "");
        LinkCategoryItem inSecond = new LinkCategoryItem(Integer.valueOf(1), Integer.valueOf(6), 0, "Partner", "");
        LinkCategoryItem other = new LinkCategoryItem(Integer.valueOf(2), Integer.valueOf(6), 0, "Other", "");
        items.AddLinkItem(inFirst);
        items.AddLinkItem(inSecond);
        items.AddLinkItem(other);

        items.RemoveLinkItem(inSecond);

        ArrayList ofReferrer = items.LinkCategoryItemsByGatheredURLID(Integer.valueOf(1));
        assertEquals(1, ofReferrer.size());
        assertSame(inFirst, ofReferrer.get(0));
        ArrayList ofCategory = items.LinkCategoryItemsByLinkCategID(Integer.valueOf(6));
        assertEquals(1, ofCategory.size());
        assertSame(other, ofCategory.get(0));
    }

    /** A trigger action's address text matches whatever letter case it was typed in. */
    @Test
    public void aTriggerActionsAddressTextIgnoresLetterCase() throws Exception
    {
        ActionTemplate action = new ActionTemplate();
        action.setTextEnabled(true);
        action.setTextFilter("Partner");
        Vector referrers = new Vector();
        referrers.add(new Referrer(new ReferrerDomain(0, "partner.example.net", Integer.valueOf(3), (byte) -1, (byte) -1, -1, -1, 0, null),
                new ReferrerURLInfo("http://partner.example.net/index.html")));
        assertEquals(1, action.filterReferrers(referrers, null, null).size());
    }

    @Test(timeout = 90000)
    public void notesCategoriesAndTriggerActionsAreKeptInTheProject() throws Exception
    {
        Application application = Application.GetInstance();
        assertTrue(application.Init(new String[0]));
        application.start();
        // "update the new project now?" answered no
        answer(JDialog.class, new Answer()
        {
            public void to(Window question)
            {
                find(question, JOptionPane.class, null).setValue(Integer.valueOf(JOptionPane.NO_OPTION));
            }
        });
        Application.SetNewProject("Notes", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        assertNotNull(project);

        // notes: added as the chart's "add note" action adds it
        answer(EditNotesDialog.class, new Answer()
        {
            public void to(Window w)
            {
                find(w, JTextPane.class, null).setText("Call the partner");
                find(w, JButton.class, UserInterface.OK_TEXT).doClick();
            }
        });
        NotesDialog.AddUserNote(project);
        DateNote note = note(project, "Call the partner");
        assertNotNull("the new note is stored", note);
        assertFalse(note.isGlobal());

        // edited as the chart's note editor edits it
        answer(EditNotesDialog.class, new Answer()
        {
            public void to(Window w)
            {
                find(w, JTextPane.class, null).setText("Partner called");
                find(w, JButton.class, UserInterface.OK_TEXT).doClick();
            }
        });
        NotesDialog.EditUserNote(project, note);
        assertNull(note(project, "Call the partner"));
        assertNotNull("the edited note is stored", note(project, "Partner called"));

        // deleted in the notes dialog: select it, Remove, OK
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                NotesDialog dialog = new NotesDialog(project);
                JTable table = find(dialog, JTable.class, null);
                assertEquals(1, table.getRowCount());
                table.setRowSelectionInterval(0, 0);
                find(dialog, JButton.class, Message("button.remove")).doClick();
                find(dialog, JButton.class, UserInterface.OK_TEXT).doClick();
                dialog.dispose();
            }
        });
        assertNull("the deleted note is gone", note(project, "Partner called"));

        // link categories: created for a referrer as the referrers view creates one
        ReferrerURLInfo partner = new ReferrerURLInfo("http://partner.example.org/links.html");
        partner.SetGatheredReferrerID(Integer.valueOf(11));
        ArrayList urls = new ArrayList();
        urls.add(partner);
        answer(LinkCategoryManager.TemplateEditor.class, new Answer()
        {
            public void to(Window w)
            {
                find(w, JTextField.class, null).setText("Friends");
                find(w, JButton.class, UserInterface.OK_TEXT).doClick();
            }
        });
        new LinkCategoryManager(project, urls).CreateNew();
        LinkCategory created = waitForCategory(project, "Friends", true);
        // the referrer is assigned after the category is stored, in the same background task
        long end = System.currentTimeMillis() + 10000;
        while (!categoriesOf(project, 11).contains(created.GetID()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(categoriesOf(project, 11).contains(created.GetID()));

        // renamed in the manager: Edit, new name, OK
        answer(LinkCategoryManager.class, new Answer()
        {
            public boolean ready(Window w)
            {
                return category(w, "Friends") >= 0;
            }

            public void to(final Window w)
            {
                answer(LinkCategoryManager.TemplateEditor.class, new Answer()
                {
                    public void to(Window editor)
                    {
                        find(editor, JTextField.class, null).setText("Link friends");
                        find(editor, JButton.class, UserInterface.OK_TEXT).doClick();
                        // the manager's OK once the editor has closed
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                find(w, JButton.class, UserInterface.OK_TEXT).doClick();
                            }
                        });
                    }
                });
                find(w, JComboBox.class, null).setSelectedIndex(category(w, "Friends"));
                find(w, JButton.class, Message("button.edit")).doClick();
            }
        });
        new LinkCategoryManager(project, null).Show();
        LinkCategory renamed = waitForCategory(project, "Link friends", true);
        assertEquals(created.GetID(), renamed.GetID());
        waitUntilNoWaitWindow();

        // trigger action: defined through its wizard to put the referrers whose address holds
        // "partner" into the link category when the update finishes
        final ActionTemplate defined = new ActionTemplate();
        defined.setName("Tag partners");
        defined.setTextEnabled(true);
        defined.setTextFilter("partner");
        defined.setDisplayFilter(4);
        defined.setRuleCategoryId(renamed.GetID().intValue());
        defined.setActive(false);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                assertTrue(new TriggerActionWizard(project, defined).onFinish());
            }
        });
        // read and listed as the project menu's trigger action manager reads and lists them
        final TriggerTemplateResultSet[] read = new TriggerTemplateResultSet[1];
        project.executeReader(new ProjectDbReaderTask()
        {
            public void runQuery() throws SQLite.Exception
            {
                read[0] = project.getStorage().refreshTriggerTemplates(this);
            }

            public String getReaderName()
            {
                return "test";
            }
        });
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                TriggerActionManager manager = new TriggerActionManager(project, read[0]);
                JList list = find(manager, JList.class, null);
                assertEquals(1, list.getModel().getSize());
                assertEquals("Tag partners", list.getModel().getElementAt(0).toString());
                manager.dispose();
            }
        });
        ActionTemplate action = read[0].GetTemplateByName("Tag partners");
        assertTrue(action.getEnabled());
        assertFalse("runs when the update finishes", action.getActive());
        assertEquals(4, action.getDisplayFilter());
        assertEquals(renamed.GetID().intValue(), action.getRuleCategoryId());

        // fired as Project.applyTemplates fires it (behind the Enterprise licence there)
        ReferrerURLInfo other = new ReferrerURLInfo("http://other.example.net/index.html");
        other.SetGatheredReferrerID(Integer.valueOf(12));
        ReferrerURLInfo partner2 = new ReferrerURLInfo("http://partner.example.net/index.html");
        partner2.SetGatheredReferrerID(Integer.valueOf(13));
        Vector referrers = new Vector();
        referrers.add(new Referrer(new ReferrerDomain(0, "other.example.net", Integer.valueOf(2), (byte) -1, (byte) -1, -1, -1, 0, null), other));
        referrers.add(new Referrer(new ReferrerDomain(0, "partner.example.net", Integer.valueOf(3), (byte) -1, (byte) -1, -1, -1, 0, null), partner2));
        project.applyReferrerAction(action.filterReferrers(referrers, null, null), action.getDisplayFilter(), null, renamed);
        assertTrue(categoriesOf(project, 13).contains(renamed.GetID()));
        assertTrue(categoriesOf(project, 12).isEmpty());

        // the category deleted in the manager: Remove, Yes, OK
        answer(LinkCategoryManager.class, new Answer()
        {
            public boolean ready(Window w)
            {
                return category(w, "Link friends") >= 0;
            }

            public void to(final Window w)
            {
                answer(JDialog.class, new Answer()
                {
                    public void to(Window question)
                    {
                        find(question, JOptionPane.class, null).setValue(Integer.valueOf(JOptionPane.YES_OPTION));
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                find(w, JButton.class, UserInterface.OK_TEXT).doClick();
                            }
                        });
                    }
                });
                find(w, JComboBox.class, null).setSelectedIndex(category(w, "Link friends"));
                find(w, JButton.class, Message("button.remove")).doClick();
            }
        });
        new LinkCategoryManager(project, null).Show();
        waitForCategory(project, "Link friends", false);
        waitUntilNoWaitWindow();
    }

    private static String Message(String key)
    {
        return com.evdevel.util.Message.Arg(Application.getMessages(), key);
    }

    /** The index of the link category of this name in the manager's list; -1 while it is not there. */
    private static int category(Window manager, String name)
    {
        JComboBox categories = find(manager, JComboBox.class, null);
        for (int i = 0; categories != null && i < categories.getItemCount(); i++)
            if (name.equals(((LinkCategory) categories.getItemAt(i)).GetName()))
                return i;
        return -1;
    }

    /** The stored project note with this message, or null. */
    private static DateNote note(Project project, String message)
    {
        for (Object o : project.getProjectNotes())
            if (message.equals(((DateNote) o).getMessage()))
                return (DateNote) o;
        return null;
    }

    /** The ids of the link categories the referrer is stored in. */
    private static ArrayList categoriesOf(final Project project, final int referrer)
    {
        final ArrayList ids = new ArrayList();
        project.executeReader(new ProjectDbReaderTask()
        {
            public void runQuery() throws SQLite.Exception
            {
                ArrayList items = project.getStorage().refreshLinkCategoryItems(false, this)
                        .LinkCategoryItemsByGatheredURLID(Integer.valueOf(referrer));
                if (items != null)
                    for (Object item : items)
                        ids.add(((LinkCategoryItem) item).GetLinkCategoryID());
            }

            public String getReaderName()
            {
                return "test";
            }
        });
        return ids;
    }

    /** Waits until the stored link category of this name is there (or gone); the category. */
    private static LinkCategory waitForCategory(final Project project, final String name, boolean there) throws Exception
    {
        final LinkCategory[] found = new LinkCategory[1];
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
        {
            found[0] = null;
            project.executeReader(new ProjectDbReaderTask()
            {
                public void runQuery() throws SQLite.Exception
                {
                    com.evdevel.linkmanager.db.LinkCategoryResultSet all = project.getStorage().refreshLinkCategories(false, this);
                    for (Object id : all.GetCategoryIDs())
                        if (name.equals(all.GetLinkCategoryByID((Integer) id).GetName()))
                            found[0] = all.GetLinkCategoryByID((Integer) id);
                }

                public String getReaderName()
                {
                    return "test";
                }
            });
            if ((found[0] != null) == there)
                return found[0];
        }
        throw new AssertionError(name + (there ? " not stored" : " not deleted"));
    }

    /** The manager's "please wait" window closes once the categories are saved. */
    private static void waitUntilNoWaitWindow() throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100))
        {
            boolean shown = false;
            for (Window w : Window.getWindows())
                shown |= w instanceof PleaseWait && w.isShowing();
            if (!shown)
                return;
            assertTrue("the wait window stays open", System.currentTimeMillis() < end);
        }
    }

    /**
     * Answers the next window of this type shown after this call, on the event thread, once it
     * holds what the answer needs and its caller waits in it.
     */
    private static void answer(final Class type, final Answer answer)
    {
        final java.util.List<Window> earlier = java.util.Arrays.asList(Window.getWindows());
        Thread t = new Thread()
        {
            public void run()
            {
                for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; )
                {
                    for (final Window w : Window.getWindows())
                        if (type.isInstance(w) && !earlier.contains(w) && w.isShowing()
                                && (type != JDialog.class || find(w, JOptionPane.class, null) != null)
                                && answer.ready(w) && MainWindowDriver.dialogCallersWait())
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    answer.to(w);
                                }
                            });
                            return;
                        }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The first component of this type (a button with this text) inside the container. */
    static <T extends Component> T find(Container container, Class<T> type, String text)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container)
            {
                T inner = find((Container) c, type, text);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }
}
