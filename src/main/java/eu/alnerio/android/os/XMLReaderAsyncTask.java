/*
 * Fetches each spec's URL with GET and parses the response into a DOM Document stored in the
 * spec's xml field. All specs share one DefaultHttpClient, and the finally block shuts it down.
 * The first non-200 status, connection error, bad URI or XML parse error ends the run. The caller
 * then receives only the exception, even if earlier specs were parsed. On success the same params
 * array is returned with tags untouched.
 */
package eu.alnerio.android.os;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

public class XMLReaderAsyncTask
        extends
        ReaderAsyncTask<XMLReaderAsyncTask.XMLSpec, Void, AsyncTaskResult<XMLReaderAsyncTask.XMLSpec[]>> {

    public static class XMLSpec {
        public String url;
        public Document xml;
        public Object tag;
    }

    protected AsyncTaskResult<XMLSpec[]> doInBackground(XMLSpec... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    // URISyntaxException from a malformed URL is returned through the outer catch
                    // as an error result.
                    URI uri = new URI(params[i].url);

                    Log.d("XMLReaderAsyncTask#doInBg()", "url "+uri.toString());

                    HttpGet httpGet = new HttpGet(uri);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        StatusLine status = response.getStatusLine();
                        if (status.getStatusCode() != HttpStatus.SC_OK) {
                            // The early return skips the remaining specs; the finally block still
                            // shuts the client down.
                            return new AsyncTaskResult<XMLSpec[]>(new HttpException());
                        }
                    } catch(ClientProtocolException e) {
                        // This catch precedes the IOException catch because
                        // ClientProtocolException extends IOException. The cause is not kept.
                        throw new HttpException();
                    } catch(IOException e) {
                        throw new ConnectException();
                    }

                    InputStream is = response.getEntity().getContent();
                    // A fresh factory is created per spec. External general and parameter entities
                    // are disabled before the builder is made from it.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // parser does not support these features
                    }
                    // The builder is created after the features are set, so it inherits them. A
                    // ParserConfigurationException here goes to the outer catch.
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    try {
                        params[i].xml = builder.parse(is);
                    } finally {
                        // The stream is closed whether or not parsing succeeds; a parse error
                        // still reaches the outer catch.
                        is.close();
                    }
                }
            }
        } catch (Exception e) {
            return new AsyncTaskResult<XMLSpec[]>(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return new AsyncTaskResult<XMLSpec[]>(params);
    }
}
