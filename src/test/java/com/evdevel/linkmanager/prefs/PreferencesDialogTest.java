/*
 * Drives the running main window through MainWindowDriver to check the preferences dialog end to
 * end. A menu click opens the dialog, component lookups and edits run on the event thread through
 * edt, and each OK click is followed by polling until the dialog hides. The first test enters an
 * SMTP server alone and waits for the refusal naming the invalid mail text. It then dismisses that
 * refusal, clears the field and checks that the density choice reached application storage. The
 * second test seeds the incoming mail keys and checks that OK rewrites the stored password so that
 * the storage value differs from the clear one, while the mail settings still return it.
 */
package com.evdevel.linkmanager.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.DisplayErrorDialog;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.PreferencesDialog;
import com.evdevel.util.prefs.PreferencesPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 18 behind the licence: the main window's preferences show the keyword analysis page with its
 * controls, and OK saves them while the outgoing mail settings are empty and no project is open (a
 * new install); mail settings OK refuses say why.
 */
public class PreferencesDialogTest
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

    /**
     * Looks up the localized text of a resource key, so that menus, pages, labels and buttons are
     * found by the same strings the UI shows rather than by fixed words.
     */
    private static String text(String key)
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), key);
    }

    @Test(timeout = 90000)
    public void okSavesTheKeywordAnalysisPageWithEmptyMailSettings() throws Exception
    {
        // The menu entry is found by its label, and the dialog is then awaited by its class rather
        // than its title.
        MainWindowDriver.clickMenu(text("prefs.button"));
        final Window prefs = MainWindowDriver.waitForWindow(PreferencesDialog.class);
        // One-element arrays carry the found components out of the anonymous Runnables, which can
        // only capture final locals; they are filled on the event thread and read after edt
        // returns.
        final JCheckBox[] density = new JCheckBox[1];
        final JTextField[] smtpServer = new JTextField[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // The page must be selected before the checkbox is searched, because find skips
                // components that are not showing.
                select(prefs, text("kw.analysis"));
                density[0] = (JCheckBox) find(prefs, JCheckBox.class, text("kw.analysis.density"));
                select(prefs, text("addressbook.email"));
                // The SMTP field has no text of its own, so it is taken as the component right
                // after its label in the label's parent; a label at index 4 gives the field at
                // index 5.
                JLabel label = (JLabel) find(prefs, JLabel.class, text("email.smtp.server"));
                Container row = label.getParent();
                smtpServer[0] = (JTextField) row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1);
            }
        });
        assertNotNull("the keyword analysis page shows its controls", density[0]);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // Unchecking density gives the value checked in storage later, while a server with
                // no sender makes the first OK fail validation.
                density[0].setSelected(false);
                smtpServer[0].setText("smtp.example.test");
            }
        });

        // a server without a sender is refused with a word
        MainWindowDriver.click(MainWindowDriver.button(prefs, text("button.ok")));
        // Polls every 100 ms for up to 10 s over all showing windows for a JOptionPane whose
        // message equals the invalid mail text; a later matching window overwrites an earlier one.
        Window warning = null;
        long shown = System.currentTimeMillis() + 10000;
        while (warning == null && System.currentTimeMillis() < shown)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                JOptionPane pane = w.isShowing() ? (JOptionPane) MainWindowDriver.find(w, JOptionPane.class) : null;
                if (pane != null && text("email.notvalid").equals(pane.getMessage()))
                    warning = w;
            }
        }
        assertNotNull("the refusal says why", warning);
        // The refusal's button is found by the look and feel's option pane text, not by the
        // application bundle.
        MainWindowDriver.click(MainWindowDriver.button((Container) warning, UIManager.getString("OptionPane.okButtonText")));
        // empty mail settings are taken
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // An empty server is the case that must now pass validation and close the dialog.
                smtpServer[0].setText("");
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(prefs, text("button.ok")));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s in 100 ms steps, because OK may hide the dialog after the click
        // returns.
        while (prefs.isVisible() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse("OK closes the preferences", prefs.isVisible());
        // The default of true makes this fail both when the save wrote true and when it wrote
        // nothing.
        assertFalse(AbstractApplication.GetApplicationStorage().getBoolean("Use.Density", true));
        // with no project open nothing fails after the saving (an error would show now)
        MainWindowDriver.edt(null);
        // Any showing error dialog whose text area mentions NullPointerException fails the test,
        // with that text as the message; other error dialogs pass.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof DisplayErrorDialog)
                assertFalse(((JTextArea) MainWindowDriver.find(w, JTextArea.class)).getText(),
                    ((JTextArea) MainWindowDriver.find(w, JTextArea.class)).getText().contains("NullPointerException"));
    }

    @Test(timeout = 90000)
    public void okStoresTheIncomingMailPasswordEncryptedAndReadsItBack() throws Exception
    {
        // an incoming mail account as an earlier save left it, its password in clear
        AbstractApplication.GetApplicationStorage().putString(AbstractApplication.pop3ServerKey, "pop.example.test");
        // These keys are seeded in clear before the dialog opens, so that OK with no edits must
        // rewrite the stored password.
        AbstractApplication.GetApplicationStorage().putString(AbstractApplication.pop3UserNameKey, "jane");
        AbstractApplication.GetApplicationStorage().putString(AbstractApplication.pop3UserPassKey, "secret");
        MainWindowDriver.clickMenu(text("prefs.button"));
        Window prefs = MainWindowDriver.waitForWindow(PreferencesDialog.class);
        MainWindowDriver.click(MainWindowDriver.button(prefs, text("button.ok")));
        long end = System.currentTimeMillis() + 10000;
        while (prefs.isVisible() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse("OK closes the preferences", prefs.isVisible());
        // After OK the stored value must differ from the clear text, while GetMailSettings still
        // returns the original, so what is written must be readable again by the mail settings.
        assertFalse("secret".equals(AbstractApplication.GetApplicationStorage().getString(AbstractApplication.pop3UserPassKey, "")));
        assertEquals("secret", AbstractApplication.GetMailSettings().getPassword());
    }

    /** Shows the page of that name, as a click on it in the page list does. */
    private static void select(Window prefs, String page)
    {
        // The page list is the first showing JList; every entry whose GetOptionName equals the
        // page is selected, so with duplicate names the last one wins.
        JList pages = (JList) find(prefs, JList.class, null);
        for (int i = 0; i < pages.getModel().getSize(); i++)
            if (page.equals(((PreferencesPanel) pages.getModel().getElementAt(i)).GetOptionName()))
                pages.setSelectedIndex(i);
        // Checks that the selection really landed on an entry of that name.
        assertTrue(page, ((PreferencesPanel) pages.getSelectedValue()).GetOptionName().equals(page));
    }

    /** The shown component of that type (and text, when given) under the container, or null. */
    private static Component find(Container container, Class type, String text)
    {
        // Searches depth first over showing children only, testing each child before descending
        // into it; a child container holding a match is searched again to return that match.
        for (Component c : container.getComponents())
        {
            if (!c.isShowing())
                continue;
            // A non-null text is compared with a JLabel's text or else an AbstractButton's, so it
            // needs a type of one of those kinds.
            if (type.isInstance(c) && (text == null
                || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((javax.swing.AbstractButton) c).getText())))
                return c;
            if (c instanceof Container && find((Container) c, type, text) != null)
                return find((Container) c, type, text);
        }
        // Returns null when no showing component under the container matches.
        return null;
    }
}
