// Stand-in for the kd.bos platform class, which can't be had here: there is no session to put into a url here.
package kd.bos.session;

public class EncreptSessionUtils {
    /** Answers the url unchanged. */
    public static String encryptSession(String url) {
        return url;
    }
}
