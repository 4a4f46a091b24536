package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;

import java.awt.Window;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 2: the help menu's error report with no project chosen in its form is made of the local
 * information alone, and the question before sending lists only that file; the local information
 * holds the program's log, global.log of its data folder, with what it logged since its start.
 */
public class ErrorReportingDialogTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
        MainWindowDriver.closeDialogs(1500);
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    @Test(timeout = 90000)
    public void aReportWithNoProjectListsTheLocalInformationAlone() throws Exception
    {
        ResourceBundle bundle = AbstractApplication.getResourceBundle();
        AbstractApplication.log(Level.INFO, "logged before the report");
        MainWindowDriver.clickMenu(Message.Arg(bundle, "error.reporting"));
        MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle(Message.Arg(bundle, "disclaimer.title")),
            Message.Arg(bundle, "button.accept")));
        final Window form = MainWindowDriver.waitForTitle(Message.Arg(bundle, "error.reporting.title"));
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((JTextArea) MainWindowDriver.find(form, JTextArea.class)).setText("The view stays empty.");
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(form, UIManager.getString("OptionPane.okButtonText")));

        // the report task asks on its own thread
        Window question = MainWindowDriver.waitForTitle(Message.Arg(bundle, "warning"));
        while (!MainWindowDriver.dialogCallersWait())
            Thread.sleep(100);
        String message = (String) ((JOptionPane) MainWindowDriver.find(question, JOptionPane.class)).getMessage();
        Matcher zip = Pattern.compile("\\S*localinfo\\S*\\.zip").matcher(message);
        assertTrue(message, zip.find());
        assertEquals(Message.Arg(bundle, "error.report.message", zip.group()), message);
        MainWindowDriver.click(MainWindowDriver.button(question, UIManager.getString("OptionPane.noButtonText")));
        ZipFile report = new ZipFile(zip.group());
        try
        {
            // the first generation of the data folder's global.log (the handler numbers its files)
            ZipEntry entry = report.getEntry("global.log.0");
            assertNotNull("no global.log in " + zip.group(), entry);
            Scanner log = new Scanner(report.getInputStream(entry), "UTF-8").useDelimiter("\\A");
            assertTrue(log.next().contains("logged before the report"));
        }
        finally
        {
            report.close();
        }
    }
}
