// Stand-in for the server behind each download's report_url, which can't be had here.
// Listens on 127.0.0.1 at the port given, answers every GET with 200 and an empty body, and
// prints each request's path and query, one a line.
// Run: java stubs/ReportServer.java 8080

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
