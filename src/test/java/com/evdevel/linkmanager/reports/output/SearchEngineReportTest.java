/*
 * Builds a project with one search engine and one target page through Application.SetNewProject.
 * It then runs the project's search engines template (type typeSes) in several formats through
 * writeReport and checks the text written. setUp gives each test a temporary data folder and
 * starts a daemon thread that disposes dialogs opened while the project is created. tearDown stops
 * that thread, closes the current project and the application storage, and restores the data
 * folder preference. One test writes a link count straight into the project database and records
 * step 1 as finished today before reloading, so the report has a count to show.
 */
package com.evdevel.linkmanager.reports.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.ui.MainWindowDriver;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 8: the search engines report of a project whose last update counted the links of its target
 * page in Google gives that count, as the count of the update's day, in HTML, PDF, text and XML;
 * the HTML page finds each image it names.
 */
public class SearchEngineReportTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    /**
     * Polls for dialogs every 100 ms until tearDown interrupts it.
     */
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-se-report").toFile();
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
                    // Each pass looks at every window; a visible JDialog is closed with dispose
                    // rather than by pressing one of its buttons.
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && MainWindowDriver.dialogCallersWait())
                            w.dispose();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during the sleep clears the interrupted flag, so the loop
                        // test would not see it; returning here ends the thread instead.
                        return;
                    }
                }
            }
        };
        // As a daemon the thread does not keep the JVM running if tearDown never interrupts it.
        dialogCloser.setDaemon(true);
        dialogCloser.start();
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // Init's result is asserted so that a failed start stops the test here, before any project
        // is made.
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.interrupt();
        // Closes the project made current by SetNewProject, if there is one, before the
        // application storage is closed.
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void theCountOfTheUpdateIsWrittenInEachFormat() throws Exception
    {
        // The engine is keyed by the decimal string of the hash of "Google"; the same string is
        // used as the engine when the count is inserted below.
        final String google = String.valueOf("Google".hashCode());
        Vector engines = new Vector();
        engines.add(google);
        Application.SetNewProject("engines", "localhost/index.html", engines, 0, false, false);
        // SetNewProject makes the new project current, which is where it is read from here.
        Project project = Project.getCurrent();

        // as an update's step 1 stores the count of the page's links that the engine reported
        final Integer target = project.getPathIndex(new TargetDomain("localhost", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("localhost")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath("index.html"));
        final int day = project.getJulianToday();
        // The insert runs as a ProjectDbWriterTask through updateDatabaseRetrying; its runUpdate
        // stores 4711 links for that page, engine and day.
        project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate() throws SQLite.Exception
            {
                executeSummary(SqlStatements.insertSearchEngineLinks(target, google, 4711, day));
            }

            @Override
            public String getName()
            {
                return "SearchEngineReportTestWriter";
            }
        });
        // Both the project database and the application record that step 1 finished on this day,
        // as after a real update; reload then has the project read its data again.
        project.getDatabase().setStep1Finished(day);
        Application.SetMaxStep1UpdateDate(project.getProjectName(), day);
        project.reload();

        String separator = "\t";
        // The CSV separator key is set to a tab, so in the text report the count's cell follows a
        // tab, which the third expected fragment checks.
        Application.GetApplicationStorage().put(ReportRenderer.csvSeparatorKey, separator);
        // HTML, PDF, text, XML: the count stands as the value of the row or as its cell
        String[] counts = { ">4711<", "index.html 4711", separator + "4711", "<value>4711</value>" };
        int[] formats = { 2, 0, 3, 5 };
        for (int i = 0; i < formats.length; i++)
        {
            String text = writeReport(project, formats[i]);
            assertTrue(formats[i] + ": " + text, text.contains(counts[i]));
        }
    }

    @Test(timeout = 60000)
    public void aTitleWithALessThanSignGivesWellFormedXml() throws Exception
    {
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        Application.SetNewProject("engines", "localhost/index.html", engines, 0, false, false);
        Project project = Project.getCurrent();
        // Every template of the search engines type gets the title; writeReport then runs one of
        // them.
        for (Object t : project.getSortedTemplates())
            if (((ReportTemplate) t).getTemplateType() == ReportTemplate.typeSes)
                ((ReportTemplate) t).setTitle("Links < 10");

        // Format 5 is XML.
        String text = writeReport(project, 5);
        // The parse fails unless the less-than sign was escaped; after parsing, the first title
        // element must hold the title with the sign back in place.
        org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(text)));
        assertTrue(text, "Links < 10".equals(xml.getElementsByTagName("title").item(0).getTextContent()));
    }

    @Test(timeout = 60000)
    public void aTextReportEndsWithTheFooterOfItsHeaderFooter() throws Exception
    {
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        Application.SetNewProject("engines", "localhost/index.html", engines, 0, false, false);
        Project project = Project.getCurrent();
        // as the header/footer manager stores one and the wizard assigns it to the template
        ReportSettings settings = new ReportSettings("Agency", "Acme Agency", "", "", "", "", "", "Thanks for reading",
                false, false, "", "", false, "");
        int id = Application.GetApplicationStorage().saveSettings(-1, "Agency", settings.getValues());
        // Every search engines template is set to use the stored header/footer by its id.
        for (Object t : project.getSortedTemplates())
            if (((ReportTemplate) t).getTemplateType() == ReportTemplate.typeSes)
            {
                ((ReportTemplate) t).setUseHeaderFooter(true);
                ((ReportTemplate) t).setHeaderFooterIdNoDb(id);
            }

        String text = writeReport(project, 3);
        assertTrue(text, text.trim().endsWith("Thanks for reading"));
        // Equal first and last positions mean the agency name appears at most once.
        assertEquals(text, text.indexOf("Acme Agency"), text.lastIndexOf("Acme Agency"));
    }

    /** Runs the project's search engines template in the format; the text of the file written. */
    private String writeReport(Project project, int format) throws Exception
    {
        // The loop keeps the last template of type typeSes in sorted order; with none, template
        // stays null and setExtension throws.
        ReportTemplate template = null;
        for (Object t : project.getSortedTemplates())
            if (((ReportTemplate) t).getTemplateType() == ReportTemplate.typeSes)
                template = (ReportTemplate) t;
        template.setExtension(format);
        template.setSave(true);
        template.setUseProjectReportsPath(false);
        // One output folder per format, so the files of the formats do not overwrite each other.
        template.setPath(new File(dataFolder, "out-" + format).getPath());
        project.runReport(template, false);

        File written = new File(template.getTemplateFile());
        assertTrue(format + ": " + written, written.isFile());
        // Format 0 is PDF, which is read with iText below; every other format is read as UTF-8
        // text.
        if (format != 0)
        {
            String text = new String(Files.readAllBytes(written.toPath()), "UTF-8");
            // the HTML page finds each image it names: the engine's logo, the change and to-top icons
            for (Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(text); img.find();)
                assertTrue(img.group(1), new File(written.getParentFile(), img.group(1)).isFile());
            return text;
        }
        PdfReader reader = new PdfReader(written.getPath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        // Closing the reader releases the PDF file.
        reader.close();
        return text.toString();
    }
}
