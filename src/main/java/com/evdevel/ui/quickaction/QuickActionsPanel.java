/*
 * Lays out a horizontal strip of link-styled buttons, each of which runs a ProgressTracker action
 * when clicked. Category columns, bold text labels and vertical separators go into the same strip.
 * Components appear in the order the Add methods are called, since a left-aligned FlowLayout
 * places them in sequence.
 */
package com.evdevel.ui.quickaction;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.evdevel.ui.ActionCategory;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.util.IconSet;

/**
 * The strip of quick action links under a tool panel: categories of actions, single actions,
 * text headings and separators, laid out left to right. A link runs its action.
 */
public class QuickActionsPanel extends JPanel
{
    /**
     * The arrow icons are loaded once, when the class is first used, and shared as public
     * constants.
     */
    public static final ImageIcon kDownArrow = IconSet.load("downarrow.png");
    public static final ImageIcon kUpArrow = IconSet.load("uparrow.png");
    public static final ImageIcon kRolloverDownArrow = IconSet.load("movebottomarrow.png");
    public static final ImageIcon kRolloverUpArrow = IconSet.load("movetoparrow.png");

    public QuickActionsPanel()
    {
        // Left-aligned flow with 8 pixels between items and 2 above and below, so items wrap to a
        // new line when the strip is too narrow.
        super(new FlowLayout(FlowLayout.LEFT, 8, 2));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    /**
     * A category becomes one vertical column: a bold title, then one link per action in the
     * category's order.
     */
    public void AddCategory(ActionCategory category)
    {
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JLabel title = new JLabel(category.getTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        column.add(title);
        for (ProgressTracker action : category.getActions())
            column.add(createLink(action));
        add(column);
        revalidate();
    }

    /**
     * A null action is ignored rather than adding an empty link.
     */
    public void AddQuickAction(ProgressTracker action)
    {
        if (action != null)
        {
            add(createLink(action));
            revalidate();
        }
    }

    public void AddSeparator()
    {
        add(new JSeparator(SwingConstants.VERTICAL));
        add(Box.createHorizontalStrut(4));
    }

    public void AddStringDelimiter(String text)
    {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label);
    }

    /**
     * A flat button made to look like a link: no border, no fill, dark blue text and a hand
     * cursor.
     */
    private JButton createLink(final ProgressTracker action)
    {
        final JButton link = new JButton(action.getName(), action.getIcon());
        link.setToolTipText(action.getDescription());
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.setFocusable(false);
        link.setHorizontalAlignment(SwingConstants.LEFT);
        link.setForeground(Color.BLUE.darker());
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The enabled state is read only once, when the link is made.
        link.setEnabled(action.isActive());
        link.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // isActive is checked again at click time, so an action that has become inactive
                // since the link was built does not run.
                if (action.isActive())
                    action.execute();
            }
        });
        return link;
    }
}
