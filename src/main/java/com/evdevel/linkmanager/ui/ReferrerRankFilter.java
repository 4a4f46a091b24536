/*
 * Lets the user pick a rank filter from a popup menu and stores the choice as one int in
 * mSelectedIndex. Menu items carry SelectAction objects, whose Select call turns a (type, value)
 * pair into that int. SetSelectedIndex then decodes it, ticks the matching item and sets the
 * button's text, icon and tooltip. The subclass's RefreshAfterFilterSelection runs after every
 * menu choice, and clicking the button pops the menu up below it. In non-button style the text
 * goes to a separate label, which GetNonButtonComponent lays out beside the button;
 * GetRankFilterText decodes the same int statically.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompositeIcon;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * Rank filter with a popup menu.
 * It can be shown as a button or as a labelled component.
 */
public abstract class ReferrerRankFilter extends JButton implements ActionListener
{
    /**
     * Built once in the constructor and shown by actionPerformed each time the button is pressed.
     */
    private JPopupMenu              mPopup;

    /**
     * Entries 0..9 mean "above" 0..9, and the array index equals the value shown on the item.
     */
    private JCheckBoxMenuItem mAboveItems[];
    /**
     * Entry i stands for value i + 1, so the ten items cover 1..10 and a selection is stored as
     * -(i + 1).
     */
    private JCheckBoxMenuItem mBeyondItems[];
    /**
     * Eleven entries cover exact values 0..10, stored in mSelectedIndex with an offset of 100.
     */
    private JCheckBoxMenuItem mExactItems[];
    private JCheckBoxMenuItem mAllItem;

    private JMenu       mAboveMenu;
    private JMenu       mBelowMenu;
    private JMenu       mExactMenu;
    /**
     * Holds one encoded selection: kAllSelection, one of the three rank-movement constants, 0..9
     * for above, -1..-10 for below, or 100 and up for exact. For example, exact 5 is stored as 105
     * and below 3 as -3.
     */
    private int         mSelectedIndex;
    private JCheckBoxMenuItem mRankMovedUp, 
    		mRankMovedDown,
    		mRankChanged;
    /**
     * When true, the three rank-movement items are added and the submenu layout is used on every
     * platform.
     */
    private boolean		mShowRankChange = false;
    /**
     * When false, all text set on the button is routed into mDescLabel instead; see setText.
     */
    private boolean		mButtonStyle = true;	
    /**
     * Visible only when the panel returned by GetNonButtonComponent is used.
     */
    private JLabel		mDescLabel = new JLabel();

    //icons
    private ImageIcon mIconAbove;
    private ImageIcon mIconBelow;
    private ImageIcon mIconExact;
    private ImageIcon mIconMovedUp;
    private ImageIcon mIconMovedDown;
    private ImageIcon mIconChanged;
    private ImageIcon mIconFilter;
    
    // Special positions
    public static final int kAllSelection   = -100;   // All Urls
    
    // Selection Types
    public static final int kSelectAbove = 0;
    public static final int kSelectBelow = 1;
    public static final int kSelectExact = 2;
    
    // Rank Movement indicators
    public static final int kRankMovedUpSelection    = -1000;  
    public static final int kRankMovedDownSelection  = -2000;  
    public static final int kRankChangedSelection    = -3000;  

    public ReferrerRankFilter( boolean showRankChange )
    {
    	// Delegates with button style turned on.
    	this(showRankChange, true);
    }
    
    public ReferrerRankFilter( boolean showRankChange, boolean buttonStyle )
    {
        int i;

        // Both flags are set before any menu is built, because the layout choices below read
        // mShowRankChange.
        mShowRankChange = showRankChange;
        mButtonStyle = buttonStyle;
        
        mIconFilter = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png"));
        setIcon(mIconFilter);
        setMargin(new Insets(2,3,2,2));
        setFocusable(false);
        addActionListener(this);

        mPopup = new JPopupMenu(Message.Arg(Application.getResourceBundle(),"filter.rank"));

        mAboveMenu = new JMenu(Message.Arg(Application.getResourceBundle(),"filter.rank.above"));
        AbstractUserInterface.configureMenuMargin(mAboveMenu);
        mIconAbove = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/beyond.png"));
        mAboveMenu.setIcon(mIconAbove);

        mBelowMenu = new JMenu(Message.Arg(Application.getResourceBundle(),"filter.rank.beyond"));
        AbstractUserInterface.configureMenuMargin(mBelowMenu);
        mIconBelow = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/above.png"));
        mBelowMenu.setIcon(mIconBelow);
        
        mExactMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "filter.rank.exact"));
        AbstractUserInterface.configureMenuMargin(mExactMenu);
        mIconExact = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/exact.png"));
        mExactMenu.setIcon(mIconExact);
        
        // Only the field is set here: no item is ticked and no text is shown until
        // SetSelectedIndex is called, so callers need to call it once after construction.
        mSelectedIndex = kAllSelection;

        // allocate arrays
        mAboveItems = new JCheckBoxMenuItem[10];
        mBeyondItems = new JCheckBoxMenuItem[10];
        mExactItems = new JCheckBoxMenuItem[11];

        // rank change items
        mIconMovedUp = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/moved-up.png"));
        mRankMovedUp = new JCheckBoxMenuItem(Message.Arg(Application.getResourceBundle(), "rank.change.up"), mIconMovedUp);
        mIconMovedDown = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/moved-down.png"));
        mRankMovedDown = new JCheckBoxMenuItem(Message.Arg(Application.getResourceBundle(), "rank.change.down"), mIconMovedDown);
        mIconChanged = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/changed.png"));
        mRankChanged = new JCheckBoxMenuItem(Message.Arg(Application.getResourceBundle(), "rank.change"), mIconChanged);

        mAllItem = new JCheckBoxMenuItem(Message.Arg(Application.getResourceBundle(),"filter.allurls"));
        // The fixed choices bypass Select, store their constant directly and then let the subclass
        // refresh.
        mAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				SetSelectedIndex(kAllSelection);
	            RefreshAfterFilterSelection();
			}
		});
        
        mRankMovedUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				SetSelectedIndex(kRankMovedUpSelection);
	            RefreshAfterFilterSelection();
			}
		});
        
        mRankMovedDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				SetSelectedIndex(kRankMovedDownSelection);
	            RefreshAfterFilterSelection();
			}
		});

        mRankChanged.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				SetSelectedIndex(kRankChangedSelection);
	            RefreshAfterFilterSelection();
			}
		});
        
        mPopup.add(mAllItem);

        // Counting down lists the values from highest to lowest, 9 down to 0.
        for(i = mAboveItems.length - 1; i >= 0; i-- )
        {
            SelectAction action = new SelectAction(kSelectAbove, i, i);
			mAboveItems[i] = new SpecialMenuItem(action);
            // On Mac without rank-change items the popup is flat: each item takes the submenu's
            // title and icon into its own text and sits directly in the popup, with a separator
            // after each group. Elsewhere the items go into the three submenus.
            if(SystemInfo.isMac() && !mShowRankChange ) {
            	mAboveItems[i].setText(mAboveMenu.getText() + " " + (String)action.getValue("Name"));
            	mAboveItems[i].setIcon(mAboveMenu.getIcon());
            	mPopup.add(mAboveItems[i]);
            }
            else {
				mAboveMenu.add(mAboveItems[i]);
            }
        }
		if(SystemInfo.isMac() && !mShowRankChange ) {
			mPopup.addSeparator();
		}

        for(i = mBeyondItems.length - 1; i >= 0; i-- )
        {
        	// Value and label are both i + 1, so the loop adds items 10 down to 1.
        	SelectAction action = new SelectAction(kSelectBelow, i + 1, i + 1 );
			mBeyondItems[i] = new SpecialMenuItem(action);
            if(SystemInfo.isMac() && !mShowRankChange ) {
            	mBeyondItems[i].setText(mBelowMenu.getText() + " " + (String)action.getValue("Name"));
            	mBeyondItems[i].setIcon(mBelowMenu.getIcon());
            	mPopup.add(mBeyondItems[i]);
			}
            else {
				mBelowMenu.add(mBeyondItems[i]);
            }
        }
		if(SystemInfo.isMac() && !mShowRankChange ) {
			mPopup.addSeparator();
		}

        for(i = mExactItems.length - 1; i >= 0; i-- )
        {
			SelectAction action = new SelectAction(kSelectExact, i, i );
			// Exact items are plain check-box items, unlike the above and below items, which use
			// SpecialMenuItem.
			mExactItems[i] = new JCheckBoxMenuItem( action );
            if(SystemInfo.isMac() && !mShowRankChange ) {
            	mExactItems[i].setText(mExactMenu.getText() + " " + (String)action.getValue("Name"));
            	mExactItems[i].setIcon(mExactMenu.getIcon());
            	mPopup.add(mExactItems[i]);
            }
            else {
				mExactMenu.add(mExactItems[i]);
            }
        }
 
        // The submenus are attached only when the items were put into them above; in the flat
        // layout this branch adds the closing separator instead.
        if(!mShowRankChange && SystemInfo.isMac()) {
	        mPopup.addSeparator();
        }
        else {
	        mPopup.add(mAboveMenu);
	        mPopup.add(mBelowMenu);
	        mPopup.add(mExactMenu);
        }
        
        if (mShowRankChange)
        {
        	mPopup.add(mRankMovedUp);
        	mPopup.add(mRankMovedDown);
        	mPopup.add(mRankChanged);
        }
    }

    /**
     * Returns a panel with mDescLabel in column 0, followed by a 5-pixel gap, and this button in
     * column 1. Adding the button moves it into the panel, because a Swing component has a single
     * parent, so the panel is used in place of the button.
     */
    public JComponent GetNonButtonComponent() {

    	JPanel panel = new JPanel(new GridBagLayout());

    	GridBagConstraints gc = new GridBagConstraints();
    	gc.gridx = 0;
    	gc.gridy = 0;
    	gc.anchor = GridBagConstraints.WEST;
    	gc.insets = new Insets(0,0,0,5);

    	panel.add(mDescLabel, gc);

        // On Windows the button is pinned to 24 by 22 pixels through all four size setters.
        if(SystemInfo.isWindows()) {
            setMinimumSize(new Dimension(24, 22));
            setMaximumSize(new Dimension(24, 22));
            setPreferredSize(new Dimension(24, 22));
            setSize(new Dimension(24, 22));
        }

    	gc.gridx = 1;
    	panel.add(this, gc);

    	return panel;
    }

    
    /**
     * Maps a menu choice onto the encoded index and then refreshes. For example, (kSelectBelow, 4)
     * stores -4 and (kSelectExact, 7) stores 107. An unknown type leaves the index unchanged but
     * still triggers the refresh.
     */
    private void Select( int selectionType, int selectedIndex )
    {
    	switch(selectionType){
    	case kSelectAbove:
    		SetSelectedIndex( selectedIndex );
    		break;
    	case kSelectBelow:
    		SetSelectedIndex( -selectedIndex );
    		break;
    	case kSelectExact:
    		// exact ranks are stored with an offset of 100
    		SetSelectedIndex( 100 + selectedIndex );
    		break;
    	}
    	RefreshAfterFilterSelection();
    }

    public int GetSelectedIndex()
    {
        return mSelectedIndex;
    }

    /**
     * Decodes the index into a type, stores it, ticks only the matching menu item and sets the
     * text, icon and tooltip for it. It does not call RefreshAfterFilterSelection, so setting the
     * filter from code updates only the display.
     */
    public void SetSelectedIndex(int selectedIndex)
    {
    	// The order of the tests matters: the three movement constants come first, then >= 100 for
    	// exact, >= 0 for above, and finally -1..-99 for below. Anything else, such as
    	// kAllSelection, keeps this default.
    	int selectedType = kAllSelection;
    	
    	if (selectedIndex == kRankMovedUpSelection)
    	{
    		selectedType = kRankMovedUpSelection;
    	}
    	else if (selectedIndex == kRankMovedDownSelection)
    	{
    		selectedType = kRankMovedDownSelection;
    	}
    	else if (selectedIndex == kRankChangedSelection)
    	{
    		selectedType = kRankChangedSelection;
    	}
        else if(selectedIndex >= 100)
    	{
    		selectedType = kSelectExact;
    	}
        else if(selectedIndex >= 0)
        {
        	selectedType = kSelectAbove;
        }
        else if(selectedIndex < 0 && selectedIndex > ReferrerRankFilter.kAllSelection )
        {
        	selectedType = kSelectBelow;
        }
                    
    	mSelectedIndex = selectedIndex;
    	
        mAllItem.setSelected(mSelectedIndex == kAllSelection);
        mRankMovedUp.setSelected(mSelectedIndex == kRankMovedUpSelection);
        mRankMovedDown.setSelected(mSelectedIndex == kRankMovedDownSelection);
        mRankChanged.setSelected(mSelectedIndex == kRankChangedSelection);

        // In button style, the short text and icon go on the button and the full description goes
        // into the tooltip. Otherwise the full description becomes the text, which setText sends
        // to the label, and the tooltip is cleared.
        if(mAllItem.isSelected()) {
        	if (mButtonStyle)
        	{
        		setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "filter.allurls"));
        		setText(Message.Arg(Application.getResourceBundle(), "filter.allurls"));
        		setIcon(mIconFilter);
        	}
        	else
        	{
        		setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "filter.allurls"));
        		setToolTipText("");
        	}
        }
        else if(mRankMovedUp.isSelected()) {
        	if (mButtonStyle)
        	{
        		setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "rank.change.up"));
        		setIcon(new CompositeIcon(mIconFilter,mIconMovedUp));
        		setText("");
        	}
        	else
        	{
        		setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "rank.change.up"));
        		setToolTipText("");
        	}
        }
        else if(mRankMovedDown.isSelected()) {
        	if (mButtonStyle)
        	{
        		setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "rank.change.down"));
        		setIcon(new CompositeIcon(mIconFilter,mIconMovedDown));
        		setText("");
        	}
        	else	
        	{
        		setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
        			Message.Arg(Application.getResourceBundle(), "rank.change.down"));
        		setToolTipText("");
        	}
        }
        else if(mRankChanged.isSelected()) {
        	if (mButtonStyle)
        	{
        		setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
	                Message.Arg(Application.getResourceBundle(), "rank.change"));
        		setIcon(new CompositeIcon(mIconFilter,mIconChanged));
        		setText("");
        	}
        	else	
        	{
        		setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
        			Message.Arg(Application.getResourceBundle(), "rank.change"));
        		setToolTipText("");
        	}
        }
                    
		for (int i = 0; i < mAboveItems.length; i++ )
		{
			
		    // Indexes 0..9 map straight to an item. Values 10..99 also decode as above, but they
		    // tick no item and leave the text unchanged.
		    boolean isSelected = (selectedType == kSelectAbove) && (i == mSelectedIndex);
		    
		    mAboveItems[i].setSelected( isSelected );
		    
		    if( isSelected )
		    {
		    	if (mButtonStyle)
		    	{
		            setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
		                Message.Arg(Application.getResourceBundle(), "filter.rank.above") + " " + i);
		            setIcon(new CompositeIcon(mIconFilter,mIconAbove));
		            setText(Integer.toString(i));
		    	}
		    	else
		    	{
		            setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
		                Message.Arg(Application.getResourceBundle(), "filter.rank.above") + " " + i);
		    		setToolTipText("");
		    	}
		    }
		}
		
		for (int i = 0; i < mBeyondItems.length; i++ )
		{
			
		    // Reverses the -(i + 1) encoding: index -3 gives i = 2, which is the item labelled 3.
		    boolean isSelected = (i == -mSelectedIndex - 1) && (selectedType == kSelectBelow);
			
			mBeyondItems[i].setSelected( isSelected ); 
			
			if( isSelected  )
			{
		    	if (mButtonStyle)
		    	{
			        setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
			                Message.Arg(Application.getResourceBundle(), "filter.rank.beyond") + " " + (i + 1));
		            setIcon(new CompositeIcon(mIconFilter,mIconBelow));
		            setText(Integer.toString(i+1));
		    	}
		    	else
		    	{
		            setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
		                Message.Arg(Application.getResourceBundle(), "filter.rank.beyond") + " " + (i + 1));
		    		setToolTipText("");
		    	}
			}
		}
		
		for (int i = 0; i < mExactItems.length; i++ )
		{
			// Removes the offset of 100, so index 105 ticks item 5; values above 110 tick nothing.
			boolean isSelected = (i == (mSelectedIndex - 100) &&
					selectedType == kSelectExact);
						

			mExactItems[i].setSelected(isSelected);
			
			if( isSelected )
			{
		    	if (mButtonStyle)
		    	{
		            setToolTipText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
		                Message.Arg(Application.getResourceBundle(), "filter.rank.exact") + " " + i);
		            setIcon(new CompositeIcon(mIconFilter,mIconExact));
		            setText(Integer.toString(i));
		    	}
		    	else
		    	{
		            setText(Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
		                Message.Arg(Application.getResourceBundle(), "filter.rank.exact") + " " + i);
		    		setToolTipText("");
		    	}
			}
		}		
    }

    /**
     * Static counterpart of the decoding in SetSelectedIndex that returns the full description for
     * an encoded index; -3, for example, yields the below text followed by 3. The three movement
     * constants match no text branch, so for them the result is null.
     */
    public static String GetRankFilterText(int mSelectedIndex)
    {
        String rf = null;
        
    	int selectedType = kAllSelection;
    	
    	if (mSelectedIndex == kRankMovedUpSelection)
    	{
    		selectedType = kRankMovedUpSelection;
    	}
    	else if (mSelectedIndex == kRankMovedDownSelection)
    	{
    		selectedType = kRankMovedDownSelection;
    	}
    	else if (mSelectedIndex == kRankChangedSelection)
    	{
    		selectedType = kRankChangedSelection;
    	}
    	else if(mSelectedIndex >= 100)
    	{
    		selectedType = kSelectExact;
    	}
        else if(mSelectedIndex >= 0)
        {
        	selectedType = kSelectAbove;
        }
        else if(mSelectedIndex < 0 && mSelectedIndex > kAllSelection )
        {
        	selectedType = kSelectBelow;
        }
    	
        if (selectedType == kAllSelection) 
        {
            rf = Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
            	Message.Arg(Application.getResourceBundle(), "filter.allurls");
        }
        else if (selectedType == kSelectExact)
        {
            rf = Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
            	Message.Arg(Application.getResourceBundle(), "filter.rank.exact") + " " + ( mSelectedIndex - 100 );
        }
        else if (selectedType == kSelectAbove)
        {
            rf = Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
            	Message.Arg(Application.getResourceBundle(), "filter.rank.above") + " " + mSelectedIndex;
        }
        else if (selectedType == kSelectBelow)
        {
            rf = Message.Arg(Application.getResourceBundle(), "filter.rank") + ": " + 
            	Message.Arg(Application.getResourceBundle(), "filter.rank.beyond") + " " + (-mSelectedIndex);
        }
        
        return rf;
    }

    /**
     * Overridden so that every text update, including those from SetSelectedIndex, goes to
     * mDescLabel in non-button style, while the button itself shows only its icon.
     */
    @Override
    public void setText(String text)
    {
    	if (!mButtonStyle)
    	{
    		super.setText(null);
    		mDescLabel.setText(text);
    	}
    	else
    		super.setText(text);
    }
    
    /**
     * Handles the button's own clicks, registered in the constructor; a y equal to the source's
     * height places the popup directly below it.
     */
    public void actionPerformed(ActionEvent e) {
        Component invoker = (Component)e.getSource();
        mPopup.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Called after every selection made through the menu so that the subclass can re-apply the
     * filter.
     */
    public abstract void RefreshAfterFilterSelection();

    
    /**
     * Menu action bound to one (type, value) pair; the item label comes from entryValue, which
     * every caller passes equal to selectedIndex.
     */
    class SelectAction extends AbstractAction {

	    private int mSelectionType;
		private int mSelectionIndex;

		public SelectAction( int selectionType, int selectedIndex, int entryValue  ) {
			mSelectionType = selectionType;
			mSelectionIndex = selectedIndex;
			putValue(Action.NAME, Integer.toString(entryValue));
		}
		/**
		 * Ignores its event argument, so SpecialMenuItem can call it with null.
		 */
		public void actionPerformed(ActionEvent e) {
			Select(mSelectionType, mSelectionIndex);
		}
	}

	/**
	 * Check-box item whose left-button mouse events skip the normal menu handling and run the
	 * action directly; events from other buttons take the default path.
	 */
	class SpecialMenuItem extends JCheckBoxMenuItem {
		private Action mAction;
		public SpecialMenuItem( Action action ) {
			super(action);
			mAction = action;
		}
		@Override
		public void processMouseEvent(MouseEvent e, MenuElement path[], MenuSelectionManager mgr)
		{
			if ((e.getButton() != MouseEvent.BUTTON1)) {
				super.processMouseEvent(e, path, mgr);
			} else {
				// The event passed on is null; the check marks are then set by SetSelectedIndex
				// through Select.
				mAction.actionPerformed(null);
			}
		}
	}
    

}
