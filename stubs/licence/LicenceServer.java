/*
 * Stand-in for the game's registration (licence) server, which is not rebuilt: a small HTTP
 * server on this machine. test.php answers IsValid=1, so the connection test passes, and
 * register_code.php always answers IsValid=0: every code is refused, whatever is sent.
 * Start it with: java stubs/licence/LicenceServer.java [port, 8080 by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dgsr18/WAP/test.php", exchange -> answer(exchange, "IsValid=1"));
        server.createContext("/dgsr18/WAP/register_code.php", exchange -> answer(exchange, "IsValid=0"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("US-ASCII");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Licence server stand-in on http://localhost:" + port + "/dgsr18/WAP/");
    }
}
