/*
 * Downloads a URL with an HTTP GET and hands back the whole response body as an in-memory stream.
 * HTTPS URLs use wrapperHttpClient from the parent class, and any other scheme uses a plain
 * DefaultHttpClient. Both take connect and read timeouts from system properties. The client is
 * shut down after every request, so no connection outlives the call.
 */
package lbht.contract.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import kd.bos.util.HttpClientUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil extends HttpClientUtils {
    /**
     * Connect and read timeouts in milliseconds, from httpclient.connectionTimeout and
     * httpclient.readTimeout, defaulting to 3000 and 5000.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3000);
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 5000);
    private static String SCHEME_HTTPS = "https";
    /**
     * Returns null when the HTTPS client cannot be built; a malformed URL fails in URI.create
     * before any client is made.
     */
    public static InputStream getISFromURL(String url) throws Exception {
        HttpClient httpclient = null;
        URI uri = URI.create(url);
        if(SCHEME_HTTPS.equals(uri.getScheme())){
            httpclient = wrapperHttpClient(default_connectionTimeout,default_readTimeout);
            if (httpclient == null) {
                return null;
            }
        }
        else{
            //非 https 使用普通客户端
            httpclient = createHttpClient2(default_connectionTimeout, default_readTimeout);
        }

        HttpGet request = new HttpGet();
        request.setURI(new URI(url));
        try {
            HttpResponse response = httpclient.execute(request);
            // The HTTP status is not checked, so an error body is returned like any other. The body
            // is read into memory so that the client is shut down here.
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            // Runs on success and on failure, releasing the client's connections either way.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Client with only the two timeouts set; SO timeout is the longest wait for data on a socket.
     */
    private static HttpClient createHttpClient2(int connectionTimeout, int readTimeout) {
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        return client;
    }
}
