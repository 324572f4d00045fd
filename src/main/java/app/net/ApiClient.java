/*
 * Sends form-encoded HTTP requests off the main thread and reports each outcome to a
 * FirmwareListener on the main thread. The constructor fixes a base URL and derives five endpoint
 * URLs from it; post encodes a map into a request body and runs a RequestTask. RequestTask either
 * saves an octet-stream reply as a file in the given directory or reads the reply as text.
 * onPostExecute then posts a SuccessNotifier or ErrorNotifier through mainHandler, and these call
 * the listener's onSuccess or onError.
 */
package app.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.firmware.update.FirmwareListener;

import app.util.MapBuilder;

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
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    public String baseUrl=null;
    public String userUrl=null;
    public String newestUrl=null;
    public String updateUrl=null;
    public String cmacUrl=null;
    public String authgenUrl=null;
    public Handler mainHandler=null;
    public FirmwareListener listener =null;
    /** Read when an instance is created: it replaces the base URL that the caller gives. */
    public static String baseUrlOverride = null;
    public ApiClient(String base, FirmwareListener listener) {
        // The handler is bound to the main looper, so the notifier runnables run on the UI thread.
        mainHandler=new Handler(Looper.getMainLooper());
        baseUrl=baseUrlOverride == null ? base : baseUrlOverride;
        // Every endpoint is a fixed path appended to baseUrl, so all five follow the override as
        // well.
        userUrl=MapBuilder.concat(new StringBuilder(),baseUrl,"/users/viiiiva.php");
        newestUrl=MapBuilder.concat(new StringBuilder(),baseUrl,"/updates/newest.php");
        updateUrl=MapBuilder.concat(new StringBuilder(),baseUrl,"/updates/update.php");
        cmacUrl=MapBuilder.concat(new StringBuilder(),baseUrl,"/updates/cmac.php");
        authgenUrl=MapBuilder.concat(new StringBuilder(),baseUrl,"/updates/authgen.php");
        this.listener=listener;
    }
    /**
     * Joins key=value pairs with &, URL-encoding only the values as UTF-8; for example, {name: "a
     * b"} becomes name=a+b. HashMap iteration gives no fixed pair order.
     */
    public final void post(String url, HashMap<String,String> data,String outputDir) {
        RequestTask request = new RequestTask();
        StringBuffer sb=new StringBuffer();
        for (Map.Entry pair : data.entrySet()) {
            try {
                if (sb.length()>0) sb.append("&");
                sb.append(String.format("%s=%s", pair.getKey(), URLEncoder.encode((String) pair.getValue(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The output directory is passed as a fourth argument only when given; a download reply
        // without it fails in doInBackground.
        if (outputDir==null) {
            request.execute("POST", url, sb.toString());
        } else {
            request.execute("POST", url, sb.toString(),outputDir);
        }
    }
    public class RequestTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String ... args) {
            StringBuffer response=new StringBuffer();
            String requestData=null;
            try {
                URL requestUrl=null;
                if ("GET".equals(args[0])) {
                    // GET sends the data as a query string after ?; any other method uses the URL
                    // as given.
                    requestUrl=new URL(args[1]+"?"+args[2]);
                } else {
                    requestUrl=new URL(args[1]);
                }
                HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                if ("POST".equals(args[0])) {
                    requestData=args[2];
                    // For POST, the body is written after connect, from the data string's bytes.
                    urlConnection.setDoOutput(true);
                }
                urlConnection.setRequestMethod(args[0]);
                urlConnection.connect();
                if (requestData!=null) {
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(requestData.getBytes());
                    os.flush();
                    os.close();
                }
                // Only an exact application/octet-stream content type is treated as a file
                // download; any other type, including one with parameters, is read as text.
                if ("application/octet-stream".equals(urlConnection.getContentType())) {
                    String fileName = null;
                    String header = urlConnection.getHeaderField("Content-Disposition");
                    String[] fns = header == null ? new String[0] : header.split(";");
                    for (String fn : fns) {
                        fn = fn.trim();
                        // Takes the value after filename= with quotes removed; for example,
                        // attachment; filename="fw.bin" gives fw.bin. If several parts match, the
                        // last one wins.
                        if (fn.startsWith("filename=")) {
                            fileName = fn.substring(9, fn.length());
                            fileName = fileName.replace("\"", "").replace("'", "");
                        }

                    }
                    if (fileName == null) {
                        throw new FileNotFoundException("Invalid file name: " + fileName);
                    }
                    if (args.length < 4) {
                        throw new FileNotFoundException("No output directory");
                    }
                    // getName keeps only the last path element, and the canonical-parent check
                    // then refuses any name that would resolve outside the output directory.
                    File outputFile = new File(args[3], new File(fileName).getName());
                    File outputParent = outputFile.getCanonicalFile().getParentFile();
                    if (outputParent == null || !outputParent.equals(new File(args[3]).getCanonicalFile())) {
                        throw new FileNotFoundException("Invalid file name: " + fileName);
                    }
                    InputStream is = urlConnection.getInputStream();
                    OutputStream fos = new FileOutputStream(outputFile);
                    byte[] data = new byte[1024];
                    int count = 0;
                    // The body is copied in 1024-byte chunks until end of stream.
                    while ((count = is.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    // Instead of the body, the saved file's absolute path is returned, wrapped in
                    // a single-quoted result object.
                    response.append("{ 'result': '"+outputFile.getAbsolutePath()+"' }");
                } else {
                    InputStream responseData=urlConnection.getInputStream();
                    byte[] buff = new byte[1024];
                    int read = 0;
                    ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                    while((read = responseData.read(buff))!=-1 ) {
                        bodyBytes.write(buff, 0, read);
                    }
                    // The body is decoded with the platform default charset.
                    response.append(new String(bodyBytes.toByteArray()));
                    responseData.close();
                }
                return response.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                String s=e.getMessage();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String s=e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                String s=e.getMessage();
            }
            // Each caught I/O failure ends here with the --Error-- marker that onPostExecute
            // checks.
            return "--Error--";
        }

        @Override
        public void onPostExecute(String s) {
            // A reply body that is exactly --Error-- cannot be told apart from a failure, so it is
            // also reported as "No results found".
            if (s==null || "--Error--".equals(s)) {
                // An error has occured
                if (mainHandler!=null) mainHandler.post(new ErrorNotifier(ApiClient.this,"No results found"));
            } else {
                // Post response
                if (mainHandler!=null) mainHandler.post(new SuccessNotifier(ApiClient.this,s));
            }
        }
    }
}
