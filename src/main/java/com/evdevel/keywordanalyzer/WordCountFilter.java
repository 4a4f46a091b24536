/*
 * Provides a button whose popup menu filters keyword analysis entries by word count: any count,
 * more than N, less than N, or exactly N. The whole choice is one encoded integer, mSelectedIndex:
 * -100 for all, 1 to 10 for more than, -2 to -10 for less than, and 100 plus N for exactly N. Menu
 * actions call Select, which encodes the choice, calls SetSelectedIndex to tick the matching item
 * and relabel the button, then calls the subclass's RefreshAfterFilterSelection so it can re-run
 * MatchesFilter over its entries.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompositeIcon;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.keywordanalyzer.AnalysisEntry;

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

public abstract class WordCountFilter extends JButton implements ActionListener
{    
    // menu popup
    private JPopupMenu mPopup;
    /**
     * Index i holds the "more than i+1" item, so the ten items cover thresholds 1 to 10.
     */
    private JCheckBoxMenuItem[] mMoreThanItems;
    /**
     * Index i holds the "less than i+2" item, so the nine items cover thresholds 2 to 10.
     */
    private JCheckBoxMenuItem[] mLessThanItems;
    /**
     * Index i holds the "exactly i+1" item, covering counts 1 to 10.
     */
    private JCheckBoxMenuItem[] mExactItems;
    private JCheckBoxMenuItem mAllItem;
    private JMenu mMoreThanMenu;
    private JMenu mLessThanMenu;
    private JMenu mExactMenu;
    
    // filter selection
    private int mSelectedIndex;
    /**
     * When false, text set on the button is redirected to mDescLabel by setText and tooltips are
     * cleared.
     */
    private boolean mButtonStyle = true;
    private JLabel mDescLabel = new JLabel();
    
    private ImageIcon mIconMoreThan;
    private ImageIcon mIconLessThan;
    private ImageIcon mIconExact;
    private ImageIcon mIconFilter;
    
    // default filter selection index values
    public static final int kAllSelection = -100;
    /**
     * Selection types passed to SelectAction, not selection values: kSelectAbove is 0, while "more
     * than 1" is stored as 1.
     */
    public static final int kSelectAbove = 0;
    public static final int kSelectBelow = 1;
    public static final int kSelectExact = 2;
    
    public WordCountFilter (boolean button)
    {
        mButtonStyle = button;

        // Icons are resolved through the system class loader from the application class path.
        mIconFilter = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png"));
        setIcon(mIconFilter);
        setMargin(new Insets(2,3,2,2));
        setFocusable(false);
        addActionListener(this);
        
        // build popup menu
        mPopup = new JPopupMenu(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count"));
        
        mMoreThanMenu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.more"));
        AbstractUserInterface.configureMenuMargin(mMoreThanMenu);
        mIconMoreThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/beyond.png"));
        mMoreThanMenu.setIcon(mIconMoreThan);
        
        mLessThanMenu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.less"));
        AbstractUserInterface.configureMenuMargin(mLessThanMenu);
        mIconLessThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/above.png"));
        mLessThanMenu.setIcon(mIconLessThan);
        
        mExactMenu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.exact"));
        AbstractUserInterface.configureMenuMargin(mExactMenu);
        mIconExact = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/exact.png"));
        mExactMenu.setIcon(mIconExact);
        
        // Starts with no filter, but the widgets are not updated here, so the All item stays
        // unticked and the button has no text until SetSelectedIndex is first called.
        mSelectedIndex = kAllSelection;
        
        mMoreThanItems = new JCheckBoxMenuItem[10];
        mLessThanItems = new JCheckBoxMenuItem[9];
        mExactItems = new JCheckBoxMenuItem[10];
        
        mAllItem = new JCheckBoxMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
        mAllItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // All goes through the same path as the numbered items: update the widgets, then
                // let the subclass refresh.
                SetSelectedIndex (kAllSelection);
                RefreshAfterFilterSelection();
            }
        });
        mPopup.add(mAllItem);
        
        SelectAction selAction;
        // Filled from the highest index down, so each submenu lists 10 at the top and its smallest
        // threshold last.
        for (int i = mMoreThanItems.length-1; i >= 0; i--)
        {
            // Threshold and label are both i+1, so item 0 means "more than 1" and stores selection
            // value 1.
            selAction = new SelectAction (WordCountFilter.kSelectAbove, i+1, i+1);
            // left clicks run the action directly (see SpecialMenuItem)
            mMoreThanItems[i] = new SpecialMenuItem (selAction);
            mMoreThanMenu.add(mMoreThanItems[i]);
        }
        
        // On Mac a separator sits between the All item and the three submenus.
        if (SystemInfo.isMac()) mPopup.addSeparator();

        for (int i = mLessThanItems.length-1; i >= 0; i--)
        {
            // Labels start at 2: item 0 becomes selection value -2, meaning fewer than 2.
            selAction = new SelectAction (WordCountFilter.kSelectBelow, i+2, i+2);
            mLessThanItems[i] = new SpecialMenuItem (selAction);
            mLessThanMenu.add(mLessThanItems[i]);
        }
        for (int i = mExactItems.length-1; i >= 0; i--)
        {
            selAction = new SelectAction (WordCountFilter.kSelectExact, i+1, i+1);
            // Unlike the other two submenus these are plain check-box items, so their clicks use
            // the default menu handling.
            mExactItems[i] = new JCheckBoxMenuItem(selAction);
            mExactMenu.add(mExactItems[i]);
        }
        
        // Submenus are added after All and the optional separator, giving the order All, more,
        // less, exact.
        mPopup.add(mMoreThanMenu);
        mPopup.add(mLessThanMenu);
        mPopup.add(mExactMenu);
    }
    
    // non-button style
    public JComponent GetNonButtonComponent()
    {
        // Places the description label in column 0 and this button in column 1, left-aligned with
        // a 5-pixel gap; adding the button here moves it out of any earlier Swing parent.
        JPanel panel = new JPanel (new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);
        panel.add(mDescLabel, c);
        // On Windows the minimum, maximum and preferred sizes are all pinned to 24 by 22 pixels.
        if (SystemInfo.isWindows()) {
            setMinimumSize(new Dimension(24, 22));
            setMaximumSize(new Dimension(24, 22));
            setPreferredSize(new Dimension(24, 22));
            setSize(new Dimension(24, 22));
        }
        c.gridx = 1;
        panel.add(this, c);
        
        return panel;
    }
    
    /**
     * Menu action carrying a selection type and threshold; the name argument only sets the visible
     * label and equals the threshold for every item the constructor builds.
     */
    class SelectAction extends AbstractAction
    {
        private int mSelectionType;
        private int mSelectionIndex;
        public SelectAction (int selectionType, int selectionIndex, int name)
        {
            mSelectionType = selectionType;
            mSelectionIndex = selectionIndex;
            putValue(Action.NAME, Integer.toString(name));
        }
        /**
         * The event argument is ignored, which is what lets SpecialMenuItem invoke this with null.
         */
        public void actionPerformed(ActionEvent e) {Select(mSelectionType, mSelectionIndex);}
    }

    /**
     * Encodes type and threshold into one value: above 3 becomes 3, below 3 becomes -3, exact 3
     * becomes 103. An unknown type leaves the selection unchanged but still triggers a refresh.
     */
    private void Select(int selectionType, int selectionIndex)
    {
        switch (selectionType)
        {
            case kSelectAbove:SetSelectedIndex(selectionIndex);break;
            case kSelectBelow:SetSelectedIndex(-selectionIndex);break;
            case kSelectExact:SetSelectedIndex(100+selectionIndex);break;
        }
        RefreshAfterFilterSelection();
    }
    
    /* 
     * returns the current filter index selection
     */
    public int GetSelectedIndex() {return mSelectedIndex;}

    /* 
     * returns true if 'analysisEntry' matches the filter selection, false, otherwise
     */
    public boolean MatchesFilter (AnalysisEntry analysisEntry)
    {
        boolean matches = false;

        // check valid selection
        int selectedIndex = mSelectedIndex;
        
        // Unused entries never match, even under All. Otherwise 103 matches a count of exactly 3,
        // 5 matches counts above 5, and -4 matches counts below 4; -100 is tested first so it is
        // never read as a less-than threshold.
        if (!analysisEntry.isUnused())
        {
            // check if we should select all (no filter) if not, filter unused words
            if (selectedIndex == kAllSelection) matches = true;
            else
            {
                // check the right type of selection (exact, above or below)
                if (selectedIndex >= 100) matches = analysisEntry.getCount() == selectedIndex-100;
                else if (selectedIndex >= 0) matches = analysisEntry.getCount() > selectedIndex;
                else if (selectedIndex < 0) matches = analysisEntry.getCount() < (-selectedIndex);
            }
        }
        else matches = false;
        
        return matches;
    }
    
    /*
     * called after the filter selection changes
     */
    public abstract void RefreshAfterFilterSelection();
    
    /*
     * sets the filter ranking index
     */
    public void SetSelectedIndex (int sel)
    {
        // Derives the type with the same ranges as MatchesFilter; -100 and anything lower stay
        // kAllSelection, and 0 is typed as above but ticks no item.
        int selectionType = kAllSelection;
        
        if (sel >= 100) selectionType = kSelectExact;
        else if (sel >= 0) selectionType = kSelectAbove;
        else if (sel < 0 && sel > -100) selectionType = kSelectBelow;

        // The value is stored even when no menu item matches it, such as 11 or 150; then no item
        // is ticked and the button keeps its previous text and icon.
        mSelectedIndex = sel;

        // Each group below clears every item it owns and ticks at most one, so a valid value
        // leaves a single check mark.
        mAllItem.setSelected(mSelectedIndex == kAllSelection);
        if (mAllItem.isSelected())
        {
            // Button style shows a short label plus tooltip; the other style writes the full
            // description, which setText routes to the side label.
            if (mButtonStyle)
            {
                setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
                setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
                setIcon(mIconFilter);
            }
            else
            {
                setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
                setToolTipText("");
            }
        }
        
        for (int i = 0; i < mMoreThanItems.length; i++)
        {
            // Value 4 ticks item 3, labelled "4", and the button shows the filter icon combined
            // with the more-than icon.
            boolean selected = selectionType == kSelectAbove && i == mSelectedIndex-1;
            mMoreThanItems[i].setSelected(selected);
            if (selected)
            {
                if (mButtonStyle)
                {
                    setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + (i+1));
                    setIcon(new CompositeIcon(mIconFilter, mIconMoreThan));
                    setText(Integer.toString(i+1));
                }
                else
                {
                    setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + (i+1));
                    setToolTipText("");
                }
            }
        }
        
        for (int i = 0; i < mLessThanItems.length; i++)
        {
            // Item i is ticked when the value is -(i+2): -2 ticks item 0 and -10 ticks item 8,
            // matching their labels.
            boolean selected = i+1 == -mSelectedIndex-1 && selectionType == kSelectBelow; 
            mLessThanItems[i].setSelected(selected);
            if (selected)
            {
                if (mButtonStyle)
                {
                    setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (i+2));
                    setIcon(new CompositeIcon(mIconFilter, mIconLessThan));
                    setText(Integer.toString(i+2));
                }
                else
                {
                    setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (i+2));
                    setToolTipText("");
                }
            }
        }
        for (int i = 0; i < mExactItems.length; i++)
        {
            // Value 103 ticks item 2, labelled "3".
            boolean selected = i+1 == mSelectedIndex-100 && selectionType == kSelectExact;
            mExactItems[i].setSelected(selected);
            if (selected)
            {
                if (mButtonStyle)
                {
                    setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.exact") + " " + (i+1));
                    setIcon(new CompositeIcon(mIconFilter, mIconExact));
                    setText(Integer.toString(i+1));
                }
                else
                {
                    setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "filter.rank.exact") + " " + (i+1));
                    setToolTipText("");
                }
            }
        }
    }
    
    /**
     * Builds the full description for a stored value without an instance, e.g. 103 gives the exact
     * text with 3 and -4 the less-than text with 4. Unlike SetSelectedIndex, 0 is not read as a
     * more-than value here and yields the All text, as do -100 and lower.
     */
    public static String GetRankFilterText(int sel)
    {
        String rankText = null;
        int selectionType = kAllSelection;
        
        if (sel >= 100) selectionType = kSelectExact;
        else if (sel > 0) selectionType = kSelectAbove;
        else if (sel < 0 && sel > -100) selectionType = kSelectBelow;
        
        if (selectionType == kAllSelection)
        {
            rankText = Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.all");
        }
        else if (selectionType == kSelectExact)
        {
            rankText = Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.exact") + " " + (sel - 100);
        }
        else if (selectionType == kSelectAbove)
        {
            rankText = Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + sel;
        }
        else if (selectionType == kSelectBelow)
        {
            rankText = Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (-sel);
        }
        
        return rankText;
    }

    @Override
    public void setText (String text)
    {
        // In non-button style the button shows only its icon, and the text appears in mDescLabel
        // beside it.
        if (!mButtonStyle)
        {
            super.setText(null);
            mDescLabel.setText(text);
        }
        else super.setText(text);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Opens the menu directly below the component that fired the event, flush with its left
        // edge.
        Component parComp = (Component)e.getSource();
        mPopup.show(parComp, 0, parComp.getHeight());
    }
    
    /* 
     * Check box menu item that performs its action directly when clicked
     * with the left mouse button instead of using the default menu handling
     */
    static class SpecialMenuItem extends JCheckBoxMenuItem
    {
        /**
         * Kept so processMouseEvent can run the action by hand.
         */
        private Action mAction;
        public SpecialMenuItem(Action a)
        {
            super(a);
            mAction = a;
        }

        @Override
        public void processMouseEvent(MouseEvent e, MenuElement path[],
                    MenuSelectionManager manager)
        {
            // Left-button mouse events run the action directly with a null event instead of the
            // default menu handling; other buttons are processed normally.
            if (e.getButton() != MouseEvent.BUTTON1) super.processMouseEvent(e, path, manager);
            else mAction.actionPerformed(null);
        }

    }
}
