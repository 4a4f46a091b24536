/*
 * Mouse listener that switches a label's foreground to hoverColor while the pointer is over it;
 * mouseEntered stores the current color so that mouseExited can put that exact color back.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class HoverColorListener extends MouseAdapter {

    private JLabel label;
    private Color originalColor;
    private Color hoverColor = Color.blue.darker();

    /**
     * Takes effect from the next mouseEntered.
     */
    public void setHoverColor(Color hoverColor) {
        this.hoverColor = hoverColor;
    }

    public HoverColorListener(JLabel label) {
        this.label = label;
    }

    public void mouseEntered(MouseEvent evt) {
        originalColor = this.label.getForeground();
        label.setForeground(hoverColor);
    }

    public void mouseExited(MouseEvent evt) {
        label.setForeground(originalColor);
    }

}
