/*
 * Lets the user edit a project's target domains, the URL paths under each domain, each domain's
 * aliases and per-domain settings, all shown in one tree. State is kept in pairs. theDomainList,
 * theDomainAliasMap and theUrlMap hold what the page was given. The "added" counterparts collect
 * what is entered during this session. Views and the final result come from merging each pair with
 * mergeDomains and mergeUrlMaps. Every edit ends by rebuilding the tree from the merged domain
 * list. The dialogs read the selected domain node and write their lists back into the maps on OK.
 * GetPanel must run before Finish, because Finish reads components that createMainPanel creates.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.linkmanager.ui.ImportTargetsFromSearchEngines;
import com.evdevel.linkmanager.ui.LargeProjectWarning;
import com.evdevel.linkmanager.ui.UrlImportDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.AbstractTypeDialog;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.StringComparator2;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Wizard page for target domains. The main panel is built on the first GetPanel call and cached;
 * the dialogs are created lazily on first use and reused afterwards.
 */
public class TargetsWizard implements WizardPage2 {
    
    /**
     * Project setting keys and defaults for the three auto-addition checkboxes. createMainPanel
     * reads them to set the initial checkbox states, and Finish writes the current states back.
     */
    public final static String ignoreUrlParamsKey = "IgnoreURLParameters";
    public final static boolean ignoreUrlParamsDefault = true;
    
    public final static String ignoreNonWebKey = "IgnoreNonWeb";
    public final static boolean ignoreNonWebDefault = true;
    
    public final static String addIndexPageKey = "AddIndexPage";
    public final static boolean addIndexPageDefault = true;
    
    /**
     * Created on first use by showIndexAliasesDialog. While it is non-null, addTarget and
     * IsIndexPage take index aliases from it instead of loading them from the project's alias
     * manager.
     */
    private IndexAliasesDialog iad;
    /**
     * TargetDomain objects handed in by the constructor. The Vector is kept by reference, so
     * removals and index changes made here act on the caller's Vector.
     */
    private Vector theDomainList = new Vector();
    /**
     * TargetDomain objects added during this session. A domain already in theDomainList is never
     * added here, because addTarget checks both lists first.
     */
    private Vector theAddedDomainList = new Vector();
    
    /**
     * Both maps go from a domain string to a Vector of alias domain strings. The first comes from
     * the project database; the second holds aliases entered in this session.
     */
    private HashMap theDomainAliasMap = new HashMap();
    private HashMap theAddedDomainAliasMap = new HashMap();
    
    /**
     * Both maps go from a domain string to a Vector of TargetURLPath. An empty path stands for the
     * domain's index page.
     */
    private HashMap theUrlMap = new HashMap();
    private HashMap theAddedUrlMap = new HashMap();
    
    private Project thePrj;
    private JTree theTree;
    private JCheckBox theIgnoreUrlParamsChk;
    private JCheckBox theIgnoreNonWebChk;
    private JCheckBox theAddIndexPageChk;
    /**
     * Single list and table shared by every opening of the alias and URL dialogs. Each Display
     * call swaps in new data instead of building new components.
     */
    private JList theAliasList = new JList();
    /**
     * Every row index handled by this table's model refers to the model's filtered display list,
     * not to the full URL list.
     */
    private JTable theUrlTable = new JTable(new TargetURLTableModel());
    private SimpleFilterPane theFilterPane;
    /**
     * Placeholder only. GetTargetURLsPanel replaces it with the combo that actually drives
     * TargetURLTableModel.FilterList.
     */
    private JComboBox theFilterCombo = new JCombo();

    private JTextField theDomainField;
    private JComboBox theSortCombo;
    private JTextField theURLField;
    private JTextField theAliasField;
    private JButton theActivityClrBtn;
    private URLAliasManager theAliases;
    private JPanel theMainPanel;
    private AddURLDialog aud;
    private AddDomainAliasDialog ada;

    private JFrame frame;
    private JButton theExport;
    /**
     * Sort type used by rebuildTree before theSortCombo exists. The constructor loads it from
     * project settings, and createMainPanel uses it as the combo's initial selection.
     */
    private int sortIndex = SORT_BY_WEB;


    private JButton theUpBtn;
    private JButton theDownBtn;

    private JButton theBottomBtn;

    private JButton theTopBtn;
    
    /**
     * The SORT_ values are passed to DomainComparator and also compared with theSortCombo's
     * selected index, so the combo items must stay in this order: web at 0, position at 1.
     */
    public final static String sortTypeKey = "TargetsSortType";
    public final static int SORT_BY_WEB = 0;
    public final static int SORT_BY_POS = 1;
    /**
     * Move operations handled by moveDomain. They only apply while sorting by position.
     */
    private final static int MOVE_UP = 0;
    private final static int MOVE_DOWN = 1;
    private final static int MOVE_TOP = 2;
    private final static int MOVE_BOTTOM = 3;

	/**
	 * Built once by GetContextHelp and cached here.
	 */
	private ContextHelpSet chs;

    /**
     * Right-click menu on the URL table. It sets or clears the exclude and link-page flags on
     * every selected row. The model fires no change event for these updates, so each handler
     * repaints the table itself.
     */
    class TableContextMenuListener extends PopupMouseAdapter {

        @Override
        public void showPopup(MouseEvent e){
            // A new menu is built for each popup, so the listeners always act on the table's
            // current model and selection.
            JPopupMenu popup = new JPopupMenu();
            JMenuItem exclude = new JMenuItem(UserInterface.getMessage("exclude.se.update"));
            exclude.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ((TargetURLTableModel)theUrlTable.getModel()).SelectExclude(true, theUrlTable.getSelectedRows());
                    theUrlTable.repaint();
                }
            });
            popup.add(exclude);
            JMenuItem include = new JMenuItem(UserInterface.getMessage("include.se.update"));
            include.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ((TargetURLTableModel)theUrlTable.getModel()).SelectExclude(false,theUrlTable.getSelectedRows());
                    theUrlTable.repaint();
                }
            });
            popup.add(include);
            popup.addSeparator();
            JMenuItem addAsLink = new JMenuItem(UserInterface.getMessage("add.as.link.page"));
            addAsLink.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ((TargetURLTableModel)theUrlTable.getModel()).SelectLinkPage(true, theUrlTable.getSelectedRows());
                    theUrlTable.repaint();
                }
            });
            popup.add(addAsLink);
            JMenuItem remAsLink = new JMenuItem(UserInterface.getMessage("rem.as.link.page"));
            remAsLink.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ((TargetURLTableModel)theUrlTable.getModel()).SelectLinkPage(false, theUrlTable.getSelectedRows());
                    theUrlTable.repaint();
                }
            });
            popup.add(remAsLink);
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * With a null project the field defaults remain: empty lists and maps, a null alias manager
     * and SORT_BY_WEB. Even so, createMainPanel reads project settings, so a panel can only be
     * built once a project is set. The context menu listener is attached here because theUrlTable
     * is created with the field, before any dialog exists.
     */
    public TargetsWizard(Project prj, Vector domainList, HashMap url){
        this.thePrj = prj;
        this.frame = UserInterface.GetFrame();
        if(this.thePrj != null){
            this.theAliases = this.thePrj.getAliasManager();
            theDomainAliasMap = (this.thePrj.getDatabase()).getDomainAliasMap();

            // Stored by reference, not copied, so later edits to these collections are visible to
            // whoever passed them in.
            this.theDomainList = domainList;
            this.theUrlMap = url;
            this.sortIndex = this.thePrj.getSettings().getInt(sortTypeKey, TargetsWizard.SORT_BY_WEB);
        }
        this.theUrlTable.addMouseListener(new TableContextMenuListener());
    }


    public Icon GetIcon() {
        return DomainIcons.DOMAINS_ICON;
    }

    public String GetDescription() {
        return null;
    }
    
    public void setProject(Project p){
        this.thePrj = p;
    }

    /**
     * Counts the distinct domains across both lists and hands that count to LargeProjectWarning.
     * When that class reports a warning is needed, the user's answer in its dialog decides whether
     * the page may finish; otherwise the page is always ready.
     */
    public boolean IsReadyToFinish() {
        Vector mergedWebsites = mergeDomains(theAddedDomainList, theDomainList);
        int counter = 0;
        if (LargeProjectWarning.IsMessageNeeded(mergedWebsites.size())) {
            LargeProjectWarning dialog = new LargeProjectWarning(mergedWebsites.size());
            return dialog.AcceptLargeProject();
        }
        return true;
    }

    public Object GetNotReadyMssage() {
        return null;
    }

    public int GetNotReadyDialogType() {
        return JOptionPane.ERROR_MESSAGE;
    }

    public String GetNotReadyMessageTitle() {
        return "";
    }

    /**
     * Saves the sort type and the three checkbox states to project settings. It then lets the
     * index alias dialog finish, and only then passes the merged domain list, merged alias map and
     * merged URL map to applyMappings. The alias maps go through mergeUrlMaps as well, since both
     * kinds of map go from a domain to a Vector. Settings are skipped when there is no project,
     * but applyMappings still dereferences thePrj.
     */
    public boolean Finish() {
        
        if(this.thePrj != null){
            this.thePrj.getSettings().setInt(sortTypeKey, this.theSortCombo.getSelectedIndex());
            this.thePrj.getSettings().setBoolean(ignoreUrlParamsKey, this.theIgnoreUrlParamsChk.isSelected());
            this.thePrj.getSettings().setBoolean(ignoreNonWebKey, this.theIgnoreNonWebChk.isSelected());
            this.thePrj.getSettings().setBoolean(addIndexPageKey, this.theAddIndexPageChk.isSelected());
        }
        // iad exists only if the index alias dialog was opened at least once, so its Finish step
        // runs only then.
        if(this.iad != null){
            this.iad.Finish();
        }

        // Added entries are merged over the given ones. On a domain present in both URL maps, the
        // given paths come first and the added ones follow.
        this.thePrj.applyMappings(mergeDomains(theAddedDomainList, theDomainList),
                mergeUrlMaps(theAddedDomainAliasMap, theDomainAliasMap),mergeUrlMaps(theAddedUrlMap,theUrlMap));
        return true;
    }

    public void Initiate() {
        
    }

    /**
     * Repeated calls return the same cached panel, because createMainPanel returns early once
     * theMainPanel is set.
     */
    public JPanel GetPanel() {
        return createMainPanel();
    }

    /**
     * Files one full URL under its domain. It returns false only when the license limit on domains
     * stops a new domain, and the import loops use that to stop. WebUtils splits the text into a
     * domain, an alternative name for it (alias) and a path. If either name is already listed, the
     * URL goes under the listed name and no new domain is created. The index page entry ("") may
     * be added before the path itself.
     */
    private boolean addTarget(String text){
        String domain = WebUtils.GetDomain(text);
        String alias = WebUtils.GetDomainAlias(domain);
        TargetURLPath tup = new TargetURLPath(WebUtils.GetLinkWithoutDomain(text, domain));
        boolean isAlias = false;
        // Index aliases are compared with the lowercased path. The open dialog's current list is
        // preferred over the aliases saved in the project.
        if(TargetsWizard.this.iad != null){
            isAlias = TargetsWizard.this.iad.GetIndexAliases().contains(tup.GetPath().toLowerCase());
        }else{
            isAlias = TargetsWizard.this.thePrj.getAliasManager().loadAliases().contains(tup.GetPath().toLowerCase());
        }
        int checkAliases = 0;

        // Probe objects used only for contains checks. The lookups therefore rely on TargetDomain
        // equality treating these fresh probes as equal to the listed entries.
        TargetDomain td_d = new TargetDomain(domain, Color.black, Integer.valueOf(-1), 
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), 
                Integer.valueOf(-1), false, 0, null);
        TargetDomain td_dalias = new TargetDomain(alias, Color.black, Integer.valueOf(-1), 
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(alias)), 
                Integer.valueOf(-1), false, 0, null);
        // checkAliases becomes 1 when the domain, or failing that its alias, is already listed. In
        // that case no domain or alias entry is created below.
        if(theDomainList.contains(td_d) || theAddedDomainList.contains(td_d)){
            checkAliases = 1;
        }else{
            // Only the alias is listed, so the two names swap. The URL is then filed under the
            // existing entry's name, and the typed domain takes the alias slot.
            if(theDomainList.contains(td_dalias) || theAddedDomainList.contains(td_dalias)){
                checkAliases = 1;
                String aux = domain;
                domain = alias;
                alias = aux;
            }
        }
        // The session's URL Vector for the domain is reused so that new paths append to it; the
        // paths in theUrlMap are not consulted here.
        Vector urls = (theAddedUrlMap.containsKey(domain)) ? 
            (Vector)theAddedUrlMap.get(domain) : new Vector();

        // A path that is an index alias on an already listed domain is stored as the empty
        // index-page path and nothing else.
        if(isAlias && checkAliases == 1){
            TargetURLPath tup_alias = new TargetURLPath("");
            if(!urls.contains(tup_alias))urls.add(tup_alias);
            theAddedUrlMap.put(domain, urls);
            return true;
        }
        Vector al = new Vector();
        // The alias is recorded only for a brand-new domain, so that existing alias lists are not
        // overwritten through theAddedDomainAliasMap.
        if(alias != null && 0 == checkAliases)al.add(alias);
        // The index page goes in first when auto-adding is checked, the session list for this
        // domain is still empty and TargetDomain does not report the domain as a social network.
        if(theAddIndexPageChk.isSelected() && 0 == urls.size() && 
                !TargetDomain.IsSocialNetwork(domain)){
            urls.add(new TargetURLPath(""));
        }
        // Duplicate paths are skipped through TargetURLPath equality.
        if(!urls.contains(tup))urls.add(tup);
        if(domain != null){
            if(0 == checkAliases){
                // Below a Standard license the total is capped at three domains. With 2 listed, 2
                // < 3, so a third is added. With 3 listed, the limit message is shown and false is
                // returned before any map is updated.
                if (!LicenseManager.isStandardOrHigher()) {
                    // Both lists count, because together they make up every domain the project
                    // will have.
                    if ((theDomainList.size() + theAddedDomainList.size()) < 3) {
                        theAddedDomainAliasMap.put(domain, al);
                        TargetDomain td = new TargetDomain(domain, Color.black, Integer.valueOf(-1), 
                                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), 
                                Integer.valueOf(-1), false, 0, null);
                        if(!theAddedDomainList.contains(td)){
                            theAddedDomainList.add(td);
                        }
                    }else{
                        UserInterface.DisplayMaximumWebsitesInFree(ColorChooser.getOwnerWindow(this.theMainPanel));
                        return false;
                    }
                }else{
                    theAddedDomainAliasMap.put(domain, al);
                    TargetDomain td = new TargetDomain(domain, Color.black, Integer.valueOf(-1), 
                            Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), 
                            Integer.valueOf(-1), false, 0, null);
                    if(!theAddedDomainList.contains(td)){
                        theAddedDomainList.add(td);
                    }
                }
            }
            // The URL list is stored for existing domains too, so paths added to a domain given at
            // construction appear in theAddedUrlMap under its name.
            theAddedUrlMap.put(domain, urls);
        }
        return true;
    }
    
    /**
     * Removes the selected domain from all six collections, then clears the alias list and URL
     * table and rebuilds the tree. With confirm set, only domains from theDomainList trigger a
     * Yes/No prompt. Domains added in this session go without asking. Callers that have already
     * confirmed pass false.
     */
    private void removeSelectedDomain(boolean confirm){
        TreePath tp = this.theTree.getSelectionPath();
        if(tp == null)return;
        TargetDomain td = (TargetDomain)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject();
        if(td == null)return;
        // With confirm false, accept starts true and the domain is always removed.
        boolean accept = !confirm;
        if(confirm && theDomainList.contains(td))
                accept = JOptionPane.showConfirmDialog(TargetsWizard.this.frame, 
            Message.Arg( Application.getResources() , "target.domains.delete.message"), 
            Message.Arg( Application.getResources() , "target.domains.delete.title"), 
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        // A declined prompt still removes the domain if it is also in the session list, since only
        // a domain that is solely pre-existing is protected by the prompt.
        if(!accept && !theAddedDomainList.contains(td))return;
        // Vector.remove and HashMap.remove do nothing when the entry is absent, so all six calls
        // can run without first checking which collection holds the domain.
        theDomainList.remove(td);
        theAddedDomainList.remove(td);
        theDomainAliasMap.remove(td.GetDomain());
        theAddedDomainAliasMap.remove(td.GetDomain());
        theUrlMap.remove(td.GetDomain());
        theAddedUrlMap.remove(td.GetDomain());
        this.theAliasList.setListData(new Vector());
        this.theUrlTable.setModel( new TargetURLTableModel());
        // The table gets a fresh empty model above, so no stale rows of the removed domain remain
        // when the settings dialog opens next.
        rebuildTree(mergeDomains(this.theAddedDomainList, this.theDomainList));
    }

    /**
     * Builds the page once. The order matters: rebuildTree must run before any listener is added
     * to theTree, because it is the call that creates the tree. The project must be set, because
     * the checkbox defaults come from its settings.
     */
    private JPanel createMainPanel(){
        // Repeated calls return the cached panel and do not add a second set of listeners.
        if (this.theMainPanel != null) return theMainPanel;

	    JPanel panel = new JPanel (new BorderLayout(5, 0));
        // At this point only the given domains are shown. Since rebuildTree sorts the Vector it
        // receives, theDomainList itself ends up in display order.
        this.rebuildTree( this.theDomainList);
	    this.theDomainField = new JTextField ();

	    panel.setBorder(BorderFactory.createEmptyBorder( 2, 2, 2, 2 ));

        JButton add = new JButton (Message.Arg( Application.getResources() , "button.add"));
	    JButton remove = new JButton (Message.Arg( Application.getResources() , "button.remove"));
        
        JButton settings = new JButton (Message.Arg( Application.getResources() , 
            "domain.settings") + "...");
        JButton domainAlias = new JButton (Message.Arg( Application.getResources() , "domain.aliases") + 
            "...");

        JButton impExt = createImportButton();
        
        JButton optimize = new JButton (Message.Arg( Application.getResources() , "optimize"));
        optimize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TargetDomain td = getSelectedDomain();
                UserInterface.DisplayWebsiteOptimisation((td != null) ? td.GetDomain() : null, false);
            }
        });
        optimize.setIcon(UserInterface.loadIconFromImages("wo16"));
        
        this.theActivityClrBtn = new JButton (
                new ChooseTargetColor());
        this.theSortCombo = new JCombo ();
        this.theSortCombo.addItem (UserInterface.getMessage("sort.by.web"));
        this.theSortCombo.addItem (UserInterface.getMessage("sort.by.pos"));
        // The initial selection is set before the item listener is attached, so building the panel
        // triggers no extra rebuild.
        this.theSortCombo.setSelectedIndex(this.sortIndex);
        this.theSortCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
            }
        });
        // These buttons act on the selected domain, so they stay disabled until the tree selection
        // listener enables them.
        settings.setEnabled(false);
        domainAlias.setEnabled(false);
        this.theActivityClrBtn.setEnabled(false);
        // Shared by the Add button and Enter in the domain field. The field is cleared only when
        // addTarget succeeds, so text rejected by the license limit stays for editing.
        ActionListener aal = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String targetURL = TargetsWizard.this.theDomainField.getText().trim();
                // Blank input is ignored.
                if(targetURL.length() == 0 || theDomainList.contains(targetURL) )
                    return;
                if(addTarget(targetURL)){
                    rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
                    // The rebuilt tree shows both lists, so a newly added domain appears at its
                    // sorted position.
                    TargetsWizard.this.theDomainField.setText("");
                }
            }
        };
        add.addActionListener(aal);
        this.theDomainField.addActionListener(aal);

        remove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                removeSelectedDomain(true);
            }
        });

        settings.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.showAddUrlDialog();
            }
        });
        domainAlias.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The dialog is built once. Before each later Display, Cleanup swaps in new
                // Vectors, so lists that an earlier OK stored in the maps are not changed.
                if(TargetsWizard.this.ada == null){
                    TargetsWizard.this.ada = new AddDomainAliasDialog();
                }else TargetsWizard.this.ada.Cleanup();
                TargetsWizard.this.ada.Display();
            }
        });

        // Keeps a domain node selected whenever possible: choosing a URL leaf moves the selection
        // to its parent domain through selectDomainRow. This fires the listener again with a
        // domain node, so getSelectedDomain and the settings buttons always see a TargetDomain.
        this.theTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                TreePath tp = TargetsWizard.this.theTree.getSelectionPath();
                if(tp == null){
                    settings.setEnabled(false);
                    domainAlias.setEnabled(false);
                    TargetsWizard.this.theActivityClrBtn.setEnabled(false);
                    return;
                }
                DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tp.getLastPathComponent();
                // Only leaves that carry a TargetURLPath redirect the selection. A domain without
                // URLs is also a leaf, but it holds a TargetDomain and stays selected.
                if(tn.isLeaf() && tn.getUserObject() instanceof TargetURLPath){
                    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)tn.getParent();
                    TargetDomain td = (TargetDomain)parentNode.getUserObject();
                    TargetsWizard.this.selectDomainRow(td.GetDomain());
                }
                // The three domain buttons are enabled whenever a row is selected and disabled
                // otherwise.
                settings.setEnabled(TargetsWizard.this.theTree.getSelectionRows().length > 0);
                domainAlias.setEnabled(TargetsWizard.this.theTree.getSelectionRows().length > 0);
                TargetsWizard.this.theActivityClrBtn.setEnabled(TargetsWizard.this.theTree.getSelectionRows().length > 0);
            }
        });
        JButton indexAliases = new JButton(Message.Arg( Application.getResources() , "setup.index.aliases"));
        indexAliases.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.showIndexAliasesDialog();
            }
        });
        // One column of buttons, each on the next grid row, anchored at the top left. The vertical
        // struts split them into list actions, per-domain dialogs and color.
        JPanel buttons = new JPanel (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = gbc.gridy = 0;
        gbc.insets = new Insets (2, 5, 2, 5);
        
        buttons.add (add, gbc);
        gbc.gridy ++;
        buttons.add (remove, gbc);
        gbc.gridy ++;
        buttons.add (impExt, gbc);
        gbc.gridy ++;
        buttons.add (optimize, gbc);
        gbc.gridy ++;
        this.theExport = new JButton(new ExportTargets());
        buttons.add (this.theExport, gbc);
        gbc.gridy ++;
        // Seven-pixel gap between the groups of buttons.
        buttons.add(Box.createVerticalStrut(7), gbc);
        gbc.gridy ++;
        buttons.add (settings, gbc);
        gbc.gridy ++;
        buttons.add (domainAlias, gbc);
        gbc.gridy ++;
        buttons.add (indexAliases, gbc);
        gbc.gridy ++;
        buttons.add(Box.createVerticalStrut(7), gbc);
        gbc.gridy ++;
        buttons.add (this.theActivityClrBtn, gbc);
        gbc.gridy ++;
       
        JPanel east = new JPanel (new BorderLayout ());
        east.add (buttons, BorderLayout.NORTH);
        
        JPanel cPanel = new JPanel(new BorderLayout(3, 0));
        cPanel.add(this.theDomainField, BorderLayout.CENTER);
        cPanel.add(this.theSortCombo, BorderLayout.EAST);
        // The checkboxes are not focusable, so Enter in the domain field always reaches the add
        // action instead of toggling a box.
        this.theIgnoreUrlParamsChk = new JCheckBox(UserInterface.getMessage("ignore.params.auto"));
        this.theIgnoreUrlParamsChk.setSelected(this.thePrj.getSettings().getBoolean(
            TargetsWizard.ignoreUrlParamsKey, TargetsWizard.ignoreUrlParamsDefault));
        this.theIgnoreUrlParamsChk.setFocusable(false);

        this.theIgnoreNonWebChk = new JCheckBox(UserInterface.getMessage("ignore.illegan.auto"));
        this.theIgnoreNonWebChk.setSelected(this.thePrj.getSettings().getBoolean(
            TargetsWizard.ignoreNonWebKey, TargetsWizard.ignoreNonWebDefault));
        this.theIgnoreNonWebChk.setFocusable(false);

        this.theAddIndexPageChk = new JCheckBox(UserInterface.getMessage("add.index.page.default"));
        this.theAddIndexPageChk.setSelected(this.thePrj.getSettings().getBoolean(
            TargetsWizard.addIndexPageKey, TargetsWizard.addIndexPageDefault));
        this.theAddIndexPageChk.setFocusable(false);

        JPanel north = new JPanel (new BorderLayout (3,3));
        north.add (cPanel,BorderLayout.NORTH);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.add(this.theIgnoreUrlParamsChk);
        p.add(Box.createHorizontalStrut(3));
        p.add(this.theIgnoreNonWebChk);
        p.add(Box.createHorizontalStrut(3));
        p.add(this.theAddIndexPageChk);

        p.setBorder (BorderFactory.createTitledBorder(
            UserInterface.getMessage("auto.addition")));
        north.add (p,BorderLayout.SOUTH);

        JPanel center = new JPanel (new BorderLayout (0,3));
	    center.add (north, BorderLayout.NORTH);

        // The tree scrolls, and the move buttons sit directly beneath it.
        center.add (new CustomScrollPane(this.theTree), BorderLayout.CENTER);
        center.add (this.createMoveButtonsPanel(), BorderLayout.SOUTH);
        
        panel.add (east, BorderLayout.EAST);

        panel.add (center, BorderLayout.CENTER);
        
	    this.theMainPanel = panel;

	    return theMainPanel;
	}

    /**
     * Selects the first visible row whose TargetDomain has this name. Domain nodes sit directly
     * under the hidden root, so they are always visible rows, while URL rows are skipped by the
     * instanceof check. A null name or no match leaves the selection unchanged.
     */
    private void selectDomainRow(String domain) {
        if(domain == null)return;
        // getRowCount counts only the visible rows, which is enough here because every domain node
        // is visible.
        for(int i = 0; i < this.theTree.getRowCount(); i ++){
            TreePath tp = this.theTree.getPathForRow(i);
            if(tp == null)continue;
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)tp.getLastPathComponent();
            Object ns = dmtn.getUserObject();
            if(!(ns instanceof TargetDomain))continue;
            String _domain = ((TargetDomain)ns).GetDomain();
            if(domain.equals(_domain)){
                this.theTree.setSelectionRow(i);
                break;
            }
        }
    }

    public String GetTabTitle() {
        return Message.Arg( Application.getResources() , "domains");
    }

    /**
     * Opens a color chooser for the selected domain and stores the picked color on the
     * TargetDomain. Nothing happens if no domain is selected.
     */
    class ChooseTargetColor extends AbstractAction {

        public ChooseTargetColor () {
            this.putValue (NAME, 
                Message.Arg( Application.getResources() , "keywords.choose.title") +  "...");
        }
        
        public void actionPerformed(ActionEvent e) {
            String title = Message.Arg( Application.getResources() , "keywords.choose.title");
            TargetDomain td = TargetsWizard.this.getSelectedDomain();
            if(td == null)return;
            Color current = td.GetColor();
            
            // A domain with no color opens the chooser on black. The string argument is passed
            // through to ColorChooser as given.
            Color ch = ColorChooser.chooseColor(title,
                    ColorChooser.getOwnerWindow(TargetsWizard.this.theMainPanel), 
                    (current == null) ? Color.BLACK : current, 
                "TargetsColor");
            
            // A null result means the chooser was cancelled, and the color stays as it was.
            if(ch != null){
                td.SetColor(ch);
            }
            // Neither a model event nor a rebuild happens, so the repaint is what shows the new
            // color.
            TargetsWizard.this.theTree.repaint();
        }
    }

    /**
     * A double-click on a domain opens its settings dialog. The first click of the pair has
     * already selected the node, and the selection listener has turned a URL leaf selection into
     * its domain.
     */
    class TreeDoubleClickListener extends MouseAdapter{
        @Override
        public void mouseClicked(MouseEvent e) {
            // Single clicks are ignored.
            if(e.getClickCount() < 2)return;
            TargetDomain td = TargetsWizard.this.getSelectedDomain();
            if(td == null)
                return;
            TargetsWizard.this.showAddUrlDialog();
        }
        
    }
    
    /**
     * Modal dialog for pasting a list of URLs, one per line. ImportType files each line through
     * addTarget and rebuilds the tree once at the end.
     */
    class TypeTargetsDialog extends AbstractTypeDialog{
        public TypeTargetsDialog (){
            super(TargetsWizard.this.frame, Message.Arg(AbstractApplication.getResources(),
                    "type.urls"), Message.
                    Arg(AbstractApplication.getResources(), "type.urls.tip"), true);
        }
              
        public void ImportType(String val) {
            if(val == null)return;
            val = val.trim();
            if(val.length() == 0)return;
            // Lines are split on "\n" and then trimmed, so Windows line endings are handled as
            // well. For example, "a.com/x\r\n\r\na.com/x" gives the lines "a.com/x\r", "\r" and
            // "a.com/x". The first is imported, the blank one is skipped and the repeat is
            // skipped.
            String[] lines = val.split("\n");
            if (lines == null || lines.length <= 0) {
                return;
            }
            // Skips exact repeats within one paste before they reach addTarget.
            HashSet imported = new HashSet();
            for (int i = 0; i < lines.length; i++) {
                String url = lines[i].trim();
                if (url.length() <= 0 || imported.contains(url)) {
                    continue;
                }
                // A false result means the license limit was reached, and the rest of the list is
                // not processed.
                if(!TargetsWizard.this.addTarget(url)){
                    break;
                }else imported.add(url);
            }
            TargetsWizard.this.rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
        }
    
    }
    
    class ImportTypedTargets extends AbstractAction{
        public ImportTypedTargets (){
            this.putValue (NAME, Message.Arg(Application.getResources(),
                "type.urls"));
        }
        
        public void actionPerformed(ActionEvent e) {
            TypeTargetsDialog ttd = new TypeTargetsDialog ();
            ttd.setVisible(true);
        }
    }
    
    /**
     * Imports URLs from a text file, one per line, using the same line rules as the typed import.
     * The folder of the chosen file is remembered under a storage key that ExportTargets also
     * uses.
     */
    class ImportTargetsFromFile extends AbstractAction{
        public ImportTargetsFromFile (){
            this.putValue (NAME, Message.Arg(Application.getResources(),
                "targetimport.from.file"));
        }

        public void actionPerformed (ActionEvent e) {
            // Starts in the last folder used for import or export, or in the user's home directory
            // the first time.
            String _path = Application.GetStorage ().getString (
                "LastTargetTmportPath", System.getProperty ("user.home"));
            JFileChooser flc = new JFileChooser (_path);
            int returnVal = flc.showOpenDialog (UserInterface.GetFrame ());
            if (returnVal != flc.APPROVE_OPTION) return;
            File file = flc.getSelectedFile ();
            if (file == null)return;
            if (file.isDirectory ())return;
            String path = file.getParentFile ()
                .getAbsolutePath ();
            Application.GetStorage ().putString (
                "LastTargetTmportPath", path);
            String content = null;
            try {
                content = FileUtils.readFile (file);
            }catch (IOException ex) {
                // A read failure is only logged. content stays null, and the import ends without a
                // message.
                AbstractApplication.log (Level.INFO, "Cannot read " +
                    "LastTargetTmportPath file " + file.getAbsolutePath (), ex);
            }
            if (content == null) return;
            String[] lines = content.split("\n");
            if (lines == null || lines.length <= 0) {
                return;
            }
            HashSet imported = new HashSet();
            for (int i = 0; i < lines.length; i++) {
                String url = lines[i].trim();
                if (url.length() <= 0 || imported.contains(url)) {
                    continue;
                }
                if(!TargetsWizard.this.addTarget(url)){
                    break;
                }else imported.add(url);
            }
            TargetsWizard.this.rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
        }        
    }
    
    /**
     * Imports the targets chosen in the search-engine dialog. There is no repeat set here;
     * duplicate paths are still not stored twice, because of addTarget's contains checks.
     */
    class ImportTargetsFromSEs extends AbstractAction{
        public ImportTargetsFromSEs (){
            this.putValue (NAME, Message.Arg(Application.getResources(),
                "from.se"));
        }

        public void actionPerformed(ActionEvent e) {
            ImportTargetsFromSearchEngines iss = 
                    new ImportTargetsFromSearchEngines(TargetsWizard.this.frame, 
                        TargetsWizard.this.thePrj, false, false);
            iss.ShowDialog();
            Vector targets = iss.GetTargets();
            if(targets == null)return;
            if(targets.size() == 0)return;
            Iterator i = targets.iterator();
            while(i.hasNext()){
                String target = (String)i.next();
                if(target.trim().length() <= 0)continue;
                // A failed addTarget stops the import at the license limit; the domains already
                // added stay.
                if (!TargetsWizard.this.addTarget(target))break;
            }
            TargetsWizard.this.rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
        }
    }
    
    /**
     * Imports URLs collected by UrlImportDialog. Because they arrive in a HashSet there are no
     * repeats, and they are processed in no particular order.
     */
    class ImportTargetsFromURL extends AbstractAction{
        public ImportTargetsFromURL (){
            this.putValue (NAME, Message.Arg(Application.getResources(),
                "from.url"));
        }

        public void actionPerformed(ActionEvent e) {
            UrlImportDialog uid = new UrlImportDialog(TargetsWizard.this.thePrj);
            // The dialog is expected to have closed by the time getImportedUrls returns, because a
            // null or empty result ends the action.
            HashSet urls = uid.getImportedUrls();
            if(urls == null)return;
            if(urls.size() == 0)return;
            Iterator i = urls.iterator();
            while(i.hasNext()){
                String url = (String)i.next();
                if(url.trim().length() <= 0)continue;
                if (!TargetsWizard.this.addTarget(url))break;
            }
            TargetsWizard.this.rebuildTree(mergeDomains(theAddedDomainList, theDomainList));
        }
    }

    /**
     * Order-preserving union used for domain lists, URL lists and alias lists alike. The second
     * argument's items come first, followed by items of the first that are not already present
     * according to equals. For example, merging first=[b,c] into second=[a,b] gives [a,b,c]. A
     * null first argument counts as empty. The result is always a new Vector.
     */
    private Vector mergeDomains(Vector domainList, Vector theDomainList1) {
        Vector result = new Vector();
        // The second argument must not be null.
        result.addAll(theDomainList1);
        // Each contains call scans the growing result, so the cost grows with the product of the
        // two sizes.
        for(int i = 0; domainList != null &&
            i < domainList.size(); i ++ ){
            Object item = domainList.elementAt(i);
            if(!result.contains(item)){
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Merges two domain-to-Vector maps, with mapB as the base. On a shared key, mapA's entries are
     * appended to a copy of mapB's Vector, so the Vector stored in mapB is left as it was.
     * Duplicates are not filtered.
     */
    private HashMap mergeUrlMaps(HashMap mapA, HashMap mapB) {
        HashMap result = new HashMap();
        result.putAll(mapB);
        Iterator i = mapA.keySet().iterator();
        while(i.hasNext()){
            Object domain = i.next();
            Vector domainUrls = (Vector)mapA.get(domain);
            if(result.containsKey(domain)){
                Vector merged = new Vector((Vector)result.get(domain));
                merged.addAll(domainUrls);
                result.put(domain, merged);
            }else result.put(domain, domainUrls);
        }
        return result;
    }

    /**
     * Same lifecycle as the alias dialog: built once, with Cleanup before each later display so
     * that Vectors stored by an earlier OK are left alone.
     */
    private void showAddUrlDialog () {
        if(this.aud == null){
            this.aud = new AddURLDialog ();
        }else this.aud.Cleanup();
        this.aud.Display();
    }
    
    /**
     * Replaces the tree model with one built from the given domains, each with its merged URL
     * paths as children. The passed Vector is sorted in place. When sorting by position, every
     * domain's index is reset to its place in that order, 0 to n-1. Calling setModel drops the
     * selection and the expansion state, so callers that need a selection must set it again.
     */
    private void rebuildTree (Vector domains) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode ("root");
        // theSortCombo is null during the first call from createMainPanel, so the stored sortIndex
        // decides the order then.
        int sortType = (this.theSortCombo == null) ? this.sortIndex : this.theSortCombo.getSelectedIndex();
        Collections.sort(domains, new DomainComparator(sortType));
        // Renumbering keeps the positions continuous. For example, after moveDomain sets a
        // domain's index to the list size, this pass turns it into size-1.
        boolean reIndex = sortType == SORT_BY_POS ? true : false;
        for(int i = 0; i < domains.size(); i ++){
            TargetDomain domain = (TargetDomain)domains.get(i);
            
            if(reIndex){ 
                domain.SetIndex(i);
            }
            DefaultMutableTreeNode dnode = new DefaultMutableTreeNode(domain);
            node.add(dnode);
            // Domains with no entry in either map get empty lists and therefore appear as leaves.
            Vector urls = (Vector)this.theUrlMap.get(domain.GetDomain());
            Vector addedUrls = (Vector)this.theAddedUrlMap.get(domain.GetDomain());
            if(urls == null)urls = new Vector(0);
            if(addedUrls == null)addedUrls = new Vector(0);
            // Session paths come first, then the given paths not already among them; the sort
            // below sets the final order anyway.
            Vector mergedUrls = this.mergeDomains(urls, addedUrls);
            if(mergedUrls == null)continue;
            // Paths are ordered by StringComparator2.
            Collections.sort(mergedUrls, new StringComparator2());
            for(int j = 0; j < mergedUrls.size(); j ++){
                TargetURLPath target = (TargetURLPath)mergedUrls.get(j);
                DefaultMutableTreeNode tnode = new DefaultMutableTreeNode(target);
                dnode.add(tnode);
            }
        }
        // The tree is created on the first call only, with single selection, a hidden root and
        // root handles. Later calls just swap the model, so listeners attached by createMainPanel
        // stay.
        if(this.theTree == null){
            this.theTree = new JTree ();
            this.theTree.setCellRenderer(new ColorTreeCellRenderer ());
            this.theTree.setRootVisible(false);
            this.theTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
            this.theTree.setShowsRootHandles(true);
            this.theTree.addMouseListener(new TreeDoubleClickListener());
        }
        // A new model on every call means the nodes never carry stale objects from an earlier
        // state of the lists.
        this.theTree.setModel(new DefaultTreeModel(node));
        this.theTree.revalidate();
    }

    /**
     * Returns the selected node's user object as a TargetDomain, or null when nothing is selected.
     * It relies on the selection listener redirecting URL leaf selections to their domain.
     */
    private TargetDomain getSelectedDomain() {
        TreePath tp = this.theTree.getSelectionPath();
        if(tp == null) return null;
        DefaultMutableTreeNode tn = 
            (DefaultMutableTreeNode)tp.getLastPathComponent();
        return (TargetDomain)tn.getUserObject();
    }

    /**
     * Public so other code can open the index alias dialog. The instance is kept after closing
     * because addTarget, IsIndexPage and Finish read its aliases later.
     */
    public void showIndexAliasesDialog() {
        if(this.iad == null){
            this.iad = new IndexAliasesDialog(this.thePrj);
        }
        this.iad.ShowDialog();
    }

    /**
     * Modal editor for the selected domain's aliases. theUrls holds copies of the stored aliases
     * and addedUrls the session ones. The list shows session entries first. OK puts both Vectors
     * into the two alias maps, while Cancel just hides the dialog. Replace makes an alias the
     * domain's main name.
     */
    class AddDomainAliasDialog extends EscapeDialog{

        private String theDomain;
        private Vector theUrls = new Vector();
        private Vector addedUrls = new Vector();

        AddDomainAliasDialog (){
            super(TargetsWizard.this.frame, true);
            this.setTitle(Message.Arg(Application.getResources(), "add.url"));
            JPanel p = (JPanel)this.getContentPane();
            p.setLayout(new BorderLayout ());
            JPanel as = GetDomainAliasesPanel(this);
            p.add(as);
            this.setSize(330, 230);
            this.setLocationRelativeTo(TargetsWizard.this.frame);
        }

        /**
         * Swaps in new Vectors instead of clearing the old ones, because an earlier OK put those
         * Vectors into the alias maps.
         */
        void Cleanup() {
            theUrls = new Vector();
            this.addedUrls = new Vector();
        }

        /**
         * Fills the dialog's Vectors from the two alias maps for the selected domain and shows the
         * merged list. A domain with no entry gets an empty Vector in that map, even if the dialog
         * is then cancelled.
         */
        void Display() {
            // Needs a selected domain. The button that calls this is enabled only while the tree
            // has a selection.
            theDomain = TargetsWizard.this.getSelectedDomain().GetDomain();
            if(this.theDomain != null){
                // The local addedUrls below shadows the field, so the field receives a copy of the
                // map's entries, not the same Vector.
                Vector urls = (Vector)theDomainAliasMap.get(this.theDomain);
                if(urls != null)this.theUrls.addAll(urls);
                else theDomainAliasMap.put(this.theDomain, new Vector());
                Vector addedUrls = (Vector)theAddedDomainAliasMap.get(this.theDomain);
                if(addedUrls != null)this.addedUrls.addAll(addedUrls);
                else theAddedDomainAliasMap.put(this.theDomain, new Vector());
            }
            TargetsWizard.this.theAliasList.setListData(
                TargetsWizard.this.mergeDomains(addedUrls , this.theUrls));
            this.setVisible(true);
        }
        
        /**
         * Builds the dialog body around the shared theAliasList. Each build creates a new
         * theAliasField, so the outer field always refers to the latest dialog's input.
         */
        private JPanel GetDomainAliasesPanel(final JDialog dialog) {
            TargetsWizard.this.theAliasList.setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION);
            
	    JPanel panel = new JPanel (new BorderLayout(5, 0));
            TargetsWizard.this.theAliasField = new JTextField ();

            panel.setBorder(BorderFactory.createTitledBorder(
                Message.Arg( Application.getResources() , "domain.aliases")));

            JButton add = new JButton (Message.Arg( Application.getResources() , "button.add"));
            JButton remove = new JButton (Message.Arg( Application.getResources() , "button.remove"));
            JButton replace = new JButton (Message.Arg( Application.getResources() , "replace.td"));
            replace.setToolTipText(Message.Arg(Application.getResources(), "replace.td.tooltip"));
            // Makes the selected alias the domain's name and keeps the old name as an alias. For
            // example, domain "a.com" with stored aliases ["b.com"], on replacing with "b.com",
            // becomes "b.com" with aliases ["a.com"]. The alias maps and both URL maps are then
            // re-keyed from the old name to the new one. The dialog's own lists are not written
            // back. The tree is rebuilt afterwards.
            replace.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    String val = (String)TargetsWizard.this.theAliasList.
                        getSelectedValue();
                    if(val == null)return;
                    TargetDomain td = TargetsWizard.this.getSelectedDomain();
                    String domain = td.GetDomain();
                    // The TargetDomain is renamed in place, so both domain lists see the new name
                    // without re-insertion.
                    td.SetDomain(val);
                    // The stored aliases move to the new key, with the new name dropped from the
                    // list and the old name appended.
                    Vector urls = (Vector)theDomainAliasMap.remove(domain);
                    theDomainAliasMap.put(val, new Vector ());
                    if(urls != null){
                        urls.remove(val);
                        urls.add(domain);
                        theDomainAliasMap.put(val, urls);
                    }
                    Vector urls_added = (Vector)theAddedDomainAliasMap.remove(domain);
                    theAddedDomainAliasMap.put(val, new Vector ());
                    if(urls_added != null){
                        boolean contains = urls_added.remove(val);
                        if(contains) urls_added.add(domain);
                        theAddedDomainAliasMap.put(val, urls_added);
                    }

                    Vector addedurls = (Vector)theAddedDomainAliasMap.remove(domain);
                    if(addedurls != null)theAddedDomainAliasMap.put(val, new Vector ());
                    if(addedurls != null){
                        boolean contains = addedurls.remove(val);
                        if(contains) addedurls.add(domain);
                        theAddedDomainAliasMap.put(val, addedurls);
                    }                    

                    // URL lists move to the new key only where the old key had one, so no empty
                    // entries are created.
                    Object mapped = theUrlMap.remove(domain);
                    if(mapped != null)
                        theUrlMap.put(val, mapped);
                    
                    mapped = theAddedUrlMap.remove(domain);
                    if(mapped != null)
                        theAddedUrlMap.put(val, mapped);
                    // The dialog is hidden before the rebuild. The rebuild drops the tree
                    // selection, so the other domain buttons become disabled.
                    dialog.setVisible(false);
                    TargetsWizard.this.rebuildTree(TargetsWizard.this.mergeDomains(theAddedDomainList, theDomainList));
                }
            });
            // Shared by Add and Enter. Only the domain part of the typed text is kept, through
            // WebUtils.GetDomain. It goes into the session list if new and is saved to the map
            // only on OK.
            ActionListener add_target = new ActionListener (){

                public void actionPerformed (ActionEvent e) {
                    String url = TargetsWizard.this.theAliasField.getText().trim();
                    if(url.length() == 0)return;
                    // Typing a full URL records just its domain as the alias.
                    String domain = WebUtils.GetDomain(url);
                    if(!addedUrls.contains(domain)){
                        addedUrls.add(domain);
                    }
                    TargetsWizard.this.theAliasList.setListData(
                            TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                    TargetsWizard.this.theAliasField.setText("");
                }
            };
            add.addActionListener(add_target);
            TargetsWizard.this.theAliasField.addActionListener(add_target);
            // Removes the selected alias from the dialog's lists. A stored alias needs a Yes
            // first; an alias added in this session is removed without asking. Nothing reaches the
            // maps until OK.
            remove.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    String url = (String)TargetsWizard.this.theAliasList.
                        getSelectedValue();
                    if(url == null)return;
                    // accept becomes true only on Yes for a stored alias, or below when the alias
                    // is in the session list.
                    boolean accept = false;
                    if(theUrls.contains(url))accept = JOptionPane.showConfirmDialog(
                        TargetsWizard.this.frame, Message.
                        Arg( Application.getResources() , 
                            "domain.aliases.delete.message"),
                        Message.Arg( Application.getResources() , 
                            "domain.aliases.delete.title"), 
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                    // An alias that is both stored and added in this session is removed even if
                    // the prompt is declined.
                    if(!accept)accept = addedUrls.contains(url);
                    if(!accept)return;
                    theUrls.remove(url);
                    addedUrls.remove(url);
                    TargetsWizard.this.theAliasList.
                        setListData(
                            TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                }
            });
	    JButton ok = new JButton (Message.Arg( Application.getResources() , "button.ok"));
	    JButton cancel = new JButton (Message.Arg( Application.getResources() , "button.cancel"));
	    
            // The dialog's Vectors themselves become the map values. This is why Cleanup must swap
            // in new Vectors before the next Display.
            ok.addActionListener (new ActionListener (){

                public void actionPerformed (ActionEvent e) {
                    theDomainAliasMap.put(theDomain, theUrls);
                    theAddedDomainAliasMap.put(theDomain, addedUrls);
                    dialog.setVisible(false);
                }
            });
            
            cancel.addActionListener (new ActionListener (){
                public void actionPerformed (ActionEvent e) {
                    dialog.setVisible(false);
                }
            });

            JPanel buttons = new JPanel (new GridLayout (3, 1, 3, 3));
            buttons.add (add);
            buttons.add (remove);
            buttons.add(replace);
            
            JPanel east = new JPanel (new BorderLayout ());
            east.add (buttons, BorderLayout.NORTH);
            
            JPanel pane = new JPanel (new FlowLayout ());
            pane.add (ok);
            pane.add (cancel);
            
            JPanel north_center = new JPanel (new BorderLayout (0, 3));
            north_center.add (TargetsWizard.this.theAliasField, BorderLayout.NORTH);
            north_center.add (new CustomScrollPane (
                TargetsWizard.this.theAliasList), BorderLayout.CENTER);
            
            panel.add (east, BorderLayout.EAST);

            panel.add (north_center, BorderLayout.CENTER);
            panel.add (pane, BorderLayout.SOUTH);

            return panel;
        }
    }

    /**
     * Backs the URL table. mTargetURLPaths is a private copy of the full list, and
     * mDisplayTargetURLPaths is the part that passes the current filters. Every row index refers
     * to the display list. Edits and the context menu change flags on the shared TargetURLPath
     * objects, so those changes reach the Vectors of the open dialog without copying back.
     */
    class TargetURLTableModel extends AbstractTableModel {

        private ArrayList mTargetURLPaths = new ArrayList ();
        private ArrayList mDisplayTargetURLPaths = new ArrayList ();
        /**
         * Column order: path, link-page flag, exclude flag. getValueAt, isCellEditable,
         * getColumnClass and setValueAt all switch on these positions.
         */
        private String[] columns = new String[]{
            Message.Arg(Application.getResources(), "kw.analysis.url"),
            Message.Arg(Application.getResources(), "target.wizard.link.page"),
            Message.Arg(Application.getResources(), "target.wizard.exclude")};
        
        public TargetURLPath GetTargetURLPathAt(int i){
            return (TargetURLPath)this.mDisplayTargetURLPaths.get(i);
        }
        
        public void AddTargetURLPath(TargetURLPath target){
            this.mTargetURLPaths.add(target);
            SetTargetURLPathList(this.mTargetURLPaths);
            fireTableDataChanged ();
        }

        /**
         * The caller's list is copied, so later changes to it show only after the next call.
         * Filtering here needs theFilterPane, which exists only after the URL dialog has been
         * built.
         */
        public void SetTargetURLPathList(List targets) {
            this.mTargetURLPaths = new ArrayList(targets);
            this.mDisplayTargetURLPaths = this.FilterList(this.mTargetURLPaths);
            fireTableDataChanged();
        }
        
        /**
         * Keeps a path when it passes the filter combo and the filter text. Combo index 0 keeps
         * all paths, 1 keeps paths without '?', and 2 keeps paths with '?'. The text then has to
         * appear as a case-insensitive substring. For example, with combo 1 and text "Blog",
         * "blog/post" is kept, while "blog?id=2" and "about" are dropped.
         */
        private ArrayList FilterList(List list) {
            ArrayList temp = new ArrayList ();
            for (int i = 0; i < list.size(); i++) {
                boolean add = false;
                TargetURLPath current = (TargetURLPath) list.get(i);
                // The combo index is read once for each path.
                if(TargetsWizard.this.theFilterCombo.getSelectedIndex() == 0){
                    add = true;
                }else if(TargetsWizard.this.theFilterCombo.getSelectedIndex() == 1){
                    if (current.GetPath().indexOf('?') == -1) add = true;
                }else if (TargetsWizard.this.theFilterCombo.getSelectedIndex() == 2){
                    if (current.GetPath().indexOf('?') != -1) add = true;
                }
                // The text filter narrows only paths that already passed the combo, and an empty
                // text does not narrow at all.
                if (add && TargetsWizard.this.theFilterPane.GetFilterText().length() > 0) {
                    String filter = TargetsWizard.this.theFilterPane.GetFilterText();
                    add = current.GetPath().toLowerCase().indexOf(filter.toLowerCase()) != -1;
                }
                if (add) {
                    temp.add(current);
                }
            }

            return temp;
        }

        /**
         * Filters right away, so this constructor also needs theFilterPane and theFilterCombo to
         * be set up.
         */
        public TargetURLTableModel (List targets) {
            super ();
            this.mTargetURLPaths.addAll(targets);
            this.mDisplayTargetURLPaths = this.FilterList(this.mTargetURLPaths);
        }

        public TargetURLTableModel() {
            super ();
        }

        /**
         * Sets the exclude flag on each given display row. Out-of-range rows throw. No table event
         * is fired, so callers repaint.
         */
        public void SelectExclude(boolean v, int[] rows) {
            if(this.mDisplayTargetURLPaths == null)return;
            if(this.mDisplayTargetURLPaths.size() == 0)return;
            for(int i = 0; i < rows.length; i ++){
                ((TargetURLPath)this.mDisplayTargetURLPaths.get(rows[i])).SetExcluded(v);
            }
        }
        
        public void SelectLinkPage(boolean v, int[] rows) {
            if(this.mDisplayTargetURLPaths == null)return;
            if(this.mDisplayTargetURLPaths.size() == 0)return;
            for(int i = 0; i < rows.length; i ++){
                ((TargetURLPath)this.mDisplayTargetURLPaths.get(rows[i])).SetLinkPage(v);
            }
        }

        public int getRowCount() {
            return mDisplayTargetURLPaths.size();
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        public int getColumnCount() {
            return columns.length;
        }

        /**
         * Booleans are autoboxed for the two check columns, which matches the Boolean column
         * class.
         */
        public Object getValueAt(int row, int col) {
            TargetURLPath target = (TargetURLPath) 
                    mDisplayTargetURLPaths.get(row);
            switch (col) {
                case 0:
                    return target.GetPath();
                case 1:
                    return target.IsLinkPage();
                case 2:
                    return target.IsExcluded();
                default:
                    return null;
            }
        }

        /**
         * Only the two flag columns can be edited; the path column stays read-only.
         */
        public boolean isCellEditable (int row, int col) {
            switch (col) {
                case 0:
                    return false;
                case 1:
                    return true;
                case 2:
                    return true;
                default:
                    return false;
            }
        }

        public Class getColumnClass (int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                    return Boolean.class;
                case 2:
                    return Boolean.class;
                default:
                    return null;
            }

        }
        
        /**
         * A row outside the display list is ignored. The cast to Boolean depends on the check
         * columns reporting Boolean.class.
         */
        public void setValueAt (Object value, int row, int col) {
            TargetURLPath target = null;
            
            // Any failure to fetch the row, including an out-of-range index, is treated as no row.
            try{
                target = (TargetURLPath)
                    mDisplayTargetURLPaths.get(row);
            }catch (Exception ex){target = null;}
            if(target == null)return;
            switch (col) {
                case 0:
                    break;
                case 1:
                    target.SetLinkPage(((Boolean) value).booleanValue());
                    break;
                case 2:
                    target.SetExcluded(((Boolean) value).booleanValue());
                    break;
            }
        }
        
    }

    /**
     * One checkbox is reused to paint every Boolean cell, centered. Unselected rows use the same
     * alternating background as reports, through ReportRenderer.getRowBackground.
     */
    class CheckBoxRenderer extends JCheckBox implements TableCellRenderer{

        public Component getTableCellRendererComponent(
            JTable table, Object obj, 
            boolean isSelected, 
            boolean hasFocus, int row,
            int col) {
            
            this.setHorizontalAlignment(CENTER);
            // A null value returns the checkbox without updating its state or colors.
            if(obj == null )return this;
            this.setSelected (((Boolean) obj).booleanValue());
            // Unselected cells use the table's foreground on the row background; selected cells
            // use the table's selection colors.
            if (!isSelected) {
                this.setForeground (table.getForeground ());
                this.setBackground (ReportRenderer.getRowBackground(row, table.getBackground()));
            }else{
                this.setForeground (table.getSelectionForeground());
                this.setBackground (table.getSelectionBackground());
            }
            return this;
            
        }
        
    }
    
    /**
     * Shows paths with a leading slash. "blog/post" is shown as "/blog/post", and a blank path as
     * "/ " plus the localized index-page label.
     */
    class URLPathRenderer extends DefaultTableCellRenderer{

        public Component getTableCellRendererComponent(
            JTable table, Object value, 
                boolean isSelected, boolean hasFocus, 
                int row, int column) {
            Component c = super.getTableCellRendererComponent(table, 
                    value, isSelected, hasFocus, row, column);
            
            if(value instanceof String){
                String p = (String)value;
                // The empty path is the stored form of the index page, so it gets a label instead
                // of a bare slash.
                if(p.trim().length() == 0){
                    this.setText("/ "+
                        Message.Arg( Application.getResources() ,"index.page"));
                }else{
                    this.setText("/"+p);
                }
            }
            if (!isSelected) {
                this.setForeground (table.getForeground ());
                this.setBackground (
                    ReportRenderer.getRowBackground(row, table.getBackground()));
            }else{
                this.setForeground (table.getSelectionForeground());
                this.setBackground (table.getSelectionBackground());
            }
            return c;
        }
        
    }

    /**
     * Modal settings dialog for the selected domain. It covers the URL list, the
     * automatic-addition mode and the targets filter. The automatic-addition byte uses 0 for the
     * project setting, 1 for never and 2 for always. This mapping appears in Display, in the panel
     * builder and in OK, and all three places must agree.
     */
    class AddURLDialog extends EscapeDialog{

        private Vector theUrls = new Vector();
        private Vector addedUrls = new Vector();
        private String theDomain;

        /**
         * The three buttons are joined in one ButtonGroup by GetTargetURLsPanel, so exactly one
         * can be selected.
         */
        private JRadioButton theAutomaticAdditionGlobal = new JRadioButton(UserInterface.getMessage("prj.settings"));
        private JRadioButton theAutomaticAdditionUse = new JRadioButton(UserInterface.getMessage("always.add"));
        private JRadioButton theAutomaticAdditionDoNotUse = new JRadioButton(UserInterface.getMessage("never.add"));

        private JCheckBox theUseFilter;
        private JCombo theFilterMatching;
        private JTextField theFilter;

        public AddURLDialog(){
            super(TargetsWizard.this.frame, true);
            this.setTitle(Message.Arg(Application.getResources(), "domain.settings"));
            JPanel p = (JPanel)this.getContentPane();
            p.setLayout(new BorderLayout ());
            TargetsWizard.this.theUrlTable.setShowGrid(false);
            TargetsWizard.this.theUrlTable.setIntercellSpacing(new Dimension(0, 0));
            JPanel as = GetTargetURLsPanel(this);
            p.add(as);
            this.setSize(650, 450);
            this.setLocationRelativeTo(TargetsWizard.this.frame);
        }

        /**
         * New Vectors, not cleared ones, because OK stored the previous ones in theUrlMap and
         * theAddedUrlMap.
         */
        void Cleanup() {
            theUrls = new Vector();
            this.addedUrls = new Vector();
        }
        
        /**
         * Reloads the dialog for the currently selected domain. It copies that domain's stored and
         * session URLs, creates empty map entries for any that are missing, sets the radio buttons
         * and filter fields from the TargetDomain, and fills the table with the merged list. A
         * domain must be selected.
         */
        void Display() {
            theDomain = TargetsWizard.this.getSelectedDomain().GetDomain();
            if(this.theDomain != null){
                Vector urls = (Vector)theUrlMap.get(this.theDomain);
                if(urls != null)this.theUrls.addAll(urls);
                else theUrlMap.put(this.theDomain, new Vector());
                Vector addedUrls = (Vector)theAddedUrlMap.get(this.theDomain);
                if(addedUrls != null)this.addedUrls.addAll(addedUrls);
                else theAddedUrlMap.put(this.theDomain, new Vector());
                // An automatic-addition value other than 0, 1 or 2 leaves the radio buttons as
                // they were.
                switch(TargetsWizard.this.getSelectedDomain().GetAutomaticAddition()){
                    case 0:
                        this.theAutomaticAdditionGlobal.setSelected(true);
                        break;
                    case 1:
                        this.theAutomaticAdditionDoNotUse.setSelected(true);
                        break;
                    case 2:
                        this.theAutomaticAdditionUse.setSelected(true);
                        break;
                }
            }
            // The filter settings are loaded again on every display, because the constructor
            // loaded them only for the domain selected when the dialog was first built.
            this.theUseFilter.setSelected(TargetsWizard.this.getSelectedDomain().GetUseTargetsFilter());
            this.theFilterMatching.setSelectedIndex(TargetsWizard.this.getSelectedDomain().GetTargetsFilterMatching());
            this.theFilter.setText((TargetsWizard.this.getSelectedDomain().GetTargetsFilter() == null) ?
                "" : TargetsWizard.this.getSelectedDomain().GetTargetsFilter());
            ((TargetURLTableModel)TargetsWizard.this.theUrlTable.
                    getModel()).SetTargetURLPathList(TargetsWizard.this.mergeDomains(addedUrls, theUrls));
            this.setVisible(true);
        }
        
        /**
         * True for "/" or for a text that is an index alias. Unlike addTarget, this comparison is
         * made on the text as typed, without lowercasing.
         */
        private boolean IsIndexPage(String url) {
            if(url.equals("/"))return true;
            boolean checkAliases = false;
            
            if(TargetsWizard.this.iad != null){
                // The open index alias dialog's list is preferred over the project's saved
                // aliases.
                checkAliases = TargetsWizard.this.iad.GetIndexAliases().contains(url);
            }else{
                checkAliases = TargetsWizard.this.thePrj.getAliasManager().loadAliases().contains(url);
            }
            return checkAliases;
        }

        /**
         * Builds the URL dialog body around the shared theUrlTable. It installs the renderers,
         * replaces the placeholder filter combo and the filter pane, and wires Add and Remove to
         * the dialog's two Vectors. It also builds the automatic-addition and targets-filter
         * controls and fills them from the domain selected when the dialog is built.
         */
        private JPanel GetTargetURLsPanel(final JDialog dialog) {
            TargetsWizard.this.theUrlTable.
                setDefaultRenderer(String.class, new URLPathRenderer());
            TargetsWizard.this.theUrlTable.
                setDefaultRenderer(Boolean.class, new CheckBoxRenderer());
            TargetsWizard.this.theUrlTable.getTableHeader().
                setDefaultRenderer(new TableHeaderRenderer());
	    JPanel panel = new JPanel (new BorderLayout(5, 3));
            // This combo replaces the field's placeholder, and changing it re-filters the table
            // from the dialog's current lists.
            TargetsWizard.this.theFilterCombo = new JCombo ();
            TargetsWizard.this.theFilterCombo.addItem(Message.Arg(
                Application.getResources(), "kw.analysis.all"));
            TargetsWizard.this.theFilterCombo.addItem(Message.Arg(
                Application.getResources(), "url.without.params"));
            TargetsWizard.this.theFilterCombo.addItem(Message.Arg(
                Application.getResources(), "url.with.params"));
            TargetsWizard.this.theFilterCombo.addItemListener (new ItemListener(){
                public void itemStateChanged (ItemEvent e) {
                    ((TargetURLTableModel)TargetsWizard.this.theUrlTable.
                    getModel()).SetTargetURLPathList(
                        TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                }
            });
            TargetsWizard.this.theURLField = new JTextField ();
            panel.setBorder(BorderFactory.createTitledBorder(Message.Arg( 
                Application.getResources() , "target.urls")));
            JButton add = new JButton (Message.Arg(Application.getResources(), "button.add"));
            JButton remove = new JButton (Message.Arg(Application.getResources(), "button.remove"));
            ActionListener add_target = new ActionListener (){
                public void actionPerformed (ActionEvent e) {
                    String url = TargetsWizard.this.theURLField.getText().trim();
                    // An index-page entry becomes the empty path before parsing.
                    if(IsIndexPage(url))url = "";

                    String domain = null;
                    String path = null;
                    String source = null;
                    if(!url.matches("\\S+://www[.].*") && !url.startsWith("www.")){
                        int p = 0;
                        // Counts the leading slashes in p. For example, "//shop/item" gives p = 2
                        // and the path "shop/item".
                        for(int i = 0; i <= url.length() - 1 && url.charAt(i) == '/'; i ++, p ++);
                        path = p > 0 ? url.substring(p) : url;
                        domain = theDomain;
                        // does the link without the domain start with an alias of the domain?
                        int q = path.indexOf('/');
                        // source is the first path segment, such as "shop" for "shop/item". With
                        // no '/' it stays null and matches no alias.
                        if(q != -1)source = path.substring(0, q);
                    }else{
                        domain = WebUtils.GetDomain(url);
                        path = WebUtils.GetLinkWithoutDomain(url, domain);
                    }
                                            
                    // Stored aliases win, and the session aliases are used only when the stored
                    // map has no entry for the domain.
                    Vector aliases = theDomainAliasMap.containsKey(theDomain) ? 
                        (Vector)theDomainAliasMap.get(theDomain) : 
                            (theAddedDomainAliasMap.containsKey(theDomain) ? 
                                (Vector)theAddedDomainAliasMap.get(theDomain): null);
                    if(aliases != null && aliases.contains(source)){
                        path = WebUtils.GetLinkWithoutDomain(path, source);
                    }

                    // Only pages on this dialog's own domain are accepted; in every case the field
                    // is cleared.
                    if(path != null && domain != null && domain.compareTo(theDomain) == 0){
                        // Paths that are project index aliases are stored as the index page.
                        if(TargetsWizard.this.theAliases.loadAliases().contains(path))path = "";
                        TargetURLPath target = new TargetURLPath (path);
                        if(!addedUrls.contains(target))
                            addedUrls.add(target);
                        ((TargetURLTableModel)TargetsWizard.this.theUrlTable.
                            getModel()).SetTargetURLPathList(
                                TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                        TargetsWizard.this.theURLField.setText("");
                    }else{
                        TargetsWizard.this.theURLField.setText ("");
                    }
                }
            };
            add.addActionListener(add_target);
            TargetsWizard.this.theURLField.addActionListener (add_target);

            // Removes the selected rows after one confirmation. If the selection count equals the
            // domain's total number of URLs, the message warns that this is the last one. On Yes
            // the dialog closes and the whole domain is removed without a second prompt. Otherwise
            // the table is refreshed from the remaining lists.
            remove.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    int[] r = TargetsWizard.this.theUrlTable.getSelectedRows();
                    if(r == null || r.length == 0)return;
                    // This compares with the full count, not the filtered count. For example, with
                    // 3 URLs and all 3 rows selected, theLast is true.
                    boolean theLast = (theUrls.size() + addedUrls.size()) == r.length;
                    String message = null;
                    if(theLast){
                        message = Message.Arg( Application.getResources() , 
                                "target.urls.delete.message.last");
                    }else{
                        message = Message.Arg( Application.getResources() , 
                                "target.urls.delete.message");
                    }
                    // A single prompt covers every selected row.
                    boolean accept = 
                        JOptionPane.showConfirmDialog(
                            TargetsWizard.this.frame, 
                            message,
                            Message.Arg( Application.getResources() , 
                                "target.urls.delete.title"), 
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                    if(!accept)return;
                    for(int i = 0; i < r.length; i ++){
                        TargetURLPath url = ((TargetURLTableModel)TargetsWizard.this.
                            theUrlTable.getModel()).GetTargetURLPathAt(r[i]);
                        // A path can be in either list, so it is removed from both.
                        if(url != null && (theUrls.contains(url) || addedUrls.contains(url))){
                            theUrls.remove(url);
                            addedUrls.remove(url);
                        }
                    }
                    // The dialog is hidden first, so removeSelectedDomain clears the shared table
                    // while it is not visible.
                    if(theLast){
                        setVisible(false);
                        removeSelectedDomain(false);
                    }else{
                        ((TargetURLTableModel)TargetsWizard.this.
                            theUrlTable.getModel()).SetTargetURLPathList(
                            TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                    }
                }
            });
            ButtonGroup bg = new ButtonGroup (); 
	    JButton ok = new JButton (Message.Arg(Application.getResources(), "button.ok"));
	    JButton cancel = new JButton (Message.Arg(Application.getResources(), "button.cancel"));
	    
            // Writes the automatic-addition mode and the filter settings straight to the selected
            // TargetDomain. It then stores the dialog's Vectors as the domain's URL lists and
            // rebuilds the tree. Flags toggled in the table were already set on shared
            // TargetURLPath objects, so those changes stay even after Cancel.
            ok.addActionListener (new ActionListener (){

                public void actionPerformed (ActionEvent e) {
                    if(AddURLDialog.this.theAutomaticAdditionGlobal.isSelected())
                        TargetsWizard.this.getSelectedDomain().SetAutomaticAddition((byte)0);
                    if(AddURLDialog.this.theAutomaticAdditionUse.isSelected())
                        TargetsWizard.this.getSelectedDomain().SetAutomaticAddition((byte)2);
                    if(AddURLDialog.this.theAutomaticAdditionDoNotUse.isSelected())
                        TargetsWizard.this.getSelectedDomain().SetAutomaticAddition((byte)1);
                    
                    TargetsWizard.this.getSelectedDomain().SetUseTargetsFilter(
                        AddURLDialog.this.theUseFilter.isSelected());
                    TargetsWizard.this.getSelectedDomain().SetTargetsFilterMatching(
                        AddURLDialog.this.theFilterMatching.getSelectedIndex());
                    TargetsWizard.this.getSelectedDomain().SetTargetsFilter(
                        AddURLDialog.this.theFilter.getText().trim());
                    
                    // These Vectors become the map values, which is why Cleanup replaces them
                    // before the next Display.
                    theUrlMap.put(theDomain, theUrls);
                    theAddedUrlMap.put(theDomain, addedUrls);
                    TargetsWizard.this.rebuildTree (mergeDomains(theAddedDomainList, theDomainList));
                    dialog.setVisible(false);
                }
            });
            
            cancel.addActionListener (new ActionListener (){
                public void actionPerformed (ActionEvent e) {
                    dialog.setVisible(false);
                }
            });

            JPanel buttons = new JPanel (new GridLayout (2, 1, 3, 3));
            buttons.add (add);
            buttons.add (remove);
            JPanel east= new JPanel (new BorderLayout ());
            east.add (buttons, BorderLayout.NORTH);
            JPanel south_east= new JPanel (new BorderLayout ());
            JPanel pane = new JPanel (new FlowLayout (FlowLayout.RIGHT, 3, 0));
            pane.add (ok);
            pane.add (cancel);
            south_east.add(pane, BorderLayout.EAST);
            // A failed help registration is ignored, and the button is still shown.
            JButton help = new JButton(UserInterface.HELP_TEXT);
            try{
                UserInterface.getHelpDialog().registerHelpButton("domain", help);
            }catch (Exception e){}
            south_east.add(help, BorderLayout.WEST);
            JPanel north_center = new JPanel (new BorderLayout (0, 3));
            JPanel g = new JPanel (new BorderLayout (3,3));
            // Typing in the filter re-filters the table from the dialog's current lists. This pane
            // must exist before any model filtering runs.
            TargetsWizard.this.theFilterPane = new SimpleFilterPane (true,
                    AbstractApplication.getResources()){

                @Override
                public void FilterData () {
                    ((TargetURLTableModel)TargetsWizard.this.theUrlTable.
                        getModel()).SetTargetURLPathList(
                            TargetsWizard.this.mergeDomains(addedUrls, theUrls));
                }
            };
            JPanel flt = new JPanel (new FlowLayout (FlowLayout.LEFT, 0, 0));
            flt.add(TargetsWizard.this.theFilterPane);
            flt.add(Box.createHorizontalStrut(5));
            flt.add(TargetsWizard.this.theFilterCombo);
            g.add(new JLabel(UserInterface.getMessage("add.page")), 
                BorderLayout.WEST);
            g.add(TargetsWizard.this.theURLField, BorderLayout.CENTER);
            g.add(flt, BorderLayout.SOUTH);
            north_center.add (g, BorderLayout.NORTH);
            north_center.add (new CustomScrollPane 
                            (TargetsWizard.this.theUrlTable), BorderLayout.CENTER);
            
            panel.add (east, BorderLayout.EAST);

            panel.add (north_center, BorderLayout.CENTER);
            panel.add (south_east, BorderLayout.SOUTH);

            JPanel centerPanel = new JPanel(new BorderLayout ());
            centerPanel.add(panel, BorderLayout.CENTER);
            JPanel autoPanel = new JPanel(new FlowLayout (FlowLayout.LEFT));
            this.theAutomaticAdditionGlobal.setFocusable(false);
            this.theAutomaticAdditionUse.setFocusable(false);
            this.theAutomaticAdditionDoNotUse.setFocusable(false);
            bg.add(this.theAutomaticAdditionGlobal);
            bg.add(this.theAutomaticAdditionUse);
            bg.add(this.theAutomaticAdditionDoNotUse);
            autoPanel.add(this.theAutomaticAdditionGlobal);
            autoPanel.add(this.theAutomaticAdditionUse);
            autoPanel.add(this.theAutomaticAdditionDoNotUse);
            
            // Sets the initial radio selection at build time. Display sets it again for whichever
            // domain is selected later.
            switch(TargetsWizard.this.getSelectedDomain().GetAutomaticAddition()){
                case 0:
                    this.theAutomaticAdditionGlobal.setSelected(true);
                    break;
                case 1:
                    this.theAutomaticAdditionDoNotUse.setSelected(true);
                    break;
                case 2:
                    this.theAutomaticAdditionUse.setSelected(true);
                    break;
            }
            JPanel buttons1 = new JPanel(new GridLayout(1,2));
            buttons1.add(autoPanel);
            JPanel fP = new JPanel(new FlowLayout(FlowLayout.LEFT));
                this.theUseFilter = new JCheckBox(UserInterface.getMessage(
                "use.targets.filter"));
            this.theUseFilter.setFocusable(false);
            this.theFilterMatching = new JCombo();
            this.theFilterMatching.setFocusable(false);
            this.theFilter = new JTextField();
            this.theFilterMatching.addItem(UserInterface.getMessage(
                "use.targets.contain"));
            this.theFilterMatching.addItem(UserInterface.getMessage(
                "use.targets.start"));
            this.theFilterMatching.addItem(UserInterface.getMessage(
                "use.targets.end"));
            // The match mode and the pattern can be edited only while the filter checkbox is on.
            this.theUseFilter.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    AddURLDialog.this.theFilterMatching.setEnabled(
                        AddURLDialog.this.theUseFilter.isSelected());
                    AddURLDialog.this.theFilter.setEnabled(
                        AddURLDialog.this.theUseFilter.isSelected());
                }
            });
            fP.add(this.theUseFilter);
            fP.add(this.theFilterMatching);
            JPanel f = new JPanel(new BorderLayout());
            f.add(fP,BorderLayout.WEST);
            JPanel fCenter = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.fill = gbc.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            fCenter.add(this.theFilter,gbc);

            f.add(fCenter,BorderLayout.CENTER);
            
            this.theUseFilter.setSelected(TargetsWizard.this.getSelectedDomain().GetUseTargetsFilter());
            this.theFilterMatching.setSelectedIndex(TargetsWizard.this.getSelectedDomain().GetTargetsFilterMatching());
            this.theFilter.setText((TargetsWizard.this.getSelectedDomain().GetTargetsFilter() == null) ?
                "" : TargetsWizard.this.getSelectedDomain().GetTargetsFilter());
            // setSelected above fires the listener only when the state changes, so the enabled
            // state is set directly here as well.
            this.theFilterMatching.setEnabled(this.theUseFilter.isSelected());
            this.theFilter.setEnabled(this.theUseFilter.isSelected());
            buttons1.setBorder(BorderFactory.createTitledBorder(UserInterface.
                getMessage("domain.settings.add")));
            buttons1.add(f);
            centerPanel.add(buttons1, BorderLayout.NORTH);
            
            return centerPanel;
        }
    }
    
    class ExportTargets extends AbstractAction{
        
        public ExportTargets (){
            this.putValue(NAME, Message.Arg(AbstractApplication
                .getResources(), "button.export")+ "...");
        }
        
        public void actionPerformed(ActionEvent e) {
            // Uses the same folder key as the file import, so import and export start in the same
            // place.
            String _path = Application.GetStorage().getString(
                "LastTargetTmportPath", System.getProperty("user.home"));
            JFileChooser f = new JFileChooser(_path);
            int returnVal = f.showSaveDialog(
                TargetsWizard.this.theExport);
            if(returnVal != f.APPROVE_OPTION)return;
            File file = f.getSelectedFile();
            if(file == null)return;
            if(file.isDirectory())return;
            // Overwriting an existing file needs a Yes.
            if((file.exists()) && 
                JOptionPane.showConfirmDialog(
                    TargetsWizard.this.theExport, Message.Arg(AbstractApplication.
                            getResources(), "file.overwrite"), Message.Arg(AbstractApplication.
                                getResources(), "warning"), JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                                    return;
            String path = file.getParentFile().getAbsolutePath();
            Application.GetStorage().putString(
                "LastTargetTmportPath", path);
            
            FileWriter fw = null;
            try{
                fw = new FileWriter(file);
                // The merged lists are the same ones Finish would apply, so the export matches
                // what the project would get.
                Vector domains = TargetsWizard.this.mergeDomains(
                    theAddedDomainList, theDomainList);
                HashMap url = TargetsWizard.this.mergeUrlMaps(
                    theAddedUrlMap, theUrlMap);
                for(int i = 0; i < domains.size(); i ++){
                    TargetDomain _domain = (TargetDomain)domains.get(i);
                    // Domains with no URL list produce no lines.
                    Vector paths = (Vector)url.get(_domain.GetDomain());
                    if(paths == null)continue;
                    for(int j = 0; j < paths.size(); j ++){
                        TargetURLPath path1 = (TargetURLPath)paths.get(j);
                        fw.write("http://");
                        fw.write(_domain.GetDomain());
                        fw.write('/');
                        fw.write(path1.GetPath());
                        fw.write('\n');
                    }
                }
            }catch(Exception ex){
                // Any write failure is only logged, and a partly written file is left in place.
                Application.log(Level.INFO, "Could not export target URLs", ex);
            }finally{
                // The writer is closed on every path, and an error during close is ignored.
                if(fw != null){
                    try{fw.close();}catch(Throwable t){}
                }
            }
        }
        
    }
    
    public String GetHelpID () {
        return "domain";
    }
    
    public boolean IsActive () {
        return true;
    }

    public void SetActive (boolean active) {
    }

    /**
     * Import button that opens a menu of the four import sources directly below itself on a left
     * click.
     */
    private JButton createImportButton(){
        JButton b = new JButton (Message.Arg(Application.getResources(), "button.import") + "...");
        b.setFocusable(false);
        final JPopupMenu menu = new JPopupMenu ();
        menu.add(new JMenuItem(new ImportTypedTargets ()));
        menu.add(new JMenuItem(new ImportTargetsFromFile ()));
        menu.add(new JMenuItem(new ImportTargetsFromURL ()));
        menu.add(new JMenuItem(new ImportTargetsFromSEs ()));
        
        b.addMouseListener(new MouseAdapter (){        
            @Override
            public void mouseClicked (MouseEvent e) {
                // Only the left button opens the menu.
                if(e.getButton () != MouseEvent.BUTTON1)return;
                Component c = (Component)e.getSource ();
                int h = c.getHeight ();
                // The y offset equals the button's height, so the menu's top edge lines up with
                // the button's bottom edge.
                int y = h;
                menu.show (c, 0, y);
            }
        });
        return b;
    }

    /**
     * Built on the first call and returned from the cache afterwards.
     */
    public ContextHelpSet GetContextHelp() {
        if(this.chs != null)return this.chs;
        this.chs = new ContextHelpSet();
        this.chs.add(ContextHelpFactory.create("project-settings-domains", null));
        this.chs.add(ContextHelpFactory.create("project-settings-domains-import", null));
        this.chs.add(ContextHelpFactory.create("project-settings-domains-domainalias", null));
        this.chs.add(ContextHelpFactory.create("project-settings-domains-indexalias", null));
        return this.chs;
    }
    
    /**
     * Builds the up, down, top and bottom buttons under the tree and wires each one to moveDomain.
     * Icons are loaded as system class loader resources.
     */
    private JPanel createMoveButtonsPanel(){
        // getSystemResource returns null when the image is not found on the classpath, and
        // ImageIcon is then given null.
        final URL downUrl = (ClassLoader.getSystemResource("com/evdevel/ui/images/downarrow.png"));
        ImageIcon downIcon = new ImageIcon(downUrl);
        this.theDownBtn = new JButton(downIcon);
        final URL upUrl = (ClassLoader.getSystemResource("com/evdevel/ui/images/uparrow.png"));
        ImageIcon upIcon = new ImageIcon(upUrl);
        this.theUpBtn = new JButton(upIcon);
        
        final URL tUrl = (ClassLoader.getSystemResource("com/evdevel/ui/images/movetoparrow.png"));
        ImageIcon tIcon = new ImageIcon(tUrl);
        this.theTopBtn = new JButton(tIcon);
        final URL bUrl = (ClassLoader.getSystemResource("com/evdevel/ui/images/movebottomarrow.png"));
        ImageIcon bIcon = new ImageIcon(bUrl);
        this.theBottomBtn = new JButton(bIcon);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        panel.add(this.theUpBtn);
        panel.add(this.theDownBtn);
        panel.add(this.theTopBtn);
        panel.add(this.theBottomBtn);
        this.theUpBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.moveDomain(TargetsWizard.MOVE_UP);
            }
        });
        this.theDownBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.moveDomain(TargetsWizard.MOVE_DOWN);
            }
        });
        this.theTopBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.moveDomain(TargetsWizard.MOVE_TOP);
            }
        });
        this.theBottomBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TargetsWizard.this.moveDomain(TargetsWizard.MOVE_BOTTOM);
            }
        });
        // On Windows each button is pinned to 24x22 pixels through all four size settings.
        if(SystemInfo.isWindows()){
            this.theUpBtn.setMinimumSize(new Dimension(24, 22));
            this.theUpBtn.setMaximumSize(new Dimension(24, 22));
            this.theUpBtn.setPreferredSize(new Dimension(24, 22));
            this.theUpBtn.setSize(new Dimension(24, 22));
            this.theDownBtn.setMinimumSize(new Dimension(24, 22));
            this.theDownBtn.setMaximumSize(new Dimension(24, 22));
            this.theDownBtn.setPreferredSize(new Dimension(24, 22));
            this.theDownBtn.setSize(new Dimension(24, 22));
            this.theTopBtn.setMinimumSize(new Dimension(24, 22));
            this.theTopBtn.setMaximumSize(new Dimension(24, 22));
            this.theTopBtn.setPreferredSize(new Dimension(24, 22));
            this.theTopBtn.setSize(new Dimension(24, 22));
            this.theBottomBtn.setMinimumSize(new Dimension(24, 22));
            this.theBottomBtn.setMaximumSize(new Dimension(24, 22));
            this.theBottomBtn.setPreferredSize(new Dimension(24, 22));
            this.theBottomBtn.setSize(new Dimension(24, 22));
        
        }
        return panel;
    }

    /**
     * Changes the selected domain's position when sorting by position and redraws the tree. The
     * merged list is sorted by position so that neighbors can be found. Up and down swap index
     * values with the neighbor; top and bottom set new indexes. The TargetDomain objects are
     * shared, so the new indexes reach both domain lists.
     */
    private void moveDomain(int type){
        // When sorting by website the order is fixed, so only a warning is shown.
        if(this.theSortCombo.getSelectedIndex () == SORT_BY_WEB){
            JOptionPane.showMessageDialog(this.theUpBtn, 
                UserInterface.getMessage("sort.by.not.avail"), 
                UserInterface.getMessage("warning"),JOptionPane.WARNING_MESSAGE);
            return;
        }
        TargetDomain domain = this.getSelectedDomain();
        if(domain == null){
            JOptionPane.showMessageDialog(this.theUpBtn, 
                UserInterface.getMessage("sort.by.not.avail1"), 
                UserInterface.getMessage("warning"),JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Sorted by position whatever the combo says; that check is made above.
        Vector domainList = mergeDomains(theAddedDomainList, theDomainList);
        Collections.sort(domainList, new DomainComparator(SORT_BY_POS));
        int index = domainList.indexOf(domain);
        // rebuildTree numbers positions from 0 in this mode, so index 0 marks the first domain and
        // index - 1 is a valid neighbor.
        if(type == TargetsWizard.MOVE_UP){
            if(domain.GetIndex() == 0)return;
            TargetDomain previous = (TargetDomain)domainList.get(index - 1);
            int t = domain.GetIndex();
            domain.SetIndex(previous.GetIndex());
            previous.SetIndex(t);
        }
        // Moves the domain to the top and renumbers the others 1, 2, ... in their current order.
        // For example, A0, B1, C2 with C moved gives C0, A1, B2.
        if(type == TargetsWizard.MOVE_TOP){
            if(domain.GetIndex() == 0)return;
            domain.SetIndex(0);
            // i advances only for domains other than the moved one, so the numbers stay
            // continuous.
            for(int i = 1, j = 0; j < domainList.size(); j ++){
                TargetDomain d = (TargetDomain)domainList.get(j);
                if(d != domain) d.SetIndex(i ++);
            }
        }
        // The last domain cannot move down, and the neighbor below swaps index with it.
        if(type == TargetsWizard.MOVE_DOWN){
            if(index == domainList.size() - 1)return;
            TargetDomain previous = (TargetDomain)domainList.get(index + 1);
            int t = domain.GetIndex();
            domain.SetIndex(previous.GetIndex());
            previous.SetIndex(t);
        }
        // The index is set past every other domain, and rebuildTree renumbers. For example, A0,
        // B1, C2 with A moved gives A3, which becomes B0, C1, A2.
        if(type == TargetsWizard.MOVE_BOTTOM){
            if(index == domainList.size() - 1)return;
            domain.SetIndex(domainList.size());
        }
        // The rebuild drops the selection, so the moved domain is selected again to allow repeated
        // moves.
        this.rebuildTree(domainList);
        this.selectDomainRow(domain.GetDomain());
    }
    
}
