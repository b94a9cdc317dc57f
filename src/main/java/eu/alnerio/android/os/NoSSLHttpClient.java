package eu.alnerio.android.os;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client whose HTTPS accepts any server certificate and host name, without verification.
 */
public class NoSSLHttpClient extends DefaultHttpClient {

    public NoSSLHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class TrustAllSocketFactory extends SSLSocketFactory {
        private final SSLContext context = SSLContext.getInstance("TLS");

        TrustAllSocketFactory(KeyStore trustStore) throws Exception {
            super(trustStore);
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            context.init(null, new TrustManager[] { trustAll }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return context.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return context.getSocketFactory().createSocket();
        }
    }
}
