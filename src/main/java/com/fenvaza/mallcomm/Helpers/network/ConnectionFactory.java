/*
 * Singleton that opens url connections for the app.
 */
package com.fenvaza.mallcomm.Helpers.network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Opens the app's connections, so that every request goes through one place. */
public class ConnectionFactory {

    private static final ConnectionFactory INSTANCE = new ConnectionFactory();

    public static ConnectionFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an unconnected connection; http and https urls give an HttpURLConnection.
     */
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
