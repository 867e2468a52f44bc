// Backend stand-in: one parsed request to the app's backend stand-in (query, form and multipart fields, files).
package com.alnoro.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest {
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();
    private final Store store;
    private String method;
    private String pagePath;
    private String host;

    private ApiRequest(Store store) {
        this.store = store;
    }

    static ApiRequest parse(HttpExchange exchange, byte[] body, Store store) throws UnsupportedEncodingException {
        ApiRequest r = new ApiRequest(store);
        String path = exchange.getRequestURI().getRawPath();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        r.readPairs(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            r.readMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            r.readPairs(new String(body, StandardCharsets.UTF_8));
        }
        r.method = r.params.get("_method");
        if (path.startsWith("/api/") && path.length() > 5 && r.method == null) {
            r.method = path.substring(5);
        } else if (!path.startsWith("/api")) {
            r.pagePath = path;
        }
        return r;
    }

    private void readPairs(String raw) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.endsWith("[]") && params.containsKey(key)) {
                value = params.get(key) + "," + value;
            }
            params.put(key, value);
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf(delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headerEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, end - headerEnd - 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = headers.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int from = i + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    /** The backend method, e.g. "app.launch". */
    public String method() {
        return method;
    }

    /** Reached as the holiday-card host (http://localhost:port, the app's "HOLIDAYCARD CUSTOM" server). */
    public boolean holidayCardHost() {
        return host != null && host.startsWith("localhost");
    }

    /** The stand-in's own base URL as the client reached it. */
    public String baseUrl() {
        return host == null ? BackendStandIn.baseUrl() : "http://" + host;
    }

    String pagePath() {
        return pagePath;
    }

    public Map<String, String> params() {
        return params;
    }

    /** A query, form or multipart text field; null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** A field that holds a JSON object (client_params, multiple_data ...); empty when absent or not JSON. */
    public JSONObject json(String name) {
        try {
            return new JSONObject(param(name, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    public String fileName(String name) {
        return fileNames.get(name);
    }

    public Map<String, byte[]> files() {
        return files;
    }

    /** The device (install id) that sent the request. */
    public String device() {
        return param("_device", "");
    }

    public String sessionKey() {
        return param("_sessionKey");
    }

    /** The signed-in account of this request's session key, or null. */
    public Store.Account account() {
        return store.accountForSession(sessionKey());
    }

    public Store store() {
        return store;
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("result", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("result", false).put("error", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
