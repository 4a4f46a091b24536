/*
 * Stand-in for the robots.txt parser of the Heritrix crawler (org.archive.crawler.datamodel.Robotstxt),
 * which no registry serves in this form. It really parses a robots.txt: User-agent groups and their
 * Disallow and Allow lines; the gatherer keeps one per domain and asks it whether a path may be
 * spidered.
 */
package org.archive.crawler.datamodel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Robotstxt
{
    /** user agents in the order they are named, lower case */
    private List userAgents = new ArrayList();

    /** user agent -> list of String[]{"allow"|"disallow", path prefix} */
    private Map rules = new HashMap();

    /**
     * Reads the robots.txt from the reader.
     */
    public Robotstxt(BufferedReader reader) throws IOException
    {
        List group = new ArrayList();
        boolean groupHasRules = false;
        String line;
        while ((line = reader.readLine()) != null)
        {
            int hash = line.indexOf('#');
            if (hash != -1)
                line = line.substring(0, hash);
            int colon = line.indexOf(':');
            if (colon == -1)
                continue;
            String field = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (field.equals("user-agent"))
            {
                // a User-agent line after rules starts a new group
                if (groupHasRules)
                {
                    group = new ArrayList();
                    groupHasRules = false;
                }
                String agent = value.toLowerCase();
                group.add(agent);
                if (!rules.containsKey(agent))
                {
                    userAgents.add(agent);
                    rules.put(agent, new ArrayList());
                }
            }
            else if (field.equals("disallow") || field.equals("allow"))
            {
                groupHasRules = true;
                // an empty Disallow allows everything
                if (value.length() == 0)
                    continue;
                for (Iterator it = group.iterator(); it.hasNext();)
                    ((List) rules.get(it.next())).add(new String[] { field, value });
            }
        }
    }

    /**
     * Returns the directives for the user agent: those of the first group whose name the user
     * agent contains, else those of "*" (none if there is no such group).
     */
    public RobotsDirectives getDirectivesFor(String userAgent)
    {
        List applying = null;
        String ua = userAgent == null ? "" : userAgent.toLowerCase();
        for (Iterator it = userAgents.iterator(); it.hasNext() && applying == null;)
        {
            String agent = (String) it.next();
            if (!agent.equals("*") && ua.indexOf(agent) != -1)
                applying = (List) rules.get(agent);
        }
        if (applying == null)
            applying = (List) rules.get("*");
        return new RobotsDirectives(applying == null ? new ArrayList() : applying);
    }
}
