// Stand-in for the kd.bos platform class, which can't be had here: which file extensions can be previewed.
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileUtil {
    private static final Set<String> PREVIEW_EXTS = new HashSet<>(Arrays.asList(
            "pdf", "ofd", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "rtf", "wps", "et", "dps",
            "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "svg", "webp", "htm", "html", "xml"));

    /** True for a common previewable extension, in any case and with or without a leading dot. */
    public static boolean isExtExist(String ext) {
        return ext != null && PREVIEW_EXTS.contains(ext.trim().replaceFirst("^\\.", "").toLowerCase());
    }
}
