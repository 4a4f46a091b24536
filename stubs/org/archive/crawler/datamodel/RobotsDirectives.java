/*
 * Stand-in for the robots.txt directives of one user agent in the Heritrix crawler
 * (org.archive.crawler.datamodel.RobotsDirectives), which no registry serves in this form: the
 * Allow and Disallow lines of a robots.txt group, read by Robotstxt.
 */
package org.archive.crawler.datamodel;

import java.util.Iterator;
import java.util.List;

public class RobotsDirectives
{
    /** String[]{"allow"|"disallow", path prefix} */
    private List rules;

    RobotsDirectives(List rules)
    {
        this.rules = rules;
    }

    /**
     * Returns true unless a Disallow line covers the path; of the lines whose path begins the
     * path, the longest decides.
     */
    public boolean allows(String path)
    {
        if (path == null || path.length() == 0)
            path = "/";
        String[] best = null;
        for (Iterator it = rules.iterator(); it.hasNext();)
        {
            String[] rule = (String[]) it.next();
            if (path.startsWith(rule[1]) && (best == null || rule[1].length() > best[1].length()))
                best = rule;
        }
        return best == null || !best[0].equals("disallow");
    }
}
