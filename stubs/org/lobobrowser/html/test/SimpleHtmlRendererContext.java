// Stand-in for the Cobra HTML renderer (org.lobobrowser): ties a render to its panel; the Swing
// view of HtmlPanel needs nothing from it.
package org.lobobrowser.html.test;

import org.lobobrowser.html.gui.HtmlPanel;

public class SimpleHtmlRendererContext
{
    public SimpleHtmlRendererContext(HtmlPanel panel, SimpleUserAgentContext userAgent)
    {
    }
}
