/*
 * Builds a "Resize" menu of four check-box items and sizes table columns by one of four modes.
 * Choosing an item stores its mode in resizeMode and then calls the matching abstract hook, which
 * the subclass implements. applyColumnWidths sizes every column for a given mode and also resets
 * the check marks through setResizeSelection. The constructor builds the menu, so the item fields
 * are set before any other method can use them.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public abstract class ResizeMenuController {

    /**
     * Fits each column to the width of its header text. Default mode.
     */
    public static final int FIT_MODE = 0;
    /**
     * Large size of columns.
     */
    public static final int LARGE_MODE = 1;
    /**
     * Medium size of columns.
     */
    public static final int MEDIUM_MODE = 2;
    /**
     * Small size of columns.
     */
    public static final int SMALL_MODE = 3;
    /**
     * The recommended size for large columns.
     */
    public static final int LARGE_WIDTH = 200;
    /**
     * The recommended size for medium columns.
     */
    public static final int MEDIUM_WIDTH = 100;
    /**
     * The recommended size for small columns.
     */
    public static final int SMALL_WIDTH = 60;
    /**
     * The resource bundle which contains the messages for resize menu.
     */
    private static final ResourceBundle messages = AbstractApplication.getResourceBundle();
    /**
     * Written by the menu listeners and by setResizeMode. applyColumnWidths takes its mode as a
     * parameter and neither reads nor writes this field.
     */
    private int resizeMode = FIT_MODE;
    private JCheckBoxMenuItem fitItem;
    private JCheckBoxMenuItem largeItem;
    private JCheckBoxMenuItem mediumItem;
    private JCheckBoxMenuItem smallItem;
    private JMenu resizeMenu;

    public ResizeMenuController() {
        resizeMenu = createResizeMenu();
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public JMenu getResizeMenu() {
        return resizeMenu;
    }

    /**
     * The items are not in a ButtonGroup, so each check mark is set on its own. Callers pass
     * exactly one true to show a single mark. Note that the parameter order fit, small, medium,
     * large differs from the order of the mode constants.
     */
    public void setResizeSelection(boolean fit, boolean small, boolean medium, boolean large) {
        fitItem.setSelected(fit);
        smallItem.setSelected(small);
        mediumItem.setSelected(medium);
        largeItem.setSelected(large);
    }

    /**
     * Give different columns width based on the mode (SMALL_MODE, MEDIUM_MODE, LARGE_MODE, FIT_MODE).
     * @param columnModel The model which contains the columns to be resized.
     * @param mode The size mode.
     * @param table The table which uses the column model.
     */
    public void applyColumnWidths(TableColumnModel columnModel, int mode, JTable table) {
        int width;

        // The header font and metrics measure header text in fit mode, so the table must have a
        // header.
        Font headerFont = table.getTableHeader().getFont();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            // The mode is checked again for every column, which sets the same check marks each
            // time. With zero columns the marks are left as they were.
            switch (mode) {
                case FIT_MODE:
                    String columnName = table.getColumnName(i);
                    FontMetrics metrix = table.getTableHeader().getFontMetrics(headerFont);
                    // The 20 pixels are padding around the header text, so a header measuring 45
                    // pixels gets a column width of 65.
                    width = metrix.stringWidth(columnName) + 20;
                    setResizeSelection(true, false, false, false);
                    break;
                case LARGE_MODE:
                    width = LARGE_WIDTH;
                    setResizeSelection(false, false, false, true);
                    break;
                case MEDIUM_MODE:
                    width = MEDIUM_WIDTH;
                    setResizeSelection(false, false, true, false);
                    break;
                case SMALL_MODE:
                    width = SMALL_WIDTH;
                    setResizeSelection(false, true, false, false);
                    break;
                default:
                    // Any unknown mode gets the same width as LARGE_WIDTH but leaves the check
                    // marks unchanged.
                    width = 200;
            }
            columnModel.getColumn(i).setWidth(width);
            // The table's layout sizes columns from the preferred width, so setting only the width
            // could be undone on the next layout.
            columnModel.getColumn(i).setPreferredWidth(width);
        }
        // Makes the table and its header lay out again with the new widths.
        table.revalidate();
    }

    public abstract void relayout();

    public abstract void repaintContent();

    protected abstract void onFitResize();

    protected abstract void onLargeResize();

    protected abstract void onMediumResize();

    protected abstract void onSmallResize();

    /**
     * Creates the "Resize" menu.
     * @return The Resize menu.
     */
    private JMenu createResizeMenu() {
        // Each listener stores the mode before calling its hook, so the hook and getResizeMode
        // already see the new mode.
        JMenu resize = new JMenu(Message.Arg(messages, "menu.resize"));
        AbstractUserInterface.configureMenuMargin(resize);
        fitItem = new JCheckBoxMenuItem(Message.Arg(messages, "item.fit"));
        largeItem = new JCheckBoxMenuItem(Message.Arg(messages, "item.large"));
        mediumItem = new JCheckBoxMenuItem(Message.Arg(messages, "item.medium"));
        smallItem = new JCheckBoxMenuItem(Message.Arg(messages, "item.small"));

        fitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                resizeMode = FIT_MODE;
                onFitResize();
            }
        });

        largeItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                resizeMode = LARGE_MODE;
                onLargeResize();
            }
        });

        mediumItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                resizeMode = MEDIUM_MODE;
                onMediumResize();
            }
        });

        smallItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                resizeMode = SMALL_MODE;
                onSmallResize();
                
            }
        });

        // The menu shows the items in the order fit, large, medium, small.
        resize.add(fitItem);
        resize.add(largeItem);
        resize.add(mediumItem);
        resize.add(smallItem);
        return resize;
    }
}
