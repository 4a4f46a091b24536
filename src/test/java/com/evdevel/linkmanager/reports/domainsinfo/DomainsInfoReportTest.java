/*
 * Writes project reports through Project.runReport with no user interface and checks the files
 * they leave on disk. setUp points the application's data folder preference at a fresh temporary
 * folder, initialises language and the application without a UI, and opens the application
 * storage. tearDown closes that storage and puts the preference back. Each test gets or creates a
 * "reports" project, loads it, and configures a ReportTemplate to save into a folder under the
 * temporary data folder. It then runs the template and inspects the file named by getTemplateFile.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reporttemplate.ReportSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 8: a domains info report of a project is written as HTML, PDF, text and XML, the way the
 * program makes a report without a user interface (Project.runReport, generated at once).
 */
public class DomainsInfoReportTest
{
    private File dataFolder;
    /**
     * The data folder preference held before the test, or null when none was set; tearDown
     * restores it.
     */
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // A new temporary folder for each test, so report files of one test are not mixed with
        // those of another.
        dataFolder = Files.createTempDirectory("alm-report").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // The default locale is fixed before the language is initialised, so the run does not
        // depend on the machine's locale.
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[] { Application.noUIArg });
        Application.GetApplicationStorage(true);
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        // Preferences.put rejects a null value, so a key that was absent before the test is
        // removed instead of being written back.
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 120000)
    public void theReportIsWrittenInEachFormat() throws Exception
    {
        Project project = Project.getOrCreate("reports");
        // a new project: its databases are made as it is loaded
        project.loadProject(false, true);
        File output = new File(dataFolder, "out");
        // 2 HTML, 0 PDF, 3 text, 5 XML
        int[] formats = { 2, 0, 3, 5 };
        // Each pass builds a fresh template, so a setting made for one format does not carry into
        // the next.
        for (int i = 0; i < formats.length; i++)
        {
            // Template type 6, the domains info report, as numbered in the text report test below.
            ReportTemplate template = new ReportTemplate(-1, 6);
            template.setDefaults(project);
            template.setExtension(formats[i]);
            template.setSave(true);
            // With the project reports path off, setPath decides where the file goes; the
            // assertion below checks that the written path lies under this output folder.
            template.setUseProjectReportsPath(false);
            template.setPath(output.getPath());
            project.runReport(template, false);
            // getTemplateFile names the file the run wrote; the assertion needs it under the
            // output folder, existing as a file and longer than zero bytes.
            File written = new File(template.getTemplateFile());
            assertTrue("no report written in format " + formats[i] + ": " + written,
                    written.getPath().startsWith(output.getPath()) && written.isFile() && written.length() > 0);
        }
    }

    /** The referrers info report of a project with no referrers is written as well-formed XML. */
    @Test(timeout = 120000)
    public void theReferrersInfoReportIsWellFormedXml() throws Exception
    {
        Project project = Project.getOrCreate("reports");
        project.loadProject(false, true);
        // Type 8 is the referrers info report; extension 5 is XML, by the format list of the first
        // test.
        ReportTemplate template = new ReportTemplate(-1, 8);
        template.setDefaults(project);
        template.setExtension(5);
        template.setSave(true);
        template.setUseProjectReportsPath(false);
        template.setPath(new File(dataFolder, "out").getPath());
        project.runReport(template, false);
        File written = new File(template.getTemplateFile());
        assertTrue("no report written: " + written, written.isFile());
        // throws on a file that is not well formed
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written);
    }

    /** The text reports of domains info (6), referrers by search engine (7) and referrers info (8) end with the footer. */
    @Test(timeout = 120000)
    public void aTextReportEndsWithTheFooterOfItsHeaderFooter() throws Exception
    {
        Project project = Project.getOrCreate("reports");
        project.loadProject(false, true);
        ReportSettings settings = new ReportSettings("Agency", "Acme Agency", "", "", "", "", "", "Thanks for reading",
                false, false, "", "", false, "");
        // saveSettings gives back the id under which the header/footer is stored; each template is
        // pointed at it by that id.
        int id = Application.GetApplicationStorage().saveSettings(-1, "Agency", settings.getValues());
        for (int type : new int[] { 6, 7, 8 })
        {
            ReportTemplate template = new ReportTemplate(-1, type);
            template.setDefaults(project);
            template.setUseHeaderFooter(true);
            template.setHeaderFooterIdNoDb(id);
            template.setExtension(3);
            template.setSave(true);
            template.setUseProjectReportsPath(false);
            // A separate folder per report type keeps the three text files apart.
            template.setPath(new File(dataFolder, "out" + type).getPath());
            project.runReport(template, false);
            // The report is read as UTF-8 so the footer text can be searched in it.
            String text = new String(Files.readAllBytes(new File(template.getTemplateFile()).toPath()), "UTF-8");
            assertTrue(type + ": " + text, text.trim().endsWith("Thanks for reading"));
            // indexOf equal to lastIndexOf means the agency name appears at most once, so the
            // header is not repeated inside the report.
            assertEquals(type + ": " + text, text.indexOf("Acme Agency"), text.lastIndexOf("Acme Agency"));
        }
    }

    @Test(timeout = 120000)
    public void aPdfReportWithoutTheIndexColumnIsWritten() throws Exception
    {
        Project project = Project.getOrCreate("reports");
        project.loadProject(false, true);
        File output = new File(dataFolder, "out");
        ReportTemplate template = new ReportTemplate(-1, 6);
        template.setDefaults(project);
        // as the wizard's column dialog stores a hidden index column: the order lists the shown ones
        template.setEnabledColumnFlags(new boolean[] { false, true, true, true, true, true });
        template.setColumnOrder(new int[] { 1, 2, 3, 4, 5 });
        // Extension 0 is PDF.
        template.setExtension(0);
        template.setSave(true);
        template.setUseProjectReportsPath(false);
        template.setPath(output.getPath());
        project.runReport(template, false);
        File written = new File(template.getTemplateFile());
        assertTrue("no PDF report written: " + written,
                written.getPath().startsWith(output.getPath()) && written.isFile() && written.length() > 0);
    }
}
