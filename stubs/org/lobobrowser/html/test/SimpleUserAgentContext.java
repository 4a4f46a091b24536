// Stand-in for the Cobra HTML renderer (org.lobobrowser): the browser settings a render uses.
package org.lobobrowser.html.test;

public class SimpleUserAgentContext
{
}
