/*
 * Shows HTML help pages in a side panel. SetReportContextHelp stores the screen's set, renders it
 * through show and toHtml, and hooks a hover listener onto each component its items name. Hovering
 * such a component renders a one-item set, and leaving it renders the stored set again, so current
 * is the state both paths share. toHtml joins the body of each item's page, read as UTF-8 from its
 * URL, and falls back to the item's id when the page can't be read.
 */
package com.evdevel.ui.contexthelp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The side panel that shows the context help of the current screen: the help pages of each item
 * of its ContextHelpSet, one after the other. Its close button tells the listener to hide it.
 */
public class ContextHelpPanel extends JPanel
{
    /**
     * May be null; the close button then does nothing.
     */
    private final IContextHelpListener listener;
    private final JEditorPane content = new JEditorPane();
    /**
     * The set last passed to SetReportContextHelp, rendered again when the pointer leaves a
     * hovered component; null renders an empty page.
     */
    private ContextHelpSet current;

    public ContextHelpPanel(IContextHelpListener listener)
    {
        this(listener, true);
    }

    public ContextHelpPanel(IContextHelpListener listener, boolean border)
    {
        super(new BorderLayout());
        this.listener = listener;
        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel("Help"), BorderLayout.CENTER);
        JButton close = new JButton("x");
        close.setMargin(new java.awt.Insets(0, 4, 0, 4));
        close.setFocusable(false);
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ContextHelpPanel.this.listener != null)
                    ContextHelpPanel.this.listener.HideContextHelp();
            }
        });
        header.add(close, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        content.setEditable(false);
        content.setContentType("text/html");
        content.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Only clicks count, since entering and leaving a link fire this listener with
                // other event types; a link whose URL can't be formed gives a null URL.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
                {
                    try
                    {
                        content.setPage(e.getURL());
                    }
                    catch (Exception ex)
                    {
                        // the link target can't be shown; the current page stays
                    }
                }
            }
        });
        add(new JScrollPane(content), BorderLayout.CENTER);
        if (border)
            setBorder(BorderFactory.createEtchedBorder());
        setPreferredSize(new Dimension(200, 200));
    }

    /** Shows the help of the given set; null empties the panel. */
    public void SetReportContextHelp(ContextHelpSet set)
    {
        // Stored before rendering, so a hover listener that fires meanwhile restores this set on
        // exit.
        current = set;
        show(set);
        if (set != null)
        {
            for (Iterator<ContextHelp> it = set.iterator(); it.hasNext();)
            {
                final ContextHelp item = it.next();
                for (JComponent c : item.getComponents())
                {
                    // The client property marks a component that already has a listener, so a
                    // later call naming the same component adds no second one; that listener keeps
                    // showing the item it was first attached with.
                    if (c.getClientProperty(ContextHelpPanel.class) == null)
                    {
                        c.putClientProperty(ContextHelpPanel.class, Boolean.TRUE);
                        c.addMouseListener(new MouseAdapter()
                        {
                            public void mouseEntered(MouseEvent e)
                            {
                                // A fresh set holding only the hovered item, so its page alone
                                // shows while the pointer is over the component.
                                ContextHelpSet one = new ContextHelpSet();
                                one.add(item);
                                show(one);
                            }

                            public void mouseExited(MouseEvent e)
                            {
                                // Reads the field when the pointer leaves, so it shows the latest
                                // set, not the one that was current when the listener was added.
                                show(current);
                            }
                        });
                    }
                }
            }
        }
    }

    private void show(final ContextHelpSet set)
    {
        // a project opened off the event thread selects its tab and help; the page is set on it
        if (!SwingUtilities.isEventDispatchThread())
        {
            // Runs show again on the event thread with the same set; the check above then passes
            // and the text is set there.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    show(set);
                }
            });
            return;
        }
        content.setText(toHtml(set));
        // Moves the caret to the start so the new page shows from its top.
        content.setCaretPosition(0);
    }

    public ContextHelpSet getReportContextHelp()
    {
        return current;
    }

    static String toHtml(ContextHelpSet set)
    {
        StringBuilder sb = new StringBuilder("<html><body>");
        if (set != null)
        {
            java.util.Set<String> shown = new java.util.HashSet<String>();
            for (Iterator<ContextHelp> it = set.iterator(); it.hasNext();)
            {
                ContextHelp item = it.next();
                // the items of one screen may share its page, which is shown once
                if (item.getURL() != null && !shown.add(item.getURL().toString()))
                    continue;
                // An item without a URL is never skipped as a duplicate; read returns null for it
                // and its id is shown in its own paragraph. Example: items A and B with the same
                // URL and C with none give A's page body, then a paragraph with C's id.
                String page = read(item.getURL());
                sb.append(page != null ? body(page) : "<p>" + item.getId() + "</p>");
            }
        }
        return sb.append("</body></html>").toString();
    }

    private static String body(String html)
    {
        // Tags are searched in a lower-cased copy so any letter case matches, while the cut is
        // taken from the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body");
        if (start >= 0)
            start = lower.indexOf('>', start) + 1;
        else
            start = 0;
        int end = lower.lastIndexOf("</body>");
        // Example: "<html><Body class=x>Hi</body></html>" gives "Hi"; with no closing tag, end is
        // -1, not past start, and the text runs to its end.
        return html.substring(start, end > start ? end : html.length());
    }

    private static String read(URL url)
    {
        if (url == null)
            return null;
        try
        {
            InputStream in = url.openStream();
            try
            {
                Reader r = new InputStreamReader(in, "UTF-8");
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0;)
                    sb.append(buf, 0, n);
                return sb.toString();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure to open or read gives null, and toHtml then shows the item's id instead.
            return null;
        }
    }
}
