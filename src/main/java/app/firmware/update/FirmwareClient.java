/*
 * Builds firmware and calibration endpoint URLs from a base URL and sends HTTP requests to them on
 * an AsyncTask, reporting results through a FirmwareListener on the main thread. sendRequest
 * encodes parameters and starts a DownloadTask. That task opens the connection, optionally
 * trusting only a configured certificate, and attaches the token headers. It then either saves a
 * binary response to a folder or reads the body as text. onPostExecute or onCancelled posts a
 * SuccessPoster or ErrorPoster through handler. The token, certificate and deviceType fields are
 * read when a request is made, so set them before calling fetch or sendRequest.
 */
package app.firmware.update;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FirmwareClient
{
    /**
     * Device kinds whose deviceName is lower-cased into the firmware URLs; several share a name
     * (both fyiiii entries, PRECISION and PG3), so they resolve to the same endpoint.
     */
    public enum DeviceType {
        DEVICE_VIIIIVA("viiiiva", "YYF"),
        DEVICE_KELOWNA("kelowna", "YLW"),
        DEVICE_PRECISION("PRECISION", "FRA"),
        DEVICE_VIVAMINI("vivamini", "COE"),
        DEVICE_FYIIII("fyiiii", "WBU"),
        DEVICE_NOTIIIIFY("fyiiii", "WBU"),
        DEVICE_MELBOURNE("Podiiiium", "MEL"),
        DEVICE_HAMILTON("PowerCrank", "HAM"),
        DEVICE_PG3("PRECISION", "PG3"),
        DEVICE_CYCLEPOWER("PowerMeter", "CPP");

        public final String deviceName;
        DeviceType(String deviceName, String deviceGroup) {
            this.deviceName = deviceName;
        }
    }

    /**
     * Prefix for every endpoint below; the derived URLs are computed once in the constructor, so
     * changing this later leaves them as they were.
     */
    public String baseUrl = null;
    /**
     * The four firmware URLs keep a %s placeholder for the device name; the calibration URLs have
     * none and are used as they are.
     */
    public String versionInfoUrl = null;

    public String downloadUrl = null;
    public String featureInfoUrl = null;
    public String featureDataUrl = null;
    public String calValuesUrl = null;
    public String calValuesNgUrl = null;
    public String powerInfoUrl = null;
    public String tempCompUrl = null;
    /**
     * When non-null, sent on every request both as the x-4iiii-sid header and as a Bearer
     * Authorization header.
     */
    public String token = null;
    /**
     * X.509 certificate text; for https URLs it becomes the only entry in the connection's trust
     * store, and when null or unparseable the platform's default trust is used.
     */
    public String certificate = null;

    public DeviceType deviceType = DeviceType.DEVICE_VIIIIVA;

    /**
     * Bound to the main looper in the constructor; results reach the listener only while this is
     * non-null.
     */
    public Handler handler = null;
    public FirmwareListener listener = null;

    /**
     * Takes the arguments method, URL, encoded parameters and an optional target folder. It
     * returns the response text, a status JSON naming the saved file, or the error literal. An
     * instance runs only once.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        public Timer timeoutTimer = null;

        /**
         * Replaces any pending timer with a new 45-second one that cancels this task; because it
         * is called again after each received chunk, the limit is an inactivity timeout rather
         * than a total one.
         */
        public final void resetTimeout()
        {
            if(this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    DownloadTask.this.cancel(true);
                }
            }, 45000); // 45 seconds timeout
        }

        @Override
        public String doInBackground(String... args)
        {
            HttpURLConnection urlConnection = null;
            StringBuffer responseBuffer = new StringBuffer();
            String outputRequest = null;
            // Default result: every path that fails or saves no file returns exactly this string,
            // which onPostExecute treats as an error.
            String jsonResponse = "{'status': 'error'}";

            this.resetTimeout();
            try {
                URL url = null;
                // GET puts the parameters in the query string, and with no parameters the URL
                // still ends in '?'. Other methods use the bare URL.
                if("GET".equals(args[0])) {
                    url = new URL(args[1] + "?" + args[2]);
                } else {
                    url = new URL(args[1]);
                }

                // Custom trust applies only to https URLs with a certificate set; plain http, or
                // no certificate, gives an ordinary connection.
                if (args[1].toLowerCase().startsWith("https://") && FirmwareClient.getCertificate(FirmwareClient.this) != null) {
                    HttpsURLConnection secureConnection = (HttpsURLConnection) url.openConnection();

                    CertificateFactory cf = null;
                    Certificate cert = null;
                    try {
                        cf = CertificateFactory.getInstance("X.509");
                        // The certificate string is turned into bytes with the platform default
                        // charset before parsing.
                        cert = cf.generateCertificate(new ByteArrayInputStream(FirmwareClient.getCertificate(FirmwareClient.this).getBytes()));
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }

                    // If parsing failed, cert is null and the connection keeps its default socket
                    // factory; the same happens when any step below throws.
                    if(cert != null){
                        try {
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            // Loading with null creates an empty key store, so the single entry
                            // added next is the whole trust set.
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry("ca", cert);

                            // Create a TrustManager that trusts the CAs in our KeyStore
                            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                            tmf.init(keyStore);

                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, tmf.getTrustManagers(), null);
                            secureConnection.setSSLSocketFactory(context.getSocketFactory());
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
                    urlConnection = secureConnection;
                } else {
                    urlConnection = (HttpURLConnection)url.openConnection();
                }

                // A read stalls out after 10 s without data and a connect after 20 s. Either
                // raises SocketTimeoutException, which is caught below and leaves the error
                // result.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(20000);

                // Only POST sends the parameters as a body, and setDoOutput has to be set before
                // connect.
                if("POST".equals(args[0])) {
                    outputRequest = args[2];
                    urlConnection.setDoOutput(true);
                }

                urlConnection.setRequestMethod(args[0]);
                if(FirmwareClient.getToken(FirmwareClient.this) != null) {
                    urlConnection.setRequestProperty("x-4iiii-sid", FirmwareClient.getToken(FirmwareClient.this));
                    urlConnection.setRequestProperty("Authorization", String.format(Locale.getDefault(), "%s %s", "Bearer", FirmwareClient.getToken(FirmwareClient.this)));
                }

                urlConnection.connect();
                if(outputRequest != null) {
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(outputRequest.getBytes());
                    out.flush();
                    out.close();
                }

                // The content type must match exactly, so a value carrying a charset or other
                // parameter goes to the text branch instead.
                if("application/octet-stream".equals(urlConnection.getContentType())) {
                    String filename = null;
                    String disposition = urlConnection.getHeaderField("Content-Disposition");
                    // A missing header counts as empty, leaving filename null. Example:
                    // 'attachment; filename="fw.bin"' splits into two items. The second, trimmed,
                    // loses its 9-character prefix and its quotes, giving fw.bin.
                    for(String item : (disposition != null ? disposition : "").split(";")) {
                        String itemValue = item.trim();
                        if(itemValue.startsWith("filename=")) {
                            // keep only the last path element so the file stays in the target folder
                            filename = new File(itemValue.substring(9, itemValue.length()).replace("\"", "").replace("'", "")).getName();
                        }
                    }
                    // Without a folder argument or a filename nothing is written, and the error
                    // text is returned.
                    if(args.length > 3 && filename != null) {
                        File folderFile = new File(args[3], filename);

                        InputStream in = urlConnection.getInputStream();
                        OutputStream out = null;
                        try {
                            // Creates or overwrites the file inside args[3]; a missing folder
                            // raises FileNotFoundException, which ends in the error result.
                            out = new FileOutputStream(folderFile);
                            byte[] buffer = new byte[1024];
                            int readCount = 0;
                            while ((readCount = in.read(buffer)) != -1) {
                                out.write(buffer, 0, readCount);
                                // Only chunks that delivered bytes restart the 45-second timer.
                                if (readCount > 0) {
                                    this.resetTimeout();
                                }
                            }
                            out.flush();
                        } finally {
                            // The nested finally closes the input stream even if closing the
                            // output throws.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                        }

                        // On a saved download the result carries the file's absolute path in place
                        // of a response body.
                        jsonResponse = "{ 'status': '" + folderFile.getAbsolutePath() + "' }";
                    }
                } else {
                    InputStream in = null;
                    // Non-2xx responses are read from the error stream and their body is returned
                    // like any other, so onPostExecute reports it as a success unless it equals
                    // the error literal.
                    if(urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                        in = urlConnection.getInputStream();
                    } else {
                        in = urlConnection.getErrorStream();
                    }

                    // getErrorStream can return null when there is no body; then the error literal
                    // stays as the result.
                    if(in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int readCount = 0;
                        while ((readCount = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, readCount);
                        }
                        in.close();
                        // The collected bytes are decoded with the platform default charset.
                        responseBuffer.append(new String(bytes.toByteArray()));
                        jsonResponse = responseBuffer.toString();
                    }
                }

            } catch (MalformedURLException e) {
                // Each caught failure leaves jsonResponse at the error literal, so the caller only
                // sees that string.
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
                // Disconnects on success and on failure alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return jsonResponse;
        }

        /**
         * Runs on the main thread in place of onPostExecute after the timeout or any other cancel.
         * It stops the timer and reports the cancel as a timeout error.
         */
        @Override
        public void onCancelled(String s)
        {
            if(this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }

            super.onCancelled(s);
            if(FirmwareClient.this.handler != null) {
                FirmwareClient.this.handler.post(new ErrorPoster(FirmwareClient.this,"{'status': 'error','timeout': true}"));
            }
        }

        /**
         * Stops the timer first so its thread does not linger. It then routes by exact string
         * match: anything other than null or the error literal counts as success, including a
         * non-2xx body.
         */
        @Override
        public void onPostExecute(String jsonResponse)
        {
            if(this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }

            if(jsonResponse != null && !"{'status': 'error'}".equals(jsonResponse)) {
                if(FirmwareClient.this.handler != null) {
                    FirmwareClient.this.handler.post(new SuccessPoster(FirmwareClient.this, jsonResponse));
                }
            } else {
                if(FirmwareClient.this.handler != null) {
                    FirmwareClient.this.handler.post(new ErrorPoster(FirmwareClient.this,"{'status': 'error'}"));
                }
            }
        }
    }

    /**
     * Derives all endpoint URLs once from baseUrl; a baseUrl ending in '/' gives a double slash in
     * each. A null listener means results are dropped.
     */
    public FirmwareClient(String baseUrl, FirmwareListener listener)
    {
        this.handler = new Handler(Looper.getMainLooper());

        this.baseUrl = baseUrl;
        this.versionInfoUrl = new StringBuilder().append(this.baseUrl).append("/firmware/%s/versioninfo").toString();
        this.downloadUrl = new StringBuilder().append(this.baseUrl).append("/firmware/%s/download").toString();
        this.featureInfoUrl = new StringBuilder().append(this.baseUrl).append("/firmware/%s/featureinfo").toString();
        this.featureDataUrl = new StringBuilder().append(this.baseUrl).append("/firmware/%s/featuredata").toString();
        this.calValuesUrl = new StringBuilder().append(this.baseUrl).append("/frankfurt/calibrationinfo/calvalues").toString();
        this.calValuesNgUrl = new StringBuilder().append(this.baseUrl).append("/frankfurt/calibrationinfo/calvaluesng").toString();
        this.powerInfoUrl = new StringBuilder().append(this.baseUrl).append("/frankfurt/calibrationinfo/powerinfovalues").toString();
        this.tempCompUrl = new StringBuilder().append(this.baseUrl).append("/frankfurt/calibrationinfo/temperaturecompensation").toString();
        this.listener = listener;
    }

    /**
     * Static accessors read the fields when the background task runs, not when the task was
     * created.
     */
    public static String getCertificate(FirmwareClient firmwareClient)
    {
        return firmwareClient.certificate;
    }
    public static String getToken(FirmwareClient firmwareClient)
    {
        return firmwareClient.token;
    }

    /**
     * Null restores the default DEVICE_VIIIIVA rather than leaving the field null, which fetch
     * would dereference.
     */
    public void setDeviceType(DeviceType deviceType)
    {
        if(deviceType != null) {
            this.deviceType = deviceType;
        } else {
            this.deviceType = DeviceType.DEVICE_VIIIIVA;
        }
    }

    /**
     * Joins params as key=value pairs with '&', URL-encoding only values in UTF-8 and turning a
     * null value into an empty one; keys go in as they are. Example: a="x y" gives a=x+y. Order
     * follows HashMap iteration, and params must be non-null. A non-null folderPath is passed on
     * so a binary response is saved there.
     */
    public final void sendRequest(String method, String path, HashMap<String, String> params, String folderPath)
    {
        StringBuffer dataBuffer = new StringBuffer();
        for(Map.Entry<String, String> entryItem : params.entrySet()) {
            try {
                if(dataBuffer.length() > 0) {
                    dataBuffer.append("&");
                }
                dataBuffer.append(String.format("%s=%s"
                        , entryItem.getKey()
                        , URLEncoder.encode(entryItem.getValue() != null ? entryItem.getValue() : "", "UTF-8")
                ));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A new task per call, since an AsyncTask can execute only once.
        DownloadTask downloadTask = new DownloadTask();
        if(folderPath == null) {
            downloadTask.execute(method, path, dataBuffer.toString());
        } else {
            downloadTask.execute(method, path, dataBuffer.toString(), folderPath);
        }
    }

    /**
     * Example: with DEVICE_PRECISION the URL becomes baseUrl + "/firmware/precision/versioninfo";
     * Locale.US keeps the lower-casing independent of the device's language.
     */
    public void fetch(HashMap<String, String> params)
    {
        this.sendRequest("GET", String.format(this.versionInfoUrl, this.deviceType.deviceName.toLowerCase(Locale.US)), params, null);
    }
}
