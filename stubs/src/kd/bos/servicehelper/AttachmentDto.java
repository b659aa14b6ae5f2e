// Stand-in for the kd.bos platform class, which can't be had here: an attachment record's file path and size.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String resourcePath;
    private final long size;

    public AttachmentDto(String resourcePath, long size) {
        this.resourcePath = resourcePath;
        this.size = size;
    }

    /** The file service path (the record's FFileId). */
    public String getResourcePath() {
        return resourcePath;
    }

    public long getSize() {
        return size;
    }
}
