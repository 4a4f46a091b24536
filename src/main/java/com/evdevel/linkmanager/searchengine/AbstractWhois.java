package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the whois engines: asks a whois server (port 43) about a domain and reads dated values
 * from its answer. The subclass fills the fields in Parse.
 */
public abstract class AbstractWhois implements IWhois
{
    private static final int kWhoisPort = 43;
    private static final int kTimeout = 30000;

    /** the whole answer of the whois server */
    protected String mWhoisInfo;

    /** the dates as written in the answer */
    protected String mRegistrationDate;
    protected String mUpdateDate;
    protected String mExpirationDate;

    /** the dates read from the text values, null if they could not be read */
    protected Date mRegistrationDateInteger;
    protected Date mUpdateDateInteger;
    protected Date mExpirationDateInteger;

    protected Vector mContacts;

    protected Logger mLogger;

    public Date GetExpirationDate()
    {
        return mExpirationDateInteger;
    }

    public Date GetRegistrationDate()
    {
        return mRegistrationDateInteger;
    }

    public Date GetUpdateDate()
    {
        return mUpdateDateInteger;
    }

    public Vector GetContacts()
    {
        return mContacts;
    }

    public void SetLogger(Logger logger)
    {
        mLogger = logger;
    }

    public String GetWhoisInfo()
    {
        return mWhoisInfo;
    }

    /**
     * Sends the domain to the whois server and returns its answer, or "" if the server could not
     * be asked.
     */
    protected String GetWhois(String server, String domain)
    {
        StringBuffer answer = new StringBuffer();
        Socket socket = null;
        try
        {
            socket = new Socket(server, kWhoisPort);
            socket.setSoTimeout(kTimeout);
            OutputStream out = socket.getOutputStream();
            out.write((domain + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String line;
            while ((line = in.readLine()) != null)
            {
                answer.append(line).append("\n");
            }
        }
        catch (Exception e)
        {
            if (mLogger != null)
                mLogger.log(Level.INFO, "whois " + server + " failed for " + domain, e);
        }
        finally
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (Exception e)
            {
            }
        }
        return answer.toString();
    }

    /**
     * Returns the value written after the label in the whois answer: on the label's line, or on
     * the next line if nextLine is true. Returns "" if the label is not found.
     */
    protected String ParseValue(String label, boolean nextLine, String info)
    {
        if (info == null)
            return "";
        int index = info.indexOf(label);
        if (index == -1)
            return "";
        int start = index + label.length();
        if (nextLine)
        {
            int lineEnd = info.indexOf('\n', start);
            if (lineEnd == -1)
                return "";
            start = lineEnd + 1;
        }
        int end = info.indexOf('\n', start);
        if (end == -1)
            end = info.length();
        return info.substring(start, end).trim();
    }

    /**
     * Reads a date in the given format (English month names), or returns null.
     */
    protected Date ParseDate(String format, String value)
    {
        try
        {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
