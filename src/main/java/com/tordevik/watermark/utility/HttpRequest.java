/*
 * Sends one blocking HTTP request and returns the response body as text, so it has to be called
 * off the main thread. makeRequest encodes the parameters once, then either appends them to the
 * URL for GET or writes them as a form body for any other method. Error statuses and transport
 * failures both surface as IOException, and the connection is closed in every case.
 */
package com.tordevik.watermark.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    // GET sends the parameters in the query, any other method as a form body; returns the body
    public String makeRequest(String url, HashMap<String, String> params, String method) throws IOException {
        StringBuilder query = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8; HashMap order is unspecified, so the parameter
        // order can differ between calls.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        boolean isGet = "GET".equalsIgnoreCase(method);
        // The parameters are joined to an existing query with & or start a new one with ?; with no
        // parameters the URL is used as given.
        String target = isGet && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (!isGet) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            // Codes of 400 and above become an IOException naming the code and the URL, so callers
            // never receive an error body.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + target);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the stream ends and then decodes the whole body as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
