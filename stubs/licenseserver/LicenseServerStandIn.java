// Stand-in for the vendor's licence server, which this build cannot reach. It answers every
// licence request (trial, licence ID check, free licence, trial status) with a refusal, so no
// licence is ever issued. Point the program at it with the setting "LicenseServer" (preferences of
// com.evdevel.linkmanager) or the system property alm.license.server, e.g.
//   java -cp <classes> licenseserver.LicenseServerStandIn 8765
//   java -Dalm.license.server=http://localhost:8765/license ... com.evdevel.linkmanager.Splash
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServerStandIn
{
    public static final String REFUSAL = "REFUSED\n";

    private final HttpServer server;
    private int requests = 0;

    /** Listens on localhost at the port; 0 picks a free one. */
    public LicenseServerStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                InputStream in = exchange.getRequestBody();
                byte[] buf = new byte[4096];
                while (in.read(buf) > 0)
                {
                }
                synchronized (LicenseServerStandIn.this)
                {
                    requests++;
                }
                byte[] reply = REFUSAL.getBytes("ISO-8859-1");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    /** The address to give the program as its licence server. */
    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/license";
    }

    public synchronized int getRequests()
    {
        return requests;
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        LicenseServerStandIn s = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in (refuses every request) at " + s.getUrl());
    }
}
