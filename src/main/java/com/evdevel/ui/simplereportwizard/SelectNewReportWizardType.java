/*
 * Asks the user whether to start a new report with the simple or the advanced wizard. The
 * constructor builds the whole layout once, and ShowDialog sizes, centres and shows it. Each of
 * the two large icon buttons hides the dialog first and then calls its abstract hook, so the
 * subclass decides what the simple and advanced paths open. Cancel only hides the dialog.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.GradientPanel;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class SelectNewReportWizardType extends EscapeDialog
{
    private JButton mSimple;
    private JButton mAdvanced;
    private JButton mClose;
    private JButton mHelp;


    public SelectNewReportWizardType()
    {
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(), "new.report"), true);
        BuildPanel();
    }



    /**
     * The fixed 470 by 270 size is applied on every call instead of pack, so the content is laid
     * out to that size rather than to its preferred size.
     */
    public void ShowDialog()
    {
        setSize(470, 270);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);
    }

    public abstract void ShowSimple();

    public abstract void ShowAdvanced();

    /**
     * Strips the button down to its icon and text: no filled background, no focus, an empty
     * 2-pixel border and a hand cursor. Rollover is on so the rollover icons set in BuildPanel
     * show while the pointer is over the button.
     */
    private void SetupButton(JButton aButton)
    {
        aButton.setContentAreaFilled(false);
        aButton.setFocusable(false);
        aButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        aButton.setRolloverEnabled(true);
    }


    private void BuildPanel()
    {


        mSimple = new JButton(IconSet.SIMPLE_ICON);
        mAdvanced = new JButton(IconSet.ADVANCED_ICON);

        mSimple.setRolloverIcon(IconSet.SIMPLE_ROLLOVER_ICON);
        mAdvanced.setRolloverIcon(IconSet.ADVANCED_ROLLOVER_ICON);

        SetupButton(mSimple);
        SetupButton(mAdvanced);

        mSimple.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                // Hiding before the hook runs means whatever the subclass opens appears with this
                // chooser already gone.
                setVisible(false);
                ShowSimple();
            }
        });

        mAdvanced.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                setVisible(false);
                ShowAdvanced();
            }
        });

        mClose = new JButton(AbstractUserInterface.CANCEL_TEXT);
        mHelp = new JButton(AbstractUserInterface.HELP_TEXT);


        mClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                setVisible(false);
            }
        });
        // bottom panel
        JPanel contentPane = (JPanel) getContentPane();
        // The bottom strip holds Help on the left and Cancel on the right; its 4-pixel empty
        // border is applied further down.
        contentPane.setLayout(new BorderLayout(0, 0));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(mHelp, BorderLayout.WEST);
        panel.add(mClose, BorderLayout.EAST);
        contentPane.add(panel, BorderLayout.SOUTH);
        // The inline style colours the whole text blue and any bold part of the localised message
        // orange; the html wrapper makes the button render the message as HTML.
        mSimple.setText("<html><head><style>b {color:#FD4A03} body {color:#254EA0}</style></head><body>" + Message.Arg(AbstractApplication.ds(), "choose.simple.report") + "</body></html>");
        mAdvanced.setText("<html><head><style>b {color:#FD4A03} body {color:#254EA0}</style></head><body>" + Message.Arg(AbstractApplication.ds(), "choose.advanced.report") + "</body></html>");
        JPanel content = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        content.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        // One column whose rows count up from 0; each button stretches across the full width and
        // keeps 10 pixels of space below it.
        c.insets = new Insets(0, 0, 10, 0);
        content.add(mSimple, c);
        c.gridy++;
        content.add(mAdvanced, c);
        // middle panel
        JLabel desc = new JLabel(AbstractUserInterface.wrapHtmlParagraph(Message.Arg(AbstractApplication.ds(), "choose.report.type.desc"), true));
        JPanel header = new GradientPanel(new BorderLayout());
        header.setBackground(Color.white);
        JPanel main = new JPanel(new BorderLayout());
        main.add(desc, BorderLayout.NORTH);
        main.add(content, BorderLayout.CENTER);
        main.setOpaque(false);
        main.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
        header.add(main, BorderLayout.CENTER);
        header.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
        // The header is transparent and the content pane takes the white background set on the
        // header, so the area around the header shows that white.
        header.setOpaque(false);
        header.revalidate();
        contentPane.setOpaque(true);
        contentPane.setBackground(header.getBackground());
        contentPane.add(header, BorderLayout.CENTER);


    }
}
