/*
 * Wizard page that lists every search engine name the engine manager knows in a table with a tick
 * box per row. The user ticks which engines a project uses and can edit a separate set of
 * favourite engines. Initiate builds the master list of SearchEngineEntry objects and GetPanel
 * builds the widgets. refreshTable then copies the entries that pass the display combo and the
 * text filter into the table model, so it needs both earlier calls to have run. Table rows share
 * the entry objects of the master list, so a click in the table changes what Finish saves. Engines
 * are kept in storage as hash codes of their names, both for project filters and for favourites.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.SearchEngineRegistry2;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchTargets;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.linkmanager.ui.HeaderRenderer;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * One page of a StepByStepWizard; the embedded flag decides whether the page reports itself active
 * and whether the prompt label is built.
 */
public class SearchEnginesWizard implements WizardPage2 {

    private JTable table;
    private Project project;
    /**
     * Master list of SearchEngineEntry, sorted by display name in Initiate; the table model holds
     * either this vector itself or a filtered copy of it.
     */
    private Vector engineEntries;
    /**
     * When true the page is not active as a wizard tab, and IsReadyToFinish builds the panel
     * itself if it has not been built.
     */
    private boolean embedded;
    private JComboBox displayFilterCombo;
    /**
     * Favourite engines as name hash codes: taken from storage in Initiate, changed in place by
     * the favourites dialog and written back in Finish.
     */
    private IntHashSet favoriteEngineIds;
    private StepByStepWizard stepWizard;
    /**
     * Window of the step wizard, used as parent and anchor for the favourites dialog; null until
     * setStepWizard runs.
     */
    private Window owner;
    private TextFilter textFilter;
    private ContextHelpSet contextHelp;

    /**
     * Header titles; index 0 is the blank tick-box column, whose width GetPanel pins at 20 pixels.
     */
    private static final String[] columnNames =
            new String[]{" ", UserInterface.getString("cr.se"), UserInterface.getString("ref.retr"),
                    UserInterface.getString("index.retr")};
    /**
     * One class per entry of columnNames; JTable looks up default renderers by these, so Boolean
     * columns get BooleanRenderer and the String column gets StringRenderer.
     */
    private static final Class[] columnClasses =
            new Class[] { Boolean.class, String.class, Boolean.class,
        Boolean.class };
    /**
     * Names ticked by default in Initiate when no project is set.
     */
    private static HashSet defaultEngineNames = new HashSet();
    static
    {
        defaultEngineNames.add( "Yahoo Export" );
        defaultEngineNames.add( "Yahoo Domain Export" );
        defaultEngineNames.add( "Google" );
        defaultEngineNames.add( "MSN" );
    }

    /**
     * Only stores the arguments; Initiate must run before the entry list holds anything.
     */
    public SearchEnginesWizard( Project project, boolean embedded )
    {
        this.project = project;
        engineEntries = new Vector( );
        this.embedded = embedded;

    }

    /**
     * Needs a wizard whose window is a JFrame, a JDialog or null, because showFavoritesDialog
     * casts owner to one of these.
     */
    public void setStepWizard( StepByStepWizard w )
    {
        stepWizard = w;
        owner = stepWizard.getWindow( );
    }

    public Icon GetIcon( )
    {
        return DomainIcons.SEARCH_ENGINES;
    }

    public void setProject( Project p )
    {
        project = p;
    }

    public String GetDescription( )
    {
        return Message.Arg( Application.getResources( ), "newprj.ses" );
    }

    public boolean IsReadyToFinish( )
    {
        // In embedded mode the panel is built here, when not built yet, for its side effects; the
        // returned panel is discarded. A panel already built keeps its table and filters.
        if( embedded && table == null )
            GetPanel( );
        // True as soon as one entry is ticked; an empty list or a list with nothing ticked gives
        // false. The loop reads the master list, so ticked rows hidden by a filter still count.
        boolean selected = false;
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry entry = (SearchEngineEntry) engineEntries.elementAt( i );
            if( entry.selected )
            {
                selected = true;
                break;
            }
        }
        return selected;
    }

    public Object GetNotReadyMssage( )
    {
        return Message.Arg( Application.getResources( ), "need.one.se" );
    }

    public int GetNotReadyDialogType( )
    {
        return JOptionPane.WARNING_MESSAGE;
    }

    public String GetNotReadyMessageTitle( )
    {
        return Message.Arg( Application.getResources( ), "warning" );
    }

    /**
     * Builds the ids that Finish saves: the decimal string of each ticked name's hashCode. For
     * example the name "ab" gives 97*31+98 = 3105 and so "3105"; a negative hash gives a leading
     * minus sign, which Integer.valueOf in Initiate reads back.
     */
    public Vector getSelectedEngineIds( )
    {
        Vector v = new Vector( );
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry entry = (SearchEngineEntry) engineEntries.get( i );
            if( entry.selected )
            {
                v.add( Integer.toString(entry.engineName.hashCode( )) );
            }
        }
        return v;
    }

    public boolean Finish( )
    {
        
        // Project filters are saved only when a project exists, while favourites are stored in
        // both cases.
        if( project != null )
            project.saveFilters( getSelectedEngineIds( ), true );
        Application.GetStorage( ).setFavoriteEngines( favoriteEngineIds );
        return true;
    }

    /**
     * Rebuilds the master list from scratch, so calling it again drops ticks that were not saved,
     * and it takes the favourites set from storage again.
     */
    public void Initiate( )
    {
        if( engineEntries != null )
            engineEntries.clear( );
        favoriteEngineIds = Application.GetStorage( ).getFavoriteEngines( );
        SearchEngineRegistry2 manager = Application.GetSearchEngineManager( );
        HashSet projectEngines = new HashSet( );
        if( project != null )
        {
            // Stored ids are strings of name hash codes as written by getSelectedEngineIds; each
            // is turned back into a name through the manager so the loop below can test membership
            // by name.
            Vector projectEngineIDs =
                    ( project.getStorage( ) ).getSearchEngineIds( );
            for( int i = 0; i < projectEngineIDs.size( ); i++ )
            {
                String seid = (String) projectEngineIDs.elementAt( i );
                Object egName = null;
                // convert from id to name
                Integer id;
                try
                {
                    id = Integer.valueOf( seid );
                } catch( Exception e )
                {
                    // A non-numeric id is logged and skipped instead of aborting the whole load.
                    Application.log( Level.INFO, "not a numeric value", e );
                    continue;
                }
                projectEngines.add(
                        manager.getEngineName( id ) );
            }
        }
        // add search engines to the list
        Collection engines = manager.getEngineNames( );
        // Each non-null name from the manager becomes one entry; with a project the names it
        // already stores are ticked, otherwise the default set is ticked.
        for( Iterator iter = engines.iterator( ); iter.hasNext( ); )
        {
            String name = (String) iter.next( );
            if( name == null )
                continue;
            ISearchEngine se = manager.getEngine( name );
            boolean selected;
            if( project != null )
                selected = projectEngines.contains( name );
            else
            // default engines
            {
                selected = defaultEngineNames.contains( name );
            }
            // retrievesReferences is always true here, while retrievesIndex is true only for
            // engines that implement ISearchTargets.
            SearchEngineEntry entry =
                    new SearchEngineEntry( name, selected, true, ( se instanceof ISearchTargets ) );
            engineEntries.add( entry );
        }
        // Sorted by display name, ignoring case, so the table order does not follow the manager's
        // collection order.
        Collections.sort( engineEntries, new SearchEngineNameComparator( ) );
    }

    /**
     * Builds a new filtered vector rather than filtering in place, so the master list keeps every
     * entry and the model is pointed at the copy. It reads displayFilterCombo, textFilter and
     * table, so GetPanel must have run first.
     */
    private void refreshTable( )
    {
        // filter engines
        Vector filtered = new Vector( );
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry se = (SearchEngineEntry) engineEntries.get( i );
            // Index 1 is the selected-only view; index 0 shows all entries, still subject to the
            // text filter.
            if( displayFilterCombo.getSelectedIndex( ) == 1 ) {// display selected
                if( !se.selected) continue;
            }
            if( matchesFilter( se ))
                filtered.add( se );
        }
        SETableModel model = (SETableModel) table.getModel( );
        model.mListData = filtered;
        model.fireTableDataChanged( );
    }

    private boolean matchesFilter( SearchEngineEntry se )
    {
        // A null or empty filter passes everything; otherwise it is a case-insensitive substring
        // test on the display name, so the filter "arch" matches a display name "Search".
        if( textFilter.GetFilterText( ) == null
                || (textFilter.GetFilterText( ).length( ) == 0) )
            return true;
        String dn = this.getDisplayName( se.engineName );
        return ( dn.toLowerCase( ).indexOf( textFilter.GetFilterText( )
                .toLowerCase( ) ) != -1 );
    }

    /**
     * Creates new widgets on each call and overwrites the table, combo and filter fields, so
     * refreshTable always updates the panel built last.
     */
    public JPanel GetPanel( )
    {
        JPanel panel = new JPanel( new BorderLayout( ) );
        displayFilterCombo = new JCombo( );
        displayFilterCombo.addItem( Message.Arg( Application.getResources( ), "filter.allurls" ) );
        
        displayFilterCombo.addItem( Message.Arg( Application.getResources( ), "sel.ses" ) );
        
        displayFilterCombo.addItemListener( new ItemListener( ) {

            public void itemStateChanged( ItemEvent e )
            {
                // A combo change fires a DESELECTED event for the old item and a SELECTED one for
                // the new item; ignoring the first gives one refresh per change.
                if( e.getStateChange( ) == ItemEvent.DESELECTED )
                    return;// not a relevant change
                refreshTable( );
            }
        } );
        textFilter = new TextFilter( );
        // The model starts out sharing engineEntries itself, so until the first refresh the table
        // shows every entry unfiltered.
        table = new JTable( new SETableModel( engineEntries ) );
        UserInterface.configureTable(table);
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.getTableHeader( ).setDefaultRenderer( new HeaderRenderer( ) );
        UserInterface.configureTable( table );
        // cells
        table.setIntercellSpacing( new Dimension( 0, 1 ) );
        // The model is not editable, so this listener is the only way clicks tick and untick
        // engines in the table.
        table.addMouseListener( new TableClickListener( true ) );
        table.setShowGrid( false );
        // Column 0 holds only the tick box, so min, max and preferred width are all pinned to 20
        // pixels.
        table.getColumnModel( ).getColumn(0).setPreferredWidth(20);
        table.getColumnModel( ).getColumn(0).setMaxWidth(20);
        table.getColumnModel( ).getColumn(0).setMinWidth(20);
        table.setDefaultRenderer( String.class, new StringRenderer() );
        table.setDefaultRenderer( Boolean.class, new BooleanRenderer() );
        // Both branches wrap the table the same way; the embedded layout adds the wrapped prompt
        // label, a 5-pixel gap and a 4-pixel border.
        if( !embedded )
        {
            JPanel tablePanel = new JPanel( new BorderLayout( ) );
            tablePanel.add("Center", new com.evdevel.ui.CustomScrollPane(table));
            tablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
            panel.add("Center", tablePanel );
        } else
        {
            panel.setLayout( new BorderLayout( 5, 5 ) );
            panel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );
            JLabel lab =
                    new JLabel( UserInterface.wrapHtmlParagraph(
                            Message.Arg( Application.getResources( ), "new.prj.selectse" ) , false) );
            panel.add( "North", lab );
            JPanel tablePanel = new JPanel( new BorderLayout( ) );
            tablePanel.add("Center", new com.evdevel.ui.CustomScrollPane(table));
            tablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
            panel.add("Center", tablePanel);
        }
        panel.add( "North", createButtonPanel( ) );
        // Without a project the view starts on selected engines only; changing the index fires the
        // listener above, which calls refreshTable, so table and textFilter must already exist at
        // this point.
        if( project == null )
            displayFilterCombo.setSelectedIndex( 1 );
        return panel;
    }

    /**
     * Builds the filter row: the display combo on the left, the text filter in the centre, and the
     * select menu button and favourites button on the right. It adds the existing combo and
     * textFilter, so GetPanel must create them before calling it.
     */
    private JPanel createButtonPanel( )
    {
        JPanel buttonPanel = new JPanel( new BorderLayout( ) );
        final JMenuItem selectAll = new JMenuItem( Application.getResources( ).getString( "select.all" ) );
        final JMenuItem selectNone = new JMenuItem( Application.getResources( ).getString( "deselect.all" ) );
        final JMenuItem invertSelection = new JMenuItem( Application.getResources( ).getString( "invert" ) );
        final JMenuItem selectFavorites = new JMenuItem( Application.getResources( ).getString( "fav.ses" ) );
        final JPopupMenu selectMenu = new JPopupMenu( );
        selectMenu.add( selectAll );
        selectMenu.add( selectNone );
        selectMenu.add( invertSelection );
        selectMenu.add( selectFavorites );
        final JButton select = new JButton( Application.getResources( ).getString( "button.select" ) );
        select.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                // Opens the popup just below the button's lower edge.
                selectMenu.show( select, 0, select.getHeight( ) );
            }
        } );
        JButton favorites = new JButton( Application.getResources( ).getString( "ed.fav.ses" ) );
        favorites.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                showFavoritesDialog( );
            }
        } );
        selectAll.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                setAllSelected( true );
            }
        } );
        selectNone.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                setAllSelected( false );
            }
        } );
        invertSelection.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                invertSelection( );
            }
        } );
        selectFavorites.addActionListener( new ActionListener( ) {

            public void actionPerformed( ActionEvent e )
            {
                selectFavorites( );
            }
        } );
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
        filterPanel.add(new JLabel(Message.Arg(Application.getResources(), "display") + ":"));
        filterPanel.add(displayFilterCombo);
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add("Center", favorites);
        rightPanel.add("West", select);
        buttonPanel.add( "Center", textFilter );
        buttonPanel.add( "West", filterPanel );
        buttonPanel.add( "East", rightPanel );
        buttonPanel.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
        return buttonPanel;
    }

    /**
     * Picks the dialog constructor by owner type: a JFrame parent, the application frame when no
     * owner is set, or else a cast to JDialog.
     */
    public void showFavoritesDialog( )
    {
        FavoriteSearchEngines d = null;
        if( owner instanceof JFrame )
        {
            d = new FavoriteSearchEngines( (JFrame) owner );
        } else if( owner == null )
        {
            d = new FavoriteSearchEngines( UserInterface.GetFrame( ) );
        } else
        {
            d = new FavoriteSearchEngines( (JDialog) owner );
        }
        // The dialog is modal, so this returns only after it is hidden; favourites reach storage
        // only later, through Finish.
        d.Show( );
    }

    /**
     * Selects or deselects all search engines
     * 
     * @param state:
     * <li>true - select all
     * <li>false deselect all
     */
    public void setAllSelected( boolean state )
    {
        // Acts on every entry, including rows hidden by the current filters.
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry entry = (SearchEngineEntry) engineEntries.elementAt( i );
            entry.setSelected( state );
        }
         refreshTable();
    }

    /**
     * Flips each entry, hidden ones included, and then refreshes so the selected-only view drops
     * or gains rows.
     */
    public void invertSelection( )
    {
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry entry = (SearchEngineEntry) engineEntries.elementAt( i );
            entry.setSelected( !entry.selected );
        }
        refreshTable();
    }

    /**
     * Adds favourites to the current selection without unticking other engines; matching is by
     * name hash code, as in StoreFavorites.
     */
    public void selectFavorites( )
    {
        for( int i = 0; i < engineEntries.size( ); i++ )
        {
            SearchEngineEntry entry = (SearchEngineEntry) engineEntries.elementAt( i );
            int hash = entry.engineName.hashCode( );
            if( favoriteEngineIds.contains( hash ) )
            {
                entry.setSelected( true );
            }
        }
        refreshTable();
    }

    public String GetTabTitle( )
    {
        return Message.Arg( Application.getResources( ), "ses" );
    }

    public String GetHelpID( )
    {        
        return "se";
    }

    /**
     * An embedded page reports itself inactive, and SetActive ignores its argument, so this cannot
     * change after construction.
     */
    public boolean IsActive( )
    {
        return !embedded;
    }

    public void SetActive( boolean b )
    {}

    /**
     * Built on the first request and reused afterwards.
     */
    public ContextHelpSet GetContextHelp( )
    {
        if( contextHelp == null )
        {
            contextHelp = new ContextHelpSet( );
            contextHelp.add(
                    ContextHelpFactory.create( "newprj-se", null ) );
        }
        return contextHelp;
    }

    // falls back to the engine name when no engine is registered under it
    private String getDisplayName( String engineName )
    {
        ISearchEngine se = Application.GetSearchEngineManager( ).findEngine( engineName );
        if( se != null )
            return se.GetDisplayName( engineName );
        return engineName;
    }

    /**
     * One row of the table or the favourites list. In the wizard table the same object sits in the
     * master list and in the filtered vector, so changing selected affects both.
     */
    class SearchEngineEntry
    {

        public boolean selected;
        public String engineName;
        /**
         * Shown as tick boxes in columns 2 and 3, which clicks never change.
         */
        public boolean retrievesReferences;
        public boolean retrievesIndex;

        public SearchEngineEntry( String name, boolean isSelected,
                boolean retReferences, boolean retIndex )
        {
            engineName = name;
            selected = isSelected;
            retrievesReferences = retReferences;
            retrievesIndex = retIndex;
        }

        public void setSelected( boolean isSelected )
        {
            selected = isSelected;
        }

        /**
         * 
         * This class is used by the JList.
         * Let's make sure it displays valid string.
         */
        public String toString( )
        {
            return engineName;
        }
    }

    class TextFilter extends SimpleFilterPane
    {

        public TextFilter( )
        {
            super( AbstractApplication.getResources( ) );
        }

        /**
         * Rebuilds the table from the current filter text through refreshTable.
         */
        public void FilterData( )
        {
            refreshTable( );
        }
    }

    /**
     * One check box instance paints every Boolean cell and returns itself, so state and background
     * are set again for each cell.
     */
    private class BooleanRenderer extends JCheckBox implements TableCellRenderer
    {

        public Component getTableCellRendererComponent( JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column )
        {
            setSelected( ( (Boolean) value).booleanValue( ) );
            if( !isSelected )
            {
                // Even rows use the table background and odd rows the alternate report color,
                // giving striped rows.
                setBackground( row % 2 == 0 ? table.getBackground( ) : 
                    ReportHtmlBuilder.getAlternateRowColor() );
            } else
            {
                setBackground( table.getSelectionBackground( ) );
            }
            setHorizontalAlignment( JCheckBox.CENTER );
            return this;
        }
    }

    /**
     * Shows the engine's icon and display name in column 1 instead of the raw name.
     */
    private class StringRenderer extends javax.swing.table.DefaultTableCellRenderer
    {

        public java.awt.Component getTableCellRendererComponent( javax.swing.JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // The superclass returns this renderer with the raw text and selection colors already
            // set; the code below overrides the text, the icon and, for unselected rows, the
            // background.
            java.awt.Component c =  super.getTableCellRendererComponent( table, value, 
                    isSelected, hasFocus, row, column );
            // these are strings - search engine names
            String engineName = (String)value;
            ISearchEngine se = Application.GetSearchEngineManager().findEngine(engineName);    
            if (se != null) {
                this.setIcon(se.GetImage(engineName));
                this.setText( se.GetDisplayName(engineName) );
            }
            else {
                this.setText(engineName);
            }
            // Selected rows keep the selection background set by the superclass.
            if( !isSelected ) {
                setBackground( row % 2 == 0 ? table.getBackground() : 
                    ReportHtmlBuilder.getAlternateRowColor() );
            }
            return c;
        }
        
    }

    /**
     * Reads fields of the shared entries directly. refreshTable swaps mListData, and
     * isCellEditable keeps its default of false, so every column is read-only.
     */
    class SETableModel extends AbstractTableModel
    {
        private Vector mListData;

        public SETableModel( Vector data )
        {
            mListData = data;
        }

        public int getColumnCount( )
        {
            return columnNames.length;
        }

        public int getRowCount( )
        {
            return mListData.size( );
        }

        public Object getValueAt( int row, int col )
        {
            // row indexes the current mListData, which may be a filtered copy rather than the
            // master list.
            SearchEngineEntry o = (SearchEngineEntry) mListData.get( row );
            switch( col )
            {
                case 0:
                    return Boolean.valueOf( o.selected );
                case 1:
                    return o.engineName;
                case 2:
                    return Boolean.valueOf( o.retrievesReferences );
                case 3:
                    return Boolean.valueOf( o.retrievesIndex );
                // Column indexes run from 0 to 3 as in columnNames; any other index gives null.
                default:
                    return null;
            }
        }

        public Class getColumnClass( int index )
        {
            return columnClasses[index];
        }

        public String getColumnName( int column )
        {
            return columnNames[column];
        }
    }

    /**
     * Check box with an icon to its left, both opaque and white; ListRenderer builds on it for the
     * favourites list.
     */
    class SEItemPanel extends JPanel
    {
        private final JCheckBox mCheckBox = new JCheckBox( );
        private final JLabel mIconLabel = new JLabel( );

        SEItemPanel( )
        {
            setLayout( new BorderLayout( ) );
            add( java.awt.BorderLayout.CENTER, mCheckBox );
            add( java.awt.BorderLayout.WEST, mIconLabel );
            mCheckBox.setBackground( Color.WHITE );
            mIconLabel.setBackground( Color.WHITE );
            mIconLabel.setOpaque( true );
            mCheckBox.setOpaque( true );
        }

        public void setText( String txt )
        {
            mCheckBox.setText( txt );
        }

        public JCheckBox getCheckBox( )
        {
            return mCheckBox;
        }

        public void setSelected( boolean b )
        {
            mCheckBox.setSelected( b );
        }

        public void setSelectionColor( Color c )
        {
            mCheckBox.setBackground( c );
        }

        public void setTextColor( Color c )
        {
            mCheckBox.setForeground( c );
        }

        public void setIcon( ImageIcon icon )
        {
            mIconLabel.setIcon( icon );
        }
    }

    class SearchEngineNameComparator implements Comparator
    {

        /**
         * Compares display names ignoring case, falling back to the raw name when no engine is
         * found, as getDisplayName does.
         */
        public int compare( Object o1, Object o2 )
        {
            SearchEngineEntry e1 = (SearchEngineEntry) o1;
            SearchEngineEntry e2 = (SearchEngineEntry) o2;
            String dn1 = getDisplayName( e1.engineName );
            String dn2 = getDisplayName( e2.engineName );
            return dn1.compareToIgnoreCase( dn2 );
        }
    }

    /**
     * One panel is reused for every row, so text, icon and tick are set again on each call.
     */
    private class ListRenderer extends SEItemPanel implements ListCellRenderer
    {

        private ListRenderer( )
        {
            super( );
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus )
        {
            // A null value yields no component.
            if( value == null )
                return null;
            SearchEngineEntry entry = (SearchEngineEntry) value;
            String engineName = entry.engineName;
            Component c = null;
            SearchEngineRegistry2 manager = Application.GetSearchEngineManager( );
            ISearchEngine se = manager.findEngine( engineName );
            if (se != null) {
                this.setIcon(se.GetImage(engineName));
                this.setText( se.GetDisplayName(engineName) );
            } else {
                this.setText(engineName);
            }
            // The tick shows entry.selected, not the list's own selection, and the fixed colors
            // mean the list selection is never highlighted.
            setSelected( entry.selected );
            setTextColor( Color.BLACK );
            setSelectionColor( Color.WHITE );
            c = this;
            return c;
        }
    }

    /**
     * Modal dialog for editing favourites. It works on its own entry objects and changes
     * favoriteEngineIds only when OK calls StoreFavorites, so Cancel leaves the set as it was.
     */
    class FavoriteSearchEngines extends JDialog
     {
        private JList mFavSEsList;
        private Vector mFavorites;
        private JButton mOK;
        private JButton mCancel;
        private JButton mSelectAll;
        private JButton mDeselectAll;
        private JButton mInvertSelection;

        public FavoriteSearchEngines( JFrame parent )
        {
            super( parent, Message.Arg(AbstractApplication.getResources(), "fav.ses"), true );
            Init( );
        }

        public FavoriteSearchEngines( JDialog parent )
        {
            super( parent, Message.Arg(AbstractApplication.getResources(), "fav.ses"), true );
            Init( );
        }

        private void Init( )
        {
            mFavSEsList = new JList();
            SearchEngineRegistry2 manager =
                    Application.GetSearchEngineManager( );
            // add search engines to the list
            mFavorites = new Vector( );// of SearchEngineEntries
            Collection engines = manager.getEngineNames( );

            for( Iterator iter = engines.iterator( ); iter.hasNext( ); )
            {
                String name = (String) iter.next( );
                
                if( name == null )
                    continue;

                // An entry starts ticked when its name's hash code is already a favourite; both
                // retrieval flags are false, since the list shows only a tick and a name.
                SearchEngineEntry entry =
                        new SearchEngineEntry( name,
                                favoriteEngineIds.contains( name.hashCode( ) ),
                                false, false );
                mFavorites.add( entry );
            }
            Collections.sort( mFavorites, new SearchEngineNameComparator( ) );
            // False: a click here toggles and repaints only this list and does not refresh the
            // wizard table.
            mFavSEsList.addMouseListener( new ListClickListener( false ) );
            mFavSEsList.setCellRenderer( new ListRenderer( ) );
            mFavSEsList.setListData( mFavorites );
            mOK = new JButton( UserInterface.kOkLabel );
            mCancel = new JButton( UserInterface.kCancelLabel );
            mOK.addActionListener( new ActionListener( ) {

                public void actionPerformed( ActionEvent e )
                {
                    // StoreFavorites runs before hiding, so the set is updated by the time Show
                    // returns.
                    StoreFavorites( );
                    setVisible( false );
                }
            } );
            mCancel.addActionListener( new ActionListener( ) {

                public void actionPerformed( ActionEvent e )
                {
                    setVisible( false );
                }
            } );
            // buttons for selecting: select all, deselect all, invert selection
            mSelectAll = new JButton( Message.Arg( AbstractApplication.getResources( ), "se.select.all" ) );
            mDeselectAll = new JButton( Message.Arg( AbstractApplication.getResources( ), "deselect.all" ) );
            mInvertSelection = new JButton( Message.Arg( AbstractApplication.getResources( ), "sel.invert" ) );
            mSelectAll.addActionListener( new ActionListener( ) {

                public void actionPerformed( ActionEvent e )
                {
                    // Sets the field directly and then repaints, since the list shows these entry
                    // objects by reference.
                    for( Iterator iter = mFavorites.iterator( ); iter.hasNext( ); )
                    {
                        SearchEngineEntry entry = (SearchEngineEntry) iter.next( );
                        entry.selected = true;
                    }
                    mFavSEsList.repaint( );
                }
            } );
            mDeselectAll.addActionListener( new ActionListener( ) {

                public void actionPerformed( ActionEvent e )
                {
                    for( Iterator iter = mFavorites.iterator( ); iter.hasNext( ); )
                    {
                        SearchEngineEntry entry = (SearchEngineEntry) iter.next( );
                        entry.selected = false;
                    }
                    mFavSEsList.repaint( );
                }
            } );
            mInvertSelection.addActionListener( new ActionListener( ) {

                public void actionPerformed( ActionEvent e )
                {
                    for( Iterator iter = mFavorites.iterator( ); iter.hasNext( ); )
                    {
                        SearchEngineEntry entry = (SearchEngineEntry) iter.next( );
                        entry.selected = !entry.selected;
                    }
                    mFavSEsList.repaint( );
                }
            } );
            JPanel pane = (JPanel) getContentPane( );
            pane.setLayout( new BorderLayout( 3, 3 ) );
            pane.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
            
            JPanel buttonPanel = new JPanel( new FlowLayout( ) );
            buttonPanel.add( mOK );
            buttonPanel.add( mCancel );
            
            JPanel selectionPanel = new JPanel( new BorderLayout() );
            JPanel buttonLines = new JPanel( new FlowLayout( FlowLayout.LEFT,0,0) );
            buttonLines.add(mSelectAll);
            buttonLines.add(Box.createHorizontalStrut(5));
            buttonLines.add(mDeselectAll);
            buttonLines.add(Box.createHorizontalStrut(5));
            buttonLines.add(mInvertSelection);
            selectionPanel.add( buttonLines, BorderLayout.WEST );
            pane.add( selectionPanel, "North" );
            
            pane.add( buttonPanel, "South" );
            pane.add( new JScrollPane( mFavSEsList ), "Center" );
        }

        private void StoreFavorites( )
        {
            // Clears and refills the shared set in place with the hash codes of ticked names, so
            // selectFavorites in the wizard sees the new favourites at once; storage is written
            // only in Finish.
            favoriteEngineIds.clear( );
            for( Iterator iter = mFavorites.iterator( ); iter.hasNext( ); )
            {
                SearchEngineEntry entry = (SearchEngineEntry) iter.next( );
                if( entry.selected )
                    favoriteEngineIds.add( entry.engineName.hashCode( ) );
            }
        }

        public void Show( )
        {
            // set location to be relative to 'owner'
            setSize( 400, 400 );
            // Centred on the wizard window, or on the screen when owner is null.
            setLocationRelativeTo( owner );
            setVisible( true );
        }
    }

    /**
     * The only thing this listener does is to change the display status. All
     * mouse clicks events go to the table, as well as the selection / deselection
     * of rows (search engines)
     */
    class ListClickListener extends MouseAdapter
    {
        /**
         * When true, each toggle also rebuilds the wizard table through refreshTable.
         */
        private boolean refreshOnClick;

        public ListClickListener( boolean refresh )
        {
            refreshOnClick = refresh;
        }

        public void mousePressed( MouseEvent e )
        {
            JList list = (JList) e.getSource( );
            int index = list.locationToIndex( e.getPoint( ) );
            // locationToIndex gives -1 only for an empty list, else the nearest row, so a press
            // below the last row is ignored by the bounds check.
            if( index < 0 || !list.getCellBounds( index, index ).contains( e.getPoint( ) ) )
                return;
            ListModel model = list.getModel( );
            // The list holds SearchEngineEntry objects, so the cast reaches the entry that is then
            // flipped.
            SearchEngineEntry entry = (SearchEngineEntry) model.getElementAt( index );
            if( entry == null )
                return;
            entry.selected = !entry.selected;
            if( refreshOnClick )
                refreshTable();
            ( (JComponent) e.getSource( ) ).repaint( );
        }
    }

    /**
     * The only thing this listener does is to change the display status. All
     * mouse clicks events go to the table, as well as the selection / deselection
     * of rows (search engines)
     */
    class TableClickListener extends MouseAdapter
    {
        /**
         * GetPanel passes true, so each toggle rebuilds the table, and in the selected-only view
         * an unticked row disappears at once.
         */
        private boolean refreshOnClick;

        public TableClickListener( boolean refresh )
        {
            refreshOnClick = refresh;
        }

        public void mousePressed( MouseEvent e )
        {
            JTable table = (JTable) e.getSource( );
            int col = table.columnAtPoint( e.getPoint() );
            // Only presses in the tick-box column change the selection; columns 1 to 3 ignore
            // clicks.
            if (col != 0) return;
            
            int row = table.rowAtPoint( e.getPoint() );
            // rowAtPoint gives -1 below the last row or in an empty table.
            if (row < 0) return;
            
            SETableModel model = (SETableModel) table.getModel( );
            // row indexes the filtered vector shown now, which holds the same entry object as the
            // master list.
            SearchEngineEntry entry = (SearchEngineEntry) model.mListData.get( row );
            if( entry == null )
                return;
            if( entry.engineName.equals( "SEOMoz" ) )
            {// we must check for prefs key and access id
                String key = Application.GetMozRankSecretKey( );
                String accid = Application.GetMozRankAccessID( );
                // Both settings must be non-null and non-blank after trimming; otherwise a warning
                // is shown and the entry keeps its state, so it can be neither ticked nor
                // unticked.
                if( (key == null) || (accid == null) || (key.trim( ).length( ) == 0)
                        || (accid.trim( ).length( ) == 0) )
                {
                    JOptionPane.showMessageDialog( ColorChooser.getOwnerWindow(table), 
                            Message.Arg( Application.getResources( ), "seomoz.config.warning" ),
                            Message.Arg( Application.getResources( ), "warning" ),
                            JOptionPane.WARNING_MESSAGE );
                    return;// we don't change the status.
                }
            }
            entry.selected = !entry.selected;
            if( refreshOnClick )
                refreshTable();
            ( (JComponent) e.getSource( ) ).repaint( );
        }
    }
}
