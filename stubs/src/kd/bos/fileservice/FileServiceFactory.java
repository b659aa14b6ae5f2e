// Stand-in for the kd.bos platform class, which can't be had here: hands out the one local attachment file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
