/*
 * Modal dialog for viewing and setting an extra query parameter per search engine. PopulateModel
 * builds one SearchEngineRow per engine name, sorted by name, keyed by the name's hashCode and
 * holding the default parameter stored under that key; Model presents each row as engine, status
 * and parameter columns. Clicking the edit button drawn by ParamaterRenderer opens
 * EditListDataDialog, which writes trimmed text straight into the shared row, and the popup menu
 * clears the parameter of selected rows. Edits live only in the rows until OK saves every
 * non-blank parameter through application storage; Cancel just hides the dialog.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.GenericHeaderRenderer;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class SearchEngineQueryEditor extends JDialog {

    private JTable mSearchEngines;
    private Model mModel;
    private JButton mOK;
    private JButton mCancel;
    private JButton mHelp;
    /**
     * Edit button width, refreshed by ParamaterRenderer each time a parameter cell is painted and
     * read by EditParameterMouseListener; at -1 the click threshold lies past the table's right
     * edge, so no click opens the editor before the first paint.
     */
    private int mButtonSize = -1;
    /**
     * Resource keys for the column headers, translated in Model.getColumnName; positions match
     * kColumnClasses.
     */
    private static final String[] kColumnNames =
    {
        "cr.se", "status", "extra.param"
    };
    /**
     * Each column has a distinct class, which is what lets the renderers below be registered by
     * class: Integer for the engine id, Boolean for whether a custom parameter is set, String for
     * the parameter text.
     */
    private static final Class[] kColumnClasses =
    {
        Integer.class, Boolean.class, String.class
    };

    public SearchEngineQueryEditor() {
        super( UserInterface.GetFrame(),
            UserInterface.getMessage(
                "se.parameters" ),
            true
        );

        mModel = new Model();
        mSearchEngines = new JTable( mModel );

        mSearchEngines.setDefaultRenderer( Integer.class, new SERenderer() );
        mSearchEngines.setDefaultRenderer( Boolean.class, new DefaultColRenderer() );
        mSearchEngines.setDefaultRenderer( String.class, new ParamaterRenderer() );

        mSearchEngines.getTableHeader().setDefaultRenderer( new GenericHeaderRenderer( null ) );

        UserInterface.configureTable( mSearchEngines );

        mSearchEngines.setIntercellSpacing( new Dimension( 0, 1 ) );
        mSearchEngines.setShowVerticalLines( false );

        // One listener opens the parameter editor on left clicks, the other shows the
        // restore-defaults popup.
        mSearchEngines.addMouseListener( new EditParameterMouseListener() );
        mSearchEngines.addMouseListener( new PopupMouseListener() );

        // The model must be filled before BuildPanel, because BuildPanel ends by showing this
        // modal dialog and that call blocks until the dialog is hidden.
        PopulateModel();
        BuildPanel();
    }

    private void PopulateModel() {
        IntHashTable settings = Application.GetSearchEngineManager().getDefaultParameters();
        Collection se_list = Application.GetSearchEngineManager().getSearchEngineNames();
        ArrayList<String> list = new ArrayList<String>( se_list );
        ArrayList<SearchEngineRow> data = new ArrayList<SearchEngineRow>();

        Collections.sort( list );
        for ( int i = 0; i < list.size(); i++ ) {
            String name = list.get( i );
            // The row id and the stored-parameter lookup both use the engine name's hashCode, so
            // these ids must match the keys DoOk later saves under and the ids the search engine
            // manager resolves.
            String param = (String) settings.get( name.hashCode() );

            data.add( new SearchEngineRow( name.hashCode(), param ) );
        }
        mModel.SetData( data );
    }

    /**
     * Puts Help on the left and OK and Cancel on the right below the scrolling table, then sizes,
     * centres and shows the dialog.
     */
    private void BuildPanel() {
        JPanel content = (JPanel) getContentPane();

        content.setLayout( new BorderLayout() );
        content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        JPanel np = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        mOK = new JButton( UserInterface.OK_TEXT );
        mCancel = new JButton( UserInterface.CANCEL_TEXT );

        mOK.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ev ) {
                    DoOk();
                }
            }
        );

        mCancel.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ev ) {
                    DoCancel();
                }
            }
        );

        np.add( mOK );
        np.add( Box.createHorizontalStrut( 3 ) );
        np.add( mCancel );

        mHelp = new JButton( UserInterface.HELP_TEXT );
        JPanel sp = new JPanel( new BorderLayout() );

        sp.add( mHelp, BorderLayout.WEST );
        sp.add( np, BorderLayout.EAST );
        sp.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 0 ) );

        content.add( sp, BorderLayout.SOUTH );
        content.add( new CustomScrollPane( mSearchEngines ), BorderLayout.CENTER );

        setSize( 650, 450 );

        setLocationRelativeTo( UserInterface.GetFrame() );

        // Because the dialog is modal, this call, and so the constructor, returns only once OK or
        // Cancel hides it.
        setVisible( true );
    }

    private void DoOk() {
        setVisible( false );

        // A fresh table is built from the rows, so engines whose parameter is blank or was
        // restored to default are left out of what is saved.
        IntHashTable values = new IntHashTable();

        for ( SearchEngineRow line : mModel.mData ) {
            if ( line.hasParameter() ) {
                // Trims before storing; hasParameter has already ensured the trimmed text is
                // non-empty.
                values.put( line.searchEngineId, line.parameter.trim() );
            }
        }
        Application.GetStorage().saveSearchEngineParameters( values );
    }

    private void DoCancel() {
        setVisible( false );
    }

    private void EditListData( SearchEngineRow data ) {
        new EditListDataDialog( data );
    }

    private void RestoreDefaults() {
        int[] sel = mSearchEngines.getSelectedRows();

        // Selected view indices are used directly as mData indices; a null parameter makes the row
        // show as default and keeps it out of DoOk's save, and the change event repaints every
        // row.
        for ( int idx : sel ) {
            ( mModel.mData.get( idx ) ).parameter = null;
        }
        mModel.fireTableDataChanged();
    }

    /**
     * One table row: the engine id, taken from its name's hashCode, and its optional parameter
     * text.
     */
    class SearchEngineRow {
        int searchEngineId;
        String parameter;

        public SearchEngineRow( int id, String param ) {
            searchEngineId = id;
            parameter = param;
        }

        public void setParameter( String str ) {
            parameter = str;
        }

        public String getParameter() {
            return parameter;
        }

        /**
         * Whitespace-only text counts as no parameter, so "  " gives false.
         */
        public boolean hasParameter() {
            return ( parameter != null && parameter.trim().length() > 0 );
        }
    }

    class Model extends AbstractTableModel {
        ArrayList<SearchEngineRow> mData = new ArrayList<SearchEngineRow>();

        @Override
        public Class getColumnClass( int col ) {
            return kColumnClasses[ col ];
        }

        @Override
        public String getColumnName( int col ) {
            return UserInterface.getMessage( kColumnNames[ col ] );
        }

        public int getColumnCount() {
            return kColumnClasses.length;
        }

        public int getRowCount() {
            return mData.size();
        }

        public Object getValueAt( int row, int col ) {
            SearchEngineRow data = mData.get( row );

            switch ( col ) {
                case 0 :
                    return data.searchEngineId;

                case 1 :
                    // The status column is true only when a non-blank parameter is present.
                    return ( data.hasParameter() ? Boolean.TRUE : Boolean.FALSE );

                case 2 :
                    return data.getParameter();
            }

            // Any column index outside 0 to 2 gives null.
            return null;
        }

        /**
         * Replaces all rows with the list's contents and tells the table everything changed.
         */
        public void SetData( ArrayList list ) {
            mData.clear();
            mData.addAll( list );

            fireTableDataChanged();
        }
    }

    class SERenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent( JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column ) {
            Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            Integer se_id = (Integer) value;
            // Looks the engine up by the row's id so the cell shows its display name and icon
            // instead of the number.
            ISearchEngine searchEngine = Application.GetSearchEngineManager().getSearchEngine( se_id );

            setText( searchEngine.GetDisplayName( searchEngine.GetName() ) );
            setIcon( searchEngine.GetImage( searchEngine.GetName() ) );

            return c;
        }
    }

    class DefaultColRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent( JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column ) {
            Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            Boolean is_default = (Boolean) value;

            // Comparing by reference works because getValueAt only returns the Boolean.TRUE and
            // Boolean.FALSE constants; TRUE gets the text under the custom key, FALSE the text
            // under the default-template key.
            if ( is_default == Boolean.TRUE ) {
                setText( UserInterface.getMessage( "pref.pagesetup.custom" ) );
            } else {
                setText( UserInterface.getMessage( "contact.email.default.template.name" ) );
            }
            setHorizontalAlignment( SwingConstants.CENTER );
            return c;
        }
    }

    /**
     * Draws the parameter text with a "..." button at the right edge; the button is only painted,
     * and clicks on it are recognised by EditParameterMouseListener from the pointer's position.
     */
    class ParamaterRenderer extends JPanel implements TableCellRenderer {
        private JLabel mParam;
        private JButton mEdit;
        
        public ParamaterRenderer() {
            super( new BorderLayout() );

            setOpaque( true );

            mEdit = new JButton( "..." );
            
            // On macOS the button gets a light grey line border with a little padding.
            if (SystemInfo.isMac()) {
                mEdit.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(3, 2, 3, 2)));
            }
            mEdit.setMargin( new Insets( 0, 1, 0, 1 ) );
            
            mParam = new JLabel();
            mParam.setOpaque( true );

            add( mEdit, BorderLayout.EAST );
            add( mParam, BorderLayout.CENTER );
        }

        public Component getTableCellRendererComponent( JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column ) {
            String param = (String) value;

            mParam.setText( param );

            // Applies the table's normal or selection colours to both the panel and the label,
            // since the opaque label would otherwise cover the panel's colours.
            if ( isSelected == false ) {
                setForeground( table.getForeground() );
                setBackground( table.getBackground() );
                mParam.setForeground( table.getForeground() );
                mParam.setBackground( table.getBackground() );
            } else {
                setForeground( table.getSelectionForeground() );
                setBackground( table.getSelectionBackground() );
                mParam.setForeground( table.getSelectionForeground() );
                mParam.setBackground( table.getSelectionBackground() );
            }
            //! Remember the edit button width to detect clicks on it.
            mButtonSize = mEdit.getWidth();

            return this;
        }
    }

    class EditParameterMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked( MouseEvent e ) {
            // Only left clicks in the parameter column, index 2, are considered.
            if ( e.getButton() != MouseEvent.BUTTON1 ) {
                return;
            }
            JTable table = (JTable) e.getSource();
            int col = table.columnAtPoint( e.getPoint() );

            if ( col != 2 ) {
                return;
            }

            // A click counts as hitting the edit button when it falls within the last mButtonSize
            // pixels of the table width, which relies on the parameter column being last; for a
            // width of 600 and a button of 24 that means x from 576 up.
            if ( e.getX() >= table.getWidth() - mButtonSize ) {
                int row = table.rowAtPoint( e.getPoint() );
                SearchEngineRow data = mModel.mData.get( row );

                EditListData( data );
            }
        }
    }

    /**
     * isPopupTrigger is checked on click, press and release because platforms differ on which
     * mouse event carries the popup trigger.
     */
    class PopupMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked( MouseEvent e ) {
            showPopupMenu( e );
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            showPopupMenu( e );
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            showPopupMenu( e );
        }

        public void showPopupMenu( MouseEvent e ) {
            if ( e.isPopupTrigger() == false ) {
                return;
            }

            // only show popup when a row is selected
            int col = mSearchEngines.getSelectedRow();
            if ( col == -1 ) {
                return;
            }
            // The menu item runs RestoreDefaults, which clears every selected row, not only the
            // row under the pointer.
            JPopupMenu fieldPopup = new JPopupMenu();
            JMenuItem mi = new JMenuItem( UserInterface.getMessage( "res.def" ) );
            mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed( ActionEvent ev ) {
                        RestoreDefaults();
                    }
                }
            );
            fieldPopup.add( mi );
            fieldPopup.show( e.getComponent(), e.getX(), e.getY() );
        }
    }

    /**
     * Modal editor for one row's parameter that writes into the shared SearchEngineRow, so the
     * table updates at once but nothing is saved until the outer dialog's OK.
     */
    class EditListDataDialog extends EscapeDialog {

        private SearchEngineRow mListData;
        private JTextField mParameter;

        public EditListDataDialog( SearchEngineRow data ) {
            super( SearchEngineQueryEditor.this,
                UserInterface.getMessage(
                    "extra.param" ),
                true
            );

            mListData = data;

            BuildDialog();

        }

        private void BuildDialog() {
            JPanel content = (JPanel) getContentPane();
            JButton bOK = new JButton( UserInterface.OK_TEXT );
            JButton bCancel = new JButton( UserInterface.CANCEL_TEXT );

            bOK.addActionListener(
                new ActionListener() {
                    public void actionPerformed( ActionEvent ev ) {
                        setVisible( false );

                        // Stores the trimmed text, so an emptied field leaves an empty string that
                        // hasParameter treats as no parameter.
                        mListData.parameter = mParameter.getText().trim();

                        mModel.fireTableDataChanged();
                    }
                }
            );

            bCancel.addActionListener(
                new ActionListener() {
                    public void actionPerformed( ActionEvent ev ) {
                        setVisible( false );
                    }
                }
            );

            mParameter = new JTextField();
            // Prefills the field with the row's current parameter.
            mParameter.setText( mListData.getParameter() );

            JPanel buttons = new JPanel( new FlowLayout() );
            buttons.add( bOK );
            buttons.add( bCancel );

            JTextArea query = new JTextArea();
            ISearchEngine se = Application.GetSearchEngineManager().getSearchEngine( Integer.valueOf( mListData.searchEngineId ) );
            // Shows the engine's query URL for a sample domain as a read-only example; if building
            // it throws, the area is left empty.
            try {
                URL url = se.GetQueryURL( "www.domain.com", 0, se.GetName() );

                query.setText( url.toString() );
            }
            catch ( Exception e ) {
            }
            query.setLineWrap( true );
            query.setEditable( false );

            content.setLayout( new BorderLayout( 5, 5 ) );
            content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            JPanel np = new JPanel( new BorderLayout( 5, 5 ) );
            np.add( new JLabel( UserInterface.getMessage( "extra.param" ) + ":" ), BorderLayout.WEST );
            np.add( mParameter, BorderLayout.CENTER );

            JPanel sp = new JPanel( new BorderLayout() );
            sp.add( new JScrollPane( query ), BorderLayout.CENTER );
            String name = se.GetDisplayName( se.GetName() );
            // Prefixes both the window title and the example's border title with the engine's
            // display name.
            this.setTitle( name + " - " + this.getTitle() );

            sp.setBorder( BorderFactory.createTitledBorder( name + " - " + UserInterface.getMessage( "default.query" ) ) );

            content.add( np, BorderLayout.NORTH );
            content.add( sp, BorderLayout.CENTER );
            content.add( buttons, BorderLayout.SOUTH );

            setSize( 400, 300 );

            setLocationRelativeTo( SearchEngineQueryEditor.this );

            // Modal, so the outer constructor call returns only after OK or Cancel hides this
            // dialog.
            setVisible( true );
        }
    }
}
