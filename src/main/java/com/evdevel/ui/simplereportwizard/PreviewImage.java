/*
 * Shows a report preview image in a dialog owned by the application's main frame: the image sits
 * in a black-bordered label at the top, and a single OK button below hides the dialog again; Show
 * only makes it visible.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewImage extends EscapeDialog
{
    public PreviewImage(ImageIcon aImage, String aTitle)
    {
        super(AbstractUserInterface.GetFrame(), aTitle, true);
        JPanel panel = new JPanel(new BorderLayout());
        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                setVisible(false);
            }
        });
        JPanel p = new JPanel(new FlowLayout());

        p.add(ok);
        JLabel label = new JLabel(aImage);
        label.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        panel.add(p, BorderLayout.SOUTH);
        panel.add(label, BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setContentPane(panel);
        // Sizing happens after the content pane is set, so the dialog fits the image plus the
        // 5-pixel padding, and the centring that follows uses that size.
        pack();
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
    }

    public void Show()
    {
        setVisible(true);
    }
}
