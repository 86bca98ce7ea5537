package com.company.product.utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    /**
     * Reads the page at the URL with a GET; an error answer gives its error page, or "" when it has none.
     */
    public static String readHtmlPage(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request; for 400 and up getInputStream would throw, so the
            // error stream is read instead.
            int status = connection.getResponseCode();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the answer declares.
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including a timeout thrown by getResponseCode.
            connection.disconnect();
        }
    }
}
