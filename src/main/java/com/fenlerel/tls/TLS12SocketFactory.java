/*
 * Limits HTTPS connections to TLS 1.2 on Android API levels 16 to 20 and resolves HTTP redirects
 * by hand. TLS12SocketFactory wraps another SSL socket factory and passes every createSocket call
 * through wrapSocket, which restricts SSL sockets to the TLSv1.2 protocol. enableTls12 installs
 * such a factory on a connection, and followRedirects calls it for each hop it makes.
 * followRedirects runs on a background AsyncTask and passes the final URL to a callback.
 */
package com.fenlerel.tls;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 *     This code enables TLS v1.2 protocol support in Android for API levels 16-20
 * </p>
 */
public class TLS12SocketFactory extends SSLSocketFactory {
    /**
     * The only protocol wrapSocket enables; any other protocol the delegate offers is switched off
     * on each socket it returns.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};

    final SSLSocketFactory delegate;

    /**
     * All socket creation and cipher-suite queries are passed to this base factory.
     */
    public TLS12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket wrapSocket(Socket socket) {
        // Plain sockets from the delegate are returned unchanged; only SSLSocket instances have
        // their protocols restricted.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    public static void enableTls12(URLConnection urlConnection) {
        // The range check covers API 16 up to but not including 21. Other API levels, and
        // non-HTTPS connections, keep their default factory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                urlConnection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source.
                sc.init(null, null, null);
                httpsConnection.setSSLSocketFactory(new TLS12SocketFactory(
                        sc.getSocketFactory()));
            } catch (Exception e) {
                Log.e("",  "Error while setting TLS 1.2", e);
            }
        }
    }

    public interface RedirectCallback {
        void onRedirectResolved(String resolvedUrl);
    }

    public static void followRedirects(@NonNull String url, @NonNull final TLS12SocketFactory.RedirectCallback callback) {
        // The task runs on the shared thread pool rather than the serial default executor.
        // onPostExecute runs on the main thread, so the callback is called there.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return resolveLocation(params);
            }

            @Override
            protected void onPostExecute(String s) {
                deliverResult(s);
            }

            // Follows redirects manually; on any error the last known URL is returned
            protected String resolveLocation(String... params) {
                String previousUrl = params[0];
                Set<String> visitedUrls = new HashSet<>();
                try {
                    // HashSet.add returns false for a URL seen before, which ends redirect loops
                    // such as A to B to A.
                    while (visitedUrls.add(previousUrl)) {
                        URL baseUrl = new URL(previousUrl);
                        final HttpURLConnection urlConnection = (HttpURLConnection) baseUrl.openConnection();
                        enableTls12(urlConnection);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        // Automatic following is off, so the 3xx response and its Location header
                        // stay readable here.
                        urlConnection.setInstanceFollowRedirects(false);

                        int urlState = urlConnection.getResponseCode();
                        // Only 302, 301 and 303 count as redirects; any other status, such as 200,
                        // ends the loop with the current URL.
                        boolean redirect = (urlState == HttpURLConnection.HTTP_MOVED_TEMP) || (urlState == HttpURLConnection.HTTP_MOVED_PERM) || (urlState == HttpURLConnection.HTTP_SEE_OTHER);
                        if (!redirect) {
                            break;
                        }

                        String location = urlConnection.getHeaderField("Location");
                        if (location == null || location.equals(previousUrl)) {
                            break;
                        }

                        previousUrl = new URL(baseUrl, location).toString();
                    }

                } catch (Throwable t) {
                }
                // Any exception, including a timeout, ends the loop, and the last URL reached is
                // returned.
                return previousUrl;
            }

            protected void deliverResult(String s) {
                final String url = s;
                super.onPostExecute(url);
                callback.onRedirectResolved(url);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
