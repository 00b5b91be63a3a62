/*
 * Stand-in for the app's server, which cannot be had here: it serves the one action the app calls,
 * POST exerciseScrapList.do, from the rows of scrap-data.tsv beside it. JDK only.
 * Run from the project's root: java stubs/ScrapServer.java [port]  (default 8089, the app's server_url)
 */
package com.Lansatec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScrapServer {

    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    /** Listens on 127.0.0.1:port until stopped. */
    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs", "scrap-data.tsv"), StandardCharsets.UTF_8);
        String[] fields = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], values[i]);
            }
            rows.add(row);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/exerciseScrapList.do", exchange -> reply(exchange, fields, rows));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String[] fields, List<Map<String, String>> rows) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(list(form, fields, rows).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one request: a page of the scrapped rows, or FAIL with the reason. */
    static String list(Map<String, String> form, String[] fields, List<Map<String, String>> rows) {
        String gubun = form.getOrDefault("gubun", "");
        if (!gubun.equals("T") && !gubun.equals("G")) {
            return fail("unknown gubun: " + gubun);
        }
        int page;
        try {
            page = Integer.parseInt(form.getOrDefault("pageIdx", ""));
        } catch (NumberFormatException e) {
            return fail("bad pageIdx: " + form.get("pageIdx"));
        }
        String scrapUid = form.getOrDefault("scrap_uid", "");
        if (!scrapUid.matches("(\\d+,)*")) {
            return fail("bad scrap_uid: " + scrapUid);
        }
        List<String> uids = Arrays.asList(scrapUid.split(","));
        String keyword = form.getOrDefault("search_keyword", "");

        List<String> found = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.get("gubun").equals(gubun) && uids.contains(row.get("uid"))
                    && row.get("subject").contains(keyword)) {
                StringBuilder json = new StringBuilder();
                for (String field : fields) {
                    if (!field.equals("gubun")) {
                        json.append(json.length() == 0 ? "{" : ",").append(quote(field)).append(':').append(quote(row.get(field)));
                    }
                }
                found.add(json.append('}').toString());
            }
        }
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, found.size());
        List<String> pageRows = found.subList(from, Math.min(from + PAGE_SIZE, found.size()));
        return "{\"FLAG\":\"SUCCESS\",\"total\":\"" + found.size() + "\",\"list\":[" + String.join(",", pageRows) + "]}";
    }

    private static String fail(String message) {
        return "{\"FLAG\":\"FAIL\",\"MESSAGE\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
