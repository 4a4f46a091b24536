/*
 * Stand-in for the web and for the search engine an update asks, and the keyword searches
 * of the prospects gather and the website optimisation overview: the web sites and the
 * search servers can't be had here. A small HTTP server on this machine that the program reaches
 * through its own proxy settings (host 127.0.0.1, the port of this server). As a proxy it answers
 * for every host: the pages under the pages folder (pages/<host>/<file>, "index.html" for "/"),
 * and the web search of www.google.com (/search?q=link:<domain> or site:<domain>&start=<n>), which
 * really searches those pages for links to the domain, or for the pages of the site, and answers
 * ten results a page in the result page format the Google engine plug-in reads. A keyword query
 * (q without link: or site:, or as_q, which the plug-in's keyword search sends) lists the pages
 * whose text holds all its words, case-insensitive.
 * Run: java localweb.LocalWeb [port] [pages folder]
 */
package localweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalWeb implements HttpHandler
{
    private static final String kSearchHost = "www.google.com";
    private static final int kResultsPerPage = 10;
    private static final Pattern kHref = Pattern.compile("href\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final File pages;
    private HttpServer server;

    public LocalWeb(File pages)
    {
        this.pages = pages;
    }

    /** Starts the server on the port (0: any free port) of 127.0.0.1 and returns the port. */
    public int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null)
            host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ENGLISH);
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        String body;
        int status = 200;
        if (host.equals(kSearchHost) && path.equals("/search"))
        {
            String query = param(uri.getRawQuery(), "q");
            body = search(query != null ? query : param(uri.getRawQuery(), "as_q"), param(uri.getRawQuery(), "start"));
        }
        else
        {
            File file = new File(new File(pages, host), path.equals("/") ? "index.html" : path.substring(1));
            if (file.isFile() && file.getCanonicalPath().startsWith(pages.getCanonicalPath()))
                body = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            else
            {
                status = 404;
                body = "<html><body>Not found</body></html>";
            }
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The result page of the query: link:<domain>, site:<domain> or keywords, from the result start. */
    String search(String query, String start) throws IOException
    {
        List results = new ArrayList();
        if (query != null && query.startsWith("link:"))
            results = linksTo(query.substring("link:".length()));
        else if (query != null && query.startsWith("site:"))
            results = pagesOf(query.substring("site:".length()));
        else if (query != null)
            results = pagesHolding(query);
        int first = start == null ? 0 : Integer.parseInt(start);
        int last = Math.min(first + kResultsPerPage, results.size());
        StringBuffer page = new StringBuffer("<html><head><title>").append(query).append("</title></head><body>");
        if (first < last)
        {
            page.append("<table><tr><td align=right nowrap><font size=-1>Results <b>").append(first + 1)
                .append("</b> - <b>").append(last).append("</b> of about <b>").append(results.size())
                .append("</b> for <b>").append(query).append("</b></font></td></tr></table>");
            for (int i = first; i < last; i++)
                page.append("<p class=g><a href=\"").append(results.get(i)).append("\">").append(results.get(i)).append("</a></p>\n");
        }
        else
            page.append("<p>Your search - <b>").append(query).append("</b> - did not match any documents.</p>");
        if (last < results.size())
            page.append("<table><tr><td class=n><a href=/search?q=").append(URLEncoder.encode(query, "UTF-8")).append("&amp;start=").append(last)
                .append("><img src=nav_next.gif></a></td></tr></table>");
        return page.append("</body></html>").toString();
    }

    /** The addresses of the pages with a link to the domain (or one of its pages). */
    private List linksTo(String domain) throws IOException
    {
        String target = bareHost(domain);
        List found = new ArrayList();
        for (File site : sites())
        {
            for (File file : files(site))
            {
                Matcher m = kHref.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                while (m.find())
                {
                    String href = m.group(1);
                    int scheme = href.indexOf("://");
                    if (scheme != -1 && bareHost(href.substring(scheme + 3)).equals(target))
                    {
                        found.add(address(site, file));
                        break;
                    }
                }
            }
        }
        return found;
    }

    /** The addresses of the pages of the site. */
    private List pagesOf(String domain) throws IOException
    {
        String target = bareHost(domain);
        List found = new ArrayList();
        for (File site : sites())
            if (bareHost(site.getName()).equals(target))
                for (File file : files(site))
                    found.add(address(site, file));
        return found;
    }

    /** The addresses of the pages whose text (tags left out) holds every word of the query. */
    private List pagesHolding(String query) throws IOException
    {
        List words = words(query);
        List found = new ArrayList();
        for (File site : sites())
            for (File file : files(site))
                if (!words.isEmpty() && words(new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("<[^>]*>", " ")).containsAll(words))
                    found.add(address(site, file));
        return found;
    }

    /** The words of a text, lower case. */
    private static List words(String text)
    {
        List words = new ArrayList();
        for (String word : text.toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}]+"))
            if (word.length() > 0)
                words.add(word);
        return words;
    }

    private File[] sites()
    {
        File[] sites = pages.listFiles(File::isDirectory);
        if (sites == null)
            return new File[0];
        java.util.Arrays.sort(sites);
        return sites;
    }

    private List<File> files(File site) throws IOException
    {
        List<File> files = new ArrayList<File>();
        java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(site.toPath());
        walk.filter(Files::isRegularFile).sorted().forEach(p -> files.add(p.toFile()));
        walk.close();
        return files;
    }

    private static String address(File site, File file)
    {
        String rel = site.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return "http://" + site.getName() + "/" + (rel.equals("index.html") ? "" : rel);
    }

    /** The host of an address without scheme, lower case and without "www.". */
    private static String bareHost(String address)
    {
        String host = address.replaceAll("^[a-zA-Z]+://", "").replaceAll("[/:?#].*$", "").toLowerCase(Locale.ENGLISH);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static String param(String query, String name) throws IOException
    {
        if (query == null)
            return null;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq != -1 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File pages = new File(args.length > 1 ? args[1] : "stubs/localweb/pages");
        System.out.println("Local web and search on 127.0.0.1:" + new LocalWeb(pages).start(port)
            + " (use it as the HTTP proxy)");
    }
}
