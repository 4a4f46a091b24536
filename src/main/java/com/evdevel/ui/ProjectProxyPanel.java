/*
 * Builds a settings panel where a project chooses how proxies are used: the global settings, a
 * direct connection, or chosen proxies and proxy categories shown in a check-box tree. The
 * constructor builds the controls from the project's stored mode and selections, then calls the
 * onUiBuilt hook. save, also reached through apply, maps the selected radio button to mode 0, 1 or
 * 2. It writes that mode back to the project, together with the category and proxy id lists
 * gathered by collectSelections. The tree is enabled only in mode 2, and clicks in fixed x ranges
 * of a row toggle selection, keeping each category's flags in step with its proxies.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.proxies.ProxiesTreeModel;
import com.evdevel.ui.proxies.ProxiesTreeTable;
import com.evdevel.ui.proxies.SelectableProxiesTreeNodeRenderer;
import com.evdevel.util.Message;
import com.evdevel.util.ProxyValidator;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class ProjectProxyPanel implements ContextHelpProvider {
    //constants used for storing preferences
    public static final String COLUMN_WIDTH_KEY = "ProjectProxyPanel.kColumnWidth";
    /**
     * Preference keys handed to the tree table in buildUI before LoadPrefs is called.
     */
    public static final String COMPARATOR_CRITERIA_KEY = "ProjectProxyPanel.kComparatorCriteria";
    public static final String COMPARATOR_ORDER_KEY = "ProjectProxyPanel.kComparatorOrder";
    public static final String EXPANDED_COLLAPSED_TREE_KEY = "ProjectProxyPanel.kExpandedCollapsedTree";
    private JRadioButton useGlobalButton;
    private JRadioButton notUseButton;
    private JRadioButton useSelectedButton;
    private Window window;
    private AbstractProject project;
    /**
     * Package-visible id lists: loaded from the project in buildUI, replaced by collectSelections,
     * and written back by save.
     */
    ArrayList proxyIds;
    ArrayList groupIds;

    private JPanel panel;
    
    private String title;

    private ProxiesTreeTable proxiesTree;
    private ProxiesTreeModel treeModel;
    private Vector proxies;
    private JButton manageButton;
    private JButton testButton;
    /**
     * Replaced with a new validator on every test click.
     */
    private ProxyValidator proxyTester;

    public ProjectProxyPanel(AbstractProject prj) {
        // Passing null makes the panel fall back to the application frame as its window.
        this(prj, null);
    }

    public ProjectProxyPanel(AbstractProject prj, Window window) {
        this.project = prj;
        this.window = window;
        if (this.window == null) {
            this.window = AbstractUserInterface.GetFrame();
        }

        // onUiBuilt is called only after buildUI has finished, so an override sees every component
        // already created.
        buildUI();
        onUiBuilt();
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean apply() {
        // Always true, since save returns true on every path.
        return save(true);
    }

    public String getTitle() {
        return title;
    }

    public boolean save(boolean flag) {

        // proxy mode: 0 = global settings, 1 = direct connection, 2 = selected proxies
        int proxymode = 0;
        if (useGlobalButton.isSelected()) {
            proxymode = 0;
        } else if (notUseButton.isSelected()) {
            proxymode = 1;
        } else {
            // Anything other than the first two buttons counts as mode 2, including no selection
            // at all, which happens when the stored project mode was outside 0 to 2.
            proxymode = 2;
        }

        project.setProxyMode(proxymode);

        // Rebuilds both id lists from the tree first, so the project receives the on-screen check
        // states rather than the lists loaded in buildUI.
        collectSelections();

        project.setSelectedProxyIdList(proxyIds);
        project.setSelectedCategoryIdList(groupIds);
        return true;
    }

    public void collectSelections() {

        // Fresh lists on each call, so the lists read from the project are not changed in place
        // here.
        proxyIds = new ArrayList();
        groupIds = new ArrayList();

        for (Iterator ci = treeModel.getCategories().iterator();
                ci.hasNext();) {
            ProxiesTreeModel.CategoryNode category = (ProxiesTreeModel.CategoryNode) ci.next();
            // A selected category is stored as its own id and its proxies are not listed; only in
            // unselected categories are checked proxies recorded. Example: category 7 checked with
            // proxies 3 and 4 gives groupIds [7] and no proxy ids; with only proxy 3 checked it
            // gives proxyIds [3].
            if (category.isSelected()) {
                groupIds.add(Integer.valueOf(category.getCategory().getId()));
            } else {
                for (Iterator it = category.getProxyNodes().iterator(); it.hasNext();) {
                    ProxiesTreeModel.ProxyNode proxy = (ProxiesTreeModel.ProxyNode) it.next();
                    if (proxy.isSelected()) {
                        proxyIds.add(Integer.valueOf(proxy.getProxy().getId()));
                    }
                }
            }
        }
    }

    /**
     * Create user interface
     */
    protected void buildUI() {
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(3, 4, 0, 4);

        useGlobalButton = new JRadioButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "proxy.use.global"));
        notUseButton = new JRadioButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "proxy.not.use"));
        useSelectedButton = new JRadioButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "proxy.use.selected"));

        // Each listener acts only when its button becomes selected, because ChangeListener also
        // fires for rollover, press and deselection.
        useGlobalButton.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (((JRadioButton) e.getSource()).isSelected()) {
                    updateTreeEnabled(0);
                }
            }
        });

        notUseButton.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (((JRadioButton) e.getSource()).isSelected()) {
                    updateTreeEnabled(1);
                }
            }
        });

        useSelectedButton.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (((JRadioButton) e.getSource()).isSelected()) {
                    updateTreeEnabled(2);
                }
            }
        });

        ButtonGroup bg = new ButtonGroup();
        bg.add(useGlobalButton);
        bg.add(notUseButton);
        bg.add(useSelectedButton);


        // The model starts from the project's saved selections and from every proxy in application
        // storage.
        proxyIds = project.getSelectedProxyIdList();
        groupIds = project.getSelectedCategoryIdList();
        proxies = AbstractApplication.GetApplicationStorage().getProxies();
        treeModel = new ProxiesTreeModel(proxies, proxyIds, groupIds);
        proxiesTree = new ProxiesTreeTable(treeModel, new SelectableProxiesTreeNodeRenderer());
        proxiesTree.SetColumnWidthKey(COLUMN_WIDTH_KEY);
        proxiesTree.SetComparatorCriteriaKey(COMPARATOR_CRITERIA_KEY);
        proxiesTree.SetComparatorOrderKey(COMPARATOR_ORDER_KEY);
        proxiesTree.SetExpandedCollapsedTreeKey(EXPANDED_COLLAPSED_TREE_KEY);
        proxiesTree.LoadPrefs();
        proxiesTree.addMouseListener(new TreeMouseListener());
        // Selecting a button here fires its listener, so the tree must already exist; the tree
        // starts enabled only for mode 2, and for any other stored value no button is selected and
        // updateTreeEnabled is not called.
        int curr_mode = project.getProxyMode();
        if (curr_mode == 0) {
            useGlobalButton.setSelected(true);
        } else if (curr_mode == 1) {
            notUseButton.setSelected(true);
        } else if (curr_mode == 2) {
            useSelectedButton.setSelected(true);
        }

        //create utility buttons
        manageButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "manage.proxies") + "...");

        manageButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Check states are collected and the project saved before the model is rebuilt
                // from freshly read proxies, so the new model keeps the current checks.
                collectSelections();
                project.save();
                proxies = AbstractApplication.GetApplicationStorage().getProxies();

                treeModel = new ProxiesTreeModel(proxies, proxyIds, groupIds);
                proxiesTree.setModel(treeModel);
                proxiesTree.expandAllNodes();
            }
        }
        );

        testButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "button.test"));

        testButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                proxyTester = new ProxyValidator();
                // After validation is started, the model is marked not updated and set again so
                // the tree redraws and re-expands.
                proxyTester.validateProxiesAsync(proxies, proxiesTree);
                treeModel.setUpdated(false);
                proxiesTree.setModel(treeModel);
                proxiesTree.updateUI();
                proxiesTree.expandAllNodes();
            }
        }
        );

        // Rows stack by incrementing gridy: three radio buttons, then the tree, then the button
        // row.
        panel.add(useGlobalButton, constraints);
        constraints.insets = new Insets(3, 4, 0, 4);
        constraints.gridy++;
        panel.add(notUseButton, constraints);
        constraints.gridy++;
        panel.add(useSelectedButton, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        // Only the tree row gets vertical weight and BOTH fill, so it takes all extra height.
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(new JScrollPane(proxiesTree), constraints);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.add(manageButton);
        p.add(Box.createHorizontalStrut(3));
        p.add(testButton);

        // Reset so the button row keeps its preferred size and stays at the west anchor.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridy++;
        panel.add(p, constraints);
    }

    protected void onUiBuilt() {
    }

    /**
     * Enables the proxy tree only in the selected proxies mode (2)
     * @param mode
     */
    protected void updateTreeEnabled(int mode) {
        boolean enabled = (mode == 2);
        proxiesTree.setEnabled(enabled);
    }

    /**
     * This panel has no context help entries
     */
    public ContextHelpSet GetContextHelp() {
        return null;
    }

    /**
     * Toggles check boxes for the tree's selected node; only the x coordinate of the click is
     * used, not its row.
     */
    class TreeMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            if (!proxiesTree.isEnabled()) {
                return;
            }
            int xCoord = evt.getPoint().x;

            TreePath tp = proxiesTree.getTree().getSelectionPath();

            if (tp == null) {
                return;
            }

            Object eachObj = tp.getLastPathComponent();

            // only clicks on the check box area of a row toggle its selection
            if (eachObj instanceof ProxiesTreeModel.CategoryNode) {
                // Category boxes span x 25 to 40 inclusive and proxy boxes, one level deeper, 40
                // to 55; a click at x 30 toggles a category row but not a proxy row.
                if (!(xCoord >= 25 && xCoord <= 40)) {
                    return;
                }
                ProxiesTreeModel.CategoryNode selCategory = (ProxiesTreeModel.CategoryNode) eachObj;
                selCategory.setSelected(!selCategory.isSelected());
                // Turning a category off clears its partial flag, and every proxy under it takes
                // the category's new state.
                if (!selCategory.isSelected()) {
                    selCategory.setPartiallySelected(false);
                }
                for (Iterator i = selCategory.getProxyNodes().iterator(); i.hasNext();) {
                    ProxiesTreeModel.ProxyNode proxyNode = (ProxiesTreeModel.ProxyNode) i.next();
                    proxyNode.setSelected(selCategory.isSelected());
                }

            } else if (eachObj instanceof ProxiesTreeModel.ProxyNode) {
                if (!(xCoord >= 40 && xCoord <= 55)) {
                    return;
                }
                ProxiesTreeModel.ProxyNode proxyNode = (ProxiesTreeModel.ProxyNode) eachObj;
                proxyNode.setSelected(!proxyNode.isSelected());

                // The cast relies on a proxy node's parent path ending in its category.
                TreePath tpc = tp.getParentPath();
                ProxiesTreeModel.CategoryNode parentCat = (ProxiesTreeModel.CategoryNode) tpc.getLastPathComponent();

                if (!proxyNode.isSelected()) {
                    parentCat.setSelected(false);
                }

                // The parent's flags are recomputed from its children: with 3 proxies of which 2
                // are checked, partially selected is true and selected is false; with all 3
                // checked both are true.
                int childSelCount = 0;
                for (Iterator i = parentCat.getProxyNodes().iterator(); i.hasNext();) {
                    ProxiesTreeModel.ProxyNode pn = (ProxiesTreeModel.ProxyNode) i.next();
                    if (pn.isSelected()) {
                        childSelCount++;
                    }
                }

                parentCat.setPartiallySelected(childSelCount > 0);

                parentCat.setSelected(childSelCount == parentCat.getProxyNodes().size());
            }
            proxiesTree.updateUI();
        }
    }
}
