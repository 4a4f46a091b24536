/*
 * Holds a time range in milliseconds and lets the user edit it in a modal dialog whose title,
 * captions, labels and date pattern come from the host. ShowDialog formats the current start and
 * stop into two text fields; OK parses them back, stores them and passes them to host.setRange,
 * while Cancel leaves them as they were. getStart and getStop then report the last accepted range.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog that asks a chart for a custom time range: from and to dates in the host's date
 * format, with the host's captions. OK hands the range (in milliseconds) to the host.
 */
public class TimeRangeDialog
{
    /** The project setting that holds the alpha of the faded series of the charts. */
    public static final String kAlphaChannel = "TimeRangeDialog.AlphaChannel";

    public static final int kDefaultAlphaChannel = 50;

    private final TimeRangeHost host;
    private long start;
    private long stop;

    public TimeRangeDialog(TimeRangeHost host, long start, long stop)
    {
        this.host = host;
        this.start = start;
        this.stop = stop;
    }

    public TimeRangeDialog(TimeRangeHost host)
    {
        // Defaults to the last thirty days: 30 × 24 × 3600 × 1000 is 2,592,000,000 milliseconds,
        // beyond the int range, so the long literal 30L keeps the product from overflowing.
        this(host, System.currentTimeMillis() - 30L * 24 * 3600 * 1000, System.currentTimeMillis());
    }

    /** Shows the dialog over owner and waits for it to close. */
    public void ShowDialog(Frame owner)
    {
        final JDialog dialog = new JDialog(owner, host.getTitle(), true);
        // A null pattern from the host falls back to year-month-day.
        String pattern = host.getDateFormat() != null ? host.getDateFormat() : "yyyy-MM-dd";
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        final JTextField from = new JTextField(format.format(new Date(start)), 12);
        final JTextField to = new JTextField(format.format(new Date(stop)), 12);
        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(host.getFromLabel()));
        fields.add(from);
        fields.add(new JLabel(host.getToLabel()));
        fields.add(to);
        JButton ok = new JButton(host.getOkCaption());
        JButton cancel = new JButton(host.getCancelCaption());
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    long s = format.parse(from.getText().trim()).getTime();
                    long t = format.parse(to.getText().trim()).getTime();
                    // A reversed pair is swapped rather than refused, so the stored start never
                    // exceeds the stored stop.
                    if (s > t)
                    {
                        long x = s;
                        s = t;
                        t = x;
                    }
                    start = s;
                    stop = t;
                    // The dialog is disposed before the host receives the range.
                    dialog.dispose();
                    host.setRange(s, t);
                }
                catch (ParseException ex)
                {
                    // On a parse failure neither field is stored and the dialog stays open with
                    // the parser's message, so the user can correct the text.
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(), host.getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Still the constructor's value if the user cancelled or never pressed OK.
     */
    public long getStart()
    {
        return start;
    }

    public long getStop()
    {
        return stop;
    }
}
