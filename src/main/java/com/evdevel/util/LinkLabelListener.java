/*
 * A click passes either the fixed url or, when none was given, the label's current text to the
 * UrlOpener. Hovering turns the label dark red with a hand cursor, and leaving restores
 * normalColor and the cursor saved on entry.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Enables a label to act as a link. Pass in a label and a UrlOpener implementation that gets
 * executed when the label is clicked.
 */
public class LinkLabelListener extends MouseAdapter {

    private Cursor savedCursor;
    private JLabel label;
    private String url;
    private UrlOpener callback;
    private Color normalColor = Color.blue.darker();

    public void setNormalColor(Color normalColor) {
        this.normalColor = normalColor;
    }

    public LinkLabelListener(JLabel label, UrlOpener callback) {
        this.label = label;
        this.callback = callback;
        // The constructor applies the default dark blue, not normalColor, so setNormalColor shows
        // only after the first mouseExited.
        this.label.setForeground(Color.blue.darker());
    }

    public LinkLabelListener(JLabel label, UrlOpener callback, String url) {
        this(label, callback);
        this.url = url;
    }

    public void mouseClicked(MouseEvent ev) {
        if (url == null) {
            callback.openUrl(label.getText());
        } else {
            callback.openUrl(url);
        }
    }

    public void mouseEntered(MouseEvent evt) {
        label.setForeground(Color.red.darker());
        savedCursor = label.getCursor();
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent evt) {
        label.setForeground(normalColor);
        // savedCursor is null when an exit comes before any enter; the default cursor is used
        // then.
        if (savedCursor != null) {
            label.setCursor(savedCursor);
        } else {
            label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

}
