package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.prefs.EmailPreferences;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.view.unverifiedreferrers.DomainsView;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the domains view (the main window's first report, DomainInfoReport)
 * shows the referrer domains stored in the project, also when the project's targets were chosen
 * anew (as in another report's target tree) before they were stored, so that the view's target
 * tree selects them again as it takes the change. Job 10 from that view: its partners are given
 * contacts and mailed from its e-mail composer.
 */
public class DomainsViewTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @ClassRule
    public static ExitGuard exitGuard = new ExitGuard();

    // the main window starts once in a JVM
    private static MainWindowDriver driver;
    private DialogCloser dialogCloser;

    @BeforeClass
    public static void startMainWindow() throws Exception
    {
        driver = new MainWindowDriver();
    }

    @AfterClass
    public static void closeMainWindow() throws Exception
    {
        driver.close();
    }

    @Before
    public void setUp() throws Exception
    {
        dialogCloser = new DialogCloser();
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.finish();
    }

    @Test(timeout = 90000)
    public void theStoredReferrerDomainsShowInTheDomainsView() throws Exception
    {
        String shown = showReferrers("Domains", false);
        assertTrue(shown, shown.contains("partner.example.org") && shown.contains("blog.example.net"));
        // the update link (blue) that the project offered while it had no rows is not drawn over them
        final BufferedImage image = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                find(AbstractUserInterface.GetFrame(), JTable.class).getParent().paint(image.getGraphics());
            }
        });
        int blue = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                blue += image.getRGB(x, y) == Color.BLUE.getRGB() ? 1 : 0;
        assertEquals(0, blue);
    }

    /**
     * The referrer domains stored while another tab is shown, after the reset of the project's data
     * that an update's Check links starts with, show when the domains view is chosen again.
     */
    @Test(timeout = 90000)
    public void theReferrerDomainsStoredAfterAResetShowWhenTheViewIsChosenAgain() throws Exception
    {
        showReferrers("Reset", true);
    }

    /**
     * A project of two targets whose referrers link to both, the reciprocal check's rows stored
     * (www.example.com also links back to partner.example.org): with both targets chosen each
     * referrer domain shows its statuses for the targets combined, and the last day it was found
     * linking both ways; with localhost clicked in the tab's target tree, it stays chosen and its
     * statuses show.
     */
    @Test(timeout = 90000)
    public void theReciprocalStatusesOfTheTargetsShow() throws Exception
    {
        showReferrers("Statuses", false);
        final Project project = Project.getCurrent();
        project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath(""));
        final Map ids = ids(new File(driver.dataFolder, "data/Statuses/project.db"));
        final int day = project.getJulianToday();
        project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate() throws SQLite.Exception
            {
                for (String target : new String[] { "localhost", "www.example.com" })
                    for (String referrer : new String[] { "partner.example.org", "blog.example.net" })
                        executeMain(SqlStatements.insertOrReplaceReciprocalLink((Integer) ids.get(target), (Integer) ids.get(referrer),
                                target.equals("www.example.com") && referrer.equals("partner.example.org") ? 3 : 2, null, day));
            }

            @Override
            public String getName()
            {
                return "DomainsViewTestWriter";
            }
        });
        // both targets chosen, as a report's target tree stores them
        project.allocateTargetUrls(2);
        project.setTargetUrl(null, "localhost", 0);
        project.setTargetUrl(null, "www.example.com", 1);
        // the status and its tool tip, the last day found linking both ways
        ResourceBundle texts = Application.GetResourceBundle();
        final String expected = "blog.example.net The referrer links to you (" + Message.Arg(texts, "last.date.reciprocal", Message.Arg(texts, "never"))
                + "), partner.example.org Links in both directions ("
                + Message.Arg(texts, "last.date.reciprocal", Application.ISODateFormat.format(new JulianDay(day).GetGregorianDate())) + ")";
        final String[] shown = new String[1];
        for (long end = System.currentTimeMillis() + 30000; !expected.equals(shown[0]) && System.currentTimeMillis() < end; Thread.sleep(500))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    // the domains tab chosen again after another
                    UserInterface ui = (UserInterface) project.getUserInterface();
                    ui.SetSelectedReportIndex(1);
                    ui.SetSelectedReportIndex(0);
                    shown[0] = statuses();
                }
            });
        assertEquals(expected, shown[0]);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                JTree tree = (JTree) find(AbstractUserInterface.GetFrame(), JTree.class);
                for (int r = 0; r < tree.getRowCount(); r++)
                    if (tree.getPathForRow(r).getLastPathComponent().toString().equals("localhost"))
                    {
                        Rectangle b = tree.getRowBounds(r);
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, b.x + 5, b.y + 5, 1, false, MouseEvent.BUTTON1));
                    }
            }
        });
        // the statuses of localhost, which stays chosen in the tree
        String never = Message.Arg(texts, "last.date.reciprocal", Message.Arg(texts, "never"));
        String localhost = "blog.example.net The referrer links to you (" + never + "), partner.example.org The referrer links to you (" + never
                + ") [[*, localhost]]";
        for (long end = System.currentTimeMillis() + 30000; !localhost.equals(shown[0]) && System.currentTimeMillis() < end; Thread.sleep(500))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    shown[0] = statuses() + " " + Arrays.toString(((JTree) find(AbstractUserInterface.GetFrame(), JTree.class)).getSelectionPaths());
                }
            });
        assertEquals(localhost, shown[0]);
    }

    /** The rows of the domains view, sorted: each domain, its reciprocal status and the status's tool tip. */
    private static String statuses()
    {
        JTable t = (JTable) find(AbstractUserInterface.GetFrame(), JTable.class);
        List rows = new ArrayList();
        for (int r = 0; t != null && r < t.getRowCount(); r++)
        {
            JLabel status = (JLabel) t.prepareRenderer(t.getCellRenderer(r, DomainsView.COL_RECIPROCAL_STATUS), r, DomainsView.COL_RECIPROCAL_STATUS);
            rows.add(t.getValueAt(r, DomainsView.COL_DOMAIN) + " " + status.getText() + " (" + status.getToolTipText() + ")");
        }
        Collections.sort(rows);
        return rows.toString().replaceAll("^\\[|\\]$", "");
    }

    /**
     * Both partners get a contact status (the table's popup menu), then each an address in the
     * composer's address book and a mail sent from the composer, whose sending the domains view
     * stores; meanwhile the event thread stores settings, as it does while the send thread stores
     * the composer's. The contacts and sent mails are in the project's database, read anew, and
     * nothing was logged as SEVERE.
     */
    @Test(timeout = 120000)
    public void thePartnersMailedFromTheComposerAreStored() throws Exception
    {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        final List severe = new Vector();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                if (record.getLevel().intValue() >= Level.SEVERE.intValue())
                    severe.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        File database = new File(driver.dataFolder, "data/Partners/project.db");
        try
        {
            final ApplicationStorage storage = Application.GetApplicationStorage();
            storage.putString("Email.SMTPServer", "127.0.0.1");
            storage.putInt("Email.SMTPPort", mail.getSmtp().getPort());
            storage.putString("Email.SMTPSender", "me@localhost");
            // saved by the preferences' e-mail page, which drops the sending account it had read
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    EmailPreferences page = new EmailPreferences(null);
                    page.LoadSets();
                    page.SaveSets();
                }
            });
            showReferrers("Partners", false);
            dialogCloser.finish();
            Logger.getLogger("com.evdevel").addHandler(handler);
            final JTable table = (JTable) find(AbstractUserInterface.GetFrame(), JTable.class);
            Container view = table;
            while (MainWindowDriver.find(view, EmailComposer.class) == null)
                view = view.getParent();
            final EmailComposer composer = (EmailComposer) MainWindowDriver.find(view, EmailComposer.class);
            final JTabbedPane tabs = (JTabbedPane) composer.getParent();
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    // both rows, the table's popup menu, "Set contact status" > "Contact status 2"
                    table.setRowSelectionInterval(0, 1);
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                    JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                    for (Component menu : popup.getComponents())
                        if (menu instanceof JMenu && Application.GetResourceBundle().getString("set.contact.status").equals(((JMenu) menu).getText()))
                        {
                            ((JMenu) menu).setSelected(true);
                            popup.setVisible(false);
                            for (Component item : ((JMenu) menu).getMenuComponents())
                                if ("Contact status 2".equals(((JMenuItem) item).getText()))
                                    ((JMenuItem) item).doClick();
                        }
                }
            });
            // many settings, so that each saving of them takes a while
            storage.setAutoSave(false);
            for (int i = 0; i < 1000; i++)
                storage.putString("DomainsViewTest.Stored" + i, "stored before");
            storage.setAutoSave(true);
            final String[] partners = { table.getValueAt(0, 1) + "", table.getValueAt(1, 1) + "" };
            for (int p = 0; p < 2; p++)
            {
                final String partner = partners[p];
                final String address = "partner@" + partner;
                // the partner's row, until the composer is addressed to its contact
                for (long end = System.currentTimeMillis() + 20000; !addressed(composer, "@" + partner) && System.currentTimeMillis() < end; Thread.sleep(200))
                    MainWindowDriver.edt(new Runnable()
                    {
                        public void run()
                        {
                            for (int r = 0; r < table.getRowCount(); r++)
                                if (partner.equals(table.getValueAt(r, 1) + ""))
                                    table.setRowSelectionInterval(r, r);
                        }
                    });
                MainWindowDriver.edt(new Runnable()
                {
                    public void run()
                    {
                        tabs.setSelectedComponent(composer);
                    }
                });
                // the address-book button: Add, the e-mail, Save and OK
                MainWindowDriver.click(tip(composer, Application.getResourceBundle().getString("addressbook.button")));
                final Window book = MainWindowDriver.waitForWindow(DomainEmailAddressManager.class);
                MainWindowDriver.edt(new Runnable()
                {
                    public void run()
                    {
                        MainWindowDriver.button(book, Application.ds().getString("button.add")).doClick();
                        List fields = new ArrayList();
                        collect(book, JTextField.class, fields);
                        ((JTextField) fields.get(2)).setText(address);
                        MainWindowDriver.button(book, Application.ds().getString("button.save")).doClick();
                        MainWindowDriver.button(book, AbstractUserInterface.OK_TEXT).doClick();
                    }
                });
                MainWindowDriver.edt(new Runnable()
                {
                    public void run()
                    {
                        composer.SetTo(address);
                    }
                });
                MainWindowDriver.click(MainWindowDriver.button(composer, Application.getResourceBundle().getString("button.send")));
                for (long end = System.currentTimeMillis() + 20000; sent(database).size() <= p && System.currentTimeMillis() < end;)
                    MainWindowDriver.edt(new Runnable()
                    {
                        public void run()
                        {
                            storage.setString("DomainsViewTest." + System.nanoTime(), "stored meanwhile");
                        }
                    });
            }
        }
        finally
        {
            Logger.getLogger("com.evdevel").removeHandler(handler);
            mail.stop();
        }
        assertEquals("[partner@blog.example.net, partner@partner.example.org]", sent(database).toString());
        assertEquals(severe.toString(), 0, severe.size());
    }

    /** The recipients of the sent mails that are in their contact's address book, as the project's database file holds them. */
    private static List sent(File database) throws Exception
    {
        List rows = new ArrayList();
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + database);
        try
        {
            ResultSet rs = c.createStatement().executeQuery("select h.Recipient from ContactHistory h, ContactAddressBook a "
                    + "where a.ContactID = h.ContactID and a.Email = h.Recipient and h.RequestSent = 1 order by h.Recipient");
            while (rs.next())
                rows.add(rs.getString(1));
        }
        finally
        {
            c.close();
        }
        return rows;
    }

    /** The ids of the project's target and referrer domains by name, as its database file holds them. */
    private static Map ids(File database) throws Exception
    {
        Map ids = new HashMap();
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + database);
        try
        {
            ResultSet rs = c.createStatement().executeQuery("select Domain, ID from TargetDomain union all select Domain, ID from GatheredReferrerDomain");
            while (rs.next())
                ids.put(rs.getString(1), Integer.valueOf(rs.getInt(2)));
        }
        finally
        {
            c.close();
        }
        return ids;
    }

    /**
     * Makes the project, shows its domains view and adds two referrer domains (if elsewhere, with
     * another tab shown after a reset of the project's data, the domains view chosen again after);
     * the cells the view shows of them.
     */
    private static String showReferrers(String name, boolean elsewhere) throws Exception
    {
        Application.SetNewProject(name, "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        int category = project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId();
        showTab(project, 0);
        // the view's target tree shows the project's target, and the loads it started are done
        for (long end = System.currentTimeMillis() + 20000; !treeShows("localhost") && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue("the target tree shows the project's target", treeShows("localhost"));
        Thread.sleep(1000);

        // the whole target domain is chosen, as a report's target tree stores a chosen domain
        project.allocateTargetUrls(1);
        project.setTargetUrl(null, "localhost", 0);
        if (elsewhere)
        {
            showTab(project, 1);
            project.notifyDataDeleted();
        }
        Vector urls = new Vector();
        for (String url : new String[] { "http://partner.example.org/links.html", "http://blog.example.net/links/" })
        {
            ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(url);
            info.SetCategoryID(Integer.valueOf(category));
            urls.add(info);
        }
        assertEquals(2, project.filterTargetDomains(urls, true, false, false).size());
        if (elsewhere)
            showTab(project, 0);

        final String[] shown = new String[1];
        for (long end = System.currentTimeMillis() + 20000; shown[0] == null && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    JTable t = (JTable) find(AbstractUserInterface.GetFrame(), JTable.class);
                    if (t != null && t.getRowCount() == 2)
                    {
                        StringBuffer cells = new StringBuffer();
                        for (int r = 0; r < 2; r++)
                            for (int c = 0; c < t.getColumnCount(); c++)
                                cells.append(t.getValueAt(r, c)).append(' ');
                        shown[0] = cells.toString();
                    }
                }
            });
        }
        assertNotNull("the domains view shows both referrer domains", shown[0]);
        return shown[0];
    }

    private static void showTab(final Project project, final int index) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((UserInterface) project.getUserInterface()).SetSelectedReportIndex(index);
            }
        });
    }

    /** Whether a text field under the container holds an address ending so. */
    private static boolean addressed(Container container, String end)
    {
        List fields = new ArrayList();
        collect(container, JTextField.class, fields);
        for (Object field : fields)
            if (((JTextField) field).getText().endsWith(end))
                return true;
        return false;
    }

    /** The button with that tool tip under the container. */
    private static AbstractButton tip(Container container, String text)
    {
        List buttons = new ArrayList();
        collect(container, AbstractButton.class, buttons);
        for (Object b : buttons)
            if (text.equals(((AbstractButton) b).getToolTipText()))
                return (AbstractButton) b;
        throw new AssertionError("no button " + text);
    }

    private static void collect(Container container, Class type, List found)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
                found.add(c);
            if (c instanceof Container)
                collect((Container) c, type, found);
        }
    }

    /** Whether the domains view's target tree shows a node of that text. */
    private static boolean treeShows(final String text) throws Exception
    {
        final boolean[] found = new boolean[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                JTree tree = (JTree) find(AbstractUserInterface.GetFrame(), JTree.class);
                for (int r = 0; tree != null && r < tree.getRowCount(); r++)
                    found[0] |= tree.getPathForRow(r).getLastPathComponent().toString().equals(text);
            }
        });
        return found[0];
    }

    /** The showing component of that type that belongs to the domains report, or null. */
    private static Component find(Component c, Class type)
    {
        if (type.isInstance(c) && c.isShowing() && (c instanceof JTree
                || ((JTable) c).getModel().getClass().getName().contains("DomainsView")))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
