// Stand-in for the BradeMex ad server (an ad service, not rebuilt), for the tests and the example:
// answers POST /api/v2/adsdk_entry on 127.0.0.1 with the reply it was given (503 while it has
// none), keeps the last request body, and serves image bytes on GET.
package com.brademex.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInAdServer {
    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicInteger requestCount = new AtomicInteger();
    private volatile String reply;
    private volatile String lastRequest;

    public StandInAdServer(String reply) throws IOException {
        this.reply = reply;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/v2/adsdk_entry")) {
            String current = reply;
            lastRequest = new String(readAll(exchange.getRequestBody()), "UTF-8");
            requestCount.incrementAndGet();
            status = current == null ? 503 : 200;
            body = current == null ? null : current.getBytes("UTF-8");
        } else if ("GET".equals(exchange.getRequestMethod()) && images.containsKey(path)) {
            status = 200;
            body = images.get(path);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String serveImage(String path, byte[] bytes) {
        images.put(path, bytes);
        return getUrl() + path;
    }

    public String getLastRequest() {
        return lastRequest;
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }
}
