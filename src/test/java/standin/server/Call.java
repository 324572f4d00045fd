package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** One form-encoded call to the stand-in server, as the app's clients send it, and its reply: a test's setup. */
final class Call {
    final byte[] body;

    private Call(byte[] body) {
        this.body = body;
    }

    /** GET and DELETE put the fields in the query; a token goes out as "Token <key>". */
    static Call send(String method, String url, String token, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        boolean query = "GET".equals(method) || "DELETE".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(query ? url + "?" + form : url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (!query) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Call(in.readAllBytes());
        }
    }

    JsonElement json() {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    String get(String field) {
        return json().getAsJsonObject().get(field).getAsString();
    }
}
