/*
 * Reads and unpacks gzip-compressed tar archives, optionally skipping bytes that come before the
 * gzip header. When magicSwitch is set, both public methods first call skipJunkContent. It scans a
 * separate stream over the file for the gzip magic pair and advances the main stream to that
 * offset. The stream is then decompressed and walked entry by entry, either to return one entry as
 * UTF-8 text or to write every file entry under a target directory.
 */
package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ArchiveUtils {

    /**
     * Size of the scan buffer: a gzip header that starts beyond the first 65535 bytes is not
     * found, and the archive is then read from offset 0.
     */
    private static final int MAGIC_DETECTION_LIMIT = 64 * 1024 - 1;
    private static final int GZIP_MAGIC_1 = 0x1f;
    // second gzip magic byte (0x8b) as a signed byte value
    private static final int GZIP_MAGIC_2 = -117;

    public static String extractTarGzEntryContentAsString(File file, String path, boolean magicSwitch) throws IOException {
        FileInputStream in = new FileInputStream(file);
        if (magicSwitch) {
            skipJunkContent(file, in);
        }
        // in is a resource too, so a file that is not gzip is closed when the header read fails
        try (in; TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(in)))) {
            TarArchiveEntry entry;
            String result = null;
            while ((entry = tarIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Names are matched case-insensitively and the first match wins; if nothing
                    // matches, the loop runs out and null is returned.
                    if (path.equalsIgnoreCase(entry.getName())) {
                        // Reads only the current entry, because the tar stream reports end of data
                        // at the entry boundary, and holds all of it in memory.
                        result = new String(IOUtils.toByteArray(tarIn), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
            return result;
        }
    }

    public static void extractTarGzContent(File file, File dir, boolean magicSwitch, boolean ignorePath) throws IOException {
        FileInputStream in = new FileInputStream(file);

        if (magicSwitch) {
            skipJunkContent(file, in);
        }

        // in is a resource too, so a file that is not gzip is closed when the header read fails
        try (in; TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(in)))) {
            String basePath = new File(dir, "").getCanonicalPath();
            // The trailing separator keeps a sibling such as /tmp/out2 from passing the prefix
            // check for /tmp/out.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // With ignorePath, a/x.txt and b/x.txt both become dir/x.txt, so the later entry
                // overwrites the earlier one.
                String name = ignorePath ? FilenameUtils.getName(entry.getName()) : entry.getName();
                File outputFile = new File(dir, name);
                // Canonical paths resolve .. segments, so an entry like ../x is refused; files
                // written before the throw stay on disk.
                if (!outputFile.getCanonicalPath().startsWith(basePrefix)) {
                    throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
                }
                outputFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    IOUtils.copy(tarIn, out);
                }
            }
        }
    }

    private static void skipJunkContent(File file, FileInputStream in) throws IOException {
        int magicPos = detectGzipMagicPosition(file);
        // Only a positive offset is skipped: -1 means no header was found and 0 means the file
        // already starts with one. Example: magic at byte 512 skips 512 bytes.
        if (magicPos > 0) {
            in.skip(magicPos);
        }
    }

    private static int detectGzipMagicPosition(File file) throws IOException {
        int pos = -1;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[MAGIC_DETECTION_LIMIT];
            int count = IOUtils.read(in, buffer);
            for (int i = 0; i < count; i++) {
                if (buffer[i] == GZIP_MAGIC_1) {
                    // The i + 1 < count check means a first magic byte in the last filled slot is
                    // not matched.
                    if (i + 1 < count && buffer[i + 1] == GZIP_MAGIC_2) {
                        pos = i;
                        break;
                    }
                }
            }
        }
        return pos;
    }
}
