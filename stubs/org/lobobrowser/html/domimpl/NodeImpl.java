// Stand-in for the Cobra HTML renderer (org.lobobrowser): the shown document.
package org.lobobrowser.html.domimpl;

public class NodeImpl
{
    private final String html;

    public NodeImpl(String html)
    {
        this.html = html;
    }

    /** The document as a DOM writes it out: attribute values in double quotes. */
    public String getInnerHTML()
    {
        return html.replaceAll("=\\s*'([^'\"]*)'", "=\"$1\"");
    }
}
