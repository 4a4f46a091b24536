/*
 * Describes one report type offered in the simple report list: its name, description, list icon
 * and larger preview image, plus the template that subclasses supply through getType. The list
 * renderer records where the icon was last painted through setBounds, and the list's mouse
 * handling asks hitTest whether a point falls on it. Both paths open the preview by clicking the
 * magnify button, which is created on first use.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public abstract class ReportChoice
{
    protected String name;
    protected String description;
    protected ImageIcon icon;
    protected ImageIcon previewIcon;
    /**
     * Area of the thumbnail in table coordinates, rewritten by the list renderer each time the row
     * is painted; null until the first paint, so hitTest returns false before then.
     */
    private Rectangle bounds;
    private JButton button;

    private static final String magnifyText = Message.Arg(AbstractApplication.ds(), "magnify");

    public ReportChoice(String name, String description, ImageIcon icon, ImageIcon previewIcon)
    {
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.previewIcon = previewIcon;
    }

    public abstract AbstractReportTemplate getType();

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    public ImageIcon getPreviewIcon()
    {
        return previewIcon;
    }

    public void setBounds(Rectangle aBounds)
    {
        bounds = aBounds;
    }

    public boolean hitTest(Point aP)
    {
        if (bounds == null)
        {
            return false;
        }
        return bounds.contains(aP);
    }

    /**
     * Created once and cached, so repeated calls, including those from the list's mouse handlers,
     * share one button and one listener; each click opens a new preview dialog titled with the
     * choice's name.
     */
    public JButton getButton()
    {
        if (button != null)
        {
            return button;
        }
        button = new JButton(magnifyText);
        button.setBackground(Color.WHITE);
        if (SystemInfo.isMac())
        {
            button.setMargin(AbstractUserInterface.getDefaultInsets());
            button.setContentAreaFilled(false);
        }
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                new PreviewImage(previewIcon, name).Show();
            }
        }
        );
        return button;
    }


}
