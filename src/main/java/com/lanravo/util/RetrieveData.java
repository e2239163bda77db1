package com.lanravo.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text at a URL with an HTTP GET on a background thread and hands it to the listener
 * on the main thread. A failed request hands over an empty string.
 */
public class RetrieveData extends AsyncTask<String, Void, String> {

    private static final String TAG = "RetrieveData";
    private static final int TIMEOUT_MILLIS = 15000;

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String result);
    }

    private JsonGetterListener mListener;

    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                ContraUtils.log(TAG, "e", String.format("GET %s failed with %d", urls[0], code));
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "GET " + urls[0] + " failed");
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.onJsonStringRetrieved(result);
        }
    }
}
