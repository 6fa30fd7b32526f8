package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponses {

    private HttpResponses() {
    }

    /**
     * Connects if needed. -1 when the reply has no valid status line; a connection failure is
     * thrown as it is (e.g. java.net.ConnectException), within the connection's own timeouts.
     */
    public static int getResponseCode(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }
}
