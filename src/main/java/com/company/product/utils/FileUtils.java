/*
 * Walks a folder given as a URL and returns the accepted files as ResultingFile path holders, and
 * copies one file to another. listFiles checks the URL once, then collect recurses through the
 * tree, appending into one shared result list in visiting order. The copy tries NIO channel
 * transfer first and falls back to a stream copy if any IOException occurs.
 */
package com.company.product.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers beside commons-io's FileUtils.
 */
public class FileUtils {

    /**
     * Carries only the absolute path string of a file found by listFiles.
     */
    public static class ResultingFile {

        private final String absPath;

        public ResultingFile(String absPath) {
            this.absPath = absPath;
        }

        public String getAbsPath() {
            return absPath;
        }
    }

    /**
     * Lists the files of a folder URL that the filter accepts, in name order, descending into
     * sub folders when recursive. The filter is asked about files only.
     */
    public static List<ResultingFile> listFiles(URL dir, FilenameFilter filter, boolean recursive) throws IOException {
        // commons-io returns null for a URL that is not a file: URL, which lands in the same
        // IOException as a plain file.
        File folder = org.apache.commons.io.FileUtils.toFile(dir);
        if (folder == null || !folder.isDirectory()) {
            throw new IOException("not a folder: " + dir);
        }
        List<ResultingFile> result = new ArrayList<>();
        collect(folder, filter, recursive, result);
        return result;
    }

    /**
     * Depth-first: a subfolder's files are added at the point where its name falls in the sorted
     * order, before the later siblings.
     */
    private static void collect(File folder, FilenameFilter filter, boolean recursive, List<ResultingFile> result) {
        File[] children = folder.listFiles();
        // File.listFiles gives null when the folder cannot be read, so such a folder adds nothing
        // and raises no error.
        if (children == null) return;
        // String order is case-sensitive, so "B.txt" comes before "a.txt".
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) collect(child, filter, true, result);
            } else if (filter == null || filter.accept(folder, child.getName())) {
                result.add(new ResultingFile(child.getAbsolutePath()));
            }
        }
    }

    /**
     * Copies with NIO channels; where the channel copy fails, copies again with plain streams.
     */
    public static void copyFileWithNioAndOldIo(File source, File target) throws IOException {
        // CREATE with TRUNCATE_EXISTING makes an existing longer target shrink to the copied
        // length.
        try (FileChannel in = FileChannel.open(source.toPath(), StandardOpenOption.READ);
             FileChannel out = FileChannel.open(target.toPath(), StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            long size = in.size();
            long position = 0;
            long copied;
            // transferTo may move fewer bytes than asked, so the loop resumes from the new
            // position; a zero result ends it so the loop cannot spin.
            while (position < size && (copied = in.transferTo(position, size - position, out)) > 0) {
                position += copied;
            }
        } catch (IOException e) {
            // Any IOException above, including a missing source, leads here; FileOutputStream
            // truncates the target again before this copy, and an error here propagates to the
            // caller.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
        }
    }
}
