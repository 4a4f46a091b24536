/*
 * Turns a button into a single-choice drop-down: pressing it builds a popup of check-box menu
 * items, and clicking an item marks only that one, shows its name as the button text and passes
 * the event on. mItems holds the caller's objects and mCheckItems the menu items made for them,
 * kept at matching positions so an index in one finds its partner in the other. Listeners given to
 * addActionListener hear only item choices, not the button press. Components and separators added
 * separately are shown below the items.
 */
package com.evdevel.ui;

import com.evdevel.util.SystemInfo;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class DropDown extends JButton{
    /**
     * Position i holds the menu item for mItems position i; every lookup by index relies on both
     * vectors staying the same length and order.
     */
    private Vector mCheckItems = new Vector();
    private Vector mItems = new Vector();
    private String mText;
    /**
     * Longest button text; a longer name keeps its first chars minus three characters plus "...",
     * so with 20 a 25-character name shows 17 characters and "...", 20 in all.
     */
    private int mMaxCharsInDesc = 20;
    private Vector mListeners = new Vector();
    private ActionListener mClickListener;
    /**
     * Extra popup entries in order, where a null entry marks a separator; created on first add.
     */
    private Vector mComponents;

    public DropDown(String aText, ImageIcon aIcon, int chars)
    {
    	if(!SystemInfo.isMac())
	        setMargin(new Insets(1, 2, 1, 2));
        setFocusable(false);
	    mText = aText;
	    this.setIcon(aIcon);
	    this.mMaxCharsInDesc = chars;
        // The superclass method is called because the override below only stores listeners, so
        // this is what makes a press open the popup.
        super.addActionListener(new MenuPopupListener());
        mClickListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
			{
			    JCheckBoxMenuItem selected = (JCheckBoxMenuItem)e.getSource();
			    // Single selection is kept by hand here, with no ButtonGroup, by clearing every
			    // item except the clicked one.
			    for (Iterator iterator = mCheckItems.iterator(); iterator.hasNext();)
			    {
			        JCheckBoxMenuItem mi = (JCheckBoxMenuItem)iterator.next();
			        if (mi == selected)
				        mi.setSelected(true);
			        else
				        mi.setSelected(false);
			    }

			    int index = mCheckItems.indexOf(selected);
                String name = mItems.get(index).toString();
                // The tooltip keeps the full name even when the button text is cut short.
                setToolTipText(mText + " : " + name);
                if (name.length() > mMaxCharsInDesc)
                    name = name.substring(0, mMaxCharsInDesc - 3) + "...";
                setText(name);

			    // Listeners receive the menu item's own event, so its source is the
			    // JCheckBoxMenuItem, not this button.
			    for (Iterator iterator = mListeners.iterator(); iterator.hasNext();)
				((ActionListener)iterator.next()).actionPerformed(e);

			}
        };
    }

    /**
     * doClick goes through mClickListener just like a user click, so listeners are notified; an
     * index outside the list throws from Vector.get.
     */
    public synchronized void setSelectedIndex(int aIndex)
    {
        JCheckBoxMenuItem selected = (JCheckBoxMenuItem)mCheckItems.get(aIndex);
        selected.doClick();
    }

    public synchronized void setSelectedObject(Object obj)
    {
        // Matching uses equals; an object not in the list is silently ignored.
        int lIndex = mItems.indexOf(obj);
        if(lIndex != -1)
        {
            JCheckBoxMenuItem selected = (JCheckBoxMenuItem)mCheckItems.get(lIndex);
            selected.doClick();
        }
    }

    public synchronized Object getSelectedItem()
    {
        // Returns the item of the first checked entry, or null when the list is empty or nothing
        // is checked.
        int index = 0;
        do
        {
            if (index >= mCheckItems.size())
                break;
            JCheckBoxMenuItem mi = (JCheckBoxMenuItem)mCheckItems.get(index);
            if (mi.isSelected())
                return mItems.get(index);
            index++;
        }
        while (true);
        return null;
    }

    public synchronized int getSelectedIndex()
    {
        int index = 0;
        do
        {
           if( index >= mCheckItems.size())
               break;
           JCheckBoxMenuItem mi = (JCheckBoxMenuItem)mCheckItems.get(index);
           if(mi.isSelected())
               return index;
           index++;
        } while(true);
        return -1;
    }

    @Override
    public void addActionListener(ActionListener listener)
    {
		mListeners.add(listener);
    }

    public synchronized void addItem(Object item)
    {
        mItems.add(item);
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(item.toString());
        mCheckItems.add(mi);
        // The first item added is shown as selected without any listener call, since setSelected
        // fires no action event.
        if(mItems.size() == 1)
        {
			((JCheckBoxMenuItem)mCheckItems.get(0)).setSelected(true);
			String name = mItems.get(0).toString();
			setToolTipText(mText + " : " + name);
			if (name.length() > mMaxCharsInDesc)
				name = name.substring(0, mMaxCharsInDesc - 3) + "...";
			setText(name);
        }
        mi.addActionListener(mClickListener);
    }

    public synchronized void removeItem(Object item)
    {
        // Both vectors lose the same position so they stay aligned; the button text is left as it
        // was.
        int index = mItems.indexOf(item);
        mItems.remove(index);
        mCheckItems.remove(index);
    }

    public synchronized void removeAllItems()
    {
        mItems.clear();
        mCheckItems.clear();
        setText("");
    }

    public void AddSeparator()
    {
        if(mComponents == null)
			mComponents = new Vector();
		mComponents.add(null);
    }

    public void AddComponent(Component c)
    {
        if(mComponents == null)
            mComponents = new Vector();
        mComponents.add(c);
    }

    public void removeAllComponents()
    {
        if(mComponents != null)
            mComponents.clear();
    }

    class MenuPopupListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JPopupMenu menu = new JPopupMenu();
            // The same item objects are added to each new popup; Swing moves a component out of
            // its old parent when it is added elsewhere.
            for(Iterator iterator = mCheckItems.iterator(); iterator.hasNext(); menu.add((JCheckBoxMenuItem)iterator.next())){
            }
			if(mComponents != null)
			{
				// a null entry stands for a separator
				for(Iterator iterator = mComponents.iterator(); iterator.hasNext();)
				{
					Component c = (Component)iterator.next();
					if(c == null)
						menu.addSeparator();
					else
						menu.add(c);
				}

			}
            // Shown at the button's left edge, just below its bottom.
            menu.show(DropDown.this, 0, getHeight());
        }
    }
}
