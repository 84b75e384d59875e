/*
 * Replaces Dropbox's content server (content.dropboxapi.com, not reachable here) for the one call
 * the app makes, POST /2/files/upload: a server on localhost that stores each uploaded file under a
 * folder of this machine (always replacing, the app's write mode) and answers with the file's
 * metadata as the Dropbox SDK parses it. The run or test starts it and names its address in the
 * system property dropbox.server.
 */
package com.dropboxapi.content;

import com.dropbox.core.v2.files.FileMetadata;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

public class UploadEndpoint {

    private final HttpServer server;
    private final File root;

    private UploadEndpoint(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/2/files/upload", this::upload);
        server.start();
    }

    /**
     * Serves on a free port of localhost; uploads go under root.
     */
    public static UploadEndpoint start(File root) throws IOException {
        return new UploadEndpoint(root);
    }

    /**
     * The server's address, for dropbox.server.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted here, while Dropbox answers 401 for a token
            // it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                answer(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", "
                        + "\"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            String path = readPath(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            if (path == null || !path.startsWith("/") || path.contains("..")) {
                answer(exchange, 400, "Error in call to API function \"files/upload\": bad path");
                return;
            }
            File file = new File(root, path.substring(1));
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; size += n)
                    out.write(buf, 0, n);
            }
            Date now = new Date(file.lastModified() / 1000 * 1000);
            FileMetadata metadata = new FileMetadata(file.getName(), "id:" + Integer.toHexString(path.hashCode()),
                    now, now, String.format("%012x", System.currentTimeMillis()), size,
                    path.toLowerCase(Locale.ROOT), path, null, null, null, null, null, null, null);
            answer(exchange, 200, metadata.toString());
        } finally {
            exchange.close();
        }
    }

    private static String readPath(String arg) throws IOException {
        if (arg == null)
            return null;
        try (JsonParser parser = new JsonFactory().createParser(arg)) {
            while (parser.nextToken() != null) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME && "path".equals(parser.getCurrentName())) {
                    parser.nextToken();
                    return parser.getText();
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 || status == 401
                ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
