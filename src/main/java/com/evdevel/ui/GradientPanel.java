package com.evdevel.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A header panel whose background runs from white on the left to the panel colour on the right. */
public class GradientPanel extends JPanel
{
    public GradientPanel(LayoutManager layout)
    {
        super(layout);
    }

    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(0, 0, Color.WHITE, getWidth(), 0, getBackground()));
        g2.fillRect(0, 0, getWidth(), getHeight());
    }
}
