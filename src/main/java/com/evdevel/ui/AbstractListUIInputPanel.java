package com.evdevel.ui;

import com.evdevel.data.InputData;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.ListSearchPane;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.KeyUtils;
import com.evdevel.util.Message;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * EN: Control with support for selection of items from a list control.
 * It can handle any number of selected items.
 * 
 * RO: Un control cu suport pentru selectia de elemente intr-un control de tip lista.
 * Poate sa gestioneze orice numar de elemente selectate.
 */
public abstract class AbstractListUIInputPanel extends AbstractInputPanel
{
	protected Vector allItems;
	protected Vector filteredItems; 
	protected ExtendedJList list;
	protected JPanel topPanel;
	protected JLabel titleLabel;
	protected JButton pickButton;

	// EN: pane to enable searching through the list
	// RO: panou ce permite filtrarea elementelor din lista
	protected ListSearchPane searchPane;
	protected JPanel bottomPanel;
	protected JPanel panel;

	protected boolean doubleClickEnabled;

	protected Image backgroundImage;

	protected ListSelectionListener selectionListener;
	
	protected JButton selectAllButton;
	private boolean showSelectAll = false;
	private boolean inputEnabled = true;

	private boolean modified;
	protected ResourceBundle resourceBundle;

	public AbstractListUIInputPanel(ToolPanelBase textPanel, ResourceBundle resourceBundle, boolean useSelectAll)
	{
        super(textPanel);
        this.resourceBundle=resourceBundle;
		filteredItems = new Vector();
		// EN: control initialization
		// RO: rezolva personalizarea controlului
		list = new ExtendedJList();
		
		// EN: add mouse listener to detect context menu activation
		// RO:actionare popup meniu contextual
		MouseHandler handler = new MouseHandler();
		list.addMouseListener(handler);

		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.doubleClickEnabled = true;
		searchPane=new SearchComponent(resourceBundle);
		this.showSelectAll=useSelectAll;
	}

	public boolean isDone()
	{
		return modified;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public JPanel createPanel(String title, Image backgroundImage, Icon icon)
	{
		return createPanel(title, null, backgroundImage, icon);
	}
		
	// EN: used to set a background image for the panel, as well as a cell renderer
	// that will allow for painting the background image
	public JPanel createPanel(String title, ListCellRenderer currentRenderer, Image backgroundImage, Icon icon)
	{
		this.backgroundImage = backgroundImage;
		// The panel is built only on the first call. Later calls return the same panel and ignore
		// title, renderer and icon.
		if (panel == null) 
			buildPanel(title, currentRenderer, icon);
		return panel;
	}
	

	public JList getList()
	{
		return list;
	}
		
	// EN: clear selected list options
	// RO: elimina selectia listei de optiuni
	public final void clearSelection()
	{
		list.clearSelection();
	}


	protected String getButtonToolTip() 
	{
		if(pickButton != null)
		{	return pickButton.getToolTipText();
		}
		return null;
	}
	
	protected void setButtonToolTip(String value) 
	{
		if(pickButton != null)
		{	pickButton.setToolTipText(value);
		}
	}

	private void buildPanel(String title, ListCellRenderer currentRenderer, Icon icon) 
	{
		panel = new JPanel(new BorderLayout());
        panel.setFocusable(false);
		if (currentRenderer != null) 
			list.setCellRenderer(currentRenderer);
		
		JScrollPane scrollPane = new CustomScrollPane(list, backgroundImage);
		
		list.addListSelectionListener
		(
				// EN: add an listener on the list
				// when selection is changed, the scrollpane will be repainted as well
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						scrollPane.repaint();
					}
				}
		);
		// The scroll pane and its bars never take keyboard focus.
		scrollPane.setFocusable(false);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		scrollPane.getHorizontalScrollBar().setFocusable(false);

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		titleLabel = new JLabel(title);
		titleLabel.setIcon(icon);
		titleLabel.setBorder(BorderFactory.createEmptyBorder());
		ColorChooser.applyColors(titleLabel, list);
		titleLabel.setBorder( // EN: This ultimate border allows displaying a raised border for the title
				// but in the same time to keep values for margins
				BorderFactory.createCompoundBorder(
						SingleBevelBorder.CreateRaised(), // on the outside
						BorderFactory.createEmptyBorder(3, 5, 3, 3) // on the inside
						)
				);

				topPanel.add(titleLabel, BorderLayout.CENTER);
				java.net.URL pickUrl = ClassLoader
                        .getSystemResource("com/evdevel/ui/images/pick.png");
				pickButton = new JButton(new ImageIcon(pickUrl));
				pickButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				    BorderFactory.createEmptyBorder(0, 2, 0, 2)));
				pickButton.setMargin(AbstractUserInterface.getDefaultInsets());
				pickButton.setFocusable(false);
				pickButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onPick();
					}
				});
				
				// The select-all button exists only when the constructor was given useSelectAll.
				if (showSelectAll)
				{
					selectAllButton=new JButton(IconSet.selectAllIcon);
					selectAllButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
						BorderFactory.createEmptyBorder(0, 2, 0, 2)));
					selectAllButton.setFocusable(false);
					selectAllButton.setToolTipText(Message.Arg(resourceBundle, "sel.all"));
					selectAllButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							onSelectAll();
						}
					});
				}
				
				// createButtonPanel relies on pickButton and selectAllButton already being created
				// above.
				searchPane.AddKeyListener(new KeyHandler());
				topPanel.add(createButtonPanel(), BorderLayout.EAST);
				panel.add(topPanel, BorderLayout.NORTH);
				panel.add(scrollPane, BorderLayout.CENTER);
	}



	protected JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(pickButton, BorderLayout.CENTER);
		if (selectAllButton!=null)
			buttonPanel.add(selectAllButton, BorderLayout.EAST);
		JButton searchButton=searchPane.GetShowSearchButton();
		searchButton.setMargin(AbstractUserInterface.getDefaultInsets());
		buttonPanel.add(searchButton, BorderLayout.WEST);
		return buttonPanel;
	}

	// EN: input data is re-established on this component
	// RO: restabileste datele deja existente
	public synchronized void applyData(InputData data) 
	{ 
		// While input is disabled, incoming data is ignored.
		if (!inputEnabled)
			return;

		if (list.IsPopupEnabled())
			setInput(data);
		else
			setInput(data);
	}


	public synchronized void applyEmptyData()
	{
		applyData(new InputData());
	}
	
	public void setInputEnabled(boolean inputEnabled)
	{
		this.inputEnabled=inputEnabled;
	}
	
	public boolean isInputEnabled()
	{
		return inputEnabled;
	}

	/**
	 * Once set, modified is never cleared, so isDone stays true after the first change.
	 */
	public void markModified()
	{
		if (filteredItems == null)
			return;
		
		if (!modified)
		{
			modified = true;
		}
		
		list.repaint();
	}
		
	
	public void clearItems()
	{
		if (filteredItems!=null)
			filteredItems.clear();
		else
			filteredItems = new Vector();
	}

	/**
	 * Only allItems is replaced. The displayed list changes at the next filter pass. A null
	 * collection leaves allItems empty.
	 */
	public void setItems(Collection items)
	{
		if (allItems != null)
			allItems.clear();
		else 
			allItems = new Vector();
		
		if (items != null)
			allItems.addAll(items);
	}
		
	public void addItem(Object item)
	{
		filteredItems.addElement(item);
	}
	
	// EN: mark the selected item, the one that was chosen by user for
	// this input panel
	public void setSelectedItem(Object item)
	{
		// A null item selects the first row if the list has any rows. Otherwise the item is
		// selected by equality and scrolled into view.
		if (item == null)
		{
			if (list.getModel().getSize() > 0)
				list.setSelectedIndex(0);
		}
		else
			list.setSelectedValue(item, true);
	}

	@Override
    public void bindInput(InputData data)
	{
	}

	/** The component the search pane takes the place of: the title label. */
	protected JComponent getFocusComponent()
	{
		return titleLabel;
	}
	
	// EN: abstract methods for the management of different actions
	// RO: metode abstracte ce gestioneaza diverse actiuni
	public abstract void validateData(InputData data);
	public abstract void onPick();
	
		public void onSelectAll()
	{
	}
	
	public void setDoubleClickEnabled(boolean value)
	{
		doubleClickEnabled = value;
	}
	
	public boolean isDoubleClickEnabled()
	{
		return doubleClickEnabled;
	}
	
	public abstract void onDoubleClick();

	public abstract JPopupMenu createPopupMenu();
	
	private class MouseHandler extends PopupMouseAdapter 
	{
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			// Any click count above one counts, so a triple click also runs onDoubleClick.
			if (e.getClickCount() > 1 && doubleClickEnabled) 
			{
				onDoubleClick();
			}
		}


		@Override
		public void handlePopupTrigger(MouseEvent e)
		{
			if (e.isPopupTrigger()) 
			{
				// For events with id -1, the row under the pointer is not selected, so the menu
				// acts on the current selection.
				if (e.getID() != -1)
				{
					// The row under the pointer is selected before the menu is created, so the
					// menu acts on that row.
					int index = list.locationToIndex(e.getPoint());
					list.setSelectedIndex(index);
				}
				JPopupMenu contextMenu = createPopupMenu();
				contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public class SearchComponent extends ListSearchPane
	{
		public SearchComponent(ResourceBundle resourceBundle)
        {
	        super(resourceBundle);
        }

		@Override
        public void InitializeComponents()
        {
	        super.InitializeComponents();
	        mFilterOnEnter=true;
        }

		@Override
		public void RemoveSearchPanel()
		{
			// The filter is applied before the search pane is swapped out. Both components share
			// the CENTER slot of topPanel, so one must be removed before the other is added.
			SetSelectionByCriteria();
			topPanel.remove(searchPane);
			topPanel.add(AbstractListUIInputPanel.this.getFocusComponent(), BorderLayout.CENTER);
			// revalidate is needed after adding or removing children, or the new layout is not
			// shown.
			panel.revalidate();
			panel.repaint();
			// The popup flag is true only while the search pane is shown.
			list.SetPopupEnabled(false);
		}
		
		@Override
		public void ShowSearchPanel()
		{
			SetSelectionByCriteria();
			topPanel.remove(AbstractListUIInputPanel.this.getFocusComponent());
			topPanel.add(searchPane, BorderLayout.CENTER);
			panel.revalidate();
			panel.repaint();
			list.SetPopupEnabled(true);
		}
		
		// EN: filter the list based on the criteria set from the filter lookup textBox component
		// and select again the items that were previously selected
		// RO: filtreaza lista pe baza criteriului de cautare setat din controlul de cautare
		// si reselecteaza elementele selectate anterior
		@Override
		public void SetSelectionByCriteria()
		{
			String criteria = GetText();
			
			// EN: if there is no criteria and the list already shows all items, nothing to apply
			// RO: fara criteriu si cu toate elementele afisate se renunta la filtrare
			if ((criteria == null || criteria.length() == 0) && 
					allItems != null && allItems.size() == filteredItems.size())
				return;
			
			Object[] selectedValues = list.getSelectedValues();
			
			filteredItems.clear();
			// EN: apply the filter
			// RO: filtreaza datele stocate
			if (allItems != null)
				FilterListData(criteria);
			list.repaint();
			// The list gets its own copy of filteredItems, because that vector is cleared and
			// refilled on every filter pass.
			list.setListData(new Vector(filteredItems));
			SetSelected(selectedValues);
			// EN: ensure index is visible - needed for scrolling
			// RO: ma asigur ca elemente selectate sunt visibile, necesar la scrolling
			list.ensureIndexIsVisible(list.getSelectedIndex());
			
		}
		
		/**
		 * A null or empty criteria keeps every item. Otherwise an item is kept when its lowercased
		 * toString() contains the lowercased criteria. Kept items are added to filteredItems in allItems
		 * order.
		 */
		protected void FilterListData(String criteria)
		{
			for (int i = 0; i < allItems.size(); i++)
			{
				Object item = allItems.get(i);

				if (criteria == null || criteria.length() == 0 || 
						(item.toString().toLowerCase().indexOf(criteria.toLowerCase()) >= 0))
				{
					addItem(item);
				}
			}
		}
		
		/**
		 * Values no longer in filteredItems are dropped. For example, if "b" and "d" were selected
		 * and the filtered list is ["a", "d"], only index 1 is selected.
		 */
		private void SetSelected(Object[] selectedValues)
		{
			if (selectedValues == null)
				return;

			ArrayList intsOfSelected = new ArrayList();

			for (int i = 0; i < selectedValues.length; i++)
			{
				int idx = filteredItems.indexOf(selectedValues[i]);
				if (idx != -1)
				{
					intsOfSelected.add(Integer.valueOf(idx));
				}
			}

			int[] indexes = new int[intsOfSelected.size()];

			int i = 0;
			for (Iterator it = intsOfSelected.iterator(); it.hasNext();)
			{
				Integer index = (Integer) it.next();
				indexes[i++] = index.intValue();
			}

			list.setSelectedIndices(indexes);
		}

		@Override
		public void SelectItem()
		{
			// EN: mark the selected item, the one that was chosen by user for
			// this input panel
			int[] selectedIndices = list.getSelectedIndices();
			
			list.setListData(new Vector(filteredItems));
			list.setSelectedIndices(selectedIndices);
			list.SetPopupEnabled(false);
		}

		@Override
		protected void KeyPressed(KeyEvent e)
		{
			if (KeyUtils.isIgnoredKey(e.getKeyCode()))
			{
				return;
			}
			// Escape and Enter stop the pending keyPressed listener. Enter filters at once, since
			// mFilterOnEnter is set in InitializeComponents.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				if (keyPressed != null)
					keyPressed.stop();
				return;
			}
			else if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				if (mFilterOnEnter)
				{
					SetClearButton();
					FilterData();
				}

				if (keyPressed != null)
					keyPressed.stop();
				return;
			}

			// Any other key starts the keyPressed listener or restarts it if still active, so
			// filtering waits for a pause in typing.
			if (keyPressed == null)
			{
				startListener();
			}
			else if (keyPressed.getActiveCount() > 0)
			{
				keyPressed.restart();
			}
			else
			{
				startListener();
			}
		}
	}
	
	/**
	 * Attached to the search pane, so the arrow keys move the list selection while the search
	 * field has the keyboard.
	 */
	class KeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			final int emptyModel = 0;

			if (list.getModel().getSize() <= emptyModel)
			{
				return;
			}

			// Down stops at the last row. With no selection it goes to the first row.
			if (e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				if (list.getSelectedIndex() != (list.getModel().getSize() - 1))
				{
					if (list.getSelectedIndex() < 0)
						list.setSelectedIndex(0);
					else
						list.setSelectedIndex(list.getSelectedIndex() + 1);
				}
			}

			// Up stops at the first row. With no selection it also goes to the first row.
			if (e.getKeyCode() == KeyEvent.VK_UP)
			{
				if (list.getSelectedIndex() > 0)
					list.setSelectedIndex(list.getSelectedIndex() - 1);
				else
					list.setSelectedIndex(0);
			}

			if (list.getSelectedIndex() < 0)
			{
				return;
			}

			// Reselecting by value with scrolling keeps the chosen row in view.
			Object obj = list.getModel().getElementAt(list.getSelectedIndex());
			if (obj != null)
				list.setSelectedValue(obj, true);
		}
	}

	public static class ExtendedJList extends JList
	{
		private boolean mIsPopupEnabled  = false;

		public ExtendedJList()
		{
			super();
			// The list is not opaque, so anything painted behind its cells stays visible.
			setOpaque(false);
			mIsPopupEnabled = false;
		}

		public ExtendedJList(ListModel dataModel)
		{
			super(dataModel);
			setOpaque(false);
			mIsPopupEnabled = false;
		}

		public void SetPopupEnabled(boolean value)
		{
			mIsPopupEnabled = value;
		}

		public boolean IsPopupEnabled()
		{
			return mIsPopupEnabled;
		}
		
		/**
		 * Every index selection also scrolls that row into view.
		 */
		@Override
		public void setSelectedIndex(int index)
		{
			super.setSelectedIndex(index);
			ensureIndexIsVisible(index);
		}
	}

}
