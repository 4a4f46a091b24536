package com.evdevel.linkmanager.reports.backlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.wizard.report.ReportTemplateStartWizard;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Job 8: a project's own backlinks report template (made with the project) is run as the program
 * runs a report (Project.runReport) in each output format: HTML, PDF, text and CSV (the delimited
 * format with the separator and extension of the report preferences) and XML, by default into the
 * Reports folder of the data folder; a template made in the report wizard is stored and runs the
 * same way, one made with the simple report dialog stays the project's; the backlinks overview
 * lists the referrers; a saved page shows the charts it writes.
 */
public class BacklinksReportTest
{
    private static final String PAGE = "http://partner.example.org/links.html";

    /** HTML, PDF, text, CSV, XML: the format id, the delimited format's separator and extension. */
    private static final Object[][] FORMATS = { { 2, null, "html" }, { 0, null, "pdf" }, { 3, "\t", "txt" },
            { 3, ",", "csv" }, { 5, null, "xml" } };

    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-backlinks").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // the messages of the new project (update now, ...) are answered by closing them
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && MainWindowDriver.dialogCallersWait())
                            w.dispose();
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
        dialogCloser.setDaemon(true);
        dialogCloser.start();
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.interrupt();
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void theLinksOfASmallProjectAreWrittenInEachFormat() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        for (Object[] format : FORMATS)
        {
            String text = writeReport(project, format);
            assertTrue(format[2] + ": " + text, text.contains(PAGE));
            // the delimited formats give the row's cells (index, referrer page) as plain values
            if (format[1] != null)
                assertTrue(format[2] + ": " + text, text.contains("1" + format[1] + PAGE));
            // the PDF's header shows the day of the update it reports, as the HTML's does
            if ("pdf".equals(format[2]))
                assertTrue(text, text.replaceAll("\\s+", " ").contains("links "
                        + Application.GetDateFormatter().format(new JulianDay(project.getJulianToday()))));
        }
    }

    @Test(timeout = 60000)
    public void anEmptyProjectsReportSaysThereIsNoData() throws Exception
    {
        // a project without targets and links; its templates are made as it is loaded
        Project project = Project.getOrCreate("empty");
        project.loadProject(false, true);
        String noData = noDataText();
        for (Object[] format : FORMATS)
        {
            String text = writeReport(project, format);
            assertTrue(format[2] + ": " + text, text.contains(noData));
        }
    }

    @Test(timeout = 60000)
    public void aBacklinksTemplateMadeInTheWizardIsStoredAndWritesTheLinks() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        ReportTemplate template = new ReportTemplate(-1, ReportTemplate.typeBacklinks);
        template.setTemplateName("Partners");
        ReportTemplateStartWizard wizard = new ReportTemplateStartWizard(project, null, template,
                Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null));
        assertTrue(wizard.save());

        // stored with an id of its own, it is the template the project runs under that id
        assertTrue(template.getId() >= 0 && project.getReport(template.getId()) == template);
        assertTrue(writeReport(project, template, FORMATS[0]).contains(PAGE));
    }

    @Test(timeout = 60000)
    public void aTemplateMadeWithTheSimpleDialogStaysTheProjects() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        // as the simple report dialog makes it (UserInterface.addSimpleReport)
        ApplicationStorage storage = Application.GetApplicationStorage();
        ReportTemplate template = new ReportTemplate(-1, ReportTemplate.typeBacklinks);
        template.setProjectInfo(project.getDatabase().getDatabaseFile(), storage.getReportsFolder(),
                project.getProjectName(), project.getProjectId());
        template.setTemplateName("Simple");
        template.updateFromProject(project, storage.getReportsFolder());

        Application.CloseApplicationStorage();
        ArrayList listed = Application.GetApplicationStorage(true).getProjectReportTemplates(project.getProjectId());
        int found = 0;
        for (Object t : listed)
            if ("Simple".equals(((ReportUITemplate) t).GetName()))
                found++;
        assertEquals(1, found);
    }

    @Test(timeout = 60000)
    public void aReportLiesUnderTheReportsFolderOfTheDataFolder() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        ReportTemplate template = template(project, ReportTemplate.typeBacklinks);
        template.setExtension(2);
        template.setSave(true);
        project.runReport(template, false);

        File written = new File(template.getTemplateFile());
        assertTrue(written.getPath(), written.isFile());
        String reports = new File(dataFolder, "Reports").getCanonicalPath() + File.separator;
        assertTrue(written.getCanonicalPath(), written.getCanonicalPath().startsWith(reports));
    }

    /**
     * The report asked for again (here a copy of its template writing elsewhere) while the first
     * run of it waits for an update to give the project's database back is written after it.
     */
    @Test(timeout = 60000)
    public void aReportAskedForWhileItWaitsIsWrittenAfterIt() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        storeVerifiedLink(project);
        final ReportTemplate template = template(project, ReportTemplate.typeBacklinks);
        template.setExtension(2);
        template.setSave(true);
        template.setUseProjectReportsPath(false);
        template.setPath(new File(dataFolder, "first").getPath());
        ReportTemplate again = new ReportTemplate(template);
        again.setPath(new File(dataFolder, "again").getPath());

        final CountDownLatch holding = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread update = new Thread(() -> project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate()
            {
                holding.countDown();
                try
                {
                    release.await();
                }
                catch (InterruptedException e)
                {
                }
            }

            @Override
            public String getName()
            {
                return "BacklinksReportTestHolder";
            }
        }));
        update.start();
        holding.await();
        Thread first = new Thread(() -> project.runReport(template, false));
        first.start();
        // the first run waits for the database
        while (!java.util.Arrays.toString(first.getStackTrace()).contains("acquireLock"))
            Thread.sleep(50);
        project.runReport(again, false);
        release.countDown();
        first.join();

        File written = new File(again.getTemplateFile());
        assertTrue(written.getPath(), written.isFile()
                && new String(Files.readAllBytes(written.toPath()), "UTF-8").contains(PAGE));
    }

    @Test(timeout = 60000)
    public void theOverviewOfAnUpdatedProjectListsItsReferrers() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        String text = writeReport(project, template(project, ReportTemplate.typeBacklinksOverview), FORMATS[0]);
        assertTrue(text, text.contains(PAGE));
        assertFalse(text, text.contains(noDataText()));
    }

    @Test(timeout = 60000)
    public void anXmlReportWithAnglesInItsTitleIsWellFormed() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        ReportTemplate template = template(project, ReportTemplate.typeBacklinks);
        template.setTitle("Backlinks <weekly>");
        String text = writeReport(project, template, FORMATS[4]);
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
        assertEquals("Backlinks <weekly>", xml.getElementsByTagName("title").item(0).getTextContent());
    }

    @Test(timeout = 60000)
    public void aSavedPageShowsTheChartsItWrites() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        ReportTemplate template = template(project, ReportTemplate.typeBacklinks);
        String text = writeReport(project, template, FORMATS[0]);
        // the charts are written in their folder beside the page, which shows each of them
        File charts = new File(template.getTemplateFileBase());
        assertTrue(charts.getPath(), charts.list().length > 0);
        for (String chart : charts.list())
            assertTrue(chart + ": " + text, text.contains("<img src=\"" + charts.getName() + "/" + chart + "\""));
    }

    @Test(timeout = 60000)
    public void aTextReportEndsWithTheFooterOfItsHeaderFooter() throws Exception
    {
        Application.SetNewProject("links", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLink(project);
        // as the header/footer manager stores one and the wizard assigns it to the template
        ReportSettings settings = new ReportSettings("Agency", "Acme Agency", "", "", "", "", "", "Thanks for reading",
                false, false, "", "", false, "");
        int id = Application.GetApplicationStorage().saveSettings(-1, "Agency", settings.getValues());
        // the backlinks and the referrers reports
        for (int type : new int[] { ReportTemplate.typeBacklinks, ReportTemplate.typeReferrers })
        {
            ReportTemplate template = template(project, type);
            template.setUseHeaderFooter(true);
            template.setHeaderFooterIdNoDb(id);
            String text = writeReport(project, template, FORMATS[2]);
            assertTrue(type + ": " + text, text.trim().endsWith("Thanks for reading"));
            assertEquals(type + ": " + text, text.indexOf("Acme Agency"), text.lastIndexOf("Acme Agency"));
        }
    }

    /** The project's template of the type. */
    private static ReportTemplate template(Project project, int type)
    {
        ReportTemplate template = null;
        for (Object t : project.getSortedTemplates())
            if (((ReportTemplate) t).getTemplateType() == type)
                template = (ReportTemplate) t;
        return template;
    }

    /** Runs the project's backlinks template in the format; the text of the file written. */
    private String writeReport(Project project, Object[] format) throws Exception
    {
        return writeReport(project, template(project, ReportTemplate.typeBacklinks), format);
    }

    private String writeReport(Project project, ReportTemplate template, Object[] format) throws Exception
    {
        if (format[1] != null)
        {
            // as the report preferences store them
            Application.GetApplicationStorage().put(ReportRenderer.csvSeparatorKey, (String) format[1]);
            Application.GetApplicationStorage().put(ReportRenderer.csvExtensionKey, (String) format[2]);
        }
        template.setExtension(((Integer) format[0]).intValue());
        template.setSave(true);
        template.setUseProjectReportsPath(false);
        template.setPath(new File(dataFolder, "out-" + format[2]).getPath());
        project.runReport(template, false);

        File written = new File(template.getTemplateFile());
        assertTrue(format[2] + ": " + written, written.isFile() && written.getName().endsWith("." + format[2]));
        if (!"pdf".equals(format[2]))
            return new String(Files.readAllBytes(written.toPath()), "UTF-8");
        PdfReader reader = new PdfReader(written.getPath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        reader.close();
        return text.toString();
    }

    /**
     * A page that links once to the target localhost/index.html, stored as a verification (step 2
     * of an update) stores it today: the referrer, its link to the target and the link's text,
     * then the update's date.
     */
    private void storeVerifiedLink(Project project) throws Exception
    {
        int category = project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId();
        ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(PAGE);
        info.SetCategoryID(Integer.valueOf(category));
        Vector urls = new Vector();
        urls.add(info);
        final Integer gathered = (Integer) project.filterTargetDomains(urls, true, false, false).get(0);
        final Integer target = project.getPathIndex(new TargetDomain("localhost", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("localhost")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath("index.html"));
        final int day = project.getJulianToday();
        project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate() throws SQLite.Exception
            {
                executeMain(SqlStatements.insertReferrer(gathered, "Our partners", 1));
                Integer referrer = Integer.valueOf(getMainLastInsertId());
                executeMain(SqlStatements.insertMonitoredTarget(gathered, target));
                executeMain(SqlStatements.markReferrerURLLinked(gathered.intValue()));
                executeSummary(SqlStatements.insertTargetReferrer(target, referrer, day, 1));
                Integer targetReferrer = Integer.valueOf(getSummaryLastInsertId());
                executeSummary(SqlStatements.insertLinkText("Our partner"));
                String linkText = String.valueOf(getSummaryLastInsertId());
                executeSummary(SqlStatements.insertBacklink(targetReferrer, linkText, false, false, 1));
            }

            @Override
            public String getName()
            {
                return "BacklinksReportTestWriter";
            }
        });
        project.getDatabase().setStep2Started(day, true);
        project.getDatabase().setStep2Finished(day, true);
        Application.SetMaxStep2UpdateDate(project.getProjectName(), day);
        project.reload();
    }

    /** The no-data message up to its first placeholder, the part every report writes as it is. */
    private static String noDataText()
    {
        String pattern = Message.Arg(Application.getMessages(), "report.referrers.nodata");
        return pattern.substring(0, pattern.indexOf('{')).trim();
    }
}
