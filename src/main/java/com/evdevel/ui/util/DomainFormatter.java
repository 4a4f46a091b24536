package com.evdevel.ui.util;

/**
 * The two forms of a target domain: as stored (trimmed, lower case, no trailing slash) and as
 * shown (null as empty text).
 */
public class DomainFormatter
{
    public static String normalize(String domain)
    {
        if (domain == null)
            return null;
        String d = domain.trim().toLowerCase();
        while (d.endsWith("/"))
            d = d.substring(0, d.length() - 1);
        return d;
    }

    public static String format(String domain)
    {
        return domain == null ? "" : domain;
    }
}
