/*
 * Builds a wizard page where the user ticks which of the project's search engines an update should
 * use, then writes the ticked names back into a TemplateSettings item list. The constructor turns
 * the project's engine ids into names, sorts them and fills two vectors of independent EngineItem
 * copies. The list, its mouse listener and the bulk buttons edit displayItems, while Finish reads
 * only engineItems. copyFromDisplay commits display edits into engineItems and copyToDisplay
 * resets the display from it, so ticks reach the settings only if copyFromDisplay runs before
 * Finish.
 */
package com.evdevel.linkmanager.ui.wizard.update;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class UpdateFromSearchEngines implements WizardPage2
{
	private TemplateSettings engineSettings;
	private JPanel panel;
	/**
	 * Committed selection state read by Finish; its objects are separate from those in
	 * displayItems.
	 */
	private Vector engineItems;
	private JList engineList;
	/**
	 * Working selection state that the list shows and toggles.
	 */
	private Vector displayItems;

	//Tratament in cazul in care nu e niciun SE selectat:
	//- ma uit a vedea daca exista vreun SE in lista in care se face update
	//- daca nu exista marchez tooti din lista drept selectati
	private Project project;

	public UpdateFromSearchEngines(Project a_project, TemplateSettings settings, UpdateStepPanel theStep)
	{
		project = a_project;

		// With no project, the page falls back to the project named "demo", so the engine lookup
		// below has a project to read from.
		if (project == null) project = Project.getOrCreate ("demo");

		engineSettings = settings;

		Vector inputList = (project.getDatabase()).getSearchEngineIds();

		ArrayList displayList = new ArrayList();
		boolean isSetProjectEngines = false;
		int selectedEngines = 0;
		// Maps each stored engine id to its name and counts how many names are already in the
		// settings list; ids the manager cannot name are left off the page.
		for (int i = 0; i < inputList.size(); ++i)
		{
			String iItem = (String) inputList.elementAt(i);
			String engineName = Application.GetSearchEngineManager().getEngineName (iItem);
			selectedEngines += (engineSettings.getItemList().contains(engineName))? 1:0;
			if (engineName != null)
				displayList.add(engineName);
		}
		Collections.sort (displayList);

		engineItems = new Vector();
		displayItems = new Vector();
		// When none of the project's engines is in the settings list but there is at least one
		// engine, every row starts ticked. For example, project engines A and B with settings
		// holding only C give a count of 0 and a size of 2, so both rows start ticked. With no
		// engines the flag stays false and the list is empty.
		isSetProjectEngines = (selectedEngines == 0 && displayList.size() > 0) ? true : false;

		Iterator it = displayList.iterator();
		while (it.hasNext())
		{
			String iItem = (String)it.next();
			boolean isSelected = engineSettings.getItemList().contains (iItem);
			// Separate objects go into each vector, so toggling a display row leaves engineItems
			// unchanged until copyFromDisplay.
			engineItems.add (new EngineItem (iItem, isSetProjectEngines ? true : isSelected));
			displayItems.add (new EngineItem (iItem, isSetProjectEngines ? true : isSelected));
		}
	}

	/**
	 * The page never blocks finishing; the not-ready message, title and dialog type below are just
	 * empty values.
	 */
	public boolean IsReadyToFinish()
	{
		return true;
	}

	public Object GetNotReadyMssage()
	{
		return "";
	}

	public String GetNotReadyMessageTitle()
	{
		return "";
	}

	public int GetNotReadyDialogType()
	{
		return 0;
	}

	/**
	 * Replaces the settings' item list with the names of ticked engineItems in sorted order, e.g.
	 * A ticked, B not, C ticked gives [A, C]; an all-unticked page stores an empty list. It always
	 * reports success.
	 */
	public boolean Finish()
	{
		Vector list = new Vector();
		for (int i = 0; i < engineItems.size(); ++i)
		{
			EngineItem item = (EngineItem)engineItems.elementAt(i);
			if (!item.isSelected()) continue;
			list.add(item.getEngineName());
		}
		engineSettings.setItems(list);
		return true;
	}

	public void Initiate()
	{
	}

	/**
	 * Builds the panel on the first call and returns the same one afterwards. Later calls only
	 * clear the JList's own selection highlight and repaint, because ticks live in EngineItem
	 * flags, not in the list selection.
	 */
	public JPanel GetPanel()
	{
		if (panel == null)
		{
			panel = new JPanel(new BorderLayout());

			engineList = new JList (displayItems);
			engineList.setCellRenderer (new ListRenderer());
			engineList.addMouseListener (new ItemClickListener());

			JPanel body = new JPanel(new BorderLayout());
			CustomScrollPane scrollPane = new CustomScrollPane (engineList);

			body.add(scrollPane, BorderLayout.CENTER);
			body.setBorder (BorderFactory.createEmptyBorder (2, 2, 2, 2));

			panel.add (createButtonPanel(), BorderLayout.NORTH);
			panel.add(body, BorderLayout.CENTER);

			panel.setBorder(BorderFactory.createTitledBorder (Message.Arg (Application.getResources(), "select.ses")));
		}
		else
		{
			engineList.clearSelection();
			engineList.repaint();
		}

		return panel;
	}

	/**
	 * Replaces engineItems with fresh copies of the display rows, committing the user's ticks for
	 * Finish.
	 */
	public void copyFromDisplay()
	{
		engineItems = new Vector();
		for (int i = 0; i < displayItems.size(); ++i)
		engineItems.add (new EngineItem ((EngineItem)displayItems.get (i)));
	}

	/**
	 * Replaces displayItems with fresh copies of engineItems, discarding any uncommitted ticks.
	 */
	public void copyToDisplay()
	{
		displayItems = new Vector();
		for (int i = 0; i < engineItems.size(); ++i)
			displayItems.add (new EngineItem ((EngineItem)engineItems.get (i)));
	}

	public String GetTabTitle()
	{
		return Message.Arg (Application.getResources(), "update.from.ses");
	}

	public Icon GetIcon()
	{
		return null;
	}

	public String GetDescription()
	{
		return null;
	}

	private JPanel createButtonPanel()
	{
		JPanel outerPanel = new JPanel (new BorderLayout());

		JButton selectAllButton = new JButton (Application.getResources().getString ("select.all"));
		JButton deselectAllButton = new JButton (Application.getResources().getString ("deselect.all"));
		JButton invertButton = new JButton (Application.getResources().getString ("invert"));

		selectAllButton.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				setAllSelected (true);
			}
		});

		deselectAllButton.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				setAllSelected (false);
			}
		});

		invertButton.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				invertSelection();
			}
		});

		JPanel selectionButtons = new JPanel (new GridLayout (1, 2, 5, 0));
		selectionButtons.add (selectAllButton);
		selectionButtons.add (deselectAllButton);

		JPanel invertPanel = new JPanel (new BorderLayout());
		invertPanel.add (invertButton, BorderLayout.CENTER);

		outerPanel.add (selectionButtons, BorderLayout.WEST);
		outerPanel.add (invertPanel, BorderLayout.EAST);
		outerPanel.setBorder (BorderFactory.createEmptyBorder (2, 2, 2, 2));

		return outerPanel;
	}

	/**
	 * Sets the same tick on every display row and repaints; engineItems is untouched.
	 */
	public void setAllSelected (boolean check)
	{
		for (int i= 0; i < displayItems.size(); ++i)
		{
			((EngineItem)displayItems.elementAt (i)).setSelected (check);
		}

		engineList.repaint();
	}

	/**
	 * Flips each display row's tick, e.g. ticks [on, off] become [off, on].
	 */
	public void invertSelection()
	{
		for (int i= 0; i < displayItems.size(); ++i)
		{
			EngineItem iItem = (EngineItem)displayItems.elementAt (i);
			iItem.setSelected (!iItem.isSelected());
		}

		engineList.repaint();
	}

	public String GetHelpID()
	{
		return "glse";
	}

	public boolean IsActive()
	{
		return true;
	}

	public void SetActive(boolean value)
	{
	}

	public ContextHelpSet GetContextHelp()
	{
		return null;
	}

/*------------- Inner Classes --------------------- */
	class ItemClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent evt)
		{

			int index = engineList.locationToIndex (evt.getPoint());
			// locationToIndex returns the nearest row even for clicks in the empty space below the
			// last row, so the bounds check lets only clicks on a row toggle it; -1 means the list
			// is empty.
			if (index < 0 || !engineList.getCellBounds (index, index).contains (evt.getPoint())) return;

			EngineItem item = (EngineItem)displayItems.get (index);
			if (item == null) return;

			item.setSelected (!item.isSelected());
			engineList.repaint();
		}
	}

	/**
	 * Holds an engine name and its tick flag; the copy constructor makes the independent copies
	 * the two vectors rely on.
	 */
	class EngineItem
	{
		public EngineItem(String engine, boolean selected)
		{
			engineName = engine;
			this.selected = selected;
		}

		public EngineItem(EngineItem in)
		{
			engineName = in.getEngineName();
			selected = in.isSelected();
		}

		public boolean isSelected()
		{
			return selected;
		}

		public String getEngineName()
		{
			return engineName;
		}

		public void setSelected(boolean value)
		{
			selected = value;
		}

		private boolean selected;
		private String engineName;
	}

	private class ListRenderer extends SEItemPanel implements ListCellRenderer
	{
		/**
		 * Returns this one panel for every row. The checkbox shows the row's tick flag, read from
		 * displayItems by index, and the isSelected argument is ignored, so no selection highlight
		 * is drawn. An engine the manager does not know shows its raw name.
		 */
		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if (value == null) return null;

			EngineItem item = (EngineItem)displayItems.get (index);
			ISearchEngine engine = Application.GetSearchEngineManager().getEngine (item.getEngineName());

			if (engine != null)
				setIcon (engine.GetImage(item.getEngineName()));
			setText (engine != null ? engine.GetDisplayName (item.getEngineName()) : item.getEngineName());
			setSelected (item.isSelected());
			setBackgroundColor (list.getBackground());
			setTextColor (list.getForeground());

			return this;
		}
	}

	/**
	 * Row component with a checkbox carrying the engine name in the center and the icon label on
	 * the left; both start opaque white, and only the checkbox colors change per row.
	 */
	class SEItemPanel extends JPanel
	{
		private final JCheckBox mCheckBox = new JCheckBox();
		private final JLabel mIconLabel = new JLabel();

		SEItemPanel()
		{
			setLayout (new BorderLayout());
			add ("Center", mCheckBox);
			add ("West", mIconLabel);
			mCheckBox.setBackground (Color.WHITE);
			mIconLabel.setBackground (Color.WHITE);
			mIconLabel.setOpaque (true);
			mCheckBox.setOpaque (true);
		}

		public void setText (String engineName)
		{
			mCheckBox.setText (engineName);
		}

		public JCheckBox getCheckBox()
		{
			return mCheckBox;
		}

		public void setSelected (boolean value)
		{
			mCheckBox.setSelected (value);
		}

		public void setBackgroundColor (Color color)
		{
			mCheckBox.setBackground (color);
		}

		public void setTextColor (Color color)
		{
			mCheckBox.setForeground (color);
		}

		public void setIcon (ImageIcon icon)
		{
			mIconLabel.setIcon (icon);
		}

	}

	/**-----End Inner Classes---------------------------*/
}
