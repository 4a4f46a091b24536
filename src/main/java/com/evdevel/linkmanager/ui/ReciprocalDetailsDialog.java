/*
 * Shows a two-key result set of ReciprocalStatus values, keyed first by a target domain and then
 * by a link domain, as two trees in tabs: one grouped by target and one grouped by link. The
 * constructor must run BuildHashes before BuildPanel. BuildHashes inverts the result set into two
 * Hashtables of ReciprocalEntry lists and fills the trees through GenerateTrees, and BuildPanel
 * then places those trees. The Renderer picks an icon for each status code, and a popup on each
 * tree expands or collapses its rows.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReciprocalStatus;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ReciprocalDetailsDialog extends EscapeDialog
{
    /**
     * Top-level nodes are the result set's primary keys, and their children are those keys' link
     * domains.
     */
    private JTree mTreeByTarget;
    
    /**
     * Top-level nodes are the link domains, and their children are the targets that list them.
     */
    private JTree mTreeByReferrer;
    
    /** keys = DomainParser, values = ArrayList of ReciprocalEntry **/
    private Hashtable mReciprocalByTarget;
    
    /** keys = DomainParser, values = ArrayList of ReciprocalEntry **/
    private Hashtable mReciprocalByReferrer;
    
    private HashtableResultSet mResultSet;
    
    /**
     * The Renderer uses kBoth for status code 3 and kRight or kLeft for codes 1 and 2, swapped
     * between the two trees.
     */
    private static final ImageIcon kRight = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/tlinks.png"));
    private static final ImageIcon kLeft = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rlinks.png"));
    private static final ImageIcon kBoth = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/bothlink.png"));
    

    public ReciprocalDetailsDialog(HashtableResultSet resultSet) {
        super(UserInterface.GetFrame(), Message.Arg(Application.GetResources(), "reciprocal.details"), true);

        // Read only by BuildHashes.
        mResultSet = resultSet;

        BuildHashes();
        BuildPanel();
        setSize(400, 300);
        setLocationRelativeTo(UserInterface.GetFrame());
        setVisible(true);
    }


    /**
     * Each (target, link) pair adds two entries that share the same status object. Example: target
     * A with links B and C gives byTarget {A: [B, C]} and byReferrer {B: [A], C: [A]}. A link
     * listed under several targets collects all of those targets.
     */
    private void BuildHashes() {
        mReciprocalByTarget = new Hashtable();
        mReciprocalByReferrer = new Hashtable();
        
        Set keys = mResultSet.GetKeys();
        Iterator it = keys.iterator();
        
        while (it.hasNext()) {
            DomainParser target = (DomainParser) it.next();
            
            Collection links = mResultSet.GetSecondaryKeys(target);
            Iterator it2 = links.iterator();
            
            while (it2.hasNext()) {
                DomainParser link = (DomainParser) it2.next();
                
                ReciprocalStatus status = (ReciprocalStatus) mResultSet.GetValue(target, link);
                
                //first, handle target
                
                ArrayList value1 = (ArrayList) mReciprocalByTarget.get(target);
                // The list is created the first time a key is met, and later pairs append to it.
                if (value1 == null) {
                    value1 = new ArrayList();
                    mReciprocalByTarget.put(target, value1);
                }
                
                ReciprocalEntry entry = new ReciprocalEntry(link, status);
                value1.add(entry);
                
                
                //then, handle referrer
                
                ArrayList value2 = (ArrayList) mReciprocalByReferrer.get(link);
                if (value2 == null) {
                    value2 = new ArrayList();
                    mReciprocalByReferrer.put(link, value2);
                }
                
                entry = new ReciprocalEntry(target, status);
                value2.add(entry);
            }
        }
        
        // The trees are filled here so that they already exist when the constructor calls
        // BuildPanel.
        GenerateTrees();
    }
    
    
    /**
     * The JTrees are created only on the first call. A repeat call keeps the same trees, renderers
     * and listeners and only replaces their models.
     */
    private void GenerateTrees() {
        if (mTreeByTarget == null) {
            mTreeByTarget = new JTree();
            mTreeByTarget.setCellRenderer(new Renderer(true));
            mTreeByTarget.setRootVisible(false);
            mTreeByTarget.setShowsRootHandles(true);
            AddExpandCollapseToTree(mTreeByTarget);
        }
        
        if (mTreeByReferrer == null) {
            mTreeByReferrer = new JTree();
            mTreeByReferrer.setCellRenderer(new Renderer(false));
            mTreeByReferrer.setRootVisible(false);
            mTreeByReferrer.setShowsRootHandles(true);
            AddExpandCollapseToTree(mTreeByReferrer);
        }
         
        // Hidden placeholder roots. With root handles shown, each domain appears as a top-level
        // node with its own expander.
        DefaultMutableTreeNode root1 = new DefaultMutableTreeNode("*");
        DefaultMutableTreeNode root2 =  new DefaultMutableTreeNode("*");
        
        Set set = mReciprocalByTarget.keySet();
        Iterator it = set.iterator();
         
        // Hashtable iteration order is unspecified, so the order of parent nodes is too. Children
        // keep the order in which BuildHashes added them.
        while (it.hasNext()) {
             DomainParser key = (DomainParser) it.next();
             ArrayList data = (ArrayList) mReciprocalByTarget.get(key);
             
             if (data == null) {
                 continue;
             }
             
             DefaultMutableTreeNode parent = new DefaultMutableTreeNode(key);
             
             for (int i = 0; i < data.size(); i++) {
                 ReciprocalEntry entry = (ReciprocalEntry) data.get(i);
                 DefaultMutableTreeNode child = new DefaultMutableTreeNode(entry);
                 

                 parent.add(child);
             }
             
             root1.add(parent);
        } 

         
         set = mReciprocalByReferrer.keySet();
         it = set.iterator();
        
         while (it.hasNext()) {
             DomainParser key = (DomainParser) it.next();
             ArrayList data = (ArrayList) mReciprocalByReferrer.get(key);
             
             if (data == null) {
                 continue;
             }
             
             DefaultMutableTreeNode parent = new DefaultMutableTreeNode(key);
             
             for (int i = 0; i < data.size(); i++) {
                 ReciprocalEntry entry = (ReciprocalEntry) data.get(i);
                 
                 DefaultMutableTreeNode child = new DefaultMutableTreeNode(entry);
                 parent.add(child);
             }
             
             root2.add(parent);
         }
         
         // Expanding right after setting the model shows every entry at once.
         mTreeByTarget.setModel(new DefaultTreeModel(root1));
         ExpandAllNodes(mTreeByTarget);
         
         mTreeByReferrer.setModel(new DefaultTreeModel(root2));
         ExpandAllNodes(mTreeByReferrer);
    }
    

    /**
     * mReferrerIsParent is true for mTreeByTarget and false for mTreeByReferrer. It only swaps
     * which of kRight and kLeft codes 1 and 2 receive.
     */
    class Renderer extends DefaultTreeCellRenderer
    {
        private boolean mReferrerIsParent;
        
        public Renderer(boolean referrerIsParent) {
            super();
            mReferrerIsParent = referrerIsParent;
        }
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                      boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
        {
            // The base class sets the colours and the default text from the node's user object and
            // returns itself. The setText and setIcon calls below therefore change the component
            // that is returned.
            Component comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object obj = node.getUserObject();
            
            // Domain nodes keep their default text but show no icon.
            if (obj instanceof DomainParser) {
                setIcon(null);
            }
            
            if (obj instanceof ReciprocalEntry) {
                ReciprocalEntry entry = (ReciprocalEntry) obj;
                // Child rows show the other domain's display text, not the status.
                setText(entry.GetLink().GetDisplayText());
                
                ImageIcon icon = null;
                
                // Example: code 1 draws kRight in the by-target tree and kLeft in the other, and
                // code 2 does the reverse. Any code other than 1 to 3 leaves the icon null, so no
                // icon is drawn.
                if (entry.GetStatus().GetStatusCode() == 3) {
                    icon = kBoth;
                }
                
                if (entry.GetStatus().GetStatusCode() == 1) {
                    icon = mReferrerIsParent ? kRight : kLeft;
                }
                
                if (entry.GetStatus().GetStatusCode() == 2) {
                    icon = mReferrerIsParent ? kLeft : kRight;
                }
                
                setIcon(icon);
            }
            return comp;
        }
    }

    
    /**
     * Checked on both press and release because platforms differ in which of the two is the popup
     * trigger.
     */
    private void AddExpandCollapseToTree(final JTree tree) {
        tree.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent ev) {
            }

            public void mouseEntered(MouseEvent ev) {
            }

            public void mouseExited(MouseEvent ev) {
            }

            public void mousePressed(MouseEvent ev) {
                ShowPopupMenu(ev);
            }

            public void mouseReleased(MouseEvent ev) {
                ShowPopupMenu(ev);
            }

            private void ShowPopupMenu(MouseEvent ev) {
                if (! ev.isPopupTrigger()) {
                    return;
                }
                
                // A new menu is built for each trigger, with its actions bound to the tree that
                // was clicked.
                JPopupMenu menu = new JPopupMenu();
                
                menu.add(new ExpandAllAction(tree));
                menu.add(new CollapseAllAction(tree));
                
                menu.show(ev.getComponent(), ev.getX(), ev.getY());
            }
        });
    }
    

    private JPanel GetTreePanel(JTree tree) {
        JPanel middlePanel = new JPanel(new BorderLayout());
        
        JScrollPane scroller = new JScrollPane(tree);
        middlePanel.add(scroller, BorderLayout.CENTER);
         
        return middlePanel;
     }
    
    
    /**
     * Relies on GenerateTrees having already created both trees.
     */
    private void BuildPanel() {
 
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFocusable(false);
         
        tabs.add(Message.Arg(Application.GetResources(), "quick.group.url"), GetTreePanel(mTreeByTarget));
        tabs.add(Message.Arg(Application.GetResources(), "reciprocal.by.referrer"), GetTreePanel(mTreeByReferrer));
        
        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout(3, 3));
        
        mainPanel.add(tabs, BorderLayout.CENTER);
        
        final JPanel buttons = GetButtons();
        mainPanel.add(buttons, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    
    /**
     * The close button only hides the dialog.
     */
    private JPanel GetButtons() {
        JPanel buttons = new JPanel(new BorderLayout());
        JButton close = new JButton(Message.Arg(Application.GetResources(), "button.close"));
        close.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev) {
                setVisible(false);
            } 
        });
         
        buttons.add(close, BorderLayout.EAST);
        return buttons;
    }

    
    /**
     * Popup item that expands every row of the tree it was given.
     */
    private class ExpandAllAction extends AbstractAction
    {
        private JTree mTree;
        
        public ExpandAllAction(JTree tree) {
            putValue(Action.NAME, Message.Arg(Application.GetResources(), "expand.all"));
            mTree = tree;
        }
        
        public void actionPerformed(ActionEvent ev) {
            ExpandAllNodes(mTree);
        }
    }
    
    
    private class CollapseAllAction extends AbstractAction
    {
        private JTree mTree;
        
        public CollapseAllAction(JTree tree) {
            putValue(Action.NAME, Message.Arg(Application.GetResources(), "collapse.all"));
            mTree = tree;
        }
        
        public void actionPerformed(ActionEvent ev) {
            CollapseAllNodes(mTree);
        }
    }

    
    /**
     * getRowCount is read again on each pass. Expanding row i inserts its children as rows right
     * after it, so the loop then reaches and expands them too, opening all depths in one pass.
     * Example: two parents with three leaf children each grow from 2 rows to 5 after row 0, then
     * to 8.
     */
    public void ExpandAllNodes(JTree tree) {
        TreePath currPath = tree.getSelectionPath();

        // An ArrayIndexOutOfBoundsException ends the loop silently, and the saved selection is
        // restored either way.
        try {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // Restore selected node
        tree.setSelectionPath(currPath);
    }
    

    /**
     * Collapsing row i hides its descendants, so the rows below move up and the next index lands
     * on the following sibling. Example: with rows A, a1, a2, B, collapsing row 0 leaves A and B,
     * and i = 1 then collapses B.
     */
    public void CollapseAllNodes(JTree tree) {
        TreePath currPath = tree.getSelectionPath();
        try {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.collapseRow(i);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // Restore selected node
        tree.setSelectionPath(currPath);
    }

    
    /**
     * Pairs the domain shown as a child row with the status of its pair. The same status object
     * appears in both tables.
     */
    public static class ReciprocalEntry
    {
        private DomainParser mLink;
        
        private ReciprocalStatus mStatus;
        
        public ReciprocalEntry(DomainParser link, ReciprocalStatus status) {
            super();
            mLink = link;
            mStatus = status;
        }
        
        public DomainParser GetLink() {
            return mLink;
        }

        
        public ReciprocalStatus GetStatus() {
            return mStatus;
        }
    }
}
