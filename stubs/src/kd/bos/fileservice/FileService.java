// Stand-in for the kd.bos platform class, which can't be had here: the attachment file service over a local folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Files kept under the folder of system property kd.fileserver.dir (default
 * {@code <java.io.tmpdir>/kd-fileserver}), read anew on each call. A file's path is relative to
 * that folder, as in "/app/form/pk/uuid/a.pdf".
 */
public class FileService {

    /** The file at the path, or null when there is none; the caller closes the stream. */
    public InputStream getInputStream(String path) {
        Path file = resolve(path);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt(this);
    }

    /** Writes the bytes to the path, making its folders; the attachment helper saves through it. */
    public void write(String path, byte[] data) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The folder the files are kept in. */
    public static Path getRoot() {
        String dir = System.getProperty("kd.fileserver.dir", new File(System.getProperty("java.io.tmpdir"), "kd-fileserver").getPath());
        return Paths.get(dir).toAbsolutePath().normalize();
    }

    Path resolve(String path) {
        return getRoot().resolve(path.replaceFirst("^/+", ""));
    }
}
