// Stand-in for the app's registration server, which can't be had on this machine. It takes the
// POSTs of DeviceRegister on localhost, prints and keeps each registration, and answers every
// request with the registrations it holds. Start: java stubs/RegistrationServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationServer {

    public static void main(String[] args) throws IOException {
        // The port of register_url in src/main/res/values/strings.xml
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> registrations = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String registration = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                registrations.add(registration);
                System.out.println("registered " + registration);
            }
            byte[] answer = String.join("\n", registrations).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on http://localhost:" + port + "/register");
    }
}
