/*
 * Builds a modal dialog that lists proxy entries grouped into categories in a tree table, and lets
 * the user add, edit, move, remove, test, import and export them. Every edit changes the caller's
 * category vector and its ProxySettings objects in place, and the tree table is rebuilt from that
 * vector after each change. Clicking OK checks that a default proxy exists, then writes the
 * categories and the lists of deleted proxies and categories to application storage; Cancel only
 * hides the dialog. The category that was last in the vector at construction is the default
 * category: removed categories hand their proxies to it, imports land in it, and sorting keeps it
 * last. Context menus are chosen from the current tree selection, and import and export use UTF-8
 * text lines of the form host:port,user,password.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Modal dialog owned by the application frame; the vector passed to the constructor must hold at
 * least one category, because the last element is taken as the default category.
 */
public class ProxyManager extends EscapeDialog
{
    //settings key
    public static final String kTreeTableColumnWidth = "ProxiesManager.kColumnWidth";
    /**
     * Preference keys handed to the tree table in the constructor; the table reads them in
     * LoadPrefs when the dialog is built and writes them in SavePrefs when DoClose runs.
     */
    public static final String kTreeTableComparatorCriteria = "ProxiesManager.kComparatorCriteria";
    public static final String kTreeTableComparatorOrder = "ProxiesManager.kComparatorOrder";
    public static final String kExpandedCollapsedTreeTable = "ProxiesManager.kExpandedCollapsedTree";

    private ProxiesTreeTable mProxiesTreeTable;
    private ProxyGroupTreeTableModel mProxiesTableModel;
    /**
     * The caller's vector, not a copy: every add, remove, move and rename in this dialog changes
     * it directly, and DoClose saves this same vector.
     */
    private Vector mProxiesCategories;
    /**
     * Fixed at construction as the last category; RemoveCategory moves proxies into it,
     * ImportAction adds to it, and SortProxiesCategories moves it back to the end after each sort.
     */
    private ProxiesCategory mDefaultProxiesCategory;
    /**
     * Proxies removed during this session; DoClose writes them to storage only when OK passes
     * validation and the list is not empty.
     */
    private Vector mDeletedProxies = new Vector();
    /**
     * Categories removed during this session, saved under the same conditions as the deleted
     * proxies.
     */
    private Vector mDeletedProxiesCategories = new Vector();
    private ProxySettings mSelectedProxy;
    private JButton mEdit;
    private JButton mNewProxy;
    private JButton mNewCategory;
    private JButton mOk;
    private JButton mCancel;
    private JButton mRemove;
    private JButton mHelp;
    private JButton mSetDefault;
    private JButton mExport;
    private JButton mImport;
    private JButton mTest;
    /**
     * Rebuilt on each popup for a proxy or mixed selection, so its actions always carry the
     * current selection.
     */
    protected JPopupMenu mPoxyPopupMenu;
    /**
     * Built on the first category popup and reused afterwards; only the category held by its three
     * category actions is changed on later calls.
     */
    protected JPopupMenu mCategoryPopupMenu;
    /**
     * Replaced each time a proxy popup is built, so it only lists destinations for the latest
     * selection.
     */
    private JMenu mSelectDestCategMenu;
    private RenameCategoryAction mRenameCategoryAction;
    private RemoveCategoryAction mRemoveCategoryAction;
    private EditCategoryAction mEditCategoryAction;
    /**
     * Assigned a fresh ProxySettings for each imported line; the object is added to the default
     * category only when its host passes the checks.
     */
    private ProxySettings mProxySettings;
    private boolean mProxiesCategoriesNotEmpty;
    /**
     * A new validator is created on each Test click, and the categories and tree table are handed
     * to it.
     */
    private ProxyValidator mProxiesValidator;
    /**
     * Id that marks the default category; categories with this id are not removed, are not counted
     * when enabling buttons and get their rename, remove and edit menu actions disabled.
     */
    public static int kDefaultProxiesCategoryId = -1;
    public static int kNewProxiesCategoryId = -2;
    public static int kNewProxyId = -1;
    /**
     * Resource bundle keys for the texts shown in the import and export dialogs and log messages.
     */
    private static final String kOverwriteMsg = "prj.targetOverwriteConfirmation";
    private static final String kOverwriteTitle = "prj.targetOverwriteTitle";
    private static final String kExportError = "file.export.error";
    private static final String kTargetError = "prj.targetErrorText";
    private static final String kTargetErrorTitle = "prj.targetErrorTitle";
    private static final String kFileError = "proxy.fileFormatErrorText";
    private static final String kImportError = "file.import.error";
    /**
     * Used both for reading import files and for writing export files, so exported files can be
     * read back in by Import.
     */
    private static final String kEncoding = "UTF-8";

    private static final ResourceBundle mStrBundle = AbstractApplication.getStringBundle();

    /**
     * Preference key under which the last imported or exported file path is stored; the user's
     * home directory is used when nothing is stored.
     */
    private static final String kLastProxyImportExportPath = "ProxyManager.ImportAction.kLastProxyImportExportPath";
    private static final String
            kDefaultLastProxyImportExportPath = System.getProperty("user.home");
    private static final String kExportInformation = "proxymanager.exportSuccessfully.text";
    private static final String kExportInformationTitle = "event.log.type.Info";

    /**
     * Order matters here: the table is built and its preference keys set before LoadPrefs, all
     * buttons exist before BuildPanel adds them, and EnableButtons runs last because it calls
     * setEnabled on the buttons.
     */
    public ProxyManager(Vector proxiesCategories)
    {
        super(AbstractUserInterface.GetFrame(),
                Message.Arg(com.evdevel.AbstractApplication.getStringBundle(), "proxy.manager.title"), true);
        this.mProxiesCategories = proxiesCategories;

        // Vector.lastElement throws NoSuchElementException on an empty vector, so construction
        // fails when no category is passed.
        this.mDefaultProxiesCategory =
                (ProxiesCategory) proxiesCategories.lastElement();
        this.mProxiesTableModel = new ProxyGroupTreeTableModel(proxiesCategories);
        this.mProxiesTreeTable = new ProxiesTreeTable(mProxiesTableModel);
        this.mProxiesTreeTable.SetColumnWidthKey(kTreeTableColumnWidth);
        this.mProxiesTreeTable.SetComparatorCriteriaKey(kTreeTableComparatorCriteria);
        this.mProxiesTreeTable.SetComparatorOrderKey(kTreeTableComparatorOrder);
        this.mProxiesTreeTable.SetExpandedCollapsedTreeKey(kExpandedCollapsedTreeTable);
        this.mProxiesTreeTable.LoadPrefs();
        // Shows the context menu on popup trigger
        mProxiesTreeTable.addMouseListener(new PopupMouseHandler());
        // Every selection change enables or disables Edit, Remove and Set Default from the new
        // selection.
        mProxiesTreeTable.
                addTreeSelectionListener(new TreeSelectionListener()
                {

                    public void valueChanged(TreeSelectionEvent event)
                    {
                        EnableButtons();
                    }
                });

        // A double-click edits whatever node Edit finds at the first selected path, whether proxy
        // or category.
        this.mProxiesTreeTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    Edit();
                }
            }
        });

        mTest =
                new JButton(Message.Arg(mStrBundle, "button.test"));
        mTest.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The validator receives the category vector and the table; after that, the state
                // column flag is set to false, the model is set again and all nodes are expanded.
                // DoClose sets the flag back to true on every close.
                mProxiesValidator = new ProxyValidator();
                mProxiesValidator.validateProxiesAsync(mProxiesCategories,
                        mProxiesTreeTable);
                mProxiesTableModel.setStateColumnVisible(false);
                mProxiesTreeTable.setModel(mProxiesTableModel);
                mProxiesTreeTable.updateUI();
                mProxiesTreeTable.expandAllNodes();
            }
        });

        mSetDefault = new JButton(com.evdevel.util.Message.Arg(mStrBundle, "set.default"));
        mSetDefault.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Returns early when nothing is selected, so getSelectionPaths below is only
                // called on a non-empty selection.
                TreePath selectedNode = mProxiesTreeTable.getTree().
                        getSelectionPath();
                if (selectedNode == null) return;
                ProxySettings proxySelected = null;
                // Category nodes in the selection are skipped; if several proxies were selected,
                // the one at the last selected path wins. EnableButtons only enables this button
                // for exactly one proxy and no non-default category.
                for (TreePath selectedPath : mProxiesTreeTable.getTree().getSelectionPaths())
                    if (selectedPath.getLastPathComponent() instanceof ProxySettings)
                        proxySelected = (ProxySettings) selectedPath.getLastPathComponent();
                if (proxySelected == null) return;
                // Walks every proxy in every category: each proxy equal to the chosen one is
                // marked default and every other one has its flag cleared, which Validate relies
                // on when OK is pressed.
                for (Iterator it = mProxiesCategories.iterator(); it.hasNext(); )
                {
                    ProxiesCategory proxiesCategory = (ProxiesCategory) it.next();
                    ArrayList proxies = proxiesCategory.getProxies();
                    for (Iterator iterator = proxies.iterator(); iterator.hasNext(); )
                    {
                        ProxySettings proxy = (ProxySettings) iterator.next();
                        if (proxy.equals(proxySelected))
                            proxy.setDefault(true);
                        else
                            proxy.setDefault(false);
                    }
                }
                // The model is rebuilt so the tree shows the new default flags.
                RefreshTreeTable();
            }
        });

        mRemove = new JButton(com.evdevel.util.Message.Arg(mStrBundle, "button.remove"));
        mRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Remove();
            }
        });

        mNewProxy =
                new JButton(com.evdevel.util.Message.Arg(mStrBundle, "new.proxy") + " ...");
        mNewProxy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NewProxy();
            }

        });

        mNewCategory =
                new JButton(com.evdevel.util.Message.Arg(mStrBundle, "new.category") + " ...");
        mNewCategory.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NewProxyCategory();
            }
        });

        mEdit = new JButton(com.evdevel.util.Message.Arg(mStrBundle, "button.edit"));
        mEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Edit();
            }
        });

        mExport = new JButton(com.evdevel.util.Message.Arg(mStrBundle, "button.export")
                + "...");
        mExport.addActionListener(new ExportAction());

        mImport = new JButton(com.evdevel.util.Message.Arg(mStrBundle, "button.import"));
        mImport.addActionListener(new ImportAction());

        mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        mCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoClose(false);
            }
        });

        mOk = new JButton(AbstractUserInterface.OK_TEXT);
        mOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoClose(true);
            }
        });

        mHelp = new JButton(AbstractUserInterface.HELP_TEXT);
        // A failed help registration is only logged at INFO level; the Help button is still added
        // to the dialog.
        try
        {
            AbstractUserInterface.getHelpDialog().registerHelpId("proxyman", mHelp);
        }
        catch (Throwable t)
        {
            AbstractApplication.log(Level.INFO, "Bad help id", t);
        }

        // Built after every button has been created, since BuildPanel adds them to the panels.
        BuildPanel();
        // Export is only enabled when there are categories
        this.mProxiesCategoriesNotEmpty = this.mProxiesCategories.size() == 0 ? false : true;
        this.mExport.setEnabled(mProxiesCategoriesNotEmpty);
        EnableButtons();
    }

    /**
     * With ok false the dialog is only hidden, and changes already made to the shared objects stay
     * in memory. With ok true and a failed Validate, the warning is shown and the method returns
     * before hiding, saving or storing table preferences, so the dialog stays open for correction.
     */
    public void DoClose(boolean ok)
    {

        if (ok)
        {
            if (Validate() == false)
            {
                JOptionPane.showMessageDialog(this,
                        com.evdevel.util.Message.Arg(mStrBundle, "def.proxy"),
                        com.evdevel.util.Message.Arg(mStrBundle, "warning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            setVisible(false);
            // The whole category vector is saved on every accepted close; the deletion lists are
            // saved only when they hold something.
            AbstractApplication.GetApplicationStorage().saveProxiesCategories(this.mProxiesCategories);
            if (mDeletedProxies.size() > 0)
            {
                AbstractApplication.GetApplicationStorage().saveDeletedProxies(mDeletedProxies);
            }
            if (mDeletedProxiesCategories.size() > 0)
            {
                AbstractApplication.GetApplicationStorage().saveDeletedProxiesCategories(mDeletedProxiesCategories);
            }

        }
        else
        {
            setVisible(false);
        }
        // Reached on both the accepted and the cancelled path, turning the state column back on
        // and storing the table's column, sort and expansion preferences.
        this.mProxiesTableModel.setStateColumnVisible(true);
        this.mProxiesTreeTable.SavePrefs();
    }

    /**
     * A new model is made from the current vector each time instead of patching the old one, and
     * all nodes are expanded afterwards, so earlier collapsed nodes open again after any change.
     */
    public void RefreshTreeTable()
    {
        this.mProxiesTableModel =
                new ProxyGroupTreeTableModel(this.mProxiesCategories);
        this.mProxiesTreeTable.setModel(mProxiesTableModel);
        mProxiesTreeTable.expandAllNodes();
    }

    /**
     * Uses only the first selected path; nodes that are neither a proxy nor a category are
     * ignored.
     */
    public void Edit()
    {
        TreePath selectedNode = mProxiesTreeTable.getTree().getSelectionPath();
        if (selectedNode == null) return;
        Object treePathObj = selectedNode.getLastPathComponent();
        if (treePathObj instanceof ProxySettings)
            EditProxy((ProxySettings) treePathObj);
        else if (treePathObj instanceof ProxiesCategory)
            EditCategory((ProxiesCategory) treePathObj);

    }

    /**
     * Opens the proxy editor for an existing entry; passing null here behaves exactly like
     * NewProxy, which constructs the same dialog with null.
     */
    public void EditProxy(ProxySettings proxySettings)
    {
        EditProxyDialog pd = new EditProxyDialog(this, proxySettings);
        pd.Show();
    }

    public void NewProxy()
    {
        EditProxyDialog pd = new EditProxyDialog(this, null);
        pd.Show();
    }

    /**
     * Opens the category editor for an existing category; NewProxyCategory passes null to the same
     * dialog.
     */
    public void EditCategory(ProxiesCategory proxiesCategory)
    {
        EditProxiesCategoryDialog cd =
                new EditProxiesCategoryDialog(this, proxiesCategory);
        cd.Show();

    }

    public void NewProxyCategory()
    {
        EditProxiesCategoryDialog cd =
                new EditProxiesCategoryDialog(this, null);
        cd.Show();
    }

    /**
     * The selection is read before the confirmation, and the paths stay usable even though each
     * removal replaces the table model.
     */
    public void Remove()
    {
        TreePath selectedNodes[] = mProxiesTreeTable.getTree().getSelectionPaths();
        if (selectedNodes == null || selectedNodes.length == 0) return;
        int response = JOptionPane.showConfirmDialog(this,
                Message.Arg(mStrBundle, "del.proxy"),
                Message.Arg(com.evdevel.AbstractApplication.getStringBundle(), "warning"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (response != JOptionPane.YES_OPTION) return;

        // Proxies are removed first, each from the category taken from its parent path. If a
        // selected category were removed first, its proxies would already have moved into the
        // default category, and the removal from the old category would not reach them.
        for (TreePath selectedNode : selectedNodes)
        {
            Object treePathObj = selectedNode.getLastPathComponent();
            if (treePathObj instanceof ProxySettings)
            {
                TreePath parentNode = selectedNode.getParentPath();
                ProxiesCategory proxiesCategory = (ProxiesCategory) parentNode.getLastPathComponent();
                RemoveProxy((ProxySettings) treePathObj, proxiesCategory);
            }
        }
        // Second pass over the same paths removes the selected categories; RemoveCategory itself
        // skips the default category.
        for (TreePath selectedNode : selectedNodes)
        {
            Object treePathObj = selectedNode.getLastPathComponent();
            if (treePathObj instanceof ProxiesCategory)
            {
                RemoveCategory((ProxiesCategory) treePathObj);
            }
        }
    }

    /**
     * Example: removing a category that holds three proxies appends those three to the default
     * category, drops the category from the vector and records it as deleted, so no proxy is lost.
     */
    public void RemoveCategory(ProxiesCategory proxiesCategory)
    {
        if (proxiesCategory.getId() == kDefaultProxiesCategoryId)
        {
            // We don't want to remove the default category
            return;
        }
        // Proxies are moved before the category leaves the vector so they are still in the vector
        // when the tree is rebuilt.
        this.mDefaultProxiesCategory.addProxies(proxiesCategory.getProxies());
        mProxiesCategories.remove(proxiesCategory);
        mDeletedProxiesCategories.add(proxiesCategory);
        RefreshTreeTable();
        // Export is re-evaluated because the vector can only shrink here.
        this.mProxiesCategoriesNotEmpty = mProxiesCategories.size() == 0 ? false : true;
        this.mExport.setEnabled(mProxiesCategoriesNotEmpty);
        EnableButtons();
    }

    /**
     * The proxy is taken out of the given category and remembered for saving; the category must be
     * the proxy's actual parent, or removeProxy has nothing to remove.
     */
    public void RemoveProxy(ProxySettings proxy, ProxiesCategory proxiesCategory)
    {
        proxiesCategory.removeProxy(proxy);
        mDeletedProxies.add(proxy);
        RefreshTreeTable();
    }

    public void RemoveProxies(Vector proxies, ProxiesCategory proxiesCategory)
    {
        // removeAll matches by equals, so every entry of the category equal to one of the given
        // proxies is removed.
        proxiesCategory.getProxies().removeAll(proxies);
        mDeletedProxies.addAll(proxies);
        RefreshTreeTable();
    }

    /**
     * Lays out the tree table in the centre, the action buttons on the right and OK, Cancel and
     * Help along the bottom.
     */
    public void BuildPanel()
    {
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel panel = new JPanel(new BorderLayout(3, 3));
        JPanel bottomPanel = new JPanel(new BorderLayout(3, 3));
        JPanel pnlEast = new JPanel(new BorderLayout());
        // Eight grid rows for the eight buttons added below; the grid sits in the north of the
        // east panel so the buttons keep their preferred height at the top.
        final JPanel pnlButtons = new JPanel(new GridLayout(8, 1, 3, 3));
        pnlButtons.add(mNewProxy);
        pnlButtons.add(mNewCategory);
        pnlButtons.add(mEdit);
        pnlButtons.add(mRemove);
        pnlButtons.add(mSetDefault);
        pnlButtons.add(mExport);
        pnlButtons.add(mImport);
        pnlButtons.add(mTest);

        pnlEast.add(pnlButtons, BorderLayout.NORTH);
        panel.add(pnlEast, BorderLayout.EAST);

        JScrollPane proxiesTreeScrollPane = new JScrollPane(mProxiesTreeTable);
        panel.add(proxiesTreeScrollPane, BorderLayout.CENTER);

        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlSouth.add(mOk);
        pnlSouth.add(Box.createHorizontalStrut(3));
        pnlSouth.add(mCancel);
        bottomPanel.add(pnlSouth, BorderLayout.EAST);
        bottomPanel.add(mHelp, BorderLayout.WEST);

        contentPane.add(panel, BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);

    }

    /**
     * Shows the dialog at a fixed 550 by 350 size, centred on the application frame.
     */
    public void Show()
    {
        setSize(550, 350);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);
    }

    /**
     * Returns true when the vector holds a single category and the default category is empty, or
     * when any proxy in any category is flagged as default. Example: with two categories and no
     * proxies at all, neither case matches and OK is refused.
     */
    public boolean Validate()
    {

        if (this.mProxiesCategories.size() == 1 &&
                mDefaultProxiesCategory.getProxies().size() == 0)
        {
            return true;
        }
        for (Iterator it = mProxiesCategories.iterator(); it.hasNext(); )
        {
            ProxiesCategory proxiesCategory = (ProxiesCategory) it.next();
            ArrayList proxies = proxiesCategory.getProxies();
            for (Iterator iterator = proxies.iterator(); iterator.hasNext(); )
            {
                ProxySettings proxy = (ProxySettings) iterator.next();
                if (proxy.isDefault()) return true;
            }
        }
        return false;
    }

    /**
     * Counts the selected proxies and the selected non-default categories; a selected default
     * category is not counted at all.
     */
    public void EnableButtons()
    {
        int selectedProxies = 0;
        int selectedCategories = 0;
        TreePath selectedNode[] = mProxiesTreeTable.getTree().getSelectionPaths();

        if (selectedNode != null && selectedNode.length > 0)
        {
            for (TreePath treePath : selectedNode)
            {
                Object treePathObj = treePath.getLastPathComponent();
                if (treePathObj instanceof ProxiesCategory)
                {
                    if (((ProxiesCategory) treePathObj).getId() !=
                            kDefaultProxiesCategoryId)
                        selectedCategories++;
                }
                else if (treePathObj instanceof ProxySettings)
                    selectedProxies++;
            }
        }

        // Example: one proxy plus the default category selected gives 1 proxy and 0 categories, so
        // Edit, Remove and Set Default are all enabled; one proxy plus one other category enables
        // Edit and Remove but not Set Default.
        mEdit.setEnabled(selectedCategories == 1 || selectedProxies == 1);
        mRemove.setEnabled(selectedProxies > 0 || selectedCategories > 0);
        mSetDefault.setEnabled(selectedCategories == 0 && selectedProxies == 1);
    }

    /**
     * Stores the full path of the file last imported or exported in the application preferences.
     */
    public void SetLastProxyImportExportPath(String path)
    {
        AbstractApplication.getPreferences().put(kLastProxyImportExportPath, path);
    }

    /**
     * Returns the stored path, or the user's home directory when none is stored yet; the result is
     * the starting point of the file choosers.
     */
    public String GetLastProxyImportExportPath()
    {
        String defaultPath = kDefaultLastProxyImportExportPath;
        return AbstractApplication.getPreferences().get(kLastProxyImportExportPath, kDefaultLastProxyImportExportPath);
    }

    /**
     * Returns the live vector, so callers' changes show up in the tree after the next
     * RefreshTreeTable.
     */
    public Vector GetProxiesCategories()
    {
        return this.mProxiesCategories;
    }

    /**
     * Sorts with the tree table's name comparator, then takes the default category out and appends
     * it so it stays last whatever the sort order placed it.
     */
    public void SortProxiesCategories()
    {
        Collections.sort(this.mProxiesCategories,
                new ProxiesTreeTable.ProxyNameComparator());
        this.mProxiesCategories.remove(this.mDefaultProxiesCategory);
        this.mProxiesCategories.add(this.mDefaultProxiesCategory);

    }

    public ProxiesCategory GetDefaultProxiesCategory()
    {
        return this.mDefaultProxiesCategory;
    }

    /**
     * Asks for a category name with an empty input field.
     */
    String GetNewProxiesCategoryName(Window parent)
    {

        return GetNewProxiesCategoryName(parent, null);
    }

    /**
     * Returns null if the user cancels, otherwise a trimmed name that is neither blank nor already
     * used. A blank or duplicate entry shows a warning and prompts again with the typed text,
     * recursing once per rejected entry.
     */
    String GetNewProxiesCategoryName(Window parent, String defaultValue)
    {
        String result =
                JOptionPane.showInputDialog(parent,
                        Message.Arg(mStrBundle, "proxy.categories.name"),
                        defaultValue);
        if (result == null) return null;
        if (result.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(parent, Message.Arg(mStrBundle, "proxy.categories.name.empty"),
                    Message.Arg(com.evdevel.AbstractApplication.getStringBundle(), "warning"), 2);
            return GetNewProxiesCategoryName(parent, result);
        }
        boolean duplicate = false;
        // Names are compared ignoring case against the trimmed input. Example: with a category
        // called Office, typing " office " is rejected; renaming a category to its own current
        // name is rejected too, since every category is checked.
        for (Iterator mProxiesCategory = mProxiesCategories.iterator(); mProxiesCategory.hasNext(); )
        {
            ProxiesCategory proxiesCategory =
                    (ProxiesCategory) mProxiesCategory.next();
            String categoreyName = proxiesCategory.getName();
            if (categoreyName.equalsIgnoreCase(result.trim()))
            {
                duplicate = true;
            }
        }
        if (duplicate)
        {
            JOptionPane.showMessageDialog(parent,
                    com.evdevel.util.Message.Arg(mStrBundle, "proxy.categories.name.duplicate"),
                    com.evdevel.util.Message.Arg(com.evdevel.AbstractApplication.getStringBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return GetNewProxiesCategoryName(parent, result);
        }
        return result.trim();
    }


    /**
     * Host names are compared with exact, case-sensitive equals across every category, and ports
     * are not compared, so the same host with port 80 and port 8080 counts as a duplicate.
     */
    public boolean IsProxyServerDuplicated(String host)
    {
        for (Iterator it = mProxiesCategories.iterator(); it.hasNext(); )
        {
            ProxiesCategory proxiesCategory = (ProxiesCategory) it.next();
            ArrayList proxies = proxiesCategory.getProxies();
            for (Iterator iterator = proxies.iterator(); iterator.hasNext(); )
            {
                ProxySettings proxy = (ProxySettings) iterator.next();
                if (proxy.getHost().equals(host)) return true;
            }
        }

        return false;
    }

    /**
     * Adds a submenu worded for one or several proxies, with one move action for each category
     * except the source.
     */
    protected void CreateSelectDestCategSubMenu(JPopupMenu popupMenuRoot,
                                                Vector proxies,
                                                ProxiesCategory proxiesCategory)
    {
        if (proxies.size() == 1)
            mSelectDestCategMenu = new JMenu(Message.Arg(mStrBundle,
                    "move.proxy.to.category"));
        else
            mSelectDestCategMenu = new JMenu(Message.Arg(mStrBundle,
                    "move.proxies.to.category"));
        AbstractUserInterface.configureMenuMargin(mSelectDestCategMenu);
        mSelectDestCategMenu.setIcon(null);
        popupMenuRoot.add(mSelectDestCategMenu);
        for (Iterator i = mProxiesCategories.iterator(); i.hasNext(); )
        {
            ProxiesCategory toProxiesCategory = (ProxiesCategory) i.next();
            // Skipping the source category keeps a proxy from being moved into the category it is
            // already in.
            if (proxiesCategory.equals(toProxiesCategory)) continue;
            mSelectDestCategMenu.add(new SelectDestinationCategoryAction(
                    proxies,
                    proxiesCategory,
                    toProxiesCategory));
        }
    }

    /**
     * categoryDefault becomes 1 for the default category, which disables rename, remove and edit
     * for it; other categories get them enabled.
     */
    protected JPopupMenu GetCategoryPopupMenu(ProxiesCategory proxiesCategory)
    {
        int categoryDefault = 0;
        if (proxiesCategory.getId() == ProxyManager.kDefaultProxiesCategoryId)
        { // default category
            categoryDefault = 1;
        }
        // The menu and its three retargetable actions are created only once; later calls only
        // point those actions at the category that was just clicked.
        if (mCategoryPopupMenu == null)
        {

            mCategoryPopupMenu = new JPopupMenu();
            mCategoryPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.NewCategoryAction());
            mCategoryPopupMenu.addSeparator();
            mRenameCategoryAction =
                    new com.evdevel.ui.proxies.ProxyManager.RenameCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mRenameCategoryAction);
            mRemoveCategoryAction =
                    new com.evdevel.ui.proxies.ProxyManager.RemoveCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mRemoveCategoryAction);
            mEditCategoryAction =
                    new com.evdevel.ui.proxies.ProxyManager.EditCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mEditCategoryAction);

            mCategoryPopupMenu.addSeparator();
            mCategoryPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.ExpandAllAction());
            mCategoryPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.CollapseAllAction());
        }
        else
        {
            mRenameCategoryAction.SetCategory(proxiesCategory);
            mRemoveCategoryAction.SetCategory(proxiesCategory);
            mEditCategoryAction.SetCategory(proxiesCategory);
        }
        mRenameCategoryAction.setEnabled(categoryDefault == 0);
        mRemoveCategoryAction.setEnabled(categoryDefault == 0);
        mEditCategoryAction.setEnabled(categoryDefault == 0);

        return mCategoryPopupMenu;
    }

    /**
     * Builds the menu for proxies that all share one parent category. A single proxy gets edit and
     * remove entries; several proxies only get a remove-all entry, since editing works on one
     * proxy.
     */
    protected JPopupMenu GetProxyPopupMenu(Vector proxies,
                                           ProxiesCategory proxiesCategory)
    {
        mPoxyPopupMenu = new JPopupMenu();
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.NewCategoryAction());
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.NewProxyAction());
        mPoxyPopupMenu.addSeparator();
        CreateSelectDestCategSubMenu(mPoxyPopupMenu, proxies, proxiesCategory);
        mPoxyPopupMenu.addSeparator();
        if (proxies.size() == 1)
        {
            mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.EditProxyAction((ProxySettings) proxies.get(0)));
            mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.RemoveProxyAction((ProxySettings) proxies.get(0),
                    proxiesCategory));
        }
        else
        {
            mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.RemoveProxiesAction(proxies,
                    proxiesCategory));
        }
        mPoxyPopupMenu.addSeparator();
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.ExpandAllAction());
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.CollapseAllAction());
        return mPoxyPopupMenu;
    }

    /**
     * Used for any selection mixing categories with proxies, proxies from several categories, or
     * nothing removable; it offers one combined remove entry for everything gathered.
     */
    protected JPopupMenu GetCategoriesAndProxiesPopupMenu(Hashtable proxiesTable,
                                                          Vector categories)
    {
        mPoxyPopupMenu = new JPopupMenu();
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.NewCategoryAction());
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.NewProxyAction());
        mPoxyPopupMenu.addSeparator();
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.RemoveProxiesAndCategoriesAction(proxiesTable,
                categories));
        mPoxyPopupMenu.addSeparator();
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.ExpandAllAction());
        mPoxyPopupMenu.add(new com.evdevel.ui.proxies.ProxyManager.CollapseAllAction());
        return mPoxyPopupMenu;
    }

    /**
     * Sorts the selection into a table of selected proxies keyed by their parent category and a
     * list of selected non-default categories, and picks the menu from the counts.
     */
    protected JPopupMenu GetPopupMenu()
    {
        JPopupMenu result = new JPopupMenu();

        Hashtable hShowedMenuMap = new Hashtable();

        Vector mShowedCategoriesVector = new Vector();
        TreePath selected[] = mProxiesTreeTable.getTree().getSelectionPaths();
        if (selected != null)
        {
            for (TreePath treePath : selected)
            {
                Object treePathObj = treePath.getLastPathComponent();
                if (treePathObj instanceof ProxySettings)
                {
                    ProxySettings proxy = (ProxySettings) treePathObj;
                    TreePath parentPath = treePath.getParentPath();
                    ProxiesCategory proxiesCategory =
                            (ProxiesCategory) parentPath.getLastPathComponent();

                    // The first proxy seen for a category starts a new vector in the table; later
                    // proxies of the same category are added to it.
                    if (hShowedMenuMap.get(proxiesCategory) == null)
                    {
                        Vector proxies = new Vector();
                        proxies.add(proxy);
                        hShowedMenuMap.put(proxiesCategory, proxies);

                    }
                    else
                    {
                        ((Vector) hShowedMenuMap.get(proxiesCategory)).add(proxy);
                    }
                }
                else if (treePathObj instanceof ProxiesCategory)
                {
                    // The default category is left out, so it is never offered for removal.
                    if (((ProxiesCategory) treePathObj).getId() != kDefaultProxiesCategoryId)
                        mShowedCategoriesVector.add((ProxiesCategory) treePathObj);
                }
            }
        }

        // Case 1. Only proxies of a single category are selected
        if ((hShowedMenuMap.size() == 1) && (mShowedCategoriesVector.size() == 0))
        {
            Iterator i = hShowedMenuMap.entrySet().iterator();
            if (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                result =
                        GetProxyPopupMenu((Vector) entry.getValue(),
                                (ProxiesCategory) entry.getKey());
            }

        }
        else if ((hShowedMenuMap.size() == 0) &&
                (mShowedCategoriesVector.size() == 1))
        {
            result =
                    GetCategoryPopupMenu((ProxiesCategory) mShowedCategoriesVector.get(0));
        }
        else
        {
            result =
                    GetCategoriesAndProxiesPopupMenu(hShowedMenuMap,
                            mShowedCategoriesVector);
        }
        return result;
    }

    /**
     * Shows the selection-based context menu on the platform's popup trigger.
     */
    protected class PopupMouseHandler extends com.evdevel.ui.util.PopupMouseAdapter
    {

        public PopupMouseHandler()
        {
        }


        @Override
        public void handlePopup(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                // If the clicked row is not already selected, the selection is replaced by that
                // row; if it is, the existing multi-selection is kept so the menu acts on all
                // selected rows.
                int row = mProxiesTreeTable.rowAtPoint(e.getPoint());
                int[] rows = mProxiesTreeTable.getSelectedRows();
                if (rows == null)
                {
                    mProxiesTreeTable.getSelectionModel().setSelectionInterval(row, row);
                }
                else
                {
                    boolean bRowFound = false;
                    for (int tmpRow : rows)
                    {
                        if (row == tmpRow)
                        {
                            bRowFound = true;
                        }
                    }
                    if (!bRowFound)
                    {
                        mProxiesTreeTable.getSelectionModel().setSelectionInterval(row, row);
                    }
                }
                JPopupMenu popupMenu = GetPopupMenu();
                if (popupMenu == null) return;
                // Once the menu closes, whether an item was picked or it was cancelled, the table
                // selection is cleared.
                popupMenu.addPopupMenuListener(new PopupMenuListener()
                {
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                    {
                    }

                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                    {
                        mProxiesTreeTable.getSelectionModel().clearSelection();
                    }

                    public void popupMenuCanceled(PopupMenuEvent e)
                    {
                        mProxiesTreeTable.getSelectionModel().clearSelection();
                    }
                });
                popupMenu.show(e.getComponent(),
                        e.getX(), e.getY());
            }
        }
    }

    protected class ExpandAllAction extends AbstractAction
    {

        public ExpandAllAction()
        {
            this.putValue(Action.NAME,
                    Message.Arg(mStrBundle, "expand"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (mProxiesTreeTable == null) return;
            mProxiesTreeTable.expandAllNodes();
        }
    }

    protected class CollapseAllAction extends AbstractAction
    {

        public CollapseAllAction()
        {
            this.putValue(Action.NAME,
                    Message.Arg(mStrBundle, "collapse"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (mProxiesTreeTable == null) return;
            mProxiesTreeTable.CollapseAllNodes();
        }
    }

    /**
     * Moves the given proxies from one category to another; the proxies are not recorded as
     * deleted, so they are saved under their new category.
     */
    protected class SelectDestinationCategoryAction extends AbstractAction
    {

        private Vector mProxies;
        private ProxiesCategory mSourceCategory;
        private ProxiesCategory mDestinationCategory;

        public SelectDestinationCategoryAction(Vector proxies,
                                               ProxiesCategory sourceCategory,
                                               ProxiesCategory destinationCategory)
        {

            this.mProxies = proxies;
            this.mSourceCategory = sourceCategory;
            this.mDestinationCategory = destinationCategory;

            this.putValue(Action.NAME, mDestinationCategory.getName());
        }

        public void actionPerformed(ActionEvent e)
        {
            // Removed from the source before being added to the destination, so each moved proxy
            // ends up in only the destination of the two.
            mSourceCategory.getProxies().removeAll(mProxies);
            mDestinationCategory.getProxies().addAll(mProxies);
            ProxyManager.this.RefreshTreeTable();
        }
    }

    /**
     * Removes a mixed selection after one confirmation, using the proxy table and category list
     * gathered by GetPopupMenu.
     */
    protected class RemoveProxiesAndCategoriesAction extends AbstractAction
    {

        Hashtable mSelectedProxiesTable;
        Vector mSelectedCategoriesList;

        public RemoveProxiesAndCategoriesAction(Hashtable selectedProxiesTable,
                                                Vector selectedCategoriesList)
        {

            this.mSelectedProxiesTable = selectedProxiesTable;
            this.mSelectedCategoriesList = selectedCategoriesList;

            this.putValue(Action.NAME, Message.Arg(mStrBundle,
                    "remove.proxies.and.categories"));
        }


        public void actionPerformed(ActionEvent e)
        {
            int response = JOptionPane.showConfirmDialog(ProxyManager.this,
                    com.evdevel.util.Message.Arg(mStrBundle,
                            "del.proxies.and.categories"),
                    com.evdevel.util.Message.Arg(com.evdevel.AbstractApplication.getStringBundle(),
                            "warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.YES_OPTION) return;

            // Proxies are removed before categories for the same reason as in Remove: a removed
            // category hands its remaining proxies to the default category.
            Iterator i = this.mSelectedProxiesTable.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                ProxyManager.this.RemoveProxies((Vector) entry.getValue(),
                        (ProxiesCategory) entry.getKey());
            }

            i = this.mSelectedCategoriesList.iterator();
            while (i.hasNext())
            {
                ProxyManager.this.RemoveCategory((ProxiesCategory) i.next());
            }
        }
    }

    /**
     * The target category can be changed through SetCategory because the category popup reusing
     * this action is built only once.
     */
    protected class RemoveCategoryAction extends AbstractAction
    {

        ProxiesCategory mCategory;

        public RemoveCategoryAction(ProxiesCategory proxiesCategory)
        {

            mCategory = proxiesCategory;

            this.putValue(Action.NAME, Message.Arg(mStrBundle, "remove.category"));
        }

        public void SetCategory(ProxiesCategory proxiesCategory)
        {
            this.mCategory = proxiesCategory;
        }

        public void actionPerformed(ActionEvent e)
        {
            int response = JOptionPane.showConfirmDialog(ProxyManager.this,
                    com.evdevel.util.Message.Arg(mStrBundle, "del.proxies.category"),
                    com.evdevel.util.Message.Arg(com.evdevel.AbstractApplication.getStringBundle(),
                            "warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.YES_OPTION) return;

            ProxyManager.this.RemoveCategory(mCategory);
        }
    }

    /**
     * Removes one proxy from the category it was shown under, after confirmation.
     */
    protected class RemoveProxyAction extends AbstractAction
    {

        ProxySettings mProxy;
        ProxiesCategory mParentCategory;

        public RemoveProxyAction(ProxySettings proxy, ProxiesCategory parentCategory)
        {
            mProxy = proxy;
            mParentCategory = parentCategory;
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "remove.proxy"));
        }

        public void actionPerformed(ActionEvent e)
        {
            int response = JOptionPane.showConfirmDialog(ProxyManager.this,
                    com.evdevel.util.Message.Arg(mStrBundle, "del.proxy"),
                    com.evdevel.util.Message.Arg(com.evdevel.AbstractApplication.getStringBundle(),
                            "warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.YES_OPTION) return;

            ProxyManager.this.RemoveProxy(mProxy, mParentCategory);
        }
    }

    /**
     * Removes several proxies of one category after a single confirmation.
     */
    protected class RemoveProxiesAction extends AbstractAction
    {

        Vector mProxies;
        ProxiesCategory mParentCategory;

        public RemoveProxiesAction(Vector proxies, ProxiesCategory parentCategory)
        {
            mProxies = proxies;
            mParentCategory = parentCategory;
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "remove.proxies"));
        }

        public void actionPerformed(ActionEvent e)
        {
            int response = JOptionPane.showConfirmDialog(ProxyManager.this,
                    com.evdevel.util.Message.Arg(mStrBundle, "del.proxies"),
                    com.evdevel.util.Message.Arg(com.evdevel.AbstractApplication.getStringBundle(),
                            "warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.YES_OPTION) return;

            ProxyManager.this.RemoveProxies(mProxies, mParentCategory);
        }
    }

    /**
     * Retargetable like the other cached category actions; the new name comes from the validated
     * prompt, so blank and duplicate names are never set.
     */
    protected class RenameCategoryAction extends AbstractAction
    {

        ProxiesCategory mCategory;

        public RenameCategoryAction(ProxiesCategory proxiesCategory)
        {
            mCategory = proxiesCategory;
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "rename.category"));
        }

        public void SetCategory(ProxiesCategory proxiesCategory)
        {
            this.mCategory = proxiesCategory;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The dialog's parent is cast to Window and used as the owner of the name prompt.
            String newName =
                    ProxyManager.this.
                            GetNewProxiesCategoryName((Window) ProxyManager.this.getParent());
            if (newName == null) return;
            mCategory.setName(newName);
            // The vector is re-sorted after the name changes, and the default category is put back
            // at the end before the tree is rebuilt.
            ProxyManager.this.SortProxiesCategories();
            ProxyManager.this.RefreshTreeTable();
        }
    }

    protected class EditCategoryAction extends AbstractAction
    {

        ProxiesCategory mCategory;

        public EditCategoryAction(ProxiesCategory proxiesCategory)
        {
            mCategory = proxiesCategory;
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "edit.category"));
        }

        public void SetCategory(ProxiesCategory proxiesCategory)
        {
            this.mCategory = proxiesCategory;
        }

        public void actionPerformed(ActionEvent e)
        {
            ProxyManager.this.EditCategory(mCategory);
        }
    }

    protected class EditProxyAction extends AbstractAction
    {

        ProxySettings mProxy;

        /**
         * Built with no proxy, this action passes null to EditProxy, which then opens the same
         * dialog as NewProxy.
         */
        public EditProxyAction()
        {
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "edit.proxy"));
        }

        public EditProxyAction(ProxySettings proxy)
        {
            mProxy = proxy;
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "edit.proxy"));
        }

        public void actionPerformed(ActionEvent e)
        {
            ProxyManager.this.EditProxy(mProxy);
        }
    }

    protected class NewProxyAction extends AbstractAction
    {

        public NewProxyAction()
        {
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "new.proxy"));
        }

        public void actionPerformed(ActionEvent e)
        {
            ProxyManager.this.NewProxy();
        }
    }

    protected class NewCategoryAction extends AbstractAction
    {

        public NewCategoryAction()
        {
            this.putValue(Action.NAME, Message.Arg(mStrBundle, "new.category"));
        }

        public void actionPerformed(ActionEvent e)
        {
            ProxyManager.this.NewProxyCategory();

        }
    }


    /**
     * Reads proxies from a UTF-8 text file, one per line in the form host:port,user,password, and
     * adds each new host to the default category as an enabled proxy.
     */
    class ImportAction extends AbstractAction
    {
        public ImportAction()
        {
        }

        public void actionPerformed(ActionEvent e)
        {

            JFileChooser fileChooser = new JFileChooser(GetLastProxyImportExportPath());
            int res;
            res = fileChooser.showOpenDialog(mImport);
            if (res != JFileChooser.APPROVE_OPTION) return;

            File fileToOpen = fileChooser.getSelectedFile();    //file chosen in the open dialog
            String newLine;
            BufferedReader inputStream = null;

            try
            {
                if (fileToOpen == null) return;

                // A missing or unreadable file, and one that FileUtils.isTextFile rejects, only
                // gets a warning dialog and nothing is imported.
                if (!fileToOpen.exists() || !fileToOpen.canRead())
                {

                    JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                            mStrBundle.getString(kTargetError), mStrBundle.getString(kTargetErrorTitle), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (!FileUtils.isTextFile(fileToOpen))
                {
                    JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                            mStrBundle.getString(kFileError), mStrBundle.getString(kTargetErrorTitle),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The path is stored before reading, so it is remembered even if reading later
                // fails.
                SetLastProxyImportExportPath(fileToOpen.getAbsolutePath());

                inputStream =
                        new BufferedReader(new InputStreamReader(new FileInputStream(fileToOpen), kEncoding));
                // Hosts already taken from this file; a host appearing again later in the same
                // file is skipped, but hosts already present in the categories are not checked.
                ArrayList udHost = new ArrayList();
                while ((newLine = inputStream.readLine()) != null)
                {
                    newLine = newLine.trim();
                    if (newLine.length() == 0) continue;
                    String proxyServer = null;
                    int proxyPort = 0;
                    String username = "";
                    String password = "";
                    String StrokenValue;
                    StringTokenizer stString = new StringTokenizer(newLine, ",");
                    if (stString.hasMoreTokens())
                    {
                        try
                        {
                            StrokenValue = stString.nextToken().trim();
                            // A first field without a colon causes the whole line to be skipped.
                            if (StrokenValue.indexOf(":") == -1)
                            {
                                continue;
                            }
                            StringTokenizer stServer = new StringTokenizer(StrokenValue, ":");
                            if (stServer.hasMoreTokens())     //proxy server
                            {
                                proxyServer = stServer.nextToken();
                            }
                            if (stServer.hasMoreTokens())   //proxy port
                            {
                                // A port that is not a number throws inside the try and is
                                // ignored, so the port stays 0 while the host already read is
                                // kept. Example: proxy.local:abc imports proxy.local with port 0.
                                proxyPort = Integer.valueOf(stServer.nextToken()).intValue();
                            }
                        }
                        catch (Exception ee)
                        {
                        }
                    }
                    if (stString.hasMoreTokens())
                    {
                        try
                        {
                            // The user and password tokens are not trimmed, so spaces around them
                            // in the file are kept; any fourth or later field is ignored.
                            username = stString.nextToken();
                        }
                        catch (Exception ee)
                        {
                        }
                    }
                    if (stString.hasMoreTokens())
                    {
                        try
                        {
                            password = stString.nextToken();
                        }
                        catch (Exception ee)
                        {
                        }
                    }
                    mProxySettings = new ProxySettings();
                    if (proxyServer.length() != 0)
                    {
                        if (!udHost.contains(proxyServer))
                        {
                            udHost.add(proxyServer);
                            mProxySettings.setHost(proxyServer);
                            mProxySettings.setEnabled(true);
                            if (username.length() != 0 && password.length() != 0)
                            {
                                mProxySettings.setUseAuth(true);
                            }
                            mProxySettings.setPort(proxyPort);
                            mProxySettings.setUser(username);
                            mProxySettings.setPassword(password);
                            mDefaultProxiesCategory.addProxy(mProxySettings);
                        }
                    }
                }

                // The tree and the button states are refreshed once after the whole file has been
                // read.
                ProxyManager.this.RefreshTreeTable();
                ProxyManager.this.mProxiesCategoriesNotEmpty = ProxyManager.this.mProxiesCategories.size() == 0 ? false : true;
                ProxyManager.this.mExport.setEnabled(ProxyManager.this.mProxiesCategoriesNotEmpty);
                EnableButtons();
            }
            catch (Exception ex)
            {
                // Any exception while reading aborts the rest of the file and is only logged with
                // the file path; proxies added from earlier lines stay in the default category.
                AbstractApplication.log(Level.WARNING, Message.Arg(mStrBundle, kImportError) + " " + fileToOpen.getPath(), ex);
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
        }
    }

    /**
     * Writes every proxy of every category to a UTF-8 text file, one line per proxy in the format
     * ImportAction reads; category names are not written, so a re-import puts every proxy in the
     * default category.
     */
    class ExportAction extends AbstractAction
    {

        public ExportAction()
        {
        }

        public void actionPerformed(ActionEvent e)
        {
            int res;
            JFileChooser fileChooser = new JFileChooser(GetLastProxyImportExportPath());
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            res = fileChooser.showSaveDialog(mExport);
            if (res != JFileChooser.APPROVE_OPTION) return;
            File targetFile = fileChooser.getSelectedFile();

            String outputString;
            BufferedWriter outputStream = null;
            try
            {
                if (targetFile == null) return;

                String sTargetName = targetFile.getPath();
                // A name without any dot gets .csv appended. Example: proxies becomes proxies.csv,
                // while my.list is kept as it is.
                if (targetFile.getName().indexOf(".") == -1)      //if the export file not contain any extension
                {
                    sTargetName += ".csv";
                    targetFile = new File(sTargetName);
                }
                // An existing target is only overwritten after the user confirms; any other answer
                // ends the export without writing.
                if (targetFile.exists())
                {
                    int answer =
                            JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(),
                                    mStrBundle.getString(kOverwriteMsg), mStrBundle.getString(kOverwriteTitle),
                                    JOptionPane.OK_CANCEL_OPTION);
                    if (answer != JOptionPane.OK_OPTION) return;
                }
                SetLastProxyImportExportPath(targetFile.getAbsolutePath());

                outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), kEncoding));
                for (Iterator i = mProxiesCategories.iterator(); i.hasNext(); )
                {
                    ProxiesCategory proxiesCategory = (ProxiesCategory) i.next();
                    ArrayList proxies = proxiesCategory.getProxies();
                    for (Iterator iterator = proxies.iterator(); iterator.hasNext(); )
                    {
                        ProxySettings proxy = (ProxySettings) iterator.next();
                        // Credentials are written only when authentication is on and both user and
                        // password are non-empty; otherwise the line is written as host:port,,
                        // which ImportAction reads back without credentials.
                        if (proxy.isUseAuth() && proxy.getUser().length() != 0 &&
                                proxy.getPassword().length() != 0)
                        {
                            outputString =
                                    proxy.getHost() + ":" + proxy.getPort() + "," + proxy.getUser() + "," + proxy.getPassword()
                                            + AbstractApplication.LINE_SEPARATOR;
                        }
                        else
                        {
                            outputString = proxy.getHost() + ":" + proxy.getPort() + ",";
                            outputString += "," + AbstractApplication.LINE_SEPARATOR;
                        }
                        outputStream.write(outputString);
                    }
                }

                // Queued on the event thread, so the success message only appears after this
                // handler returns and the finally block has closed the file.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                                mStrBundle.getString(kExportInformation),
                                mStrBundle.getString(kExportInformationTitle) + " !",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
            catch (IOException ex)
            {
                // A write failure is only logged with the target path; no message is shown to the
                // user, and the queued success message is not reached because the exception skips
                // it.
                AbstractApplication.log(Level.WARNING, Message.Arg(mStrBundle, kExportError) + " " + targetFile.getPath(), ex);
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();

                    }

                    catch (IOException ex)
                    {
                    }
                }
            }
        }
    }
}
