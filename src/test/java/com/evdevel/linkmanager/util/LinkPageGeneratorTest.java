/*
 * Runs link page generation and the link page wizard for a project named links on a temporary data
 * folder, with an Apache SSHD server on loopback acting as the upload target. setUp starts the
 * application without a user interface and an SSH server that accepts one user and password and
 * serves SFTP from a temporary root folder. Generation tests store referrers in link categories,
 * run LinkPageGenerator into a local folder and check the written HTML, its order and its
 * fallbacks, and in one case that the uploaded files match the local ones byte for byte. Wizard
 * tests build LinkPageWizard pages on the event thread and check which template the options step
 * shows, which combo entry is chosen after deletes, and that the template combo's model changes
 * only on the event thread.
 */
package com.evdevel.linkmanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkPageTemplateSettings;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageWizard;
import com.evdevel.project.DatabaseWriter;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.FtpProfile;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Jobs 12 and 11: the link pages of a project's link category are written from the default
 * "each category in a page" template and uploaded to the SFTP profile chosen in the link page
 * wizard, here an SSH server of this machine.
 */
public class LinkPageGeneratorTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private SshServer sshServer;
    /**
     * The folder the SFTP server's virtual file system uses as its root; uploaded paths resolve
     * below it.
     */
    private File remoteRoot;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-linkpages").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // Unlike the other setups, the result of Init is not asserted here.
        Application.GetInstance().Init(new String[] { Application.noUIArg });
        Application.GetApplicationStorage(true);

        remoteRoot = Files.createTempDirectory("alm-sftp").toFile();
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        // Port 0 makes the server pick a free port, read back through getPort when the FTP profile
        // is built.
        sshServer.setPort(0);
        // A host key is generated when the server starts.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the user web with password pw can log in.
        sshServer.setPasswordAuthenticator((user, password, session) -> "web".equals(user) && "pw".equals(password));
        sshServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session sees remoteRoot as its root, so the profile folder www/links lands in
        // remoteRoot/www/links.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(remoteRoot.toPath()));
        sshServer.start();
    }

    @After
    public void tearDown() throws Exception
    {
        // Stops the SSH server immediately, without waiting for sessions to close.
        sshServer.stop(true);
        // The project is closed before the application storage is.
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void categoryLinksAreWrittenToPagesAndUploadedOverSftp() throws Exception
    {
        Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        // two referrers, put into a link category as the link category manager does
        Vector urls = new Vector();
        urls.add(new ManuallyAddedReferrerURLInfo("http://partner.example.org/links.html"));
        urls.add(new ManuallyAddedReferrerURLInfo("http://www.example.net/"));
        // The returned ids line up with the URLs, so the first id is the partner page's referrer.
        Vector ids = project.filterTargetDomains(urls, true, false, false);
        Integer categoryId = project.getStorage().addLinkCategory(
                new LinkCategory(null, "Partners", "Our partners", "Sites we link to", "partners.html", 1));
        ArrayList items = new ArrayList();
        for (int i = 0; i < ids.size(); i++)
        {
            // as the referrers view holds pages not fetched yet: no title, no description
            ReferrerURLInfo info = new ReferrerURLInfo("");
            info.SetGatheredReferrerID((Integer) ids.get(i));
            info.SetTitle("");
            info.SetMetaDescr("");
            items.add(info);
        }
        project.getStorage().addLinkCategoryItems(items, categoryId);
        // the update then stores the partner page's title and description
        final Integer partner = (Integer) ids.get(0);
        project.getStorage().executeWriter(new DatabaseWriter()
        {
            @Override
            public void write() throws SQLite.Exception
            {
                // Only the partner referrer gets a title and a meta description; the second keeps
                // neither.
                execute(SqlStatements.insertReferrer(partner, "Partner links", 1));
                execute(SqlStatements.updateGatheredReferrerURLMeta(partner, "Partner link list", null));
            }
        });

        // the wizard's choices: default HTML template 1, a page per category and an index page
        LinkPageTemplateSettings options = new LinkPageTemplateSettings();
        options.setTemplateId(1);
        // A separate page per category, plus an index page linking to them.
        options.setAllInOne(false);
        options.setCreateIndex(true);
        FtpProfile profile = new FtpProfile(null);
        profile.setServerType(FtpProfile.kSftp);
        profile.setServer(InetAddress.getLoopbackAddress().getHostAddress());
        profile.setPort(sshServer.getPort());
        profile.setUserName("web");
        profile.setPassword("pw");
        // A folder relative to the SFTP root; the uploaded copies are read back from
        // remoteRoot/www/links.
        profile.setFolder("www/links");
        // The profile's own 10 second read timeout applies instead of the global one.
        profile.setUseGlobalTimeout(false);
        profile.setReadTimeout(10);
        HashSet sites = new HashSet();
        sites.add(profile);
        // Local output folder inside the temporary data folder.
        File out = new File(dataFolder, "pages");

        // Uploads go to the profiles in sites, here the single SFTP profile.
        new LinkPageGenerator(project, options, "index.html", out.getPath(), 0, true, 0, true, true, sites).generate();

        String index = new String(Files.readAllBytes(new File(out, "index.html").toPath()), "UTF-8");
        String page = new String(Files.readAllBytes(new File(out, "partners.html").toPath()), "UTF-8");
        // The page title is built from the project name links.
        assertTrue(index, index.contains("<title>links link page</title>"));
        assertTrue(index, index.contains("href=\"partners.html\""));
        assertTrue(page, page.contains("href=\"http://partner.example.org/links.html\""));
        assertTrue(page, page.contains("href=\"http://www.example.net/\""));
        // each link reads the page's title and description, or its URL where it has none
        assertTrue(page, page.contains("> Partner links</a></div>\n<div class =\"linkdescr\">Partner link list</div>"));
        assertTrue(page, page.contains("> http://www.example.net/</a>"));
        File remote = new File(remoteRoot, "www/links");
        // Byte-for-byte equality shows the upload sent the local files unchanged.
        assertArrayEquals(Files.readAllBytes(new File(out, "index.html").toPath()),
                Files.readAllBytes(new File(remote, "index.html").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(out, "partners.html").toPath()),
                Files.readAllBytes(new File(remote, "partners.html").toPath()));
    }

    /** Job 12: categories and links follow the field and order chosen in the wizard, either way. */
    @Test(timeout = 60000)
    public void categoriesAndLinksFollowTheChosenOrder() throws Exception
    {
        Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        // Each row holds a category name and then its two URLs; in both orders the expected result
        // flips when the sort direction flips.
        String[][] categories = { { "Partners", "http://partner.example.org/", "http://dir.example.org/" },
                { "Resources", "http://news.example.org/", "http://blog.example.org/" } };
        for (int c = 0; c < categories.length; c++)
        {
            Vector urls = new Vector();
            for (int i = 1; i < categories[c].length; i++)
                urls.add(new ManuallyAddedReferrerURLInfo(categories[c][i]));
            Vector ids = project.filterTargetDomains(urls, true, false, false);
            ArrayList items = new ArrayList();
            for (int i = 0; i < ids.size(); i++)
            {
                ReferrerURLInfo info = new ReferrerURLInfo("");
                info.SetGatheredReferrerID((Integer) ids.get(i));
                items.add(info);
            }
            String name = categories[c][0];
            project.getStorage().addLinkCategoryItems(items, project.getStorage().addLinkCategory(
                    new LinkCategory(null, name, name, "", name.toLowerCase() + ".html", 1)));
        }
        LinkPageTemplateSettings options = new LinkPageTemplateSettings();
        options.setTemplateId(1);
        options.setAllInOne(false);
        options.setCreateIndex(true);
        // Round 0 sorts descending and round 1 ascending, each into its own output folder.
        for (int asc = 0; asc < 2; asc++)
        {
            File out = new File(dataFolder, "pages" + asc);
            // as generateLinkPages passes them: categories by Name, links by URL, true for "Ascending"
            new LinkPageGenerator(project, options, "index.html", out.getPath(), 0, asc == 1, 2, asc == 1, true,
                    new HashSet()).generate();
            String index = new String(Files.readAllBytes(new File(out, "index.html").toPath()), "UTF-8");
            String page = new String(Files.readAllBytes(new File(out, "partners.html").toPath()), "UTF-8");
            // Ascending puts partners.html before resources.html in the index; descending puts it
            // after, so the comparison must equal the round's flag.
            assertEquals(index, asc == 1, index.indexOf("partners.html") < index.indexOf("resources.html"));
            assertEquals(page, asc == 1, page.indexOf("dir.example.org") < page.indexOf("partner.example.org"));
        }
    }

    /** Job 12 with no links in any category: the page shows the sample link. */
    @Test(timeout = 60000)
    public void aProjectWithoutLinksGetsTheSampleLink() throws Exception
    {
        Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        LinkPageTemplateSettings options = new LinkPageTemplateSettings();
        options.setTemplateId(1);
        File out = new File(dataFolder, "pages");

        // With no categories, only index.html is read back.
        new LinkPageGenerator(project, options, "index.html", out.getPath(), 0, true, 0, true, true, new HashSet()).generate();

        String page = new String(Files.readAllBytes(new File(out, "index.html").toPath()), "UTF-8");
        // The sample link the template writes when no category holds a link.
        assertTrue(page, page.contains("<a href=\"http://www.example.com/\"> Your link here</a>"));
    }

    /** Job 12 with a category description that names a template placeholder. */
    @Test(timeout = 60000)
    public void aDescriptionNamingAPlaceholderIsWrittenAsItIs() throws Exception
    {
        Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        Vector urls = new Vector();
        urls.add(new ManuallyAddedReferrerURLInfo("http://partner.example.org/"));
        ReferrerURLInfo info = new ReferrerURLInfo("");
        info.SetGatheredReferrerID((Integer) project.filterTargetDomains(urls, true, false, false).get(0));
        ArrayList items = new ArrayList();
        items.add(info);
        // The description holds a template placeholder name, which must appear in the page
        // literally instead of being replaced.
        String description = "Where a template has ${link_category_description}, this text goes";
        project.getStorage().addLinkCategoryItems(items, project.getStorage().addLinkCategory(
                new LinkCategory(null, "Templates", "Templates", description, "templates.html", 1)));
        LinkPageTemplateSettings options = new LinkPageTemplateSettings();
        options.setTemplateId(1);
        options.setAllInOne(false);
        File out = new File(dataFolder, "pages");

        new LinkPageGenerator(project, options, "index.html", out.getPath(), 0, true, 0, true, true, new HashSet()).generate();

        String page = new String(Files.readAllBytes(new File(out, "templates.html").toPath()), "UTF-8");
        assertTrue(page, page.contains("<p class=\"categorydescription\">" + description + "</p>"));
    }

    /**
     * Job 12: after editing one saved template the user goes back and edits another one; the
     * options step shows the second template's settings.
     */
    @Test(timeout = 60000)
    public void theOptionsStepShowsTheTemplateChosenLast() throws Exception
    {
        final Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        // Runs for the limits 10 and 50; the next value, 90, ends the loop.
        for (int limit = 10; limit <= 50; limit += 40)
        {
            LinkPageTemplateSettings template = new LinkPageTemplateSettings();
            template.setId(-1);
            template.setName("Limit " + limit);
            template.setTemplateId(1);
            template.setLimitLinksPerPage(true);
            template.setLinksPerPageLimit(limit);
            Application.GetStorage().saveLinkPageSettings(template, project);
        }
        final int[] shown = new int[2];
        SwingUtilities.invokeAndWait(() ->
        {
            // The pages are built once and reused for both rounds, as when the user goes Back to
            // the first step.
            com.evdevel.ui.wizard.WizardPage2[] steps = new LinkPageWizard(project).getPages();
            for (int i = 0; i < 2; i++)
            {
                // the template step (again after Back), the template ticked for editing, Next
                JComboBox combo = (JComboBox) MainWindowDriver.find(steps[0].GetPanel(), JComboBox.class);
                for (int j = 0; j < combo.getItemCount(); j++)
                    if (combo.getItemAt(j).toString().equals(i == 0 ? "Limit 10" : "Limit 50"))
                        combo.setSelectedIndex(j);
                ((JCheckBox) MainWindowDriver.find(steps[0].GetPanel(), JCheckBox.class)).setSelected(true);
                // Its result is not checked; the call loads the chosen template into the options
                // step.
                steps[0].IsReadyToFinish();
                // The options step's first spinner shows the links-per-page limit of the template
                // chosen last.
                shown[i] = ((Integer) ((JSpinner) MainWindowDriver.find(steps[1].GetPanel(), JSpinner.class)).getValue()).intValue();
            }
        });
        assertArrayEquals(new int[] { 10, 50 }, shown);
    }

    /**
     * Job 12: pages were last made from the second of two templates, later both were deleted in
     * the wizard; the wizard opens again on the "new" entry.
     */
    @Test(timeout = 60000)
    public void theWizardOpensAfterTheTemplateUsedLastWasDeleted() throws Exception
    {
        final Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        LinkPageTemplateSettings[] templates = new LinkPageTemplateSettings[2];
        for (int i = 0; i < templates.length; i++)
        {
            templates[i] = new LinkPageTemplateSettings();
            templates[i].setId(-1);
            templates[i].setName("Template " + i);
            templates[i].setTemplateId(1);
            Application.GetStorage().saveLinkPageSettings(templates[i], project);
        }
        // as generateLinkPages stores the chosen entry
        project.getDatabase().putInt("LinkPage.LastSelIdx", 1);
        for (int i = 0; i < templates.length; i++)
            Application.GetStorage().deleteLinkPageSettings(templates[i], project);
        final int[] selected = new int[1];
        SwingUtilities.invokeAndWait(() -> selected[0] = ((JComboBox) MainWindowDriver.find(
                new LinkPageWizard(project).getPages()[0].GetPanel(), JComboBox.class)).getSelectedIndex());
        // Index 0 is the new entry.
        assertEquals(0, selected[0]);
    }

    /**
     * Job 12: a template deleted in the wizard's first step; the template combo is refilled on
     * the event thread.
     */
    @Test(timeout = 60000)
    public void theTemplateComboIsRefilledOnTheEventThreadAfterADelete() throws Exception
    {
        final Project project = Project.getOrCreate("links");
        project.loadProject(false, true);
        LinkPageTemplateSettings template = new LinkPageTemplateSettings();
        template.setId(-1);
        template.setName("Old");
        template.setTemplateId(1);
        Application.GetStorage().saveLinkPageSettings(template, project);
        final JComboBox[] combo = new JComboBox[1];
        // Set by any list model event that arrives off the event thread; with |= it stays true
        // once set.
        final boolean[] offEventThread = new boolean[1];
        SwingUtilities.invokeAndWait(() ->
        {
            combo[0] = (JComboBox) MainWindowDriver.find(new LinkPageWizard(project).getPages()[0].GetPanel(), JComboBox.class);
            combo[0].getModel().addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent e)
                {
                    offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
                }

                public void intervalRemoved(ListDataEvent e)
                {
                    offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
                }

                public void contentsChanged(ListDataEvent e)
                {
                    offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
                }
            });
        });
        // the delete label next to the combo, clicked, and its question answered with Yes
        final Component delete = combo[0].getParent().getComponent(1);
        // The click opens a modal question that blocks the event it runs in, so it is queued with
        // invokeLater rather than waited for.
        SwingUtilities.invokeLater(() -> delete.dispatchEvent(
                new MouseEvent(delete, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        // waitForWindow returns the window holding the question; the JOptionPane is looked up
        // inside it.
        final JOptionPane pane = (JOptionPane) MainWindowDriver.find(MainWindowDriver.waitForWindow(JOptionPane.class), JOptionPane.class);
        // Setting the option pane's value answers Yes and closes its dialog.
        SwingUtilities.invokeAndWait(() -> pane.setValue(Integer.valueOf(JOptionPane.YES_OPTION)));
        // The combo starts with two entries, the new entry and Old; the loop waits until the
        // delete leaves one, bounded only by the test's timeout.
        final int[] items = { 2 };
        while (items[0] != 1)
        {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> items[0] = combo[0].getItemCount());
        }
        // Fails if any model event during the refill came from a thread other than the event
        // thread.
        assertFalse("the combo was refilled off the event thread", offEventThread[0]);
    }
}
