// Stand-in for the study portal's feed endpoint, whose host can't be had here.
// java stubs/FeedServer.java PORT FILE serves FILE's current contents as JSON at
// /wp-json/app/v1/app-control on 127.0.0.1 (404 elsewhere); the file is read at each request.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().equals("/wp-json/app/v1/app-control");
            byte[] body = feed ? Files.readAllBytes(Path.of(args[1])) : "{}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(feed ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Feed at http://127.0.0.1:" + args[0] + "/wp-json/app/v1/app-control");
    }
}
