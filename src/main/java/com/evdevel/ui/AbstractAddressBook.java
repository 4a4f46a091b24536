package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.addressbook.AddressBookStore;
import com.evdevel.util.CyclicComparator;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Base for address book tables with filtering support.
 */
public abstract class AbstractAddressBook
{
	protected JDialog dialog;
	//	holds the table data
	protected JTable table;
	/**
	 * Storage is looked up once, when the instance is created.
	 */
	protected AddressBookStore storage = AbstractApplication.GetApplicationStorage().GetAddressBookStore();
	//	holds only the filtered data
	protected ArrayList filteredData;
	//	holds all the data to be displayed
	protected ArrayList allData;
	protected EntryComparator comparator;
	protected FilterComponent filterPane;
	protected TableData tableData;
	protected static final ResourceBundle resources = AbstractApplication.GetResources();

	/**
	 * Table model over its own row list. Callers can clear or reuse the list they passed, and the
	 * table only changes on the next SetData.
	 */
	public abstract class TableData extends AbstractTableModel
	{
		protected String[] mColumnName;
		protected Class[] mColumnClass;
		protected boolean mAddressBookDialog;
		private ArrayList mData;

		/**
		 * Constructor
		 */
		public TableData( String[] columnName, Class[] columnClass, ArrayList data )
		{
			mColumnName = columnName;
			mColumnClass = columnClass;
			SetData( data );
		}

		/**
		 * Update the data used in the model
		 * @param data
		 */
		public void SetData( ArrayList data )
		{
			// Copies the references rather than keeping the caller's list. refresh() clears
			// filteredData on every run, which would otherwise empty the model.
			if ( mData == null )
				mData = new ArrayList();
			else
				mData.clear();
			mData.addAll( data );
			// Listeners are told on every call, so the table repaints even when the rows are
			// unchanged.
			fireTableDataChanged();
		}

		/**
		 * Get number of columns
		 * @return
		 */
		public int getColumnCount()
		{
			return(mColumnName.length);
		}

		/**
		 * Get number of rows
		 * @return
		 */
		public int getRowCount()
		{
			return( mData.size() );
		}

		/**
		 * Get column names
		 * @param column
		 * @return the column names
		 */
		@Override
		public String getColumnName( int column )
		{
			// Column names are resource keys, resolved each time a name is asked for.
			return(Message.Arg( resources, mColumnName[column] ));
		}

		/**
		 * Get the type for all the values in the column
		 * @param index index of column	
		 * @return
		 */
		@Override
		public Class getColumnClass( int index )
		{
			return(mColumnClass[index]);
		}

		/**
		 * Get object at a particular row
		 * @param row row index 	
		 * @return
		 */
		public Object getObjectAt( int row )
		{
			return( mData.get( row ) );
		}

		/**
		 * Get the value at a particular cell
		 * @param rowIndex row index
		 * @param columnIndex col index
		 * @return
		 */
		public abstract Object getValueAt( int rowIndex, int columnIndex );
	}

	class FilterComponent extends ExtendedFilterPane
	{
		boolean mIsAddressBookDialog;

		/**
		 * Constructor
		 */
		public FilterComponent( ResourceBundle bundle, boolean isAddressBookDialog )
		{
			super( bundle );
			// The sub-criteria menus are hidden on Mac.
			SetSubMenusVisible( !SystemInfo.isMac() );
			mIsAddressBookDialog = isAddressBookDialog;
		}

		/**
		 * Refresh the table
		 */
		@Override
		public void FilterData()
		{
			// Any change in the filter widget rebuilds filteredData and the model.
			refresh();
		}
	}

	/**
	 * Creates the filter panel independent of the address book context
	 * @param isAddressBookDialog whether the address book dialog is being created or not
	 */
	protected JPanel createFilterPanel( String[] name, boolean isAddressBookDialog )
	{
		filterPane = new FilterComponent( resources, isAddressBookDialog );
		// name must hold at least four keys even when name[0] is skipped. Without it, the
		// criterion indexes shift down by one.
		if ( isAddressBookDialog )
			filterPane.AddCriteria( Message.Arg( resources, name[0] ), null );
		filterPane.AddCriteria( Message.Arg( resources, name[1] ), null );
		filterPane.AddCriteria( Message.Arg( resources, name[2] ), null );
		filterPane.AddCriteria( Message.Arg( resources, name[3] ), null );
		filterPane.SetSelectedIndex( 0, 0 );
		return( filterPane );
	}

	/**
	 * Filter the rows according to the search field value
	 */
	public abstract void filterRows();

	/**
	 * Updates the filter using the filter information provided by the filter text field.
	 * filteredData will be populated with the corresponding entries from allData.
	 * Without a filter pane, filteredData is sorted with the comparator.
	 */
	protected void refresh()
	{

		// The list is reused, and the model takes a copy of it each time.
		if ( filteredData == null )
			filteredData = new ArrayList();
		else
			filteredData.clear();

		//no filter panel yet, display all the data, but sorted
		if ( filterPane == null )
		{
			filteredData.addAll( allData );
			Collections.sort( filteredData, comparator );
			tableData.SetData( filteredData );
			return;
		}

		if ( filterPane.GetFilterText().length() == 0 )
		{
			filteredData.addAll( allData );
		}
		else
		{
			// filterRows must fill filteredData, which has already been emptied.
			filterRows();
		}
		tableData.SetData( filteredData );
	}

	/**
	 * Returns true when there is no widget, no value or no filter text. Every mode ignores case
	 * except the regular-expression mode.
	 */
	public static boolean matchesFilter( ExtendedFilterPane filterWidget, String value )
	{
		if ( filterWidget == null || value == null )
		{
			return( true );
		}

		// An unknown sub-criterion index leaves this at true, so every row matches.
		boolean result = true;

		String filterText = filterWidget.GetFilterText();

		if ( filterText == null || filterText.length() == 0 )
		{
			return( true );
		}
		// selected sub criteria
		switch ( filterWidget.GetSelectedSubCriteria() )
		{
			case 0: //contains
				result = (value.toLowerCase().indexOf( filterText.toLowerCase() ) != -1);
				break;

			case 1: //is exactly
				// Trims both sides, so "Ann " exactly matches " ann".
				result = value.toLowerCase().trim().equals( filterText.toLowerCase().trim() );
				break;

			case 2: //starts with
				result = value.toLowerCase().startsWith( filterText.toLowerCase() );
				break;

			case 3: //regular expression
				try
				{
					// Case-sensitive, and the pattern must match the whole value. "an" does not
					// match "Ann", but ".*nn" does.
					result = value.matches( filterText );
				}
				catch ( Exception e )
				{
					// an invalid regular expression matches everything
					return( true );
				}
		} // switch
		return( result );
	}

/**
 * Saves the column widths
 * @param propertyPrefix
 */
	public void saveColumnWidths( String propertyPrefix )
	{
		JTableHeader header = table.getTableHeader();
		final int numColumns = header.getColumnModel().getColumnCount();
		int colIndex;
		int viewColIndex;
		TableColumn column;

		// colIndex is the model index. Each width is stored under prefix + model index, so widths
		// survive column reordering. For example, model column 2 with prefix "ab.col" is saved as
		// "ab.col2".
		for ( colIndex = 0; colIndex < numColumns; colIndex++ )
		{
			viewColIndex = table.convertColumnIndexToView( colIndex );
			column = header.getColumnModel().getColumn( viewColIndex );
			AbstractApplication.GetApplicationStorage().SetInt( 
				propertyPrefix + colIndex, column.getWidth() );
		}
	}

	/**
	 * Comparator of {@link AddressBookEntry}
	 */
	public static abstract class EntryComparator extends CyclicComparator
	{
		/**
		 * Constructs the comparator.
		 */
		public EntryComparator( int radix, int valueOfDigit0,
			int basicDigits, int extendedDigits )
		{
			super( radix, valueOfDigit0, basicDigits, extendedDigits );
		}

		/**
		 * Compare two {@link AddressBookEntry} using the digit
		 * @param one first object to compare
		 * @param two second object to compare
		 * @param digit the digit to be compared
		 * @return the compare result
		 */
		@Override
		public int compareDigit( Object one, Object two, int digit )
		{
			final AddressBookEntry pOne = (AddressBookEntry)one;
			final AddressBookEntry pTwo = (AddressBookEntry)two;

			// Identical references compare equal, and null sorts before any entry.
			if ( pOne == pTwo )
				return( 0 );
			else if ( pOne == null )
				return( -1 );
			else if ( pTwo == null )
				return( +1 );
			else
			{
				return compareEntries( pOne, pTwo, digit );
			}
		}

		/**
		 * Only ever receives two non-null, distinct entries.
		 */
		public abstract int compareEntries( AddressBookEntry one, AddressBookEntry two, int digit );
	} // of class EntryComparator
}
