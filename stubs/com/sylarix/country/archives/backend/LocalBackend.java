/*
 * Small working replacement for the app's backend, which can't be had here. On 127.0.0.1 it answers
 *   POST /api/app/face/verify?realName=..&idCardNo=..  with the face SDK's parameters,
 *   POST /api/app/ocr/signature                        with the OCR SDK's parameters,
 * computed from the request: a fresh order number and nonce each call, and a SHA-1 sign over the
 * values. The licence is -Dbackend.license, empty unless given; it makes no key.
 * Start: mvn -B compile exec:java -Dexec.mainClass=com.sylarix.country.archives.backend.LocalBackend [-Dexec.args=PORT]
 */
package com.sylarix.country.archives.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class LocalBackend {

    public static final int DEFAULT_PORT = 18090;
    private static final String APP_ID = "local-archives";
    private static final String SDK_VERSION = "1.0.0";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("backend on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/app/face/verify", exchange -> answer(exchange, faceVerify(query(exchange))));
        server.createContext("/api/app/ocr/signature", exchange -> answer(exchange, ocrSignature()));
        server.start();
        return server;
    }

    static Map<String, Object> faceVerify(Map<String, String> query) {
        String realName = query.get("realName");
        String idCardNo = query.get("idCardNo");
        if (realName == null || realName.isEmpty() || idCardNo == null || idCardNo.isEmpty()) {
            return response(1, "realName and idCardNo are required", null);
        }
        Map<String, String> data = new LinkedHashMap<>();
        String orderNo = newId();
        data.put("faceId", sha1(realName + idCardNo + orderNo));
        data.put("version", SDK_VERSION);
        signed(data, orderNo, sha1(idCardNo)).put("license", System.getProperty("backend.license", ""));
        return response(0, "success", data);
    }

    static Map<String, Object> ocrSignature() {
        String orderNo = newId();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("openApiAppVersion", SDK_VERSION);
        return response(0, "success", signed(data, orderNo, sha1(orderNo)));
    }

    /** Adds the order, app, nonce and user, and signs all the values. */
    private static Map<String, String> signed(Map<String, String> data, String orderNo, String userId) {
        data.put("orderNo", orderNo);
        data.put("appId", APP_ID);
        data.put("nonce", newId());
        data.put("userId", userId);
        data.put("sign", sha1(String.join("", new TreeSet<>(data.values()))));
        return data;
    }

    private static Map<String, Object> response(int code, String msg, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", data);
        return response;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, Map<String, Object> response) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
