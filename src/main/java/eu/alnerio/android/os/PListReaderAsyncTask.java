/*
 * Downloads and parses a property list for each spec over HttpURLConnection, storing the parsed
 * root object in the spec's plist field. Each spec opens and disconnects its own connection, so
 * nothing is shared between iterations. A non-200 status is returned as a ConnectException result.
 * Any other failure also ends the run as an error result.
 */
package eu.alnerio.android.os;

import android.util.Log;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Read property list document
 */
public class PListReaderAsyncTask extends ReaderAsyncTask<PListReaderAsyncTask.PListSpec, Void, AsyncTaskResult<PListReaderAsyncTask.PListSpec[]>> {
    private static final String TAG = "PListReaderAsyncTask";

    public static class PListSpec {
        public String url;
        public NSObject plist;
        public Object tag;
    }

    protected AsyncTaskResult<PListSpec[]> doInBackground(PListSpec... params) {
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    HttpURLConnection conn;
                    try {
                        String url = params[i].url;
                        URL u = new URL(url);
                        conn = (HttpURLConnection) u.openConnection();
                        Log.d(TAG, "doInBackground:url " + url.toString());
                        // getResponseCode sends the request. A non-200 reply is reported as
                        // ConnectException here, whereas the other readers report HttpException.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            conn.disconnect();
                            return new AsyncTaskResult<PListSpec[]>(new ConnectException());
                        }
                    } catch (IOException e) {
                        // This also covers MalformedURLException, which is an IOException, so a
                        // bad URL is reported as a connection failure.
                        throw new ConnectException();
                    }

                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    try {
                        params[i].plist = PropertyListParser.parse(in);
                    } finally {
                        // The stream is closed and the connection dropped whether or not parsing
                        // succeeds; a parse error still propagates to the outer catch.
                        in.close();
                        conn.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            return new AsyncTaskResult<PListSpec[]>(e);
        }
        return new AsyncTaskResult<PListSpec[]>(params);
    }
}
