/*
 * Provides a search field that the user can show and hide from a button or with Escape, and leaves
 * the matching and selection to subclasses. FilterData sends text changes to
 * SetSelectionByCriteria. Enter, Escape while open, a button press while open, and losing focus
 * while open all end the same way: SelectItem, then RemoveSearchPanel. mShowSearch records whether
 * the search panel is open.
 */
package com.evdevel.ui;

import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.SystemInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Component for searching items based on a string
 *
 */
public abstract  class FindByStringPanel extends SimpleFilterPane
{
    private JButton mShowOrHideSearch;
    private boolean mShowSearch = false;

    public FindByStringPanel(ResourceBundle resBundle)
    {
        super(false, resBundle);

        // Enter selects the current match and closes the panel. The flag is reset so that the next
        // button press opens the panel again.
        mFilterText.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                   SelectItem();
                   RemoveSearchPanel();
                   mShowSearch = false;
                }
        });

        mFilterText.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                int keyCode = event.getKeyCode();
                // Escape acts like the button. Since the field only has focus while the panel is
                // open, this normally closes it.
                if (keyCode == KeyEvent.VK_ESCAPE)
                    ShowOrHidePressed();
            };
        });

        mShowOrHideSearch = new JButton(kSearchNormal);
        // On Mac the button gets one more pixel of vertical padding on each side, 3 instead of 2.
        if (SystemInfo.isMac())
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                                                                           BorderFactory.createEmptyBorder(3,2,3,2)));
        else
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                                                                           BorderFactory.createEmptyBorder(2,2,2,2)));
        mShowOrHideSearch.setMargin(AbstractUserInterface.getDefaultInsets());
        // Without this, a click while the panel is open would first trigger focusLost, which
        // closes the panel and clears the flag, and the toggle would then reopen it.
        mShowOrHideSearch.setFocusable(false);
        mShowOrHideSearch.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                ShowOrHidePressed();
            }
        }); 

        mFilterText.addFocusListener(new FilterFocusListener());
    }

    public void InitializeComponents()
    {
        super.InitializeComponents();
        // Set after the superclass initialisation so that this value is the one that stays.
        mFilterOnEnter = false;
    }

    public abstract void ShowSearchPanel();
    public abstract void RemoveSearchPanel();
    public abstract void SetSelectionByCriteria();
    public abstract void SelectItem();
    
    public JButton GetShowSearchButton() 
    {
        return mShowOrHideSearch;
    }

    /**
     * Filtering here only changes the selection; subclasses decide how.
     */
    public void FilterData()
    {
       SetSelectionByCriteria();
    }

    public void AddKeyListener(KeyListener keyListener)
    {
        mFilterText.addKeyListener(keyListener);
    }

    public void RemovekeyListener(KeyListener keyListener)
    {
        mFilterText.removeKeyListener(keyListener);
    }

    private void ShowOrHidePressed()
    {
        // Opening gives focus to the field so the user can type at once. Closing first selects the
        // current match.
        mShowSearch = !mShowSearch;
        if (mShowSearch)
        {
            ShowSearchPanel();
            mFilterText.requestFocus();
        }
        else
        {
            SelectItem();
            RemoveSearchPanel();
        }
    }

    class FilterFocusListener implements FocusListener
    {
        public void focusGained(FocusEvent fe)
        {}

        public void focusLost(FocusEvent fe)
        {
            // The guard stops SelectItem and RemoveSearchPanel from running again when the field
            // loses focus after the panel is already closed.
            if (!mShowSearch)
                return;
            SelectItem();
            RemoveSearchPanel();
            mShowSearch = false;

        }

    }
}
