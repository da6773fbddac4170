/*
 * Reads and writes 7z archives with Commons Compress. Every reader opens the archive with the same
 * options, which set a memory cap and turn off generated names for unnamed entries, and then walks
 * the entries in archive order. One reader returns the text of the first entry whose name matches,
 * one hands each entry to a caller's closure, and one extracts every entry under a target
 * directory while reporting progress. Writing adds files to a new archive and descends into
 * directories, storing each file under its bare name.
 */
package com.company.product.utils.sevenZip;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFileOptions;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SevenZipUtils {
    /**
     * 17 * 1024 KB, that is 17 MiB, is the decoder memory limit passed to every reader below.
     */
    public static final int MAX_7ZIP_USED_MEMORY_LIMIT_IN_KB = 17 * 1024;
    public static final String SEVEN_ZIP_SUFFIX = ".7z";
    private static final int COMPRESSION_BUFFER_SIZE = 1024 * 1024;

    public static boolean is7Zip(File file) {
        // Only the name's suffix is checked, case-sensitively, not the file's contents; null gives
        // false.
        return file != null && file.getName().endsWith(SEVEN_ZIP_SUFFIX);
    }

    /**
     * Extracts contents of first 7ip entry with name in list.
     *
     * @param sevenZipFile the file
     * @return the file contentes as string
     * @throws IOException if failed to read archive.
     */
     public static String extractEntryContentAsString(File sevenZipFile, String... fileNamesToSearch) throws IOException {
        // Name lookup is exact and case-sensitive; with no names given nothing matches and the
        // result is null.
        Set<String> namesSet = new LinkedHashSet<>(Arrays.asList(fileNamesToSearch));
        try (SevenZFile sevenZFile = new SevenZFile(sevenZipFile, createDefaultOptions())) {
            String rc = null;
            SevenZArchiveEntry entry;
            // Entries are read in archive order, so among several matches the one stored first
            // wins, not the first name listed; null if none matches.
            while ((entry = sevenZFile.getNextEntry()) != null) {
                if (namesSet.contains(entry.getName())) {
                    // The whole entry is read into memory and decoded as UTF-8.
                    rc = new String(IOUtils.toByteArray(sevenZFile.getInputStream(entry)), StandardCharsets.UTF_8);
                    break;
                }
            }
            return rc;
        }
    }

    public static void processAllEntries(File sevenZipFile, SevenZipEntryProcessingClosure closure) throws Exception {
        try (SevenZFile sevenZFile = new SevenZFile(sevenZipFile, createDefaultOptions())) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                // The closure gets the open archive positioned at this entry so it can read the
                // entry's stream; anything it throws ends the walk and closes the archive.
                closure.process(sevenZFile, entry);
            }
        }
    }

    /**
     * Extracts zip file into specified location.
     * 
     * @param sevenZipFile the file
     * 
     * @param targetPath the path to extract to
     * 
     * @param pl progress listener instance
     * @throws IOException if failed  to write to file.
     */
    public static void extract(File sevenZipFile, File targetPath, ProgressListener pl) throws IOException {
        try (SevenZFile sevenZFile = new SevenZFile(sevenZipFile, createDefaultOptions())) {
            SevenZArchiveEntry entry;
            // The target is created and made canonical once so that each entry's resolved path can
            // be compared with it.
            targetPath.mkdirs();
            String targetCanonicalPath = targetPath.getCanonicalPath();
            
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File entryDestination = new File(targetPath, entry.getName());
                // reject entries that would be written outside the target directory
                String destinationCanonicalPath = entryDestination.getCanonicalPath();
                // Names holding ".." or absolute paths resolve elsewhere: with target /out, entry
                // ../x resolves to /x and fails; adding the separator keeps /out2 from counting as
                // inside /out.
                if (!destinationCanonicalPath.equals(targetCanonicalPath)
                        && !destinationCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                // Directory entries only create folders, and anti-items, which mark deletions, are
                // skipped and write nothing.
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else if (!entry.isDirectory() && !entry.isAntiItem()) {
                    // an archive need not list a file's folder before the file
                    entryDestination.getParentFile().mkdirs();
                    // An existing file at the destination is truncated and overwritten.
                    try (FileChannel outChannel = FileChannel.open(entryDestination.toPath(),
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                            BufferedOutputStream bos = new BufferedOutputStream(Channels.newOutputStream(outChannel));
                            InputStream inputStream = new BufferedInputStream(sevenZFile.getInputStream(entry))) {
                        StreamUtils.copyStream(inputStream, bos, pl);
                    }
                }
            }
        }
        // A stopped listener causes the whole target directory to be deleted, including anything
        // it held before extraction.
        if (pl != null && pl.isStopped()) {
            FileUtils.deleteQuietly(targetPath);
        }
    }

    private static SevenZFileOptions createDefaultOptions() {
        return new SevenZFileOptions.Builder()
                .withMaxMemoryLimitInKb(MAX_7ZIP_USED_MEMORY_LIMIT_IN_KB)
                .withUseDefaultNameForUnnamedEntries(false)
                .build();
    }

    public static void compress(String name, File... files) throws IOException {
        // Closing the output at the end of this block writes the archive's header, so the archive
        // is complete only after the block ends.
        try (SevenZOutputFile out = new SevenZOutputFile(new File(name))) {
            for (File file : files) {
                addToArchiveCompression(out, file);
            }
        }
    }

    private static void addToArchiveCompression(SevenZOutputFile out, File file) throws IOException {
        String name = file.getName();
        // A 1 MiB buffer is allocated on every call, including each directory that is visited.
        final byte[] buffer = new byte[COMPRESSION_BUFFER_SIZE];
        if (file.isFile()) {
            // Entries use only the file's own name, so files from different folders that share a
            // name become entries with the same name.
            SevenZArchiveEntry entry = out.createArchiveEntry(file, name);
            out.putArchiveEntry(entry);
            try (FileInputStream in = new FileInputStream(file)) {
                int count = 0;
                // Copies the file in buffer-sized chunks into the open entry, which has to be
                // closed before the next entry is put.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            out.closeArchiveEntry();
        } else if (file.isDirectory()) {
            // Directories add no entry of their own; listFiles returns null on an I/O error, and
            // such a directory is skipped, as is any path that is neither a file nor a directory.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToArchiveCompression(out, child);
                }
            }
        }
    }
}
