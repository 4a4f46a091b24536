/*
 * A scroll pane whose viewport paints extra content around the view: an image pinned to its lower
 * right corner, and a centred grey message with an underlined blue action label beneath it. Each
 * paint stores the label's rectangle in actionBounds. The viewport's mouse listener uses that
 * rectangle for the hand cursor and to call performUpdate on a click, so the label only responds
 * after it has been painted. The image and message setters make the view transparent so the
 * viewport's painting shows through, then repaint.
 */
package com.evdevel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * The program's scroll pane. Its viewport takes a background colour or a background image
 * (drawn in the lower right corner, at a border from it), and over an empty view it can show a
 * message and an update action that a click on its label (or play image) performs.
 */
public class CustomScrollPane extends JScrollPane
{
    private Image backgroundImage;
    /**
     * Gap in pixels between the image and the right and bottom edges.
     */
    private int backgroundImageBorder = 5;
    private String backgroundMessage;
    private Image playImage;
    private UpdateAction updateAction;
    /**
     * Hit area of the action label from the last paint; null when no label was drawn, which turns
     * clicks off.
     */
    private Rectangle actionBounds;

    public CustomScrollPane()
    {
        this((Component) null);
    }

    public CustomScrollPane(Component view)
    {
        super();
        // The custom viewport is installed before the view, so the view is placed inside it.
        setViewport(new MessageViewport());
        if (view != null)
            setViewportView(view);
    }

    public CustomScrollPane(Component view, Color background)
    {
        this(view);
        if (background != null)
        {
            // Viewport and view get the same colour, so no seam shows where the view is smaller
            // than the viewport.
            getViewport().setBackground(background);
            if (view != null)
                view.setBackground(background);
        }
    }

    public CustomScrollPane(Component view, Image background)
    {
        this(view);
        SetBackgroundImage(background);
    }

    public void SetBackgroundImage(Image image)
    {
        backgroundImage = image;
        // The view turns transparent so the image painted by the viewport shows through; a null
        // image leaves opacity unchanged.
        if (image != null && getViewport().getView() instanceof JComponent)
            ((JComponent) getViewport().getView()).setOpaque(false);
        repaint();
    }

    public void setBackgroundImage(Image image)
    {
        SetBackgroundImage(image);
    }

    public Image getBackgroundImage()
    {
        return backgroundImage;
    }

    public void SetBackgroundImageBorder(int border)
    {
        backgroundImageBorder = border;
        repaint();
    }

    /** The message shown in the middle of the view; null removes it. */
    public void SetBackgroundMessage(String message)
    {
        backgroundMessage = message;
        if (getViewport().getView() instanceof JComponent)
            ((JComponent) getViewport().getView()).setOpaque(message == null && backgroundImage == null);
        getViewport().repaint();
    }

    /** The image drawn beside the update action's label, from the class path. */
    public void SetPlayImage(String resource)
    {
        // A null name or missing resource clears the image rather than failing.
        URL url = resource == null ? null : getClass().getClassLoader().getResource(resource);
        playImage = url == null ? null : new ImageIcon(url).getImage();
        getViewport().repaint();
    }

    /** The action offered under the message, while one is shown; null removes it. */
    public void SetUpdateAction(UpdateAction action)
    {
        updateAction = action;
        // Resets a hand cursor that may have been set while hovering over the previous action.
        getViewport().setCursor(Cursor.getDefaultCursor());
        getViewport().repaint();
    }

    public UpdateAction GetUpdateAction()
    {
        return updateAction;
    }

    private class MessageViewport extends JViewport
    {
        MessageViewport()
        {
            MouseAdapter clicks = new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (updateAction != null && actionBounds != null && actionBounds.contains(e.getPoint()))
                        updateAction.performUpdate();
                }

                public void mouseMoved(MouseEvent e)
                {
                    boolean over = updateAction != null && actionBounds != null && actionBounds.contains(e.getPoint());
                    setCursor(over ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
                }
            };
            // One adapter serves both clicks and moves, so both use the same hit test.
            addMouseListener(clicks);
            addMouseMotionListener(clicks);
        }

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (backgroundImage != null)
            {
                // Sizes are -1 while the image is still loading; drawing waits until they are
                // known, and the viewport, as observer, is notified as loading progresses.
                int w = backgroundImage.getWidth(this);
                int h = backgroundImage.getHeight(this);
                if (w > 0 && h > 0)
                    g.drawImage(backgroundImage, getWidth() - w - backgroundImageBorder,
                            getHeight() - h - backgroundImageBorder, this);
            }
            // Cleared on every paint so a removed message or action leaves no clickable area.
            actionBounds = null;
            FontMetrics fm = g.getFontMetrics();
            // The message baseline sits at the vertical middle; the label goes one line height
            // plus 4 pixels below.
            int y = getHeight() / 2;
            if (backgroundMessage != null)
            {
                g.setColor(Color.GRAY);
                g.drawString(backgroundMessage, (getWidth() - fm.stringWidth(backgroundMessage)) / 2, y);
                y += fm.getHeight() + 4;
            }
            // The action is drawn only together with a message.
            if (backgroundMessage != null && updateAction != null)
            {
                String label = updateAction.getLabel();
                if (label == null)
                    label = "";
                // The 4 added to the image width is the gap before the text.
                int imgW = playImage == null ? 0 : playImage.getWidth(this) + 4;
                int imgH = playImage == null ? 0 : playImage.getHeight(this);
                // Centres image and text together: width 400, label 80 and image 16 (+4) give x =
                // 150, with the text starting at 170.
                int x = (getWidth() - fm.stringWidth(label) - imgW) / 2;
                if (playImage != null)
                    g.drawImage(playImage, x, y - imgH + fm.getDescent(), this);
                g.setColor(Color.BLUE);
                g.drawString(label, x + imgW, y);
                g.drawLine(x + imgW, y + 1, x + imgW + fm.stringWidth(label), y + 1);
                // The box starts at the taller of text ascent and image height above the baseline,
                // with 2 extra pixels covering the underline.
                actionBounds = new Rectangle(x, y - Math.max(fm.getAscent(), imgH), imgW + fm.stringWidth(label),
                        Math.max(fm.getHeight(), imgH) + 2);
            }
        }
    }
}
