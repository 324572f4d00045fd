/*
 * Builds every endpoint URL from one base, form-encodes a parameter map into a request body, and
 * runs the HTTP exchange on a RequestTask, whose onPostExecute hands the result to listener. The
 * base is fixed in the constructor, so baseUrlOverride must be set before an instance is created.
 * The task passes its result as a single String: a response body, a saved-file status, or null.
 * Every null, whether from an IOException, a missing filename or an absent error stream, becomes
 * the same onStepDone error text.
 */
package app.store.api;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form-encoded requests to the vendor portal on an AsyncTask; the outcome goes to the listener
 * on the main thread. apiKey and sessionToken are read when a request runs.
 */
public class ApiRequest {

    public String baseUrl = null;
    public String url = null;
    public String versionUrlFormat = null;
    public String downloadUrlFormat = null;
    public String catalogUrl = null;
    public String checkoutUrl = null;
    public String paymentUrl = null;
    public String apiKey = null;
    public String sessionToken = null;
    public ApiCallback listener = null;

    /** Read when an instance is created: it replaces the base URL that the caller gives. */
    public static String baseUrlOverride = null;

    public ApiRequest(String base, ApiCallback listener) {
        // The override is read only here. Changing it later leaves existing instances on their old
        // URLs.
        this.baseUrl = baseUrlOverride == null ? base : baseUrlOverride;
        // Each endpoint is the base plus a fixed path. The two format strings keep a %s for
        // String.format, so a base "B" and id "X" give "B/firmware/X/download".
        this.url = this.baseUrl + "/features";
        this.versionUrlFormat = this.baseUrl + "/firmware/%s/versioninfo";
        this.downloadUrlFormat = this.baseUrl + "/firmware/%s/download";
        this.catalogUrl = this.baseUrl + "/store/catalog";
        this.checkoutUrl = this.baseUrl + "/store/checkout";
        this.paymentUrl = this.baseUrl + "/store/payment";
        this.listener = listener;
    }

    /**
     * A null value is sent empty. With a folder, an octet-stream reply is saved there under its
     * Content-Disposition filename and reported as "{ 'status': '<path>' }".
     */
    public final void send(String method, String path, HashMap<String, String> params, String folderPath) {
        // Entries are joined with "&" in HashMap iteration order, so parameter order is not fixed.
        // Only values are URL-encoded, not keys: {"q": "a b"} gives "q=a+b".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(String.format("%s=%s", entry.getKey(),
                        URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        RequestTask task = new RequestTask();
        // doInBackground tells the two forms apart by args.length > 3. The fourth argument is the
        // download folder.
        if (folderPath == null) {
            task.execute(method, path, body.toString());
        } else {
            task.execute(method, path, body.toString(), folderPath);
        }
    }

    public class RequestTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... args) {
            try {
                // For GET the body becomes the query string, giving a trailing "?" when there are
                // no parameters. Other methods use the path as given.
                URL requestUrl = "GET".equals(args[0]) ? new URL(args[1] + "?" + args[2]) : new URL(args[1]);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                // The timeouts are in milliseconds: 10 s to read and 20 s to connect.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(20000);
                connection.setRequestMethod(args[0]);
                if (apiKey != null) {
                    connection.setRequestProperty("x-api-key", apiKey);
                }
                if (sessionToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
                }
                // Only POST writes the body. Methods other than GET and POST send no parameters at
                // all.
                if ("POST".equals(args[0])) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(args[2].getBytes());
                    out.flush();
                    out.close();
                }
                // The file path needs the content type to equal "application/octet-stream"
                // exactly. A type carrying parameters falls through to the text path below.
                if ("application/octet-stream".equals(connection.getContentType()) && args.length > 3) {
                    String fileName = null;
                    String disposition = connection.getHeaderField("Content-Disposition");
                    // The last "filename=" item wins. Quotes are stripped and File.getName keeps
                    // only the final path component, so filename="a/fw.bin" is saved as "fw.bin"
                    // inside the folder.
                    for (String item : (disposition != null ? disposition : "").split(";")) {
                        String value = item.trim();
                        if (value.startsWith("filename=")) {
                            fileName = new File(value.substring(9).replace("\"", "").replace("'", "")).getName();
                        }
                    }
                    if (fileName == null) {
                        return null;
                    }
                    // FileOutputStream replaces any file of the same name already in the folder.
                    File outputFile = new File(args[3], fileName);
                    InputStream in = connection.getInputStream();
                    try {
                        OutputStream out = new FileOutputStream(outputFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    return "{ 'status': '" + outputFile.getAbsolutePath() + "' }";
                }
                // Non-2xx bodies are read from the error stream and returned like a success. The
                // listener then gets them through onResponse, not onStepDone.
                int code = connection.getResponseCode();
                InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                // getErrorStream returns null when the server sent no body, and that null is
                // reported as an error.
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        response.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Bytes are decoded with the platform default charset.
                return new String(response.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            // Without a listener the result is dropped.
            if (listener == null) {
                return;
            }
            if (response != null) {
                listener.onResponse(response);
            } else {
                listener.onStepDone("{'status': 'error'}");
            }
        }
    }
}
