package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.help.JHelpIndexNavigator;
import javax.help.JHelpSearchNavigator;
import javax.help.JHelpTOCNavigator;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 2: the Help item of the main window's help menu opens the help tab, selected and titled
 * with the help's name, with the help's contents, index and search beside it; every help ID that
 * the code passes has a page in the help set.
 */
public class HelpTabTest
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

    @Test(timeout = 60000)
    public void theHelpItemOpensTheHelpTabWithContentsIndexAndSearch() throws Exception
    {
        final String help = Message.Arg(UserInterface.resourceBundle, "help.item");
        MainWindowDriver.clickMenu(help);

        final Container frame = AbstractUserInterface.GetFrame().getContentPane();
        final Component[] found = new Component[3];
        long end = System.currentTimeMillis() + 20000;
        while (found[2] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    found[0] = MainWindowDriver.find(frame, JHelpTOCNavigator.class);
                    found[1] = MainWindowDriver.find(frame, JHelpIndexNavigator.class);
                    found[2] = MainWindowDriver.find(frame, JHelpSearchNavigator.class);
                }
            });
        }
        assertNotNull("contents", found[0]);
        assertNotNull("index", found[1]);
        assertNotNull("search", found[2]);

        final String[] selected = new String[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                JTabbedPane reports = reportTabs(frame, help);
                selected[0] = reports == null ? null : reports.getTitleAt(reports.getSelectedIndex());
            }
        });
        assertEquals(help, selected[0]);
    }

    /** Each tab of the main window, selected with no project open, gives the help pane its help. */
    @Test(timeout = 60000)
    public void everyTabGivesTheHelpPaneItsHelp() throws Exception
    {
        final Project project = Project.getCurrent();
        for (final Object tab : project.getProxyCategories())
        {
            final ContextHelpSet[] help = new ContextHelpSet[1];
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    // what the main window does when the tab is selected
                    project.selectReport(((ToolPanelBase) tab).getMode());
                    help[0] = ((ToolPanelBase) tab).createContextHelp();
                }
            });
            assertNotNull(((ToolPanelBase) tab).getTitle(), help[0]);
        }
    }

    /**
     * The help IDs the code hands to the context help, the help buttons, the wizard pages and the
     * help tab each open a page of the help set; a missing one shows as the raw ID in the help pane.
     */
    @Test(timeout = 60000)
    public void everyHelpIdOfTheCodeHasAPage() throws Exception
    {
        File sources = new File("src/main/java");
        assertTrue(sources.getAbsolutePath(), sources.isDirectory());
        Set<String> ids = new TreeSet<String>();
        helpIds(sources, ids);
        Set<String> missing = new TreeSet<String>();
        for (String id : ids)
        {
            URL page = new ContextHelp(id, null).getURL();
            try
            {
                page.openStream().close();
            }
            catch (Exception e)
            {
                missing.add(id);
            }
        }
        assertEquals(ids.size() + " help IDs, without a page:", "[]", missing.toString());
    }

    private static final Pattern HELP_CALL = Pattern.compile("(ContextHelp(Factory|Topic)\\s*\\.\\s*[cC]reate\\w*"
        + "|\\b(registerHelp\\w*|setHelpI[dD]|bindHelpButton|enableHelpOnButton|installHelp|attachHelp|registerButton|ShowHelpTab|setTemplateKey))\\s*\\("
        + "|(GetHelpID|getHelpI[dD]|getWizardHelpID)\\s*\\(\\s*\\)\\s*\\{");
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"(\\s*\\+\\s*(\\w+))?");

    /** Adds the string literals of the calls' first arguments and of the help ID methods' bodies. */
    private static void helpIds(File dir, Set<String> ids) throws Exception
    {
        for (File f : dir.listFiles())
        {
            if (f.isDirectory())
                helpIds(f, ids);
            if (!f.getName().endsWith(".java"))
                continue;
            String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            for (Matcher m = HELP_CALL.matcher(s); m.find();)
            {
                int end = m.end();
                for (int depth = 1; end < s.length(); end++)
                {
                    char c = s.charAt(end);
                    depth += c == '(' || c == '{' ? 1 : c == ')' || c == '}' ? -1 : 0;
                    if (depth == 0 || depth == 1 && c == ',')
                        break;
                }
                for (Matcher l = LITERAL.matcher(s.substring(m.end(), end)); l.find();)
                {
                    if (l.group(3) == null)
                    {
                        if (l.group(1).length() > 0)
                            ids.add(l.group(1));
                        continue;
                    }
                    // "prefix" + i in a loop for (int i = a; i < b; ...) passes prefix + a to prefix + (b - 1)
                    Matcher loop = Pattern.compile("for\\s*\\(\\s*int\\s+(\\w+)\\s*=\\s*(\\d+)\\s*;\\s*\\1\\s*<\\s*(\\d+)")
                        .matcher(s.substring(Math.max(0, m.start() - 400), m.start()));
                    while (loop.find())
                        if (loop.group(1).equals(l.group(3)))
                            for (int i = Integer.parseInt(loop.group(2)); i < Integer.parseInt(loop.group(3)); i++)
                                ids.add(l.group(1) + i);
                }
            }
        }
    }

    /** The tabbed pane of the main window that holds a tab of that title, or null. */
    private static JTabbedPane reportTabs(Container parent, String title)
    {
        for (Component c : parent.getComponents())
        {
            if (c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(title) != -1)
                return (JTabbedPane) c;
            if (c instanceof Container)
            {
                JTabbedPane found = reportTabs((Container) c, title);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
