// Stand-in for the measurement gateway (its hosts can't be reached): a small HTTP server on
// 127.0.0.1 that serves the profile read from a file and keeps the reports posted to it.
package com.obletia.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * GET profile/version answers {"version": v}, v being a hash of the profile file's text;
 * GET profile/data answers {"data": text}; POST send stores each report of the posted array.
 * The SDK is pointed at it with the system property com.obletia.gateway = {@link #baseUrl()}.
 */
public final class StandInGateway {
    private final HttpServer server;
    private final File profileFile;
    private final List<JSONObject> reports = new ArrayList<>();

    public StandInGateway(File profileFile) throws IOException {
        this.profileFile = profileFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/profile/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String version = Integer.toHexString(readProfile().hashCode());
                answer(exchange, 200, "{\"version\":" + JSONObject.quote(version) + "}");
            }
        });
        server.createContext("/profile/data", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "{\"data\":" + JSONObject.quote(readProfile()) + "}");
            }
        });
        server.createContext("/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "{}");
                    return;
                }
                try {
                    JSONArray posted = new JSONArray(read(exchange.getRequestBody()));
                    synchronized (reports) {
                        for (int i = 0; i < posted.length(); i++) {
                            reports.add(posted.getJSONObject(i));
                        }
                    }
                    answer(exchange, 200, "{}");
                } catch (org.json.JSONException e) {
                    answer(exchange, 400, "{}");
                }
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private String readProfile() throws IOException {
        return new String(Files.readAllBytes(profileFile.toPath()), "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        return text.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
