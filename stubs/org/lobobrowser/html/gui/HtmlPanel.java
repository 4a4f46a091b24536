// Stand-in for the Cobra HTML renderer (org.lobobrowser), which no package registry serves: shows
// the HTML with Swing's own HTML view and keeps the document for export.
package org.lobobrowser.html.gui;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.lobobrowser.html.domimpl.NodeImpl;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;

public class HtmlPanel extends JPanel
{
    private final JEditorPane view = new JEditorPane("text/html", "");
    private NodeImpl root;

    public HtmlPanel()
    {
        super(new BorderLayout());
        view.setEditable(false);
        // the report's <meta ... charset> would otherwise make the Swing parser drop the page
        view.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        add(new JScrollPane(view), BorderLayout.CENTER);
    }

    /** Shows the document; uri and context are what the renderer would resolve links with. */
    public void setHtml(String html, String uri, SimpleHtmlRendererContext context)
    {
        root = new NodeImpl(html);
        view.setText(html);
        view.setCaretPosition(0);
    }

    /** The document shown, or null before the first setHtml. */
    public NodeImpl getRootNode()
    {
        return root;
    }
}
