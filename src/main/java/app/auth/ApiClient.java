/*
 * Sends HTTP requests to the account server on a background AsyncTask and hands each reply to the
 * Handler created with the client. sendRequest URL-encodes a map into a query string and passes
 * the method, the URL, that string and an optional "field=path" upload spec to the task as its
 * arguments. doInBackground uses these to send a query string, a form body or a multipart body.
 * When a certificate is set, it trusts only that CA; it also adds the token header and returns the
 * response text or an error sentinel. onPostExecute and onCancelled stop the watchdog timer, then
 * post either a RegisterResponseTask or an ErrorNotifier.
 */
package app.auth;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiClient {

    /**
     * Task arguments: uri[0] is the HTTP method, uri[1] the URL, uri[2] the URL-encoded
     * "k=v&k2=v2" parameters, and an optional uri[3] of the form "field=path" names a file to
     * upload.
     */
    public class RequestTask extends AsyncTask<String, Void, String> {

        /**
         * Watchdog created on each run and set back to null by whichever completion callback runs.
         */
        public Timer timeoutTimer;

        public RequestTask() {
            this.timeoutTimer = null;
        }

        @Override
        public String doInBackground(String... uri) {

            // start the timeout timer, on timeout cancel this task
            timeoutTimer = new Timer();
            TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    RequestTask.this.cancel(true); // parameter true interrupts the HTTP call
                }
            };
            // After 450000 ms (7.5 minutes) the task is cancelled, so onCancelled runs instead of
            // onPostExecute and reports a timeout error.
            timeoutTimer.schedule(timeoutTask, 450000L);

            URL u = null;
            HttpURLConnection urlConnection = null;

            try {
                // GET and DELETE send the parameters in the query string
                if ("GET".equals(uri[0]) || "DELETE".equals(uri[0])) {
                    // For example, GET with uri[1] "B/x" and uri[2] "a=1" requests "B/x?a=1"; an
                    // empty uri[2] still leaves a trailing '?'.
                    u = new URL(uri[1] + "?" + uri[2]);
                } else {
                    u = new URL(uri[1]);
                }

                // The configured PEM certificate is applied only to https URLs; any other case
                // uses the platform's default trust.
                if (uri[1].toLowerCase().startsWith("https://") && getCertificate(ApiClient.this) != null) {
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection)u.openConnection();
                    urlConnection = httpsURLConnection;

                    Certificate ca = null;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        ca = cf.generateCertificate(new ByteArrayInputStream(getCertificate(ApiClient.this).getBytes()));
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }

                    // If the certificate cannot be parsed, or any step below throws, the
                    // connection keeps its default socket factory and the request still goes
                    // ahead.
                    if (ca != null) {
                        try {
                            String keyStoreType = KeyStore.getDefaultType();
                            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                            // Loading with null creates an empty in-memory store, which must be
                            // done before an entry can be set.
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry("ca", ca);

                            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                            // The trust managers built from this store accept only servers whose
                            // chain leads to this one CA.
                            tmf.init(keyStore);

                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, tmf.getTrustManagers(), null);
                            httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (KeyStoreException e) {
                            e.printStackTrace();
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    urlConnection = (HttpURLConnection)u.openConnection();
                }

                // Both timeouts raise SocketTimeoutException, which is caught below and turns into
                // the error sentinel.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(20000 /* milliseconds */);

                File upload = null;
                String boundary = null;
                String uploadFieldName = null;
                String uploadFileName = null;
                String params = null;

                // Only methods other than GET and DELETE write a request body.
                if (!"GET".equals(uri[0]) && !"DELETE".equals(uri[0])) {

                    String uploadField = null;
                    if (uri.length > 3) {
                        uploadField = uri[3];
                    }

                    if (uploadField == null) {
                        params = uri[2];
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod(uri[0]);
                    } else {
                        // The limit of 2 keeps any further '=' inside the path; a spec without '='
                        // names no file, so the plain form body is sent.
                        String[] uploadFields = uploadField.split("=", 2);
                        if (uploadFields.length > 1) {
                            upload = new File(uploadFields[1]);
                        }

                        // A missing file also leads to sending only uri[2] as a form-encoded body.
                        if (upload != null && upload.exists()) {
                            uploadFieldName = uploadFields[0];
                            uploadFileName = upload.getName();

                            StringBuffer sb = new StringBuffer();

                            // The boundary embeds the current time in milliseconds, giving a
                            // string of the form Ham_<millis>_maH.
                            boundary = String.format(Locale.getDefault(), "Ham_%d_maH", System.currentTimeMillis());
                            String contentType = String.format(Locale.getDefault(), "multipart/form-data; boundary=%s", boundary);

                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestProperty("Content-Type", contentType);

                            String newline = "\r\n";

                            // Each "k=v" pair is decoded back and becomes a text part, e.g.
                            // "name=a+b" yields part name "name" with body "a b"; a pair without
                            // '=' gets an empty body and empty pairs are skipped.
                            String[] kvs = uri[2].split("&");
                            for (String param: kvs) {
                                if (param.isEmpty()) {
                                    continue;
                                }
                                String[] kv = param.split("=");

                                sb.append("--").append(boundary).append(newline);
                                sb.append(String.format(Locale.getDefault(), "Content-Disposition: form-data; name=\"%s\"" + newline,
                                        URLDecoder.decode(kv[0], "UTF-8")));
                                sb.append(newline);
                                if (kv.length > 1) {
                                    sb.append(URLDecoder.decode(kv[1], "UTF-8"));
                                }
                                sb.append(newline);
                            }

                            params = sb.toString();

                        } else {
                            upload = null;
                            params = uri[2];
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestMethod(uri[0]);
                        }
                    }
                }

                // Set again here because the multipart branch does not set the method earlier.
                urlConnection.setRequestMethod(uri[0]);

                String tokenstr = getToken(ApiClient.this);

                // The header is "Token <authToken>", sent only when the token is non-null and
                // non-empty; the token is read again when the header is formatted.
                if (tokenstr != null && !"".equals(tokenstr))
                    urlConnection.setRequestProperty("Authorization", String.format(Locale.getDefault(), "%s %s", "Token", getToken(ApiClient.this)));

                urlConnection.connect();

                // params is null for GET and DELETE, so no body is written for them.
                if (params != null) {

                    // The text fields are written first; the file part, when present, follows in
                    // the same stream.
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(params.getBytes());

                    if (upload != null) {

                        String newline = "\r\n";

                        StringBuffer body = new StringBuffer();
                        body.append("--").append(boundary).append(newline);
                        body.append(String.format(Locale.getDefault(), "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + newline,
                                uploadFieldName, uploadFileName));
                        body.append(String.format(Locale.getDefault(), "%s: %s" + newline, "Content-Type", "application/octet-stream"));
                        // The part's Content-Length is the file size measured at this point, and
                        // the copy loop below sends exactly that many bytes.
                        body.append(String.format(Locale.getDefault(), "%s: %s" + newline, "Content-Length", String.valueOf(upload.length())));
                        body.append(String.format(Locale.getDefault(), "%s: %s" + newline, "Content-Transfer-Encoding", "binary"));
                        body.append(newline);

                        os.write(body.toString().getBytes());

                        // read file and write it into form...
                        BufferedInputStream biStream = new BufferedInputStream(new FileInputStream(upload));

                        try {
                            byte[] rdBuf = new byte[8192];
                            long rdBytes = 0;
                            // Reads until exactly upload.length() bytes are sent; an early end of
                            // file throws, and the request ends with the error sentinel. A full
                            // 8192-byte read writes the buffer as is, while a shorter read writes
                            // a trimmed copy.
                            while (rdBytes < upload.length()) {
                                int bytesRead = biStream.read(rdBuf);
                                if (bytesRead < 0) {
                                    throw new IOException("File ended before its expected length");
                                }
                                if (bytesRead > 0) {
                                    rdBytes += bytesRead;
                                    os.write((bytesRead == 8192) ? rdBuf : Arrays.copyOf(rdBuf, bytesRead));
                                }
                            }
                        } finally {
                            biStream.close();
                        }

                        StringBuffer tail = new StringBuffer();
                        tail.append(newline);
                        // The closing delimiter "--boundary--" ends the multipart body.
                        tail.append("--").append(boundary).append("--").append(newline);

                        os.write(tail.toString().getBytes());

                    }

                    os.flush();
                    os.close();
                }

                InputStream inputStream;
                StringBuilder response = new StringBuilder();

                // 2xx responses are read from the input stream and all others from the error
                // stream, so a server error body still reaches RegisterResponseTask as a normal
                // result.
                if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    inputStream = urlConnection.getErrorStream();
                }

                // A null error stream skips the read and falls through to the sentinel.
                if (inputStream != null) {
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    try {
                        byte[] tempData = new byte[1024];
                        int bytesRead = 0;
                        while ((bytesRead = inputStream.read(tempData)) != -1) {
                            responseBytes.write(tempData, 0, bytesRead);
                        }
                    } finally {
                        inputStream.close();
                    }
                    // Bytes are decoded with the platform's default charset.
                    response.append(new String(responseBytes.toByteArray()));

                    return response.toString();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    // Runs on every path, including the early return above.
                    urlConnection.disconnect();
                }
            }

            // Returned after any caught exception or a missing stream; onPostExecute treats this
            // exact text as a failure.
            return "{'detail': 'error'}";
        }

        @Override
        public void onPostExecute(String result) {

            if ( timeoutTimer != null ) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            // A server reply identical to the sentinel text is also reported as an error.
            if (result == null || "{'detail': 'error'}".equals(result)) {
                if ( handler != null )
                    handler.post( new ErrorNotifier(ApiClient.this, "{'detail': 'error'}") );
            } else {
                if ( handler != null )
                    handler.post( new RegisterResponseTask(ApiClient.this, result) );
            }
        }

        /**
         * Runs after any cancel(), from the timer or from another caller, in place of
         * onPostExecute; the posted message always carries 'timeout': true.
         */
        @Override
        public void onCancelled(String result) {
            if ( timeoutTimer != null ) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            super.onCancelled(result);

            if ( handler != null )
                handler.post(new ErrorNotifier(ApiClient.this, "{'detail': 'error','timeout': true}"));
        }
    }

    public ClientConfig config;
    public String registrationUrl;
    public String deregistrationUrl;
    public String platformLostUrl;
    public String deviceHistoryUrl;

    public Handler handler;
    public String certificate;
    public String baseUrl;
    public String authToken;
    /** Read when an instance is created: it replaces the base URL that the caller gives. */
    public static String baseUrlOverride = null;

	public ApiClient(String baseUrl, ClientConfig config) {
        certificate = null;
        // When the static override is set it wins over the argument, so it must be set before
        // construction to take effect.
        this.baseUrl = baseUrlOverride == null ? baseUrl : baseUrlOverride;
        authToken = null;
        // new Handler() binds to the Looper of the constructing thread, so results are posted back
        // to that thread, and that thread must have a Looper.
        handler = new Handler();
        this.config = null;

        // Endpoint URLs are fixed here from the chosen base, e.g. base "B" gives
        // "B/userinfo/findregistration/"; changing baseUrl later does not update them.
        registrationUrl = this.baseUrl + "/" + "userinfo" + "/" + "findregistration" + "/";
        deregistrationUrl = this.baseUrl + "/" + "userinfo" + "/" + "findderegistration" + "/";
        platformLostUrl = this.baseUrl + "/" + "userinfo" + "/" + "findplatformlost" + "/";
        deviceHistoryUrl = this.baseUrl + "/" + "userinfo" + "/" + "finddevicehistory" + "/";

        this.config = config;
	}

    /**
     * Read on every task run, so a certificate or token set after construction applies to later
     * requests.
     */
    public static String getCertificate(ApiClient client) {
        return client.certificate;
    }

    public static String getToken(ApiClient client) {
        return client.authToken;
    }

    /**
     * Only values are URL-encoded and keys go in as given, e.g. {"a":"x y"} gives "a=x+y". Entry
     * order follows the HashMap's iteration order, and a null map throws before any task starts.
     */
    public final void sendRequest(String method, String url, HashMap<String, String> data, String upload) {

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> entry : data.entrySet()) {
            try {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s",
                        entry.getKey(),
                        URLEncoder.encode(entry.getValue(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A new task is created on each call because an AsyncTask instance cannot be executed
        // twice.
        final RequestTask requestTask = new RequestTask();

        if (upload == null) {
            requestTask.execute(method, url, sb.toString());
        } else {
            // The fourth argument switches on the upload handling in doInBackground.
            requestTask.execute(method, url, sb.toString(), upload);
        }

    }

}
