/*
 * A combo box of referrer categories that, in filter mode, starts with an extra "all" entry.
 * SetCategories stores the vector and rebuilds the items on the Swing event thread. While items
 * are rebuilt or selected from code, mActionEnabled is false, so only user selections reach the
 * RefreshListener. The refresh-needed and reset-selection-needed flags are set from outside:
 * Refresh clears the first, and TryResetSelection consumes the second. The nested renderer colours
 * each row with its category colour and indents sub-categories.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.SwingUtilities;

public class CategoryFilter extends JCombo
{
    /**
     * Index of the "all" entry, which Refresh adds first when the combo is a filter.
     */
    public static final int kAllSelection = 0;

    private boolean mIsFilter;
    private Vector mCategories;
    /**
     * False while code rebuilds or selects items, so the item listener ignores those changes.
     */
    private boolean mActionEnabled = true;
    private RefreshListener mChangeListener;
    /**
     * Starts true because the combo holds no items until Refresh runs, and Refresh clears it.
     */
    private boolean mRefreshNeeded = true;
    private boolean mResetSelectionNeeded = false;

    public CategoryFilter()
    {
        this(true);
    }

    public CategoryFilter(boolean isFilter)
    {
        super();
        setFocusable(false);
        mIsFilter = isFilter;
        // The value is the renderer's maximum text length, so it is shorter on Mac.
        int size = SystemInfo.isMac() ? 15 : 20;
        setRenderer(new ColorRenderer(size));
        addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one, so returning here makes each change refresh only once.
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                if (!mActionEnabled) return;
                if (null != mChangeListener) {
                    mChangeListener.refresh();
                }
            }
        });
    }

    public void SetCategoryChangeListener(RefreshListener changeListener)
    {
        mChangeListener = changeListener;
    }

    public void SetCategories(final Vector cats)
    {
        // The vector is stored at once on the caller's thread, but the items may be rebuilt later,
        // so GetReferrerCategories can return the new vector before the combo shows it.
        mCategories = cats;
        if (SwingUtilities.isEventDispatchThread()) {
            Refresh(cats);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    Refresh(cats);
                }
            });
        }
    }

    public Vector GetReferrerCategories()
    {
        return mCategories;
    }

    private void Refresh(Vector cats)
    {
        // removeAllItems and addItem fire selection events, and disabling the flag keeps them from
        // calling the change listener.
        mActionEnabled = false;
        removeAllItems();
        if (mIsFilter) {
            // "all" entry: id -2, parent id -3 (top level)
            addItem(new ReferrerCategory(-2, Message.Arg(Application.ds(), "filter.allurls"), Color.BLACK, 0, -3));
        }
        for (int i=0; i<cats.size(); i++) {
            addItem(cats.get(i));
        }
        mActionEnabled = true;
        mRefreshNeeded = false;
    }

    public void SelectCategory(ReferrerCategory category)
    {
        setSelectedItem(category);
    }

    /**
     * Linear search by id that leaves the selection unchanged when no item matches. Passing -2
     * selects the "all" entry when it is present.
     */
    public void SelectCategory(int id)
    {
        for (int i=0; i<getItemCount(); i++) {
            Object obj = getItemAt(i);
            if (null != obj && obj instanceof ReferrerCategory && ((ReferrerCategory)obj).GetId()==id) {
                SelectIndex(i);
                return;
            }
        }
    }

    public void SelectIndex(int index)
    {
        // An index past the last item is ignored.
        if (getItemCount() <= index) return;
        mActionEnabled = false;
        setSelectedIndex(index);
        mActionEnabled = true;
    }

    public ReferrerCategory GetSelectedCategory()
    {
        // Returns null when nothing is selected.
        return (ReferrerCategory)getSelectedItem();
    }

    public boolean IsRefreshNeeded()
    {
        return mRefreshNeeded;
    }

    public void SetRefreshNeeded(boolean isRefreshNeeded)
    {
        mRefreshNeeded = isRefreshNeeded;
    }

    public boolean IsResetSelectionNeeded()
    {
        return mResetSelectionNeeded;
    }

    public void SetResetSelectionNeeded()
    {
        mResetSelectionNeeded = true;
    }

    public void TryResetSelection()
    {
        // Selects index 0, which is the "all" entry in filter mode and the first category
        // otherwise, without notifying the change listener.
        if (mResetSelectionNeeded) {
            SelectIndex(0);
            mResetSelectionNeeded = false;
        }
    }

    class ColorRenderer extends LimitedSizeComboRenderer
    {
        public ColorRenderer(int maxTextLen)
        {
            super(maxTextLen);
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
        {
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null) {
                ReferrerCategory category = (ReferrerCategory)value;

                // Selected rows keep the colours the base renderer set.
                if (!isSelected) {
                    mTextField.setForeground(category.GetColor());
                }

                // sub-categories (parent other than -3) are indented
                if (category.GetParentID() != -3) {
                    // For example, a category "News" whose parent id is 5 is shown as " |- News".
                    mTextField.setText(" |- " + category.GetName());
                }
            }
            return comp;
        }
    }
}
