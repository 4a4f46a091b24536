/*
 * Shows a modal dialog in which the user marks, for each target domain of a project, which URL
 * paths are link pages and which are excluded. ShowDialog creates a TargetReader once, then
 * Display reads the databases, either on a background task or on the calling thread. FillModel
 * wraps each domain and its paths in DomainNode and UrlPathRow objects and posts a model swap to
 * the event thread, followed by setVisible. Clicks in the two checkbox columns flip flags held
 * only in the UrlPathRow copies. OK hides the dialog, copies the flags into the TargetURLPath
 * objects and calls applyMappings in a background task, while Cancel only hides it.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.TargetReader;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.CleanTreeCellRenderer;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Allows setting on target domains which pages are link pages and which are to be excluded
 */
public class SelectLinkPagesDialog extends EscapeDialog
{
    /**
     * Supplies the database read in Display, the storage's alias map and the applyMappings call
     * made on OK.
     */
    private Project mProject;
    private JTreeTable mPagesTable;
    /**
     * List of DomainNode in reader order; null until the first FillModel runnable runs, and every
     * model method returns null or 0 while it is null.
     */
    private ArrayList mDomains;
    /**
     * Column 0 is the tree column, and columns 1 and 2 are Boolean, so the CheckBoxRenderer
     * registered for Boolean draws them.
     */
    private static final Class[] kColumnClasses = new Class[]
            {
                    TreeTableModel.class, Boolean.class, Boolean.class
            };
    /**
     * Header texts in the same order as kColumnClasses; getColumnCount uses this array's length,
     * so both arrays must keep the same size.
     */
    private static final String[] kColumnNames = new String[]
            {
                    Message.Arg( Application.ds(), "cr.url" ),
                    Message.Arg( Application.ds(), "target.wizard.link.page" ),
                    Message.Arg( Application.ds(), "target.wizard.exclude" )
            };
    /**
     * Created on the first ShowDialog call and reused for every later showing.
     */
    protected TargetReader mTargetReader;
    /**
     * Domains and paths from the last read, kept so DoOk passes the same objects whose flags it
     * saved to applyMappings.
     */
    private Vector mTargetDomains;
    /**
     * Keyed by the domain string from TargetDomain.GetDomain, and each value is a Vector of
     * TargetURLPath.
     */
    private HashMap mTargetURLs;


    public SelectLinkPagesDialog( Project project )
    {
        super( UserInterface.GetFrame(), Message.Arg( Application.ds(), "set.link.pages" ), true );

        mProject = project;

        // The first model sees a null mDomains and so shows only the empty root until FillModel
        // installs a fresh model.
        mPagesTable = new JTreeTable( new PagesTableModel(), new CellRenderer() );

        mPagesTable.getTableHeader().setReorderingAllowed( false );
        mPagesTable.getTableHeader().setDefaultRenderer( new TableHeaderRenderer() );

        mPagesTable.setDefaultRenderer( Boolean.class, new CheckBoxRenderer() );

        // Flags are toggled by this listener and not by cell editors.
        mPagesTable.addMouseListener( new RowClickListener() );

        JPanel contentPanel = ( JPanel ) getContentPane();
        contentPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        contentPanel.setLayout( new BorderLayout( 3, 3 ) );

        contentPanel.add( new CustomScrollPane( mPagesTable ), BorderLayout.CENTER );

        contentPanel.add( BuildButtons(), BorderLayout.SOUTH );

        setSize( 400, 300 );
        setLocationRelativeTo( UserInterface.GetFrame() );
    }


    private JPanel BuildButtons()
    {
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 3, 0 ) );

        JButton okButton = new JButton( UserInterface.OK_TEXT );
        JButton cancelButton = new JButton( UserInterface.CANCEL_TEXT );

        okButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                DoOk();
            }
        } );

        cancelButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent event )
            {
                DoCancel();
            }
        } );
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );

        return buttonPanel;
    }


    /**
     * Hides the dialog, then applies the edited flags and mappings to the project in a background task
     */
    private void DoOk()
    {
        // The dialog is hidden at once, and the saving and mapping below run on the background
        // task instead of the event thread.
        setVisible( false );

        BackgroundTask bt = new BackgroundTask()
        {
            public void run()
            {
                // First, get the domain alias map of the project
                ProjectStorage p = mProject.getStorage();
                // The alias map is read inside the task and passed unchanged to applyMappings.
                HashMap t = p.getDomainAliasMap();

                // Save modifications
                for( int i = 0; i < mDomains.size(); i++ )
                {
                    DomainNode d = ( DomainNode ) mDomains.get( i );

                    for( int k = 0; k < d.getPaths().size(); k++ )
                    {
                        UrlPathRow p1 = ( UrlPathRow ) d.getPaths().get( k );
                        p1.save();
                    }

                }

                // Then apply the mapping to the project
                mProject.applyMappings( mTargetDomains, t, mTargetURLs );
            }
        };
        bt.start();
    }


    /**
     * Edits stay only in the UrlPathRow copies and are dropped when the next Display rebuilds the
     * rows from the TargetURLPath values.
     */
    private void DoCancel()
    {
        setVisible( false );
    }


    /**
     * Each domain's GetDomain string must be a key in targetsByDomain; otherwise paths is null and
     * paths.size() throws.
     */
    private void FillModel( Vector targetDomains, HashMap targetsByDomain )
    {
        // Filled as a local list and assigned to mDomains only inside the event-thread runnable,
        // so model calls never see a half-built list.
        final ArrayList domains = new ArrayList();

        for( int i = 0; i < targetDomains.size(); i++ )
        {
            TargetDomain domainObj = ( TargetDomain ) targetDomains.get( i );
            Vector paths = ( Vector ) targetsByDomain.get( domainObj.GetDomain() );

            // Add to view
            ArrayList urlPaths = new ArrayList();

            // One row per path, in Vector order; for example, a domain with three paths becomes a
            // node with three child rows.
            for( int k = 0; k < paths.size(); k++ )
            {
                TargetURLPath p = ( TargetURLPath ) paths.get( k );
                UrlPathRow r = new UrlPathRow( p );

                urlPaths.add( r );
            }

            DomainNode n = new DomainNode( domainObj, urlPaths );

            domains.add( n );
        }

        // A fresh model makes the tree table re-read the structure from the new mDomains. The
        // swap is posted to the event thread, ahead of the setVisible posted by Display.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                mDomains = domains;
                mPagesTable.setModel( new PagesTableModel() );
            }
        } );

    }


    /**
     * This may run on a BackgroundTask thread; any Swing state changes it makes are posted with
     * invokeLater.
     */
    protected void Display()
    {
        // Load domains and paths
        mProject.readDatabasesRetry( mTargetReader );

        // Read after readDatabasesRetry returns, so both values reflect the reader's completed
        // pass.
        mTargetDomains = mTargetReader.getDomains();
        mTargetURLs = mTargetReader.getPathsByDomain();

        // Update table view with them
        FillModel( mTargetDomains, mTargetURLs );

        // Posted after FillModel's runnable, so the event queue installs the new model before the
        // dialog appears.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                setVisible( true );
            }
        } );
    }


    /**
     * Defaults to loading on a background task.
     */
    public void ShowDialog()
    {
        ShowDialog( true );
    }


    /**
     * When async is false, the database read runs on the caller's thread, but the model swap and
     * setVisible are still posted to the event thread.
     */
    public void ShowDialog( boolean async )
    {
        // Create the reader on first use
        if( mTargetReader == null )
        {
            mTargetReader = new TargetReader( mProject, "SelectLinkPages" );
        }

        if( async )
        {
            BackgroundTask bt = new BackgroundTask()
            {
                public void run()
                {
                    Display();
                }
            };
            bt.start();
        }
        else
        {
            Display();
        }
    }

    // Inner classes
    class TableHeaderRenderer extends DefaultTableCellRenderer
    {
        /**
         * DefaultTableCellRenderer returns itself, so the settings applied to this below also
         * apply to the returned fRC.
         */
        public Component getTableCellRendererComponent( JTable table,
                                                        Object value, boolean isSelected, boolean hasFocus, int row,
                                                        int column )
        {
            Component fRC = super.getTableCellRendererComponent( table, value,
                    isSelected, hasFocus, row, column );
            JTableHeader th = table.getTableHeader();

            //apply desired settings (horiz alignment, horiz text pos)
            this.setHorizontalAlignment( SwingConstants.CENTER );
            this.setHorizontalTextPosition( SwingConstants.LEFT );

            this.setForeground( th.getForeground() );
            this.setBackground( th.getBackground() );
            this.setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );

            return fRC;
        }
    }

    class RowClickListener extends MouseAdapter
    {
        /**
         * Column 0 is skipped so clicks on the tree column only expand or collapse, and rowAtPoint
         * gives -1 below the last row.
         */
        public void mouseClicked( MouseEvent e )
        {
            int mColIndex = mPagesTable.columnAtPoint( e.getPoint() );
            if( mColIndex == 0 )
                return;

            int mRowIndex = mPagesTable.rowAtPoint( e.getPoint() );
            if( mRowIndex == -1 )
                return;

            TreePath path = mPagesTable.getTree().getPathForRow( mRowIndex );
            if( path == null ) return;

            // Only path rows toggle; domain rows have no flags, and clicks on them fall through.
            Object leaf = path.getLastPathComponent();

            // Flip boolean
            if( leaf instanceof UrlPathRow )
            {
                UrlPathRow r = ( UrlPathRow ) leaf;

                // For example, a click in column 2 on a row whose excluded flag is false sets it
                // to true, and the Link page flag is left as it is.
                if( mColIndex == 1 )
                {
                    r.setLinkPage( !r.isLinkPage() );
                }
                else if( mColIndex == 2 )
                {
                    r.setExcluded( !r.isExcluded() );
                }
                // The model fires no change event, so the table is repainted to show the new
                // checkbox state.
                mPagesTable.repaint();
            }
        }

    }


    /**
     * Row renderer
     */
    class CellRenderer extends CleanTreeCellRenderer
    {

        /**
         * Returns no component for null values, otherwise delegates to the default renderer.
         */
        public Component getTreeCellRendererComponent( JTree tree, Object value,
                                                       boolean sel, boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus )
        {
            if( value == null )
                return null;

            return super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
        }

    }

    /**
     * Row renderer for boolean cells
     * Prepared to be used in a row selection style application
     */
    class CheckBoxRenderer implements TableCellRenderer
    {
        /**
         * One panel and one checkbox are reused for every Boolean cell, and their state is set on
         * each call before they are returned.
         */
        private JPanel p = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
        private JCheckBox cb = new JCheckBox();
        private JPanel emptyP;

        public CheckBoxRenderer()
        {
            cb.setOpaque( false );

            p.add( cb );
            cb.setMargin( new Insets( 0, 0, 0, 0 ) );

            emptyP = new JPanel();
        }

        public Component getTableCellRendererComponent( final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column )
        {
            // Domain rows return null for columns 1 and 2, so they get a plain panel with no
            // checkbox, coloured like the row.
            if( value == null )
            {
                if( !isSelected )
                {
                    // An unselected row takes the background that ReportRenderer gives for this
                    // row index, so the empty cells match the checkbox cells beside them.
                    emptyP.setBackground( ReportRenderer.getRowBackground( row, table ) );
                }
                else
                {
                    emptyP.setBackground( table.getSelectionBackground() );
                }

                return emptyP;
            }

            if( value instanceof Boolean )
            {

                if( !isSelected )
                {
                    p.setBackground( ReportRenderer.getRowBackground( row, table ) );
                }
                else
                {
                    p.setBackground( table.getSelectionBackground() );
                }

                cb.setSelected( ( ( Boolean ) value ).booleanValue() );
            }

            return p;
        }
    }


    /**
     * Single row in table
     */
    class UrlPathRow
    {
        /**
         * The flags below are working copies read from urlPath; they change it only when save is
         * called.
         */
        private TargetURLPath urlPath;
        private boolean linkPage;
        private boolean excluded;


        public UrlPathRow( TargetURLPath p )
        {
            urlPath = p;
            linkPage = urlPath.IsLinkPage();
            excluded = urlPath.IsExcluded();
        }


        public void setExcluded( boolean exclude )
        {
            excluded = exclude;
        }


        public void setLinkPage( boolean l )
        {
            linkPage = l;
        }


        public boolean isExcluded()
        {
            return excluded;
        }


        public boolean isLinkPage()
        {
            return linkPage;
        }


        /**
         * Called for each row by DoOk's background task before applyMappings.
         */
        public void save()
        {
            urlPath.SetExcluded( excluded );
            urlPath.SetLinkPage( linkPage );
        }


        public TargetURLPath getUrlPath()
        {
            return urlPath;
        }


        public String toString()
        {
            // An empty path stands for the domain's index page, so it is shown as a space followed
            // by the localized "index.page" text.
            if( 0 == urlPath.GetPath().length() )
            {
                return " " + Message.Arg( Application.ds(), "index.page" );
            }
            else
            {
                return urlPath.GetPath();
            }
        }
    }


    /**
     * A parent row pairing a TargetDomain with its UrlPathRow children; toString gives the bare
     * domain name.
     */
    class DomainNode
    {
        private TargetDomain domain;
        private ArrayList paths;


        public DomainNode( TargetDomain domain, ArrayList paths )
        {
            this.domain = domain;
            this.paths = paths;
        }


        public TargetDomain getDomain()
        {
            return domain;
        }


        public ArrayList getPaths()
        {
            return paths;
        }


        public String toString()
        {
            return domain.GetDomain();
        }
    }


    /**
     * The tree has three levels: the root, then one DomainNode per entry of mDomains, then that
     * node's UrlPathRows. Nodes are read from mDomains on each call, so a new instance is
     * installed whenever mDomains is replaced.
     */
    class PagesTableModel extends AbstractTreeTableModel
    {
        public PagesTableModel()
        {
            super( null );

            // The root is a bare DefaultMutableTreeNode that is recognized by its type in
            // getChildCount and getChild.
            root = new DefaultMutableTreeNode();
        }


        public Object getRoot()
        {
            return root;
        }


        public int getColumnCount()
        {
            return kColumnNames.length;
        }


        public String getColumnName( int column )
        {
            return kColumnNames[ column ];
        }


        public Class getColumnClass( int column )
        {
            return kColumnClasses[ column ];
        }


        /**
         * Domain rows give a value only in column 0, and path rows give the raw path plus two
         * autoboxed flags; every other cell is null, which CheckBoxRenderer draws as an empty
         * panel.
         */
        public Object getValueAt( Object node, int column )
        {
            if( mDomains == null ) return null;

            if( node instanceof DomainNode )
            {
                if( column == 0 )
                {
                    return ( ( DomainNode ) node ).getDomain().GetDomain();
                }
            }
            else if( node instanceof UrlPathRow )
            {
                UrlPathRow r = ( UrlPathRow ) node;
                switch( column )
                {
                    case 0:
                        return r.getUrlPath().GetPath();
                    case 1:
                        return r.isLinkPage();
                    case 2:
                        return r.isExcluded();
                }
            }

            return null;
        }


        public int getChildCount( Object parent )
        {
            if( mDomains == null ) return 0;

            if( parent instanceof DomainNode )
            {
                return ( ( DomainNode ) parent ).getPaths().size();
            }
            else if( parent instanceof UrlPathRow )
            {
                return 0;
            }
            else if( parent instanceof DefaultMutableTreeNode )
            {
                // The only DefaultMutableTreeNode in the tree is the root, so its children are the
                // domains.
                return mDomains.size();
            }

            return 0;
        }


        public Object getChild( Object parent, int index )
        {
            if( mDomains == null ) return null;

            if( parent instanceof DomainNode )
            {
                return ( ( DomainNode ) parent ).getPaths().get( index );
            }
            else if( parent instanceof UrlPathRow )
            {
                return null;
            }
            else if( parent instanceof DefaultMutableTreeNode )
            {
                return mDomains.get( index );
            }

            return null;
        }


        /**
         * A domain with no paths still counts as a non-leaf; only UrlPathRows, or any other
         * object, are leaves.
         */
        public boolean isLeaf( Object node )
        {
            if( node instanceof DomainNode
                    || node instanceof DefaultMutableTreeNode )
                return false;

            return true;
        }

    }
}
