// Stand-in for the kd.bos platform class, which can't be had here: this host's web addresses from system property kd.web.url.
package kd.bos.url;

public class UrlService {

    /** The download address of a file service path, which must be URL-encoded already. */
    public static String getAttachmentFullUrl(String encodedPath) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + encodedPath;
    }

    /** kd.web.url (default http://127.0.0.1:8080/ierp), without a trailing "/". */
    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.web.url", "http://127.0.0.1:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
