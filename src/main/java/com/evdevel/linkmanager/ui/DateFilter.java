/*
 * Implements a date filter as a button that opens a popup with an "all" item and five submenus,
 * one per date field, each listing preset time spans. Choosing an item packs the field and span
 * into one integer index. SetSelectedIndex decodes that index into mSelectionType and
 * mSelectedSubItemIndex, checks the matching item and updates the caption, and the subclass's
 * RefreshAfterFilterSelection then runs. GetSelectedDateRangeOffset turns the stored pair into day
 * counts. In non-button style the caption goes to a separate label, which GetNonButtonComponent
 * lays out beside the button.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.ui.AbstractUserInterface;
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
 * Subclasses supply RefreshAfterFilterSelection, which runs after every change of selection,
 * whether from the "all" item or from a submenu item.
 */
public abstract class DateFilter extends JButton implements ActionListener {
    
    /**
     * Selection types; the non-zero values also serve as the base of the packed index, so they
     * must stay consecutive from 1 for the decoding in SetSelectedIndex to work.
     */
    public static final int kAllSelection = 0;
    public static final int kSelectLastContacted = 1;
    public static final int kSelectLastUpdated = 2;
    public static final int kSelectDomainRegistered = 3;
    public static final int kSelectDomainUpdated = 4;
    public static final int kSelectDomainExpires = 5;
    
    /**
     * Day counts use fixed approximations, so "3 months" is 90 days and "2 years" is 730 days.
     */
    public static final int kDaysInMonth = 30;
    public static final int kDaysInYear = 365;
    
    /**
     * Stride between selection types in the packed index: type t with sub item s becomes (t - 1) *
     * 10 + s + 1.
     */
    private final static int kMaxSubItemsPerItemAllowed = 10;
    
    /**
     * Caption keys for spans reaching back; entry 0 pairs with offset 0 in the value arrays, so
     * choosing it yields no day limit.
     */
    private static String[] kDefaultPrevSubItemResKeys = {
        "email.not.set",
        "filter.date.1week",
        "filter.date.1month",  
        "filter.date.3months",  
        "filter.date.6months",
        "filter.date.1year"
    };
    private static String[] kDefaultPrevSubItemResKeys2 = {
        "email.not.set",
        "filter.date.6months",
        "filter.date.1year",  
        "filter.date.2years",  
        "filter.date.3years",
        "filter.date.6years"
    };
    
    /**
     * Parallel to kDefaultPrevSubItemResKeys: negative day counts, for example entry 3 is -(3 *
     * 30) = -90.
     */
    private static int[] kDefaultPrevSubValues = 
    {0, -7, -kDaysInMonth, -(3 * kDaysInMonth), -(6 * kDaysInMonth), -(1 * kDaysInYear)};
    /**
     * Parallel to kDefaultPrevSubItemResKeys2 for the domain registered and updated menus; entry 5
     * is -(6 * 365) = -2190.
     */
    private static int[] kDefaultPrevSubValues2 = 
    {0, -(6 * kDaysInMonth), -(1 * kDaysInYear), -(2 * kDaysInYear), -(3 * kDaysInYear), -(6 * kDaysInYear)};
    
    private static String[] kDefaultNextSubItemResKeys = {
        "email.not.set",
        "filter.date.next.year",
        "filter.date.next.2year",
        "filter.date.next.3year",
        "filter.date.next.6year",
        "filter.date.next.10year"
    };
        
    /**
     * Positive day counts for the domain expiry menu, parallel to kDefaultNextSubItemResKeys;
     * entry 2 is 2 * 365 = 730.
     */
    private static int[] kDefaultNextSubItemValues =
    {0, 1 * kDaysInYear, 2 * kDaysInYear, 3 * kDaysInYear, 6 * kDaysInYear, 10 * kDaysInYear};
    
    private JPopupMenu mPopup;
    private JCheckBoxMenuItem[] mLastContactedItems;    
    private JCheckBoxMenuItem[] mLastUpdatedItems;
    private JCheckBoxMenuItem[] mDomainRegisteredItems;
    private JCheckBoxMenuItem[] mDomainUpdatedItems;
    private JCheckBoxMenuItem[] mDomainExpiresItems;
    private JCheckBoxMenuItem mAllItem;
    private JMenu             mLastContactedMenu;
    private JMenu             mLastUpdatedMenu;
    private JMenu             mDomainRegisteredMenu;
    private JMenu             mDomainUpdatedMenu;
    private JMenu             mDomainExpiresMenu;
    /**
     * Position within the chosen submenu; it indexes the value arrays in
     * GetSelectedDateRangeOffset, so it is meaningful only together with mSelectionType.
     */
    private int               mSelectedSubItemIndex;
    private int               mSelectionType;
    /**
     * When false, setText sends the caption to mDescLabel instead of the button face.
     */
    private boolean           mButtonStyle = true;
    
    private JLabel mDescLabel;
    
    public DateFilter() {
        this(true);
    }
    
    /**
     * The constructor records the type as "all" but never calls SetSelectedIndex. Until a caller
     * does, no item is checked and no caption is set.
     */
    public DateFilter(boolean buttonStyle) {
        
        mDescLabel    = new JLabel();
        mButtonStyle  = buttonStyle;
        
        setMargin(new Insets(2, 3, 2, 2));
        setIcon(new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/ui/images/show-date.png")));
        setFocusable(false);
        addActionListener(this);
        
        mPopup = new JPopupMenu(
                Message.Arg(Application.ds(), "date"));
        
        mLastContactedMenu = 
            new JMenu(Message.Arg(Application.ds(), "last.contacted.on"));
        AbstractUserInterface.
                configureMenuMargin(mLastContactedMenu);                
        
        mLastUpdatedMenu = 
            new JMenu(Message.Arg(Application.ds(), "filter.date.status.lastchanged"));
        AbstractUserInterface.
                configureMenuMargin(mLastUpdatedMenu);
        
        mDomainRegisteredMenu = 
            new JMenu(Message.Arg(Application.ds(), "filter.date.dom.registered"));
        AbstractUserInterface.
                configureMenuMargin(mDomainRegisteredMenu);
        
        mDomainUpdatedMenu = 
            new JMenu(Message.Arg(Application.ds(), "filter.date.dom.updated"));
        AbstractUserInterface.
                configureMenuMargin(mDomainUpdatedMenu);
        
        mDomainExpiresMenu = 
            new JMenu(Message.Arg(Application.ds(), "filter.date.dom.expires"));
        AbstractUserInterface.
                configureMenuMargin(mDomainExpiresMenu);
        
        mSelectedSubItemIndex = 0;
        mSelectionType        = kAllSelection;
        
        mAllItem = new JCheckBoxMenuItem(
            Message.Arg(Application.ds(), "kw.analysis.all"));
        mAllItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SetSelectedIndex(kAllSelection);
                RefreshAfterFilterSelection();
            }
        });
        
        // The "all" item is added first and the five submenus after it, so it heads the popup.
        mPopup.add(mAllItem);
        
        mLastContactedItems = 
            BuildDefaultMenuSubitems(mLastContactedMenu, kSelectLastContacted, 
                                     kDefaultPrevSubItemResKeys);
        
        mLastUpdatedItems = 
            BuildDefaultMenuSubitems(mLastUpdatedMenu, kSelectLastUpdated,
                                     kDefaultPrevSubItemResKeys);
        
        mDomainRegisteredItems = 
            BuildDefaultMenuSubitems(mDomainRegisteredMenu, kSelectDomainRegistered,
                                     kDefaultPrevSubItemResKeys2);
        
        mDomainUpdatedItems = 
            BuildDefaultMenuSubitems(mDomainUpdatedMenu, kSelectDomainUpdated,
                                     kDefaultPrevSubItemResKeys2);
        
        mDomainExpiresItems = 
            BuildDefaultMenuSubitems(mDomainExpiresMenu, kSelectDomainExpires,
                                     kDefaultNextSubItemResKeys);
        
        mPopup.add(mLastContactedMenu);
        mPopup.add(mLastUpdatedMenu);
        mPopup.add(mDomainRegisteredMenu);
        mPopup.add(mDomainUpdatedMenu);
        mPopup.add(mDomainExpiresMenu);
        
    }
    
    /**
     * Builds one checkbox item per key, each bound to a SelectAction that carries the packed index
     * for selectType. The array length comes from kDefaultPrevSubItemResKeys, and every key array
     * shown holds six entries.
     */
    private JCheckBoxMenuItem[] BuildDefaultMenuSubitems(JMenu subMenu, 
                                                         int selectType, 
                                                         String[] resKeys) {
        int i;
        
        SelectAction action;
        JCheckBoxMenuItem[] items =
            new JCheckBoxMenuItem[kDefaultPrevSubItemResKeys.length];        
        
        for (i=0; i<resKeys.length; i++) {
            
            // Captions here come from getString on the key directly, while menu titles elsewhere
            // go through Message.Arg.
            action = new SelectAction(selectType, i, 
                   Application.ds().getString(resKeys[i]));            
            items[i] = new SpecialMenuItem(action);
            subMenu.add(items[i]);            
        }
        
        return items;
    }
    
    /**
     * Places mDescLabel in column 0 with a 5-pixel right gap and the button itself in column 1, so
     * the button moves into the returned panel. On Windows the button is also pinned to 24 by 22
     * pixels.
     */
    public JComponent GetNonButtonComponent() 
    {    
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 5);
        
        panel.add(mDescLabel, constraints);
        
        if( SystemInfo.isWindows() )
        {        
            setMinimumSize(new Dimension(24, 22));
            setMaximumSize(new Dimension(24, 22));
            setPreferredSize(new Dimension(24, 22));        
            setSize(new Dimension(24, 22));
        }
        
        constraints.gridx = 1;
        panel.add(this, constraints);
        
        return panel;
    }
    
    /**
     * Called by SelectAction with an index already packed for a type other than "all". The "all"
     * item uses its own listener instead.
     */
    private void Select(int type, int index) {
        
        if (type != kAllSelection)
            SetSelectedIndex(index);
        
        RefreshAfterFilterSelection();
    }
    
    public abstract void RefreshAfterFilterSelection(); 
    
    // The index encodes both the selection type and the sub item:
    // (type - 1) * kMaxSubItemsPerItemAllowed + subItem + 1, or 0 for "all".
    public void SetSelectedIndex(int index) {        
        
       
        // Decoding example: index 14 gives type 14 / 10 + 1 = 2 (last updated) and sub item 14 -
        // 10 - 1 = 3. Index 0 or below leaves the type "all".
        mSelectionType = kAllSelection;
        
        if (index > kAllSelection)
            mSelectionType = 
                    (index / kMaxSubItemsPerItemAllowed) + 1;
        
        if (mSelectionType > kAllSelection)
            mSelectedSubItemIndex =
                    index - (mSelectionType - 1) * kMaxSubItemsPerItemAllowed - 1;
        else
            mSelectedSubItemIndex = index;
        
        
        // Each SelectSubItem call below clears every item that does not match the decoded pair, so
        // at most one checkbox across all menus stays checked.
        mAllItem.setSelected(mSelectionType == kAllSelection);
        
        if (mAllItem.isSelected())
            setText(Message.Arg(Application.ds(), "date") + 
                    ": " +  Message.Arg(Application.ds(), "kw.analysis.all"));
        
        // The caption becomes the field title plus the checked item's text. If no item matches,
        // for instance when the type is "all", the caption set above is kept.
        SelectSubItem(mLastContactedItems, 
                kSelectLastContacted, "last.contacted.on");
        
        SelectSubItem(mLastUpdatedItems, 
                kSelectLastUpdated, "filter.date.status.lastchanged");
        
        SelectSubItem(mDomainRegisteredItems, 
                kSelectDomainRegistered, "filter.date.dom.registered");
        
        SelectSubItem(mDomainUpdatedItems, 
                kSelectDomainUpdated, "filter.date.dom.updated");
        
        SelectSubItem(mDomainExpiresItems, 
                kSelectDomainExpires, "filter.date.dom.expires");
    }
    
    public int GetSelectionType() {
        
        return mSelectionType;
    }
    
    
    /**
     * Returns 0/0 for "all". Domain expiry fills only nextDays, with a positive count. Every other
     * type fills only prevDays, with a negative or zero count. For example, last contacted with
     * sub item 2 gives prevDays -30.
     */
    public DateOffset GetSelectedDateRangeOffset() {
        int prevDateOffset;
        int nextDateOffset;
        
        prevDateOffset = 0;        
        nextDateOffset = 0;
        
        if (mSelectionType == kAllSelection)
            return new DateOffset(prevDateOffset, nextDateOffset);        
        
        switch (mSelectionType) {
            
            case kSelectDomainRegistered:
            case kSelectDomainUpdated:  
                prevDateOffset =
                    kDefaultPrevSubValues2[mSelectedSubItemIndex];
                break;
            case kSelectDomainExpires:
                nextDateOffset =
                    kDefaultNextSubItemValues[mSelectedSubItemIndex];
                break;
            // The default branch serves last contacted and last updated, both built from
            // kDefaultPrevSubItemResKeys.
            default:
                prevDateOffset =
                    kDefaultPrevSubValues[mSelectedSubItemIndex];
        }
            
        return new DateOffset(prevDateOffset, nextDateOffset);
    }
    
    private void SelectSubItem(JCheckBoxMenuItem[] menuItems, 
                               int selectType, String resKey) {
        
        for (int i=0; i<menuItems.length; i++) {
            
            menuItems[i].setSelected(
                    mSelectionType == selectType && i == mSelectedSubItemIndex);

            if (menuItems[i].isSelected())
                setText(
                  Message.Arg(Application.ds(), resKey) + 
                        ": " + menuItems[i].getText());
        }                
    }
    
    
    /**
     * Overrides the button's setText so the selection caption goes wherever mButtonStyle says; in
     * non-button style the button face is cleared and shows only its icon.
     */
    public void setText(String text) {
        if( !mButtonStyle )
        {
            super.setText(null);
            mDescLabel.setText(text);
        }
        else
            super.setText(text);
    }
    
    /**
     * Opens the popup under the component that fired the event, aligned to its left edge and
     * placed at its full height.
     */
    public void actionPerformed(ActionEvent e) {
        
        Component c = (Component) e.getSource();
        
        mPopup.show(c, 0, c.getHeight());
    }
    
    class SelectAction extends AbstractAction {
        
        private int mSelectType;
        
        private int mSelectionIndex;
        
        public SelectAction(int selectType, int index, String caption) {
            
            mSelectType = selectType;
            // Same packing that SetSelectedIndex reverses: type 5 with item 0 gives 4 * 10 + 0 + 1
            // = 41.
            mSelectionIndex = (selectType - 1) * kMaxSubItemsPerItemAllowed + index + 1; 
            
            putValue(AbstractAction.NAME, caption);
        }
        
        /**
         * The event is ignored, which is why SpecialMenuItem can pass null.
         */
        public void actionPerformed(ActionEvent e) {
            
            Select(mSelectType, mSelectionIndex);
        }
    }
    
    /**
     * A checkbox item that handles first-button mouse events itself and leaves all other mouse
     * events to standard menu-item handling.
     */
    class SpecialMenuItem extends JCheckBoxMenuItem {
        
        private Action mAction;
        
        public SpecialMenuItem(Action action) {

            super(action);

            mAction = action;
        }

        /**
         * Mouse events reporting button 1 run the item's action directly and are not passed to the
         * superclass, so the standard menu-item handling of those events is skipped.
         */
        public void processMouseEvent(MouseEvent event, MenuElement[] path, MenuSelectionManager manager) {
            
            if (event.getButton() != 1) 
                super.processMouseEvent(event, path, manager);           
            else 
                mAction.actionPerformed(null);            
        }        
    }  
    
    /**
     * Plain holder of the two day counts from GetSelectedDateRangeOffset. prevDays is zero or
     * negative and nextDays is zero or positive.
     */
    public static class DateOffset {
        
        private int prevDays;
        private int nextDays;
        
        public DateOffset(int prevDays, int nextDays) {            
            
            this.prevDays = prevDays;
            this.nextDays = nextDays;
        }
        
        public int getPrevDays() { return prevDays; }
        
        public int getNextDays() { return nextDays; }
    }
}
