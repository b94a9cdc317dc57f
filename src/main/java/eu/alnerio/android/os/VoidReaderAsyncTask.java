/*
 * Sends a GET to each spec's URL and discards the body, reporting only whether every request
 * returned 200. One DefaultHttpClient serves all specs and is shut down in the finally block. The
 * first non-200 status, connection failure or bad URI ends the run as an error result. On success
 * the same params array is returned unchanged.
 */
package eu.alnerio.android.os;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoidReaderAsyncTask
        extends
        ReaderAsyncTask<VoidReaderAsyncTask.Spec, Void, AsyncTaskResult<VoidReaderAsyncTask.Spec[]>> {

    public static class Spec {
        public String url;
        public Object tag;
    }

    protected AsyncTaskResult<Spec[]> doInBackground(Spec... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    // A malformed URL throws URISyntaxException, which the outer catch returns as
                    // an error result.
                    URI uri = new URI(params[i].url);

                    Log.d("VoidReaderAsyncTask#doInBg()", "url "+uri.toString());

                    HttpGet httpGet = new HttpGet(uri);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        StatusLine status = response.getStatusLine();
                        if (status.getStatusCode() != HttpStatus.SC_OK) {
                            // Returning here skips the rest of the specs; the finally block still
                            // runs.
                            return new AsyncTaskResult<Spec[]>(new HttpException());
                        }
                    } catch(ClientProtocolException e) {
                        // ClientProtocolException is caught before IOException because it is a
                        // subclass. The new exceptions drop the original cause.
                        throw new HttpException();
                    } catch(IOException e) {
                        throw new ConnectException();
                    }

                    HttpEntity body = response.getEntity();
                    // The body is read to its end and thrown away, which releases the connection
                    // for the next spec on the shared client.
                    body.consumeContent();
                }
            }

        } catch (Exception e) {
            return new AsyncTaskResult<Spec[]>(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return new AsyncTaskResult<Spec[]>(params);
    }
}
