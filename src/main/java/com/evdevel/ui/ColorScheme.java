/*
 * Holds the fixed colours for rows, selection, headers and status values, and alias names that
 * point at the same Color objects. The selection getters prefer the current look and feel's colour
 * from UIManager and fall back to the fixed one when it gives none. The two style methods change a
 * label's or check box's font and colour in place.
 */
package com.evdevel.ui;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

/** The colours the program's tables, trees, combos and labels share. */
public class ColorScheme
{
    public static final Color normalBackground = Color.WHITE;
    public static final Color normalForeground = Color.BLACK;
    public static final Color selectedBackground = new Color(49, 106, 197);
    public static final Color selectedForeground = Color.WHITE;
    public static final Color headerBackground = new Color(236, 233, 216);
    public static final Color headerForeground = Color.BLACK;

    /**
     * Each alias holds the same instance as the colour it names, so rows and combos match the
     * normal and header colours exactly.
     */
    public static final Color ROW_BACKGROUND = normalBackground;
    public static final Color ROW_FOREGROUND = normalForeground;
    public static final Color SELECTED_BACKGROUND = selectedBackground;
    public static final Color SELECTED_FOREGROUND = selectedForeground;
    public static final Color COMBO_BACKGROUND = headerBackground;
    public static final Color COMBO_FOREGROUND = headerForeground;

    public static final Color POSITIVE_COLOR = new Color(0, 128, 0);
    public static final Color NEGATIVE_COLOR = new Color(192, 0, 0);
    public static final Color NORMAL_COLOR = normalForeground;
    /**
     * Broken and error states reuse the negative red and updated reuses the positive green, so
     * each pair always looks alike.
     */
    public static final Color BROKEN_COLOR = NEGATIVE_COLOR;
    public static final Color ERROR_COLOR = NEGATIVE_COLOR;
    public static final Color UPDATED_COLOR = POSITIVE_COLOR;
    public static final Color REDIRECT_COLOR = new Color(0, 0, 192);

    private static final Color EMPHASIS = new Color(0, 0, 160);

    public static Color getBackground()
    {
        return normalBackground;
    }

    public static Color getNormalBackground()
    {
        return normalBackground;
    }

    public static Color getNormalForeground()
    {
        return normalForeground;
    }

    public static Color getSelectedBackground()
    {
        // UIManager gives null when the look and feel defines no such key; then the fixed blue is
        // used.
        Color c = UIManager.getColor("Table.selectionBackground");
        return c != null ? c : selectedBackground;
    }

    public static Color getSelectedForeground()
    {
        Color c = UIManager.getColor("Table.selectionForeground");
        return c != null ? c : selectedForeground;
    }

    public static Color getSelectionBackground()
    {
        return getSelectedBackground();
    }

    public static Color getSelectionColor()
    {
        return getSelectedBackground();
    }

    public static Color getTreeSelectionBackground()
    {
        // Trees read their own key, so a look and feel whose tree selection differs from its table
        // selection keeps that difference.
        Color c = UIManager.getColor("Tree.selectionBackground");
        return c != null ? c : selectedBackground;
    }

    public static Color getEmphasisColor()
    {
        return EMPHASIS;
    }

    /** An explanatory label: plain, emphasis colour. */
    public static void styleLabel(JLabel label)
    {
        // deriveFont keeps the label's family and size and changes only the style.
        label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN));
        label.setForeground(EMPHASIS);
    }

    /** A check box on a white step panel. */
    public static void styleCheckBox(JCheckBox box)
    {
        // Without opacity the panel's background shows behind the box.
        box.setOpaque(false);
        box.setFont(box.getFont().deriveFont(java.awt.Font.BOLD));
    }
}
