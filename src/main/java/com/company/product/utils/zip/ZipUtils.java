/*
 * Writes files and folder trees into ZIP archives: create opens the stream, addFileToZip adds
 * entries and recurses into folders, and the caller closes the stream, which finishes the archive.
 */
package com.company.product.utils.zip;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static ZipOutputStream create(File zipFile) throws IOException {
        // File output is buffered; the caller owns the returned stream and must close it.
        return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    }

    /**
     * Adds a file as entry path + entryName (path "/" or "" is the archive root). A folder is
     * added as a folder entry, with its content when recursive.
     */
    public static void addFileToZip(ZipOutputStream zos, File file, String path, String entryName,
                                    @N ProgressListener listener, boolean recursive) throws IOException {
        // Turns backslashes into slashes and drops leading slashes, so for example \docs\img
        // becomes docs/img.
        String folder = path == null ? "" : path.replace('\\', '/').replaceAll("^/+", "");
        // Adds the separator when it is missing, so docs/img and docs/img/ both give docs/img/
        // plus entryName; an empty folder stays empty and means the root.
        if (!folder.isEmpty() && !folder.endsWith("/")) folder += "/";
        String name = folder + entryName;
        if (file.isDirectory()) {
            // The trailing slash marks a folder entry; it carries no data, so it is closed at
            // once.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            // listFiles returns null on an I/O error, and the check below treats that like an
            // empty folder; children come in listFiles order, unsorted.
            File[] children = file.listFiles();
            if (recursive && children != null) {
                for (File child : children) {
                    // The child's path is the folder's own entry name, so nesting builds names
                    // such as docs/img/sub/file.
                    addFileToZip(zos, child, name, child.getName(), listener, true);
                }
            }
        } else {
            ZipEntry entry = new ZipEntry(name);
            // Keeps the file's modification time; folder entries take no time from the file.
            entry.setTime(file.lastModified());
            zos.putNextEntry(entry);
            try (InputStream in = new FileInputStream(file)) {
                // Streams the file into the current entry and passes the listener on to the copy.
                StreamUtils.copyStream(in, zos, listener);
            }
            zos.closeEntry();
        }
    }
}
