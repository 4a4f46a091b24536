/*
 * Stand-in for com.yahoo.search.SearchClient of the Yahoo Search web services SDK, which no
 * registry serves. It really sends the web search over HTTP, through the caller's HttpClient (and
 * so its proxy and time-outs), to the address of the setting (system property) yahoo.search.url,
 * and reads the XML result set of the answer (ResultSet/Result/Url, Cache/Size; or Error/Message).
 */
package com.yahoo.search;

import com.yahoo.rest.RestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchClient
{
    /** the setting that holds the address of the web search service */
    public static final String URL_SETTING = "yahoo.search.url";

    private static final String kDefaultURL = "http://search.yahooapis.com/WebSearchService/V1/webSearch";

    private String appId;
    private HttpClient client;

    public SearchClient(String appId, HttpClient client)
    {
        this.appId = appId;
        this.client = client;
    }

    public WebSearchResults webSearch(WebSearchRequest request) throws IOException, SearchException, RestException
    {
        String url = System.getProperty(URL_SETTING, kDefaultURL) + "?appid=" + URLEncoder.encode(appId, "UTF-8")
                + "&query=" + URLEncoder.encode(request.getQuery(), "UTF-8") + "&start=" + request.getStart()
                + "&results=" + request.getResults();
        GetMethod get = new GetMethod(url);
        try
        {
            int status = client.executeMethod(get);
            InputStream in = get.getResponseBodyAsStream();
            Document doc;
            try
            {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            catch (Exception e)
            {
                throw new RestException("HTTP " + status + ": the answer is no result set");
            }
            Element root = doc.getDocumentElement();
            if (root.getTagName().equals("Error"))
            {
                NodeList messages = root.getElementsByTagName("Message");
                throw new SearchException(messages.getLength() > 0 ? messages.item(0).getTextContent() : "search error");
            }
            if (!root.getTagName().equals("ResultSet"))
                throw new RestException("HTTP " + status + ": the answer is no result set");
            return new WebSearchResults(root);
        }
        finally
        {
            get.releaseConnection();
        }
    }
}
