// Stand-in for the kd.bos platform class, which can't be had here: where a file service path lies on this disk.
package kd.bos.fileservice;

public class FileServiceExt {
    private final FileService service;

    FileServiceExt(FileService service) {
        this.service = service;
    }

    /** The absolute path on disk of a file service path, whether or not the file exists. */
    public String getRealPath(String path) {
        return service.resolve(path).toString();
    }
}
