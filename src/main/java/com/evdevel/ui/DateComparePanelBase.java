package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.DateCondition;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

/**
 * Creates the combo boxes for date and compare date values. Manages the combo boxes's models by setting and
 * populating them.
 */
public abstract class DateComparePanelBase extends PanelModel
{
	/**
	 * Stands for "no date". Selections that would be null are mapped to this value, so
	 * selectedDate and compareDate are never null.
	 */
	public static final DataRangeFilter EMPTY_VALUE = new DataRangeFilter(-1,false);
	
	protected boolean loaded;
	
	protected DataRangeFilter selectedDate = EMPTY_VALUE;
	
	protected DataRangeFilter compareDate = EMPTY_VALUE;
	
	/**
	 * This variable is true if a date has been selected from outside and the selection must be kept when the date options are reset. If
	 * the conditions for keeping the selection are not fulfilled there will be no other selection than first item in the
	 * combo or none if there are no items.
	 */
	protected boolean selectionPending = false;
	
	/**
	 * The resource bundle which contains the messages.
	 */
	private ResourceBundle messages;
	/**
	 * True if the combo box listeners are enabled, false otherwise.
	 */
	protected boolean listenersEnabled = true;
	
	protected JComboBox dateCombo;
	protected DateListModel dateModel;
	
	protected JComboBox compareCombo;
	protected DateListModel compareModel;
	
	private ItemListener dateListener;
	
	private ItemListener compareListener;
	
	/**
	 * This must be the owner of the model.
	 * @param panel
	 */
	public DateComparePanelBase(ToolPanelBase panel)
	{
		super(panel);
		messages = AbstractApplication.getResourceBundle();
	}
	public boolean isLoaded()
	{
		return loaded;
	}
	public DataRangeFilter getSelectedDate()
	{
		return selectedDate;	
	}
	public DataRangeFilter getCompareDate()
	{
		return compareDate;
	}
	protected void repaintCombos()
	{
		if(dateCombo == null || compareCombo == null)
		{
			return;
		}
		dateCombo.repaint();
		compareCombo.repaint();
	}
	
	@Override
	protected void buildComponents()
	{
		componentPanel = new JPanel(new WrapLayout(FlowLayout.RIGHT,5,2));
		// Built from a null vector, so this model holds only EMPTY_VALUE. The first setDateOptions
		// call therefore always counts as changed data.
		dateModel = new DateListModel(null,false,true);
		dateCombo = new JCombo(dateModel);
		dateCombo.addKeyListener(new ComboKeyRepainter(dateCombo));
		compareModel = new DateListModel(null,true,true);
		compareCombo = new JCombo(compareModel);
		compareCombo.addKeyListener(new ComboKeyRepainter(compareCombo));
		
		if(SystemInfo.isWindowsVista())
		{
			dateCombo.setFocusable(false);
			compareCombo.setFocusable(false);
		}
		
		JPanel compare = new JPanel(new BorderLayout());
		compare.add(new JLabel(Message.Arg(messages,"compare.to")),BorderLayout.WEST);
		compare.add(compareCombo,BorderLayout.EAST);
		
		JPanel date = new JPanel(new BorderLayout());
		date.add(new JLabel(Message.Arg(messages,"date")+":"),BorderLayout.WEST);
		date.add(dateCombo,BorderLayout.EAST);
		
		componentPanel.add(compare);
		componentPanel.add(date);
		
		dateListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				// Only SELECTED events count, so deselecting the old item does nothing. Listeners
				// are off while models are replaced in code.
				if(event.getStateChange() == ItemEvent.SELECTED && listenersEnabled)
				{
					DataRangeFilter value = (DataRangeFilter)dateCombo.getSelectedItem();
					selectedDate = value == null ? EMPTY_VALUE : value;
					// A new date rebuilds the compare list, which also reselects its first item
					// and applies the condition.
					updateCompareOptions();
				}
			}
		};
		compareListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				if(event.getStateChange() == ItemEvent.SELECTED && listenersEnabled)
				{
					if(!listenersEnabled)
					{
						return;
					}
					onCompareSelected();
				}
			}
		};
		
		dateCombo.addItemListener(dateListener);
		compareCombo.addItemListener(compareListener);
	}
	protected void onCompareSelected()
	{
		DataRangeFilter value = (DataRangeFilter)compareCombo.getSelectedItem();
		compareDate = value == null ? EMPTY_VALUE : value;
		
		notifyChanged();
	}
	private void notifyChanged()
	{
		DateCondition dcon;
		if(listenersEnabled)
		{
			dcon = new DateCondition(0);
			
			dcon.setDate(selectedDate);
			dcon.setCompareDate(compareDate);
			applyCondition(dcon);
		}
	}
	/**
	 * This method must set enabled or disabled the listeners attached to the combo boxes for selecting the date/compare date field.
	 * @param enable
	 */
	public void setListenersEnabled(boolean enable)
	{
		listenersEnabled = enable;
	}
	
	/**
	 * Resets the date vector, the selected date and compare date combo boxes model.
	 * @param values The set of DataRangeFilter contained in a vector.
	 */
	public synchronized void setDateOptions(Vector values)
	{
		// Marked loaded on the first call even when the combos are not built yet.
		if(!loaded)
		{
			loaded = true;
		}
		if(dateCombo == null || compareCombo == null)
		{
			return;
		}
		
		// disabling the listeners
		listenersEnabled = false;
	
		if(values != null)
		{
			// Sorts the caller's vector in place, highest first.
			Collections.sort(values, new DescendingComparator());
		}
		
		boolean dataChanged = false;
		// Data counts as changed when the old list held only the placeholder, when values is null,
		// or when the two lists differ as sets. Order and duplicates are ignored.
		if(dateModel != null && dateModel.items != null && (dateModel.items.contains(EMPTY_VALUE) || values == null || !dateModel.items.containsAll(values) 
				|| !values.containsAll(dateModel.items)))
		{
			dataChanged = true;
		}
		
		dateModel = new DateListModel(values,false,true);
		dateCombo.setModel(dateModel);
		
		// With no current date, the first (highest) item is selected, or nothing when the list is
		// empty.
		if(selectedDate.compareTo(EMPTY_VALUE) == 0)
		{
			Vector v = dateModel.items;
			if(v != null && v.size() != 0)
			{
				selectedDate = (DataRangeFilter)v.elementAt(0);
				dateCombo.setSelectedItem(selectedDate);
			}
			else
			{
				dateCombo.setSelectedIndex(-1);
			}
		}
		else
		{
			// An explicit selection survives changed data only while it is pending and still in
			// the new list. Otherwise the first item is selected.
			if(dataChanged && (!selectionPending || selectedDate.compareTo(EMPTY_VALUE) == 0 || !dateModel.items.contains(selectedDate)))
			{
				dateCombo.setSelectedIndex(dateCombo.getItemCount() > 0 ? 0 : -1);
				if(dateCombo.getItemCount() > 0)
				{
					selectedDate = (DataRangeFilter)dateCombo.getSelectedItem();
				}
			}
			else
			{
				dateCombo.setSelectedItem(selectedDate);
			}
		}
		// Read back from the combo because the model turns values it does not contain into null,
		// which maps to EMPTY_VALUE.
		Object obj = dateCombo.getSelectedItem();
		selectedDate = obj == null ? EMPTY_VALUE : (DataRangeFilter)obj;
		
		// A pending selection is honored by one reload only.
		selectionPending = false;
		
		// enabling the listeners again
		listenersEnabled = true;
		// Runs after the listeners are back on, so the compare list and the condition follow the
		// new date.
		updateCompareOptions();
	}
	/**
	 * Checks if the date combo box has the selection on the first element.
	 * @return true if the first element is selected
	 */
	public boolean isFirstDate()
	{
		return dateCombo.getSelectedIndex() == 0;
	}
	/**
	 * Sets the selection on the value indicated by "selected" variable and marks the selection as pending.
	 * @param selected The date value to be selected in date combo.
	 * @param rebuildDataSource Not used.
	 */
	public void setSelectedDate(DataRangeFilter selected, boolean rebuildDataSource)
	{
		// selectedDate keeps the given value even if the combo cannot select it yet. The pending
		// flag lets the next setDateOptions restore it.
		selectedDate = selected == null ? EMPTY_VALUE : selected;
		dateCombo.setSelectedItem(selectedDate);

		selectionPending = true;
	}
	/**
	 * Sets the selection of the compare combo and marks the selection as pending.
	 * @param compareTo The date value to be selected for compare date.
	 */
	public void setCompareDate(DataRangeFilter compareTo, boolean rebuildDataSource)
	{
		compareDate = compareTo == null ? EMPTY_VALUE : compareTo;
		compareCombo.setSelectedItem(compareDate);
		selectionPending = true;
	}
	/**
	 * Sets the value selected in the date and compare combo boxes to empty value.
	 */
	public void resetSelection()
	{
		selectedDate = EMPTY_VALUE;
		compareDate = EMPTY_VALUE;
		selectionPending = false;
	}

	/**
	 * Returns the values which follow the given element, or null if the element is not among the values.
	 */
	protected Vector getItemsFrom(Vector allValues, Object myElement)
	{
		// Returns the elements after the first one equal to myElement, without it. For example,
		// [d3, d2, d1] with d2 gives [d1], and the last element gives an empty vector.
		if(allValues == null || allValues.size() == 0 || !allValues.contains(myElement))
		{
			return null;
		}
		
		int n  = allValues.size();
		Vector resultValues = new Vector();
		
		boolean foundSelected = false;
		int i=0;
		while(i < n && !foundSelected)
		{
			if(allValues.get(i).equals(myElement))
			{
				foundSelected = true;
			}
			i++;
		}
		if(foundSelected)
		{
			for(int j=i;j<n;j++)
			{
				resultValues.add(allValues.get(j));
			}
		}
		return resultValues;
	}
	public void updateCompareOptions()
	{
		if(dateModel.items == null || dateModel.items.size() == 0)
		{
			return;
		}
		// The compare list offers only dates after the selected one, which are lower in the
		// descending order.
		listenersEnabled = false;
		Vector subModelElements;
		if(selectedDate.equals(EMPTY_VALUE))
		{
			subModelElements = null;
		}
		else
		{
			subModelElements = getItemsFrom(dateModel.items, selectedDate);
		}
		if(subModelElements == null || subModelElements.size() == 0)
		{
			if(subModelElements == null)
			{
				subModelElements = new Vector();
			}
			// With nothing to compare against, the placeholder is the only item and index 0
			// selects it.
			if(!subModelElements.contains(EMPTY_VALUE))
			{
				subModelElements.add(EMPTY_VALUE);
			}
			compareModel = new DateListModel(subModelElements,true,false);
			compareCombo.setModel(compareModel);
			compareCombo.setSelectedIndex(0);
		}
		else
		{
			// addNone appends EMPTY_VALUE at the end, so index 0 selects the first real compare
			// date.
			compareModel = new DateListModel(subModelElements,true,false);
			compareCombo.setModel(compareModel);
			compareCombo.setSelectedIndex(0);
		}
		
		Object obj = compareCombo.getSelectedItem();
		compareDate = obj == null ? EMPTY_VALUE : (DataRangeFilter)obj;
		listenersEnabled = true;
		// Called once, after both dates are settled.
		notifyChanged();
	}
	static class ComboKeyRepainter extends KeyAdapter
	{
	    private JComponent component;
	    public ComboKeyRepainter(JComponent c)
	    {
	    	component = c;
	    }
	    @Override
	    public void keyReleased(KeyEvent e)
	    {
	        // Repaints the combo after each key release.
	        if(component != null)
	        {
	        	component.repaint();
	        }
	    }
	}
		
	public static class AscendingComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// Both arguments must be DataRangeFilter.
			return ((DataRangeFilter)o1).compareTo(o2);
		}
	}
	public static class DescendingComparator implements Comparator
	{

		public int compare(Object o1, Object o2)
		{
			// Negating compareTo reverses the order, putting the highest date first.
			return -1 * ((DataRangeFilter)o1).compareTo(o2);
		}
		
	}
	/**
	 * A List Model which implements ComboBoxModel that represents DataRangeFilter elements;
	 */
	public static class DateListModel implements ComboBoxModel
	{
		/**
		 * Internal vector of DataRangeFilter objects.
		 */
		public Vector items;
		private Object selectedItem;
		
		/**
		 * @param data A vector of data to be added as elements in the combo box model. It can be null.
		 * @param addNone If this parameter is true the empty value is added when missing; otherwise it is added only
		 * when there are no items.
		 * @param copyData Indicates if the data should be copied before adding it to the combo model internal items.
		 */
		public DateListModel(Vector data, boolean addNone, boolean copyData)
		{
			// With copyData false, the caller's vector becomes the model's own, and the
			// placeholder may be added to it.
			items = data == null ? new Vector() : (copyData ? new Vector(data) : data); 
			if(addNone ? !items.contains(EMPTY_VALUE) : items.size() == 0)
			{
				items.add(EMPTY_VALUE);
				// The placeholder is preselected only when it is the only item. Otherwise the
				// model starts with no selection.
				if(items.size() == 1)
				{
					selectedItem = EMPTY_VALUE;
				}
			}
		}
		public Object getSelectedItem()
		{
			return selectedItem;
	    }
	    public void setSelectedItem(Object anItem)
	    {
    		// Values not in the list clear the selection to null.
    		this.selectedItem = items.indexOf(anItem) > -1 ? anItem : null;
	    }
	    public int getSize()
	    {
	    	return items.size();
	    	}
	    public Object getElementAt(int index)
	    {
	    	return items.elementAt(index);
	    	}
	    /**
	     * Listeners are not kept, so the model never reports changes. A new model has to be set
	     * for item changes to show.
	     */
	    public void addListDataListener(ListDataListener l)
	    {
	    	}
	    public void removeListDataListener(ListDataListener l)
	    {
	    	}
	}
}
