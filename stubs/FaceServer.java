/*
 * Stand-in for the face-detection server that PribeliaFaceClient uploads to.
 * Face detection with emotion, age and gender is served by no package here, so this
 * detects nothing: it takes the multipart upload, reads the image's width and height
 * with ImageIO and answers with the faces held in the JSON file named at its start.
 * An upload that is no readable image gets 400. No api_key check (sign-in is not rebuilt).
 *
 * Start: java stubs/FaceServer.java 8080 stubs/faces.json
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

public class FaceServer {

    public static void main(String[] args) throws IOException {
        final String faces = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/upload", exchange -> {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(filePart(exchange)));
            if (image == null) {
                answer(exchange, 400, "{\"error\":\"no readable image\"}");
            } else {
                answer(exchange, 200, "{\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight()
                        + ",\"faces\":" + faces + "}");
            }
        });
        server.start();
    }

    /** The bytes of the multipart body's "file" part; none when it has no such part. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int name = body.indexOf("name=\"file\"");
        if (type == null || !type.contains("boundary=") || name < 0) {
            return new byte[0];
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        int start = body.indexOf("\r\n\r\n", name) + 4;
        int end = body.indexOf("\r\n--" + boundary, start);
        return start < 4 || end < 0 ? new byte[0] : body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
