package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.bookmarks.Bookmark;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.linkmanager.ui.wizard.project.ProjectPreferencesPage;
import com.evdevel.project.DatabaseReader;
import com.evdevel.project.ExitGuard;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5 from the main window, behind the licence: the update of a list of projects asks for the
 * update options (the modal dialog, confirmed here with its OK button) and updates one project
 * after the other, and the update wizard updates the open project; each project gets the backlinks
 * the Google engine (the local web stand-in, reached through the program's proxy settings) finds
 * for its target.
 */
// the multi-project run first, on a program that has run no update yet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultipleProjectUpdateTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private File pages;
    private String savedFolder;
    private Preferences prefs;
    private LocalWeb web;

    @Before
    public void setUp() throws Exception
    {
        pages = Files.createTempDirectory("alm-web").toFile();
        write("partner.example.org/links.html", "<a href=\"http://www.example.com/\">Example</a>");
        write("friend.example.net/page.html", "<a href=\"http://www.example.info/\">Info</a>");
        web = new LocalWeb(pages);
        int port = web.start(0);

        dataFolder = Files.createTempDirectory("alm-multi").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application application = Application.GetInstance();
        // not a first run of this version: the features dialog (once per version) stays shut
        prefs.put("FeaturesShowedOnVersion", application.GetVersion());
        assertTrue(application.Init(new String[0]));
        application.start();

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", String.valueOf(port));
        storage.resetProxy();
        storage.putBoolean(DataGatherer.NICE_TO_SES_KEY, false);
    }

    @After
    public void tearDown() throws Exception
    {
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
        web.stop();
    }

    @Test(timeout = 90000)
    public void bothProjectsGetTheirBacklinks() throws Exception
    {
        Project project = project("First", "www.example.com");
        project("Second", "www.example.info");
        ProjectResultSet projects = Application.GetApplicationStorage().getProjectsResultSet((CachedDatabaseBase) null);
        ArrayList elements = new ArrayList();
        for (Object id : projects.GetProjectsIds())
            elements.add(new ProjectListElement(projects.GetProjectInfo(((Number) id).intValue())));
        final ProjectList list = new ProjectList("both", -1, elements);

        // the search-engine update, then check links: each project's checks end before the next project starts
        ApplicationStorage storage = Application.GetApplicationStorage();
        storage.setBoolean("MultipleUpdateDialog.UpdateStep1", true);
        storage.setBoolean("MultipleUpdateDialog.UpdateStep2", true);
        pressWhenShown(AbstractUserInterface.OK_TEXT);
        final UserInterface ui = UserInterface.getInstance(project);
        ui.UpdateList(list, 0);

        // the run has ended once its runner is gone and no update is running for 3 s
        java.lang.reflect.Field runner = UserInterface.class.getDeclaredField("reportHandler");
        runner.setAccessible(true);
        for (long end = System.currentTimeMillis() + 60000, idle = 0; idle < 10 && System.currentTimeMillis() < end;
                Thread.sleep(300))
            idle = Project.isUpdateRunning() || runner.get(ui) != null ? 0 : idle + 1;

        // with the run's progress tab chosen, Bookmarks > Add bookmark keeps that tab (its id, 13)
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedIndex(ui.GetIndexForTitle(ProgressPanel.errorReportTitle, true));
            }
        });
        MainWindowDriver.clickMenu(Message.Arg(Application.getResourceBundle(), "bookmarks.menu.add"));
        String question = Message.Arg(Application.getResourceBundle(), "bookmark.add.dialog");
        for (long end = System.currentTimeMillis() + 10000; project.getBookmarks().getBookmarks().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(300))
            for (Window w : Window.getWindows())
            {
                JOptionPane pane = (JOptionPane) MainWindowDriver.find(w, JOptionPane.class);
                if (w.isShowing() && pane != null && question.equals(pane.getMessage()))
                    MainWindowDriver.click(MainWindowDriver.button(pane, "OK"));
            }
        assertEquals(1, project.getBookmarks().getBookmarks().size());
        assertEquals(13, ((Bookmark) project.getBookmarks().getBookmarks().get(0)).getReportId());

        project.openProjectFull("First", false, false, false, false, false, true);
        List first = domains(project);
        assertEquals("1", waitForLinks(project, "1"));
        project.openProjectFull("Second", false, false, false, false, false, true);
        List second = domains(project);
        assertEquals("1", waitForLinks(project, "1"));
        assertTrue(first + " " + second, first.contains("partner.example.org") && second.contains("friend.example.net"));
    }

    /** Job 5, Update > multiple projects behind its edition check: its "Update options" button shows whole. */
    @Test(timeout = 30000)
    public void multipleUpdateDialogShowsItsOptionsButton() throws Exception
    {
        final UserInterface ui = UserInterface.getInstance(project("First", "www.example.com"));
        new Thread()
        {
            public void run()
            {
                ui.UpdateMultipleProjects();
            }
        }.start();
        String text = Message.Arg(Application.getResourceBundle(), "upd.opt");
        AbstractButton button = null;
        for (long end = System.currentTimeMillis() + 20000; button == null && System.currentTimeMillis() < end;
                Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && button((Container) w, text) != null)
                    button = button((Container) w, text);
        MainWindowDriver.edt(null);
        assertEquals(button.getPreferredSize(), button.getVisibleRect().getSize());
    }

    /** Job 5, the update options confirmed with OK keep the stored choice to gather the indexed pages. */
    @Test(timeout = 30000)
    public void updateOptionsKeepTheIndexedPagesChoice() throws Exception
    {
        UserInterface ui = UserInterface.getInstance(project("First", "www.example.com"));
        Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.IndexedPages", true);
        pressWhenShown(AbstractUserInterface.OK_TEXT);
        ui.new UpdateOptionsAction().actionPerformed(null);
        assertTrue(Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.IndexedPages", false));
    }

    /**
     * Job 5, the update wizard as the main window opens it: search engines alone store the page the
     * engine finds; once that update has ended the wizard starts the next one, whose "check links"
     * verifies the stored page and counts its link to the target.
     */
    @Test(timeout = 60000)
    public void updateWizardUpdatesTheProject() throws Exception
    {
        Project project = project("First", "www.example.com");
        // the wizard opens with the options of its last update: search engines without check links
        TemplateSettings options = new TemplateSettings(project);
        options.setFlag8(false);
        project.getProjectStorage().saveUpdateTemplate(options);
        pressWhenShown(Message.Arg(Application.getResourceBundle(), "s.t"));
        UserInterface.getInstance(project).StartUpdate();

        List found = new ArrayList();
        for (long end = System.currentTimeMillis() + 30000; !found.contains("partner.example.org")
                && System.currentTimeMillis() < end; Thread.sleep(300))
            found = domains(project);
        assertTrue(found.toString(), found.contains("partner.example.org"));
        assertUpdateEnded(project);
        assertEquals(null, waitForLinks(project, null));

        // the next update, with check links (the engine was asked today, so only the check runs),
        // and the project's backlinks report chosen to be made after its updates
        ReportTemplate report = null;
        for (Object t : project.getSortedTemplates())
            if (((ReportTemplate) t).getTemplateType() == ReportTemplate.typeBacklinks)
                report = (ReportTemplate) t;
        report.setSave(true);
        report.setUseProjectReportsPath(false);
        report.setPath(new File(dataFolder, "after-update").getPath());
        Application.GetApplicationStorage().saveProjectReportIds(project.getProjectId(),
                java.util.Collections.singleton(Integer.valueOf(report.getId())));
        project.getProjectStorage().saveUpdateTemplate(new TemplateSettings(project));
        pressWhenShown(Message.Arg(Application.getResourceBundle(), "s.t"));
        UserInterface.getInstance(project).StartUpdate();
        assertEquals("1", waitForLinks(project, "1"));
        // the update that made its report has ended too: the next update can start
        assertUpdateEnded(project);
        assertTrue(report.getTemplateFile(), new File(report.getTemplateFile()).isFile());
    }

    /** A wizard dialog of one page (the project settings' preferences page), opened on it, shows that page. */
    @Test(timeout = 30000)
    public void wizardDialogOfOnePageShowsThatPage() throws Exception
    {
        final Project project = project("First", "www.example.com");
        final ProjectPreferencesPage page = new ProjectPreferencesPage(project);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new WizardDialog(null, true, new Vector(java.util.Collections.singleton(page)), "One page", false,
                        560, 490, 0, project.getHelpDialog(), null);
            }
        });
        JDialog shown = null;
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end;
                Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "One page".equals(((JDialog) w).getTitle()))
                    shown = (JDialog) w;
        assertTrue("the dialog is shown", shown != null);
        assertTrue(SwingUtilities.isDescendingFrom(page.GetPanel(), shown));
    }

    /** The update has ended: no update runs, the project is free for the next one, its lock released. */
    private static void assertUpdateEnded(Project project) throws Exception
    {
        String name = project.getProjectName();
        for (long end = System.currentTimeMillis() + 20000; (Project.isUpdateRunning() || project.isLoaded()
                || Application.GetApplicationStorage().isProjectLocked(name)) && System.currentTimeMillis() < end;)
            Thread.sleep(300);
        assertFalse("update still running", Project.isUpdateRunning() || project.isLoaded()
                || Application.GetApplicationStorage().isProjectLocked(name));
    }

    /** Waits for the sum of the links to the target that step 2 found on the stored pages. */
    private String waitForLinks(final Project project, String expected) throws Exception
    {
        final String[] sum = new String[] { "" };
        for (long end = System.currentTimeMillis() + 30000; !String.valueOf(expected).equals(String.valueOf(sum[0]))
                && System.currentTimeMillis() < end; Thread.sleep(300))
            project.executeReader(new DatabaseReader()
            {
                @Override
                public void read() throws SQLite.Exception
                {
                    ResultSet links = new ResultSet();
                    queryPrimary("select sum(LinksCount) from TargetToReferrer", links, new String[0]);
                    sum[0] = links.GetRowCount() == 0 ? null : ((String[]) links.GetRows().get(0))[0];
                }

                @Override
                public String getReaderName()
                {
                    return "MultipleUpdateTestReader";
                }
            });
        return sum[0];
    }

    /** Presses the button of the dialog (no message box) once it is shown. */
    private void pressWhenShown(final String text)
    {
        Thread presser = new Thread()
        {
            public void run()
            {
                for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;)
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && !contains((Container) w, JOptionPane.class) && MainWindowDriver.dialogCallersWait())
                        {
                            final AbstractButton button = button((Container) w, text);
                            if (button != null)
                            {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        button.doClick();
                                    }
                                });
                                return;
                            }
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
        presser.setDaemon(true);
        presser.start();
    }

    private static boolean contains(Container c, Class type)
    {
        for (Component child : c.getComponents())
            if (type.isInstance(child) || child instanceof Container && contains((Container) child, type))
                return true;
        return false;
    }

    private static AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container)
            {
                AbstractButton b = button((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** The project with its target and the Google engine, as the new project wizard leaves it. */
    private Project project(String name, String target) throws Exception
    {
        Project project = Project.getOrCreate(name);
        project.openProjectFull(name, false, false, false, false, false, true);
        DataGatherer.getInstance(project).reloadSettings();
        project.getPathIndex(new TargetDomain(target, Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(target)), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath(""));
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        project.saveFilters(engines, false);
        project.openProjectFull(name, false, false, false, false, false, true);
        return project;
    }

    /** The domains of the project's gathered referrer pages. */
    private List domains(Project project)
    {
        final List names = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                ResultSet domains = new ResultSet();
                query(SqlStatements.selectGatheredReferrerDomains(true, true), domains);
                for (Object row : domains.GetRows())
                    names.add(((String[]) row)[0]);
            }

            @Override
            public String getReaderName()
            {
                return "MultipleUpdateTestReader";
            }
        });
        return names;
    }

    private void write(String path, String text) throws Exception
    {
        File file = new File(pages, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
