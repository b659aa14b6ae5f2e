// Stand-in for the kd.bos platform class, which can't be had here: real HTTP calls through Apache httpclient.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Simple HTTP calls that answer the response body as UTF-8 text. A status outside 2xx throws
 * HttpResponseException (an IOException) carrying the status and the body.
 */
public class HttpClientUtils {
    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Multipart POST. Text parts are sent as UTF-8, stream parts with their file name; the streams
     * are closed afterwards. A Content-Type header is ignored, the multipart entity sets its own.
     */
    public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> datas,
                                      int connectTimeout, int readTimeout) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.RFC6532).setCharset(StandardCharsets.UTF_8);
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        if (datas != null) {
            for (FormDataEntity data : datas) {
                if (data.stream != null) {
                    builder.addBinaryBody(data.name, data.stream, ContentType.APPLICATION_OCTET_STREAM, data.fileName);
                } else {
                    builder.addTextBody(data.name, data.value == null ? "" : data.value, text);
                }
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        try {
            return execute(post, headers, true, connectTimeout, readTimeout);
        } finally {
            if (datas != null) {
                for (FormDataEntity data : datas) {
                    if (data.stream != null) {
                        try {
                            data.stream.close();
                        } catch (IOException ignored) {
                            // nothing more to do
                        }
                    }
                }
            }
        }
    }

    /** POST of the body as UTF-8 JSON, written by fastjson. */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        return execute(post, headers, false, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /**
     * A client that accepts any server certificate and host name, for https. Answers null when no
     * TLS context can be built.
     */
    protected static HttpClient wrapperHttpClient(int connectionTimeout, int readTimeout) {
        try {
            SSLContext ssl = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom().setSSLContext(ssl).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .setDefaultRequestConfig(config(connectionTimeout, readTimeout)).build();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static RequestConfig config(int connectTimeout, int readTimeout) {
        return RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(readTimeout).build();
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, boolean skipContentType,
                                  int connectTimeout, int readTimeout) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null && !(skipContentType && "Content-Type".equalsIgnoreCase(header.getKey()))) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        request.setConfig(config(connectTimeout, readTimeout));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase() + " from " + request.getURI() + ": " + body);
            }
            return body;
        }
    }

    /** One form field: a text value, or a stream sent as a file. */
    public static class FormDataEntity {
        private final String name;
        private final String value;
        private final InputStream stream;
        private final String fileName;

        public FormDataEntity(String name, String value) {
            this(name, value, null, null);
        }

        public FormDataEntity(String name, InputStream stream, String fileName) {
            this(name, null, stream, fileName);
        }

        private FormDataEntity(String name, String value, InputStream stream, String fileName) {
            this.name = name;
            this.value = value;
            this.stream = stream;
            this.fileName = fileName;
        }
    }
}
