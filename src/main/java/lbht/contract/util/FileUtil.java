package lbht.contract.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件工具：按URL下载文件，取文件内容的Base64
 */
public class FileUtil {

    private static final Log log = LogFactory.getLog(FileUtil.class);

    /**
     * Downloads the url through HttpClientUtil; the caller closes the stream. The HTTP status is
     * not checked, so an error page comes back as content.
     */
    public static InputStream getInputStreamByUrl(String url) throws Exception {
        return HttpClientUtil.getISFromURL(url);
    }

    /**
     * Base64 of the stream's content, or, when the stream is null, of the content downloaded from
     * url. Returns null when nothing can be read. The stream is closed in every case.
     */
    public static String getBase64DataByUrl(String url, InputStream inputStream) {
        InputStream input = inputStream;
        try {
            if (input == null) {
                // 没有文件流时按URL下载
                input = getInputStreamByUrl(url);
            }
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int len; (len = input.read(buffer)) > -1; ) {
                out.write(buffer, 0, len);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            log.error("读取文件失败: {}", url, e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("关闭文件流失败: {}", url, e);
                }
            }
        }
    }
}
