// A stand-in for the game's world ranking server, which is not rebuilt here. It takes the form
// that a won standard game sends (name, id, difficulty, time) on a loopback port, keeps each one
// in memory, prints it and answers 200; a GET lists what it kept.
// Start: java stubs/RankingServer.java [port]   (8765 by default, the port of the app's ranking_url)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RankingServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> kept = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ranking", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                String form = URLDecoder.decode(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                kept.add(form);
                System.out.println("kept: " + form);
            }
            byte[] answer = (String.join("\n", kept) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("ranking stand-in on http://127.0.0.1:" + port + "/ranking");
    }
}
