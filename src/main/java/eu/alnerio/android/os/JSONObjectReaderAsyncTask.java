/*
 * Fetches each spec's URL with GET, parses the body as a JSON object and stores it in the spec's
 * json field. Specs are processed in order over one shared DefaultHttpClient, which the finally
 * block shuts down. The first non-200 status, connection problem, bad URI or parse error stops the
 * loop, and the caller gets only the exception. On success the same params array is returned, with
 * tags untouched and null entries left null.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONObjectReaderAsyncTask
        extends
        ReaderAsyncTask<JSONObjectReaderAsyncTask.JSONSpec, Void, AsyncTaskResult<JSONObjectReaderAsyncTask.JSONSpec[]>> {

    public static class JSONSpec {
        public String url;
        public JSONObject json;
        public Object tag;
    }

    protected AsyncTaskResult<JSONSpec[]> doInBackground(JSONSpec... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    // URISyntaxException from a malformed URL goes to the outer catch and becomes
                    // an error result.
                    URI uri = new URI(params[i].url);

                    Log.d(JSONObjectReaderAsyncTask.class.getSimpleName(), "url "+uri.toString());

                    HttpGet httpGet = new HttpGet(uri);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        StatusLine status = response.getStatusLine();
                        if (status.getStatusCode() != HttpStatus.SC_OK) {
                            // The error is returned directly instead of thrown, which still runs
                            // the finally block and skips all later specs.
                            return new AsyncTaskResult<JSONSpec[]>(new HttpException());
                        }
                    } catch(ClientProtocolException e) {
                        // This catch must precede the IOException catch, since
                        // ClientProtocolException is a subclass. Neither new exception keeps the
                        // original cause.
                        throw new HttpException();
                    } catch(IOException e) {
                        throw new ConnectException();
                    }

                    HttpEntity body = response.getEntity();
                    // The charset falls back to UTF-8 only if the response names none. Text that
                    // is not a single JSON object raises JSONException.
                    params[i].json = new JSONObject(EntityUtils.toString(body, "UTF-8"));
                }
            }
        } catch (Exception e) {
            return new AsyncTaskResult<JSONSpec[]>(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return new AsyncTaskResult<JSONSpec[]>(params);
    }
}
