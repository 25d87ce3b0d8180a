package com.talvitia.sushipass.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One client per process, created on the first getInstance call and shared by every caller.
 */
public class MyHttpClient extends DefaultHttpClient {
    private HttpContext httpContext;
    private static DefaultHttpClient instance;
    final Context context;

       private MyHttpClient(Context context) {
        this.context = context;
        CookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    public HttpResponse execute(HttpGet httpGet)
            throws ClientProtocolException, IOException {
        return super.execute(httpGet,httpContext);
    }

    public HttpResponse execute(HttpPost httpPost)
            throws ClientProtocolException, IOException {
        return super.execute(httpPost,httpContext);
    }

    /**
     * Not synchronized: two threads making the first call at once can each build a client. The
     * first context passed is kept for the life of the process, and later ones are ignored.
     */
    public static DefaultHttpClient getInstance (Context context) {
        if (instance == null) {
            instance = new MyHttpClient(context);
        }
        return instance;
    }

    /**
     * Credentials go on the shared instance, so they apply to every request to that host and port.
     */
    public void setAuth(String name ,int port , String username , String password) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        AuthScope Scope = new AuthScope(name, port);
        instance.getCredentialsProvider().setCredentials(Scope, creds);
    }

    /**
     * Builds a socket factory that trusts only the certificates in the app's raw BKS keystore.
     * Hostname checking depends on QuarotiaUtil.isDevServer().
     */
    private SSLSocketFactory newSslSocketFactory() {
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // your trusted certificates (root and any intermediate certs)
            InputStream in = context.getResources().openRawResource(QuarotiaUtil.getRawSource(context));
            try {
                // Initialize the keystore with the provided trusted certificates
                // Provide the password of the keystore
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closed even when loading throws.
                in.close();
            }
            SSLSocketFactory factory = new SSLSocketFactory(trusted);

            if (QuarotiaUtil.isDevServer()) {
                // allow any host
                factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } else {
                factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }
            return factory;

        } catch (Exception e) {
            // Any failure is rethrown as AssertionError, which is an Error and passes through
            // ordinary catch (Exception) blocks.
            throw new AssertionError(e);
        }
    }
}
