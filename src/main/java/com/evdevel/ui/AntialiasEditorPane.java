/*
 * Shows text of a given content type in a read-only JEditorPane. Before each paint it turns on
 * text and shape antialiasing, so the inherited painting draws smoothed text.
 */
package com.evdevel.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;

/** A read-only editor pane (HTML summaries, help, status) that draws its text antialiased. */
public class AntialiasEditorPane extends JEditorPane
{
    public AntialiasEditorPane(String type, String text)
    {
        super(type, text);
        setEditable(false);
    }

    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The hints stay on g for the rest of this paint call, so the inherited text drawing picks
        // them up.
        super.paintComponent(g2);
    }
}
