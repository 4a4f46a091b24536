/*
 * Anonymous WizardPage subclasses record each hook call in a shared list, which shows that
 * readyToFinish and performFinish reach hooks under their different names, and in which order. A
 * second test opens a real WizardDialog on the event thread with one proxied WizardPage2 whose
 * Finish throws. It presses OK through MainWindowDriver and waits for the error dialog that
 * reports the failed finish.
 */
package com.evdevel.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;

import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * The wizards name their finish and readiness hooks in several ways (NewProjectWizard:
 * validateName, finishWizard, getInvalidMessage; the report wizard: checkReportName, save;
 * the link page wizard: generateLinkPages). StepByStepWizard asks readyToFinish and then
 * performFinish; each hook must be reached whatever its name. A page whose finish fails in the
 * main window's wizard dialog is told to the user after the dialog has closed.
 */
public class WizardPageTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    @Test
    public void hooksAreReachedUnderEveryName()
    {
        // calls keeps the order of hook calls across both pages. nameValid is an array so that the
        // anonymous class can read a value that the test flips later.
        final ArrayList calls = new ArrayList();
        final boolean[] nameValid = { false };
        WizardPage newProject = new WizardPage(null)
        {
            public boolean canFinish() { return true; }
            public boolean validateName() { calls.add("validateName"); return nameValid[0]; }
            public boolean finishWizard() { calls.add("finishWizard"); return true; }
            public String getInvalidMessage() { return "invalid name"; }
            public String getErrorTitle() { return "error"; }
            public int getNotReadyType() { return WizardPage2.ERROR_TYPE; }
            public String getImagePath() { return "dialogimg.png"; }
            public String getHelpId() { return "gettingstarted"; }
        };

        // a refused name stops the finish, with the wizard's own message
        assertFalse(newProject.readyToFinish());
        assertEquals("invalid name", newProject.getNotReadyMessage());
        assertEquals("error", newProject.getNotReadyTitle());
        assertEquals(WizardPage2.ERROR_TYPE, newProject.getNotReadyDialogType());

        // With the name accepted, readyToFinish passes; performFinish itself asks validateName
        // nothing more.
        nameValid[0] = true;
        assertTrue(newProject.readyToFinish());
        assertTrue(newProject.performFinish());
        // Each readyToFinish call made one validateName call, and performFinish made only the
        // finishWizard call.
        assertEquals("[validateName, validateName, finishWizard]", calls.toString());
        // getIconPath and getHelpID return what the page's getImagePath and getHelpId hooks give.
        assertEquals("dialogimg.png", newProject.getIconPath());
        assertEquals("gettingstarted", newProject.getHelpID());

        // This page also defines generateLinkPages, but the expected calls show it is never
        // reached once save has returned false.
        WizardPage report = new WizardPage(null)
        {
            public boolean checkReportName() { calls.add("checkReportName"); return true; }
            public boolean save() { calls.add("save"); return false; }
            public boolean generateLinkPages() { calls.add("generateLinkPages"); return true; }
        };
        // Cleared so that only the report page's calls are compared.
        calls.clear();
        assertTrue(report.readyToFinish());
        // a failed save ends the finish there
        assertFalse(report.performFinish());
        assertEquals("[checkReportName, save]", calls.toString());
    }

    @Test(timeout = 90000)
    public void aFailedFinishIsShownAsAnError() throws Exception
    {
        MainWindowDriver driver = new MainWindowDriver();
        try
        {
            // one page, ready, whose finish fails
            final JPanel panel = new JPanel();
            final Vector pages = new Vector();
            // The proxy implements WizardPage2. Finish throws, every boolean method answers true
            // (so the page counts as ready), int methods answer 0, a method returning JPanel gets
            // the one shared panel, and anything else gets null.
            pages.add(Proxy.newProxyInstance(WizardPage2.class.getClassLoader(), new Class[] { WizardPage2.class },
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        if (method.getName().equals("Finish"))
                            throw new IllegalStateException("not saved");
                        if (method.getReturnType() == boolean.class)
                            return Boolean.TRUE;
                        if (method.getReturnType() == int.class)
                            return Integer.valueOf(0);
                        return method.getReturnType() == JPanel.class ? panel : null;
                    }
                }));
            // The dialog is built on the event thread; this thread then finds it by its title,
            // "Failing".
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    new WizardDialog(null, false, pages, "Failing", false, 0, 0, 0, null, null);
                }
            });
            // The OK button is found by its text, read from the application's bundle under
            // button.ok.
            String ok = Message.Arg(AbstractApplication.getResourceBundle(), "button.ok");
            MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle("Failing"), ok));
            Window error = MainWindowDriver.waitForTitle(Message.Arg(AbstractApplication.getResourceBundle(), "error"));
            // The dialog shows fixed text, not the exception's "not saved".
            assertEquals("Failed to finish wizard", ((JOptionPane) MainWindowDriver.find(error, JOptionPane.class)).getMessage());
        }
        finally
        {
            // Runs even when a wait times out, so the main window is closed for the next test.
            driver.close();
        }
    }
}
