/*
 * Builds a non-modal launch window with an optional image on the left and, on the right, a row of
 * top-action buttons above a panel of category columns. Both routes hide the window before running
 * an action: AddTopAction puts the hide into the button's listener, and AddCategory rebuilds each
 * category from wrappers that hide and then delegate. Callers add actions first and then call
 * ShowDialog, which packs the window around whatever has been added by then.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.evdevel.ui.quickaction.QuickActionsPanel;

/**
 * The quick launch window of the main window: the top actions as buttons, and under them the
 * categories of actions as columns of links. Running an action closes the window.
 */
public class QuickLaunchDialog extends JDialog
{
    private final JPanel topActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final QuickActionsPanel categories = new QuickActionsPanel();

    public QuickLaunchDialog(JFrame owner, ImageIcon image, ImageIcon infoImage)
    {
        // Non-modal, so setVisible(true) in ShowDialog returns at once instead of blocking the
        // caller.
        super(owner, false);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        if (image != null)
            content.add(new JLabel(image), BorderLayout.WEST);
        JPanel center = new JPanel(new BorderLayout());
        center.add(topActions, BorderLayout.NORTH);
        center.add(categories, BorderLayout.CENTER);
        content.add(center, BorderLayout.CENTER);
        if (infoImage != null)
            setIconImage(infoImage.getImage());
        setContentPane(content);
    }

    public void AddCategory(ActionCategory category)
    {
        // The caller's category is not changed; a new one with the same title receives wrapped
        // copies, so its actions run elsewhere do not hide this window.
        ActionCategory closing = new ActionCategory(category.getTitle());
        for (ProgressTracker action : category.getActions())
            closing.add(closingAction(action));
        categories.AddCategory(closing);
    }

    public void AddTopAction(final ProgressTracker action)
    {
        // A null action adds no button.
        if (action == null)
            return;
        JButton b = new JButton(action.getName(), action.getIcon());
        b.setToolTipText(action.getDescription());
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides before checking isActive, so pressing the button of an inactive action
                // still closes the window without running anything.
                setVisible(false);
                if (action.isActive())
                    action.execute();
            }
        });
        topActions.add(b);
    }

    private ProgressTracker closingAction(final ProgressTracker action)
    {
        // Name, description and icon are read once, here; isActive and execute ask the wrapped
        // action each time they are called.
        return new ProgressTracker(action.getName(), action.getDescription(), action.getIcon())
        {
            public boolean execute()
            {
                setVisible(false);
                return action.execute();
            }

            public boolean isActive()
            {
                return action.isActive();
            }
        };
    }

    public void ShowDialog()
    {
        // Packing on every call sizes the window to the buttons and categories added so far.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
