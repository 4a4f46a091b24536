package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The "please wait" window shown while a background task runs: a message, a running progress
 * bar and, when cancelable, a cancel button whose press isCancelled() reports. It does not block
 * the caller: show it, start the task, and close it from the task when done.
 */
public class PleaseWait extends JDialog
{
    public static final String DEFAULT_TYPE = "Please wait";
    public static final String buttonText = "Please wait";

    private volatile boolean cancelled;
    /** Set by close(): a showing still queued then leaves the window closed. */
    private volatile boolean closed;
    private final JButton cancelButton = new JButton("Cancel");

    public PleaseWait(Window dialog, JFrame frame, String title, boolean cancelable)
    {
        this(dialog, frame, title, cancelable, true, title, 250, 100);
    }

    public PleaseWait(Window dialog, JFrame frame, String title, boolean cancelable, boolean progress)
    {
        this(dialog, frame, title, cancelable, progress, title, 250, 100);
    }

    public PleaseWait(Window dialog, JFrame frame, String title, boolean cancelable, boolean progress,
                      String message, int width, int height)
    {
        this(dialog, frame, title, cancelable, progress, message, width, height, false, true);
    }

    public PleaseWait(Window dialog, JFrame frame, String title, boolean cancelable, boolean progress,
                      String message, int width, int height, boolean onTop, boolean centered)
    {
        super(dialog != null ? dialog : frame, title);
        setModal(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(new JLabel(message, SwingConstants.CENTER), BorderLayout.NORTH);
        if (progress)
        {
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            p.add(bar, BorderLayout.CENTER);
        }
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelled = true;
                cancelButton.setEnabled(false);
            }
        });
        JPanel south = new JPanel();
        south.add(cancelButton);
        p.add(south, BorderLayout.SOUTH);
        cancelButton.setVisible(cancelable);
        setContentPane(p);
        setSize(new Dimension(width, height + (cancelable ? 30 : 0)));
        setAlwaysOnTop(onTop);
        if (centered)
            setLocationRelativeTo(getOwner());
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelable(boolean cancelable)
    {
        cancelButton.setVisible(cancelable);
    }

    public void setCancellable(boolean cancelable)
    {
        setCancelable(cancelable);
    }

    /** Shows the window on the event thread; it does not block. */
    public void show()
    {
        if (SwingUtilities.isEventDispatchThread())
            super.show();
        else
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (!closed)
                        PleaseWait.super.show();
                }
            });
    }

    public void open()
    {
        show();
    }

    public void display()
    {
        show();
    }

    public void showDialog()
    {
        show();
    }

    public void showWait()
    {
        show();
    }

    public void start()
    {
        show();
    }

    public void setShowing(boolean showing)
    {
        if (showing)
            show();
        else
            close();
    }

    /** Closes the window, from any thread. */
    public void close()
    {
        closed = true;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setVisible(false);
                dispose();
            }
        });
    }

    /** true shows the window, false closes it. */
    public void setWaiting(boolean waiting)
    {
        setShowing(waiting);
    }

    /** Closes the window; cancelled tells whether the work was stopped by the user. */
    public void stop(boolean cancelled)
    {
        if (cancelled)
            this.cancelled = true;
        close();
    }

    public void closeWait()
    {
        close();
    }

    public void hideDialog()
    {
        close();
    }
}
