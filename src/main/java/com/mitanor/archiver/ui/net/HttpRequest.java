/*
 * Turns a parameter map into a URL-encoded query and posts onStart to the main looper. It then
 * opens the connection on a new thread and posts the outcome back to the same handler. Callers
 * such as VersionChecker pass a RequestCallback whose default onResponse turns the body into
 * onSuccess or onFailure.
 */
package com.mitanor.archiver.ui.net;

import android.os.Handler;
import android.os.Looper;

import com.mitanor.archiver.ui.callback.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * GET requests on a worker thread. Every callback is delivered on the main looper: onStart, then
 * onResponse on a 2xx answer, onFailure on another code or onException on an I/O error, then
 * onFinish.
 */
public class HttpRequest {
    public static void get(HashMap<String, String> params, String url, RequestCallback callback) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The first pair gets no separator; e.g. {a=1, b=x y} gives a=1&b=x+y, in whatever
                // order the HashMap iterates.
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // Java requires every platform to support UTF-8, so this catch is not expected to run.
            throw new IllegalStateException(e);
        }
        // A url already ending in '?' takes the parameters as they are.
        final String target = query.length() == 0 || url.endsWith("?") ? url + query
                : url + (url.contains("?") ? "&" : "?") + query;
        // onStart is posted before the thread starts, so it runs ahead of every result posted to
        // this handler.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(callback::onStart);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    int code = connection.getResponseCode();
                    // Any 2xx counts as success; an empty body hands "" to onResponse, whose
                    // default then reports onFailure with -1.
                    if (code / 100 == 2) {
                        String body = read(connection.getInputStream());
                        main.post(() -> callback.onResponse(body));
                    } else {
                        String message = connection.getResponseMessage();
                        main.post(() -> callback.onFailure(code, message));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                main.post(() -> callback.onException(e));
            }
            // Posted after the result on the same handler, so onFinish follows onResponse,
            // onFailure or onException.
            main.post(callback::onFinish);
        }, "HttpRequest").start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
