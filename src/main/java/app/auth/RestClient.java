/*
 * Sends HTTP requests for the auth API on a background AsyncTask and hands the response text back
 * through tasks posted on a Handler. sendRequest URL-encodes the parameters into one string and
 * starts a RequestTask, which puts that string in the URL for GET and DELETE and in the body
 * otherwise. The body switches to multipart/form-data when a "key=filePath" spec names an existing
 * file. A non-null certificate makes HTTPS requests trust that one certificate, and a non-empty
 * token adds a Token Authorization header. Any body read from the server goes to AuthResponseTask;
 * transport failures and timeouts go to AuthFailureTask.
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RestClient {

    /** Read when an instance is created: it replaces the Google APIs URL that tokenUrl is built on. */
    public static String googleApisUrlOverride = null;
    /**
     * Field initialisers run before the constructor body, so the override in force when the
     * instance is created is the one tokenUrl is built from.
     */
    public String googleApisUrl = googleApisUrlOverride == null ? "https://www.googleapis.com" : googleApisUrlOverride;
    public String baseUrl = null;
    public String registerUrl;
    public String loginUrl;
    public String passwordResetUrl;
    public String googleLoginUrl;
    public String facebookLoginUrl;
    public String tokenUrl;
    public String userUrl;
    public String mobileOptionsUrl;

    /**
     * Read on the background thread when the request actually runs, not when it is queued, so
     * changing it after sendRequest can still affect that request.
     */
    public String token = null;
    /**
     * Certificate text parsed as X.509 on every HTTPS request; null keeps the platform's default
     * trust.
     */
    public String certificate = null;

    /**
     * Created in the constructor; every result and failure is posted through it.
     */
    public Handler handler = null;
    public RequestListener callback = null;

    static {
        // Formats the current date; the result is not used.
        new SimpleDateFormat("MM/dd/yyyy").format(new Date());
    }

    /**
     * One request per instance, since an AsyncTask can run only once. Its params are method, URL,
     * the encoded key=value string and an optional "key=filePath" upload spec, in the order
     * sendRequest passes them.
     */
    public class RequestTask extends AsyncTask<String, Void, String> {

        public Timer timer = null;

        @Override
        public String doInBackground(String... params) {

            // Watchdog: after 450000 ms (7.5 minutes) it cancels the task, which makes AsyncTask
            // call onCancelled instead of onPostExecute. It starts only here, so time spent
            // waiting in the queue is not counted.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RequestTask.this.cancel(true);
                }
            }, 450000);

            HttpURLConnection urlConnection = null;
            URL url = null;
            String fileName = null;
            String boundary = null;
            String requestBody = null;
            File file = null;
            String keyName = null;

            try {
                if ("GET".equals(params[0]) || "DELETE".equals(params[0]))
                    url = new URL(params[1] + "?" + params[2]);
                else
                    url = new URL(params[1]);

                // If parsing the certificate or building the trust setup fails, the error is
                // printed and the connection keeps its default socket factory.
                if (params[1].toLowerCase().startsWith("https://") && getCertificate() != null) {

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    CertificateFactory cf = null;
                    Certificate ca = null;

                    try {
                        // Selected the certificate given to us.
                        cf = CertificateFactory.getInstance("X.509");

                        ca = cf.generateCertificate(new ByteArrayInputStream(getCertificate().getBytes()));

                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }

                    if (ca != null) {
                        try {

                            // Create a KeyStore containing our trusted CAs
                            String keyStoreType = KeyStore.getDefaultType();
                            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                            // load(null, null) initialises an empty key store, which is required
                            // before an entry can be set.
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry("ca", ca);

                            // Create a TrustManager that trusts the CAs in our KeyStore
                            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                            tmf.init(keyStore);

                            // Create an SSLContext that uses our TrustManager
                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, tmf.getTrustManagers(), null);

                            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSocketFactory());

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
                    urlConnection = (HttpURLConnection) url.openConnection();
                }

                // A read timeout of 10 s and a connect timeout of 20 s apply per connection, apart
                // from the 450 s watchdog; hitting either raises SocketTimeoutException, handled
                // below.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(20000);

                if (!"GET".equals(params[0]) && !"DELETE".equals(params[0])) {

                    String path = null;
                    File fileToUpload = null;

                    // A fourth parameter is present only when sendRequest got a non-null path.
                    if (params.length > 3)
                        path = params[3];

                    if (path != null) {
                        // Splits at the first "=" only, so a path containing "=" stays whole;
                        // "avatar=/sdcard/a.png" gives key avatar and that file.
                        String[] paths = path.split("=", 2);

                        if (paths.length > 1)
                            fileToUpload = new File(paths[1]);

                        // A spec without "=" or naming a file that does not exist falls back to
                        // the plain encoded body below.
                        if (fileToUpload != null && fileToUpload.exists()) {
                            keyName = paths[0];
                            file = fileToUpload;
                            fileName = fileToUpload.getName();
                            StringBuffer buffer2 = new StringBuffer();
                            boundary = String.format(Locale.getDefault(), "Ham_%d_maH", System.currentTimeMillis());
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestProperty("Content-Type", String.format(Locale.getDefault(), "multipart/form-data; boundary=%s", boundary));

                            // Each encoded pair becomes its own form-data part, with key and value
                            // decoded back to plain text; "name=John+Smith" becomes a part named
                            // name whose body is "John Smith". A pair without "=" yields an empty
                            // body.
                            String[] data = params[2].split("&");
                            for (String string : data) {
                                if (string.isEmpty()) {
                                    continue;
                                }

                                String[] parts = string.split("=");
                                buffer2.append("--");
                                buffer2.append(boundary);
                                buffer2.append("\r\n");
                                buffer2.append(String.format(Locale.getDefault(), "Content-Disposition: form-data; name=\"%s\"\r\n", URLDecoder.decode(parts[0], "UTF-8")));
                                buffer2.append("\r\n");
                                if (parts.length > 1) {
                                    buffer2.append(URLDecoder.decode(parts[1], "UTF-8"));
                                }
                                buffer2.append("\r\n");
                            }
                            requestBody = buffer2.toString();
                        } else {
                            // Plain bodies are the encoded string as is; this method sets no
                            // Content-Type for them.
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestMethod(params[0]);
                            requestBody = params[2];
                        }
                    } else {
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod(params[0]);
                        requestBody = params[2];
                    }
                }

                // Set for every method here, including the multipart branch, which does not set it
                // earlier.
                urlConnection.setRequestMethod(params[0]);

                if (getToken() != null && !"".equals(getToken()))
                    urlConnection.setRequestProperty("Authorization", String.format(Locale.getDefault(), "%s %s", "Token", getToken()));

                // All request headers are set above this point, because they cannot change once
                // the connection is made.
                urlConnection.connect();

                if (requestBody != null) {

                    // The text parts are written first, then the file part follows under the same
                    // boundary.
                    OutputStream output = urlConnection.getOutputStream();

                    output.write(requestBody.getBytes());

                    if (file != null) {
                        StringBuffer buffer = new StringBuffer();

                        //Now create a post body for a file to uploaded
                        buffer.append("--");
                        buffer.append(boundary);
                        buffer.append("\r\n");
                        buffer.append(String.format(Locale.getDefault(), "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", keyName, fileName));
                        buffer.append(String.format(Locale.getDefault(), "%s: %s\r\n", "Content-Type", "application/octet-stream"));
                        // This Content-Length belongs only to the file part's headers and comes
                        // from file.length().
                        buffer.append(String.format(Locale.getDefault(), "%s: %s\r\n", "Content-Length", String.valueOf(file.length())));
                        buffer.append(String.format(Locale.getDefault(), "%s: %s\r\n", "Content-Transfer-Encoding", "binary"));
                        buffer.append("\r\n");

                        output.write(buffer.toString().getBytes());

                        BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
                        byte[] buffer2 = new byte[8192];
                        int bytesRead = 0;
                        long sent = 0;

                        try {
                            // Loops until file.length() bytes are sent; a stream ending early
                            // throws, so a short file makes the request fail rather than send a
                            // short part. A partial read is copied into a trimmed array because
                            // write(byte[]) sends the whole array.
                            while (sent < file.length()) {
                                bytesRead = fileInput.read(buffer2);
                                if (bytesRead < 0) {
                                    throw new IOException("File ended before its expected length");
                                }
                                if (bytesRead > 0) {
                                    sent += bytesRead;
                                    output.write(bytesRead == buffer2.length ? buffer2 : Arrays.copyOf(buffer2, bytesRead));
                                }
                            }
                        } finally {
                            // Closed in finally, so the file is released even when reading or
                            // writing throws.
                            fileInput.close();
                        }

                        buffer = new StringBuffer();

                        // The closing "--boundary--" line ends the multipart body.
                        buffer.append("\r\n");
                        buffer.append("--");
                        buffer.append(boundary);
                        buffer.append("--");
                        buffer.append("\r\n");

                        output.write(buffer.toString().getBytes());
                    }

                    output.flush();
                    output.close();
                }

                StringBuilder sb = new StringBuilder();

                InputStream inputStream = null;

                // Bodies with status 2xx come from getInputStream and all others from
                // getErrorStream; if the error stream is null, the method falls through to the
                // error sentinel.
                if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    inputStream = urlConnection.getErrorStream();
                }

                if (inputStream != null) {

                    byte[] inputData = new byte[1024];
                    int bytesRead;
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();

                    while ((bytesRead = inputStream.read(inputData)) != -1) {
                        // Chunks are collected and decoded together with the platform charset.
                        responseBytes.write(inputData, 0, bytesRead);
                    }

                    inputStream.close();
                    // The bytes are decoded with the platform default charset.
                    sb.append(new String(responseBytes.toByteArray()));

                    // Also returned for 4xx and 5xx bodies, so server error JSON reaches
                    // AuthResponseTask rather than AuthFailureTask.
                    return sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                e.getMessage();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                e.getMessage();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                e.getMessage();
            } finally {
                // Runs on every path, after the return value has been built.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // onPostExecute checks for this exact text to choose the failure path.
            return "{'detail': 'error'}";
        }

        /**
         * Stops the watchdog first, so it cannot cancel a task that has already finished.
         */
        @Override
        public void onPostExecute(String s) {

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // Null or the sentinel is reported as a failure; any other text, including HTTP error
            // bodies, goes to AuthResponseTask.
            if (s == null || "{'detail': 'error'}".equals(s)) {
                if (handler != null) {
                    handler.post(new AuthFailureTask(RestClient.this, "{'detail': 'error'}"));
                }
            } else {
                if (handler != null) {
                    handler.post(new AuthResponseTask(RestClient.this, s));
                }
            }
        }

        @Override
        public void onCancelled(String s) {

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            super.onCancelled(s);
            if (handler != null) {
                handler.post(new AuthFailureTask(RestClient.this, "{'detail': 'error','timeout': true}"));
            }
        }
    }

    /**
     * Each endpoint is baseUrl with a path appended directly, so baseUrl needs its trailing "/";
     * tokenUrl is built on googleApisUrl instead.
     */
    public RestClient(String baseUrl, RequestListener callback) {

        // The no-argument Handler binds to the calling thread's Looper, so the client must be
        // created on a thread that has one.
        handler = new Handler();

        this.baseUrl = baseUrl;
        this.registerUrl = this.baseUrl + "rest-auth/" + "/newaccount/";
        this.loginUrl = this.baseUrl + "rest-auth/" + "/login/";
        this.passwordResetUrl = this.baseUrl + "rest-auth/" + "/password/reset/";
        this.googleLoginUrl = this.baseUrl + "rest-auth/" + "google/";
        this.facebookLoginUrl = this.baseUrl + "rest-auth/" + "facebook/";
        this.tokenUrl = this.googleApisUrl + "/oauth2/v4/token";
        this.userUrl = this.baseUrl + "rest-auth/" + "user/";
        this.mobileOptionsUrl = this.baseUrl + "userinfo/" + "mobileoptions/";

        this.callback = callback;
    }

    /**
     * Encodes each value as UTF-8 with URLEncoder, leaves keys raw, and joins the pairs with "&"
     * in HashMap iteration order; {"access_token":"a b"} gives "access_token=a+b". keyValues and
     * its values must be non-null. A non-null path is a "key=filePath" upload spec. The method
     * returns at once, and the result comes later through handler.
     */
    public final void sendRequest(String method, String url, HashMap<String, String> keyValues, String path) {

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            try {
                String key = entry.getKey();
                String value = entry.getValue();
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        RequestTask t = new RequestTask();
        if (path == null) {
            t.execute(method, url, sb.toString());
        } else {
            t.execute(method, url, sb.toString(), path);
        }


    }
    
    /**
     * Called on the background thread while the request is being built.
     */
    public String getToken() {
        return token;
    }

    public String getCertificate() {
        return certificate;
    }
}
