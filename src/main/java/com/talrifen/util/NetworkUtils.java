package com.talrifen.util;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class NetworkUtils {

    private static final String LOG_TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /**
     * The proxy the system would use for the URI, as "host:port". An empty string means a direct
     * connection, also when the URI cannot be built from the parts.
     */
    public static String getProxyForURI(String scheme, String host, String path, int port) {
        List<Proxy> proxies;
        try {
            proxies = ProxySelector.getDefault().select(new URI(scheme, null, host, port, path, null, null));
        } catch (URISyntaxException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "getProxyForURI : " + e.getMessage());
            return "";
        }
        for (Proxy proxy : proxies) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return address.getHostString() + ":" + address.getPort();
            }
        }
        return "";
    }

    /**
     * Makes HTTPS connections use TLS 1.2, which older devices have but do not turn on by
     * default.
     */
    public static void setTLSProtocols() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(LOG_TAG, "setTLSProtocols failed.", e);
        }
    }
}
