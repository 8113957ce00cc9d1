/*
 * Posts form-encoded parameters over HTTP and returns the response body as text. postData adds app
 * metadata through addAppInfo, encodes the map with encodeParams, sends it, and reads the reply
 * with readStream, unzipping it when gzip was used; any failure yields the string nok. ping builds
 * a random question that the server must answer with the number plus one. pingAsync runs ping on
 * an AsyncTask and drops the result.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import ovh.oft.micrecorder.R;

public class ServerClient {
    private Context context;

    public ServerClient(Context ct) {
        context = ct;
    }

    /**
     * Adds package, version, platform and language keys to the given map and returns that same
     * map. The language values keep "?" when reading the resources throws.
     */
    private HashMap<String, String> addAppInfo(HashMap<String, String> params) {
        String langApp = "?";
        String langDevice = "?";

        params.put("apppackagename", getAppPackageName());
        params.put("appversion", getAppVersion());

        try {
            if (context != null) {
                params.put("appplateforme", context.getString(R.string.plateforme_id));
            } else {
                params.put("appplateforme", "0");
            }

            // Lang
            langApp = context.getString(R.string.lang) + "(" + context.getString(R.string.lang_extra) + ")";
            langDevice = Locale.getDefault().getLanguage();
        } catch (Exception ex) {
            new CrashLogger().logException(ex);
        }
        params.put("langapp", langApp);
        params.put("langdevice", langDevice);

        return params;
    }

    /**
     * Reads line by line and ends every line with '\n', so a body of ok comes back as ok followed
     * by a newline. The stream is closed in every case, and an error mid-read returns the text
     * read so far.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            new CrashLogger().logException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                new CrashLogger().logException(e);
            }
        }

        return sb.toString();
    }

    private String getAppPackageName() {
        return context.getPackageName();
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    private String getAppVersion() {
        String versionName = "";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new CrashLogger().logException(e);
        }

        return versionName;
    }

    /**
     * Builds key=value pairs joined by &, with both sides URL-encoded as UTF-8, so question=42 and
     * extra="a b" become question=42&extra=a+b. The pairs follow HashMap iteration order, not
     * insertion order. Each entry is removed as it is written, which leaves the caller's map empty
     * afterwards.
     */
    private String encodeParams(HashMap<String, String> params) throws  UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> pairs = it.next();

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pairs.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pairs.getValue(), "UTF-8"));

            it.remove();
        }

        return result.toString();
    }

    /**
     * Blocking call whose result is either the raw body text or nok.
     */
    public String postData(String url, HashMap<String, String> params) {
        String json = null;

        try {
            params = addAppInfo(params);

            URL urlObject = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlObject.openConnection();
            // Because this header is set by hand, the body is unzipped below, and only when the
            // Content-Encoding reply header says gzip.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip"); // Compression
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            // Allows to run in the main UI thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Send params
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));

            writer.flush();
            writer.close();
            os.close();

            // Writing the body has already opened the connection, so this call changes nothing.
            httpURLConnection.connect();

            // Get reponse
            InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
            InputStream responseStream;
            String contentEncoding = httpURLConnection.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                // Gzipped
                responseStream = new GZIPInputStream(in);
            } else {
                // Regular
                responseStream = in;
            }
            json = readStream(responseStream);
        } catch (MalformedURLException e) {
            new CrashLogger().logException(e);
        } catch (ProtocolException e) {
            new CrashLogger().logException(e);
        } catch (SSLHandshakeException e) {
            new CrashLogger().logException(e);
        } catch (IOException e) {
            new CrashLogger().logException(e);
        } catch (Exception e) {
            new CrashLogger().logException(e);
        }

        // Every exception above leaves json null, so callers see nok for all failures.
        if (json == null) {
            json = "nok";
        }

        return json;
    }

    /**
     * postData calls addAppInfo again and overwrites these keys with the same values.
     */
    public String postWithAppInfo(String url) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters = addAppInfo(parameters);

        return postData(url, parameters);
    }

    /**
     * question runs from 0 to 9999, and the expected reply is question plus one; for example, 41
     * expects "42". The body, as returned by ResponseChecker.parseResponse, must equal that string
     * exactly.
     */
    public boolean ping(String extra) {
        int question = new Random().nextInt(10000);
        String answer = String.valueOf(question + 1);

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("question", String.valueOf(question));
        parameters.put("extra", extra);

        String pingResult = postData("https://service.example/ping/mic", parameters);
        pingResult = new ResponseChecker().parseResponse(pingResult);

        return (pingResult != null && pingResult.equals(answer));
    }

    public void pingAsync(String extra) {
        new PingTask(extra).execute();
    }

    /**
     * Runs ping off the main thread and logs any exception; its boolean result is discarded.
     */
    private class PingTask extends AsyncTask<Void, Void, Void> {
        private String extra;

        public PingTask(String extra) {
            this.extra = extra;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ping(extra);
            } catch (Exception e) {
                new CrashLogger().logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
