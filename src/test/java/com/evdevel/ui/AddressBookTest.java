/*
 * Drives the main window's address book dialog through MainWindowDriver. It opens the book from
 * its menu item, adds contacts through the entry dialog, removes one after a confirmation, and
 * then closes and reopens the book. It checks both the table and the entries held by the
 * application storage. Dialogs are found by their localized titles and buttons by their localized
 * labels, taken from the resource bundle or the Swing option pane texts. Steps poll the table's
 * row count instead of reading it once.
 */
package com.evdevel.ui;

import static org.junit.Assert.assertEquals;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.Message;
import com.evdevel.util.contacts.AddressBookEntry;

import java.awt.Window;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 10: the main window's address book adds and removes contacts, refuses a malformed e-mail,
 * and shows what it stored when opened again.
 */
public class AddressBookTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    @Test(timeout = 90000)
    public void addTwoRemoveOneAndReopen() throws Exception
    {
        Window book = open();
        final JTable table = (JTable) MainWindowDriver.find(book, JTable.class);
        add(book, "Ann", "Lee", "no address");
        // refused with the e-mail check; the entry dialog stays for a valid one
        MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle(Message.Arg(bundle, "warning")),
            UIManager.getString("OptionPane.okButtonText")));
        fill(MainWindowDriver.waitForTitle(Message.Arg(bundle, "client.email.title")), "Ann", "Lee", "ann@example.org");
        waitForRows(table, 1);
        add(book, "Bob", "Roe", "bob@example.org");
        waitForRows(table, 2);

        // Bob's row is found by its e-mail column (index 2), not by position, and it is selected
        // on the event thread.
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < table.getRowCount(); i++)
                    if ("bob@example.org".equals(table.getValueAt(i, 2)))
                        table.setRowSelectionInterval(i, i);
            }
        });
        // Remove asks for confirmation first; the row goes only after Yes in the warning dialog.
        MainWindowDriver.click(MainWindowDriver.button(book, Message.Arg(bundle, "button.remove")));
        MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle(Message.Arg(bundle, "warning")),
            UIManager.getString("OptionPane.yesButtonText")));
        waitForRows(table, 1);
        close(book);

        // Reopening builds a new dialog and table, so the remaining row has to come from stored
        // data, which is also checked directly in the storage's entries below.
        book = open();
        JTable reopened = (JTable) MainWindowDriver.find(book, JTable.class);
        waitForRows(reopened, 1);
        assertEquals("ann@example.org", reopened.getValueAt(0, 2));
        assertEquals("Lee", reopened.getValueAt(0, 1));
        close(book);
        ArrayList stored = AbstractApplication.GetApplicationStorage().getAddressBookStore().getEntries();
        assertEquals(1, stored.size());
        assertEquals("Ann", ((AddressBookEntry) stored.get(0)).getFirstName());
    }

    private Window open() throws Exception
    {
        MainWindowDriver.clickMenu(Message.Arg(bundle, "addressbook.button"));
        return MainWindowDriver.waitForTitle(Message.Arg(bundle, "addressbook.dialog.title"));
    }

    /** Clicks Close and waits until the book is gone (its opening call has returned). */
    private void close(Window book) throws Exception
    {
        MainWindowDriver.click(MainWindowDriver.button(book, Message.Arg(bundle, "button.close")));
        // Waits up to ten seconds for the dialog to stop being displayable; on timeout the loop
        // just ends without failing.
        for (long end = System.currentTimeMillis() + 10000; book.isDisplayable() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
    }

    /** Clicks Add and fills the entry dialog it opens. */
    private void add(Window book, String first, String last, String email) throws Exception
    {
        MainWindowDriver.click(MainWindowDriver.button(book, Message.Arg(bundle, "button.add")));
        fill(MainWindowDriver.waitForTitle(Message.Arg(bundle, "client.email.title")), first, last, email);
    }

    private static void fill(final Window entry, final String first, final String last, final String email) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // The fields are used in the order textFields collects them: first name, last
                // name, e-mail.
                ArrayList fields = new ArrayList();
                MainWindowDriver.textFields(entry, fields);
                ((JTextField) fields.get(0)).setText(first);
                ((JTextField) fields.get(1)).setText(last);
                ((JTextField) fields.get(2)).setText(email);
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(entry, UIManager.getString("OptionPane.okButtonText")));
        MainWindowDriver.edt(null);
    }

    private static void waitForRows(JTable table, int rows) throws Exception
    {
        // Polls every 100 ms for up to ten seconds and then asserts, so a wrong count fails with
        // the actual number instead of running into the test timeout.
        for (long end = System.currentTimeMillis() + 10000; table.getRowCount() != rows && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertEquals(rows, table.getRowCount());
    }
}
