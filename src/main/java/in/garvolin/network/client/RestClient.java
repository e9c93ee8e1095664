/*
 * Sends one HTTP request per sendRequest call on a new background thread and reports the body and
 * status code through a ResponseCallback. The thread locks the client and calls openConnection,
 * which sets up the shared connection field, writes any body and opens a reader. The whole body is
 * then read into a string and posted to the static mainHandler. Failures and unknown methods come
 * back as a null body with code 999.
 */
package in.garvolin.network.client;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import in.garvolin.network.HttpMethod;
import org.json.JSONObject;

public class RestClient {

    /**
     * Compared against the HttpMethod constants; any other value makes openConnection return null,
     * so every request reports null and 999.
     */
    private final int method;
    private final String contentType;
    /**
     * Replaced by each openConnection call and read again in execute for the status code, which is
     * why requests on one client are serialized.
     */
    private HttpURLConnection connection;
    private int timeout = -1;
    /**
     * Static, so all clients share one handler; the first sendRequest call creates it, bound to
     * that calling thread's Looper, and callbacks run there.
     */
    public static Handler mainHandler;

    public RestClient(int timeout, int method, String contentType) {
        this.method = method;
        this.timeout = timeout;
        this.contentType = contentType;
    }

    /**
     * Returns a reader over the response body, or null when the method is unknown or any exception
     * occurs; every exception is caught here and only timeouts are logged.
     */
    private BufferedReader openConnection(int type, String url, String data) {
        BufferedReader reader = null;
        try {
            if (type == HttpMethod.GET) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
            } else if (type == HttpMethod.POST) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // Only POST sets the Content-Type header; PUT sends its body without one.
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoInput(true);
                connection.setDoOutput(true);
            } else if (type == HttpMethod.PUT) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoInput(true);
                connection.setDoOutput(true);

            } else {
                return null;
            }

            if (connection != null) {
                // A timeout of -1 means the 15 second default
                int readTimeout = timeout == -1 ? 15000 : timeout;
                connection.setReadTimeout(readTimeout);

                // The body, in UTF-8, is written before connect(), on the methods that send one.
                if (data != null && connection.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(data.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                    wr.close();
                }
                connection.connect();
                // HttpURLConnection throws here for error statuses such as 404, so those end in
                // the catch below and the caller sees null and 999 rather than the real code.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }


        } catch (SocketTimeoutException ex) {
            Log.d("in.garvolin.network", "SocketTimeoutException in NetworkClient:RestClient");
        } catch (Exception ex) {
        }

        return reader;
    }

    public void sendRequest(String url, String tag, JSONObject data, ResponseCallback callback) {

        if (mainHandler == null)
            mainHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One request at a time per client, as they share the connection field.
                synchronized (RestClient.this) {
                    execute(method, url, data);
                }
            }

            // Each outcome posts one callback to mainHandler, except a successful read while
            // mainHandler is null, which posts nothing and returns an empty string.
            private String execute(int type, String url, final JSONObject data) {

                String result = null;
                String response = null;
                BufferedReader rd = null;
                try {
                    // data must not be null; otherwise the catch below answers null and 999.
                    rd = openConnection(type, url, data.toString());
                    if (rd != null) {
                        StringBuffer rs = new StringBuffer("");
                        String line;
                        String lineSeparator = java.lang.System.getProperty("line.separator");
                        while ((line = rd.readLine()) != null) {
                            // The platform separator is appended after every line, so a body
                            // "a\nb" comes back as "a\nb\n" on Android, where the separator is
                            // "\n".
                            rs.append(line + lineSeparator);
                        }
                        rd.close();
                        rd = null;

                        response = rs.toString();
                        if (mainHandler != null) {
                            final int statusCode;
                            if (connection != null)
                                statusCode = connection.getResponseCode();
                            else
                                statusCode = 999;
                            final String finalResponse = response;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(tag, finalResponse, statusCode);
                                }
                            });
                        } else {
                            result = "";
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(tag, null, 999);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.i("in.garvolin.network", "RequestPostURL error");
                    ex.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(tag, null, 999);
                        }
                    });
                } finally {
                    try {
                        if (rd != null)
                            rd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }).start();
    }
}
