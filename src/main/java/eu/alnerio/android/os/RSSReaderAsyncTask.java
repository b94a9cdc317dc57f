/*
 * Fetches each spec's URL, parses the response as an XML document and hands it to SimpleRSSParser,
 * storing the parsed items in the spec's rss field. One DefaultHttpClient serves every spec and is
 * shut down in the finally block. The first non-200 status, connection error, bad URI or parse
 * failure ends the run as an error result. On success the same params array returns with tags
 * unchanged.
 */
package eu.alnerio.android.os;

import android.util.Log;

import eu.alnerio.java.text.SimpleRSSParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;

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

public class RSSReaderAsyncTask
        extends
        ReaderAsyncTask<RSSReaderAsyncTask.RSSSpec, Void, AsyncTaskResult<RSSReaderAsyncTask.RSSSpec[]>> {

    public static class RSSSpec {
        public String url;
        public SimpleRSSParser.RSSItems rss;
        public Object tag;
    }

    protected AsyncTaskResult<RSSSpec[]> doInBackground(RSSSpec... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    // A malformed URL throws URISyntaxException, which the outer catch returns as
                    // an error result.
                    URI uri = new URI(params[i].url);

                    Log.d(RSSReaderAsyncTask.class.getName(), "url "+uri.toString());

                    HttpGet httpGet = new HttpGet(uri);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        StatusLine status = response.getStatusLine();
                        if (status.getStatusCode() != HttpStatus.SC_OK) {
                            // Returned directly, so later specs are skipped; the finally block
                            // still runs.
                            return new AsyncTaskResult<RSSSpec[]>(new HttpException());
                        }
                    } catch(ClientProtocolException e) {
                        // ClientProtocolException is caught ahead of its superclass IOException.
                        // The replacements carry no cause.
                        throw new HttpException();
                    } catch(IOException e) {
                        throw new ConnectException();
                    }

                    InputStream is = response.getEntity().getContent();
                    // A new factory is made per spec. External general and parameter entities are
                    // switched off before any document builder is created from it.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // parser does not support these features
                    }
                    Document rssDoc;
                    try {
                        rssDoc = factory.newDocumentBuilder().parse(is);
                    } finally {
                        // The stream is closed as soon as the DOM is built, before SimpleRSSParser
                        // runs on the in-memory document.
                        is.close();
                    }
                    params[i].rss = SimpleRSSParser.parse(rssDoc);
                }
            }
        } catch (Exception e) {
            return new AsyncTaskResult<RSSSpec[]>(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return new AsyncTaskResult<RSSSpec[]>(params);
    }
}
