/*
 * Sends a form-encoded POST to the server_url resource with the action name appended, and returns
 * the whole reply as one UTF-8 string. The base URL is read once, from the Context given to the
 * constructor. Each call opens and releases its own connection, so calls share no state. The call
 * blocks until the reply has been read in full.
 */
package com.Lansatec.lib.util;

import android.content.Context;

import com.Lansatec.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form requests to the app's server, whose base URL is the server_url setting.
 */
public class HttpConnection {

    private final String serverUrl;

    public HttpConnection(Context context) {
        // The action is appended to this value unchanged, so the value must end where an action
        // name can follow directly.
        this.serverUrl = context.getString(R.string.server_url);
    }

    /**
     * Posts the params form-encoded (UTF-8) to the server's action and returns the reply body.
     * An unreachable server or an error status throws.
     */
    public String getPostStream(Map<String, String> params, String action) throws IOException {
        StringBuilder form = new StringBuilder();
        // Builds key=value pairs joined by &, with both sides percent-encoded. An empty map posts
        // an empty body, and a null key or value makes URLEncoder throw.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + action).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // For an error status, getInputStream throws an IOException, so only a successful
            // reply is read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
