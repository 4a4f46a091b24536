package com.evdevel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * The program's scroll pane: its viewport takes a background colour, or paints a background
 * image in its lower right corner behind a transparent view.
 */
public class CustomScrollPane extends JScrollPane
{
    private Image backgroundImage;

    public CustomScrollPane()
    {
        this((Component) null);
    }

    public CustomScrollPane(Component view)
    {
        super();
        setViewport(new ImageViewport());
        if (view != null)
            setViewportView(view);
    }

    public CustomScrollPane(Component view, Color background)
    {
        this(view);
        if (background != null)
        {
            getViewport().setBackground(background);
            if (view != null)
                view.setBackground(background);
        }
    }

    public CustomScrollPane(Component view, Image background)
    {
        this(view);
        setBackgroundImage(background);
    }

    public void setBackgroundImage(Image image)
    {
        backgroundImage = image;
        if (image != null && getViewport().getView() instanceof javax.swing.JComponent)
            ((javax.swing.JComponent) getViewport().getView()).setOpaque(false);
        repaint();
    }

    public Image getBackgroundImage()
    {
        return backgroundImage;
    }

    private class ImageViewport extends JViewport
    {
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (backgroundImage != null)
            {
                int w = backgroundImage.getWidth(this);
                int h = backgroundImage.getHeight(this);
                if (w > 0 && h > 0)
                    g.drawImage(backgroundImage, getWidth() - w, getHeight() - h, this);
            }
        }
    }
}
